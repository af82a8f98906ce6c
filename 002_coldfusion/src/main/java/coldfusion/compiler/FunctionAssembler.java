/*
 * Generates the bytecode of one user-defined function's class from its ASTfunctionDefinition. It
 * reuses StmtAssembler for the body but overrides variable access, so parameters and var-declared
 * names go through local-variable slots instead of page lookups. assemble emits, in order, the
 * static initializer that builds metaData from constant attributes, then getName, then invoke, and
 * finally stores the bytes in the classes map under the class name. invoke sets up the page, a
 * LocalScope, the writer and ARGUMENTS, binds each parameter with its default, required and type
 * checks, binds locals, runs the body, and leaves the scope on every return or throw.
 */
package coldfusion.compiler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Builds the class of one user-defined function: PageClass$funcNAME, a UDFMethod (a Closure for
 * closures) with a static metaData, getName() and invoke(). invoke runs the body against the
 * calling page; the parameters and var-declared names are Variables of a LocalScope made for the
 * call, held in local slots.
 */
final class FunctionAssembler extends StmtAssembler {
    private static final Method udfInvoke = getDeclaredMethod(UDFMethodClass, "invoke",
            new Class[] {ObjectClass, StringClass, ObjectClass, ObjectArrayClass});
    private static final Method udfGetName = getDeclaredMethod(UDFMethodClass, "getName", new Class[] {});

    private final ASTfunctionDefinition function;
    private final String className;
    private Object callerOut;
    private boolean silent;

    FunctionAssembler(NeoTranslationContext tc, ASTfunctionDefinition function) {
        this.tc = tc;
        this.function = function;
        // The page class name, $func and the code-gen name are joined, so the class name is unique
        // as long as code-gen names are unique in the page.
        this.className = tc.getClassName() + "$func" + function.getCodeGenName();
    }

    public String getClassName() {
        return className;
    }

    void assemble(Map classes, boolean isInterface) {
        startClass(className, function.isClosure() ? ClosureClass : UDFMethodClass, new Class[] {}, tc.getPagePath());

        Object metaData = createField(ObjectClass, "metaData", ACC_PUBLIC | ACC_STATIC | ACC_FINAL);
        setMethod("<clinit>");
        newinstance(AttributeCollectionClass);
        List<String> params = function.getParameters();
        // Each parameter's metadata starts as just its written name; cfargument attributes are
        // merged in below.
        Object[] parameters = new Object[params.size()];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = new coldfusion.runtime.AttributeCollection(new Object[] {"Name", function.getParameterNames().get(i)});
        }
        // the constant attributes of cffunction (access, returntype, httpmethod…) and of each cfargument
        java.util.List<Object> meta = new java.util.ArrayList<Object>(java.util.Arrays.asList("Name", function.getUserName(), "Parameters", parameters));
        constantAttributes(function, meta);
        for (int i = 0; i < function.jjtGetNumChildren(); i++) {
            Node child = function.jjtGetChild(i);
            if (child instanceof ASTcfargument) {
                // The index is found by upper-casing the cfargument's NAME, which must be a
                // literal, to match the upper-cased parameter list. A cfargument without a
                // matching parameter (p of -1) adds no metadata; otherwise its constant
                // attributes, such as TYPE or REQUIRED, are merged into that parameter's entry.
                int p = params.indexOf(String.valueOf(((ASTliteral) ((ASTcfargument) child).getNamedAttribute("NAME")).tokens.get(0)).toUpperCase());
                java.util.List<Object> argMeta = new java.util.ArrayList<Object>();
                constantAttributes((ASTcfargument) child, argMeta);
                if (p >= 0) ((java.util.Map) parameters[p]).putAll(new coldfusion.runtime.AttributeCollection(argMeta.toArray()));
            }
        }
        // The name and value pairs become a constant Object array for the AttributeCollection
        // constructor, and the result goes into the static field.
        newarray(ObjectClass, meta.toArray());
        invokespecial(newAttributeCollection);
        putstatic(metaData);

        implementMethod(udfGetName, new String[] {});
        aconst(function.getUserName());
        areturn();

