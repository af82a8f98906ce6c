/*
 * A hand-written recursive-descent parser over the whole template string. parseBody walks template
 * text, turning each run of text into a pcdata node and passing each <cf tag to parseTag. parseTag
 * reads the tag's attributes and recurses into parseBody for its body until the matching end tag.
 * Expressions and cfscript go to the inner ExprParser, which runs an UndottedCFMLLexer over a
 * slice of the same source so that tokens carry real lines and columns. pos is the shared template
 * cursor; currentFunction, withinCFClient and generatedFunctions are set around nested bodies.
 * Functions, closures and properties go into the translation context's tables when one is given.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The CFML parser: template text, tags (cfset, cfoutput, cfif/cfelseif/cfelse, cfloop,
 * cfscript, cfbreak, cfreturn, cfabort and other tags by name), #expression# output and
 * cfscript statements. It builds the syntax tree that TemplateOptimizer and TemplateAssembler
 * work on. Errors are ParseExceptions placed on the line and column of the offending token.
 */
public class cfml40 extends CFMLParserBase implements cfml40TreeConstants {
    /**
     * The whole template text; every offset below is an index into it.
     */
    private final String src;
    /**
     * Template-level cursor. The template methods advance it directly; after an expression it is
     * set from ExprParser's tokPos or lexer.pos, so that it points just past what was consumed.
     */
    private int pos;
    private final int[] lineStarts;
    /** The function whose body is being parsed, for var declarations. */
    private ASTfunctionDefinition currentFunction;
    /** The functions made of tag bodies so far (cfthread). */
    private int generatedFunctions;

