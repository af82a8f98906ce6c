/*
 * Turns statement nodes into bytecode. assembleStatement picks an emitter by node id, and every
 * emitter returns the label of its first instruction, so block can attach source lines and callers
 * can aim jumps at it. Forward jumps are made with a null target and patched with setTarget once
 * the destination exists. Four stacks hold state shared across nested emitters: loops for break
 * and continue, queryLoops for column reads, tagParents for setParent, and finalizers for the
 * cleanup a jump out must run first. outVar is the local holding the current writer; buffered tag
 * bodies and cftry replace it.
 */
package coldfusion.compiler;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.Closure;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.VariableScope;

import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * Emits the statements of a page or function body: template text and #expression# output,
 * assignments, cfif/else, loops (cfloop from/to and condition, script for and while) with break
 * and continue, return and cfabort. Statement nodes are told apart by id (cfml40TreeConstants).
 */
class StmtAssembler extends ExprAssembler implements cfml40TreeConstants {
    /** One translation at a time: the assemblers keep per-template state. */
    static final Object compileLock = new Object();

    static final Class JspWriterClass = JspWriter.class;
    static final Class TagClass = Tag.class;
    static final Class UDFMethodClass = UDFMethod.class;
    static final Class ClosureClass = Closure.class;
    static final Class VariableScopeClass = VariableScope.class;
    static final Class LocalScopeClass = LocalScope.class;
    static final Class QueryTableClass = coldfusion.sql.QueryTable.class;

    /**
     * Resolved once when the class loads. The emitters only put calls to these members into
     * generated code.
     */
    static final Field pageContext = getInstanceField(CfJspPageClass, "pageContext");
    static final Field pageParent = getInstanceField(CfJspPageClass, "parent");
    static final Method getOut = getInstanceMethod(NeoPageContext.class, "getOut", new Class[] {});
    static final Method write = getInstanceMethod(Writer.class, "write", new Class[] {StringClass});
    static final Method getCFOutput = getInstanceMethod(NeoPageContext.class, "getCFOutput", new Class[] {});
    static final Method cfoutput = getInstanceMethod(coldfusion.runtime.CFOutput.class, "cfoutput", new Class[] {boolean.class});
    static final Method getMetaData = getDeclaredMethod(CfJspPageClass, "getMetaData", new Class[] {});

    static final Method pushBody = getInstanceMethod(NeoPageContext.class, "pushBody", new Class[] {});
    static final Method popBody = getInstanceMethod(NeoPageContext.class, "popBody", new Class[] {});
    static final Method popBodiesTo = getInstanceMethod(NeoPageContext.class, "popBodiesTo", new Class[] {JspWriter.class});
    static final Method equalsIgnoreCase = getInstanceMethod(StringClass, "equalsIgnoreCase", new Class[] {StringClass});
    static final Method arrayAdd = getInstanceMethod(Array.class, "add", new Class[] {ObjectClass});
    static final Method structPut = getInstanceMethod(Struct.class, "put", new Class[] {ObjectClass, ObjectClass});

    /**
     * Produces the script text that a cfclient tag is written out as.
     */
    final JSAssembler jsAssembler = new JSAssembler();
    /**
     * Must hold the current writer's local before statements are emitted. Every write loads it
     * again, so a buffered body or cftry that stores a new writer redirects all later output.
     */
    Object outVar;
    /**
     * The parent handed to setParent for a tag outside any tag body; when this is null, the call
     * is setParent(null).
     */
    Object parentVar;

    /** Break jumps and the continue target of the loops being emitted, innermost first. */
    private final Deque<Object[]> loops = new ArrayDeque<Object[]>();
    /**
     * The queries of the query loops being emitted, innermost first: {variable name or null, local,
     * the group attribute of a cfoutput or null}.
     */
    private final Deque<Object[]> queryLoops = new ArrayDeque<Object[]>();
    /** The handler locals of the tags whose bodies are being emitted, innermost first. */
    private final Deque<Object> tagParents = new ArrayDeque<Object>();
    /**
     * The finally code pending around the statements being emitted, innermost first: {cftry, null,
     * loops around it} or {tag handler local, handler class, loops around it}.
     */
    private final Deque<Object[]> finalizers = new ArrayDeque<Object[]>();
    /**
     * Never reset here, so each loop, tag, switch, try and early return gets its own number, and
     * the generated local names stay distinct within this assembler.
     */
    private int loopCounter;

    /** Emits the statements in order; returns the label of the first, or null when none. */
    Object block(Node[] statements) {
        Object first = null;
        for (int i = 0; statements != null && i < statements.length; i++) {
            Object label = assembleStatement(statements[i]);
            // A statement that emitted nothing, or has no source position, gets no line entry.
            if (label != null && statements[i].getLine() != -1) {
                addLineNumber(label, statements[i].getLine());
            }
            // The first non-null label is kept, so a block whose leading statements emit nothing
            // still returns the point where code starts.
            if (first == null) {
                first = label;
            }
        }
        return first;
    }

    private Object body(Node node) {
        Object label = block(node.children);
        // An empty body still yields a label, so callers always have a jump target.
        return label != null ? label : label();
    }