        implementMethod(udfInvoke, new String[] {"instance", "calledName", "parent", "args"});
        // The page local is typed as the page base class, so later calls on it resolve against
        // that class.
        pageVar = createLocal(tc.getBaseClass(), "page");
        if (function.isClosure()) {
            // a closure runs on the page (or component) it was made on, whoever calls it
            load(findLocal("this"));
        }
        load(findLocal("parent"));
        // For a closure, this and parent go to Closure.page and its result becomes the page; for
        // other functions, parent itself is cast to the page class.
        if (function.isClosure()) {
            invoke(getInstanceMethod(ClosureClass, "page", new Class[] {ObjectClass}));
        }
        cast(ObjectClass, tc.getBaseClass());
        store(pageVar);
        Object localScope = createLocal(LocalScopeClass, "__localScope");
        if (function.isClosure()) {
            // its LOCAL scope reads on in that of the function it was made in
            load(findLocal("this"));
            invoke(getInstanceMethod(ClosureClass, "newLocalScope", new Class[] {}));
        } else {
            newinstance(LocalScopeClass);
            invokespecial(LocalScopeClass.getName(), "<init>");
        }
        store(localScope);
        // out is the page context's current writer at call time.
        outVar = createLocal(JspWriterClass, "out");
        load(pageVar);
        getfield(pageContext);
        invoke(getOut);
        store(outVar);
        // while the body runs, its LOCAL scope is the page context's active one; output="false" writes nowhere
        callerOut = createLocal(JspWriterClass, "__callerOut");
        load(outVar);
        // callerOut is also the flag that areturn checks: it is null while getName is emitted and
        // is reset after invoke, so only invoke's returns emit the cleanup.
        store(callerOut);
        Node output = function.getNamedAttribute("OUTPUT");
        // Only a literal OUTPUT counts: output="false" makes the body silent, while an absent or
        // computed OUTPUT leaves it writing.
        silent = output instanceof ASTliteral && !coldfusion.runtime.Cast._boolean(String.valueOf(((ASTliteral) output).tokens.get(0)));
        // The protected range of the catch-all handler starts here, so the scope push and
        // everything after it are covered.
        Object start = load(pageVar);
        getfield(pageContext);
        load(localScope);
        invokeVoid(getInstanceMethod(coldfusion.runtime.NeoPageContext.class, "pushNewFunctionLocalScope", new Class[] {LocalScopeClass}));
        // Pushes a body that discards output and makes it out; leave later pops back to callerOut.
        if (silent) {
            load(pageVar);
            getfield(pageContext);
            invoke(getStaticMethod(java.io.Writer.class, "nullWriter", new Class[] {}));
            invoke(getInstanceMethod(coldfusion.runtime.NeoPageContext.class, "pushBody", new Class[] {java.io.Writer.class}));
            store(outVar);
        }

