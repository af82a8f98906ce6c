/*
 * Generates the bytecode for one proxy method with Apache BCEL and adds it to the class being
 * built in cg. All the work runs from the constructor. It registers the method or skips a
 * duplicate, lays out the local-variable slots and builds the MethodGen. Abstract methods are
 * added at once. Otherwise it emits the hooks, then, for static or by-reference methods, packs the
 * argument signatures and boxed values through convertArgsFromJava. Next the subclass's
 * generateMethodBody emits the body, and finish wraps it in a Throwable handler and adds the
 * method. Subclasses share il, cp, factory and the slot indices, so the body can read the
 * marshalled arrays from signatureIndex and argsIndex.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchHandle;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.INSTANCEOF;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base for proxy-method generators whose work happens entirely in the constructor, so overridden
 * hooks such as generateSuperCall, generateCheckDisposed and generateMethodBody run before any
 * field initializers of the subclass have taken effect.
 */
abstract class AbstractJavaProxyMethod implements ClassNameConstants,
        Constants, ByValueConstants {
    protected ClassGen cg;

    protected ConstantPoolGen cp;

    protected InstructionFactory factory;

    protected InstructionList il;

    /**
     * Private to this class; pushClass and finish register exception handlers on it and read its
     * return type.
     */
    private MethodGen method;

    /**
     * Local slot of the receiver; it is only meaningful for instance methods, where slot 0 holds
     * this.
     */
    protected int thisIndex = 0;

    /**
     * First local slot of each parameter, in declaration order; two-slot types push later
     * parameters up by two.
     */
    protected int[] argIndices;

    protected int signatureIndex;

    protected int argsIndex;

    protected int resultIndex;

    /**
     * Shares its slot with resultIndex; the handler in finish stores the caught Throwable here.
     */
    protected int eIndex;

    /**
     * Slot right after eIndex, holding the caught throwable cast to JNBException.
     */
    protected int jnbeIndex;

    private int nextIndex;

    protected String name;

    protected String parent;

    protected boolean isStatic;

    protected boolean isBridge;

    protected String methodName;

    protected String returnClass;

    protected String[] paramClasses;

    protected String originalReturnClass;

    protected String[] indexerClasses;

    protected String[] indexerNames;

    /**
     * Set only on the static or by-reference path, to the NOP after the args array is stored, so
     * argument marshalling lies outside the handler range.
     */
    private InstructionHandle tryStart;

    /**
     * False when the method was already registered for this class and is not a bridge; the
     * constructor then returns without generating anything.
     */
    public boolean wasSuccessful;

    protected static final String MARKER = "marker";

    protected static final String DOTNETOBJECTBASE = "com.jalvivik.jnbcore.DotNetObjectBase";

    protected static final String CONVERTARGSFROMJAVA = "convertArgsFromJava";

    protected static final String DOTNETSIDEPROXY = "dotNetSideProxy";

    protected static final String MYDOTNETSIDEPROXY = "myDotNetSideProxy";

    protected static final String GETCURRENTDOTNETSIDEPROXY = "getCurrentDotNetSideProxy";

    protected static final String SETMYDOTNETSIDEPROXY = "setMyDotNetSideProxy";

    protected static final String IDOTNETSIDEPROXY = "com.jalvivik.jnbcore.IDotNetSideProxy";

    protected static final String INIT = "<init>";

    protected static final String REGISTER = "register";

    protected static final String CONSTRUCT = "construct";

    protected static final String CHECKDISPOSED = "checkDisposed";

    private static final String OBJMAP = "objMap";

    private static final String THROWEXCEPTION = "throwException";

    private static final String EXCEPTIONFACTORY = "com.jalvivik.jnbcore.ExceptionFactory";

    protected static final String THEOBJID = "theObjID";

    protected static final String CLASS0 = "class$0";

    protected static final String CLASS = "java.lang.Class";

    protected static final String THROWABLE = "java.lang.Throwable";

    protected static final String JNBRIDGEINTERNALERROR = "com.jalvivik.jnbcore.JalviVikInternalError";

    protected static final String FORNAME = "forName";

    protected static final String NOCLASSDEFFOUNDERROR = "java.lang.NoClassDefFoundError";

    protected static final String GETMESSAGE = "getMessage";

    protected static final String CONVERTOBJTOJAVA = "convertObjToJava";

    protected static final String NOTIMPLEMENTEDEXCEPTION = ("com.jalvivik.jnbcore." +
            "NotImplementedException");

    protected static final ObjectType MARKER_TYPE = new ObjectType(
            "com.jalvivik.jnbcore.InternalConstructorMarker");

    protected static final ObjectType JNBDOTNETOBJID_TYPE = new ObjectType(
            "com.jalvivik.jnbcore.JNBDotNetObjID");

    protected static final ObjectType IDOTNETSIDEPROXY_TYPE = new ObjectType(
            "com.jalvivik.jnbcore.IDotNetSideProxy");

    private static final ObjectType JNBEXCEPTION_TYPE = new ObjectType(
            "com.jalvivik.jnbcore.JNBException");

    private static final ObjectType HASHTABLE_TYPE = new ObjectType(
            "java.util.Hashtable");

    private static final ObjectType RUNTIMEEXCEPTION_TYPE = new ObjectType(
            "java.lang.RuntimeException");

    private static final ObjectType ERROR_TYPE = new ObjectType("java.lang.Error");

    private static final ObjectType JNBRIDGEINTERNALERROR_TYPE = new ObjectType(
            "com.jalvivik.jnbcore.JalviVikInternalError");

    private static final ObjectType THROWABLE_TYPE = new ObjectType(
            "java.lang.Throwable");

    protected static final ObjectType CLASS_TYPE = new ObjectType("java.lang.Class");

    protected static final ObjectType NOCLASSDEFFOUNDERROR_TYPE = (new ObjectType(
            "java.lang.NoClassDefFoundError"));

    protected static final ObjectType NOTIMPLEMENTEDEXCEPTION_TYPE = (new ObjectType(
            "com.jalvivik.jnbcore.NotImplementedException"));

    protected static final Type[] EmptySignature = new Type[0];

    /**
     * Compared against BY_REFERENCE; together with isStatic it decides whether the marshalling
     * preamble, the disposed check and the exception handler are emitted.
     */
    protected int byValueCode = -1;

    protected String realPropertyName = null;

    protected boolean hasRefOrOutParams = false;

    protected boolean[] refOrOutParams = null;

    protected static final String OBJECT_FINAL_RENAME_SUFFIX = "__JalviVikProxy";

    /**
     * Names of java.lang.Object final methods that a proxy method must not override with a
     * matching signature.
     */
    private static HashSet finalMethodNames = new HashSet();
    static {
        finalMethodNames.add("wait");
        finalMethodNames.add("getClass");
        finalMethodNames.add("notify");
        finalMethodNames.add("notifyAll");
    }

    /**
     * True for any of the four names with no parameters, and for wait with (System.Int64) or
     * (System.Int64, System.Int32); e.g. notify with one System.Int32 parameter gives false, so it
     * keeps its name.
     */
    private static boolean isObjectFinalMethod(String baseName, String[] argTypes) {
        if (!finalMethodNames.contains(baseName)) return false;
        if (argTypes.length == 0) return true;
        if (baseName.equals("wait") &&
             ((argTypes.length == 1 &&
                argTypes[0].equals("System.Int64")) ||
             (argTypes.length == 2 &&
                argTypes[0].equals("System.Int64") &&
                argTypes[1].equals("System.Int32")))) {
            return true;
        }
        return false;
    }

    protected ArrayList fieldInfo = null;

    /**
     * Type names that occupy two local-variable slots; numSlots consults it when laying out
     * argIndices.
     */
    private static HashSet twoSlotsTable;
    static {
        twoSlotsTable = new HashSet();
        twoSlotsTable.add("System.Int64");
        twoSlotsTable.add("System.Double");
        twoSlotsTable.add("System.UInt32");
    }

    public AbstractJavaProxyMethod(ClassGen cg, ConstantPoolGen cp,
            InstructionFactory factory, boolean isStatic, boolean isAbstract,
            String methodName, String[] paramClasses, String[] argNames,
            String returnClass, String[] indexerClasses,
            String[] indexerNames, ArrayList fieldInfo, int byValueCode, boolean isVarargs, String realPropertyName, boolean isPublic) {
        // Delegates with no ref/out parameters, no bridge flag and a null originalReturnClass.
        this(cg, cp, factory, isStatic, isAbstract, methodName, paramClasses,
                argNames, returnClass, indexerClasses, indexerNames, fieldInfo, byValueCode, isVarargs, realPropertyName, isPublic, false, null, false, null);

    }

    public AbstractJavaProxyMethod(ClassGen cg, ConstantPoolGen cp,
            InstructionFactory factory, boolean isStatic, boolean isAbstract,
            String methodName, String[] paramClasses, String[] argNames,
            String returnClass, String[] indexerClasses,
            String[] indexerNames, ArrayList fieldInfo, int byValueCode, boolean isVarargs, String realPropertyName, boolean isPublic, boolean hasRefOrOutParams, boolean[] refOrOutParams, boolean isBridge, String originalReturnClass) {
        // Sets cg, cp, factory, the class and superclass names, and a fresh instruction list
        // before any other field is assigned.
        this(cg, cp, factory);
        this.hasRefOrOutParams = hasRefOrOutParams;
        this.refOrOutParams = refOrOutParams;
        this.byValueCode = byValueCode;
        this.fieldInfo = fieldInfo;
        this.realPropertyName = realPropertyName;
        this.originalReturnClass = originalReturnClass;
        // skip methods already defined for this class, except bridge methods
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The registry is keyed by class name, method name, parameter types and the thread's
        // context class loader; bridge methods go ahead even when already defined, but are not
        // registered again.
        if(JavaProxyClass.isAlreadyDefined(name, methodName, paramClasses, loader)) {
            if (!isBridge) {
                this.wasSuccessful = false;
                return;
            }
            this.wasSuccessful = true;
        } else {
            wasSuccessful = true;
            JavaProxyClass.definedMethod(name, methodName, paramClasses, loader);
        }

        this.isStatic = isStatic;
        this.isBridge = isBridge;

        this.methodName = methodName;
        this.returnClass = returnClass;
        this.paramClasses = paramClasses;
        this.indexerClasses = indexerClasses;
        this.indexerNames = indexerNames;
        thisIndex = 0;
        // Instance methods reserve slot 0 for this, so parameters start at 1.
        if (isStatic)
            nextIndex = 0;
        else
            nextIndex = 1;
        argIndices = new int[paramClasses.length];
        for (int i = 0; i < paramClasses.length; i++) {
            argIndices[i] = nextIndex;
            nextIndex += numSlots(paramClasses[i]);
        }
        // Example: an instance method with parameters System.Int64 then System.String puts them at
        // slots 1 and 3, giving signatureIndex 4, argsIndex 5, resultIndex and eIndex 6, and
        // jnbeIndex 7.
        signatureIndex = nextIndex++;
        argsIndex = nextIndex++;
        resultIndex = nextIndex;
        eIndex = nextIndex;
        jnbeIndex = nextIndex + 1;
        int access;
        // Access is public or protected only, with static, abstract, varargs and bridge bits ORed
        // in below.
        if (isPublic) {
            access = ACC_PUBLIC;
        } else {
            access = ACC_PROTECTED;
        }
        if (isStatic)
            access |= ACC_STATIC;
        if (isAbstract)
            access |= ACC_ABSTRACT;
            // transient has the same flag value as varargs
        if (isVarargs)
            access |= ACC_TRANSIENT;
        if (isBridge)
            access |= 0x40; // bridge flag
        String baseName = DotNetArgTypeConverter.removeBrackets(methodName);
        // rename methods that would clash with final methods of java.lang.Object
        if (isObjectFinalMethod(baseName, paramClasses)) {
            baseName = baseName + OBJECT_FINAL_RENAME_SUFFIX;
        }
        // The MethodGen shares this object's il and cp, so everything appended to il later becomes
        // its code.
        method = new MethodGen(access, DotNetArgTypeConverterJ2N
                .convertOneArgType(returnClass), convertArgTypes(paramClasses),
                argNames, baseName, name, il, cp);
        // Abstract methods get no code: the method is added as declared, the list is disposed and
        // finish is never called.
        if (isAbstract) {
            cg.addMethod(method.getMethod());
            il.dispose();
            return;
        }

        // Order matters: the super call and disposed check come before marshalling, and the body
        // must follow the args store that it reads.
        generateSuperCall();
        generateCheckDisposed();
        // By-value instance methods skip marshalling, leave signatureIndex and argsIndex unfilled
        // and get no exception handler in finish.
        if (byValueCode == BY_REFERENCE || isStatic) {
            // put arg signature(s) into corresponding slot.
            il.append(new PUSH(cp, paramClasses.length));
            il.append(new ANEWARRAY(cp.addClass(Type.STRING)));
            for (int i = 0; i < paramClasses.length; i++) {

                il.append(InstructionConstants.DUP);
                il.append(new PUSH(cp, i));
                il.append(new PUSH(cp, DotNetArgTypeConverter
                        .convertToDotNet(paramClasses[i]) +
             (refOrOutParams != null && refOrOutParams[i] ? "&" : "")));
                il.append(InstructionConstants.AASTORE);
            }
            // Stored for the body's later use, then loaded straight back as the first argument of
            // convertArgsFromJava.
            il.append(InstructionFactory.createStore(Type.OBJECT,
                    signatureIndex));
            // now, put arg values into a new array, call convertArgsFromJava
            // and store the result in the args slot.
            il.append(InstructionFactory.createLoad(Type.OBJECT, signatureIndex));
            il.append(new PUSH(cp, paramClasses.length));
            il.append(new ANEWARRAY(cp.addClass(Type.OBJECT)));
            // Each element is the parameter value, boxed by pushValue when primitive.
            for (int i = 0; i < paramClasses.length; i++) {
                il.append(InstructionConstants.DUP);
                il.append(new PUSH(cp, i));
                pushValue(il, argIndices[i], paramClasses[i]);
                il.append(InstructionConstants.AASTORE);
            }

            // Static call convertArgsFromJava(String[], Object[]) whose Object[] result is kept in
            // the args slot for the body.
            il.append(factory.createInvoke(DOTNETOBJECTBASE,
                    CONVERTARGSFROMJAVA, new ArrayType(Type.OBJECT, 1),
                    new Type[] { new ArrayType(Type.STRING, 1),
                            new ArrayType(Type.OBJECT, 1) }, INVOKESTATIC));
            il
                    .append(InstructionFactory.createStore(Type.OBJECT,
                            argsIndex));

            // Marks the start of the range that finish protects with its Throwable handler.
            tryStart = il.append(InstructionConstants.NOP);
        }
        // The subclass emits its body, including its own return, before finish appends the handler
        // code after it.
        generateMethodBody();
        finish();

    }

    private AbstractJavaProxyMethod(ClassGen cg, ConstantPoolGen cp,
            InstructionFactory factory) {
        this.cg = cg;
        this.cp = cp;
        this.factory = factory;
        name = cg.getClassName();
        parent = cg.getSuperclassName();
        il = new InstructionList();
    }

    protected abstract void generateMethodBody();

    /**
     * Hook for subclasses; the base emits nothing.
     */
    protected void generateSuperCall() {
        // nothing
    }

    /**
     * Only by-reference instance methods call checkDisposed on this before doing anything else.
     */
    protected void generateCheckDisposed() {
        if (isStatic || byValueCode != BY_REFERENCE)
            return;
        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
        il.append(factory.createInvoke(DOTNETOBJECTBASE,
                CHECKDISPOSED, Type.VOID, Type.NO_ARGS, INVOKEVIRTUAL));
    }

    /**
     * Base proxies have no indexers; the value is not used in this class.
     */
    protected int getNumIndexers() {
        return 0;
    }

    /**
     * Emits a Throwable handler over the body. A JNBException goes to
     * ExceptionFactory.throwException with objMap. If that call returns, the method returns a
     * default value. RuntimeException and Error are rethrown unchanged. Anything else is wrapped
     * in JalviVikInternalError.
     */
    public void finish() {
        if (byValueCode == BY_REFERENCE || isStatic) {
            // End marker of the protected range; the handler covers everything from tryStart up to
            // here, the generated body included.
            InstructionHandle tryEnd = il.append(InstructionConstants.NOP);
            InstructionHandle handlerStart = il.append(InstructionFactory
                    .createStore(Type.OBJECT, eIndex));
            il.append(InstructionFactory.createLoad(Type.OBJECT, eIndex));
            il.append(new INSTANCEOF(cp.addClass(JNBEXCEPTION_TYPE)));
            // IFEQ jumps when instanceof yields 0, i.e. for a non-JNBException, to rethrowCheck
            // once its target is set below.
            BranchInstruction notJnbException = InstructionFactory
                    .createBranchInstruction(Constants.IFEQ, null);
            il.append(notJnbException); // note the target hasn't been filled in yet!!
            il.append(InstructionFactory.createLoad(Type.OBJECT, eIndex));
            il.append(factory.createCheckCast(JNBEXCEPTION_TYPE));
            il.append(InstructionFactory.createStore(Type.OBJECT, jnbeIndex));
            il.append(InstructionFactory.createLoad(Type.OBJECT, jnbeIndex));
            il.append(factory.createFieldAccess(DOTNETOBJECTBASE, OBJMAP,
                    HASHTABLE_TYPE, GETSTATIC));
            il.append(factory.createInvoke(EXCEPTIONFACTORY, THROWEXCEPTION,
                    Type.VOID, new Type[] { JNBEXCEPTION_TYPE, HASHTABLE_TYPE },
                    INVOKESTATIC));
            // Reached only if throwException returns normally; it then jumps to the default-value
            // return.
            BranchInstruction gotoReturn = InstructionFactory
                    .createBranchInstruction(Constants.GOTO, null);
            il.append(gotoReturn);

            InstructionHandle rethrowCheck = il.append(InstructionFactory
                    .createLoad(Type.OBJECT, eIndex));
            il.append(new INSTANCEOF(cp.addClass(RUNTIMEEXCEPTION_TYPE)));
            BranchInstruction isRuntimeException = InstructionFactory
                    .createBranchInstruction(Constants.IFNE, null);
            il.append(isRuntimeException);
            il.append(InstructionFactory.createLoad(Type.OBJECT, eIndex));
            il.append(new INSTANCEOF(cp.addClass(ERROR_TYPE)));
            BranchInstruction isError = InstructionFactory
                    .createBranchInstruction(Constants.IFNE, null);
            il.append(isError);

            // Neither RuntimeException nor Error: builds a JalviVikInternalError around the caught
            // throwable.
            il.append(factory.createNew(JNBRIDGEINTERNALERROR_TYPE));
            il.append(new DUP());
            il.append(InstructionFactory.createLoad(Type.OBJECT, eIndex));
            il.append(factory
                    .createInvoke(JNBRIDGEINTERNALERROR, INIT, Type.VOID,
                            new Type[] { THROWABLE_TYPE }, INVOKESPECIAL));
            // The wrapper is stored back into eIndex and falls through to the RuntimeException
            // rethrow. The cast there therefore requires JalviVikInternalError to be a
            // RuntimeException.
            il
                    .append(InstructionFactory.createStore(Type.OBJECT,
                            eIndex));

            // RuntimeException path, also reached by the wrapped error falling through.
            isRuntimeException.setTarget(il.append(InstructionFactory
                    .createLoad(Type.OBJECT, eIndex)));
            il.append(factory.createCheckCast(RUNTIMEEXCEPTION_TYPE));
            il.append(InstructionConstants.ATHROW);

            isError.setTarget(il.append(InstructionFactory.createLoad(
                    Type.OBJECT, eIndex)));
            il.append(factory.createCheckCast(ERROR_TYPE));
            il.append(InstructionConstants.ATHROW);

            InstructionHandle returnTarget;
            Type returnType = method.getReturnType();
            // A non-void method returns zero, false or null from the handler; a void method gets a
            // NOP so the GOTO still has a target.
            if (returnType != Type.VOID) {
                returnTarget = pushZero(returnType);
            } else
                returnTarget = il.append(InstructionConstants.NOP);
            il.append(InstructionFactory.createReturn(returnType));

            // Branch targets are filled in only now that the handles they point to exist.
            notJnbException.setTarget(rethrowCheck);
            gotoReturn.setTarget(returnTarget);
            method.addExceptionHandler(tryStart, tryEnd, handlerStart,
                    THROWABLE_TYPE);

        }

        // Max stack and locals are computed from the finished list, so the slot layout needs no
        // separate declaration; disposing il afterwards means this object cannot emit more code.
        method.setMaxStack();
        method.setMaxLocals();
        cg.addMethod(method.getMethod());
        il.dispose();
    }

    /**
     * Pushes the default value of the given type and returns its handle for use as a branch
     * target; any type other than the eight primitives listed gets null.
     */
    private InstructionHandle pushZero(Type type) {
        if (type == Type.BOOLEAN)
            return il.append(new PUSH(cp, false));
        else if (type == Type.BYTE)
            return il.append(new PUSH(cp, 0));
        else if (type == Type.CHAR)
            return il.append(new PUSH(cp, 0));
        else if (type == Type.SHORT)
            return il.append(new PUSH(cp, 0));
        else if (type == Type.INT)
            return il.append(new PUSH(cp, 0));
        else if (type == Type.LONG)
            return il.append(new PUSH(cp, (long) 0));
        else if (type == Type.FLOAT)
            return il.append(new PUSH(cp, (float) 0.0));
        else if (type == Type.DOUBLE)
            return il.append(new PUSH(cp, 0.0));
        return il.append(InstructionConstants.ACONST_NULL);
    }

    /**
     * Leaves one reference on the stack: a primitive is loaded with its BCEL type and boxed
     * through its wrapper's constructor, e.g. new wrapper(value); anything else is loaded directly
     * as an object.
     */
    protected void pushValue(InstructionList il, int index, String javaType) {
        if (DotNetArgTypeConverterJ2N.isPrimitive(javaType)) {
            String wrapper = DotNetArgTypeConverter
                    .getJavaWrapperType(javaType);
            il.append(factory.createNew(wrapper));
            il.append(InstructionConstants.DUP);
            Type internalType = DotNetArgTypeConverterJ2N
                    .getBcelConversionType(javaType);
            il.append(InstructionFactory.createLoad(internalType, index));
            il.append(factory.createInvoke(wrapper, INIT, Type.VOID,
                    new Type[] { internalType }, INVOKESPECIAL));
        } else {
            il
                    .append(InstructionFactory.createLoad(Type.OBJECT,
                            index));
        }
    }

    /**
     * Leaves the Class object for javaType on the stack, caching it in that class's static field
     * class$0; the first use calls Class.forName and stores the result, and later uses find it
     * non-null and jump straight past the lookup.
     */
    protected void pushClass(String javaType) {
        il.append(factory.createFieldAccess(javaType, CLASS0, CLASS_TYPE,
                GETSTATIC));
        il.append(InstructionConstants.DUP);
        BranchInstruction ifNonNull = InstructionFactory
                .createBranchInstruction(IFNONNULL, null);
        il.append(ifNonNull);
        il.append(InstructionConstants.POP); // pop the extra null off the stack
        InstructionHandle tryStart = il.append(new PUSH(cp, javaType));
        il.append(factory.createInvoke(CLASS, FORNAME, CLASS_TYPE,
                new Type[] { Type.STRING }, INVOKESTATIC));
        il.append(InstructionConstants.DUP);
        il.append(factory.createFieldAccess(javaType, CLASS0, CLASS_TYPE,
                PUTSTATIC));
        BranchInstruction gotoAfter = InstructionFactory
                .createBranchInstruction(GOTO, null);
        // The range ends at the GOTO so that forName and the PUTSTATIC are covered, while the
        // cached path is not.
        BranchHandle tryEnd = il.append(gotoAfter);
        InstructionHandle handlerStart = il.append(factory
                .createNew(NOCLASSDEFFOUNDERROR));
        // With the caught error on the stack, NEW gives [err, new]; DUP_X1 gives [new, err, new];
        // SWAP gives [new, new, err]; getMessage and the constructor leave [new] for ATHROW.
        il.append(InstructionConstants.DUP_X1);
        il.append(InstructionConstants.SWAP);
        il.append(factory.createInvoke(THROWABLE, GETMESSAGE, Type.STRING,
                Type.NO_ARGS, INVOKEVIRTUAL));
        il.append(factory.createInvoke(NOCLASSDEFFOUNDERROR, INIT, Type.VOID,
                new Type[] { Type.STRING }, INVOKESPECIAL));
        il.append(InstructionConstants.ATHROW);
        InstructionHandle afterHandler = il.append(new NOP());
        ifNonNull.setTarget(afterHandler);
        gotoAfter.setTarget(afterHandler);
        method.addExceptionHandler(tryStart, tryEnd, handlerStart,
                NOCLASSDEFFOUNDERROR_TYPE);
    }

    /**
     * Maps each parameter type name to its BCEL Type; an empty array gives an empty result.
     */
    private static Type[] convertArgTypes(String[] argStrings) {
        Type[] result = new Type[argStrings.length];
        for (int i = 0; i < argStrings.length; i++) {
            result[i] = DotNetArgTypeConverterJ2N
                    .convertOneArgType(argStrings[i]);
        }
        return result;
    }

    /**
     * E.g. System.Double gives 2 and System.String gives 1.
     */
    private static int numSlots(String type) {
        if (isTwoSlots(type))
            return 2;
        return 1;
    }

    private static boolean isTwoSlots(String type) {
        return twoSlotsTable.contains(type);
    }

    /**
     * Exact, case-sensitive match on any element; an empty array gives false.
     */
    protected static boolean isStatic(String[] flags) {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i].equals("static"))
                return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive match on any element; an empty array gives false.
     */
    protected static boolean isAbstract(String[] flags) {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i].equals("abstract"))
                return true;
        }
        return false;
    }

    /**
     * Emits a println into the generated code with the current counter, then advances it, so
     * successive calls print 1, 2, 3 per generator.
     */
    protected void incrementSourceLine() {
        il.append(factory.createPrintln("sourceLine " + sourceLine++));
    }

    /**
     * Prints the given number without touching the counter.
     */
    protected void incrementSourceLine(int line) {
        il.append(factory.createPrintln("sourceLine " + line));
    }

    protected void incrementSourceLine(String s) {
        il.append(factory.createPrintln("sourceLine " + s));
    }

    /**
     * Per-instance counter used only by the no-argument incrementSourceLine.
     */
    protected int sourceLine = 1;
}
