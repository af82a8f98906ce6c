/*
 * Builds with BCEL the bytecode of the boxed-value proxy classes, one class per instance. The
 * first constructor emits the abstract base class, whose only member is a protected no-argument
 * constructor that passes the shared DotNetObjectBase.marker and the class name to its parent's
 * constructor. The second constructor emits a concrete subclass. Its constructor calls that base
 * constructor and stores its argument in m_value, and its accessor, getWrappedValue and toString
 * all read m_value. bake then serialises the finished class.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import java.io.ByteArrayOutputStream;

/**
 * Generates the proxies of boxed .NET primitives: the abstract System.BoxedValue, which extends
 * the System.Object proxy and implements DotNetWrapper, and one final subclass per primitive
 * (System.BoxedInt for System.Int32, ...). A subclass holds its value in a field, takes it in its
 * constructor, returns it from the accessor (intValue, ...) and, boxed in its Java wrapper, from
 * getWrappedValue.
 */
class BoxedValueProxyClass extends AbstractDotNetWrapperProxyClass {

    /**
     * Every concrete boxed class uses this base name as its parent, so the two constructors must
     * agree on it.
     */
    private static final String BOXEDVALUE = "System.BoxedValue";
    private static final String VALUEFIELD = "m_value";
    private static final String[] BASE_INTERFACES = {"com.jalvivik.jnbcore.DotNetWrapper"};
    /**
     * Each concrete boxed class implements these interfaces, and generateInterfaceStubs receives
     * the same list at the end of its constructor.
     */
    private static final String[] INTERFACES = {"System.IComparable", "System.IFormattable", "System.IConvertible"};

    /**
     * The abstract base class System.BoxedValue.
     */
    public BoxedValueProxyClass(boolean is50Targeted) {
        super(BOXEDVALUE, "System.Object", BASE_INTERFACES, true, false, is50Targeted, false, false);
        // protected BoxedValue() { super(marker, name); }
        InstructionList il = new InstructionList();
        MethodGen mg = new MethodGen(Constants.ACC_PROTECTED, Type.VOID, Type.NO_ARGS, new String[0],
            Constants.CONSTRUCTOR_NAME, name, il, cp);
        // Slot 0 holds this; the parent constructor expects the marker and then the class name on
        // the stack after it, in that order.
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "marker", MARKER_TYPE, Constants.GETSTATIC));
        il.append(new PUSH(cp, name));
        il.append(factory.createInvoke(parent, Constants.CONSTRUCTOR_NAME, Type.VOID,
            new Type[] {MARKER_TYPE, Type.STRING}, Constants.INVOKESPECIAL));
        il.append(InstructionFactory.createReturn(Type.VOID));
        addMethod(mg, il);
    }

    /**
     * A boxed primitive.
     * @param className the proxy name, e.g. System.BoxedInt
     * @param netType the .NET primitive, e.g. System.Int32
     * @param accessor the name of the method returning the value, e.g. intValue
     */
    public BoxedValueProxyClass(String className, String netType, String accessor, boolean is50Targeted) {
        super(className, BOXEDVALUE, INTERFACES, false, false, is50Targeted, true, false);
        // Both values come from netType: System.Int32 gives an int field and java.lang.Integer as
        // wrapper, while System.Byte gives a short field and java.lang.Short.
        Type valueType = DotNetArgTypeConverterJ2N.convertOneArgType(netType);
        String wrapper = DotNetArgTypeConverter.getJavaWrapperType(netType);
        cg.addField(new FieldGen(Constants.ACC_PRIVATE, valueType, VALUEFIELD, cp).getField());

        // public BoxedX(x arg0) { super(); m_value = arg0; }
        InstructionList il = new InstructionList();
        MethodGen mg = new MethodGen(Constants.ACC_PUBLIC, Type.VOID, new Type[] {valueType},
            new String[] {"arg0"}, Constants.CONSTRUCTOR_NAME, name, il, cp);
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        // The base class's protected no-argument constructor must run before the field is set,
        // because the JVM requires a superclass constructor call inside a constructor.
        il.append(factory.createInvoke(parent, Constants.CONSTRUCTOR_NAME, Type.VOID, Type.NO_ARGS, Constants.INVOKESPECIAL));
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        // The argument is always in slot 1; a long or double argument also takes slot 2, and
        // setMaxLocals accounts for it.
        il.append(InstructionFactory.createLoad(valueType, 1));
        il.append(factory.createFieldAccess(name, VALUEFIELD, valueType, Constants.PUTFIELD));
        il.append(InstructionFactory.createReturn(Type.VOID));
        addMethod(mg, il);

        // public x accessor() { return m_value; }
        il = new InstructionList();
        mg = new MethodGen(Constants.ACC_PUBLIC, valueType, Type.NO_ARGS, new String[0], accessor, name, il, cp);
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(factory.createFieldAccess(name, VALUEFIELD, valueType, Constants.GETFIELD));
        il.append(InstructionFactory.createReturn(valueType));
        addMethod(mg, il);

        // public Object getWrappedValue() { return new Wrapper(m_value); }
        il = new InstructionList();
        mg = new MethodGen(Constants.ACC_PUBLIC, Type.OBJECT, Type.NO_ARGS, new String[0], "getWrappedValue", name, il, cp);
        // new plus DUP leaves two references: invokespecial consumes one to initialise the
        // wrapper, and the other is returned, as in new Integer(m_value).
        il.append(factory.createNew(wrapper));
        il.append(InstructionFactory.DUP);
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(factory.createFieldAccess(name, VALUEFIELD, valueType, Constants.GETFIELD));
        il.append(factory.createInvoke(wrapper, Constants.CONSTRUCTOR_NAME, Type.VOID, new Type[] {valueType}, Constants.INVOKESPECIAL));
        il.append(InstructionFactory.createReturn(Type.OBJECT));
        addMethod(mg, il);

        // public String toString() { return String.valueOf(m_value); }
        il = new InstructionList();
        mg = new MethodGen(Constants.ACC_PUBLIC, Type.STRING, Type.NO_ARGS, new String[0], "toString", name, il, cp);
        // String has no valueOf(byte) or valueOf(short). A byte or short field is already an int
        // on the operand stack, so calling valueOf(int) needs no conversion instruction.
        Type valueOfType = (valueType == Type.BYTE || valueType == Type.SHORT) ? Type.INT : valueType;
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(factory.createFieldAccess(name, VALUEFIELD, valueType, Constants.GETFIELD));
        il.append(factory.createInvoke("java.lang.String", "valueOf", Type.STRING, new Type[] {valueOfType}, Constants.INVOKESTATIC));
        il.append(InstructionFactory.createReturn(Type.OBJECT));
        addMethod(mg, il);

        generateInterfaceStubs(INTERFACES);
    }

    private void addMethod(MethodGen mg, InstructionList il) {
        // Stack and local limits must be computed before getMethod builds the code attribute. The
        // list is disposed afterwards, which is why each method starts a new one.
        mg.setMaxStack();
        mg.setMaxLocals();
        cg.addMethod(mg.getMethod());
        il.dispose();
    }

    @Override
    public ByteArrayOutputStream bake() throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Writes the class-file bytes of the generated class to a new in-memory stream.
        cg.getJavaClass().dump(baos);
        return baos;
    }
}