    Object assembleStatement(Node node) {
        switch (node.id) {
            case JJTPCDATA:
                return write(((ASTpcdata) node).buffer.toString());
            case JJTEVALCFOUTPUT: {
                // Stack order: the writer, then the value as a String, then the call to write.
                Object label = load(outVar);
                cast(node.subexpr(0), StringClass);
                // Inside cfquery SQL, O'Brien is written as O''Brien. PreserveSingleQuotes around
                // the whole expression turns this off.
                if (inQuery(node)) {
                    // a value written into SQL keeps its single quotes as text
                    aconst("'");
                    aconst("''");
                    invoke(getInstanceMethod(StringClass, "replace", new Class[] {CharSequence.class, CharSequence.class}));
                }
                invoke(write);
                return label;
            }
            case JJTCFOUTPUT: {
                // Read as !attrOrder.isEmpty() || (inside a query loop whose entry has a group). A
                // plain cfoutput outside grouping is inlined below.
                if (!((TagNode) node).attrOrder.isEmpty() || !queryLoops.isEmpty() && queryLoops.peek()[2] != null) {
                    // cfoutput query= (group, maxrows) and a cfoutput inside a grouped one: OutputTag walks the rows
                    return tag((TagNode) node);
                }
                // the block counts as output while <cfsetting enablecfoutputonly> is on
                Object label = cfoutput(1);
                body(node);
                cfoutput(0);
                return label;
            }
            case JJTBLOCK:
            case JJTCFSCRIPT:
                return body(node);
            case JJTCFSET:
            case JJTCFSCRIPTSTATEMENT:
                return assignment(node);
            case JJTVARIABLEDEFINITION: {
                ASTvariableDefinition def = (ASTvariableDefinition) node;
                // Without an initializer, the declaration emits no code of its own.
                if (def.initializer == null) {
                    return label();
                }
                // A simple reference built from the declared name lets the initializer go through
                // the ordinary assignment path.
                ASTsimpleVariableReference var = new ASTsimpleVariableReference(def.variableNameToken);
                var.jjtSetParent(def);
                return assignStatement(var, def.initializer);
            }
            case JJTCFIF:
                return cfif(node);
            case JJTCFTRY:
                return cftry((ASTcftry) node);
            case JJTCFFORIN:
                // Kind 0: for-in takes struct keys, query rows or other elements, as iterate
                // decides at run time.
                return iterate((ExprNode) node.getNamedAttribute("INDEXVAR"), (ExprNode) node.getNamedAttribute("COLLECTION"), 0, node);
            case JJTCFSWITCH:
                return cfswitch((ASTcfswitch) node);
            case JJTCFLOOP:
                return cfloop((TagNode) node);
            case JJTCFWHILE:
                // A while is a loop without init and step.
                return loop(null, (ExprNode) node.getNamedAttribute("CONDITION"), null, node);
            case JJTCFFOR:
                return loop(node.getNamedAttribute("INIT"), (ExprNode) node.getNamedAttribute("CONDITION"),
                        node.getNamedAttribute("STEP"), node);
            case JJTCFBREAK:
            case JJTCFCONTINUE: {
                Object[] loop = loops.peek();
                // A switch pushes its own loops entry, so a break inside a switch is accepted even
                // outside any loop.
                if (loop == null) {
                    throw new ParseException(node.getStartToken(), "The " + ((TagNode) node).getTagName().toLowerCase()
                            + " statement on line " + node.getLine() + " is not inside a loop.");
                }
                // a continue also leaves the switches around it, which share their loop's continue target
                Object first = runFinalizers(loops.size() + (node.id == JJTCFBREAK ? 0
                        : 1 - (int) loops.stream().takeWhile(l -> l[1] == loop[1]).count()));
                // A continue jumps straight to the entry's continue target. A break is left
                // unpatched and queued on the entry's list, which the loop points at its end when
                // it closes.
                Object jump = jmp(node.id == JJTCFCONTINUE ? loop[1] : null);
                if (node.id == JJTCFBREAK) {
                    ((List) loop[0]).add(jump);
                }
                // When finally code was emitted first, the statement starts there, not at the
                // jump.
                return first != null ? first : jump;
            }
            case JJTCFRETURN: {
                Object label = node.jjtGetNumChildren() > 0 ? cast(node.subexpr(0), ObjectClass) : aconst(null);
                if (!finalizers.isEmpty()) {
                    // The value waits in a fresh local while every pending finally and tag cleanup
                    // runs (depth 0 takes all of them), then is reloaded for areturn.
                    Object value = createLocal(ObjectClass, "__return" + loopCounter++);
                    store(value);
                    runFinalizers(0);
                    load(value);
                }
                areturn();
                return label;
            }
            case JJTCFABORT: {
                // cfabort constructs an AbortException with no arguments and throws it.
                Object label = newinstance(AbortException.class);
                invokespecial(AbortException.class.getName(), "<init>");
                athrow();
                return label;
            }
            case JJTFUNCTIONDEFINITION:
            case JJTCFARGUMENT:
                // A function definition or cfargument emits nothing in the surrounding statement
                // flow, only a label.
                return label();
            case JJTCFTAG: {
                String name = ((TagNode) node).getTagName();
                // These equals tests match only uppercase tag names. cfsilent runs its body inline
                // with no handler, and cfprocessingdirective emits nothing.
                if ("CFSILENT".equals(name)) {
                    return body(node);
                }
                if ("CFPROCESSINGDIRECTIVE".equals(name)) {
                    return label();
                }
                if ("CFCLIENT".equals(name)) {
                    return write(jsAssembler.script(node));
                }
                // Every other tag goes through its handler class, and fails in tag when none is
                // found.
                return tag((TagNode) node);
            }
            default:
                throw new OperationNotSupportedException(node.getStartToken());
        }
    }

