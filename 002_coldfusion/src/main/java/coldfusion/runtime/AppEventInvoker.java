/*
 * Holds the component made from an Application.cfc file and calls its event functions by name.
 * Every event method goes through invoke. invoke does nothing when the component lacks a function
 * of that name, and otherwise runs it with the given FusionContext made current for the call.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.io.File;
import java.util.Map;

/**
 * The Application.cfc of an application: its THIS scope (the settings) and its event methods
 * (onApplicationStart, onRequestStart, onError, onAbort…), called by name when present.
 */
public class AppEventInvoker {
    private final String path;
    private final TemplateProxy component;

    public AppEventInvoker(String path) throws Throwable {
        this(path, false);
    }

    /**
     * Makes the application's component from its file (its statements outside functions run,
     * setting THIS). From the command line (cli) the component is made the same way.
     */
    public AppEventInvoker(String path, boolean cli) throws Throwable {
        this.path = path;
        FusionContext fc = FusionContext.getCurrent();
        // Without a current FusionContext, the file is resolved with no page context.
        component = TemplateProxyFactory.resolveFile(fc == null ? null : fc.pageContext, new File(path));
    }

    public String getPath() {
        return path;
    }

    /** The component's THIS scope: the application's settings. */
    public Map getThisScope() {
        // The component itself is returned, since a TemplateProxy is a Map of its variables.
        return component;
    }

    public boolean isMethodPresent(String name) {
        // A variable of that name that is not a function does not count as the event.
        return component.get(name) instanceof UDFMethod;
    }

    /** Calls the event method when the component has it; its result, or null. */
    public Object invoke(String name, Object[] args, FusionContext fc) throws Throwable {
        if (!isMethodPresent(name)) return null;
        // The previous context is restored in finally. A caller working for another request, such
        // as the session sweep in AppHelper, gets its own context back even when the event throws.
        FusionContext old = FusionContext.setCurrent(fc);
        try {
            // A null fc runs the function without a page context.
            return component.invoke(name, args, fc == null ? null : fc.pageContext);
        } finally {
            FusionContext.setCurrent(old);
        }
    }

    public Object onApplicationStart(Object[] args, FusionContext fc) throws Throwable {
        return invoke("onApplicationStart", args, fc);
    }

    public Object onApplicationEnd(Object[] args, FusionContext fc) throws Throwable {
        return invoke("onApplicationEnd", args, fc);
    }

    public Object onRequestStart(Object[] args, FusionContext fc) throws Throwable {
        return invoke("onRequestStart", args, fc);
    }

    public Object onRequest(Object[] args, FusionContext fc) throws Throwable {
        return invoke("onRequest", args, fc);
    }

    public Object onRequestEnd(Object[] args, FusionContext fc) throws Throwable {
        return invoke("onRequestEnd", args, fc);
    }

    public Object onMissingTemplate(Object[] args, FusionContext fc) throws Throwable {
        return invoke("onMissingTemplate", args, fc);
    }

    public Object onError(Object[] args, FusionContext fc) throws Throwable {
        return invoke("onError", args, fc);
    }

    public Object onAbort(Object[] args, FusionContext fc) throws Throwable {
        return invoke("onAbort", args, fc);
    }

    /** A remote (Flash) call of a component's function; the arguments are the CFC name, method and its arguments. */
    public Object OnCfcRequest(Object[] args, FusionContext fc) throws Throwable {
        // The event function is named onCFCRequest, which differs in case from this Java method.
        return invoke("onCFCRequest", args, fc);
    }
}
