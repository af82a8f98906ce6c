package com.jalvivik.jnbcore;

import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

///////////////////////////////////////////////////////////////////////////////////////////
// Class     : JavaProxyMethodGetDotNetClass
//
// Purpose   : This subclass of JavaProxyMethod generates a static proxy method that 
//             returns the .NET type of the proxied class and caches it in the
//             static field s_dotNetClass.
//               
///////////////////////////////////////////////////////////////////////////////////////////
class JavaProxyMethodGetDotNetClass extends JavaProxyMethod
{
  ///////////////////////////////////////////////////////////////////////////////////////////
  // Static fields
  ///////////////////////////////////////////////////////////////////////////////////////////
  private final static String GETDOTNETCLASS = "GetDotNetClass";
  private final static String SYSTEM_TYPE = "System.Type";
  private final static String ARGCONVERTER = "com.jalvivik.jnbcore.ArgConverter";
  private final static String GETTYPE = "getType";
  /**
   * This is the name of the private static field the constructor adds. The generated method
   * overwrites it on every call.
   */
  private final static String CLASSBACKINGFIELD = "s_dotNetClass";

  ////////////////////////////////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////////////////////////////////
  public JavaProxyMethodGetDotNetClass(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory)
  {
    // Arguments: isStatic = true, isInterface = false, isProperty = false, last flag = true
    super(cg, cp, factory, true, false,
      GETDOTNETCLASS, new String[0], null, SYSTEM_TYPE, false, true); // no arguments -- this method is static

    // add the private static backing field for the cached .NET type
    cg.addField(new FieldGen(org.apache.bcel.Constants.ACC_PRIVATE + org.apache.bcel.Constants.ACC_STATIC,
      DotNetArgTypeConverterJ2N.convertOneArgType(SYSTEM_TYPE), CLASSBACKINGFIELD, cp).getField());
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////////////////////////////////

  protected void generateMethodBody()
  {
    Type returnTypeJ2N;

    //
    // Method body for the static method is:
    //
    //   proxy = DotNetObjectBase.getCurrentDotNetSideProxy();
    //   s_dotNetClass = (ReturnType) DotNetObjectBase.convertObjToJava(
    //     proxy.objectStaticCall(ARGCONVERTER, GETTYPE, new String[] {"System.String"}, new Object[] {dotNetType}),
    //     <Java type name of the return class>,
    //     null);
    //   return s_dotNetClass;
    //
    il.append(this.factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy",
      IDOTNETSIDEPROXY_TYPE, EmptySignature, org.apache.bcel.Constants.INVOKESTATIC));
    // This emits the equivalent of objectStaticCall(ARGCONVERTER, "getType", {"System.String"},
    // {dotNetType}), so the type is looked up on the .NET side from the class's type name.
    il.append(new PUSH(cp, ARGCONVERTER)); // class name
    il.append(new PUSH(cp, GETTYPE)); // static method name
    il.append(new PUSH(cp, 1)); // argument type array has one element
    // The array of argument type names has exactly one entry, matching the single argument built
    // next.
    il.append(new ANEWARRAY(cp.addClass(Type.STRING)));
    il.append(InstructionConstants.DUP);
    il.append(new PUSH(cp, 0)); // index 0 of the argument type array
    il.append(new PUSH(cp, "System.String"));
    il.append(InstructionConstants.AASTORE);
    il.append(new PUSH(cp, 1)); // argument array has one element, which is the .NET type name
    il.append(new ANEWARRAY(cp.addClass(Type.OBJECT)));
    il.append(InstructionConstants.DUP);
    il.append(new PUSH(cp, 0)); // push zero for array index -- the first parameter
    // dotNetType is read as a static String of the generated class itself. If that class does not
    // declare it, the call fails when it runs.
    il.append(this.factory.createFieldAccess(name, "dotNetType", Type.STRING,
      org.apache.bcel.Constants.GETSTATIC)); // the .NET type name is a static field
    il.append(InstructionConstants.AASTORE);
    returnTypeJ2N = DotNetArgTypeConverterJ2N.convertOneArgType(returnClass);
    il.append(this.factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy",
      "objectStaticCall", Type.OBJECT, staticCallSignature, org.apache.bcel.Constants.INVOKEINTERFACE));
    // The interface call is declared to return Object, which convertObjToJava takes as its first
    // parameter.
    il.append(this.factory.createCheckCast(Type.OBJECT)); // cast object to Object for convertObjToJava
    il.append(new PUSH(cp, DotNetArgTypeConverter.convertToJavaType(returnClass))); // Java type name of the return class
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
    if (!isStatic)
    {
      // give the returned object this object's .NET side proxy:
      // result.myDotNetSideProxy = <this>.myDotNetSideProxy
      il.append(new DUP());
      il.append(this.factory.createCheckCast((ReferenceType)returnTypeJ2N)); // cast result of convertObjToJava() to the return type
      il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex)); // load <this>
      il.append(this.factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy", // push <this>.myDotNetSideProxy
        IDOTNETSIDEPROXY_TYPE, org.apache.bcel.Constants.GETFIELD));
      il.append(this.factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy", // store into result.myDotNetSideProxy
        IDOTNETSIDEPROXY_TYPE, org.apache.bcel.Constants.PUTFIELD));
    }
    // This cast lets the converted Object be stored in the System.Type field and returned as the
    // declared type.
    il.append(this.factory.createCheckCast((ReferenceType)returnTypeJ2N)); // cast result of convertObjToJava() to the return type

    // cache the result in the static field s_dotNetClass
    il.append(new DUP());
    // The DUP keeps one copy for the return while PUTSTATIC caches the other. This method writes
    // the cache but never reads it, so every call still goes to .NET.
    il.append(this.factory.createFieldAccess(name, CLASSBACKINGFIELD, DotNetArgTypeConverterJ2N.convertOneArgType(SYSTEM_TYPE), org.apache.bcel.Constants.PUTSTATIC)); // for a static field
    il.append(InstructionFactory.createReturn(returnTypeJ2N)); // return object on top of stack

  }
}