    /** Array and struct literals; other expressions as ExprAssembler emits them. */
    Object _assembleExpr(ExprNode node, boolean cast) {
        if (node.id == JJTARRAYINITIALIZER || node.id == JJTSTRUCTINITIALIZER) {
            boolean isArray = node.id == JJTARRAYINITIALIZER;
            Class type = isArray ? Array.class : Struct.class;
            // For each element, the code does a dup, then the value, then a void add or put. This
            // leaves the fresh collection on the stack as the expression's value.
            Object label = newinstance(type);
            invokespecial(type.getName(), "<init>");
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                dup(type);
                if (isArray) {
                    cast(node.subexpr(i), ObjectClass);
                    invokeVoid(arrayAdd);
                } else {
                    Token key = ((ASTStructInitializer) node).keys.get(i);
                    // A quoted key keeps its case and a bare key is uppercased: {a: 1, "b": 2}
                    // gets the keys A and b.
                    aconst(key.kind == UndottedCFMLLexer.STRING ? key.image : key.image.toUpperCase());
                    cast(node.subexpr(i), ObjectClass);
                    invokeVoid(structPut);
                }
            }
            if (node.getLine() != -1) {
                addLineNumber(label, node.getLine());
            }
            return label;
        }
        if (node instanceof ValueReference) {
            // A ValueReference is emitted as its first child.
            return assembleExpr(node.subexpr(0));
        }
        // Only while a query loop is being emitted do plain and struct references go through
        // queryColumn.
        if (!queryLoops.isEmpty() && (node.id == VariableReference.VARIABLE_REFERENCE || node.id == VariableReference.STRUCT_REFERENCE)) {
            return queryColumn((VariableReference) node, cast);
        }
        return super._assembleExpr(node, cast);
    }

    /**
     * Inside a query loop: a bare name that is a column of the loop's query reads the current
     * row; query.currentRow, query.recordCount and query.column of the loop's own query likewise.
     * Other references read as usual.
     */
    private Object queryColumn(VariableReference ref, boolean cast) {
        Object[] loop = queryLoops.peek();
        String column;
        if (ref instanceof ASTsimpleVariableReference) {
            column = ((ASTsimpleVariableReference) ref).getCodegenVariableName();
            ASTfunctionDefinition f = ref.getFunctionDef();
            // A bare name counts as a column only if it is a leaf, is not a generated local, and
            // is not a parameter of the enclosing function.
            if (!ref.isLeafReference || findLocal(column) != null || f != null && f.isParameter(column)) {
                return super._assembleExpr(ref, cast);
            }
        } else {
            String[] keys = ((ASTstructureReference) ref).getStructureKeys();
            // q.x counts only when the loop's query was a bare name equal to q, x is the single
            // key, and the reference is a leaf. For a loop over query q, q.price reads column
            // PRICE, while other.price reads normally.
            if (loop[0] == null || keys.length != 1 || !ref.isLeafReference || !(ref.getStem() instanceof ASTsimpleVariableReference)
                    || !loop[0].equals(((ASTsimpleVariableReference) ref.getStem()).getCodegenVariableName())) {
                return super._assembleExpr(ref, cast);
            }
            column = keys[0].toUpperCase();
        }
        // Both the bare names and q.currentRow or q.recordCount land here. The cursor is 0-based,
        // so currentRow is getCurrentRow() + 1: cursor 0 gives 1. recordCount adds 0.
        if (column.equals("CURRENTROW") || column.equals("RECORDCOUNT")) {
            Object label = load(loop[1]);
            boolean current = column.equals("CURRENTROW");
            invoke(getInstanceMethod(QueryTableClass, current ? "getCurrentRow" : "getRecordCount", new Class[] {}));
            iconst(current ? 1 : 0);
            add(intClass);
            cast(intClass, ObjectClass);
            return label;
        }
        Object label = load(loop[1]);
        aconst(column);
        invoke(getInstanceMethod(QueryTableClass, "findColumn", new Class[] {StringClass}));
        // A zero from findColumn takes the ordinary read at other. Otherwise, getObject reads the
        // column's value in the current row.
        Object notColumn = ifeq(null);
        load(loop[1]);
        aconst(column);
        invoke(getInstanceMethod(QueryTableClass, "getObject", new Class[] {StringClass}));
        Object done = jmp(null);
        Object other = super._assembleExpr(ref, cast);
        setTarget(notColumn, other);
        // Boxes the result of the ordinary read, so both branches leave an Object.
        cast(ref.getType(), ObjectClass);
        setTarget(done, label());
        return label;
    }

    /** Whether the #expression# is in the SQL of a cfquery, and not PreserveSingleQuotes(name). */
    private static boolean inQuery(Node node) {
        Node e = node.jjtGetChild(0);
        // Only when PreserveSingleQuotes is the whole expression; nested deeper, it does not turn
        // quoting off.
        if (e instanceof ASTruntimeCall && ((ASTruntimeCall) e).getFunctionName().equalsIgnoreCase("PreserveSingleQuotes")) {
            return false;
        }
        // The walk stops at a function definition, so a function body never counts as inside a
        // cfquery around the function.
        for (Node p = node.jjtGetParent(); p != null && !(p instanceof ASTfunctionDefinition); p = p.jjtGetParent()) {
            if (p instanceof TagNode && "CFQUERY".equals(((TagNode) p).getTagName())) {
                return true;
            }
        }
        return false;
    }

    /** pageContext.getCFOutput().cfoutput(on != 0), skipped while the page context has no output yet. */
    private Object cfoutput(int on) {
        // getCFOutput is called again rather than kept with dup, because ifnull consumes the first
        // result.
        Object label = load(pageVar);
        getfield(pageContext);
        invoke(getCFOutput);
        Object none = ifnull(null);
        load(pageVar);
        getfield(pageContext);
        invoke(getCFOutput);
        iconst(on);
        invokeVoid(cfoutput);
        setTarget(none, label());
        return label;
    }

    private Object write(String text) {
        // The writer is loaded from outVar at this point, so the text goes to whichever body that
        // local holds when the code runs.
        Object label = load(outVar);
        aconst(text);
        invoke(write);
        return label;
    }

    /** LVAL = RVAL, or RVAL alone evaluated and dropped. */
    private Object assignment(Node stmt) {
        ExprNode lval = (ExprNode) stmt.getNamedAttribute("LVAL");
        ExprNode rval = (ExprNode) stmt.getNamedAttribute("RVAL");
        if (lval != null) {
            return assignStatement(lval, rval);
        }
        // Without LVAL, the value is evaluated for its effects and popped; rval must be present.
        Object label = assembleExpr(rval);
        // The pop width follows the value's type, e.g. two slots for a double. An untyped value
        // counts as Object.
        pop(rval.getType() == null ? ObjectClass : rval.getType());
        return label;
    }

    private Object cfif(Node node) {
        Object label = cast((ExprNode) node.getNamedAttribute("CONDITION"), booleanClass);
        // A false condition jumps past the body, to the else part or to the end.
        Object toElse = ifeq(null);
        body(node);
        Node elsePart = node.getNamedAttribute("ELSE");
        if (elsePart == null) {
            setTarget(toElse, label());
            return label;
        }
        Object toEnd = jmp(null);
        // The else part goes through assembleStatement, so any statement kind, including another
        // cfif, may stand there.
        setTarget(toElse, assembleStatement(elsePart));
        setTarget(toEnd, label());
        return label;
    }

    /**
     * try body; on a Throwable the page's _findCatch(Throwable, String[]) picks the catch by type
     * (its index, or -1 to throw on); CFCATCH holds the exception in the catch body. The finally
     * block runs on every way out: after the body, after a catch, and before an exception leaves.
     */
    private Object cftry(ASTcftry cftry) {
        // The suffix names this try's locals, so nested tries do not share them.
        cftry.tryCatchUniqueSuffix = loopCounter++;
        Object thrown = createLocal(Throwable.class, cftry.getThrowableName());
        Object tryOut = createLocal(JspWriterClass, "__tryOut" + cftry.tryCatchUniqueSuffix);
        List exits = new ArrayList();
        // The writer current at entry is saved for popBodiesTo in the handler.
        Object label = load(outVar);
        store(tryOut);
        Object tryStart = label();
        // Pushed with the current loop depth, so a break, continue or return in the body emits
        // this finally block before leaving.
        finalizers.push(new Object[] {cftry, null, loops.size()});
        body(cftry);
        // Popped before the finally copy below, so a jump inside the finally code does not run the
        // finally block again.
        finalizers.pop();
        // The protected range ends before the finally copy, so an exception from the finally block
        // is not caught by this try.
        Object tryEnd = label();
        finallyBlock(cftry);
        exits.add(jmp(null));
        // The handler begins by storing the throwable from the stack.
        Object handler = store(thrown);
        addExceptionHandler(tryStart, tryEnd, handler, Throwable.class);
        // the page writes again where the try began, whatever body a throwing tag left pushed
        load(pageVar);
        getfield(pageContext);
        load(tryOut);
        invoke(popBodiesTo);
        store(outVar);
        // a catch sees the throwable that a RuntimeWrapper carries, as the error page shows it
        load(thrown);
        invoke(getStaticMethod(CfJspPageClass, "_caught", new Class[] {Throwable.class}));
        store(thrown);
        String[] types = cftry.getCatchTypes();
        List catchRanges = new ArrayList();
        if (types.length > 0) {
            load(thrown);
            // Pushes a String array of the catch types, in catch order.
            newarray(StringClass, types);
            invoke(getStaticMethod(CfJspPageClass, "_findCatch", new Class[] {Throwable.class, StringArrayClass}));
            for (int i = 0; i < types.length; i++) {
                // Each test compares a copy of the index with i. A mismatch jumps on with the
                // original still on the stack; a match pops it and runs catch i. For two catches
                // and an index of 1, the first test jumps and the second matches.
                dup(intClass);
                iconst(i);
                Object next = loadInstruction(org.apache.bcel.generic.InstructionFactory.createBranchInstruction(org.apache.bcel.Const.IF_ICMPNE, null));
                pop(intClass);
                ASTcfcatch c = (ASTcfcatch) cftry.catchBlocks.elementAt(i);
                Object catchStart = load(pageVar);
                // The throwable is bound under the catch's variable name, uppercased, or under
                // CFCATCH.
                aconst(c.variableName != null ? c.variableName.toUpperCase() : "CFCATCH");
                load(thrown);
                invokeVoid(set);
                // The catch body gets the same finally entry, so a jump out of it also runs the
                // finally block.
                finalizers.push(new Object[] {cftry, null, loops.size()});
                body(c);
                finalizers.pop();
                // The range ends before the finally copy, so an exception from the finally block
                // is not sent through the finally block a second time.
                catchRanges.add(new Object[] {catchStart, label()});
                finallyBlock(cftry);
                exits.add(jmp(null));
                setTarget(next, label());
            }
            // Reached only when no test matched, e.g. for -1; drops the leftover index.
            pop(intClass);
        }
        // Either no catch took the exception or there are no catch types: run the finally block
        // and throw the exception on.
        finallyBlock(cftry);
        load(thrown);
        athrow();
        if (cftry.finallyStmt != null && !catchRanges.isEmpty()) {
            // an exception out of a catch block runs the finally block, then goes on
            Object rethrow = store(thrown);
            for (Object range : catchRanges) {
                addExceptionHandler(((Object[]) range)[0], ((Object[]) range)[1], rethrow, null);
            }
            finallyBlock(cftry);
            load(thrown);
            athrow();
        }
        Object end = label();
        // Every normal exit jumps past the handlers to here.
        for (Object exit : exits) {
            setTarget(exit, end);
        }
        return label;
    }

    /**
     * The finally code is copied inline at each exit rather than shared. A try with two catches
     * and a finally holds it five times, plus once for each break, continue or return inside.
     */
    private void finallyBlock(ASTcftry cftry) {
        if (cftry.finallyStmt != null) {
            block(cftry.finallyStmt.children);
        }
    }

    /**
     * Emits the pending finally code, innermost first, that is inside the given number of loops or
     * more. Returns the label of the first instruction, or null when none.
     */
    private Object runFinalizers(int loopDepth) {
        // A copy, so the stack can be restored after popping.
        Deque<Object[]> pending = new ArrayDeque<Object[]>(finalizers);
        Object first = null;
        // Each entry records the loops depth when it was pushed. Entries pushed at loopDepth or
        // deeper are run, innermost first; depth 0 takes every entry.
        while (!finalizers.isEmpty() && (Integer) finalizers.peek()[2] >= loopDepth) {
            Object[] f = finalizers.pop();
            Object label = null;
            if (f[0] instanceof ASTcftry) {
                ASTcftry t = (ASTcftry) f[0];
                // A try without finally emits nothing, so its label is null.
                label = t.finallyStmt != null ? block(t.finallyStmt.children) : null;
            } else {
                // For a TryCatchFinally tag handler: doFinally, then releaseTag, or release when
                // the handler has no releaseTag.
                label = doFinally(f[0], (Class) f[1]);
                load(f[0]);
                Method release = findHandlerMethod((Class) f[1], "releaseTag");
                invokeVoid(release != null ? release : handlerMethod((Class) f[1], "release", new Class[] {}));
            }
            if (first == null) {
                first = label;
            }
        }
        // The pops were only for emission. Restoring keeps the entries for the code after the
        // jump, in the same order, since the copy iterated top first and addAll appends.
        finalizers.clear();
        finalizers.addAll(pending);
        return first;
    }

    /**
     * The expression's value as a String is compared without regard to case with each value of
     * each case (a cfcase value is a list, comma-separated unless delimiters says otherwise). The
     * tag form leaves the switch after a case; the script form runs on into the next case until
     * a break.
     */
    private Object cfswitch(ASTcfswitch cfswitch) {
        int n = loopCounter++;
        Object value = createLocal(StringClass, "__switchValue" + n);
        // The expression is evaluated once, as a String, into a local that every case test reads.
        Object label = cast((ExprNode) cfswitch.getNamedAttribute("EXPRESSION"), StringClass);
        store(value);
        // The FALLTHROUGH attribute marks the script form; only its presence is tested.
        boolean fallThrough = cfswitch.getNamedAttribute("FALLTHROUGH") != null;
        Node[] cases = cfswitch.children == null ? new Node[0] : cfswitch.children;
        Object[] jumps = new Object[cases.length];
        Node defaultCase = null;
        for (int i = 0; i < cases.length; i++) {
            if (cases[i].id == JJTCFDEFAULTCASE) {
                defaultCase = cases[i];
                continue;
            }
            ExprNode valueNode = ((TagNode) cases[i]).getAttrNode("VALUE");
            String values = EvaluateEngine._String(valueNode);
            // Script cases test their whole value. Tag cases test each list item, so value="a,b"
            // makes two tests.
            String[] list = fallThrough ? new String[] {values} : split(values, cases[i]);
            List caseJumps = new ArrayList();
            for (int k = 0; k < list.length; k++) {
                load(value);
                aconst(list[k]);
                invoke(equalsIgnoreCase);
                // A match jumps to the case's body; the targets are set once the bodies are laid
                // out.
                caseJumps.add(ifne(null));
            }
            jumps[i] = caseJumps;
        }
        // Taken when every test fails: to the default case if one exists, otherwise to the end.
        Object toDefault = jmp(null);
        List breaks = new ArrayList();
        Object[] enclosing = loops.peek();
        // The switch's own entry collects breaks. Its continue target is the enclosing loop's, or
        // null outside a loop.
        loops.push(new Object[] {breaks, enclosing == null ? null : enclosing[1]});
        Object defaultLabel = null;
        // Bodies are laid out in source order, default included, so in the script form a default
        // in the middle falls into the next case.
        for (int i = 0; i < cases.length; i++) {
            Object start = label();
            if (cases[i] == defaultCase) {
                defaultLabel = start;
            } else {
                for (Object j : (List) jumps[i]) {
                    setTarget(j, start);
                }
            }
            block(cases[i].children);
            if (!fallThrough) {
                // The tag form ends every case, default included, with a jump to the end.
                breaks.add(jmp(null));
            }
        }
        loops.pop();
        Object end = label();
        setTarget(toDefault, defaultLabel != null ? defaultLabel : end);
        for (Object b : breaks) {
            setTarget(b, end);
        }
        return label;
    }

    private static String[] split(String values, Node caseNode) {
        ExprNode delimiters = ((TagNode) caseNode).getAttrNode("DELIMITERS");
        String delims = delimiters != null ? EvaluateEngine._String(delimiters) : ",";
        // StringTokenizer treats each delimiter character as a separator and drops empty items:
        // "a,,b" gives a and b.
        java.util.StringTokenizer st = new java.util.StringTokenizer(values, delims);
        List<String> list = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        // A value with no items, such as "" or ",", is tested as the whole string.
        return list.isEmpty() ? new String[] {values} : list.toArray(new String[list.size()]);
    }

    /**
     * A tag run by its handler class (XyzTag of coldfusion.tagext.* for cfxyz): setPageContext,
     * setParent, one setter per attribute, doStartTag, the body (buffered when the handler asks
     * for it) with doAfterBody, doEndTag (SKIP_PAGE ends the page) and releaseTag.
     */
    private Object tag(TagNode tag) {
        Class handler = tagClass(tag.getTagName());
        if (handler == null) {
            // An unknown tag fails at translation time, with the tag's line.
            throw new ParseException(tag.getStartToken(), "The tag " + tag.getTagName().toLowerCase() + " on line " + tag.getLine()
                    + " is not known.");
        }
        int n = loopCounter++;
        Object[] query = null;
        // This tag's locals are numbered, so nested tags get their own handler and result slots.
        Object tagVar = createLocal(handler, "__tag" + n);
        Object result = createLocal(intClass, "__tagResult" + n);
        Object label = newinstance(handler);
        invokespecial(handler.getName(), "<init>");
        store(tagVar);
        load(tagVar);
        load(pageVar);
        getfield(pageContext);
        invokeVoid(handlerMethod(handler, "setPageContext", new Class[] {javax.servlet.jsp.PageContext.class}));
        load(tagVar);
        // The parent is the innermost tag whose body is being emitted, else parentVar, else null.
        if (!tagParents.isEmpty()) {
            load(tagParents.peek());
        } else if (parentVar != null) {
            load(parentVar);
        } else {
            aconst(null);
        }
        invokeVoid(handlerMethod(handler, "setParent", new Class[] {TagClass}));
        List<String> values = new ArrayList<String>();
        // Attributes are set in source order. A setter matched in any case takes the value, cast
        // to its parameter type.
        for (String attr : tag.attrOrder) {
            Method setter = setter(handler, attr);
            if (setter == null && coldfusion.tagext.FunctionGeneratorTag.class.isAssignableFrom(handler)) {
                // other attributes of cfthread are values for its body's ATTRIBUTES
                values.add(attr);
                continue;
            }
            if (setter == null) {
                throw new ParseException(tag.getStartToken(), "The tag " + tag.getTagName().toLowerCase() + " on line " + tag.getLine()
                        + " has no attribute " + attr.toLowerCase() + ".");
            }
            load(tagVar);
            cast(tag.getAttrNode(attr), setter.getParameterTypes()[0]);
            invokeVoid(setter);
            // For cfoutput query=, the handler's row set is kept in a local so the body's column
            // reads go to it. GROUP is recorded for nested cfoutputs.
            if (attr.equals("QUERY") && tag.id == JJTCFOUTPUT) {
                load(tagVar);
                invoke(handlerMethod(handler, "getRowSet", new Class[] {}));
                query = queryLocal(tag.getAttrNode(attr), n);
                query[2] = tag.getAttrNode("GROUP");
            }
        }
        // The gathered extra attributes go in one Struct to the handler's attributecollection
        // setter.
        if (!values.isEmpty()) {
            load(tagVar);
            newinstance(Struct.class);
            invokespecial(Struct.class.getName(), "<init>");
            for (String attr : values) {
                dup(Struct.class);
                aconst(attr);
                cast(tag.getAttrNode(attr), ObjectClass);
                invokeVoid(structPut);
            }
            invokeVoid(setter(handler, "ATTRIBUTECOLLECTION"));
        }
        // A handler implementing TryCatchFinally also gets doCatch and doFinally calls.
        boolean tryCatchFinally = javax.servlet.jsp.tagext.TryCatchFinally.class.isAssignableFrom(handler);
        // The protected range starts here, so doStartTag itself is covered.
        Object start = load(tagVar);
        invoke(handlerMethod(handler, "doStartTag", new Class[] {}));
        store(result);
        if (tag.jjtGetNumChildren() > 0) {
            boolean buffered = javax.servlet.jsp.tagext.BodyTag.class.isAssignableFrom(handler);
            load(result);
            // A doStartTag result of 0 (JSP SKIP_BODY) skips the body and goes to doEndTag.
            Object skip = ifeq(null);
            Object noBuffer = null;
            // Only a BodyTag that returns 2 (EVAL_BODY_BUFFERED) gets a pushed body. That body
            // becomes outVar and the handler's body content before doInitBody.
            if (buffered) {
                load(result);
                iconst(2);
                noBuffer = loadInstruction(org.apache.bcel.generic.InstructionFactory.createBranchInstruction(org.apache.bcel.Const.IF_ICMPNE, null));
                load(pageVar);
                getfield(pageContext);
                invoke(pushBody);
                store(outVar);
                load(tagVar);
                load(outVar);
                cast(JspWriterClass, javax.servlet.jsp.tagext.BodyContent.class);
                invokeVoid(handlerMethod(handler, "setBodyContent", new Class[] {javax.servlet.jsp.tagext.BodyContent.class}));
                load(tagVar);
                invokeVoid(handlerMethod(handler, "doInitBody", new Class[] {}));
                setTarget(noBuffer, label());
            }
            // Pushed so that tags in the body get this handler as their parent.
            tagParents.push(tagVar);
            if (query != null) {
                queryLoops.push(query);
            }
            // The repeat point comes after the push, so repeated passes write into the same
            // buffer.
            Object again = label();
            if (tryCatchFinally) {
                // A jump out of the body runs this handler's doFinally and release first.
                finalizers.push(new Object[] {tagVar, handler, loops.size()});
            }
            block(tag.children);
            if (tryCatchFinally) {
                finalizers.pop();
            }
            if (query != null) {
                queryLoops.pop();
            }
            tagParents.pop();
            load(tagVar);
            invoke(handlerMethod(handler, "doAfterBody", new Class[] {}));
            // A doAfterBody result of 2 (EVAL_BODY_AGAIN) runs the body again.
            iconst(2);
            setTarget(loadInstruction(org.apache.bcel.generic.InstructionFactory.createBranchInstruction(org.apache.bcel.Const.IF_ICMPEQ, null)), again);
            if (buffered) {
                // The body is popped only when it was pushed, and outVar goes back to the
                // enclosing writer.
                load(result);
                iconst(2);
                Object notBuffered = loadInstruction(org.apache.bcel.generic.InstructionFactory.createBranchInstruction(org.apache.bcel.Const.IF_ICMPNE, null));
                load(pageVar);
                getfield(pageContext);
                invoke(popBody);
                store(outVar);
                setTarget(notBuffered, label());
            }
            setTarget(skip, label());
        }
        load(tagVar);
        invoke(handlerMethod(handler, "doEndTag", new Class[] {}));
        // A doEndTag result of 5 (SKIP_PAGE) returns null from the page method, after doFinally
        // for a TryCatchFinally handler.
        iconst(5);
        Object goOn = loadInstruction(org.apache.bcel.generic.InstructionFactory.createBranchInstruction(org.apache.bcel.Const.IF_ICMPNE, null));
        if (tryCatchFinally) {
            doFinally(tagVar, handler);
        }
        aconst(null);
        areturn();
        setTarget(goOn, label());
        if (tryCatchFinally) {
            // doCatch with what the body threw, and doFinally on every way out
            Object end = label();
            doFinally(tagVar, handler);
            Object after = jmp(null);
            Object thrown = createLocal(Throwable.class, "__tagThrown" + n);
            Object handlerStart = store(thrown);
            load(tagVar);
            load(thrown);
            invokeVoid(handlerMethod(handler, "doCatch", new Class[] {Throwable.class}));
            // caught marks where doCatch's range ends. An exception from doCatch runs doFinally in
            // the rethrow handler and is thrown on.
            Object caught = doFinally(tagVar, handler);
            Object afterCatch = jmp(null);
            Object rethrow = store(thrown);
            doFinally(tagVar, handler);
            load(thrown);
            athrow();
            addExceptionHandler(start, end, handlerStart, Throwable.class);
            addExceptionHandler(handlerStart, caught, rethrow, null);
            Object next = label();
            setTarget(after, next);
            setTarget(afterCatch, next);
        }
        load(tagVar);
        // releaseTag is preferred; release, which every Tag declares, is the fallback.
        Method release = findHandlerMethod(handler, "releaseTag");
        invokeVoid(release != null ? release : handlerMethod(handler, "release", new Class[] {}));
        return label;
    }

    private Object doFinally(Object tagVar, Class handler) {
        Object label = load(tagVar);
        invokeVoid(handlerMethod(handler, "doFinally", new Class[] {}));
        return label;
    }

    /**
     * The query on the stack, kept in a local for the loop's column reads: an entry of queryLoops,
     * its group still null.
     */
    private Object[] queryLocal(ExprNode queryNode, int n) {
        Object local = createLocal(QueryTableClass, "__query" + n);
        // Expects the query value on the stack as an Object.
        cast(ObjectClass, QueryTableClass);
        store(local);
        // Only a bare name is kept, so q.column reads need the query to be given as a plain
        // variable.
        String name = queryNode instanceof ASTsimpleVariableReference ? ((ASTsimpleVariableReference) queryNode).getCodegenVariableName() : null;
        return new Object[] {name, local, null};
    }

    private static Method handlerMethod(Class handler, String name, Class[] params) {
        try {
            return handler.getMethod(name, params);
        } catch (NoSuchMethodException ex) {
            throw new CompilerInternalException(ex);
        }
    }

    private static Method findHandlerMethod(Class handler, String name) {
        try {
            return handler.getMethod(name, new Class[] {});
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    /** The public one-argument setter of the attribute, its name matched in any case. */
    private static Method setter(Class handler, String attr) {
        // Class.getMethods has no fixed order, so among several one-argument overloads of a
        // setter, whichever is listed first wins.
        Method[] methods = handler.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getParameterTypes().length == 1 && methods[i].getName().equalsIgnoreCase("set" + attr)) {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * Built on the first lookup and then reused. tagClass is synchronized, so the map is built
     * only once.
     */
    private static Map<String, Class> tagClasses;

    /** The handler class of a tag: XyzTag in a package under coldfusion.tagext for CFXYZ. */
    static synchronized Class tagClass(String tagName) {
        if (tagClasses == null) {
            tagClasses = new java.util.HashMap<String, Class>();
            List<String> names = new ArrayList<String>();
            try {
                // Scans the place the GenericTag class was loaded from, which is either a class
                // directory or a jar.
                java.net.URL location = coldfusion.tagext.GenericTag.class.getProtectionDomain().getCodeSource().getLocation();
                java.io.File root = new java.io.File(location.toURI());
                if (root.isDirectory()) {
                    listClasses(new java.io.File(root, "coldfusion/tagext"), "coldfusion.tagext", names);
                } else {
                    try (java.util.jar.JarFile jar = new java.util.jar.JarFile(root)) {
                        for (java.util.Enumeration<java.util.jar.JarEntry> e = jar.entries(); e.hasMoreElements();) {
                            String entry = e.nextElement().getName();
                            // Takes entries ending in Tag.class, and skips names with '$' so
                            // nested classes are left out.
                            if (entry.startsWith("coldfusion/tagext/") && entry.endsWith("Tag.class") && entry.indexOf('$') < 0) {
                                // Drops the six characters of ".class" and turns the path into a
                                // class name.
                                names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                throw new CompilerInternalException(ex);
            }
            // Sorting makes the first full name win when two packages hold the same simple name,
            // unless that class fails to load or is abstract.
            java.util.Collections.sort(names);
            for (String name : names) {
                String simple = name.substring(name.lastIndexOf('.') + 1);
                // OutputTag gives the key CFOUTPUT.
                String key = "CF" + simple.substring(0, simple.length() - 3).toUpperCase();
                if (!tagClasses.containsKey(key)) {
                    try {
                        // Loaded without running its static initializers; only Tag subclasses that
                        // are not abstract are kept.
                        Class c = Class.forName(name, false, StmtAssembler.class.getClassLoader());
                        if (TagClass.isAssignableFrom(c) && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                            tagClasses.put(key, c);
                        }
                    } catch (Throwable ignore) {
                        // a handler that cannot be loaded is not offered
                    }
                }
            }
        }
        return tagClasses.get(tagName.toUpperCase());
    }

    private static void listClasses(java.io.File dir, String pkg, List<String> names) {
        // Each subdirectory adds a package segment. A null listing, such as for a missing
        // directory, adds nothing.
        java.io.File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String f = files[i].getName();
            if (files[i].isDirectory()) {
                listClasses(files[i], pkg + "." + f, names);
            } else if (f.endsWith("Tag.class") && f.indexOf('$') < 0) {
                names.add(pkg + "." + f.substring(0, f.length() - 6));
            }
        }
    }

    /** cfloop with condition="", or index/from/to[/step]. */
    private Object cfloop(TagNode tag) {
        // The attributes are tried in this order: query, condition, array, collection, list, then
        // index/from/to.
        if (tag.getAttrNode("QUERY") != null) {
            return queryLoop(tag);
        }
        ExprNode condition = tag.getAttrNode("CONDITION");
        if (condition != null) {
            return loop(null, condition, null, tag);
        }
        ExprNode var = (ExprNode) tag.getNamedAttribute("INDEXVAR");
        if (var != null && tag.getAttrNode("ARRAY") != null) {
            return iterate(var, tag.getAttrNode("ARRAY"), 1, tag);
        }
        if (var != null && tag.getAttrNode("COLLECTION") != null) {
            return iterate(var, tag.getAttrNode("COLLECTION"), 2, tag);
        }
        if (var != null && tag.getAttrNode("LIST") != null) {
            // A StringTokenizer over the list is turned into a list by Collections.list, so empty
            // items are dropped: "a,,b" runs twice.
            Object label = newinstance(java.util.StringTokenizer.class);
            cast(tag.getAttrNode("LIST"), StringClass);
            ExprNode delimiters = tag.getAttrNode("DELIMITERS");
            if (delimiters != null) {
                cast(delimiters, StringClass);
            } else {
                aconst(",");
            }
            invokespecial(getConstructor(java.util.StringTokenizer.class, new Class[] {StringClass, StringClass}));
            invoke(getStaticMethod(java.util.Collections.class, "list", new Class[] {java.util.Enumeration.class}));
            iterateOver(var, tag);
            return label;
        }
        ExprNode index = tag.getAttrNode("INDEX");
        ExprNode from = tag.getAttrNode("FROM");
        ExprNode to = tag.getAttrNode("TO");
        // An index loop needs index, from and to, and the INDEXVAR node.
        if (index == null || from == null || to == null || tag.getNamedAttribute("INDEXVAR") == null) {
            throw new OperationNotSupportedException(tag.getStartToken());
        }
        ExprNode step = tag.getAttrNode("STEP");
        int n = loopCounter++;
        Object counter = createLocal(doubleClass, "__loopIndex" + n);
        Object limit = createLocal(doubleClass, "__loopTo" + n);
        Object stepVar = createLocal(doubleClass, "__loopStep" + n);
        // from, to and step are evaluated once, before the first test.
        Object label = cast(from, doubleClass);
        store(counter);
        cast(to, doubleClass);
        store(limit);
        if (step != null) {
            cast(step, doubleClass);
        } else {
            aconst(Double.valueOf(1));
        }
        store(stepVar);

        // while (step >= 0 ? counter <= to : counter >= to)
        Object test = load(stepVar);
        aconst(Double.valueOf(0));
        dcmpl();
        Object negative = branch(org.apache.bcel.Const.IFLT);
        load(counter);
        load(limit);
        dcmpg();
        Object exitUp = branch(org.apache.bcel.Const.IFGT);
        Object toBody = jmp(null);
        setTarget(negative, load(counter));
        load(limit);
        dcmpl();
        Object exitDown = branch(org.apache.bcel.Const.IFLT);

        // The index variable is assigned from the counter on each pass, so changing it in the body
        // does not change the count.
        LocalVariableReference value = new LocalVariableReference(tag, "__loopIndex" + n);
        value.setType(doubleClass);
        setTarget(toBody, assignStatement(var, value));

        List breaks = new ArrayList();
        // continue jumps to a NOP at the body's start, pointed at the step once it exists
        Object placeholder = label();
        loops.push(new Object[] {breaks, placeholder});
        body(tag);
        loops.pop();
        // From here on, continue lands on the increment.
        retarget(placeholder, load(counter));
        load(stepVar);
        add(doubleClass);
        store(counter);
        jmp(test);
        Object end = label();
        setTarget(exitUp, end);
        setTarget(exitDown, end);
        for (Object b : breaks) {
            setTarget(b, end);
        }
        return label;
    }

    /**
     * cfloop query=: the body once a row from startrow (1) to endrow (the last row), at most maxrows
     * times, with the query's cursor on the row; the cursor is put back when the loop ends.
     */
    private Object queryLoop(TagNode tag) {
        int n = loopCounter++;
        ExprNode queryNode = tag.getAttrNode("QUERY");
        // The query is evaluated once, then cast and kept by queryLocal.
        Object label = cast(queryNode, ObjectClass);
        Object[] query = queryLocal(queryNode, n);
        Object q = query[1];
        Object orig = createLocal(intClass, "__queryOrig" + n);
        Object row = createLocal(intClass, "__queryRow" + n);
        Object end = createLocal(intClass, "__queryEnd" + n);
        Method min = getStaticMethod(Math.class, "min", new Class[] {intClass, intClass});
        // The cursor position before the loop is saved, so it can be restored at the end.
        load(q);
        invoke(getInstanceMethod(QueryTableClass, "getCurrentRow", new Class[] {}));
        store(orig);
        // Rows are 0-based here: startrow 3 starts at row 2.
        if (tag.getAttrNode("STARTROW") != null) {
            cast(tag.getAttrNode("STARTROW"), intClass);
            iconst(1);
            sub(intClass);
        } else {
            iconst(0);
        }
        store(row);
        load(q);
        invoke(getInstanceMethod(QueryTableClass, "getRecordCount", new Class[] {}));
        // end is exclusive: min(recordCount, endrow), then min with row + maxrows. With 10 rows,
        // startrow 3 and maxrows 4, row starts at 2 and end is 6, so rows 3 to 6 run.
        if (tag.getAttrNode("ENDROW") != null) {
            cast(tag.getAttrNode("ENDROW"), intClass);
            invoke(min);
        }
        if (tag.getAttrNode("MAXROWS") != null) {
            load(row);
            cast(tag.getAttrNode("MAXROWS"), intClass);
            add(intClass);
            invoke(min);
        }
        store(end);
        Object test = load(row);
        load(end);
        // A start at or past end runs no pass.
        Object exit = branch(org.apache.bcel.Const.IF_ICMPGE);
        load(q);
        load(row);
        invokeVoid(getInstanceMethod(QueryTableClass, "setCurrentRow", new Class[] {intClass}));
        List breaks = new ArrayList();
        Object placeholder = label();
        loops.push(new Object[] {breaks, placeholder});
        // While the body is emitted, bare column names and q.column read this query.
        queryLoops.push(query);
        body(tag);
        queryLoops.pop();
        loops.pop();
        retarget(placeholder, load(row));
        iconst(1);
        add(intClass);
        store(row);
        jmp(test);
        // Both the exit test and every break land here, so the cursor goes back to where it was.
        Object done = load(q);
        load(orig);
        invokeVoid(getInstanceMethod(QueryTableClass, "setCurrentRow", new Class[] {intClass}));
        setTarget(exit, done);
        for (Object b : breaks) {
            setTarget(b, done);
        }
        return label;
    }

    /**
     * Runs the body once per element: kind 1 the elements of an array, 2 the keys of a struct,
     * 0 (for-in) keys of a struct, rows of a query and elements of anything else.
     */
    private Object iterate(ExprNode var, ExprNode collection, int kind, Node body) {
        Object label;
        if (kind == 1) {
            label = cast(collection, ObjectClass);
            invoke(getStaticMethod(CastClass, "_List", new Class[] {ObjectClass}));
        } else if (kind == 2) {
            label = cast(collection, ObjectClass);
            invoke(getStaticMethod(CastClass, "_Map", new Class[] {ObjectClass}));
            invoke(getInstanceMethod(MapClass, "keySet", new Class[] {}));
        } else {
            label = cast(collection, ObjectClass);
            // instanceOf consumes the reference, so the reference is duplicated first.
            dup(ObjectClass);
            instanceOf(MapClass);
            Object notMap = ifeq(null);
            cast(ObjectClass, MapClass);
            invoke(getInstanceMethod(MapClass, "keySet", new Class[] {}));
            Object done = jmp(null);
            // A non-Map goes to _ForInList, whose result joins the Map path at done.
            setTarget(notMap, invoke(getStaticMethod(CastClass, "_ForInList", new Class[] {ObjectClass})));
            setTarget(done, label());
        }
        iterateOver(var, body);
        return label;
    }

    /** The Collection on the stack is walked with its iterator, each element assigned to var. */
    private void iterateOver(ExprNode var, Node body) {
        int n = loopCounter++;
        Object it = createLocal(java.util.Iterator.class, "__iterator" + n);
        Object item = createLocal(ObjectClass, "__item" + n);
        // The value on the stack must be a java.util.Collection.
        invoke(getInstanceMethod(java.util.Collection.class, "iterator", new Class[] {}));
        store(it);
        // test is also the continue target, so a continue moves on to the next element.
        Object test = load(it);
        invoke(getInstanceMethod(java.util.Iterator.class, "hasNext", new Class[] {}));
        Object exit = ifeq(null);
        load(it);
        invoke(getInstanceMethod(java.util.Iterator.class, "next", new Class[] {}));
        store(item);
        // The element is assigned before the body runs, and the loop variable keeps the last
        // element assigned after the loop.
        LocalVariableReference value = new LocalVariableReference(body, "__item" + n);
        value.setType(ObjectClass);
        assignStatement(var, value);
        List breaks = new ArrayList();
        loops.push(new Object[] {breaks, test});
        body(body);
        loops.pop();
        jmp(test);
        Object end = label();
        setTarget(exit, end);
        for (Object b : breaks) {
            setTarget(b, end);
        }
    }

    /** init; while (condition) { body; step } with break and continue. */
    private Object loop(Node init, ExprNode condition, Node step, Node body) {
        // The statement starts at init when there is one, and otherwise at the test.
        Object label = init != null ? assignment(init) : null;
        Object test = label();
        if (label == null) {
            label = test;
        }
        Object exit = null;
        // Without a condition, no test is emitted and the loop ends only by a jump out.
        if (condition != null) {
            cast(condition, booleanClass);
            exit = ifeq(null);
        }
        List breaks = new ArrayList();
        // continue jumps to this placeholder, which is retargeted below to next, the start of the
        // step.
        Object placeholder = label();
        loops.push(new Object[] {breaks, placeholder});
        body(body);
        loops.pop();
        // The start of the step, or of the back jump when there is no step.
        Object next = label();
        if (step != null) {
            assignment(step);
        }
        jmp(test);
        Object end = label();
        if (exit != null) {
            setTarget(exit, end);
        }
        for (Object b : breaks) {
            setTarget(b, end);
        }
        retarget(placeholder, next);
        return label;
    }

    /** Points the jumps at a placeholder label to another label. */
    private void retarget(Object from, Object to) {
        org.apache.bcel.generic.InstructionHandle h = (org.apache.bcel.generic.InstructionHandle) from;
        // Every instruction aiming at from, as BCEL tracks it, is pointed at to; the placeholder
        // itself stays in the code.
        org.apache.bcel.generic.InstructionTargeter[] targeters = h.getTargeters();
        for (int i = 0; targeters != null && i < targeters.length; i++) {
            targeters[i].updateTarget(h, (org.apache.bcel.generic.InstructionHandle) to);
        }
    }

    private Object branch(short opcode) {
        // The target is null, to be set later with setTarget.
        return loadInstruction(org.apache.bcel.generic.InstructionFactory.createBranchInstruction(opcode, null));
    }

    /** cfimport of tag libraries; nothing to set up for the tags this translator handles. */
    void declareImports() {
    }

    /** A static field with the time the source was last changed, for the class loader's checks. */
    void setSourceModified(long time) {
        Object field = createField(long.class, "sourceLastModified", ACC_PUBLIC | ACC_STATIC | ACC_FINAL);
        // setMethod switches emission to the static initializer and back, so the field is set when
        // the class initializes.
        String old = setMethod("<clinit>");
        aconst(Long.valueOf(time));
        putstatic(field);
        setMethod(old);
    }

    /** The attributes as alternating names and value nodes. */
    ArrayList beginAttrMetadata(ASTexprlist attrList) {
        ArrayList data = new ArrayList();
        // A null list gives an empty result. Otherwise the result holds name, value node, name,
        // value node, in attribute order.
        for (int i = 0; attrList != null && i < attrList.jjtGetNumChildren(); i++) {
            ASTtagAttribute attr = (ASTtagAttribute) attrList.jjtGetChild(i);
            data.add(attr.getName());
            data.add(attr.getValueNode());
        }
        return data;
    }

    /** A public get&lt;name&gt;() returning the attribute's value as a String, when it is given. */
    void attrGetter(Map attrMap, String name) {
        ExprNode value = (ExprNode) attrMap.get(name);
        if (value == null) {
            return;
        }
        // The method name is "get" plus the name exactly as it appears as the map's key.
        implementMethod("get" + name, ACC_PUBLIC, StringClass, new Class[] {}, new String[] {});
        // implementMethod made the getter current, so pageVar must point at the getter's this
        // before the value is emitted. pageVar stays pointed there afterwards.
        pageVar = findLocal("this");
        cast(value, StringClass);
        areturn();
    }
}
