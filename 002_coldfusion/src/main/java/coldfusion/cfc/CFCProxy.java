package coldfusion.cfc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls the functions of a component (by its file) from Java code. Inside a running request the
 * request's context is used; otherwise, or with a request and response given, the call runs in
 * a context of its own, whose output goes to that response (flushed after the call unless
 * autoFlush is off).
 */
public class CFCProxy {
    private final String path;
    private boolean autoFlush = true;

    public CFCProxy(String path) {
        this.path = path;
    }

    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    public Object invoke(String method, Object[] args) throws Throwable {
        FusionContext current = FusionContext.getCurrent();
        if (current != null && current.pageContext != null) {
            return call(current, method, args);
        }
        return invoke(method, args, new DummyHttpServletRequest(path), new DummyHttpServletResponse());
    }

    public Object invoke(String method, Object[] args, HttpServletRequest request, HttpServletResponse response)
            throws Throwable {
        FusionContext context = new FusionContext();
        FusionContext current = FusionContext.getCurrent();
        context.setServletObjects(current == null ? null : current.servlet, request, response);
        if (context.application == null && current != null) context.application = current.application;
        context.setPagePath(path);
        FusionContext old = FusionContext.setCurrent(context);
        try {
            context.SymTab_initForRequest(false);
            Object result = call(context, method, args);
            if (autoFlush) context.pageContext.flushOutput();
            return result;
        } finally {
            FusionContext.setCurrent(old);
        }
    }

    private Object call(FusionContext context, String method, Object[] args) throws Throwable {
        TemplateProxy component = TemplateProxyFactory.resolveFile(context.pageContext, new File(path));
        return component.invoke(method, args, context.pageContext);
    }
}
