/*
 * Emits the bytecode body of one Java proxy method that forwards its call to the .NET side through
 * an IDotNetSideProxy. The constructors drop any interface qualifier from the method name and hand
 * everything else to AbstractJavaProxyMethod, which supplies the instruction list, the
 * local-variable indexes and the parsed type data. generateMethodBody pushes a proxy, a target,
 * the method name, the argument type names and the argument values, then calls a proxy method
 * picked by getProxyMethodName from static or instance tables keyed on the return type. Object
 * results are passed through DotNetObjectBase.convertObjToJava and cast. By-value instance methods
 * throw NotImplementedException instead.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

import java.util.Hashtable;

///////////////////////////////////////////////////////////////////////////////////////////
// Class     : JavaProxyMethod (subclass of AbstractJavaProxyMethod)
//
// Purpose   : This class is a subclass of AbstractJavaProxyMethod.  It generates
//             one Java proxy method that forwards its call to the .NET side.
///////////////////////////////////////////////////////////////////////////////////////////
class JavaProxyMethod extends AbstractJavaProxyMethod implements ByValueConstants
{
  //////////////////////////////////////////////////////////////////////////////
  // Protected fields
  //////////////////////////////////////////////////////////////////////////////

  protected static Type[] staticCallSignature = {
    Type.STRING, Type.STRING, new org.apache.bcel.generic.ArrayType(Type.STRING, 1),
    new org.apache.bcel.generic.ArrayType(Type.OBJECT, 1)
  };
  /**
   * Same layout as staticCallSignature except that the first argument is the object id as a long
   * rather than the class name; it must match the four values generateMethodBody pushes after the
   * proxy.
   */
  protected static Type[] virtualCallSignature = {
    Type.LONG, Type.STRING, new org.apache.bcel.generic.ArrayType(Type.STRING, 1),
    new org.apache.bcel.generic.ArrayType(Type.OBJECT, 1)
  };

  /**
   * Parameter types of DotNetObjectBase.convertObjToJava: the raw result, the Java type name to
   * convert to, and the proxy, which is null for static calls.
   */
  protected static Type[] convertSig = {
    Type.OBJECT, Type.STRING, IDOTNETSIDEPROXY_TYPE
  };

  //////////////////////////////////////////////////////////////////////////////
  // Private static fields
  //////////////////////////////////////////////////////////////////////////////

  private static Hashtable staticProxyMethodTable = new Hashtable();
  /**
   * Both tables map a BCEL return type to a proxy method name; STRING and OBJECT share the object
   * call, and any type not found, such as an array or another class, falls back in
   * getProxyMethodName.
   */
  private static Hashtable instanceProxyMethodTable = new Hashtable();

  //////////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////////

  // Constructor taking a byValueCode and ref/out argument information
  public JavaProxyMethod(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory,
    boolean isStaticFlag, boolean isInterfaceFlag, String name,
    String[] argTypes, String[] argNames, String returnType, int byValueCode,
    boolean isPropertyFlag, boolean usesNet20, boolean hasRefOrOutArgs, boolean[] outArgBits)
  {
    // With ref or out arguments the declared return type becomes java.util.Hashtable, and
    // outArgBits is passed on with the flag.
    super(cg, cp, factory, isStaticFlag, isInterfaceFlag,
      stripExplicitInterface(name), argTypes, argNames,
      hasRefOrOutArgs ? "java.util.Hashtable" : returnType, // the return type for calls with ref or out arguments is always java.util.Hashtable
      null, null, null, byValueCode, isPropertyFlag, null, usesNet20, 
      hasRefOrOutArgs, outArgBits, false, null);
  }

  // Constructor for methods without ref or out arguments
  public JavaProxyMethod(ClassGen cg, ConstantPoolGen cp,
    InstructionFactory factory, boolean isStaticFlag,
    boolean isInterfaceFlag, String name,
    String[] argTypes, String[] argNames,
    String returnType, boolean isPropertyFlag, boolean usesNet20)
  {
    // Passes 0 as the by-value code and supplies no ref/out information.
    super(cg, cp, factory, isStaticFlag, isInterfaceFlag,
      stripExplicitInterface(name), argTypes, argNames,
      returnType, null, null, null, 0, isPropertyFlag, null, usesNet20);
  }

  static {
    staticProxyMethodTable.put(Type.VOID, "voidStaticCall");
    staticProxyMethodTable.put(Type.BOOLEAN, "booleanStaticCall");
    staticProxyMethodTable.put(Type.BYTE, "byteStaticCall");
    staticProxyMethodTable.put(Type.CHAR, "charStaticCall");
    staticProxyMethodTable.put(Type.SHORT, "shortStaticCall");
    staticProxyMethodTable.put(Type.INT, "intStaticCall");
    staticProxyMethodTable.put(Type.LONG, "longStaticCall");
    staticProxyMethodTable.put(Type.FLOAT, "floatStaticCall");
    staticProxyMethodTable.put(Type.DOUBLE, "doubleStaticCall");
    staticProxyMethodTable.put(Type.STRING, "objectStaticCall");
    staticProxyMethodTable.put(Type.OBJECT, "objectStaticCall");
    instanceProxyMethodTable.put(Type.VOID, "voidVirtualCall");
    instanceProxyMethodTable.put(Type.BOOLEAN, "booleanVirtualCall");
    instanceProxyMethodTable.put(Type.BYTE, "byteVirtualCall");
    instanceProxyMethodTable.put(Type.CHAR, "charVirtualCall");
    instanceProxyMethodTable.put(Type.SHORT, "shortVirtualCall");
    instanceProxyMethodTable.put(Type.INT, "intVirtualCall");
    instanceProxyMethodTable.put(Type.LONG, "longVirtualCall");
    instanceProxyMethodTable.put(Type.FLOAT, "floatVirtualCall");
    instanceProxyMethodTable.put(Type.DOUBLE, "doubleVirtualCall");
    instanceProxyMethodTable.put(Type.STRING, "objectVirtualCall");
    instanceProxyMethodTable.put(Type.OBJECT, "objectVirtualCall");
  }

  /**
   * Keeps only the text after the last dot, so "IFoo.Bar" becomes "Bar"; a name with no dot is
   * returned unchanged.
   */
  private static String stripExplicitInterface(String name)
  {
    int i;

    i = name.lastIndexOf('.');
    if (i == -1) // if not qualified, return as-is
      return name;
    else
      return name.substring(i + 1);
  }
        
  //////////////////////////////////////////////////////////////////////////////
  // Private methods
  //////////////////////////////////////////////////////////////////////////////
    
  protected void generateMethodBody()
  {
    String proxyMethodName;
    Type returnTypeJ2N, proxyCallReturnType;

    //
    // Static methods and instance methods without a by-value code are forwarded
    // to the .NET side; by-value instance methods throw NotImplementedException.
    //
    if ((byValueCode == BY_REFERENCE) || isStatic)
    {
      // Receiver for the interface call: static methods use the current proxy, while instance
      // methods use the myDotNetSideProxy field of this.
      if (isStatic)
        il.append(this.factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy",
          IDOTNETSIDEPROXY_TYPE, EmptySignature, org.apache.bcel.Constants.INVOKESTATIC));
      else
      {
        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex)); // load <this>
        il.append(this.factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy",
          IDOTNETSIDEPROXY_TYPE, org.apache.bcel.Constants.GETFIELD));
      }
      // The first call argument is the .NET class name for a static call or the object id for an
      // instance call, matching the first entry of the chosen signature.
      if (isStatic)
        il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(name))); // class name
      else
      {
        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
        il.append(this.factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "theObjID",
          Type.LONG, org.apache.bcel.Constants.GETFIELD));
      }
      // After the name come the locals at signatureIndex and argsIndex, completing the four
      // arguments the signature arrays expect.
      il.append(new PUSH(cp, methodName)); // push method name
      //
      // Load the argument types array
      //
      il.append(InstructionFactory.createLoad(Type.OBJECT, signatureIndex));
      //
      // Load the method call arguments array
      //
      il.append(InstructionFactory.createLoad(Type.OBJECT, argsIndex));
      //
      // invoke the method
      //
      // Methods with ref or out arguments return a Hashtable

      if (hasRefOrOutParams)
        returnTypeJ2N = new org.apache.bcel.generic.ObjectType("java.util.Hashtable");
      else
        returnTypeJ2N = DotNetArgTypeConverterJ2N.convertOneArgType(returnClass);
      // Ref/out takes priority over the return type, so a static method with a ref argument always
      // uses "refOutStaticCall" whatever it returns.
      proxyMethodName = getProxyMethodName(isStatic, returnTypeJ2N, hasRefOrOutParams);
      Type[] signature;
      if (isStatic)
        signature = staticCallSignature;
      else
        signature = virtualCallSignature;
      // Primitive and Hashtable results keep their own type; every other result is declared as
      // Object here and is converted below.
      if (hasRefOrOutParams)
        proxyCallReturnType = returnTypeJ2N;
      else if (DotNetArgTypeConverterJ2N.isPrimitive(returnClass))
        proxyCallReturnType = returnTypeJ2N;
      else
        proxyCallReturnType = Type.OBJECT;
      il.append(this.factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", proxyMethodName,
        proxyCallReturnType, signature, org.apache.bcel.Constants.INVOKEINTERFACE));
      // Only plain object results are converted; e.g. for "System.String" the proxy's Object
      // result is passed to convertObjToJava with "java.lang.String" and then cast.
      if ((!hasRefOrOutParams) && (!DotNetArgTypeConverterJ2N.isPrimitive(returnClass))) // if return type is an object
      {
        il.append(this.factory.createCheckCast(Type.OBJECT)); // cast object to Object for convertObjToJava
        // convertToJavaType is not used for System.String; the Java name is pushed directly.
        if (returnClass.equals("System.String")) // if converting String, need to push java.lang.String (not System.String)
          il.append(new PUSH(cp, "java.lang.String"));
        else
          il.append(new PUSH(cp, DotNetArgTypeConverter.convertToJavaType(returnClass)));
        // Third argument of convertObjToJava: the instance's own proxy, or null for a static
        // method.
        if (!isStatic)
        {
          il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex)); // load <this> to get myDotNetSideProxy
          il.append(this.factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy",
            IDOTNETSIDEPROXY_TYPE, org.apache.bcel.Constants.GETFIELD));
        }
        else
          il.append(InstructionConstants.ACONST_NULL);
        il.append(this.factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "convertObjToJava",
          Type.OBJECT, convertSig, org.apache.bcel.Constants.INVOKESTATIC));
        // The cast gives the verifier the declared return type before the return; the
        // ReferenceType cast holds because primitives never reach this branch.
        il.append(this.factory.createCheckCast((ReferenceType)returnTypeJ2N)); // cast result to the return type
      }
      // For a void method createReturn(Type.VOID) yields a plain return, and a ref/out call
      // returns its Hashtable unconverted.
      il.append(InstructionFactory.createReturn(returnTypeJ2N)); // return object or primitive on top of stack
    }
    else // by-value instance method
    {
      // new, dup and the no-argument constructor leave one initialized exception on the stack for
      // athrow.
      il.append(this.factory.createNew(NOTIMPLEMENTEDEXCEPTION_TYPE)); // new NotImplementedException
      il.append(InstructionConstants.DUP); // dup the new NotImplementedException
      il.append(this.factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException", "<init>", Type.VOID, new Type[0], org.apache.bcel.Constants.INVOKESPECIAL)); // invoke the constructor
      il.append(InstructionConstants.ATHROW);
    }
  }

  /**
   * Picks the IDotNetSideProxy method to call: the ref/out variant first, then the table entry for
   * the return type, else the object call.
   */
  private static String getProxyMethodName(boolean isStatic, Type returnType, boolean hasRefOrOutParams)
  {
    String proxyMethodName;
    if (isStatic)
    {
      if (hasRefOrOutParams)
        return "refOutStaticCall";
      proxyMethodName = (String)staticProxyMethodTable.get(returnType);
      if (proxyMethodName != null)
        return proxyMethodName;
      else
        return "objectStaticCall";
    }
    else 
    {
      if (hasRefOrOutParams)
        return "refOutVirtualCall";
      proxyMethodName = (String)instanceProxyMethodTable.get(returnType);
      if (proxyMethodName != null)
        return proxyMethodName;
      else
        return "objectVirtualCall";
    }
  }
}
