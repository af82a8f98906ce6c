/*
 * Maps command names to numeric command IDs, and maps each ID to the ordered argument names that
 * command carries, with one list for the Java-to-.NET direction and one for .NET-to-Java. A name
 * turned into an ID by getMethodID is the index that getJ2NArgName and getN2JArgName expect.
 * Dispatcher names are resolved separately, through getTargetID. All tables are static and are
 * filled once by the class's static initializer. After that the shown methods only read them, so
 * no call order is needed beyond the first use of the class.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.formatters.binary.BinaryRequestConstants;

import java.util.Hashtable;

/**
 * Holds only static members, so all use goes through the static lookup methods and an instance is
 * never needed.
 */
public final class JNBDispatchMap implements JNBDispatcherConstants, BinaryRequestConstants {
   /**
    * Maps a command name to its boxed command ID, 0 through 105, and is filled in the static block
    * below. No name is put twice, so each lookup has exactly one answer. Hashtable rejects null
    * keys, so passing a null name to any lookup on this table throws NullPointerException.
    */
   private static Hashtable methodMap = new Hashtable();
   
   /**
    * Holds the Java-to-.NET argument names, indexed by command ID. The length 106 must stay above
    * the largest ID put into methodMap, because an assignment past the end in the static block
    * throws and the class then fails to initialize. Entry 103 is never assigned in this table, so
    * it stays null.
    */
   private static String[][] j2n_argName=new String[106][];
   /**
    * Uses the same layout for the .NET-to-Java direction. Here entries 104 and 105 are never
    * assigned and stay null, while 103 holds a one-name list.
    */
   private static String[][] n2j_argName=new String[106][];
   
   /**
    * Returns the command ID for a name, or -1 when the name is unknown: "release" gives 1 and an
    * unlisted name gives -1. The -1 is not a valid index into the argument-name arrays, so test
    * for it before passing the result to getJ2NArgName or getN2JArgName, which would otherwise
    * throw ArrayIndexOutOfBoundsException.
    */
   public static int getMethodID(String methodName) {
      Integer val = (Integer)methodMap.get(methodName);
      // The null test must come first, because calling intValue on a missing entry would throw
      // NullPointerException.
      if(val==null) return -1;
      else return val.intValue();
   }
   
   /**
    * Returns the internal array itself, not a copy, so a caller that writes into it changes the
    * names every later caller sees. cmdType must be 0 to 105, and for 103 the result is null. For
    * example, getJ2NArgName(40) gives className, fieldName, genericParams.
    */
   public static String[] getJ2NArgName(int cmdType) {
      return j2n_argName[cmdType];
   }
   
   /**
    * Works like getJ2NArgName but reads the .NET-to-Java table. It returns null for 104 and 105.
    * For 40 it gives className, fieldName, without genericParams.
    */
   public static String[] getN2JArgName(int cmdType) {
      return n2j_argName[cmdType];
   }
   
   /**
    * Boxed variant of getMethodID. It returns the Integer stored in methodMap, or null rather than
    * -1 for an unknown name, so a caller that unboxes the result must check for null first.
    */
   public static Integer getMethodIDasInteger(String methodName) {
     return (Integer)methodMap.get(methodName);
  }
   
   /**
    * Returns 0 or 1 for the four registered spellings and null for any other name. The match is
    * exact and case-sensitive, so "jnbdispatcher" gives null.
    */
   public static Integer getTargetID(String targetName){
     return (Integer)targetTable.get(targetName);
   }
   
   /**
    * Declared below the methods that use it but above the static block. Static initializers run in
    * textual order, so this line must stay before the block; otherwise the block's put calls would
    * hit a null table and the class would fail to initialize.
    */
   private static Hashtable targetTable = new Hashtable();
   

