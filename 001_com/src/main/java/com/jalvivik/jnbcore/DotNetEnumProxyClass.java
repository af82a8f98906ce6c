/*
 * Builds in memory, through BCEL, a class that wraps a single java.lang.Enum value, declaring
 * System.Object as its parent and the interfaces in INTERFACES. All the building happens in the
 * constructor, using the superclass's class generator, constant pool and instruction factory. It
 * adds a private field, a public one-argument constructor that first calls the parent constructor
 * with the DotNetObjectBase marker and the class name and then stores the argument, two accessors
 * that return the stored value as Enum and as Object, a toString that forwards to that value, and
 * stubs for each interface. bake only writes the finished class out as bytes.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

class DotNetEnumProxyClass extends AbstractDotNetWrapperProxyClass
{
  //---------------------------------------------------------------
  // Class Variables
  //---------------------------------------------------------------

  private static final String ENUMVALUEFIELD = "m_enumValue";
  private static final String ENUMVALUE = "enumValue";
  private static final String GETWRAPPEDVALUE = "getWrappedValue";
  private static final String TOSTRING = "toString";
  private static final String ICOMPARABLE = "System.IComparable";
  private static final String IFORMATTABLE = "System.IFormattable";
  private static final String ICONVERTIBLE = "System.IConvertible";

  /**
   * The same array goes to the superclass constructor and to generateInterfaceStubs at the end of
   * the constructor, so the interfaces the class declares and the stubs it gets come from one
   * list.
   */
  private static final String[] INTERFACES =
    {"com.jalvivik.jnbcore.DotNetWrapper",
    ICOMPARABLE, IFORMATTABLE, ICONVERTIBLE };

  private static final String JAVALANGOBJECT =
    "java.lang.Object";
  private static final String JAVALANGENUM = "java.lang.Enum";
  /**
   * Used as the field type, the constructor's parameter type and enumValue's return type, so all
   * three carry the same java.lang.Enum descriptor.
   */
  private static final Type ENUMTYPE =
    new ObjectType(JAVALANGENUM);

  //---------------------------------------------------------------
  // Constructor
  //---------------------------------------------------------------

  public DotNetEnumProxyClass()
  {
    super("System.DotNetEnum", "System.Object",
      INTERFACES, false, false, true, true, false);

    // new field to store the wrapped value (of type java.lang.Enum)
    // (access flags 2 = private)
    FieldGen field = new FieldGen(
                                  2,
                                  DotNetEnumProxyClass.ENUMTYPE,
                                  DotNetEnumProxyClass.ENUMVALUEFIELD,
                                  cp);
    cg.addField(field.getField());

    // Constructor -- one parameter, the wrapped value
    // public DotNetEnum(java.lang.Enum)
    InstructionList il = new InstructionList();
    // Access flag 1 is public; slot 0 holds this, so the Enum argument is local 1.
    MethodGen method = new MethodGen(
                                     1,
                                     Type.VOID,
                                     new Type[] {DotNetEnumProxyClass.ENUMTYPE},
                                     new String[] { "arg0" },
                                     "<init>",
                                     name, il,cp);
    // The parent constructor has to run before any field of this is written, so this, the marker
    // and the class name are pushed and the parent's (marker, String) constructor is invoked
    // first.
    il.append(factory.createLoad(Type.OBJECT, 0));
    // 178 = getstatic
    il.append( factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "marker",
                                         MARKER_TYPE,
                                         (short) 178 ));
    il.append(new PUSH(cp, name));
    // 183 = invokespecial
    il.append(factory.createInvoke(parent, "<init>",  Type.VOID,
                                   new Type[] { MARKER_TYPE, Type.STRING },
                                   (short) 183));
    // Pushes this and then the argument, the order putfield needs; a null argument is stored as it
    // is.
    il.append(factory.createLoad(Type.OBJECT, 0));
    il.append(factory.createLoad(Type.OBJECT, 1));
    // 181 = putfield
    il.append(factory.createFieldAccess(name,
                                        DotNetEnumProxyClass.ENUMVALUEFIELD,
                                        DotNetEnumProxyClass.ENUMTYPE,
                                        (short) 181));

    il.append(factory.createReturn(Type.VOID));
    // Both values are worked out from the instructions, so they are set after the last append and
    // before getMethod; the deepest stack here is three entries (this, marker, name).
    method.setMaxStack();
    method.setMaxLocals();
    cg.addMethod(method.getMethod());
    // Each method is built from its own InstructionList; the old one is disposed once getMethod
    // has produced the method.
    il.dispose();


    // complete the wrapped value query method
    // public java.lang.Enum enumValue()     -- requires typecast for usable value
    il = new InstructionList();
    // Returns the field under its declared Enum type, so a caller must cast to reach the concrete
    // enum.
    method = new MethodGen(
                           1,
                           DotNetEnumProxyClass.ENUMTYPE,
                           Type.NO_ARGS,
                           new String[] {},
                           DotNetEnumProxyClass.ENUMVALUE,
                           name, il, cp);
    il.append(factory.createLoad(Type.OBJECT, 0));
    // 180 = getfield
    il.append(factory.createFieldAccess(name,
                                        DotNetEnumProxyClass.ENUMVALUEFIELD,
                                        DotNetEnumProxyClass.ENUMTYPE,
                                        (short) 180));
    il.append(factory.createReturn(DotNetEnumProxyClass.ENUMTYPE));
    method.setMaxStack();
    method.setMaxLocals();
    cg.addMethod(method.getMethod());
    il.dispose();

     // complete the wrapped value query method
    // public java.lang.Object getWrappedValue()     -- requires typecast for usable value
    il = new InstructionList();
    // Reads the same field as enumValue but declares Object as the return type.
    method = new MethodGen(
                           1,
                           Type.OBJECT,
                           Type.NO_ARGS,
                           new String[] {},
                           DotNetEnumProxyClass.GETWRAPPEDVALUE,
                           name, il, cp);
    il.append(factory.createLoad(Type.OBJECT, 0));
    il.append(factory.createFieldAccess(name,
                                        DotNetEnumProxyClass.ENUMVALUEFIELD,
                                        DotNetEnumProxyClass.ENUMTYPE,
                                        (short) 180));
    il.append(factory.createReturn(Type.OBJECT));
    method.setMaxStack();
    method.setMaxLocals();
    cg.addMethod(method.getMethod());
    il.dispose();

    // Obtain toString() method
    il = new InstructionList();
    method = new MethodGen(
                           1,
                           Type.STRING,
                           Type.NO_ARGS,
                           new String[] {},
                           DotNetEnumProxyClass.TOSTRING,
                           name, il, cp);
    // Loads the field and calls toString on it through invokevirtual, so the text comes from the
    // wrapped enum's own toString; if the field is null this call throws NullPointerException.
    il.append(factory.createLoad(Type.OBJECT, 0));
    il.append(factory.createFieldAccess(name,
                                        DotNetEnumProxyClass.ENUMVALUEFIELD,
                                        DotNetEnumProxyClass.ENUMTYPE,
                                        (short) 180));
    // 182 = invokevirtual
    il.append(factory.createInvoke("java.lang.Object",
                                   DotNetEnumProxyClass.TOSTRING,
                                   Type.STRING, Type.NO_ARGS,
                                   (short) 182));

    // createReturn with Type.OBJECT produces areturn, the one return instruction for every
    // reference type, which includes the String declared by this method.
    il.append(factory.createReturn(Type.OBJECT));
    method.setMaxStack();
    method.setMaxLocals();
    cg.addMethod(method.getMethod());
    il.dispose();


    // generate the interface stubs
    generateInterfaceStubs(DotNetEnumProxyClass.INTERFACES);
  }

  //---------------------------------------------------------------
  // Custom code baker -- no setting of class loader or marker static data
  //---------------------------------------------------------------

  @Override
  public java.io.ByteArrayOutputStream bake()
    throws java.io.IOException
  {
    // Dumps the class into a new stream and returns it; the caller turns it into the bytes that
    // get defined.
    java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
    // dump the code to the stream
    cg.getJavaClass().dump(os);

    return os;
  }

}