    public cfml40(String source, NeoTranslationContext tc) {
        this.src = source;
        this.translationContext = tc;
        // The table is built once, so lineOf can binary-search it instead of counting newlines for
        // every token.
        List<Integer> starts = new ArrayList<Integer>();
        starts.add(0);
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == '\n') {
                starts.add(i + 1);
            }
        }
        lineStarts = new int[starts.size()];
        for (int i = 0; i < lineStarts.length; i++) {
            lineStarts[i] = starts.get(i);
        }
    }

    /** Parses the whole template. */
    public ASTstart start() throws ParseException {
        // Parsing takes one of two paths. A file whose first word is component or interface is
        // read entirely as script; any other file is read as template text and tags.
        ASTstart root = new ASTstart(JJTSTART);
        root.setParser(this);
        root.setStartToken(tokenAt(0, ""));
        if (scriptComponent(root)) {
            return root;
        }
        // Top-level text is not in output mode, so a '#' there stays plain text. A stray closing
        // tag, or a cfelse or cfelseif outside any cfif, stops the body early and is reported
        // here.
        String end = parseBody(root, false);
        if (end != null) {
            throw new ParseException(tokenAt(pos, end), "Unexpected closing tag </" + end.substring(1) + "> on line " + lineOf(pos) + ".");
        }
        return root;
    }

    /** Parses the whole source as one expression (Evaluate and its relatives). */
    ExprNode expressionOnly() {
        // Script mode (inTag false) lets <, >, <= and >= act as comparisons. The whole source must
        // form one expression, so trailing tokens are an error.
        ExprParser ep = exprParser(0, src.length(), false);
        ExprNode e = ep.expression();
        if (!ep.atEnd()) {
            throw ep.unexpected();
        }
        return e;
    }

    /** A component written in script: component [name=value ...] { statements }. */
    private boolean scriptComponent(ASTstart root) {
        // Leading whitespace is skipped by hand so that the keyword check sees the first word.
        int p = 0;
        while (p < src.length() && Character.isWhitespace(src.charAt(p))) {
            p++;
        }
        ExprParser ep = exprParser(p, src.length(), false);
        boolean isInterfaceFile = ep.isWord("interface");
        // Any other first word means a tag template; nothing has been consumed, so start falls
        // back to parseBody.
        if (!ep.isWord("component") && !isInterfaceFile) {
            return false;
        }
        Token t = ep.next();
        // The inherited isInterface flag is set from the keyword.
        isInterface = isInterfaceFile;
        // A scratch tag only collects the attributes; componentAttributes then copies them into
        // the root.
        ASTcftag attrs = new ASTcftag(JJTCFTAG, t.image.toUpperCase(Locale.ENGLISH));
        // Everything between the keyword and '{' is attributes. A bare name gets true, and
        // name=expr takes the expression. Names keep the case they were written in, unlike tag
        // attributes, which are upper-cased.
        while (!ep.isOp("{")) {
            // Reaching the end of input before '{' fails here and is reported as an expression
            // that ends too early.
            if (ep.tok.kind != UndottedCFMLLexer.IDENTIFIER) {
                throw ep.unexpected();
            }
            Token name = ep.next();
            ExprNode value = new ASTliteral(Boolean.TRUE);
            if (ep.isOp("=")) {
                ep.next();
                value = ep.expression();
            }
            value.setStartToken(name);
            attrs.addAttribute(name.image, value);
        }
        componentAttributes(root, attrs);
        // Consumes the '{'.
        ep.next();
        while (!ep.isOp("}")) {
            // A file without its closing '}' is reported as a missing end tag on the keyword.
            if (ep.atEnd()) {
                throw missingEnd(t);
            }
            root.addChild(ep.statement());
        }
        return true;
    }

    /** The cfcomponent attributes as the root's attribute list and map. */
    private void componentAttributes(ASTstart root, TagNode attrs) {
        // The list holds the attributes in source order and is parented to the root; populateMap
        // then fills the root's attribute map from it.
        root.attrList = attributeList(attrs);
        root.attrList.jjtSetParent(root);
        root.attrList.populateMap(root.attrMap);
    }

    private ASTexprlist attributeList(TagNode attrs) {
        ASTexprlist list = new ASTexprlist(JJTEXPRLIST);
        list.setParser(this);
        // One ASTtagAttribute is made per recorded name, placed at its value so that errors point
        // to the value. A name recorded twice gives two entries.
        for (String name : attrs.attrOrder) {
            ASTtagAttribute attr = new ASTtagAttribute(name, attrs.getAttrNode(name));
            attr.setStartToken(attrs.getAttrNode(name).startToken);
            list.addChild(attr);
        }
        return list;
    }

    // ---------------------------------------------------------------- positions

    private int lineOf(int p) {
        int lo = 0, hi = lineStarts.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (lineStarts[mid] <= p) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo + 1;
    }

    private Token tokenAt(int p, String image) {
        Token t = new Token(0, image);
        t.beginLine = t.endLine = lineOf(p);
        t.beginColumn = t.endColumn = p - lineStarts[t.beginLine - 1] + 1;
        return t;
    }

    private boolean at(String s) {
        // The match ignores case and is false when the text would run past the end of the source.
        return src.regionMatches(true, pos, s, 0, s.length());
    }

    private static boolean tagNameChar(char c) {
        // Besides letters and digits, '_', ':' and '-' belong to tag and attribute names, so names
        // containing them are read whole.
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-';
    }

    // ---------------------------------------------------------------- template level

    /**
     * Adds the statements up to a closing tag, cfelse or cfelseif (or the end of the source) to
     * parent. Returns the name that stopped it ("/CFIF", "CFELSE", "CFELSEIF") or null at the end.
     */
    private String parseBody(Node parent, boolean inOutput) {
        // text collects a run of plain characters, and textStart remembers where that run began so
        // the pcdata node gets the run's own position.
        StringBuilder text = new StringBuilder();
        int textStart = pos;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // The text before the comment is flushed first, so the comment splits the text into
            // two nodes and leaves nothing of its own in the tree.
            if (c == '<' && at("<!---")) {
                flushText(parent, text, textStart);
                skipComment();
                textStart = pos;
            } else if (c == '<' && at("</cf") && pos + 4 < src.length() && Character.isLetter(src.charAt(pos + 4))) {
                flushText(parent, text, textStart);
                int p = pos + 2;
                int q = p;
                while (q < src.length() && tagNameChar(src.charAt(q))) {
                    q++;
                }
                String name = src.substring(p, q).toUpperCase(Locale.ENGLISH);
                int close = src.indexOf('>', q);
                // If no '>' follows the name anywhere, the error is placed at the '<'.
                if (close < 0) {
                    throw new ParseException(tokenAt(pos, name), "The end tag </" + name + " on line " + lineOf(pos) + " is not closed.");
                }
                pos = close + 1;
                return "/" + name;
            } else if (c == '<' && at("<cf") && pos + 3 < src.length() && (Character.isLetter(src.charAt(pos + 3))
                    || withinCFClient && src.charAt(pos + 3) == '_')) {
                // An opening tag needs a letter after "<cf". Inside a cfclient body "<cf_" also
                // starts a tag; elsewhere this branch leaves it as text.
                flushText(parent, text, textStart);
                // A non-null result is a cfelse or cfelseif. parseTag has left pos on it, and
                // returning the name lets the enclosing parseIf read that tag.
                String stop = parseTag(parent, inOutput);
                if (stop != null) {
                    return stop;
                }
                textStart = pos;
            } else if (c == '#' && inOutput) {
                // In output mode "##" is a literal '#'. Any other '#' starts an expression that
                // must end at the next '#'.
                if (pos + 1 < src.length() && src.charAt(pos + 1) == '#') {
                    // When the buffer is empty, the run begins at this character.
                    if (text.length() == 0) {
                        textStart = pos;
                    }
                    text.append('#');
                    pos += 2;
                } else {
                    flushText(parent, text, textStart);
                    // The expression is read in tag mode, where <, <=, > and >= are not
                    // comparisons, so comparisons inside #...# need the word forms.
                    ExprParser ep = exprParser(pos + 1, src.length(), true);
                    ExprNode e = ep.expression();
                    // closeHash throws unless the expression is followed by '#'; pos then moves
                    // just past that '#'.
                    pos = ep.closeHash() + 1;
                    ASTevalcfoutput out = new ASTevalcfoutput(JJTEVALCFOUTPUT);
                    out.setStartToken(e.getStartToken());
                    out.setParser(this);
                    out.addChild(e);
                    parent.addChild(out);
                    textStart = pos;
                }
            } else {
                if (text.length() == 0) {
                    textStart = pos;
                }
                text.append(c);
                pos++;
            }
        }
        // A null result means the source ended without any stop tag.
        flushText(parent, text, textStart);
        return null;
    }

    private void flushText(Node parent, StringBuilder text, int textStart) {
        // An empty run adds no node, and clearing the buffer lets the next run start fresh.
        if (text.length() > 0) {
            ASTpcdata pcdata = new ASTpcdata(text.toString());
            pcdata.setStartToken(tokenAt(textStart, ""));
            pcdata.setParser(this);
            parent.addChild(pcdata);
            text.setLength(0);
        }
    }

    private void skipComment() {
        // pos starts at "<!---", so depth is 1 after the first step. Comments nest: "<!--- a <!---
        // b ---> c --->" is one comment, and pos ends just after its last "--->".
        int start = pos;
        int depth = 0;
        while (pos < src.length()) {
            if (at("<!---")) {
                depth++;
                pos += 5;
            } else if (at("--->")) {
                depth--;
                pos += 4;
                if (depth == 0) {
                    return;
                }
            } else {
                pos++;
            }
        }
        // An unclosed comment is reported at the line where it began.
        throw new ParseException(tokenAt(start, "<!---"), "The comment starting on line " + lineOf(start) + " is not closed.");
    }

    /** Parses one tag at pos; returns a stop name for cfelse/cfelseif, null otherwise. */
    private String parseTag(Node parent, boolean inOutput) {
        int tagStart = pos;
        // p skips the '<'. The name runs while tagNameChar holds and is upper-cased with the
        // English locale, so "cfIf" becomes CFIF whatever the default locale is.
        int p = pos + 1;
        int q = p;
        while (q < src.length() && tagNameChar(src.charAt(q))) {
            q++;
        }
        String name = src.substring(p, q).toUpperCase(Locale.ENGLISH);
        Token tagToken = tokenAt(tagStart, name);
        pos = q;
        // cfelse and cfelseif are not consumed. pos goes back to the '<' so that parseIf, once
        // parseBody returns, reads the tag from its start.
        if (name.equals("CFELSE") || name.equals("CFELSEIF")) {
            pos = tagStart;
            return name;
        }
        if (name.equals("CFSET")) {
            // The rest of the tag is one statement read in tag mode, so the '>' that closes the
            // tag is not taken as a comparison.
            ExprParser ep = exprParser(pos, src.length(), true);
            // A leading var followed by more source makes a local variable definition; otherwise
            // the statement is an assignment or a call.
            if (ep.isWord("var") && ep.lexer.pos < ep.lexer.end) {
                ASTvariableDefinition def = ep.variableDefinition();
                endOfTag(ep, tagToken);
                parent.addChild(def);
                return null;
            }
            ASTcfscriptStatement set = new ASTcfscriptStatement(JJTCFSET);
            set.setStartToken(tagToken);
            set.setParser(this);
            // assignment stores LVAL and RVAL, or only RVAL when there is no assignment operator;
            // endOfTag then moves pos past the closing '>'.
            ep.assignment(set);
            endOfTag(ep, tagToken);
            parent.addChild(set);
            return null;
        }
        if (name.equals("CFIF")) {
            parent.addChild(parseIf(tagToken, inOutput));
            return null;
        }
        if (name.equals("CFRETURN")) {
            ExprParser ep = exprParser(pos, src.length(), true);
            ASTcftag ret = new ASTcftag(JJTCFRETURN, name);
            ret.setStartToken(tagToken);
            ret.setParser(this);
            // The value is optional: <cfreturn> and <cfreturn/> give a return node with no child.
            if (!ep.isOp(">") && !ep.isOp("/")) {
                ret.addChild(ep.expression());
            }
            endOfTag(ep, tagToken);
            parent.addChild(ret);
            return null;
        }
        if (name.equals("CFFUNCTION")) {
            ASTcffunction function = new ASTcffunction(JJTFUNCTIONDEFINITION);
            function.setStartToken(tagToken);
            function.setParser(this);
            // The NAME attribute must be a constant. The function is named and entered in the
            // page's function table before its body is read.
            boolean selfClosed = parseAttributes(function, tagToken);
            defineFunction(function, constantAttribute(function, "NAME", tagToken), tagToken);
            parent.addChild(function);
            // currentFunction is switched so that var definitions and cfargument tags in the body
            // belong to this function. The finally block restores the outer one even when parsing
            // fails.
            ASTfunctionDefinition outer = currentFunction;
            currentFunction = function;
            try {
                // A self-closed cffunction has no body. Otherwise the body must end with
                // </cffunction>; any other stop, or the end of the source, is a missing end tag.
                if (!selfClosed && !"/CFFUNCTION".equals(parseBody(function, inOutput))) {
                    throw missingEnd(tagToken);
                }
            } finally {
                currentFunction = outer;
            }
            return null;
        }
        if (name.equals("CFARGUMENT")) {
            ASTcfargument argument = new ASTcfargument(JJTCFARGUMENT);
            argument.setStartToken(tagToken);
            argument.setParser(this);
            // Attributes are read before the parent check, so an error inside the tag is reported
            // before the placement error.
            parseAttributes(argument, tagToken);
            // The parent must be the function itself, so a cfargument nested in another tag inside
            // the function is rejected.
            if (!(parent instanceof ASTfunctionDefinition)) {
                throw new ParseException(tagToken, "The cfargument tag on line " + tagToken.beginLine + " must be inside a cffunction.");
            }
            // NAME must be a constant and becomes a parameter of the function; a DEFAULT
            // attribute's expression becomes that parameter's default.
            String argName = constantAttribute(argument, "NAME", tagToken);
            ((ASTfunctionDefinition) parent).addParameter(argName);
            if (argument.getAttrNode("DEFAULT") != null) {
                ((ASTfunctionDefinition) parent).setDefault(argName, argument.getAttrNode("DEFAULT"));
            }
            parent.addChild(argument);
            return null;
        }
        if (name.equals("CFCOMPONENT") || name.equals("CFINTERFACE")) {
            // Only the root may hold these tags, so they cannot sit inside any other tag.
            if (!(parent instanceof ASTstart)) {
                throw new ParseException(tagToken, "The " + name.toLowerCase(Locale.ENGLISH) + " tag on line " + tagToken.beginLine
                        + " must enclose the whole file.");
            }
            isInterface = name.equals("CFINTERFACE");
            ASTcftag attrs = new ASTcftag(JJTCFTAG, name);
            parseAttributes(attrs, tagToken);
            // The attributes go to the root, and the body is parsed into the root itself, up to
            // the matching closing tag.
            componentAttributes((ASTstart) parent, attrs);
            if (!("/" + name).equals(parseBody(parent, inOutput))) {
                throw missingEnd(tagToken);
            }
            return null;
        }
        if (name.equals("CFPROPERTY")) {
            ASTcfproperty property = new ASTcfproperty(JJTCFPROPERTY);
            property.setStartToken(tagToken);
            property.setParser(this);
            parseAttributes(property, tagToken);
            // The attribute list is built in source order and parented to the property node.
            property.attrList = attributeList(property);
            property.attrList.jjtSetParent(property);
            // NAME must be a constant only when a translation context exists; the property is then
            // stored under its upper-cased name.
            if (translationContext != null) {
                translationContext.getPropertyTable().put(constantAttribute(property, "NAME", tagToken).toUpperCase(Locale.ENGLISH), property);
            }
            parent.addChild(property);
            return null;
        }
        if (name.equals("CFTRY")) {
            ASTcftry cftry = new ASTcftry(JJTCFTRY);
            cftry.setStartToken(tagToken);
            cftry.setParser(this);
            // Anything written inside the cftry start tag is skipped up to the first '>'.
            skipToTagEnd(tagToken);
            parent.addChild(cftry);
            // cfcatch and cffinally tags in this body see the cftry as their parent and register
            // themselves with it.
            if (!"/CFTRY".equals(parseBody(cftry, inOutput))) {
                throw missingEnd(tagToken);
            }
            return null;
        }
        if (name.equals("CFCATCH") || name.equals("CFFINALLY")) {
            // The parent must be the cftry directly.
            if (!(parent instanceof ASTcftry)) {
                throw new ParseException(tagToken, "The " + name.toLowerCase(Locale.ENGLISH) + " tag on line " + tagToken.beginLine
                        + " must be inside a cftry.");
            }
            // The part is read with its attributes and body. It is not added as a child; it is
            // passed to registerCatch or registerFinally.
            ASTcftag part = name.equals("CFCATCH") ? new ASTcfcatch(JJTCFCATCH) : new ASTcffinally(JJTCFFINALLY);
            part.setStartToken(tagToken);
            part.setParser(this);
            parseAttributes(part, tagToken);
            if (!("/" + name).equals(parseBody(part, inOutput))) {
                throw missingEnd(tagToken);
            }
            if (part instanceof ASTcfcatch) {
                ((ASTcftry) parent).registerCatch((ASTcfcatch) part);
            } else {
                ((ASTcftry) parent).registerFinally((ASTcffinally) part);
            }
            return null;
        }
        if (name.equals("CFSCRIPT")) {
            // The script body runs to the first "</cfscript", found case-insensitively, so script
            // blocks do not nest.
            skipToTagEnd(tagToken);
            int close = indexOfIgnoreCase("</cfscript", pos);
            if (close < 0) {
                throw missingEnd(tagToken);
            }
            ASTcfscript script = new ASTcfscript(JJTCFSCRIPT);
            script.setStartToken(tagToken);
            script.setParser(this);
            // The lexer is bounded by that closing tag, so statements are read until the slice
            // ends. Reading is in script mode, where symbol comparisons are allowed.
            ExprParser ep = exprParser(pos, close, false);
            while (!ep.atEnd()) {
                script.addChild(ep.statement());
            }
            // pos moves past the '>' of the closing tag.
            int scriptEnd = src.indexOf('>', close);
            if (scriptEnd < 0) {
                throw missingEnd(tagToken);
            }
            pos = scriptEnd + 1;
            parent.addChild(script);
            return null;
        }
        if (name.equals("CFSWITCH")) {
            ASTcfswitch cfswitch = new ASTcfswitch(JJTCFSWITCH);
            cfswitch.setStartToken(tagToken);
            cfswitch.setParser(this);
            parseAttributes(cfswitch, tagToken);
            parent.addChild(cfswitch);
            // The body is parsed like any other and must end with </cfswitch>; its children are
            // filtered afterwards.
            if (!"/CFSWITCH".equals(parseBody(cfswitch, inOutput))) {
                throw missingEnd(tagToken);
            }
            // only the cases count; the text between them is dropped
            List<Node> cases = new ArrayList<Node>();
            for (int i = 0; i < cfswitch.jjtGetNumChildren(); i++) {
                Node c = cfswitch.jjtGetChild(i);
                // Whitespace-only text between cases is dropped, while non-blank text or any other
                // tag is an error at that node. For <cfswitch> x <cfcase ...> the " x " text
                // fails.
                if (c.id == JJTCFCASE || c.id == JJTCFDEFAULTCASE) {
                    cases.add(c);
                } else if (!(c instanceof ASTpcdata) || ((ASTpcdata) c).buffer.toString().trim().length() > 0) {
                    throw new ParseException(c.startToken, "Only cfcase and cfdefaultcase may be inside the cfswitch on line "
                            + tagToken.beginLine + ".");
                }
            }
            // A switch without cases ends up with null children rather than an empty array.
            cfswitch.children = cases.isEmpty() ? null : cases.toArray(new Node[cases.size()]);
            return null;
        }
        // Tags without a branch of their own above get a fixed node id here; every other tag
        // becomes a generic JJTCFTAG.
        int id = name.equals("CFOUTPUT") ? JJTCFOUTPUT : name.equals("CFLOOP") ? JJTCFLOOP
                : name.equals("CFCASE") ? JJTCFCASE : name.equals("CFDEFAULTCASE") ? JJTCFDEFAULTCASE
                : name.equals("CFBREAK") ? JJTCFBREAK : name.equals("CFCONTINUE") ? JJTCFCONTINUE
                : name.equals("CFABORT") ? JJTCFABORT : JJTCFTAG;
        ASTcftag tag = new ASTcftag(id, name);
        tag.setStartToken(tagToken);
        tag.setParser(this);
        boolean selfClosed = parseAttributes(tag, tagToken);
        parent.addChild(tag);
        // ITEM names the loop variable when it is a constant; otherwise INDEX is used. For <cfloop
        // array="#a#" item="x"> the variable is x, and with index="i" it is i.
        String loopVar = tag.getNamedAttribute("ITEM") instanceof ASTliteral ? "ITEM" : "INDEX";
        // Only a constant loop-variable name gets an INDEXVAR reference.
        if (name.equals("CFLOOP") && tag.getNamedAttribute(loopVar) instanceof ASTliteral) {
            // the variable the loop counts in, a reference so that the page declares it
            Token indexToken = Token.copyToken(tagToken);
            indexToken.image = constantAttribute(tag, loopVar, tagToken);
            VariableReference indexVar = VariableReference.createSimpleReference(indexToken, null, this);
            indexVar.jjtSetParent(tag);
            tag.setNamedAttribute("INDEXVAR", indexVar);
        }
        // A quoted constant is parsed again as an expression; a value already given as #expr#
        // stays as it is.
        if (name.equals("CFLOOP") && tag.getNamedAttribute("CONDITION") != null) {
            // the condition attribute is an expression, not text
            tag.setNamedAttribute("CONDITION", attributeExpression(tag, "CONDITION"));
        }
        if ((id == JJTCFLOOP || id == JJTCFOUTPUT) && tag.getNamedAttribute("QUERY") != null) {
            // query="name" names the variable that holds the query (also a parameter or local of a function)
            tag.setNamedAttribute("QUERY", attributeExpression(tag, "QUERY"));
        }
        // This check runs after the tag has been added and its attributes read: cfcase and
        // cfdefaultcase must be direct children of a cfswitch.
        if ((id == JJTCFCASE || id == JJTCFDEFAULTCASE) && !(parent instanceof ASTcfswitch)) {
            throw new ParseException(tagToken, "The " + name.toLowerCase(Locale.ENGLISH) + " tag on line " + tagToken.beginLine
                    + " must be inside a cfswitch.");
        }
        // cfoutput, cfloop, cfcase and cfdefaultcase always take a body unless written with "/>".
        // A generic tag takes one only when hasEndTag finds its closing tag ahead. cfbreak,
        // cfcontinue and cfabort never take a body.
        boolean hasBody = id == JJTCFOUTPUT || id == JJTCFLOOP || id == JJTCFCASE || id == JJTCFDEFAULTCASE
                || id == JJTCFTAG && hasEndTag(name);
        if (hasBody && !selfClosed) {
            Node body = tag;
            // currentFunction and withinCFClient are saved here and restored in finally, so a body
            // that changes them does not affect the tags that follow.
            ASTfunctionDefinition outer = currentFunction;
            boolean outerClient = withinCFClient;
            // the body of cfclient becomes client script: names keep their case
            withinCFClient |= name.equals("CFCLIENT");
            // Only generic tags look up a handler class.
            Class handler = id == JJTCFTAG ? StmtAssembler.tagClass(name) : null;
            if (handler != null && coldfusion.tagext.FunctionGeneratorTag.class.isAssignableFrom(handler)
                    && tag.getNamedAttribute("FUNCTIONNAME") == null) {
                // the body is a function of the page (parameter ATTRIBUTES) that the tag runs, as cfthread
                // does, unless the page names one
                ASTfunctionDefinition function = new ASTfunctionDefinition(JJTFUNCTIONDEFINITION);
                function.setStartToken(tagToken);
                function.setParser(this);
                // The generated name is '_', the tag name and a counter shared with closures, so
                // with no earlier generated function a cfthread body becomes _CFTHREAD1.
                // defineFunction rejects a name that is already taken.
                defineFunction(function, "_" + name + (++generatedFunctions), tagToken);
                function.addParameter("ATTRIBUTES");
                tag.addChild(function);
                // FUNCTIONNAME holds the code-gen name, which is the upper-cased key, and the body
                // is parsed into the function instead of the tag.
                ASTliteral functionName = new ASTliteral(function.getCodeGenName());
                functionName.setStartToken(tagToken);
                tag.addAttribute("FUNCTIONNAME", functionName);
                currentFunction = function;
                body = function;
            }
            try {
                // the SQL of cfquery is written out like cfoutput text
                String end = parseBody(body, inOutput || id == JJTCFOUTPUT || name.equals("CFQUERY"));
                // The body must end with this tag's own closing tag; for a generic tag, hasEndTag
                // has already found it.
                if (!("/" + name).equals(end)) {
                    throw missingEnd(tagToken);
                }
            } finally {
                currentFunction = outer;
                withinCFClient = outerClient;
            }
            // pos is just past the closing '>', so the end token sits on that '>'.
            tag.setEndToken(tokenAt(pos - 1, ">"));
        }
        return null;
    }

    /** The text of an attribute that must be given as a constant. */
    private String constantAttribute(NamedAttributeNode tag, String attr, Token tagToken) {
        // The attribute must be an ASTliteral, and its first token becomes the returned text. The
        // error names the tag by its token's image.
        Node value = tag.getNamedAttribute(attr);
        if (!(value instanceof ASTliteral)) {
            throw new ParseException(tagToken, "The " + tagToken.image.toLowerCase(Locale.ENGLISH) + " tag on line " + tagToken.beginLine
                    + " needs a constant " + attr.toLowerCase(Locale.ENGLISH) + " attribute.");
        }
        return String.valueOf(((ASTliteral) value).tokens.get(0));
    }

    /** Names a function and enters it in the page's function table; a name may be used once. */
    private void defineFunction(ASTfunctionDefinition function, String name, Token t) {
        // The name is checked as an identifier, then looked up by its upper-cased key, so getUser
        // and GETUSER clash. Without a translation context, nothing is checked for duplicates or
        // recorded. The user name keeps its case; the code-gen name is the key.
        String key = name.toUpperCase(Locale.ENGLISH);
        if (!isValidSimpleIdentifier(name)) {
            throw new ParseException(t, "The function name " + name + " on line " + t.beginLine + " is not valid.");
        }
        if (translationContext != null && translationContext.getUdfTable().containsKey(key)) {
            throw new ParseException(t, "The function " + name + " on line " + t.beginLine + " is already defined on this page.");
        }
        function.setUserName(name);
        function.setCodeGenName(key);
        if (translationContext != null) {
            translationContext.getUdfTable().put(key, function);
        }
    }

    /** cfif, its cfelseif and cfelse parts, up to the closing tag. */
    private ASTcftag parseIf(Token tagToken, boolean inOutput) {
        // pos is just after "cfif" or "cfelseif". The condition is read in tag mode and must be
        // followed by '>'.
        ExprParser ep = exprParser(pos, src.length(), true);
        ASTcftag cfif = new ASTcftag(JJTCFIF, "CFIF");
        cfif.setStartToken(tagToken);
        cfif.setParser(this);
        ExprNode cond = ep.expression();
        cond.jjtSetParent(cfif);
        cfif.setNamedAttribute("CONDITION", cond);
        endOfTag(ep, tagToken);
        // The then-body becomes the cfif's children; parseBody stops at cfelse, cfelseif or a
        // closing tag.
        String end = parseBody(cfif, inOutput);
        // A cfelseif becomes a nested cfif under ELSE, read by a recursive call that also consumes
        // the single </cfif>. <cfif a>1<cfelseif b>2<cfelse>3</cfif> gives cfif a whose ELSE is
        // cfif b, whose ELSE is a block holding 3.
        if ("CFELSEIF".equals(end)) {
            Token elseToken = tokenAt(pos, "CFELSEIF");
            // parseTag left pos on the '<'; moving past "<cfelseif" puts the condition next.
            pos += "<cfelseif".length();
            ASTcftag elseif = parseIf(elseToken, inOutput);
            elseif.jjtSetParent(cfif);
            cfif.setNamedAttribute("ELSE", elseif);
            return cfif;
        }
        if ("CFELSE".equals(end)) {
            Token elseToken = tokenAt(pos, "CFELSE");
            pos += "<cfelse".length();
            // Anything inside the cfelse tag up to '>' is ignored.
            skipToTagEnd(elseToken);
            ASTcftag block = new ASTcftag(JJTBLOCK, "CFELSE");
            block.setStartToken(elseToken);
            block.setParser(this);
            block.jjtSetParent(cfif);
            // The else-body must end with </cfif>; a second cfelse stops it with CFELSE and fails
            // the check below.
            end = parseBody(block, inOutput);
            cfif.setNamedAttribute("ELSE", block);
        }
        if (!"/CFIF".equals(end)) {
            throw missingEnd(tagToken);
        }
        return cfif;
    }

    private ParseException missingEnd(Token tagToken) {
        // Only builds the exception; every caller throws it.
        return new ParseException(tagToken, "Context validation error for the " + tagToken.image.toLowerCase(Locale.ENGLISH)
                + " tag on line " + tagToken.beginLine + ": the tag must have a matching end tag.");
    }

    private void endOfTag(ExprParser ep, Token tagToken) {
        // A '/' before the '>' is allowed, as in <cfset x = 1/>.
        if (ep.isOp("/")) {
            ep.next();
        }
        // the tag ends at '>', also where text such as "=" follows it directly
        if (ep.tok.kind != UndottedCFMLLexer.OPERATOR || !ep.tok.image.startsWith(">")) {
            throw new ParseException(ep.tok, "Invalid CFML construct found on line " + ep.tok.beginLine + " at column "
                    + ep.tok.beginColumn + ": the " + tagToken.image.toLowerCase(Locale.ENGLISH) + " tag is not closed where expected.");
        }
        // pos goes just past the '>' itself rather than past the whole token, so with ">=" the '='
        // stays template text.
        pos = ep.tokPos + 1;
    }

    private void skipToTagEnd(Token tagToken) {
        // Jumps to the next '>' without regard to quotes.
        int close = src.indexOf('>', pos);
        if (close < 0) {
            throw new ParseException(tagToken, "The tag " + tagToken.image + " on line " + tagToken.beginLine + " is not closed.");
        }
        pos = close + 1;
    }

    /**
     * Whether the tag just read has its own end tag: one met before the end tag of an enclosing
     * tag, counting the same-named tags opened on the way. Without it the tag ends at its start tag.
     */
    private boolean hasEndTag(String name) {
        // Scans forward from the end of the start tag, counting for each cf tag name how many were
        // opened and not yet closed. The first closing tag whose name has no open count decides,
        // and the result is true when it is this tag. For <cfheader ...> text </cfoutput> that
        // first close is cfoutput, so cfheader has no end tag.
        java.util.Map<String, Integer> open = new java.util.HashMap<String, Integer>();
        int p = pos;
        while ((p = src.indexOf('<', p)) >= 0) {
            // Comments are skipped with skipComment, which works on pos, so pos is saved and put
            // back; an unclosed comment throws.
            if (src.startsWith("<!---", p)) {
                int save = pos;
                pos = p;
                skipComment();
                p = pos;
                pos = save;
                continue;
            }
            // Only "<cf" and "</cf" start tags here, matched case-insensitively; any other '<'
            // moves the scan on by one character.
            boolean closing = src.regionMatches(true, p, "</cf", 0, 4);
            if (!closing && !src.regionMatches(true, p, "<cf", 0, 3)) {
                p++;
                continue;
            }
            int q = p + (closing ? 2 : 1);
            while (q < src.length() && tagNameChar(src.charAt(q))) {
                q++;
            }
            String tag = src.substring(p + (closing ? 2 : 1), q).toUpperCase(Locale.ENGLISH);
            int count = open.containsKey(tag) ? open.get(tag) : 0;
            if (closing) {
                // Closing a name that was opened during the scan only lowers that name's count.
                if (count == 0) {
                    return tag.equals(name);
                }
                open.put(tag, count - 1);
                p = q;
                continue;
            }
            // A cfscript body is skipped to its closing tag so that script text is not taken for
            // tags; without a closing tag the answer is no end tag.
            if (tag.equals("CFSCRIPT")) {
                p = indexOfIgnoreCase("</cfscript", q);
                if (p < 0) {
                    return false;
                }
                // Skipping "</" is enough, because the next search for '<' passes over the rest of
                // the closing tag.
                p += 2;
                continue;
            }
            // The scan to '>' ignores a '>' inside quoted values: an opening quote switches
            // quoting on, and the same quote switches it off.
            char quote = 0;
            while (q < src.length() && (quote != 0 || src.charAt(q) != '>')) {
                char c = src.charAt(q++);
                quote = quote == 0 && (c == '"' || c == '\'') ? c : c == quote ? 0 : quote;
            }
            // A tag whose last character before '>' is '/' closes itself and is not counted as
            // open.
            if (src.charAt(q - 1) != '/') {
                open.put(tag, count + 1);
            }
            p = q;
        }
        // If the source ends without a deciding close, the tag has no end tag.
        return false;
    }

    private int indexOfIgnoreCase(String s, int from) {
        // A plain left-to-right scan that returns -1 when nothing matches.
        for (int i = from; i + s.length() <= src.length(); i++) {
            if (src.regionMatches(true, i, s, 0, s.length())) {
                return i;
            }
        }
        return -1;
    }

    /** Reads name="value" attributes up to the tag's end; returns true for a tag closed with "/>". */
    private boolean parseAttributes(NamedAttributeNode tag, Token tagToken) {
        // Loops over attributes until '>' (returns false) or "/>" (returns true); pos ends just
        // past either.
        while (true) {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
            // Reaching the end of the source inside the tag is an error placed at the tag.
            if (pos >= src.length()) {
                throw new ParseException(tagToken, "The tag " + tagToken.image + " on line " + tagToken.beginLine + " is not closed.");
            }
            char c = src.charAt(pos);
            if (c == '>') {
                pos++;
                return false;
            }
            if (c == '/' && pos + 1 < src.length() && src.charAt(pos + 1) == '>') {
                pos += 2;
                return true;
            }
            int nameStart = pos;
            while (pos < src.length() && tagNameChar(src.charAt(pos))) {
                pos++;
            }
            // A character that cannot start a name, such as a stray quote, is reported with its
            // own line and column.
            if (pos == nameStart) {
                throw new ParseException(tokenAt(pos, String.valueOf(c)), "Invalid token " + c + " found on line " + lineOf(pos)
                        + " at column " + tokenAt(pos, "").beginColumn + ".");
            }
            String attrName = src.substring(nameStart, pos);
            ExprNode value;
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
            // Whitespace is allowed around '='.
            if (pos < src.length() && src.charAt(pos) == '=') {
                pos++;
                while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                    pos++;
                }
                // The value's first token decides its form. A quoted string may hold #expr# parts;
                // the lexer has stopped just after the closing quote, so pos is taken from it.
                ExprParser ep = exprParser(pos, src.length(), true);
                if (ep.tok.kind == UndottedCFMLLexer.STRING) {
                    value = ep.stringLiteral(ep.tok, true);
                    pos = ep.lexer.pos;
                } else if (ep.isOp("#")) {
                    // An unquoted #expr# value keeps the expression's value, and pos moves past
                    // the closing '#'.
                    ep.next();
                    value = ep.expression();
                    pos = ep.closeHash() + 1;
                } else {
                    // Any other value is the raw text up to whitespace or '>', as in index=i, and
                    // is kept as a string literal.
                    int vs = pos;
                    while (pos < src.length() && !Character.isWhitespace(src.charAt(pos)) && src.charAt(pos) != '>') {
                        pos++;
                    }
                    value = new ASTliteral(src.substring(vs, pos));
                    value.setStartToken(tokenAt(vs, ""));
                }
            } else {
                // A bare name gets an empty literal placed at the name.
                value = new ASTliteral("");
                value.setStartToken(tokenAt(nameStart, ""));
            }
            // Names are upper-cased either way; a TagNode also records their order.
            if (tag instanceof TagNode) {
                ((TagNode) tag).addAttribute(attrName.toUpperCase(Locale.ENGLISH), value);
            } else {
                value.jjtSetParent(tag);
                tag.setNamedAttribute(attrName.toUpperCase(Locale.ENGLISH), value);
            }
        }
    }

    /** The text of a string attribute parsed as an expression. */
    private ExprNode attributeExpression(TagNode tag, String name) {
        ExprNode node = tag.getAttrNode(name);
        // Only a constant string is parsed again; an expression given as #expr# is returned
        // unchanged.
        if (!(node instanceof ASTliteral) || !(((ASTliteral) node).tokens.get(0) instanceof String)) {
            return node;
        }
        String text = (String) ((ASTliteral) node).tokens.get(0);
        Token t = node.getStartToken();
        // The sub-lexer starts at the literal's recorded line and column so that errors point into
        // the attribute. The text must form exactly one expression, read in tag mode.
        ExprParser ep = new ExprParser(new UndottedCFMLLexer(text, 0, text.length(), t.beginLine, t.beginColumn), true);
        ExprNode e = ep.expression();
        if (!ep.atEnd()) {
            throw ep.unexpected();
        }
        e.jjtSetParent(tag);
        return e;
    }

    private ExprParser exprParser(int from, int to, boolean inTag) {
        // The lexer reads [from, to) of the same source and starts at the real line and column of
        // from.
        int line = lineOf(from);
        UndottedCFMLLexer lexer = new UndottedCFMLLexer(src, from, to, line, from - lineStarts[line - 1] + 1);
        return new ExprParser(lexer, inTag);
    }

    // ---------------------------------------------------------------- expressions and script

    /** Parses expressions and script statements from a token stream. */
    final class ExprParser {
        final UndottedCFMLLexer lexer;
        final boolean inTag;
        /**
         * tok is the single token of lookahead, and tokPos is its starting offset in lexer.text.
         */
        Token tok;
        int tokPos;

        ExprParser(UndottedCFMLLexer lexer, boolean inTag) {
            this.lexer = lexer;
            this.inTag = inTag;
            // Dotted mode is always on here, so a path such as a.b.c reaches the parser as one
            // identifier.
            lexer.dotted = true;
            next();
        }

        Token next() {
            Token prev = tok;
            // Spaces are skipped first so that tokPos is the token's first character and not the
            // space before it.
            lexer.skipSpace();
            tokPos = lexer.pos;
            tok = lexer.getNextToken();
            // Returns the token just consumed and leaves the next one in tok.
            return prev;
        }

        boolean atEnd() {
            return tok.kind == UndottedCFMLLexer.EOF;
        }

        boolean isOp(String op) {
            return tok.kind == UndottedCFMLLexer.OPERATOR && tok.image.equals(op)
                    || tok.kind == UndottedCFMLLexer.DOT && op.equals(".")
                    || tok.kind == UndottedCFMLLexer.LBRACKET && op.equals("[")
                    || tok.kind == UndottedCFMLLexer.RBRACKET && op.equals("]");
        }

        boolean isWord(String word) {
            return tok.kind == UndottedCFMLLexer.IDENTIFIER && tok.image.equalsIgnoreCase(word);
        }

        ParseException unexpected() {
            // Only builds the exception; callers throw it.
            if (atEnd()) {
                return new ParseException(tok, "Invalid CFML construct found on line " + tok.beginLine + " at column " + tok.beginColumn
                        + ": the expression ends too early.");
            }
            return new ParseException(tok, "Invalid CFML construct found on line " + tok.beginLine + " at column " + tok.beginColumn
                    + ": unexpected \"" + tok.image + "\".");
        }

        /** The position of the # that closes an expression in text; nothing after it is read. */
        int closeHash() {
            // Returns the offset of the '#' in the source without consuming it; callers set pos
            // just past it.
            if (!isOp("#")) {
                throw unexpected();
            }
            return tokPos;
        }

        Token expect(String op) {
            if (!isOp(op)) {
                throw unexpected();
            }
            return next();
        }

        // --- statements

        /** lval = rval, or an expression run for its effect, put on stmt as LVAL/RVAL. */
        void assignment(StatementNode stmt) {
            int start = tokPos;
            Token startTok = tok;
            ExprNode lhs = expression();
            // Only an operator token can be an assignment; anything else, including end of input,
            // gives an empty op that matches none below.
            String op = tok.kind == UndottedCFMLLexer.OPERATOR ? tok.image : "";
            if (op.equals("=") || op.equals("+=") || op.equals("-=") || op.equals("*=") || op.equals("/=") || op.equals("&=")) {
                int lhsEnd = tokPos;
                Token opTok = next();
                ExprNode rhs = expression();
                // For a compound operator, the left side's source text is parsed a second time,
                // because the node read first becomes LVAL and is parented to the statement. x +=
                // 1 becomes LVAL x and RVAL ADD(x, 1); &= builds a concatenation.
                if (!op.equals("=")) {
                    // a op= b is a = a op b; the left side is read again for its value
                    String lhsText = lexer.text.substring(start, lhsEnd);
                    ExprParser again = new ExprParser(new UndottedCFMLLexer(lhsText, 0, lhsText.length(), startTok.beginLine,
                            startTok.beginColumn), inTag);
                    ExprNode value = again.expression();
                    int id = op.equals("+=") ? JJTADD : op.equals("-=") ? JJTSUB : op.equals("*=") ? JJTMUL
                            : op.equals("/=") ? JJTDIV : JJTCONCAT;
                    rhs = ASToperator.make(id, opTok, new ExprNode[] {value, rhs});
                }
                lhs.jjtSetParent(stmt);
                rhs.jjtSetParent(stmt);
                stmt.setNamedAttribute("LVAL", lhs);
                stmt.setNamedAttribute("RVAL", rhs);
            } else {
                // Without an assignment operator the expression is stored as RVAL alone, as for
                // f(x) or i++.
                lhs.jjtSetParent(stmt);
                stmt.setNamedAttribute("RVAL", lhs);
            }
        }

        Node statement() {
            Token t = tok;
            // A braced block becomes a BLOCK node holding its statements; reaching the end of
            // input before '}' is an error.
            if (isOp("{")) {
                next();
                ASTcftag block = new ASTcftag(JJTBLOCK, "BLOCK");
                block.setStartToken(t);
                block.setParser(cfml40.this);
                while (!isOp("}")) {
                    if (atEnd()) {
                        throw unexpected();
                    }
                    block.addChild(statement());
                }
                next();
                return block;
            }
            if (isOp(";")) {
                // A lone ';' is an empty BLOCK.
                next();
                ASTcftag empty = new ASTcftag(JJTBLOCK, "BLOCK");
                empty.setStartToken(t);
                return empty;
            }
            if (isWord("if")) {
                next();
                ASTcftag cfif = new ASTcftag(JJTCFIF, "IF");
                cfif.setStartToken(t);
                cfif.setParser(cfml40.this);
                cfif.setNamedAttribute("CONDITION", parenthesized(cfif));
                // The then-statement is the child and the else-statement is ELSE. An else binds to
                // the nearest if, because the inner statement call sees it first.
                cfif.addChild(statement());
                if (isWord("else")) {
                    next();
                    Node elseStmt = statement();
                    elseStmt.jjtSetParent(cfif);
                    cfif.setNamedAttribute("ELSE", elseStmt);
                }
                return cfif;
            }
            if (isWord("while")) {
                next();
                ASTcftag loop = new ASTcftag(JJTCFWHILE, "WHILE");
                loop.setStartToken(t);
                loop.setParser(cfml40.this);
                loop.setNamedAttribute("CONDITION", parenthesized(loop));
                loop.addChild(statement());
                return loop;
            }
            if (isWord("for")) {
                next();
                ASTcftag loop = new ASTcftag(JJTCFFOR, "FOR");
                loop.setStartToken(t);
                loop.setParser(cfml40.this);
                expect("(");
                ASTvariableDefinition def = null;
                // for (var x ...) declares x only when an identifier follows, a function is being
                // parsed, and the code is not in cfclient. The definition is registered now and
                // added to the loop after its body.
                if (isWord("var")) {
                    Token varTok = next();
                    if (tok.kind == UndottedCFMLLexer.IDENTIFIER && currentFunction != null && !withinCFClient) {
                        // the counter is local to the function being parsed; the loop holds its definition
                        def = new ASTvariableDefinition(JJTVARIABLEDEFINITION);
                        def.setStartToken(varTok);
                        def.setParser(cfml40.this);
                        def.setVariableName(tok);
                        def.jjtSetParent(currentFunction);
                        def.register();
                    }
                }
                // Looks one token past the name to tell for (x in c) from an ordinary init. The
                // lexer position and the lookahead are saved; if "in" does not follow, they are
                // restored so the name is read again as the start of the init.
                if (tok.kind == UndottedCFMLLexer.IDENTIFIER && lexer.pos < lexer.end) {
                    // for (name in collection) statement
                    int mark = lexer.pos, line = lexer.line, column = lexer.column, markTokPos = tokPos;
                    Token name = next();
                    if (isWord("in")) {
                        next();
                        // The node was made as a for loop; its id is switched to for-in here.
                        loop.id = JJTCFFORIN;
                        VariableReference var = VariableReference.createSimpleReference(name, null, cfml40.this);
                        var.jjtSetParent(loop);
                        loop.setNamedAttribute("INDEXVAR", var);
                        ExprNode collection = expression();
                        collection.jjtSetParent(loop);
                        loop.setNamedAttribute("COLLECTION", collection);
                        expect(")");
                        loop.addChild(statement());
                        if (def != null) {
                            loop.addChild(def);
                        }
                        return loop;
                    }
                    lexer.pos = mark;
                    lexer.line = line;
                    lexer.column = column;
                    tok = name;
                    tokPos = markTokPos;
                }
                // Init, condition and step are each optional, so for (;;) is accepted. Init and
                // step are parsed as assignments: i = 0 gives LVAL and RVAL, while i++ gives only
                // RVAL.
                if (!isOp(";")) {
                    ASTcfscriptStatement init = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
                    init.setStartToken(tok);
                    init.setParser(cfml40.this);
                    assignment(init);
                    init.jjtSetParent(loop);
                    loop.setNamedAttribute("INIT", init);
                }
                expect(";");
                if (!isOp(";")) {
                    ExprNode cond = expression();
                    cond.jjtSetParent(loop);
                    loop.setNamedAttribute("CONDITION", cond);
                }
                expect(";");
                if (!isOp(")")) {
                    ASTcfscriptStatement step = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
                    step.setStartToken(tok);
                    step.setParser(cfml40.this);
                    assignment(step);
                    step.jjtSetParent(loop);
                    loop.setNamedAttribute("STEP", step);
                }
                expect(")");
                loop.addChild(statement());
                if (def != null) {
                    loop.addChild(def);
                }
                return loop;
            }
            if (isWord("break") || isWord("continue") || isWord("return")) {
                // break and continue take no value; return takes one unless ';' follows at once.
                // Each needs a semicolon after it.
                boolean isReturn = isWord("return");
                int id = isWord("break") ? JJTCFBREAK : isWord("continue") ? JJTCFCONTINUE : JJTCFRETURN;
                ASTcftag stmt = new ASTcftag(id, t.image.toUpperCase(Locale.ENGLISH));
                stmt.setStartToken(t);
                stmt.setParser(cfml40.this);
                next();
                if (isReturn && !isOp(";")) {
                    stmt.addChild(expression());
                }
                endStatement();
                return stmt;
            }
            if (isWord("switch")) {
                next();
                ASTcfswitch cfswitch = new ASTcfswitch(JJTCFSWITCH);
                cfswitch.setStartToken(t);
                cfswitch.setParser(cfml40.this);
                cfswitch.setNamedAttribute("EXPRESSION", parenthesized(cfswitch));
                // The FALLTHROUGH attribute is set to true for every script switch.
                cfswitch.setNamedAttribute("FALLTHROUGH", new ASTliteral(Boolean.TRUE, cfswitch));
                expect("{");
                ASTcftag current = null;
                while (!isOp("}")) {
                    // Statements after a case label belong to that case until the next label.
                    if (isWord("case") || isWord("default")) {
                        boolean isDefault = isWord("default");
                        current = new ASTcftag(isDefault ? JJTCFDEFAULTCASE : JJTCFCASE, isDefault ? "DEFAULT" : "CASE");
                        current.setStartToken(next());
                        current.setParser(cfml40.this);
                        if (!isDefault) {
                            ExprNode value = expression();
                            // A case value must parse to a plain literal: case 1: and case "a":
                            // pass, while case x: or a string holding #x# fails.
                            if (!(value instanceof ASTliteral)) {
                                throw new ParseException(value.startToken, "The case on line " + current.getLine() + " needs a constant value.");
                            }
                            current.addAttribute("VALUE", value);
                        }
                        expect(":");
                        cfswitch.addChild(current);
                    } else if (current == null || atEnd()) {
                        // A statement before the first case, or the end of input, is an error.
                        throw unexpected();
                    } else {
                        current.addChild(statement());
                    }
                }
                next();
                return cfswitch;
            }
            if (isWord("try")) {
                next();
                ASTcftry cftry = new ASTcftry(JJTCFTRY);
                cftry.setStartToken(t);
                cftry.setParser(cfml40.this);
                cftry.setIsscript(true);
                Node body = statement();
                // The try body's block is dropped and its statements become the cftry's children,
                // while a catch or finally body is kept as one statement child.
                for (int i = 0; i < body.jjtGetNumChildren(); i++) {
                    cftry.addChild(body.jjtGetChild(i));
                }
                // Any number of catch clauses may follow, each written catch (type [name])
                // statement. The type is one identifier token, so a dotted type stays whole, and
                // the variable name may be left out.
                while (isWord("catch")) {
                    ASTcfcatch c = new ASTcfcatch(JJTCFCATCH);
                    c.setStartToken(next());
                    c.setParser(cfml40.this);
                    expect("(");
                    if (tok.kind != UndottedCFMLLexer.IDENTIFIER) {
                        throw unexpected();
                    }
                    Token type = next();
                    c.exceptionType = type.image;
                    if (tok.kind == UndottedCFMLLexer.IDENTIFIER) {
                        c.variableName = next().image;
                    }
                    expect(")");
                    c.addChild(statement());
                    cftry.registerCatch(c);
                }
                if (isWord("finally")) {
                    ASTcffinally f = new ASTcffinally(JJTCFFINALLY);
                    f.setStartToken(next());
                    f.setParser(cfml40.this);
                    f.addChild(statement());
                    cftry.registerFinally(f);
                }
                return cftry;
            }
            // An access keyword or the word function starts a function definition; function()
            // handles any words between them.
            if (isWord("function") || (isWord("public") || isWord("private") || isWord("remote") || isWord("package"))) {
                return function();
            }
            // A var followed by more of the slice makes a definition; a var at the very end falls
            // through to an expression statement.
            if (isWord("var") && lexer.pos < lexer.end) {
                ASTvariableDefinition def = variableDefinition();
                endStatement();
                return def;
            }
            ASTcfscriptStatement stmt = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
            // Anything else is an expression statement that must end with ';'.
            stmt.setStartToken(t);
            stmt.setParser(cfml40.this);
            assignment(stmt);
            endStatement();
            return stmt;
        }

        /** var name [= value], in script or in a cfset tag. */
        ASTvariableDefinition variableDefinition() {
            // Consumes var, then requires the variable name.
            Token t = next();
            if (tok.kind != UndottedCFMLLexer.IDENTIFIER) {
                throw unexpected();
            }
            ASTvariableDefinition def = new ASTvariableDefinition(JJTVARIABLEDEFINITION);
            def.setStartToken(t);
            def.setParser(cfml40.this);
            def.setVariableName(next());
            // The initializer is optional, so var x; declares x without a value.
            if (isOp("=")) {
                next();
                def.setInitializer(expression());
            }
            // placed in the function being parsed until its statement is attached
            def.jjtSetParent(currentFunction);
            // Inside cfclient the definition is not registered.
            if (!withinCFClient) {
                def.register();
            }
            return def;
        }

        /** [access] function name([required] [type] param [= default], ...) { body }; without a name a closure. */
        private ASTfunctionDefinition function() {
            Token start = tok;
            Token access = null;
            // Every identifier before function is skipped, and the last access keyword among them
            // is kept. For private numeric function f() the access is private and numeric is
            // passed over.
            while (!isWord("function")) {
                if (tok.kind != UndottedCFMLLexer.IDENTIFIER) {
                    throw unexpected();
                }
                if (isWord("public") || isWord("private") || isWord("remote") || isWord("package")) {
                    access = tok;
                }
                next();
            }
            next();
            ASTfunctionDefinition function = new ASTfunctionDefinition(JJTFUNCTIONDEFINITION);
            function.setStartToken(start);
            function.setParser(cfml40.this);
            // A '(' right after function makes an anonymous closure named _CLOSURE plus the shared
            // counter. It goes into the closure table, not the function table, so defineFunction's
            // checks do not apply.
            if (isOp("(")) {
                // function (params) { body } as an expression: an anonymous closure, made where it stands
                String key = "_CLOSURE" + (++generatedFunctions);
                function.setUserName(key);
                function.setCodeGenName(key);
                function.setAnonymousClosure(true);
                if (translationContext != null) {
                    translationContext.getClosureTable().put(key, function);
                }
            } else if (tok.kind != UndottedCFMLLexer.IDENTIFIER) {
                throw unexpected();
            } else {
                Token nameTok = next();
                defineFunction(function, nameTok.image, nameTok);
            }
            if (access != null) {
                // the access in the function's metadata, as cffunction's attribute
                function.setNamedAttribute("ACCESS", literal(access.image, access));
            }
            expect("(");
            while (!isOp(")")) {
                // [required] [type] name, kept as the attributes of a cfargument
                List<Token> words = new ArrayList<Token>();
                // All identifiers are gathered: the last is the parameter name, a leading required
                // marks it required, and the first remaining word is its type. For required string
                // name = "x" the parameter is name, with REQUIRED true, TYPE string and default
                // "x".
                while (tok.kind == UndottedCFMLLexer.IDENTIFIER) {
                    words.add(next());
                }
                if (words.isEmpty()) {
                    throw unexpected();
                }
                Token param = words.remove(words.size() - 1);
                ASTcfargument argument = new ASTcfargument(JJTCFARGUMENT);
                argument.setStartToken(param);
                argument.setParser(cfml40.this);
                argument.addAttribute("NAME", literal(param.image, param));
                if (!words.isEmpty() && words.get(0).image.equalsIgnoreCase("required")) {
                    argument.addAttribute("REQUIRED", literal("true", words.remove(0)));
                }
                if (!words.isEmpty()) {
                    // The TYPE literal is placed at the parameter name's token.
                    argument.addAttribute("TYPE", literal(words.get(0).image, param));
                }
                function.addChild(argument);
                function.addParameter(param.image);
                if (isOp("=")) {
                    next();
                    function.setDefault(param.image, expression());
                }
                // Each parameter must be followed by ',' or ')'; anything else is an error.
                if (isOp(",")) {
                    next();
                } else if (!isOp(")")) {
                    throw unexpected();
                }
            }
            // Consumes ')'; the body must be a braced block.
            next();
            if (!isOp("{")) {
                throw unexpected();
            }
            ASTfunctionDefinition outer = currentFunction;
            currentFunction = function;
            try {
                Node body = statement();
                // The block's statements are copied into the function after its cfargument
                // children. currentFunction is this function meanwhile, so var definitions inside
                // belong to it.
                for (int i = 0; i < body.jjtGetNumChildren(); i++) {
                    function.addChild(body.jjtGetChild(i));
                }
            } finally {
                currentFunction = outer;
            }
            return function;
        }

        private void endStatement() {
            // A missing ';' gets its own message at the offending token.
            if (!isOp(";")) {
                throw new ParseException(tok, "Invalid CFML construct found on line " + tok.beginLine + " at column " + tok.beginColumn
                        + ": a semicolon is missing.");
            }
            next();
        }

        private ExprNode parenthesized(Node parent) {
            expect("(");
            ExprNode e = expression();
            expect(")");
            e.jjtSetParent(parent);
            return e;
        }

        // --- expressions, lowest precedence first

        ExprNode expression() {
            // Ternary binds loosest: a ? b : c becomes TERNARY(a, TERNARYBRANCHES(b, c)). Both
            // branches are full expressions, so a ? b : c ? d : e nests the second ternary in the
            // else branch.
            ExprNode cond = imp();
            if (isOp("?")) {
                Token t = next();
                ExprNode a = expression();
                expect(":");
                ExprNode b = expression();
                ASToperator branches = new ASToperator(JJTTERNARYBRANCHES);
                branches.setStartToken(t);
                branches.setType(Object.class);
                branches.addChild(a);
                branches.addChild(b);
                return ASToperator.make(JJTTERNARY, t, new ExprNode[] {cond, branches});
            }
            if (isOp("?:")) {
                // a ?: b: the left side read by the safe forms (undefined is null), else the right side
                Token t = next();
                // Walks the left side's stem chain and marks each reference for the safe read; for
                // x[1] ?: 0 both the array reference and x are marked. Calls are marked only when
                // they are not built-ins.
                for (ExprNode e = cond; e instanceof VariableReference; e = ((VariableReference) e).getStem()) {
                    if (e instanceof ASTsimpleVariableReference) {
                        ((ASTsimpleVariableReference) e).setAddedInElvisOperator(true);
                        ((ASTsimpleVariableReference) e).setSafePreHook(true);
                    } else if (e instanceof ASTstructureReference) {
                        ((ASTstructureReference) e).setAddedInElvisOperator(true);
                    } else if (e instanceof ASTarrayReference) {
                        ((ASTarrayReference) e).setAddedInElvisOperator(true);
                    } else if (e instanceof ASTruntimeCall && !((ASTruntimeCall) e).isBuiltin()) {
                        ((ASTruntimeCall) e).setSafePreHook(true);
                    }
                }
                // The right side is a full expression, so ?: chains to the right.
                return ASToperator.make(JJTELVIS, t, new ExprNode[] {cond, expression()});
            }
            return cond;
        }

        private ExprNode imp() {
            // From loosest to tightest, the levels are imp, eqv, xor, or, and, not, comparison,
            // concat, additive, mod, idiv and multiplicative. Each binary loop builds left to
            // right, so a - b - c is SUB(SUB(a, b), c).
            ExprNode left = eqv();
            while (isWord("imp")) {
                Token t = next();
                left = ASToperator.make(JJTIMP, t, new ExprNode[] {left, eqv()});
            }
            return left;
        }

        private ExprNode eqv() {
            ExprNode left = xor();
            while (isWord("eqv")) {
                Token t = next();
                left = ASToperator.make(JJTEQV, t, new ExprNode[] {left, xor()});
            }
            return left;
        }

        private ExprNode xor() {
            ExprNode left = or();
            while (isWord("xor")) {
                Token t = next();
                left = ASToperator.make(JJTXOR, t, new ExprNode[] {left, or()});
            }
            return left;
        }

        private ExprNode or() {
            ExprNode left = and();
            // The word and symbol forms build the same node: or and ||, and likewise and and &&.
            while (isWord("or") || isOp("||")) {
                Token t = next();
                left = ASToperator.make(JJTOR, t, new ExprNode[] {left, and()});
            }
            return left;
        }

        private ExprNode and() {
            ExprNode left = not();
            while (isWord("and") || isOp("&&")) {
                Token t = next();
                left = ASToperator.make(JJTAND, t, new ExprNode[] {left, not()});
            }
            return left;
        }

        private ExprNode not() {
            // not sits above comparison, so not a eq b is NOT(EQ(a, b)); the recursion handles not
            // not a.
            if (isWord("not") || isOp("!")) {
                Token t = next();
                return ASToperator.make(JJTNOT, t, new ExprNode[] {not()});
            }
            return comparison();
        }

        private ExprNode comparison() {
            ExprNode left = concat();
            while (true) {
                Token t = tok;
                // Comparisons chain left to right, so a eq b eq c compares the result of a eq b
                // with c.
                int id = comparisonOperator();
                if (id < 0) {
                    return left;
                }
                left = ASToperator.make(id, t, new ExprNode[] {left, concat()});
            }
        }

        /** Reads a comparison operator and returns its node id, or -1 (reading nothing). */
        private int comparisonOperator() {
            if (tok.kind == UndottedCFMLLexer.OPERATOR) {
                String op = tok.image;
                // == and === make the same node, as do !=, <> and !==. In tag mode <, <=, > and >=
                // are not comparisons and nothing is read, so the '>' can end the tag.
                int id = op.equals("==") || op.equals("===") ? JJTEQSYM : op.equals("!=") || op.equals("<>") || op.equals("!==") ? JJTNEQSYM
                        : !inTag && op.equals("<") ? JJTLTSYM : !inTag && op.equals("<=") ? JJTLTESYM
                        : !inTag && op.equals(">") ? JJTGTSYM : !inTag && op.equals(">=") ? JJTGTESYM : -1;
                if (id >= 0) {
                    next();
                }
                return id;
            }
            if (tok.kind != UndottedCFMLLexer.IDENTIFIER) {
                return -1;
            }
            // Word forms are matched case-insensitively: IS and IS NOT, DOES NOT CONTAIN, and
            // GREATER or LESS THAN with an optional OR EQUAL TO. A word that is not an operator
            // returns -1 and stays in tok.
            String w = tok.image.toUpperCase(Locale.ENGLISH);
            switch (w) {
                case "EQ": case "EQUAL": next(); return JJTEQ;
                case "NEQ": next(); return JJTNEQ;
                case "LT": next(); return JJTLT;
                case "LTE": case "LE": next(); return JJTLTE;
                case "GT": next(); return JJTGT;
                case "GTE": case "GE": next(); return JJTGTE;
                case "CONTAINS": next(); return JJTCONTAINS;
                case "IS":
                    next();
                    if (isWord("not")) {
                        next();
                        return JJTNEQ;
                    }
                    return JJTEQ;
                case "DOES":
                    next();
                    expectWord("not");
                    expectWord("contain");
                    return JJTNOTCONTAINS;
                case "GREATER":
                case "LESS":
                    next();
                    expectWord("than");
                    boolean greater = w.equals("GREATER");
                    if (isWord("or")) {
                        next();
                        expectWord("equal");
                        expectWord("to");
                        return greater ? JJTGTE : JJTLTE;
                    }
                    return greater ? JJTGT : JJTLT;
                case "NOT":
                    return -1;
                default:
                    return -1;
            }
        }

        private void expectWord(String w) {
            if (!isWord(w)) {
                throw unexpected();
            }
            next();
        }

        private ExprNode concat() {
            ExprNode left = additive();
            // & sits between comparison and addition, so a & b + c is CONCAT(a, ADD(b, c)).
            while (isOp("&")) {
                Token t = next();
                left = ASToperator.make(JJTCONCAT, t, new ExprNode[] {left, additive()});
            }
            return left;
        }

        private ExprNode additive() {
            ExprNode left = mod();
            while (isOp("+") || isOp("-")) {
                Token t = next();
                left = ASToperator.make(t.image.equals("+") ? JJTADD : JJTSUB, t, new ExprNode[] {left, mod()});
            }
            return left;
        }

        private ExprNode mod() {
            ExprNode left = idiv();
            // mod, also written %, binds looser than backslash division and *, so a mod b * c is
            // MOD(a, MUL(b, c)).
            while (isWord("mod") || isOp("%")) {
                Token t = next();
                left = ASToperator.make(JJTMOD, t, new ExprNode[] {left, idiv()});
            }
            return left;
        }

        private ExprNode idiv() {
            ExprNode left = multiplicative();
            // A single backslash is integer division.
            while (isOp("\\")) {
                Token t = next();
                left = ASToperator.make(JJTIDIV, t, new ExprNode[] {left, multiplicative()});
            }
            return left;
        }

        private ExprNode multiplicative() {
            ExprNode left = unary();
            // In tag mode, a '/' directly followed by '>' is left for endOfTag, so <cfset x = y/>
            // ends the tag instead of dividing. lexer.pos already points just past the '/'.
            while (isOp("*") || isOp("/") && !(inTag && lexer.pos < lexer.end && lexer.text.charAt(lexer.pos) == '>')) {
                Token t = next();
                left = ASToperator.make(t.image.equals("*") ? JJTMUL : JJTDIV, t, new ExprNode[] {left, unary()});
            }
            return left;
        }

        private ExprNode unary() {
            // Unary minus becomes NEG and unary plus a cast to double; prefix ++ or -- applies to
            // the following power term.
            if (isOp("-")) {
                Token t = next();
                return ASToperator.make(JJTNEG, t, new ExprNode[] {unary()});
            }
            if (isOp("+")) {
                Token t = next();
                return ASToperator.cast(unary(), double.class, t);
            }
            if (isOp("++") || isOp("--")) {
                Token t = next();
                return ASToperator.make(t.image.equals("++") ? JJTPREINCR : JJTPREDECR, t, new ExprNode[] {power()});
            }
            return power();
        }

        private ExprNode power() {
            ExprNode left = postfix();
            // The exponent is read by unary, so 2^-1 is accepted and 2^3^2 is POW(2, POW(3, 2)).
            // Because unary is tried first, -2^2 is NEG(POW(2, 2)).
            if (isOp("^")) {
                Token t = next();
                return ASToperator.make(JJTPOW, t, new ExprNode[] {left, unary()});
            }
            return left;
        }

        private ExprNode postfix() {
            ExprNode e = primary();
            // Postfix ++ and -- apply only to references; after a literal they are left in tok.
            if ((isOp("++") || isOp("--")) && e instanceof VariableReference) {
                Token t = next();
                return ASToperator.make(t.image.equals("++") ? JJTPOSTINCR : JJTPOSTDECR, t, new ExprNode[] {e});
            }
            return e;
        }

        private ExprNode primary() {
            Token t = tok;
            switch (t.kind) {
                case UndottedCFMLLexer.INTEGER:
                case UndottedCFMLLexer.DECIMAL: {
                    next();
                    // Integer and decimal tokens both become Double literals, so 3 is 3.0.
                    ASTliteral lit = new ASTliteral(Double.valueOf(t.image));
                    lit.setStartToken(t);
                    return lit;
                }
                case UndottedCFMLLexer.STRING:
                    next();
                    return memberCalls(stringLiteral(t, false));
                case UndottedCFMLLexer.IDENTIFIER:
                    // function in expression position gives a closure or a named function.
                    if (t.image.equalsIgnoreCase("function")) {
                        return function();
                    }
                    // true and false are matched in any case.
                    if (t.image.equalsIgnoreCase("true") || t.image.equalsIgnoreCase("false")) {
                        next();
                        ASTliteral lit = new ASTliteral(Boolean.valueOf(t.image.equalsIgnoreCase("true")));
                        lit.setStartToken(t);
                        return lit;
                    }
                    return reference();
                case UndottedCFMLLexer.LBRACKET: {
                    next();
                    ASTArrayInitializer array = new ASTArrayInitializer(JJTARRAYINITIALIZER);
                    array.setStartToken(t);
                    // In an array literal a trailing comma before ']' is accepted, so [1, 2,] has
                    // two elements.
                    while (!isOp("]")) {
                        array.addChild(expression());
                        if (isOp(",")) {
                            next();
                        } else if (!isOp("]")) {
                            throw unexpected();
                        }
                    }
                    next();
                    return memberCalls(array);
                }
                default:
                    if (isOp("{")) {
                        next();
                        ASTStructInitializer struct = new ASTStructInitializer(JJTSTRUCTINITIALIZER);
                        struct.setStartToken(t);
                        while (!isOp("}")) {
                            // Struct keys are identifiers or strings, followed by ':' or '=', as
                            // in {a: 1, "b" = 2}; a trailing comma is accepted here too.
                            if (tok.kind != UndottedCFMLLexer.IDENTIFIER && tok.kind != UndottedCFMLLexer.STRING) {
                                throw unexpected();
                            }
                            Token key = next();
                            if (!isOp(":") && !isOp("=")) {
                                throw unexpected();
                            }
                            next();
                            struct.add(key, expression());
                            if (isOp(",")) {
                                next();
                            } else if (!isOp("}")) {
                                throw unexpected();
                            }
                        }
                        next();
                        return memberCalls(struct);
                    }
                    if (isOp("(")) {
                        next();
                        // Parentheses leave no node of their own; the inner expression is
                        // returned.
                        ExprNode e = expression();
                        expect(")");
                        return e;
                    }
                    if (isOp("#")) {
                        // #expr# inside an expression is just the expression itself.
                        next();
                        ExprNode e = expression();
                        expect("#");
                        return e;
                    }
                    throw unexpected();
            }
        }

        /** name, name.key, name[index], name(args) and chains of them. */
        private ExprNode reference() {
            Token t = next();
            VariableReference ref;
            // new followed by a name builds a call from the component name and its arguments,
            // which then goes through bindBuiltin like a plain call.
            if (t.image.equalsIgnoreCase("new") && tok.kind == UndottedCFMLLexer.IDENTIFIER) {
                Token cfcName = next();
                ref = VariableReference.createMethodCall(null, cfcName, arguments(), cfml40.this);
                bindBuiltin(ref);
            } else if (isOp("(")) {
                // A name followed by '(' is a function call.
                ref = VariableReference.createMethodCall(t, arguments(), null, cfml40.this);
                bindBuiltin(ref);
            } else {
                ref = VariableReference.createSimpleReference(t, null, cfml40.this);
            }
            while (true) {
                // Subscripts, member keys and method calls chain onto the reference built so far.
                // Since dotted names arrive as one token, the dot branch serves dots that follow
                // ']' or ')', as in a[1].b or f().g().
                if (isOp("[")) {
                    next();
                    ExprNode index = expression();
                    expect("]");
                    ref = VariableReference.createArrayReference(index, ref, cfml40.this);
                } else if (isOp(".") ) {
                    next();
                    if (tok.kind != UndottedCFMLLexer.IDENTIFIER) {
                        throw unexpected();
                    }
                    Token key = next();
                    // After a dot, '(' makes a method call on the stem; otherwise the name is a
                    // key lookup.
                    if (isOp("(")) {
                        ref = VariableReference.createMethodCall(key, arguments(), ref, cfml40.this);
                    } else {
                        ref = VariableReference.createSimpleReference(key, ref, cfml40.this);
                    }
                } else {
                    return ref;
                }
            }
        }

        /** literal.name(args): a member call on a literal, which its value answers at run time. */
        private ExprNode memberCalls(ExprNode literal) {
            // Each .name(args) wraps the value so far in a ValueReference and calls name on it, so
            // [1, 2].append(3).len() chains. Parentheses are required after the name.
            while (isOp(".")) {
                next();
                if (tok.kind != UndottedCFMLLexer.IDENTIFIER) {
                    throw unexpected();
                }
                Token name = next();
                literal = VariableReference.createMethodCall(name, arguments(), new ValueReference(literal), cfml40.this);
            }
            return literal;
        }

        private void bindBuiltin(VariableReference ref) {
            // Every call that reaches here is an ASTruntimeCall; its argument list is parented to
            // it first.
            ASTruntimeCall call = (ASTruntimeCall) ref;
            call.arguments.jjtSetParent(call);
            // PreserveSingleQuotes(x) becomes PreserveSingleQuotes("x").
            if (call.getFunctionName().equalsIgnoreCase("PreserveSingleQuotes") && call.arguments.jjtGetNumChildren() == 1
                    && call.arguments.jjtGetChild(0) instanceof ASTsimpleVariableReference) {
                // it takes the name of the variable, which it looks up itself
                nameArgument(call, ((ASTsimpleVariableReference) call.arguments.jjtGetChild(0)).getVariableName());
            }
            // For ValueList and QuotedValueList, a structure reference whose stem is a simple
            // variable becomes its dotted text, the stem name followed by the keys, as in "q.col".
            if ((call.getFunctionName().equalsIgnoreCase("ValueList") || call.getFunctionName().equalsIgnoreCase("QuotedValueList"))
                    && call.arguments.jjtGetNumChildren() >= 1 && call.arguments.jjtGetChild(0) instanceof ASTstructureReference
                    && ((ASTstructureReference) call.arguments.jjtGetChild(0)).getStem() instanceof ASTsimpleVariableReference) {
                // they take "query.column" by name, which they look up themselves
                ASTstructureReference column = (ASTstructureReference) call.arguments.jjtGetChild(0);
                nameArgument(call, ((ASTsimpleVariableReference) column.getStem()).getVariableName() + "."
                        + String.join(".", column.getStructureKeys()));
            }
            if (call.hasSimpleReference() && call.isBuiltin()) {
                call.setMethod();
            }
        }

        /** The call's first argument becomes the text of the name it was written as. */
        private void nameArgument(ASTruntimeCall call, String text) {
            ASTliteral name = new ASTliteral(text);
            name.setStartToken(call.arguments.getStartToken());
            // The literal replaces the first argument in place and is parented to the argument
            // list.
            call.arguments.children[0] = name;
            name.jjtSetParent(call.arguments);
        }

        /** ( [name =] expr, ... ) */
        private ASTfuncparams arguments() {
            Token open = expect("(");
            ASTfuncparams params = new ASTfuncparams(JJTFUNCPARAMS);
            params.setStartToken(open);
            params.setParser(cfml40.this);
            while (!isOp(")")) {
                // An identifier followed by '=' is a named argument. The lexer state is saved, so
                // when '=' does not follow, the identifier is read again as the start of a
                // positional argument. b == 2 stays positional, because "==" is a separate
                // operator.
                if (tok.kind == UndottedCFMLLexer.IDENTIFIER && lexer.pos < lexer.end) {
                    int mark = lexer.pos, line = lexer.line, column = lexer.column, markTokPos = tokPos;
                    Token name = tok;
                    next();
                    if (isOp("=")) {
                        next();
                        // Named argument names are upper-cased, so f(1, b = 2) gives a positional
                        // 1 and an attribute B.
                        ASTtagAttribute named = new ASTtagAttribute(name.image.toUpperCase(Locale.ENGLISH), expression());
                        named.setStartToken(name);
                        params.addChild(named);
                        if (isOp(",")) {
                            next();
                        }
                        continue;
                    }
                    lexer.pos = mark;
                    lexer.line = line;
                    lexer.column = column;
                    tok = name;
                    tokPos = markTokPos;
                }
                params.addChild(expression());
                if (isOp(",")) {
                    next();
                } else if (!isOp(")")) {
                    throw unexpected();
                }
            }
            next();
            return params;
        }

        /**
         * A quoted string; #expr# parts inside it make a concatenation. An attribute given as
         * "#expr#" alone keeps the expression's value (keepValue), as an array or struct.
         */
        ExprNode stringLiteral(Token t, boolean keepValue) {
            String raw = t.image;
            // The quote recorded by the lexer tells which doubled quote to unescape; a token
            // without one is treated as double-quoted.
            char quote = t.specialToken != null ? t.specialToken.image.charAt(0) : '"';
            List<ExprNode> parts = new ArrayList<ExprNode>();
            StringBuilder text = new StringBuilder();
            int i = 0;
            while (i < raw.length()) {
                char c = raw.charAt(i);
                // "##" becomes one '#', and a doubled opening quote becomes one quote. In 'It''s'
                // the text is It's, while "" inside single quotes stays as written.
                if (c == '#' && i + 1 < raw.length() && raw.charAt(i + 1) == '#') {
                    text.append('#');
                    i += 2;
                } else if (c == quote && i + 1 < raw.length() && raw.charAt(i + 1) == quote) {
                    text.append(quote);
                    i += 2;
                } else if (c == '#') {
                    // Any text so far is closed off as a literal. The part up to the next '#' is
                    // then parsed in script mode as exactly one expression.
                    int close = raw.indexOf('#', i + 1);
                    if (text.length() > 0) {
                        parts.add(literal(text.toString(), t));
                        text.setLength(0);
                    }
                    String inner = raw.substring(i + 1, close);
                    // The opening quote is at beginColumn and raw index i is at beginColumn + 1 +
                    // i, so the expression after the '#' starts at beginColumn + i + 2.
                    ExprParser sub = new ExprParser(new UndottedCFMLLexer(inner, 0, inner.length(), t.beginLine, t.beginColumn + i + 2), false);
                    ExprNode e = sub.expression();
                    if (!sub.atEnd()) {
                        throw sub.unexpected();
                    }
                    parts.add(e);
                    i = close + 1;
                } else {
                    text.append(c);
                    i++;
                }
            }
            // A string with no text and no expression still yields one literal, holding nothing.
            if (text.length() > 0 || parts.isEmpty()) {
                parts.add(literal(text.toString(), t));
            }
            if (parts.size() == 1) {
                ExprNode only = parts.get(0);
                // With a single part, a literal is returned as it is. A lone expression keeps its
                // value when keepValue is set and is otherwise cast to String.
                return only instanceof ASTliteral || keepValue ? only : ASToperator.cast(only, String.class, t);
            }
            ExprNode result = parts.get(0);
            // Several parts are concatenated left to right, so "Hi #name#!" becomes
            // CONCAT(CONCAT("Hi ", name), "!").
            for (int k = 1; k < parts.size(); k++) {
                result = ASToperator.make(JJTCONCAT, t, new ExprNode[] {result, parts.get(k)});
            }
            return result;
        }

        private ASTliteral literal(String s, Token t) {
            ASTliteral lit = new ASTliteral(s);
            lit.setStartToken(t);
            return lit;
        }
    }
}
