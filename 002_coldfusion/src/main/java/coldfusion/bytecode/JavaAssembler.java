/*
 * Wraps BCEL's ClassGen, ConstantPoolGen and InstructionFactory behind calls that read like
 * bytecode. startClass resets everything and opens <init>. implementMethod or setMethod picks the
 * current method, whose own instruction list, local slots and line table every emitting call
 * appends to. getBytes seals each method in creation order and returns the class file. Locals,
 * fields and labels travel as plain Objects (LocalRef, FieldRef, InstructionHandle) that the
 * emitting calls cast back. The static reflection helpers look up the targets of emitted calls and
 * field accesses.
 */
package coldfusion.bytecode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchHandle;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Writes one class file through BCEL. Code goes into the current method; labels are the
 * InstructionHandle of the first instruction an emitting call appended. Branches made with a null
 * target are bound later with setTarget. &lt;init&gt; and &lt;clinit&gt; stay open and get their
 * return when the class bytes are taken.
 */
public class JavaAssembler {
    /**
     * java.lang.reflect.Modifier uses the same bit values as these class-file flags, which lets
     * implementMethod mask a reflected modifier set with them.
     */
    public static final int ACC_PUBLIC = Const.ACC_PUBLIC;
    public static final int ACC_PRIVATE = Const.ACC_PRIVATE;
    public static final int ACC_PROTECTED = Const.ACC_PROTECTED;
    public static final int ACC_STATIC = Const.ACC_STATIC;
    public static final int ACC_FINAL = Const.ACC_FINAL;

    protected static final Class StringClass = String.class;
    protected static final Class ClassClass = Class.class;
    protected static final Class BigDecimalClass = BigDecimal.class;
    protected static final Class intClass = int.class;
    protected static final Class longClass = long.class;
    protected static final Class doubleClass = double.class;
    protected static final Class booleanClass = boolean.class;
    protected static final Class voidClass = void.class;

    /** A field of the class being built. */
    public static final class FieldRef {
        final String className, name;
        final Class type;
        final boolean isStatic;

        FieldRef(String className, String name, Class type, boolean isStatic) {
            this.className = className;
            this.name = name;
            this.type = type;
            this.isStatic = isStatic;
        }
    }

    /** A local variable slot of the current method. */
    public static final class LocalRef {
        final int index;
        /**
         * newMethod sets this to null for the this slot, and load then types that slot as the
         * class being built.
         */
        final Class type;
        final String name;

        LocalRef(String name, int index, Class type) {
            this.name = name;
            this.index = index;
            this.type = type;
        }
    }

    private static final class MethodState {
        MethodGen mg;
        InstructionList il = new InstructionList();
        Map<String, LocalRef> locals = new LinkedHashMap<>();
        /**
         * The next free slot: long and double take two slots each, so this is not a count of
         * locals.
         */
        int nextLocal;
        /**
         * Set only for <init> and <clinit>, whose code getBytes ends with RETURN; an implemented
         * method must emit its own return.
         */
        boolean open;
        /**
         * Handle-to-line pairs collected by addLineNumber and handed to MethodGen only in
         * getBytes.
         */
        Map<InstructionHandle, Integer> lines = new HashMap<>();
    }

    protected ClassGen cg;
    protected ConstantPoolGen cp;
    protected InstructionFactory factory;
    private String className;
    private Class baseClass;
    /**
     * Keyed by name alone, so a later implementMethod with the same name replaces the earlier
     * entry. Insertion order is the order in which methods enter the class file.
     */
    private final Map<String, MethodState> methods = new LinkedHashMap<>();
    private final Map<String, FieldRef> fields = new HashMap<>();
    /**
     * The method every emitting call appends to, set by setMethod and implementMethod.
     */
    private MethodState current;
    private String currentName;

    // --- reflection helpers used to build the static Method tables ---

    public static Method getStaticMethod(Class c, String name, Class[] params) {
        // A method that exists but is of the wrong kind throws IllegalArgumentException here, as a
        // missing one does in findMethod.
        Method m = findMethod(c, name, params);
        if (!Modifier.isStatic(m.getModifiers())) {
            throw new IllegalArgumentException(c.getName() + "." + name + " is not static");
        }
        return m;
    }

