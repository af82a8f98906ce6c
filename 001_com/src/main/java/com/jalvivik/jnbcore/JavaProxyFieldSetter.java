package com.jalvivik.jnbcore;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import java.util.Hashtable;

///////////////////////////////////////////////////////////////////////////////////////////
// Class     : JavaProxyFieldSetter
//
// Purpose   : This class is a subclass of AbstractJavaProxyMethod.  It generates a
//             method that sets the value of a field where the field is specified by its
//             name and the value to be set is specified by its Java type (one of the
//             primitive types, array or object).
//
//  Notes:  
//    1. The access level of the method generated is the same as that of the field.
//  
///////////////////////////////////////////////////////////////////////////////////////////
class JavaProxyFieldSetter extends AbstractJavaProxyMethod
{
  //////////////////////////////////////////////////////////////////////////////
  // Private static fields
  //////////////////////////////////////////////////////////////////////////////

  private static Hashtable staticProxyMethodTable = new Hashtable();
  /**
   * Maps a BCEL field type to the IDotNetSideProxy setter that sends the value to .NET. STRING and
   * OBJECT share the object setter.
   */
  private static Hashtable instanceProxyMethodTable = new Hashtable();

  //////////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////////

  //----------------------------------------------------------------------------
  // Input   : cg - class that contains this method
  //           cp - constant pool
  //           factory - the bytecode factory
  //           isStaticFlag - true if the method is static, false otherwise
  //           fieldName - the name of the field (the method is named Set_<fieldName>)
  //           fieldType - the type of the field
  //           accessLevel - the access level of the field
  //           nbrOfLevels - number of leading System.Type parameters
  //----------------------------------------------------------------------------

  public JavaProxyFieldSetter(ClassGen cg, ConstantPoolGen cp,
    InstructionFactory factory, boolean isStaticFlag, String fieldName,
    String fieldType, int accessLevel, int nbrOfLevels, boolean usesNet20)
  {
    // The generated method is named Set_<fieldName>, returns System.Void, and keeps the value as
    // its last parameter. generateMethodBody depends on both: it strips the four-character prefix
    // to recover the field name and reads the value from the last parameter.
    super(cg, cp, factory, isStaticFlag, false,
      "Set_" + fieldName, paramList(nbrOfLevels, fieldType), null, "System.Void", null, null,
      null, accessLevel, false, null, usesNet20);
  }

  static {
    staticProxyMethodTable.put(Type.BOOLEAN, "setBooleanStaticField");
    staticProxyMethodTable.put(Type.BYTE, "setByteStaticField");
    staticProxyMethodTable.put(Type.CHAR, "setCharStaticField");
    staticProxyMethodTable.put(Type.SHORT, "setShortStaticField");
    staticProxyMethodTable.put(Type.INT, "setIntStaticField");
    staticProxyMethodTable.put(Type.LONG, "setLongStaticField");
    staticProxyMethodTable.put(Type.FLOAT, "setFloatStaticField");
    staticProxyMethodTable.put(Type.DOUBLE, "setDoubleStaticField");
    staticProxyMethodTable.put(Type.STRING, "setObjectStaticField");
    staticProxyMethodTable.put(Type.OBJECT, "setObjectStaticField");
    instanceProxyMethodTable.put(Type.BOOLEAN, "setBooleanInstanceField");
    instanceProxyMethodTable.put(Type.BYTE, "setByteInstanceField");
    instanceProxyMethodTable.put(Type.CHAR, "setCharInstanceField");
    instanceProxyMethodTable.put(Type.SHORT, "setShortInstanceField");
    instanceProxyMethodTable.put(Type.INT, "setIntInstanceField");
    instanceProxyMethodTable.put(Type.LONG, "setLongInstanceField");
    instanceProxyMethodTable.put(Type.FLOAT, "setFloatInstanceField");
    instanceProxyMethodTable.put(Type.DOUBLE, "setDoubleInstanceField");
    instanceProxyMethodTable.put(Type.STRING, "setObjectInstanceField");
    instanceProxyMethodTable.put(Type.OBJECT, "setObjectInstanceField");
  }

