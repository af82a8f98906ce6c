/*
 * Turns a parsed cfclient block into JavaScript text by recursive descent. script wraps the output
 * in a script element; statement writes one CFML statement per line; block adds braces and
 * indentation; expr and call render expressions; quote escapes every string literal. The
 * parameters field is the only state that changes during a walk: a function definition sets it for
 * its body and restores it afterwards. A cf_ custom tag reads, parses and assembles a sibling
 * template and inlines it as an immediately called function. Whole components, compile and
 * translateIfChanged always throw ParseException, and so does any construct that has no mapping.
 */
package coldfusion.compiler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;

/**
 * The client-script pass of a translation (cfclient code that runs in the browser). A page's
 * cfclient block is written out as JavaScript (script), statement by statement, a client custom
 * tag in it as a function; whole client components and the client build are not translated and
 * end in a ParseException.
 */
public class JSAssembler implements cfml40TreeConstants {
    /**
     * Supplies the page file for error messages, and the folder, base class and application for
     * custom-tag templates, so customTag needs it set first.
     */
    NeoTranslationContext tc;
    /**
     * Set only by the two-argument setTranslationContext; processSourcelessComponent passes it to
     * unsupported.
     */
    ASTstart start;
    boolean isCFC;
    final AsyncProcessor asyncProcessor = new AsyncProcessor();
    /** The parameters of the function being written, which arguments.x names. */
    private List<String> parameters;

    /** Async function state gathered while a page body is assembled. */
    static final class AsyncProcessor {
        private final java.util.List<String> asyncFunctions = new java.util.ArrayList<String>();

        void clearAsync() {
            asyncFunctions.clear();
        }
    }

    void setTranslationContext(NeoTranslationContext tc) {
        this.tc = tc;
    }

    void setTranslationContext(NeoTranslationContext tc, ASTstart start) {
        this.tc = tc;
        this.start = start;
    }

    void setCFC(boolean isCFC) {
        this.isCFC = isCFC;
    }

    /**
     * The component, sourceless component and compile entry points all end in the generic
     * ParseException from unsupported.
     */
    void processComponent(ASTstart start) {
        throw unsupported(start);
    }

    void processSourcelessComponent() {
        throw unsupported(start);
    }

    Object compile(ASTstart start) {
        throw unsupported(start);
    }

    /**
     * The node is not read, and the message is the same for every case. The page file is attached
     * only when a translation context has been set.
     */
    private ParseException unsupported(Node n) {
        ParseException pex = new ParseException(null, "cfclient code cannot be translated to client script.");
        if (tc != null) {
            pex._setPageFile(tc.getPageFile());
        }
        return pex;
    }

    /** The cfclient block as a script element. */
    String script(Node cfclient) {
        StringBuilder js = new StringBuilder("<script type=\"text/javascript\">\n");
        statements(cfclient, js, "");
        return js.append("</script>").toString();
    }