    public static Method getInstanceMethod(Class c, String name, Class[] params) {
        Method m = findMethod(c, name, params);
        if (Modifier.isStatic(m.getModifiers())) {
            throw new IllegalArgumentException(c.getName() + "." + name + " is static");
        }
        return m;
    }

    public static Method getDeclaredMethod(Class c, String name, Class[] params) {
        return findMethod(c, name, params);
    }

    private static Method findMethod(Class c, String name, Class[] params) {
        // Declared methods are searched from c up through its superclasses first, so non-public
        // ones are found and the most derived declaration wins. getMethod then adds public methods
        // inherited from interfaces.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignore) {
                // look in the super class
            }
        }
        try {
            return c.getMethod(name, params);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("no method " + c.getName() + "." + name, ex);
        }
    }

    public static Constructor getConstructor(Class c, Class[] params) {
        try {
            // Constructors are not inherited, so only c's own declared ones are searched.
            return c.getDeclaredConstructor(params);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("no constructor for " + c.getName(), ex);
        }
    }

    public static Field getInstanceField(Class c, String name) {
        // Walks the superclass chain like findMethod and returns the first declared field of that
        // name, whatever its visibility.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException ignore) {
                // look in the super class
            }
        }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    // --- class and method structure ---

    public void startClass(String className, Class base, Class[] interfaces, String sourceFile) {
        // Clears the methods and fields of any previous class, so getBytes must run before the
        // next startClass or that class's methods are lost.
        this.className = className;
        this.baseClass = base;
        String[] names = new String[interfaces.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = interfaces[i].getName();
        }
        // ACC_SUPER gives invokespecial its superclass lookup; a null sourceFile is recorded as
        // <generated>.
        cg = new ClassGen(className, base.getName(), sourceFile == null ? "<generated>" : sourceFile,
                Const.ACC_PUBLIC | Const.ACC_SUPER, names);
        // 49: class constants may be loaded with ldc, and no stack map frames are needed
        cg.setMajor(49);
        cg.setMinor(0);
        cp = cg.getConstantPool();
        factory = new InstructionFactory(cg, cp);
        methods.clear();
        fields.clear();
        current = null;
        currentName = null;
        // The constructor exists from the start and already calls base's no-argument constructor,
        // so base must have one the generated class can access.
        setMethod("<init>");
    }

    public String getClassName() {
        return className;
    }

    /**
     * Makes the named method current and returns the name of the one current before. Only
     * &lt;init&gt; and &lt;clinit&gt; are created here; other names must have been implemented.
     */
    public String setMethod(String name) {
        // The returned name lets a caller switch back. E.g. after startClass,
        // setMethod("<clinit>") returns "<init>", and passing that value back resumes the
        // constructor where it left off.
        String old = currentName;
        MethodState state = methods.get(name);
        if (state == null) {
            if ("<clinit>".equals(name)) {
                // <clinit> is static with no arguments, so it gets no this slot and its locals
                // start at 0.
                state = newMethod(ACC_STATIC, Type.VOID, new Type[0], new String[0], name, new Class[0]);
            } else if ("<init>".equals(name)) {
                state = newMethod(ACC_PUBLIC, Type.VOID, new Type[0], new String[0], name, new Class[0]);
                // aload_0 and then invokespecial base.<init>()V, so the constructor starts with
                // the super call.
                state.il.append(InstructionConst.THIS);
                state.il.append(factory.createInvoke(baseClass.getName(), "<init>", Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
            } else {
                throw new IllegalStateException("method not implemented: " + name);
            }
            state.open = true;
            methods.put(name, state);
        }
        current = state;
        currentName = name;
        return old;
    }

    /** Starts an implementation of m in this class; argument locals get the given names. */
    public void implementMethod(Method m, String[] argNames) {
        implementMethod(m.getName(), m.getModifiers(), m.getReturnType(), m.getParameterTypes(), argNames);
    }

    public void implementMethod(String name, int modifiers, Class returnType, Class[] params, String[] argNames) {
        // Only the static bit and one visibility survive, defaulting to public. A protected
        // abstract method becomes protected and concrete, and a package-private one becomes
        // public; abstract, final and synchronized are dropped.
        int access = (modifiers & ACC_STATIC) | (Modifier.isPrivate(modifiers) ? ACC_PRIVATE
                : Modifier.isProtected(modifiers) ? ACC_PROTECTED : ACC_PUBLIC);
        Type[] types = new Type[params.length];
        for (int i = 0; i < params.length; i++) {
            types[i] = typeOf(params[i]);
        }
        MethodState state = newMethod(access, typeOf(returnType), types, argNames, name, params);
        methods.put(name, state);
        current = state;
        currentName = name;
    }

    private MethodState newMethod(int access, Type ret, Type[] args, String[] argNames, String name, Class[] params) {
        MethodState state = new MethodState();
        state.mg = new MethodGen(access, ret, args, argNames, name, className, state.il, cp);
        // Slot 0 is this for instance methods, then each argument follows in order. E.g. an
        // instance method (int, long, String) puts this at 0, the int at 1, the long at 2 and 3
        // and the String at 4, and new locals start at 5.
        int slot = 0;
        if ((access & ACC_STATIC) == 0) {
            state.locals.put("this", new LocalRef("this", slot++, null));
        }
        for (int i = 0; i < params.length; i++) {
            // argNames must be at least as long as params; the names become the keys findLocal
            // looks up.
            state.locals.put(argNames[i], new LocalRef(argNames[i], slot, params[i]));
            slot += (params[i] == long.class || params[i] == double.class) ? 2 : 1;
        }
        state.nextLocal = slot;
        return state;
    }

    public Object createLocal(Class type, String name) {
        // Slots are handed out upward and never reused, and a repeated name makes findLocal return
        // the newer local.
        LocalRef ref = new LocalRef(name, current.nextLocal, type);
        current.nextLocal += (type == long.class || type == double.class) ? 2 : 1;
        current.locals.put(name, ref);
        return ref;
    }

    public Object findLocal(String name) {
        return current == null ? null : current.locals.get(name);
    }

    public Object createField(Class type, String name, int flags) {
        // The field enters the class at once. Its FieldRef names the class being built as owner,
        // which is the class getfield and putfield then reference.
        FieldGen fg = new FieldGen(flags, typeOf(type), name, cp);
        cg.addField(fg.getField());
        FieldRef ref = new FieldRef(className, name, type, (flags & ACC_STATIC) != 0);
        fields.put(name, ref);
        return ref;
    }

    public Object findField(String name) {
        return fields.get(name);
    }

    /** Finishes every method and returns the class file. */
    public byte[] getBytes() {
        // Methods go into the class in creation order, with <init> first because startClass opens
        // it.
        for (MethodState state : methods.values()) {
            if (state.open) {
                state.il.append(InstructionConst.RETURN);
            }
            for (Map.Entry<InstructionHandle, Integer> e : state.lines.entrySet()) {
                state.mg.addLineNumber(e.getKey(), e.getValue());
            }
            state.mg.setMaxStack();
            // nextLocal covers every slot from createLocal, so it wins unless MethodGen's own
            // count is larger.
            state.mg.setMaxLocals(Math.max(state.nextLocal, state.mg.getMaxLocals()));
            cg.addMethod(state.mg.getMethod());
            // The lists are disposed and the map cleared, so a second getBytes adds no method
            // twice; new code needs a new startClass.
            state.il.dispose();
        }
        methods.clear();
        // Fields were added to the ClassGen by createField, so only methods had to be added here.
        return cg.getJavaClass().getBytes();
    }

    public void addLineNumber(Object label, int line) {
        // Labels that are not handles, such as the null pop returns for void, are ignored, as are
        // lines of 0 or less. The first line given for a handle is kept.
        if (label instanceof InstructionHandle && line > 0) {
            current.lines.putIfAbsent((InstructionHandle) label, line);
        }
    }

    // --- instructions ---

    protected InstructionHandle emit(Instruction ins) {
        // The cast selects BCEL's BranchInstruction overload of append, which returns a
        // BranchHandle that setTarget can later bind.
        return ins instanceof org.apache.bcel.generic.BranchInstruction
                ? current.il.append((org.apache.bcel.generic.BranchInstruction) ins)
                : current.il.append(ins);
    }

    private InstructionHandle emit(InstructionList list) {
        // Returns the handle of the list's first instruction, which becomes the label of a
        // multi-instruction emit such as PUSH.
        return current.il.append(list);
    }

    public Object loadInstruction(Instruction ins) {
        return emit(ins);
    }

    /** A jump target at the current end of code. */
    public Object label() {
        // A NOP gives a handle at a point where no code exists yet, so a branch can target the
        // code emitted next.
        return emit(InstructionConst.NOP);
    }

    public Object load(Object local) {
        LocalRef ref = (LocalRef) local;
        Type t = ref.type == null ? new ObjectType(className) : typeOf(ref.type);
        return emit(InstructionFactory.createLoad(t, ref.index));
    }

    public Object store(Object local) {
        LocalRef ref = (LocalRef) local;
        return emit(InstructionFactory.createStore(typeOf(ref.type), ref.index));
    }

    public Object aconst(Object value) {
        // The constant is chosen by runtime class. Boolean.TRUE and (short) 5 push the ints 1 and
        // 5, and a Character pushes its char code. A Long uses the long form, while a Float or
        // BigDecimal is pushed as a double.
        if (value == null) {
            return emit(InstructionConst.ACONST_NULL);
        }
        if (value instanceof String) {
            return emit(new PUSH(cp, (String) value).getInstructionList());
        }
        if (value instanceof Boolean) {
            return iconst(((Boolean) value).booleanValue() ? 1 : 0);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return iconst(((Number) value).intValue());
        }
        if (value instanceof Long) {
            return emit(new PUSH(cp, ((Long) value).longValue()).getInstructionList());
        }
        if (value instanceof Number) {
            return emit(new PUSH(cp, ((Number) value).doubleValue()).getInstructionList());
        }
        if (value instanceof Character) {
            return iconst(((Character) value).charValue());
        }
        // A primitive class has no class constant, so int.class is read from Integer.TYPE, and
        // void.class maps through boxOf to Void.TYPE.
        if (value instanceof Class) {
            Class c = (Class) value;
            if (c.isPrimitive()) {
                return emit(factory.createGetStatic(boxOf(c).getName(), "TYPE", new ObjectType("java.lang.Class")));
            }
            return emit(new org.apache.bcel.generic.LDC(c.isArray() ? cp.addArrayClass((ArrayType) typeOf(c))
                    : cp.addClass((ObjectType) typeOf(c))));
        }
        throw new IllegalArgumentException("no constant of " + value.getClass());
    }

    public Object iconst(int value) {
        // PUSH picks the shortest form: iconst_n for -1 to 5, bipush or sipush within byte or
        // short range, and ldc beyond that; e.g. 40000 goes through the constant pool.
        return emit(new PUSH(cp, value).getInstructionList());
    }

    public Object zconst(boolean value) {
        return iconst(value ? 1 : 0);
    }

    public Object invoke(Method m) {
        // The call kind follows the Method itself, and the owner is its declaring class, so an
        // inherited method is called on the class that declares it.
        short kind = Modifier.isStatic(m.getModifiers()) ? Const.INVOKESTATIC
                : m.getDeclaringClass().isInterface() ? Const.INVOKEINTERFACE : Const.INVOKEVIRTUAL;
        return emit(factory.createInvoke(m.getDeclaringClass().getName(), m.getName(), typeOf(m.getReturnType()),
                typesOf(m.getParameterTypes()), kind));
    }

    /** Calls m and drops what it returns. */
    public Object invokeVoid(Method m) {
        Object label = invoke(m);
        // pop emits nothing for void, POP2 for long and double and POP otherwise, so the stack is
        // balanced for any return type.
        pop(m.getReturnType());
        return label;
    }

    public Object invokespecial(Method m) {
        return emit(factory.createInvoke(m.getDeclaringClass().getName(), m.getName(), typeOf(m.getReturnType()),
                typesOf(m.getParameterTypes()), Const.INVOKESPECIAL));
    }

    public Object invokespecial(Constructor c) {
        return emit(factory.createInvoke(c.getDeclaringClass().getName(), "<init>", Type.VOID,
                typesOf(c.getParameterTypes()), Const.INVOKESPECIAL));
    }

    /** Calls the no-argument constructor of the named class. */
    public Object invokespecial(String className, String name) {
        return emit(factory.createInvoke(className, name, Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
    }

    /** NEW followed by DUP, ready for an invokespecial of a constructor. */
    public Object newinstance(Class c) {
        return newinstance(c.getName());
    }

    public Object newinstance(String className) {
        // The label is the NEW, so a jump to it lands before the object is created.
        Object label = emit(factory.createNew(className));
        emit(InstructionConst.DUP);
        return label;
    }

    public Object newarray(Class elementType, int count) {
        // The count is pushed first and the label sits there; the array always has one dimension
        // and a length fixed at generation time.
        Object label = iconst(count);
        emit(factory.createNewArray(typeOf(elementType), (short) 1));
        return label;
    }

    public Object aastore() {
        return emit(InstructionConst.AASTORE);
    }

    public Object getfield(Object field) {
        // A reflected Field names its declaring class as owner; anything else must be a FieldRef
        // from createField.
        if (field instanceof Field) {
            Field f = (Field) field;
            return emit(factory.createGetField(f.getDeclaringClass().getName(), f.getName(), typeOf(f.getType())));
        }
        FieldRef ref = (FieldRef) field;
        return emit(factory.createGetField(ref.className, ref.name, typeOf(ref.type)));
    }

    public Object getfield(String name, Class type) {
        return emit(factory.createGetField(className, name, typeOf(type)));
    }

    public Object putfield(Object field) {
        if (field instanceof Field) {
            Field f = (Field) field;
            return emit(factory.createPutField(f.getDeclaringClass().getName(), f.getName(), typeOf(f.getType())));
        }
        FieldRef ref = (FieldRef) field;
        return emit(factory.createPutField(ref.className, ref.name, typeOf(ref.type)));
    }

    public Object getstatic(Object field) {
        if (field instanceof Field) {
            Field f = (Field) field;
            return getstatic(f.getDeclaringClass().getName(), f.getName(), f.getType());
        }
        FieldRef ref = (FieldRef) field;
        return getstatic(ref.className, ref.name, ref.type);
    }

    public Object getstatic(String className, String name, Class type) {
        return emit(factory.createGetStatic(className, name, typeOf(type)));
    }

    public Object putstatic(Object field) {
        FieldRef ref = (FieldRef) field;
        return emit(factory.createPutStatic(ref.className, ref.name, typeOf(ref.type)));
    }

    public Object instanceOf(Class type) {
        return emit(factory.createInstanceOf((org.apache.bcel.generic.ReferenceType) typeOf(type)));
    }

    public Object dup(Class type) {
        return emit(type == long.class || type == double.class ? InstructionConst.DUP2 : InstructionConst.DUP);
    }

    public Object pop(Class type) {
        if (type == void.class) {
            return null;
        }
        return emit(type == long.class || type == double.class ? InstructionConst.POP2 : InstructionConst.POP);
    }

    public Object areturn() {
        return emit(InstructionConst.ARETURN);
    }

    public Object vreturn() {
        return emit(InstructionConst.RETURN);
    }

    public Object mreturn(Class type) {
        return emit(InstructionFactory.createReturn(typeOf(type)));
    }

    public Object athrow() {
        return emit(InstructionConst.ATHROW);
    }

    public Object ifeq(Object target) {
        return branch(Const.IFEQ, target);
    }

    public Object ifne(Object target) {
        return branch(Const.IFNE, target);
    }

    public Object ifnull(Object target) {
        return branch(Const.IFNULL, target);
    }

    public Object jmp(Object target) {
        return branch(Const.GOTO, target);
    }

    private Object branch(short opcode, Object target) {
        // A null target is allowed. E.g. emit ifeq(null) before the else code, then call setTarget
        // once the else code's label exists.
        return current.il.append(InstructionFactory.createBranchInstruction(opcode, (InstructionHandle) target));
    }

    /** Code from start to end (both included) is handled by the code at handler; null catches all. */
    public void addExceptionHandler(Object start, Object end, Object handler, Class type) {
        current.mg.addExceptionHandler((InstructionHandle) start, (InstructionHandle) end, (InstructionHandle) handler,
                type == null ? null : (ObjectType) typeOf(type));
    }

    /**
     * branch must be a label returned by ifeq, ifne, ifnull or jmp, and target a label in the same
     * method.
     */
    public void setTarget(Object branch, Object target) {
        ((BranchHandle) branch).setTarget((InstructionHandle) target);
    }

    public Object add(Class type) {
        // BCEL picks the opcode from the type, e.g. IADD for int, LADD for long and DADD for
        // double.
        return emit(InstructionFactory.createBinaryOperation("+", typeOf(type)));
    }

    public Object sub(Class type) {
        return emit(InstructionFactory.createBinaryOperation("-", typeOf(type)));
    }

    public Object mul(Class type) {
        return emit(InstructionFactory.createBinaryOperation("*", typeOf(type)));
    }

    public Object neg(Class type) {
        return emit(type == double.class ? InstructionConst.DNEG : type == long.class ? InstructionConst.LNEG : InstructionConst.INEG);
    }

    public Object xor(Class type) {
        return emit(type == long.class ? InstructionConst.LXOR : InstructionConst.IXOR);
    }

    public Object ior() {
        return emit(InstructionConst.IOR);
    }

    /** Flips a 0/1 value. */
    public Object ixor1() {
        // XOR with 1 flips the low bit: 1 becomes 0 and 0 becomes 1.
        Object label = iconst(1);
        emit(InstructionConst.IXOR);
        return label;
    }

    public Object iand1() {
        // AND with 1 keeps only the low bit, e.g. 6 gives 0 and 7 gives 1.
        Object label = iconst(1);
        emit(InstructionConst.IAND);
        return label;
    }

    public Object iushr(int bits) {
        // An unsigned shift: iushr(31) on -8 gives 1, the sign bit alone.
        Object label = iconst(bits);
        emit(InstructionConst.IUSHR);
        return label;
    }

    public Object ineg() {
        return emit(InstructionConst.INEG);
    }

    public Object dcmpl() {
        // The two compares differ only on NaN: dcmpl pushes -1 and dcmpg pushes 1, so the choice
        // decides which way a NaN branches.
        return emit(InstructionConst.DCMPL);
    }

    public Object dcmpg() {
        return emit(InstructionConst.DCMPG);
    }

    /** Compares the double on the stack with 0. */
    public Object dcmpl0() {
        // Pushes 0.0 and compares, leaving -1, 0 or 1 for ifeq or ifne. NaN gives -1 here and 1 in
        // dcmpg0.
        Object label = emit(InstructionConst.DCONST_0);
        emit(InstructionConst.DCMPL);
        return label;
    }

    public Object dcmpg0() {
        Object label = emit(InstructionConst.DCONST_0);
        emit(InstructionConst.DCMPG);
        return label;
    }

    /**
     * Primitive conversions and reference casts. Boxing is left to the callers, which go through
     * the runtime's Cast methods.
     */
    public void cast(Class from, Class to) {
        if (from == to || to == null) {
            return;
        }
        if (from.isPrimitive() && to.isPrimitive()) {
            // Types narrower than int already sit on the stack as int. So short to int emits
            // nothing, int to short emits I2S and int to long emits I2L.
            Type f = typeOf(from == boolean.class || from == char.class || from == short.class || from == byte.class ? int.class : from);
            Type t = typeOf(to);
            // A boolean target compares as int, so int or char to boolean emits nothing.
            if (!f.equals(typeOf(to == boolean.class ? int.class : to))) {
                emit(factory.createCast(f, t));
            }
            return;
        }
        // CHECKCAST is emitted only when to is not a supertype of from: Object to String is
        // checked, String to Object is not. A primitive on one side emits nothing.
        if (!to.isPrimitive() && !from.isPrimitive() && !to.isAssignableFrom(from)) {
            emit(factory.createCheckCast((org.apache.bcel.generic.ReferenceType) typeOf(to)));
        }
    }

    // --- types ---

    protected static Type typeOf(Class c) {
        if (c.isArray()) {
            return new ArrayType(typeOf(c.getComponentType()), 1);
        }
        return Type.getType(c);
    }

    private static Type[] typesOf(Class[] cs) {
        Type[] types = new Type[cs.length];
        for (int i = 0; i < cs.length; i++) {
            types[i] = typeOf(cs[i]);
        }
        return types;
    }

    private static Class boxOf(Class c) {
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        if (c == char.class) return Character.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Void.class;
    }
}
