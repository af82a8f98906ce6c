/*
 * Builds, with BCEL, a proxy class that keeps one Java array in a private Object field and answers
 * for it. The constructor does all the work: it adds the field, a one-argument constructor that
 * calls the parent's (marker, String) constructor before storing its argument, two getters that
 * read the same field, and stubs for the listed interfaces. The ClassGen, constant pool and
 * instruction factory come from the superclass and are shared by every helper here. bake then
 * serializes the finished class.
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
 * Generates the System.DotNetArray proxy, which lets a Java array stand where a .NET object is
 * declared. It wraps the array, extends the System.Object proxy and implements DotNetWrapper plus
 * the .NET interfaces of arrays. DotNetWrapperFactory.makeDotNetArray uses its (Object)
 * constructor.
 */
class DotNetArrayProxyClass extends AbstractDotNetWrapperProxyClass {

    /**
     * One name shared by the constructor's PUTFIELD and every getter's GETFIELD, so all of them
     * address the same slot.
     */
    private static final String ARRAYVALUEFIELD = "m_arrayValue";

    private static final String[] INTERFACES = {
        "com.jalvivik.jnbcore.DotNetWrapper",
        "System.ICloneable",
        "System.Collections.IList",
        "System.Collections.ICollection",
        "System.Collections.IEnumerable"
    };

    public DotNetArrayProxyClass(boolean is50Targeted) {
        super("System.DotNetArray", "System.Object", INTERFACES, false, false, is50Targeted, true, false);

        // Typed as Object, so an array of any element type, primitive or not, can be stored
        // without a cast.
        cg.addField(new FieldGen(Constants.ACC_PRIVATE, Type.OBJECT, ARRAYVALUEFIELD, cp).getField());

        // public DotNetArray(Object arg0) { super(marker, "System.DotNetArray"); m_arrayValue = arg0; }
        InstructionList il = new InstructionList();
        MethodGen mg = new MethodGen(Constants.ACC_PUBLIC, Type.VOID, new Type[] {Type.OBJECT},
            new String[] {"arg0"}, Constants.CONSTRUCTOR_NAME, name, il, cp);
        // Local 0 is this. The parent constructor must run before any field of this is written, as
        // the JVM verifier requires.
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "marker", MARKER_TYPE, Constants.GETSTATIC));
        il.append(new PUSH(cp, name));
        il.append(factory.createInvoke(parent, Constants.CONSTRUCTOR_NAME, Type.VOID,
            new Type[] {MARKER_TYPE, Type.STRING}, Constants.INVOKESPECIAL));
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        // Local 1 is the Object argument, stored as it is with no cast or check.
        il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
        il.append(factory.createFieldAccess(name, ARRAYVALUEFIELD, Type.OBJECT, Constants.PUTFIELD));
        il.append(InstructionFactory.createReturn(Type.VOID));
        addMethod(mg, il);

        // Two method names with the same body, so both return the one stored array.
        addGetter("arrayValue");
        addGetter("getWrappedValue");

        generateInterfaceStubs(INTERFACES);
    }

    /**
     * Adds a public no-argument method returning the wrapped array as an Object.
     */
    private void addGetter(String methodName) {
        InstructionList il = new InstructionList();
        MethodGen mg = new MethodGen(Constants.ACC_PUBLIC, Type.OBJECT, Type.NO_ARGS, new String[0],
            methodName, name, il, cp);
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(factory.createFieldAccess(name, ARRAYVALUEFIELD, Type.OBJECT, Constants.GETFIELD));
        il.append(InstructionFactory.createReturn(Type.OBJECT));
        addMethod(mg, il);
    }

    /**
     * Max stack and locals are computed from the finished list. The list is disposed once the
     * Method is built from it, so it cannot be reused afterwards.
     */
    private void addMethod(MethodGen mg, InstructionList il) {
        mg.setMaxStack();
        mg.setMaxLocals();
        cg.addMethod(mg.getMethod());
        il.dispose();
    }

    @Override
    public ByteArrayOutputStream bake() throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        cg.getJavaClass().dump(baos);
        return baos;
    }
}