  /**
   * Builds the parameter list as nbrOfLevels copies of System.Type followed by the field type,
   * which is always last. For example, nbrOfLevels 2 with field type System.Int32 gives
   * {System.Type, System.Type, System.Int32}, and nbrOfLevels 0 gives {fieldType}. A negative
   * nbrOfLevels throws.
   */
  private static String[] paramList(int nbrOfLevels, String fieldType)
  {
    String[] paramArray = new String[nbrOfLevels + 1];
    for (int i = 0; i < nbrOfLevels; i++)
      paramArray[i] = "System.Type";
    paramArray[nbrOfLevels] = fieldType; // value to set
    return paramArray;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Private methods
  //////////////////////////////////////////////////////////////////////////////
    
  protected void generateMethodBody()
  {
    short getFieldCode, putFieldCode;
    String fieldName, dotNetFieldName, proxyMethodName;
    Type fieldTypeJ2N;
    String fieldType;
        
    if (isStatic) // static method, static field
    {
      getFieldCode = org.apache.bcel.Constants.GETSTATIC;
      putFieldCode = org.apache.bcel.Constants.PUTSTATIC;
    }
    else // instance method, instance field
    {
      getFieldCode = org.apache.bcel.Constants.GETFIELD;
      putFieldCode = org.apache.bcel.Constants.PUTFIELD;
    }
    // The name sent to .NET keeps any brackets. The local mirror field below is m_ plus the name
    // with the brackets removed, so the two names can differ.
    fieldName = methodName.substring(4); // strip Set_
    dotNetFieldName = "m_" + DotNetArgTypeConverter.removeBrackets(fieldName);
    // Which parameter holds the value depends on paramList putting the field type last, after any
    // System.Type parameters.
    fieldType = paramClasses[paramClasses.length - 1];  // last argument's type is the field's type
    fieldTypeJ2N = DotNetArgTypeConverterJ2N.convertOneArgType(fieldType);
    proxyMethodName = getProxyMethodName(isStatic, fieldTypeJ2N);
    //
    // Set remotely, then mirror the value in the local field
    //
    if ((byValueCode == BY_REFERENCE) || isStatic) // the second case is an optimization -- we know by value only applies to instance methods
    {
      //
      // Generate the following code:
      //   proxy.proxyMethodName(<id>,<fieldName>,<fieldType>,<value>[,args])
      // where proxy is this.myDotNetSideProxy and <id> is this.theObjID for an instance,
      // and proxy is DotNetObjectBase.getCurrentDotNetSideProxy() and <id> is the
      // .NET class name for a static
      //
      if (isStatic)
        il.append(this.factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy",
          IDOTNETSIDEPROXY_TYPE, EmptySignature, org.apache.bcel.Constants.INVOKESTATIC));
      else
      {
        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex)); // load <this>
        il.append(this.factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy",
          IDOTNETSIDEPROXY_TYPE, org.apache.bcel.Constants.GETFIELD));
      }
      if (isStatic)
        il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(name))); // class name
      else
      {
        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
        il.append(this.factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "theObjID",
          Type.LONG, org.apache.bcel.Constants.GETFIELD));
      }
      il.append(new PUSH(cp, fieldName)); // field name
      il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(fieldType))); // field type, converted to .NET
      // Primitive values are loaded from their own local slot with the opcode for their type.
      // References are read back from the args array at the value's index instead.
      if (DotNetArgTypeConverterJ2N.isPrimitive(fieldType)) // if primitive
        il.append(InstructionFactory.createLoad(fieldTypeJ2N, argIndices[paramClasses.length - 1])); // load value parameter passed in
      else // if not primitive, get it from the arguments array
      {
        il.append(InstructionFactory.createLoad(Type.OBJECT, argsIndex)); // load array of parameters
        il.append(new PUSH(cp, paramClasses.length - 1)); // push index
        il.append(InstructionConstants.AALOAD); // get field's object value passed in
      }
      // Only the static setters take the args array as a trailing parameter. The instance setters'
      // four-parameter signature has no slot for it, so it is pushed only here.
      if (isStatic) // for a static field set method
      {
        //
        // Generate the last argument: the arguments array
        //
        il.append(InstructionFactory.createLoad(Type.OBJECT, argsIndex)); // load the args array
      }
      //
      // invoke the method
      //
      if (isStatic)
      {
        // This list must match, in order, what was pushed above: class name, field name, .NET type
        // name, value and args array. A primitive value is passed in its own type with no boxing,
        // and every reference type is passed as Object.
        Type[] args = new Type[5];
        Type typeTag;
        args[0] = Type.STRING; // static name
        args[1] = Type.STRING; // field name
        args[2] = Type.STRING; // field type
        if (DotNetArgTypeConverterJ2N.isPrimitive(fieldType))
          typeTag = fieldTypeJ2N;
        else
          typeTag = Type.OBJECT;
        args[3] = typeTag; // value to set
        args[4] = new org.apache.bcel.generic.ArrayType(Type.OBJECT, 1); // object array of arguments
        il.append(this.factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", proxyMethodName,
          Type.VOID, args, org.apache.bcel.Constants.INVOKEINTERFACE));
      }
      else // instance method
      {
        // Instance setters take the object id as a long in place of the class name, and they take
        // no args array.
        Type[] args = new Type[4];
        Type typeTag;
        args[0] = Type.LONG; // theObjID
        args[1] = Type.STRING; // field name
        args[2] = Type.STRING; // field type
        if (DotNetArgTypeConverterJ2N.isPrimitive(fieldType))
          typeTag = fieldTypeJ2N;
        else
          typeTag = Type.OBJECT;
        args[3] = typeTag; // value to set
        il.append(this.factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", proxyMethodName,
          Type.VOID, args, org.apache.bcel.Constants.INVOKEINTERFACE));
      }
      //
      // Set the local field value
      //
      if (!isStatic) // if not static, load <this>
      {
        // The local m_ field is written only after the remote set returns. The generated code has
        // no handler, so if the remote call throws, the local field keeps its old value.
        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
      }
      // load value
      il.append(InstructionFactory.createLoad(fieldTypeJ2N, argIndices[paramClasses.length - 1])); // load value parameter passed in
      // set field
      il.append(this.factory.createFieldAccess(name, dotNetFieldName, fieldTypeJ2N, putFieldCode));
      //
      // return
      //
      il.append(InstructionFactory.createReturn(Type.VOID)); // return
    }
    //
    // Don't set remotely, use local
    //
    else if (byValueCode == BY_VALUE_PUBLIC_FIELDS) // if by value 
    {
      //
      // Generate the following code:
      //   <this>.fieldName = fieldValue;
      //   return;
      //
      il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex)); // load <this>
      if (DotNetArgTypeConverterJ2N.isPrimitive(fieldType))
        il.append(InstructionFactory.createLoad(fieldTypeJ2N, argIndices[paramClasses.length - 1])); // load value parameter passed in
      else
        il.append(InstructionFactory.createLoad(Type.OBJECT, argIndices[paramClasses.length - 1])); // load value parameter passed in
      // In the by-value case the field is written only on the local object and no .NET call is
      // made.
      il.append(this.factory.createFieldAccess(name, dotNetFieldName, fieldTypeJ2N, putFieldCode)); // store into <this>.<field>
      il.append(InstructionFactory.createReturn(Type.VOID)); // return
    }
    else // forbidden
    {
      // An instance field whose byValueCode is neither 0 nor 1 gets a setter that always throws
      // NotImplementedException.
      il.append(this.factory.createNew(NOTIMPLEMENTEDEXCEPTION_TYPE)); // new NotImplementedException
      il.append(InstructionConstants.DUP); // dup the new NotImplementedException
      il.append(this.factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException", "<init>", Type.VOID, new Type[0], org.apache.bcel.Constants.INVOKESPECIAL)); // invoke the constructor
      il.append(InstructionConstants.ATHROW);
    }
  }

  /**
   * Any type missing from the tables, such as an array type, falls back to the object setter, so
   * every field gets a setter name.
   */
  private static String getProxyMethodName(boolean isStatic, Type fieldType)
  {
    String proxyMethodName;
    if (isStatic)
    {
      proxyMethodName = (String)staticProxyMethodTable.get(fieldType);
      if (proxyMethodName != null)
        return proxyMethodName;
      else
        return "setObjectStaticField";
    }
    else
    {
      proxyMethodName = (String)instanceProxyMethodTable.get(fieldType);
      if (proxyMethodName != null)
        return proxyMethodName;
      else
        return "setObjectInstanceField";
    }
  }

}