    private void statements(Node parent, StringBuilder js, String indent) {
        for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
            statement(parent.jjtGetChild(i), js, indent);
        }
    }

    /**
     * The opening brace goes on the caller's current line and the closing brace at indent, with no
     * newline, so the caller can append else, catch or finally right after it. A BLOCK or CFELSE
     * node contributes its children, while any other node is itself the single statement inside
     * the braces.
     */
    private void block(Node n, StringBuilder js, String indent) {
        js.append("{\n");
        if (n.id == JJTBLOCK || n.id == JJTCFELSE) {
            statements(n, js, indent + "  ");
        } else {
            statement(n, js, indent + "  ");
        }
        js.append(indent).append("}");
    }

    /**
     * Dispatches on the node id and writes one whole statement at the given indent, ending with a
     * newline. Any id without a case ends in a ParseException naming its line.
     */
    private void statement(Node n, StringBuilder js, String indent) {
        switch (n.id) {
            case JJTPCDATA: {
                String text = ((ASTpcdata) n).buffer.toString();
                // Whitespace-only text between tags is dropped; other text is written through
                // document.write as a quoted literal.
                if (text.trim().length() > 0) {
                    js.append(indent).append("document.write(").append(quote(text)).append(");\n");
                }
                return;
            }
            case JJTCFSCRIPT:
            case JJTCFOUTPUT:
                // These tags only group statements, so their children are written at the same
                // indent with no braces.
                statements(n, js, indent);
                return;
            case JJTBLOCK:
                js.append(indent);
                block(n, js, indent);
                js.append("\n");
                return;
            case JJTEVALCFOUTPUT:
                js.append(indent).append("document.write(").append(expr(n.jjtGetChild(0))).append(");\n");
                return;
            case JJTCFSET:
            case JJTCFSCRIPTSTATEMENT:
                // A statement with no LVAL, such as a bare call, becomes just its expression.
                js.append(indent).append(assignment(n)).append(";\n");
                return;
            case JJTVARIABLEDEFINITION: {
                ASTvariableDefinition def = (ASTvariableDefinition) n;
                js.append(indent).append("var ").append(def.variableNameToken.image);
                if (def.initializer != null) {
                    js.append(" = ").append(expr(def.initializer));
                }
                js.append(";\n");
                return;
            }
            case JJTCFIF: {
                js.append(indent).append("if (").append(expr(n.getNamedAttribute("CONDITION"))).append(") ");
                // The tag's children become a synthetic BLOCK that shares the same children list.
                // When the only child is already a BLOCK, that child is used directly, which
                // avoids doubled braces.
                ASTcftag then = new ASTcftag(JJTBLOCK, "BLOCK");
                then.children = n.children;
                block(n.jjtGetNumChildren() == 1 && n.jjtGetChild(0).id == JJTBLOCK ? n.jjtGetChild(0) : then, js, indent);
                Node elsePart = n.getNamedAttribute("ELSE");
                if (elsePart != null) {
                    js.append(" else ");
                    if (elsePart.id == JJTCFIF) {
                        // An else-if is rendered into a scratch buffer and then stripped of its
                        // leading indent and trailing newline, so it reads as } else if (...) { on
                        // one line. With indent "  ", the text "  if (x) {...}\n" becomes "if (x)
                        // {...}".
                        StringBuilder inner = new StringBuilder();
                        statement(elsePart, inner, indent);
                        js.append(inner.substring(indent.length(), inner.length() - 1));
                    } else {
                        block(elsePart, js, indent);
                    }
                }
                js.append("\n");
                return;
            }
            case JJTCFWHILE:
                js.append(indent).append("while (").append(expr(n.getNamedAttribute("CONDITION"))).append(") ");
                block(n.jjtGetChild(0), js, indent);
                js.append("\n");
                return;
            case JJTCFFOR: {
                Node init = n.getNamedAttribute("INIT");
                Node cond = n.getNamedAttribute("CONDITION");
                Node step = n.getNamedAttribute("STEP");
                // A missing INIT, CONDITION or STEP leaves its slot empty, so a loop with none of
                // them becomes for (; ; ).
                js.append(indent).append("for (").append(init != null ? assignment(init) : "").append("; ")
                        .append(cond != null ? expr(cond) : "").append("; ").append(step != null ? assignment(step) : "").append(") ");
                block(n.jjtGetChild(0), js, indent);
                js.append("\n");
                return;
            }
            case JJTCFFORIN: {
                // CFML walks the elements of an array and the keys of a struct
                String collection = expr(n.getNamedAttribute("COLLECTION"));
                // The collection's expression text appears three times, so it runs once for the
                // test and once more for the chosen branch. An array yields its elements; anything
                // else yields its keys.
                js.append(indent).append("for (var ").append(expr(n.getNamedAttribute("INDEXVAR"))).append(" of (Array.isArray(")
                        .append(collection).append(") ? ").append(collection).append(" : Object.keys(").append(collection).append("))) ");
                block(n.jjtGetChild(0), js, indent);
                js.append("\n");
                return;
            }
            case JJTCFLOOP: {
                TagNode tag = (TagNode) n;
                String var = expr(tag.getNamedAttribute("INDEXVAR"));
                // FROM, TO and INDEXVAR are required. expr returns null for a missing INDEXVAR,
                // which is why var is checked for null.
                if (tag.getAttrNode("FROM") == null || tag.getAttrNode("TO") == null || var == null) {
                    throw untranslatable(n);
                }
                // Without STEP the step is the literal 1. A literal step keeps its sign in the
                // text: step -2 with TO 1 gives the test i >= 1, and step 1 gives i <= TO. A step
                // that number() wrapped in Number() gets the run-time direction test instead.
                String step = tag.getAttrNode("STEP") != null ? number(tag.getAttrNode("STEP")) : "1", to = number(tag.getAttrNode("TO"));
                // a step known only at run time picks the direction there
                js.append(indent).append("for (var ").append(var).append(" = ").append(number(tag.getAttrNode("FROM"))).append("; ")
                        .append(step.startsWith("Number(") ? "(" + step + " < 0 ? " + var + " >= " + to + " : " + var + " <= " + to + ")"
                                : (step.startsWith("-") ? var + " >= " : var + " <= ") + to).append("; ")
                        .append(var).append(" += ").append(step).append(") ");
                // The loop tag's children form the body through a synthetic BLOCK that shares the
                // same children list.
                ASTcftag body = new ASTcftag(JJTBLOCK, "BLOCK");
                body.children = n.children;
                block(body, js, indent);
                js.append("\n");
                return;
            }
            case JJTCFBREAK:
                js.append(indent).append("break;\n");
                return;
            case JJTCFCONTINUE:
                js.append(indent).append("continue;\n");
                return;
            case JJTCFRETURN:
                // A return with no child expression is written as a bare return.
                js.append(indent).append("return").append(n.jjtGetNumChildren() > 0 ? " " + expr(n.jjtGetChild(0)) : "").append(";\n");
                return;
            case JJTCFARGUMENT:
                // Argument tags produce nothing, because the function header is already built from
                // getParameterNames.
                return;
            case JJTFUNCTIONDEFINITION: {
                ASTfunctionDefinition f = (ASTfunctionDefinition) n;
                js.append(indent).append("function ").append(f.getUserName()).append("(")
                        .append(String.join(", ", f.getParameterNames())).append(") ");
                ASTcftag body = new ASTcftag(JJTBLOCK, "BLOCK");
                body.children = f.children;
                // The enclosing function's parameters are saved and restored after the body. A
                // nested definition therefore resolves arguments.x to its own names, and the outer
                // names apply again afterwards.
                List<String> outer = parameters;
                parameters = f.getParameterNames();
                block(body, js, indent);
                parameters = outer;
                js.append("\n");
                return;
            }
            case JJTCFTRY: {
                ASTcftry t = (ASTcftry) n;
                js.append(indent).append("try ");
                ASTcftag body = new ASTcftag(JJTBLOCK, "BLOCK");
                body.children = t.children;
                block(body, js, indent);
                // JavaScript takes one catch clause, so only the first cfcatch is written. Its
                // variable is variableName, or cfcatch when none is given, and further catch
                // blocks are not emitted.
                if (!t.catchBlocks.isEmpty()) {
                    ASTcfcatch c = (ASTcfcatch) t.catchBlocks.elementAt(0);
                    js.append(" catch (").append(c.variableName != null ? c.variableName : "cfcatch").append(") ");
                    ASTcftag handler = new ASTcftag(JJTBLOCK, "BLOCK");
                    handler.children = c.children;
                    block(handler, js, indent);
                }
                if (t.finallyStmt != null) {
                    js.append(" finally ");
                    ASTcftag f = new ASTcftag(JJTBLOCK, "BLOCK");
                    f.children = t.finallyStmt.children;
                    block(f, js, indent);
                }
                js.append("\n");
                return;
            }
            case JJTCFTAG:
                // Only tag names that begin with CF_ are custom tags; any other generic tag falls
                // through to default and is rejected.
                if (((TagNode) n).getTagName().startsWith("CF_")) {
                    customTag((TagNode) n, js, indent);
                    return;
                }
                // other tags are not translated
            default:
                throw untranslatable(n);
        }
    }

    /**
     * A client custom tag (cf_name): name.cfm beside the page, translated as a client custom tag,
     * runs as a function of its attributes (keys in upper case, as the tag reads them).
     */
    private void customTag(TagNode tag, StringBuilder js, String indent) {
        // The template name drops the three-character CF_ prefix and is lowercased, so <cf_Menu>
        // reads menu.cfm from the page's own folder.
        File file = new File(tc.getPageFile().getParentFile(), tag.getTagName().substring(3).toLowerCase(Locale.ENGLISH) + ".cfm");
        // A new context for that file shares the page's base class and application and is marked
        // as a client custom tag before parsing.
        NeoTranslationContext tagContext = new NeoTranslationContext(file, file.getPath(), NeoTranslator.className(file),
                tc.getBaseClass(), tc.getApplication());
        tagContext.getJSTranslationContext().setClientCustomTag(true);
        ASTcftag body = new ASTcftag(JJTBLOCK, "BLOCK");
        try {
            String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // The template is parsed, optimized bottom-up with TemplateOptimizer and assembled.
            // The children of the returned ReferencedNode become the function body.
            body.children = ((Node) new TemplateAssembler().assemble((ASTstart) Treewalker.postorder(
                    new cfml40(source, tagContext).start(), new TemplateOptimizer()), tagContext)
                    .get("ReferencedNode")).children;
        } catch (IOException e) {
            // Any read failure, a missing file included, is reported as the tag having no
            // template, with the tag's name and line.
            throw new ParseException(tag.getStartToken(), "The custom tag " + tag.getTagName().toLowerCase(Locale.ENGLISH)
                    + " on line " + tag.getLine() + " has no template " + file.getName() + ".");
        }
        List<String> attributes = new ArrayList<String>();
        // Attributes keep their written order. Each key is quoted as stored in attrOrder and each
        // value is rendered by expr, giving for example {"TITLE": "Home"}.
        for (String name : tag.attrOrder) {
            attributes.add(quote(name) + ": " + expr(tag.getAttrNode(name)));
        }
        // The body runs inside an immediately called function whose one parameter, attributes,
        // receives the object literal built above.
        js.append(indent).append("(function(attributes) ");
        block(body, js, indent);
        js.append(")({").append(String.join(", ", attributes)).append("});\n");
    }

    /**
     * Returns the text "lval = rval" without a semicolon, so it serves both as a statement and
     * inside a for header.
     */
    private String assignment(Node stmt) {
        Node lval = stmt.getNamedAttribute("LVAL");
        String rval = expr(stmt.getNamedAttribute("RVAL"));
        return lval != null ? expr(lval) + " = " + rval : rval;
    }

    /**
     * Parallel to JS_OPERATORS by index. Entries from index 7 on are the comparisons that expr
     * treats specially, so both arrays must stay aligned with the comparisons at the end.
     */
    private static final int[] OPERATORS = {JJTADD, JJTSUB, JJTMUL, JJTDIV, JJTMOD, JJTAND, JJTOR, JJTLT, JJTLTE, JJTGT, JJTGTE,
            JJTEQ, JJTNEQ, JJTLTSYM, JJTLTESYM, JJTGTSYM, JJTGTESYM, JJTEQSYM, JJTNEQSYM};
    private static final String[] JS_OPERATORS = {"+", "-", "*", "/", "%", "&&", "||", "<", "<=", ">", ">=", "==", "!=", "<", "<=",
            ">", ">=", "==", "!="};

    /** A loop bound as a number: a literal's digits ("3" as 3), any other value through Number(). */
    private String number(Node n) {
        while (n instanceof ValueReference) {
            n = n.jjtGetChild(0);
        }
        // Only a literal's first token is inspected; any other node leaves value null.
        Object value = n.id == JJTLITERAL ? ((ASTliteral) n).tokens.get(0) : null;
        try {
            // A Double is printed as is, and a String is parsed, so "3" gives 3 and "2.5" gives
            // 2.5. A null value, a non-string token or unparseable text throws, and the catch
            // falls back to a run-time Number() conversion.
            return value instanceof Double ? expr(n) : expr(new ASTliteral(Double.valueOf((String) value)));
        } catch (RuntimeException notANumberLiteral) {
            return "Number(" + expr(n) + ")";
        }
    }

    /**
     * True only for a literal whose first token is a Double, after ValueReference layers are
     * unwrapped; a quoted "5" does not count.
     */
    private static boolean isNumber(Node n) {
        while (n instanceof ValueReference) {
            n = n.jjtGetChild(0);
        }
        return n.id == JJTLITERAL && ((ASTliteral) n).tokens.get(0) instanceof Double;
    }

    /** An expression in script. */
    private String expr(Node n) {
        // A null node gives null, which callers such as the CFLOOP case test for.
        if (n == null) {
            return null;
        }
        if (n instanceof ValueReference) {
            return expr(n.jjtGetChild(0));
        }
        switch (n.id) {
            case JJTLITERAL: {
                Object value = ((ASTliteral) n).tokens.get(0);
                // A literal may wrap another node, which is rendered in its place.
                if (value instanceof Node) {
                    return expr((Node) value);
                }
                if (value instanceof Double) {
                    double d = (Double) value;
                    // Whole finite values print without a fraction, so 3.0 becomes 3 and 2.5 stays
                    // 2.5. Infinities keep the String.valueOf form, because the long cast cannot
                    // hold them.
                    return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
                }
                // Booleans print bare; every other value becomes a quoted string.
                return value instanceof Boolean ? value.toString() : quote(String.valueOf(value));
            }
            case JJTCAST:
                return expr(n.jjtGetChild(0));
            case JJTCONCAT: {
                List<String> parts = new ArrayList<String>();
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    // Each part is forced to a string, so CFML & joins numbers as text: 1 & 2
                    // gives "12".
                    parts.add("String(" + expr(n.jjtGetChild(i)) + ")");
                }
                return "(" + String.join(" + ", parts) + ")";
            }
            case JJTNOT:
                return "!(" + expr(n.jjtGetChild(0)) + ")";
            case JJTNEG:
                return "-(" + expr(n.jjtGetChild(0)) + ")";
            case JJTPOW:
                return "Math.pow(" + expr(n.jjtGetChild(0)) + ", " + expr(n.jjtGetChild(1)) + ")";
            case JJTIDIV:
                // Integer division truncates toward zero: 7 \ 2 gives 3, and -7 \ 2 gives -3.
                return "Math.trunc(" + expr(n.jjtGetChild(0)) + " / " + expr(n.jjtGetChild(1)) + ")";
            case JJTCONTAINS:
            case JJTNOTCONTAINS:
                // Containment is a case-insensitive substring test on both sides converted to
                // strings; NOT CONTAINS negates it.
                return (n.id == JJTNOTCONTAINS ? "!" : "") + "(String(" + expr(n.jjtGetChild(0)) + ").toLowerCase().indexOf(String("
                        + expr(n.jjtGetChild(1)) + ").toLowerCase()) >= 0)";
            case JJTPREINCR:
            case JJTPREDECR:
                return (n.id == JJTPREINCR ? "++" : "--") + expr(n.jjtGetChild(0));
            case JJTPOSTINCR:
            case JJTPOSTDECR:
                return expr(n.jjtGetChild(0)) + (n.id == JJTPOSTINCR ? "++" : "--");
            case JJTTERNARY: {
                // The second child holds both branches: its child 0 is the true branch and its
                // child 1 the false branch.
                Node branches = n.jjtGetChild(1);
                return "(" + expr(n.jjtGetChild(0)) + " ? " + expr(branches.jjtGetChild(0)) + " : " + expr(branches.jjtGetChild(1)) + ")";
            }
            case JJTARRAYINITIALIZER: {
                List<String> items = new ArrayList<String>();
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    items.add(expr(n.jjtGetChild(i)));
                }
                return "[" + String.join(", ", items) + "]";
            }
            case JJTSTRUCTINITIALIZER: {
                List<String> items = new ArrayList<String>();
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    // Keys are taken from the initializer's key tokens by position and quoted, so
                    // {a: 1} becomes {"a": 1}.
                    items.add(quote(((ASTStructInitializer) n).keys.get(i).image) + ": " + expr(n.jjtGetChild(i)));
                }
                return "{" + String.join(", ", items) + "}";
            }
            case VariableReference.VARIABLE_REFERENCE:
                return ((ASTsimpleVariableReference) n).getVariableName();
            case VariableReference.STRUCT_REFERENCE: {
                String stem = expr(((VariableReference) n).getStem());
                List<String> keys = new ArrayList<String>(java.util.Arrays.asList(((ASTstructureReference) n).getStructureKeys()));
                // Outside any function, parameters is null and arguments.x is left as written.
                if (stem.equalsIgnoreCase("arguments") && parameters != null) {
                    // arguments.x is the function's parameter x (CFML names match without case)
                    for (String p : parameters) {
                        // The match ignores case but uses the parameter's own spelling: with
                        // parameter userId, arguments.USERID.name becomes userId.name.
                        if (p.equalsIgnoreCase(keys.get(0))) {
                            stem = p;
                            keys.remove(0);
                            break;
                        }
                    }
                }
                return keys.isEmpty() ? stem : stem + "." + String.join(".", keys);
            }
            case VariableReference.ARRAY_REFERENCE: {
                // CFML counts array elements from 1; a string index is a struct key, and so is a
                // variable's value when the stem is not an array
                ASTarrayReference a = (ASTarrayReference) n;
                String index = expr(a.getIndex(0)), stem = expr(a.getStem());
                // A non-literal index is resolved at run time as stem[Array.isArray(stem) ? i - 1
                // : i]. A string literal stays a key, as in a["k"], and any other literal shifts
                // down by one, so a[1] becomes a[1 - 1].
                if (!(a.getIndex(0) instanceof ASTliteral)) {
                    return stem + "[Array.isArray(" + stem + ") ? " + index + " - 1 : " + index + "]";
                }
                return stem + "[" + (((ASTliteral) a.getIndex(0)).tokens.get(0) instanceof String ? index : index + " - 1") + "]";
            }
            case VariableReference.RUNTIME_CALL:
                return call((ASTruntimeCall) n);
            default:
                for (int i = 0; i < OPERATORS.length; i++) {
                    if (n.id == OPERATORS[i]) {
                        String l = expr(n.jjtGetChild(0)), r = expr(n.jjtGetChild(1)), op = JS_OPERATORS[i];
                        if (n.id == JJTADD) { // CFML adds numbers, whatever the operands' types
                            return "(Number(" + l + ") + Number(" + r + "))";
                        }
                        // Index 7 onward are the comparisons, and a numeric literal on either side
                        // keeps the plain operator. Otherwise the arrow function compares
                        // lowercased strings when either value is non-numeric or blank, since
                        // blank would coerce to 0, and compares numbers in all other cases. So
                        // "abc" == "ABC" is true, and "10" > "9" compares 10 > 9.
                        if (i >= 7 && !isNumber(n.jjtGetChild(0)) && !isNumber(n.jjtGetChild(1))) {
                            // CFML compares numbers as numbers and other values as strings without case
                            return "((a, b) => isNaN(a) || isNaN(b) || String(a).trim() === \"\" || String(b).trim() === \"\" ? String(a).toLowerCase() "
                                    + op + " String(b).toLowerCase() : Number(a) "
                                    + op + " Number(b))(" + l + ", " + r + ")";
                        }
                        // Arithmetic and logical operators, and comparisons with a numeric literal
                        // side, pass through in parentheses that keep the tree's grouping.
                        return "(" + l + " " + op + " " + r + ")";
                    }
                }
                // Any other node id has no script form.
                throw untranslatable(n);
        }
    }

    /** A call: the functions of the page named in script terms, others as they are called. */
    private String call(ASTruntimeCall call) {
        List<String> args = new ArrayList<String>();
        for (int i = 0; i < call.arguments.jjtGetNumChildren(); i++) {
            args.add(expr(call.arguments.jjtGetChild(i)));
        }
        String a = String.join(", ", args);
        // A call on a stem, such as obj.f(x), is written as a method call with its name unchanged.
        if (!call.hasSimpleReference()) {
            return expr(call.getStem()) + "." + call.getFunctionName() + "(" + a + ")";
        }
        // Built-in names match without case and map to script equivalents: ArrayLen(a) gives
        // (a).length, and ArrayAppend(a, x) gives (a).push(x). Any other name keeps its spelling.
        switch (call.getFunctionName().toLowerCase()) {
            case "writeoutput":
                return "document.write(" + a + ")";
            case "arraylen":
                return "(" + a + ").length";
            case "len":
                return "String(" + a + ").length";
            case "arrayappend":
                return "(" + args.get(0) + ").push(" + args.get(1) + ")";
            case "ucase":
                return "String(" + a + ").toUpperCase()";
            case "lcase":
                return "String(" + a + ").toLowerCase()";
            default:
                return call.getFunctionName() + "(" + a + ")";
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '<') {
                // no "</script>" inside the script element
                sb.append("\\u003c");
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private ParseException untranslatable(Node n) {
        // Built from the node's start token and line, unlike unsupported, so the message points at
        // the construct itself.
        return new ParseException(n.getStartToken(), "The construct on line " + n.getLine() + " cannot be translated to client script.");
    }

    /** Translates a file that a cfclient tag depends on when it changed; a server page has none. */
    public static void translateIfChanged(String file, ServletContext application) {
        // Always throws; the file name goes into the message and application is not read.
        throw new ParseException(null, "cfclient code in " + file + " cannot be translated to client script.");
    }
}
