/*
 * Invokes one function of a component, found by its file path, from Java code. If a request is
 * already running with a page context, the call reuses that context. Otherwise invoke builds a
 * fresh FusionContext over the servlet objects, makes it the thread's current context for the
 * duration of the call, and then restores the previous one. The output is either flushed at once
 * or held in unflushed until flush() is called.
 */
package coldfusion.cfc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Calls the functions of a component (by its file) from Java code. Inside a running request the
 * request's context is used; otherwise, or with a request and response given, the call runs in
 * a context of its own (in the web application of the running request, else of the given
 * request), whose output goes to that response (flushed after the call unless autoFlush is off:
 * then flush() writes it).
 */
public class CFCProxy {
    private final String path;
    private boolean autoFlush = true;
    /**
     * Holds the context of the last call made with autoFlush off. Each such call overwrites it,
     * and flush() writes it and then clears it.
     */
    private FusionContext unflushed;

    public CFCProxy(String path) {
        this.path = path;
    }

    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    public Object invoke(String method, Object[] args) throws Throwable {
        FusionContext current = FusionContext.getCurrent();
        // A current context that has no pageContext cannot resolve the component, so the call
        // falls through and builds a context of its own.
        if (current != null && current.pageContext != null) {
            return call(current, method, args);
        }
        // The placeholder response writes into an in-memory buffer that nothing reads, so the
        // component's output is effectively dropped.
        return invoke(method, args, new DummyHttpServletRequest(path), new DummyHttpServletResponse());
    }

    public Object invoke(String method, Object[] args, HttpServletRequest request, HttpServletResponse response)
            throws Throwable {
        FusionContext context = new FusionContext();
        FusionContext current = FusionContext.getCurrent();
        // The servlet comes from the running context if there is one. Otherwise it comes from the
        // request, and DummyHttpServletRequest returns null for that.
        context.setServletObjects(current == null ? request.getServletContext() : current.servlet, request, response);
        // The application is borrowed from the running context only when setServletObjects left it
        // unset.
        if (context.application == null && current != null) context.application = current.application;
        context.setPagePath(path);
        // setCurrent returns the context it replaces. The finally block puts that context back
        // even when the call throws, so the caller's thread context is left unchanged.
        FusionContext old = FusionContext.setCurrent(context);
        try {
            // The symbol table is set up only after the new context has become current, and before
            // the component is resolved against it.
            context.SymTab_initForRequest(false);
            Object result = call(context, method, args);
            // If call throws, this line is never reached. The failed call's output is then neither
            // flushed nor kept for flush().
            if (autoFlush) context.pageContext.flushOutput();
            else unflushed = context;
            return result;
        } finally {
            FusionContext.setCurrent(old);
        }
    }

    /** As invoke with a request and response, but the component's output goes to out. */
    public Object invoke(String method, Object[] args, HttpServletRequest request, HttpServletResponse response,
            final OutputStream out) throws Throwable {
        // Only getWriter and flushBuffer are overridden. Every other method, including
        // getOutputStream, still goes to the wrapped response.
        return invoke(method, args, request, new HttpServletResponseWrapper(response) {
            private PrintWriter writer;

            public PrintWriter getWriter() {
                if (writer == null) {
                    // The writer is built on the first call, using the encoding in effect at that
                    // moment. Charset.forName throws if getCharacterEncoding returns null or an
                    // unknown name.
                    writer = new PrintWriter(new OutputStreamWriter(out, Charset.forName(getCharacterEncoding())));
                }
                return writer;
            }

            public void flushBuffer() throws IOException {
                // The writer's buffered characters are pushed into out first, so that out.flush()
                // passes them on.
                if (writer != null) writer.flush();
                out.flush();
            }
        });
    }

    /** Writes the output of the last call made with autoFlush off. */
    public void flush() throws IOException {
        if (unflushed != null) {
            unflushed.pageContext.flushOutput();
            // Cleared so that a second flush() with no new call in between does nothing.
            unflushed = null;
        }
    }

    private Object call(FusionContext context, String method, Object[] args) throws Throwable {
        // The component is resolved again on every call, because this class keeps no instance
        // between calls.
        TemplateProxy component = TemplateProxyFactory.resolveFile(context.pageContext, new File(path));
        return component.invoke(method, args, context.pageContext);
    }
}