   static {
      //arguments for each command changes depending on whether the direction is
      //Java to .Net or .Net to Java.  Here are the default arguments for each
      //way.
      
      j2n_argName[0]=new String[]{"className", "signature", 
                                            "args"};
      // Index 0 lists no methodName, unlike the call entries that follow. Index 1 takes objID
      // alone.
      j2n_argName[1]=new String[] {"objID"};
      // IDs 2 to 11 are the static calls, one per return type in the order void, int, short, long,
      // float, double, char, byte, boolean, object, and all are keyed by className. IDs 12 to 21
      // repeat that order keyed by objID, so each virtual call's ID is its static counterpart plus
      // 10: intStaticCall is 3 and intVirtualCall is 13.
      j2n_argName[2]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[3]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[4]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[5]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[6]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[7]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[8]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[9]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[10]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[11]=new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[12]=new String[] {"objID", "methodName", "signature", "args"};
      j2n_argName[13]=new String[] {"objID", "methodName", "signature", "args"};
      j2n_argName[14]=new String[] {"objID", "methodName", "signature", "args"};
      j2n_argName[15]=new String[] {"objID", "methodName", "signature", "args"};
      j2n_argName[16]=new String[] {"objID", "methodName", "signature", "args"};
      j2n_argName[17]=new String[] {"objID", "methodName", "signature", "args"};
      j2n_argName[18]=new String[] {"objID", "methodName", "signature", "args"};
      j2n_argName[19]=new String[] {"objID", "methodName", "signature", "args"};
      j2n_argName[20]=new String[] {"objID", "methodName", "signature", "args"};
      j2n_argName[21]=new String[] {"objID", "methodName", "signature", "args"};
      // IDs 22 to 29 read primitive instance fields and need only objID and fieldName. ID 30, the
      // object variant, also lists signature.
      j2n_argName[22]=new String[] {"objID", "fieldName"};
      j2n_argName[23]=new String[] {"objID", "fieldName"};
      j2n_argName[24]=new String[] {"objID", "fieldName"};
      j2n_argName[25]=new String[] {"objID", "fieldName"};
      j2n_argName[26]=new String[] {"objID", "fieldName"};
      j2n_argName[27]=new String[] {"objID", "fieldName"};
      j2n_argName[28]=new String[] {"objID", "fieldName"};
      j2n_argName[29]=new String[] {"objID", "fieldName"};
      j2n_argName[30]=new String[] {"objID", "fieldName", "signature"};
      // Setters 31 to 39 follow the getters' type order, so each set ID is its get ID plus 9:
      // getIntInstanceField is 22 and setIntInstanceField is 31. The same offset of 9 holds for
      // the static field group (40 and 49) and both property groups (63 and 72, 81 and 90).
      j2n_argName[31]=new String[] {"objID", "fieldName", "signature", "val"};
      j2n_argName[32]=new String[] {"objID", "fieldName", "signature", "val"};
      j2n_argName[33]=new String[] {"objID", "fieldName", "signature", "val"};
      j2n_argName[34]=new String[] {"objID", "fieldName", "signature", "val"};
      j2n_argName[35]=new String[] {"objID", "fieldName", "signature", "val"};
      j2n_argName[36]=new String[] {"objID", "fieldName", "signature", "val"};
      j2n_argName[37]=new String[] {"objID", "fieldName", "signature", "val"};
      j2n_argName[38]=new String[] {"objID", "fieldName", "signature", "val"};
      j2n_argName[39]=new String[] {"objID", "fieldName", "signature", "val"};
      // The static-field entries 40 to 57 are where the two directions differ. This direction adds
      // genericParams as the third name for 40 to 47, before signature for 48, and last, after
      // val, for 49 to 57; the n2j table omits it.
      j2n_argName[40]=new String[] {"className", "fieldName", "genericParams"};
      j2n_argName[41]=new String[] {"className", "fieldName", "genericParams"};
      j2n_argName[42]=new String[] {"className", "fieldName", "genericParams"};
      j2n_argName[43]=new String[] {"className", "fieldName", "genericParams"};
      j2n_argName[44]=new String[] {"className", "fieldName", "genericParams"};
      j2n_argName[45]=new String[] {"className", "fieldName", "genericParams"};
      j2n_argName[46]=new String[] {"className", "fieldName", "genericParams"};
      j2n_argName[47]=new String[] {"className", "fieldName", "genericParams"};
      j2n_argName[48]=new String[] {"className", "fieldName", "genericParams", "signature"};
      j2n_argName[49]=new String[] {"className", "fieldName", "signature", "val", "genericParams"};
      j2n_argName[50]=new String[] {"className", "fieldName", "signature", "val", "genericParams"};
      j2n_argName[51]=new String[] {"className", "fieldName", "signature", "val", "genericParams"};
      j2n_argName[52]=new String[] {"className", "fieldName", "signature", "val", "genericParams"};
      j2n_argName[53]=new String[] {"className", "fieldName", "signature", "val", "genericParams"};
      j2n_argName[54]=new String[] {"className", "fieldName", "signature", "val", "genericParams"};
      j2n_argName[55]=new String[] {"className", "fieldName", "signature", "val", "genericParams"};
      j2n_argName[56]=new String[] {"className", "fieldName", "signature", "val", "genericParams"};
      j2n_argName[57]=new String[] {"className", "fieldName", "signature", "val", "genericParams"};
      // poll and close, IDs 58 and 59, carry no named arguments. Their arrays are empty rather
      // than null, so a loop over them runs zero times without needing a null check.
      j2n_argName[58]=new String[] {};
      j2n_argName[59]=new String[] {};
      // synchronizedCall, ID 60, uses the same names in the same order as the virtual calls at 12
      // to 21.
      j2n_argName[60]=new String[] {"objID", "methodName", "signature", "args"};
      // IDs 61 and 62 both end with isJavaBean. They differ only in naming objID or objIDs first.
      j2n_argName[61]=new String[] {"objID", "isJavaBean"};
      j2n_argName[62]=new String[] {"objIDs", "isJavaBean"};
      // Instance property getters 63 to 70 add indexes after signature. ID 71, the object getter,
      // also names indexSignature before indexes.
      j2n_argName[63]=new String[] {"objID", "propertyName", "signature", "indexes"};
      j2n_argName[64]=new String[] {"objID", "propertyName", "signature", "indexes"};
      j2n_argName[65]=new String[] {"objID", "propertyName", "signature", "indexes"};
      j2n_argName[66]=new String[] {"objID", "propertyName", "signature", "indexes"};
      j2n_argName[67]=new String[] {"objID", "propertyName", "signature", "indexes"};
      j2n_argName[68]=new String[] {"objID", "propertyName", "signature", "indexes"};
      j2n_argName[69]=new String[] {"objID", "propertyName", "signature", "indexes"};
      j2n_argName[70]=new String[] {"objID", "propertyName", "signature", "indexes"};
      j2n_argName[71]=new String[] {"objID", "propertyName", "signature", "indexSignature", "indexes"};
      // Property setters 72 to 80 place val between signature and indexSignature, so every
      // property command from 63 to 98 ends with indexes. The static-field setters differ, with
      // genericParams following val.
      j2n_argName[72]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[73]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[74]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[75]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[76]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[77]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[78]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[79]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[80]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      // IDs 81 to 98 mirror 63 to 80 with className in place of objID, so each static property ID
      // is its instance counterpart plus 18: getIntInstanceProperty is 63 and getIntStaticProperty
      // is 81, and 80 pairs with 98.
      j2n_argName[81]=new String[] {"className", "propertyName", "signature", "indexes"};
      j2n_argName[82]=new String[] {"className", "propertyName", "signature", "indexes"};
      j2n_argName[83]=new String[] {"className", "propertyName", "signature", "indexes"};
      j2n_argName[84]=new String[] {"className", "propertyName", "signature", "indexes"};
      j2n_argName[85]=new String[] {"className", "propertyName", "signature", "indexes"};
      j2n_argName[86]=new String[] {"className", "propertyName", "signature", "indexes"};
      j2n_argName[87]=new String[] {"className", "propertyName", "signature", "indexes"};
      j2n_argName[88]=new String[] {"className", "propertyName", "signature", "indexes"};
      j2n_argName[89]=new String[] {"className", "propertyName", "signature", "indexSignature", "indexes"};
      j2n_argName[90]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[91]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[92]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[93]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[94]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[95]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[96]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[97]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      j2n_argName[98]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      // Event entries 99 to 102 reuse the field argument names. The static ones, 99 and 101, take
      // className; the instance ones, 100 and 102, take objID.
      j2n_argName[99] = new String[] {"className", "fieldName", "signature", "val"};
      j2n_argName[100] = new String[] {"objID", "fieldName", "signature", "val"};
      j2n_argName[101] = new String[] {"className", "fieldName", "signature", "val"};
      j2n_argName[102] = new String[] {"objID", "fieldName", "signature", "val"};
      // Index 103 is skipped in this direction and stays null. refOutStaticCall (104) and
      // refOutVirtualCall (105) take the same names as the ordinary static and virtual calls.
      j2n_argName[104] =new String[] {"className", "methodName", "signature", "args"};
      j2n_argName[105] =new String[] {"objID", "methodName", "signature", "args"};
      
      // This table matches the j2n entries name for name at 0 to 39 and at 58 to 102. Only 40 to
      // 57 and 103 to 105 differ.
      n2j_argName[0]=new String[]{"className", "signature", 
                                            "args"};
      n2j_argName[1]=new String[] {"objID"};
      n2j_argName[2]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[3]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[4]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[5]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[6]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[7]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[8]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[9]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[10]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[11]=new String[] {"className", "methodName", "signature", "args"};
      n2j_argName[12]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[13]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[14]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[15]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[16]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[17]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[18]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[19]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[20]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[21]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[22]=new String[] {"objID", "fieldName"};
      n2j_argName[23]=new String[] {"objID", "fieldName"};
      n2j_argName[24]=new String[] {"objID", "fieldName"};
      n2j_argName[25]=new String[] {"objID", "fieldName"};
      n2j_argName[26]=new String[] {"objID", "fieldName"};
      n2j_argName[27]=new String[] {"objID", "fieldName"};
      n2j_argName[28]=new String[] {"objID", "fieldName"};
      n2j_argName[29]=new String[] {"objID", "fieldName"};
      n2j_argName[30]=new String[] {"objID", "fieldName", "signature"};
      n2j_argName[31]=new String[] {"objID", "fieldName", "signature", "val"};
      n2j_argName[32]=new String[] {"objID", "fieldName", "signature", "val"};
      n2j_argName[33]=new String[] {"objID", "fieldName", "signature", "val"};
      n2j_argName[34]=new String[] {"objID", "fieldName", "signature", "val"};
      n2j_argName[35]=new String[] {"objID", "fieldName", "signature", "val"};
      n2j_argName[36]=new String[] {"objID", "fieldName", "signature", "val"};
      n2j_argName[37]=new String[] {"objID", "fieldName", "signature", "val"};
      n2j_argName[38]=new String[] {"objID", "fieldName", "signature", "val"};
      n2j_argName[39]=new String[] {"objID", "fieldName", "signature", "val"};
      // Static field getters here take only className and fieldName, with no genericParams.
      n2j_argName[40]=new String[] {"className", "fieldName"};
      n2j_argName[41]=new String[] {"className", "fieldName"};
      n2j_argName[42]=new String[] {"className", "fieldName"};
      n2j_argName[43]=new String[] {"className", "fieldName"};
      n2j_argName[44]=new String[] {"className", "fieldName"};
      n2j_argName[45]=new String[] {"className", "fieldName"};
      n2j_argName[46]=new String[] {"className", "fieldName"};
      n2j_argName[47]=new String[] {"className", "fieldName"};
      // ID 48, the object getter, adds signature here as well, but without genericParams ahead of
      // it.
      n2j_argName[48]=new String[] {"className", "fieldName", "signature"};
      // Static field setters list className, fieldName, signature, val, the same order as the
      // instance setters at 31 to 39 with className in place of objID.
      n2j_argName[49]=new String[] {"className", "fieldName", "signature", "val"};
      n2j_argName[50]=new String[] {"className", "fieldName", "signature", "val"};
      n2j_argName[51]=new String[] {"className", "fieldName", "signature", "val"};
      n2j_argName[52]=new String[] {"className", "fieldName", "signature", "val"};
      n2j_argName[53]=new String[] {"className", "fieldName", "signature", "val"};
      n2j_argName[54]=new String[] {"className", "fieldName", "signature", "val"};
      n2j_argName[55]=new String[] {"className", "fieldName", "signature", "val"};
      n2j_argName[56]=new String[] {"className", "fieldName", "signature", "val"};
      n2j_argName[57]=new String[] {"className", "fieldName", "signature", "val"};
      n2j_argName[58]=new String[] {};
      n2j_argName[59]=new String[] {};
      n2j_argName[60]=new String[] {"objID", "methodName", "signature", "args"};
      n2j_argName[61]=new String[] {"objID", "isJavaBean"};
      n2j_argName[62]=new String[] {"objIDs", "isJavaBean"};
      n2j_argName[63]=new String[] {"objID", "propertyName", "signature", "indexes"};
      n2j_argName[64]=new String[] {"objID", "propertyName", "signature", "indexes"};
      n2j_argName[65]=new String[] {"objID", "propertyName", "signature", "indexes"};
      n2j_argName[66]=new String[] {"objID", "propertyName", "signature", "indexes"};
      n2j_argName[67]=new String[] {"objID", "propertyName", "signature", "indexes"};
      n2j_argName[68]=new String[] {"objID", "propertyName", "signature", "indexes"};
      n2j_argName[69]=new String[] {"objID", "propertyName", "signature", "indexes"};
      n2j_argName[70]=new String[] {"objID", "propertyName", "signature", "indexes"};
      n2j_argName[71]=new String[] {"objID", "propertyName", "signature", "indexSignature", "indexes"};
      n2j_argName[72]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[73]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[74]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[75]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[76]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[77]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[78]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[79]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[80]=new String[] {"objID", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[81]=new String[] {"className", "propertyName", "signature", "indexes"};
      n2j_argName[82]=new String[] {"className", "propertyName", "signature", "indexes"};
      n2j_argName[83]=new String[] {"className", "propertyName", "signature", "indexes"};
      n2j_argName[84]=new String[] {"className", "propertyName", "signature", "indexes"};
      n2j_argName[85]=new String[] {"className", "propertyName", "signature", "indexes"};
      n2j_argName[86]=new String[] {"className", "propertyName", "signature", "indexes"};
      n2j_argName[87]=new String[] {"className", "propertyName", "signature", "indexes"};
      n2j_argName[88]=new String[] {"className", "propertyName", "signature", "indexes"};
      n2j_argName[89]=new String[] {"className", "propertyName", "signature", "indexSignature", "indexes"};
      n2j_argName[90]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[91]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[92]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[93]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[94]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[95]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[96]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[97]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[98]=new String[] {"className", "propertyName", "signature", "val", "indexSignature", "indexes"};
      n2j_argName[99] = new String[] {"className", "fieldName", "signature", "val" };   
      n2j_argName[100] = new String[] {"objID", "fieldName", "signature", "val" }; 
      n2j_argName[101] = new String[] {"className", "fieldName", "signature", "val" }; 
      n2j_argName[102] = new String[] {"objID", "fieldName", "signature", "val" }; 
      
      // Only this direction defines 103, addReference, and it lists objID alone. 104 and 105 are
      // never set here, so getN2JArgName returns null for both refOut calls.
      n2j_argName[103] = new String[] {"objID" };
      

      // Each ID below is also the index of the matching entries in both argument-name tables, so
      // adding a command takes one put here plus entries at the same index in j2n_argName and
      // n2j_argName. A second put with an existing name would silently replace the earlier ID.
      methodMap.put("construct", new Integer(0));
      methodMap.put("release", new Integer(1));
      methodMap.put("voidStaticCall",  new Integer(2));
      methodMap.put("intStaticCall",  new Integer(3));
      methodMap.put("shortStaticCall",  new Integer(4));
      methodMap.put("longStaticCall",  new Integer(5));
      methodMap.put("floatStaticCall",  new Integer(6));
      methodMap.put("doubleStaticCall",  new Integer(7));
      methodMap.put("charStaticCall",  new Integer(8));
      methodMap.put("byteStaticCall",  new Integer(9));
      methodMap.put("booleanStaticCall",  new Integer(10));
      methodMap.put("objectStaticCall",  new Integer(11));
      methodMap.put("voidVirtualCall",  new Integer(12));
      methodMap.put("intVirtualCall",  new Integer(13));
      methodMap.put("shortVirtualCall",  new Integer(14));
      methodMap.put("longVirtualCall",  new Integer(15));
      methodMap.put("floatVirtualCall",  new Integer(16));
      methodMap.put("doubleVirtualCall",  new Integer(17));
      methodMap.put("charVirtualCall",  new Integer(18));
      methodMap.put("byteVirtualCall",  new Integer(19));
      methodMap.put("booleanVirtualCall",  new Integer(20));
      methodMap.put("objectVirtualCall",  new Integer(21));
      // The field and property groups drop void and start at int, so each group is nine IDs long:
      // 22 to 30 get and 31 to 39 set.
      methodMap.put("getIntInstanceField", new Integer(22));
      methodMap.put("getShortInstanceField", new Integer(23));
      methodMap.put("getLongInstanceField", new Integer(24));
      methodMap.put("getFloatInstanceField", new Integer(25));
      methodMap.put("getDoubleInstanceField", new Integer(26));
      methodMap.put("getCharInstanceField", new Integer(27));
      methodMap.put("getByteInstanceField", new Integer(28));
      methodMap.put("getBooleanInstanceField", new Integer(29));
      methodMap.put("getObjectInstanceField", new Integer(30));
      methodMap.put("setIntInstanceField", new Integer(31));
      methodMap.put("setShortInstanceField", new Integer(32));
      methodMap.put("setLongInstanceField", new Integer(33));
      methodMap.put("setFloatInstanceField", new Integer(34));
      methodMap.put("setDoubleInstanceField", new Integer(35));
      methodMap.put("setCharInstanceField", new Integer(36));
      methodMap.put("setByteInstanceField", new Integer(37));
      methodMap.put("setBooleanInstanceField", new Integer(38));
      methodMap.put("setObjectInstanceField", new Integer(39));
      methodMap.put("getIntStaticField", new Integer(40));
      methodMap.put("getShortStaticField", new Integer(41));
      methodMap.put("getLongStaticField", new Integer(42));
      methodMap.put("getFloatStaticField", new Integer(43));
      methodMap.put("getDoubleStaticField", new Integer(44));
      methodMap.put("getCharStaticField", new Integer(45));
      methodMap.put("getByteStaticField", new Integer(46));
      methodMap.put("getBooleanStaticField", new Integer(47));
      methodMap.put("getObjectStaticField", new Integer(48));
      methodMap.put("setIntStaticField", new Integer(49));
      methodMap.put("setShortStaticField", new Integer(50));
      methodMap.put("setLongStaticField", new Integer(51));
      methodMap.put("setFloatStaticField", new Integer(52));
      methodMap.put("setDoubleStaticField", new Integer(53));
      methodMap.put("setCharStaticField", new Integer(54));
      methodMap.put("setByteStaticField", new Integer(55));
      methodMap.put("setBooleanStaticField", new Integer(56));
      methodMap.put("setObjectStaticField", new Integer(57));
      methodMap.put("poll", new Integer(58));
      methodMap.put("close", new Integer(59));
      // ID 60 lies outside the virtual-call range 12 to 21, even though its argument names match a
      // virtual call.
      methodMap.put("synchronizedCall", new Integer(60));
      methodMap.put("getValue", new Integer(61));
      methodMap.put("getValueArray", new Integer(62));
      methodMap.put("getIntInstanceProperty", new Integer(63));
      methodMap.put("getShortInstanceProperty", new Integer(64));
      methodMap.put("getLongInstanceProperty", new Integer(65));
      methodMap.put("getFloatInstanceProperty", new Integer(66));
      methodMap.put("getDoubleInstanceProperty", new Integer(67));
      methodMap.put("getCharInstanceProperty", new Integer(68));
      methodMap.put("getByteInstanceProperty", new Integer(69));
      methodMap.put("getBooleanInstanceProperty", new Integer(70));
      methodMap.put("getObjectInstanceProperty", new Integer(71));
      methodMap.put("setIntInstanceProperty", new Integer(72));
      methodMap.put("setShortInstanceProperty", new Integer(73));
      methodMap.put("setLongInstanceProperty", new Integer(74));
      methodMap.put("setFloatInstanceProperty", new Integer(75));
      methodMap.put("setDoubleInstanceProperty", new Integer(76));
      methodMap.put("setCharInstanceProperty", new Integer(77));
      methodMap.put("setByteInstanceProperty", new Integer(78));
      methodMap.put("setBooleanInstanceProperty", new Integer(79));
      methodMap.put("setObjectInstanceProperty", new Integer(80));
      methodMap.put("getIntStaticProperty", new Integer(81));
      methodMap.put("getShortStaticProperty", new Integer(82));
      methodMap.put("getLongStaticProperty", new Integer(83));
      methodMap.put("getFloatStaticProperty", new Integer(84));
      methodMap.put("getDoubleStaticProperty", new Integer(85));
      methodMap.put("getCharStaticProperty", new Integer(86));
      methodMap.put("getByteStaticProperty", new Integer(87));
      methodMap.put("getBooleanStaticProperty", new Integer(88));
      methodMap.put("getObjectStaticProperty", new Integer(89));
      methodMap.put("setIntStaticProperty", new Integer(90));
      methodMap.put("setShortStaticProperty", new Integer(91));
      methodMap.put("setLongStaticProperty", new Integer(92));
      methodMap.put("setFloatStaticProperty", new Integer(93));
      methodMap.put("setDoubleStaticProperty", new Integer(94));
      methodMap.put("setCharStaticProperty", new Integer(95));
      methodMap.put("setByteStaticProperty", new Integer(96));
      methodMap.put("setBooleanStaticProperty", new Integer(97));
      methodMap.put("setObjectStaticProperty", new Integer(98));
      methodMap.put("addStaticEvent", new Integer(99));
      methodMap.put("addInstanceEvent", new Integer(100));
      methodMap.put("removeStaticEvent", new Integer(101));
      methodMap.put("removeInstanceEvent", new Integer(102));
      // addReference, ID 103, has argument names only in the n2j table; getJ2NArgName(103) returns
      // null.
      methodMap.put("addReference", new Integer(103));
      
      // 104 and 105 are the highest IDs, which is why both argument tables have length 106.
      methodMap.put("refOutStaticCall",  new Integer(104));
      methodMap.put("refOutVirtualCall",  new Integer(105));
      

      // the names with and without a leading slash map to the same target
      targetTable.put("/JNBDispatcher", new Integer(0));
      // Only two target IDs exist, and each is reachable under two spellings:
      // getTargetID("/JNBDotNetDispatcher") and getTargetID("JNBDotNetDispatcher") both give 1.
      targetTable.put("/JNBDotNetDispatcher", new Integer(1));
      targetTable.put("JNBDispatcher", new Integer(0));
      targetTable.put("JNBDotNetDispatcher", new Integer(1));
      

   }
}
