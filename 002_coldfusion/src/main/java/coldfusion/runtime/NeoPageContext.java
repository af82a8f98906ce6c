/*
 * Implements the JSP PageContext for CFML pages. initialize wires up the servlet objects and wraps
 * the response in a CFOutput, while initializeChild gives an included page a context that shares
 * the request, output, VARIABLES scope and random generator but starts with its own empty stacks.
 * Function calls push and pop LocalScopes, and the head is the active call. findVariable searches
 * scope names, the local chain, VARIABLES, the thread's local scope and then the request scopes
 * held by fusionContext. The JSP attribute methods map names shaped like CFML variables onto that
 * lookup; other names stay in pageAttributes.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.io.IOException;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

/**
 * The page context of a running CFML page: the servlet objects, the output writer stack, the
 * page's VARIABLES scope, the active function LOCAL scopes and the request's scopes by name.
 */
public class NeoPageContext extends PageContext {
    private Servlet servlet;
    private ServletRequest request;
    private ServletResponse response;
    private ServletContext servletContext;
    private FusionContext fusionContext;
    private Object page;
    private Tag parentTag;
    /**
     * Holds attributes whose names are not CFML variable names, such as dotted class names.
     */
    private final Map pageAttributes = new java.util.HashMap();
    private JspWriter out;
    private CFOutput cfOutput;
    /**
     * Writers saved by pushBody; the head is the writer that popBody restores.
     */
    private final LinkedList<JspWriter> outStack = new LinkedList<JspWriter>();
    private VariableScope variableScope = new VariableScope();
    /**
     * The head is the innermost running function call.
     */
    private final LinkedList<LocalScope> localScopes = new LinkedList<LocalScope>();
    private final LinkedList<LocalScope> superScopes = new LinkedList<LocalScope>();
    private final LinkedList<Boolean> wsSettings = new LinkedList<Boolean>();
    private Scope threadAttributeScope;
    private LocalScope threadLocalScope;
    private boolean flushOutput = true;
    /**
     * Kept equal to threadLocalScope != null by setThreadLocalScope.
     */
    private boolean underCFThread;
    private Random random;
    /**
     * Each included path is kept once, in first-included order.
     */
    private final List<String> includedFiles = new ArrayList<String>();

    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) throws IOException {
        this.servlet = servlet;
        this.request = request;
        this.response = response;
        // When the servlet gives no context, setFusionContext fills it later from
        // fusionContext.application.
        if (servlet != null && servlet.getServletConfig() != null) servletContext = servlet.getServletConfig().getServletContext();
        // a page answers HTML in the server's charset unless it sets another type (cfcontent)
        if (response != null && response.getContentType() == null) response.setContentType("text/html; charset=" + RuntimeServiceImpl.getDefaultCharset());
        // ResponseWriter takes the response's writer only on the first write.
        this.cfOutput = new CFOutput(new ResponseWriter(), bufferSize, autoFlush);
        this.out = cfOutput;
    }

    /** A context for a page included from parent: same request, output and scopes. */
    public NeoPageContext initializeChild(Object page, Tag parentTag) {
        // The child shares this context's request, writers, VARIABLES scope and random generator.
        // It gets its own page attributes, scope stacks, included-file list and thread scopes, and
        // flushOutput true.
        NeoPageContext child = new NeoPageContext();
        child.servlet = servlet;
        child.request = request;
        child.response = response;
        child.servletContext = servletContext;
        child.fusionContext = fusionContext;
        child.out = out;
        child.cfOutput = cfOutput;
        child.variableScope = variableScope;
        child.page = page;
        child.parentTag = parentTag;
        // random is shared only if it already exists. If it is still null, parent and child each
        // make their own on first use.
        child.random = random;
        return child;
    }

    public void release() {
        // Clears page attributes and both scope stacks; output, VARIABLES and thread scopes are
        // left as they are.
        pageAttributes.clear();
        localScopes.clear();
        superScopes.clear();
    }

    public FusionContext getFusionContext() {
        return fusionContext;
    }

    public void setFusionContext(FusionContext fusionContext) {
        this.fusionContext = fusionContext;
        // Fills servletContext only when initialize left it null.
        if (servletContext == null && fusionContext != null) servletContext = fusionContext.application;
    }

    public void setPage(Object page) {
        this.page = page;
    }

    public Object getPage() {
        return page;
    }

    public Tag getParentTag() {
        return parentTag;
    }

    public VariableScope getVariableScope() {
        return variableScope;
    }

    public void setVariableScope(VariableScope variableScope) {
        this.variableScope = variableScope;
    }

    /** A built-in scope of the request by name (URL, FORM, CGI, REQUEST, APPLICATION…), or null. */
    public Object SymTab_findBuiltinScope(String name) {
        // VARIABLES and LOCAL come from this context; LOCAL is null outside a function call.
        if ("VARIABLES".equalsIgnoreCase(name)) return variableScope;
        if ("LOCAL".equalsIgnoreCase(name)) return getActiveFunctionLocalScope();
        return fusionContext == null ? null : fusionContext.hiddenScope.get(name);
    }

    /**
     * The value of a name split in parts (scope or variable, then keys). A first part that names
     * no scope is looked up as a variable of the page.
     */
    public Object SymTab_resolveSplitName(String[] parts) {
        Object value = SymTab_findBuiltinScope(parts[0]);
        // A first part that is no scope is looked up as a variable, so "myStruct.key" works like
        // "url.key".
        if (value == null) value = findVariable(parts[0]);
        for (int i = 1; i < parts.length && value != null; i++) {
            // Each key is passed as written to Map.get. A non-Map part stops the walk with null,
            // so for ["url","id","x"], a String id gives null.
            value = value instanceof Map ? ((Map) value).get(parts[i]) : null;
        }
        return value;
    }

    /** A scope by its name, else a variable by name through the scopes in CFML search order, or null. */
    public Object findVariable(String name) {
        Object scope = SymTab_findBuiltinScope(name);
        if (scope != null) return scope;
        // Follows enclosing, so a closure sees its own LOCAL first and then the LOCAL of the
        // function it was made in.
        for (LocalScope local = getActiveFunctionLocalScope(); local != null; local = local.enclosing) {
            if (local.containsKey(name)) return local.get(name);
        }
        // Next come VARIABLES and the thread's LOCAL scope, then the request scopes in the order
        // of the array below. The first holder wins, so an id present in both URL and FORM returns
        // the URL value.
        if (variableScope.containsKey(name)) return variableScope.get(name);
        if (threadLocalScope != null && threadLocalScope.containsKey(name)) return threadLocalScope.get(name);
        if (fusionContext != null) {
            String[] order = { "CGI", "CLI", "URL", "FORM", "COOKIE", "CLIENT" };
            for (String scopeName : order) {
                Object s = fusionContext.hiddenScope.get(scopeName);
                if (s instanceof Map && ((Map) s).containsKey(name)) return ((Map) s).get(name);
            }
        }
        return null;
    }

    public LocalScope getActiveFunctionLocalScope() {
        return localScopes.isEmpty() ? null : localScopes.getFirst();
    }

    public void pushNewFunctionLocalScope(LocalScope scope) {
        localScopes.addFirst(scope);
    }

    public LocalScope popFunctionLocalScope() {
        // An empty stack gives null instead of throwing.
        return localScopes.isEmpty() ? null : localScopes.removeFirst();
    }

    public LocalScope getSuperScope() {
        return superScopes.isEmpty() ? null : superScopes.getFirst();
    }

    public void pushSuperScope(LocalScope scope) {
        superScopes.addFirst(scope);
    }

    public void popSuperScope() {
        if (!superScopes.isEmpty()) superScopes.removeFirst();
    }

    public void pushWSManagementSetting(boolean suppress) {
        wsSettings.addFirst(Boolean.valueOf(suppress));
    }

    public void popWSManagementSetting() {
        if (!wsSettings.isEmpty()) wsSettings.removeFirst();
    }

    public Scope getThreadAttributeScope() {
        return threadAttributeScope;
    }

    public void setThreadAttributeScope(Scope scope) {
        this.threadAttributeScope = scope;
    }

    public LocalScope getThreadLocalScope() {
        return threadLocalScope;
    }

    public void setThreadLocalScope(LocalScope scope) {
        this.threadLocalScope = scope;
        // Setting a thread local scope marks the context as running under cfthread, and clearing
        // it clears the mark.
        this.underCFThread = scope != null;
    }

    public boolean isUnderCFThread() {
        return underCFThread;
    }

    /** Hands the parent's default query scope (cfoutput/cfloop query) to this included page. */
    public void propagateDefaultQueryScope(NeoPageContext parent) {
        // The dotted key fits isVariableName's pattern, so it stays a page attribute only while no
        // scope or variable named "coldfusion" resolves.
        Object query = parent.getAttribute("coldfusion.runtime.DefaultQueryScope");
        if (query != null) setAttribute("coldfusion.runtime.DefaultQueryScope", query);
    }

    public Random getRandomNumberGenerator() {
        // SecureRandom is made on first use; children made after this share it.
        if (random == null) random = new SecureRandom();
        return random;
    }

    public String getIncludedFile(String path) {
        // Returns the path itself when it is recorded, so callers test for null.
        return includedFiles.contains(path) ? path : null;
    }

    public void addIncludedFile(String path) {
        if (!includedFiles.contains(path)) includedFiles.add(path);
    }

    public void setFlushOutput(boolean flushOutput) {
        this.flushOutput = flushOutput;
    }

    /** Sends what the page wrote so far to the client, unless flushing is switched off. */
    public void flushOutput() throws IOException {
        if (flushOutput && cfOutput != null) cfOutput.flush();
    }

    public void setArrayAttribute(String name, Object value) {
        setAttribute(name, value);
    }

    /** The page's own output writer (cfoutput and enablecfoutputonly state). */
    public CFOutput getCFOutput() {
        return cfOutput;
    }

    public JspWriter getOut() {
        return out;
    }

    public JspWriter pushBody(Writer writer) {
        outStack.addFirst(out);
        // The current writer is saved, then the given writer is wrapped with an unbounded buffer
        // and autoflush.
        out = new CFOutput(writer, JspWriter.UNBOUNDED_BUFFER, true);
        return out;
    }

    public BodyContent pushBody() {
        outStack.addFirst(out);
        // The body buffers text until the tag takes it; its enclosing writer is the one saved
        // above.
        PageBody body = new PageBody(out);
        out = body;
        return body;
    }

    public JspWriter popBody() {
        // On an empty stack, out is left unchanged.
        if (!outStack.isEmpty()) out = outStack.removeFirst();
        return out;
    }

    /** Drops the bodies that tags left pushed when they threw, back to the given writer. */
    public JspWriter popBodiesTo(JspWriter writer) {
        while (out != writer && !outStack.isEmpty()) out = outStack.removeFirst();
        // The loop above stops at the given writer, or at the bottom saved writer when the given
        // writer is never reached.
        return out;
    }

    /**
     * A tag's result by name (name=, result=, variable=…) is a variable of the page, or of the scope
     * or struct its first part names; other names (dotted names of classes) stay page attributes.
     */
    public void setAttribute(String name, Object value) {
        // A null value removes the name from pageAttributes only. Otherwise: non-variable names go
        // to pageAttributes, and a CfJspPage stores variable names through _set. Else a plain name
        // like "result" goes into VARIABLES, and "url.id" resolves "url" and puts "id" into it.
        if (value == null) pageAttributes.remove(name);
        else if (!isVariableName(name)) pageAttributes.put(name, value);
        else if (page instanceof CfJspPage) ((CfJspPage) page)._set(name, value);
        else if (name.indexOf('.') < 0) variableScope.put(name, value);
        else ((Map) SymTab_resolveSplitName(name.substring(0, name.lastIndexOf('.')).split("\\."))).put(name.substring(name.lastIndexOf('.') + 1), value);
    }

    private boolean isVariableName(String name) {
        int dot = name.indexOf('.');
        // Each dotted part starts with a letter or underscore. A dotted name counts only when its
        // first part resolves, so "foo.bar" with no foo is false and stays a page attribute.
        return name.matches("[A-Za-z_][\\w$]*(\\.[A-Za-z_][\\w$]*)*") && (dot < 0 || findVariable(name.substring(0, dot)) != null);
    }

    public void setAttribute(String name, Object value, int scope) {
        switch (scope) {
        case REQUEST_SCOPE:
            // REQUEST and APPLICATION go straight to the servlet objects; PAGE, SESSION and any
            // other value follow the page rule.
            request.setAttribute(name, value);
            break;
        case APPLICATION_SCOPE:
            servletContext.setAttribute(name, value);
            break;
        default:
            setAttribute(name, value);
        }
    }

    public Object getAttribute(String name) {
        Object o = pageAttributes.get(name);
        // A page attribute wins, and a non-variable name never reaches the CFML lookup.
        if (o != null || !isVariableName(name)) return o;
        // The dot must come after the first character, so ".x" goes to findVariable whole.
        return name.indexOf('.') > 0 ? SymTab_resolveSplitName(name.split("\\.")) : findVariable(name);
    }

    public Object getAttribute(String name, int scope) {
        switch (scope) {
        case REQUEST_SCOPE:
            return request == null ? null : request.getAttribute(name);
        case APPLICATION_SCOPE:
            return servletContext == null ? null : servletContext.getAttribute(name);
        default:
            return getAttribute(name);
        }
    }

    /**
     * A page attribute, else a request or application attribute, else the CFML variable of that
     * name (a scope name, a variable, or a dotted name such as url.id).
     */
    public Object findAttribute(String name) {
        Object o = getAttribute(name);
        if (o == null) o = getAttribute(name, REQUEST_SCOPE);
        if (o == null) o = getAttribute(name, APPLICATION_SCOPE);
        // Empty names are skipped. This step reaches the CFML lookup even for names isVariableName
        // rejects, such as ones with a leading digit.
        if (o == null && name.length() > 0) {
            o = name.indexOf('.') > 0 ? SymTab_resolveSplitName(name.split("\\.")) : findVariable(name);
        }
        return o;
    }

    public void removeAttribute(String name) {
        pageAttributes.remove(name);
        // Only undotted names are removed from VARIABLES; the request attribute is removed too.
        if (name.indexOf('.') < 0) variableScope.remove(name);
        if (request != null) request.removeAttribute(name);
    }

    public void removeAttribute(String name, int scope) {
        if (scope == REQUEST_SCOPE) request.removeAttribute(name);
        else if (scope == APPLICATION_SCOPE) servletContext.removeAttribute(name);
        else pageAttributes.remove(name);
    }

    public int getAttributesScope(String name) {
        if (getAttribute(name) != null) return PAGE_SCOPE;
        if (getAttribute(name, REQUEST_SCOPE) != null) return REQUEST_SCOPE;
        if (getAttribute(name, APPLICATION_SCOPE) != null) return APPLICATION_SCOPE;
        // 0 matches none of the JSP scope constants, so it means not found.
        return 0;
    }

    public Enumeration<String> getAttributeNamesInScope(int scope) {
        if (scope == REQUEST_SCOPE) return request.getAttributeNames();
        if (scope == APPLICATION_SCOPE) return servletContext.getAttributeNames();
        // Copies the keys, so later changes do not touch the enumeration.
        return Collections.enumeration(new ArrayList<String>(pageAttributes.keySet()));
    }

    public HttpSession getSession() {
        // getSession(false) never creates a session and returns null when there is none.
        return request instanceof HttpServletRequest ? ((HttpServletRequest) request).getSession(false) : null;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public Exception getException() {
        return null;
    }

    public ServletConfig getServletConfig() {
        return servlet == null ? null : servlet.getServletConfig();
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void forward(String relativeUrlPath) throws ServletException, IOException {
        servletContext.getRequestDispatcher(relativeUrlPath).forward(request, response);
    }

    public void include(String relativeUrlPath) throws ServletException, IOException {
        include(relativeUrlPath, true);
    }

    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        // Flushing first puts the page's output ahead of the included resource's output.
        if (flush) out.flush();
        servletContext.getRequestDispatcher(relativeUrlPath).include(request, response);
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        handlePageException((Throwable) e);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException {
        // Runtime and IO exceptions pass through unchanged; anything else is wrapped in a
        // ServletException.
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof IOException) throw (IOException) t;
        throw new ServletException(t);
    }

    @SuppressWarnings("deprecation")
    public ExpressionEvaluator getExpressionEvaluator() {
        return null;
    }

    @SuppressWarnings("deprecation")
    public VariableResolver getVariableResolver() {
        return null;
    }

    public ELContext getELContext() {
        return null;
    }

    /** The response's writer, taken only when output is written, so a page may still use the stream. */
    class ResponseWriter extends Writer {
        public void write(char[] cbuf, int off, int len) throws IOException {
            // The writer is fetched on each call, so a page that uses the output stream and writes
            // no text never asks for the writer.
            response.getWriter().write(cbuf, off, len);
        }

        public void flush() throws IOException {
            response.getWriter().flush();
        }

        public void close() throws IOException {
            response.getWriter().close();
        }
    }

    /** The output of a tag body, kept until the tag takes it. */
    class PageBody extends BodyContent {
        /**
         * Grows without limit, which is why getRemaining reports Integer.MAX_VALUE.
         */
        private final StringBuilder buffer = new StringBuilder();

        PageBody(JspWriter enclosing) {
            super(enclosing);
        }

        public void write(char[] cbuf, int off, int len) {
            buffer.append(cbuf, off, len);
        }

        public java.io.Reader getReader() {
            return new java.io.StringReader(buffer.toString());
        }

        public String getString() {
            return buffer.toString();
        }

        public void writeOut(Writer w) throws IOException {
            // Copies the content out and leaves the buffer as it is.
            w.write(buffer.toString());
        }

        public void newLine() {
            // Uses the platform's line separator.
            buffer.append(System.lineSeparator());
        }

        public void print(boolean b) {
            buffer.append(b);
        }

        public void print(char c) {
            buffer.append(c);
        }

        public void print(int i) {
            buffer.append(i);
        }

        public void print(long l) {
            buffer.append(l);
        }

        public void print(float f) {
            buffer.append(f);
        }

        public void print(double d) {
            buffer.append(d);
        }

        public void print(char[] s) {
            buffer.append(s);
        }

        public void print(String s) {
            buffer.append(s);
        }

        public void print(Object obj) {
            buffer.append(obj);
        }

        public void println() {
            newLine();
        }

        public void println(boolean x) {
            print(x);
            newLine();
        }

        public void println(char x) {
            print(x);
            newLine();
        }

        public void println(int x) {
            print(x);
            newLine();
        }

        public void println(long x) {
            print(x);
            newLine();
        }

        public void println(float x) {
            print(x);
            newLine();
        }

        public void println(double x) {
            print(x);
            newLine();
        }

        public void println(char[] x) {
            print(x);
            newLine();
        }

        public void println(String x) {
            print(x);
            newLine();
        }

        public void println(Object x) {
            print(x);
            newLine();
        }

        public void clear() {
            buffer.setLength(0);
        }

        public void clearBuffer() {
            buffer.setLength(0);
        }

        /**
         * Closing does nothing, so the content can still be read afterwards.
         */
        public void close() {
        }

        public int getRemaining() {
            return Integer.MAX_VALUE;
        }
    }
}