        // ARGUMENTS: the values by parameter name, as written
        Object argumentCollection = createLocal(ArgumentCollectionClass, "__arguments");
        // ARGUMENTS is bound in the LocalScope. The collection is also kept in __arguments so that
        // defaults can be put into it afterwards.
        Object arguments = bind("ARGUMENTS", localScope);
        load(arguments);
        newinstance(ArgumentCollectionClass);
        newarray(ObjectClass, function.getParameterNames().toArray());
        load(findLocal("args"));
        invokespecial(newArgumentCollection);
        dup(ArgumentCollectionClass);
        store(argumentCollection);
        invokeVoid(setVar);
        Object value = createLocal(ObjectClass, "__argument");
        for (int i = 0; i < params.size(); i++) {
            Object var = bind(params.get(i), localScope);
            // value = i < args.length ? args[i] : null
            load(findLocal("args"));
            emit(org.apache.bcel.generic.InstructionConst.ARRAYLENGTH);
            iconst(i);
            // IF_ICMPLE jumps to the null when length <= i: with one argument passed, i=1 takes
            // the null branch.
            Object missing = loadInstruction(org.apache.bcel.generic.InstructionFactory.createBranchInstruction(org.apache.bcel.Const.IF_ICMPLE, null));
            load(findLocal("args"));
            iconst(i);
            emit(org.apache.bcel.generic.InstructionConst.AALOAD);
            Object set = jmp(null);
            setTarget(missing, aconst(null));
            setTarget(set, store(value));
            String name = function.getParameterNames().get(i);
            ExprNode byDefault = function.getDefault(params.get(i));
            String required = argumentAttribute(name, "REQUIRED");
            String type = argumentAttribute(name, "TYPE");
            // A default, or REQUIRED true, adds the null check. A missing or computed REQUIRED
            // counts as not required, because argumentAttribute returns null for it.
            if (byDefault != null || required != null && coldfusion.runtime.Cast._boolean(required)) {
                // a left-out argument takes its default, also in ARGUMENTS; a required one has to be given
                load(value);
                Object given = loadInstruction(org.apache.bcel.generic.InstructionFactory.createBranchInstruction(org.apache.bcel.Const.IFNONNULL, null));
                // The default expression is evaluated on each call where the value is null and is
                // also written into ARGUMENTS under the written name; for example, f() with x
                // defaulting to 1 sees ARGUMENTS.x as 1. A default takes precedence over required,
                // so a required argument with a default never throws.
                if (byDefault != null) {
                    cast(byDefault, ObjectClass);
                    store(value);
                    load(argumentCollection);
                    aconst(name);
                    load(value);
                    invokeVoid(getInstanceMethod(ArgumentCollectionClass, "put", new Class[] {ObjectClass, ObjectClass}));
                } else {
                    // Without a default, a null value throws MissingArgumentException naming the
                    // function and the argument.
                    newinstance(MissingArgumentException.class);
                    aconst(function.getUserName());
                    aconst(name);
                    invokespecial(getConstructor(MissingArgumentException.class, new Class[] {StringClass, StringClass}));
                    athrow();
                }
                setTarget(given, label());
            }
            // Only a literal TYPE other than any, and one for which a validator exists, is
            // checked; a null value skips the check.
            if (type != null && !type.equalsIgnoreCase("any")
                    && coldfusion.tagext.validation.CFTypeValidatorFactory.getExtendedValidator(type) != null) {
                // a value of another type than type= is refused
                load(value);
                Object none = ifnull(null);
                load(pageVar);
                aconst(type);
                load(value);
                invoke(getInstanceMethod(tc.getBaseClass(), "IsValid", new Class[] {StringClass, ObjectClass}));
                // If IsValid returns true the throw is skipped; otherwise
                // ArgumentMismatchException carries the function name, the type and the value's
                // string form.
                Object valid = ifne(null);
                newinstance(coldfusion.runtime.ArgumentMismatchException.class);
                aconst(function.getUserName());
                aconst(type);
                load(value);
                invoke(getStaticMethod(StringClass, "valueOf", new Class[] {ObjectClass}));
                invokespecial(getConstructor(coldfusion.runtime.ArgumentMismatchException.class, new Class[] {StringClass, StringClass, StringClass}));
                athrow();
                Object checked = label();
                setTarget(none, checked);
                setTarget(valid, checked);
            }
            // Each parameter's Variable receives the final value, whether given or defaulted.
            load(var);
            load(value);
            invokeVoid(setVar);
        }
        // Locals are bound before the body, so each var name has a slot from the start; interface
        // functions keep this prologue but get no body.
        declareLocals(function.children, localScope);
        if (!isInterface) {
            block(function.children);
        }
        // A body that falls off its end returns null, and the areturn override leaves the scope
        // first.
        aconst(null);
        Object end = areturn();
        // The handler catches any Throwable from the protected range, leaves the scope and
        // rethrows it unchanged.
        Object thrown = createLocal(Throwable.class, "__thrown");
        Object handler = store(thrown);
        leave();
        load(thrown);
        athrow();
        addExceptionHandler(start, end, handler, null);
        // Clearing callerOut stops later areturn calls on this assembler from emitting leave.
        callerOut = null;
        classes.put(className, getBytes());
    }

    /** Each way out of invoke leaves the function's LOCAL scope and, when silent, its output. */
    public Object areturn() {
        // Any areturn emitted while callerOut is set, in the prologue or in the body, goes through
        // this check, so each exit pops the local scope.
        if (callerOut != null) {
            leave();
        }
        return super.areturn();
    }

    private void leave() {
        load(pageVar);
        getfield(pageContext);
        // The value returned by popFunctionLocalScope is discarded. When silent, popBodiesTo
        // unwinds back to the caller's writer and its result is discarded too.
        invoke(getInstanceMethod(coldfusion.runtime.NeoPageContext.class, "popFunctionLocalScope", new Class[] {}));
        pop(ObjectClass);
        if (silent) {
            load(pageVar);
            getfield(pageContext);
            load(callerOut);
            invoke(popBodiesTo);
            pop(ObjectClass);
        }
    }

    private Object bind(String name, Object localScope) {
        // Creates a local slot named after the variable and fills it with the LocalScope's
        // Variable for that name; findLocal later resolves references by that name.
        Object var = createLocal(VariableClass, name);
        load(localScope);
        aconst(name);
        invoke(bindInternal);
        store(var);
        return var;
    }

    /** Binds each var-declared name once, before the body runs. */
    private void declareLocals(Node[] nodes, Object localScope) {
        // Recurses through the whole subtree but not into nested function definitions. A name that
        // already has a slot, as a parameter or from an earlier var, is not bound again.
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            if (nodes[i] instanceof ASTvariableDefinition) {
                String name = ((ASTvariableDefinition) nodes[i]).name;
                if (findLocal(name) == null) {
                    bind(name, localScope);
                }
            }
            if (!(nodes[i] instanceof ASTfunctionDefinition)) {
                declareLocals(nodes[i].children, localScope);
            }
        }
    }

    Object get(ASTsimpleVariableReference var) {
        Object local = findLocal(var.getCodegenVariableName());
        // Names without a slot, and references added by the elvis operator, fall back to the page
        // lookup in StmtAssembler.
        if (local == null || var.isAddedInElvisOperator()) {
            return super.get(var);
        }
        Object label = load(pageVar);
        load(local);
        int incrDecrOp = isIncrDecrOperand(var);
        // Only a leaf reference under ++ or -- uses the increment and decrement helper with the
        // operator code; other leaf references read the scalar, and non-leaf ones read the
        // Variable.
        if (incrDecrOp != -1 && var.isLeafReference) {
            // ++ and -- change the local
            iconst(incrDecrOp);
            invoke(getScalarVarIncrDecr);
            return label;
        }
        invoke(var.isLeafReference ? getScalarVar : getVar);
        return label;
    }

    Method simpleref(ASTsimpleVariableReference ref, Method stringMethod, Method varMethod) {
        Object local = findLocal(ref.getCodegenVariableName());
        if (local == null) {
            return super.simpleref(ref, stringMethod, varMethod);
        }
        // Pushes the local's Variable and selects the method that takes a Variable instead of the
        // one that takes a name.
        load(local);
        return varMethod;
    }

    Object assignVar(ASTsimpleVariableReference var, ExprNode rval) {
        Object local = findLocal(var.getCodegenVariableName());
        if (local == null) {
            return super.assignVar(var, rval);
        }
        // Stores into the local's Variable with the setter chosen for the right-hand side.
        Object label = load(local);
        invokeVoid(generateSetVarCode(rval));
        return label;
    }

    /** The constant attribute of the cfargument of the parameter, or null. */
    private String argumentAttribute(String param, String attr) {
        for (int i = 0; i < function.jjtGetNumChildren(); i++) {
            Node child = function.jjtGetChild(i);
            // Both the attribute and NAME must be literals. The first cfargument whose NAME
            // matches param, ignoring case, supplies the value as a string.
            if (child instanceof ASTcfargument && ((ASTcfargument) child).getAttrNode(attr) instanceof ASTliteral
                    && param.equalsIgnoreCase(String.valueOf(((ASTliteral) ((ASTcfargument) child).getAttrNode("NAME")).tokens.get(0)))) {
                return String.valueOf(((ASTliteral) ((ASTcfargument) child).getAttrNode(attr)).tokens.get(0));
            }
        }
        return null;
    }

    /** A required argument of a function is left out of the call. */
    public static class MissingArgumentException extends coldfusion.runtime.ApplicationException {
        public String functionName;
        public String argumentName;

        public MissingArgumentException(String functionName, String argumentName) {
            this.functionName = functionName;
            this.argumentName = argumentName;
        }
    }

    /** Adds name, value for each attribute of the tag whose value is a constant. */
    private static void constantAttributes(NamedAttributeNode tag, java.util.List<Object> into) {
        for (java.util.Enumeration e = tag.getAttrNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Node value = tag.getNamedAttribute(name);
            // Dotted names such as the DEFAULT. keys from setDefault, NAME itself and computed
            // values are skipped; literals are added in their string form.
            if (name.indexOf('.') < 0 && !name.equalsIgnoreCase("NAME") && value instanceof ASTliteral) {
                into.add(name);
                into.add(String.valueOf(((ASTliteral) value).tokens.get(0)));
            }
        }
    }
}
