/*
 * A link in the filter chain that wraps next.invoke with the application's own code.
 * Application.cfm takes a short path with no event invoker. Otherwise scopes are prepared and the
 * events go through the APPLICATION scope's AppEventInvoker, falling back to the next filter when
 * there is no invoker or events are turned off.
 */
package coldfusion.filter;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Cast;

import java.io.File;

/**
 * Runs the application's request events around the page: with an Application.cfc it sets up
 * the SESSION (and CLIENT) scope first, then runs its
 * onRequestStart, onRequest (which then runs the page itself), onRequestEnd and
 * onMissingTemplate, and onError / onAbort when the request fails or is aborted; with an
 * Application.cfm that page before, and OnRequestEnd.cfm after.
 */
public class ApplicationFilter extends FusionFilter {
    /** What kind of request runs the chain: 0 template (or Flash remoting), 1/2 web service, 3 CFC. */
    private final int requestType;

    public ApplicationFilter(FusionFilter next) {
        this(next, 0);
    }

    public ApplicationFilter(FusionFilter next, int requestType) {
        super(next);
        this.requestType = requestType;
    }

    public void invoke(FusionContext context) throws Throwable {
        File appFile = context.getApplicationFile();
        // Only the .cfm suffix is checked; any other file, or null, goes to the component path.
        if (appFile != null && appFile.getName().endsWith(".cfm")) {
            include(context, appFile);
            next.invoke(context);
            File end = new File(appFile.getParentFile(), "OnRequestEnd.cfm");
            // OnRequestEnd.cfm is looked up beside Application.cfm and skipped for a missing page;
            // if the page throws, this line is never reached.
            if (end.isFile() && !context.isMissingTemplate()) include(context, end);
            return;
        }
        AppHelper helper = context.getAppHelper();
        if (helper != null) {
            // Session and client setup and the URL token come before any event, so the event
            // handlers run with those scopes already set up.
            helper.ValidateClientAndSession();
            helper.setupClientScope();
            helper.setupSessionScope();
            helper.computeURLToken();
            AppHelper.protectScopes(context);
        }
        Object app = context.hiddenScope.get("APPLICATION");
        AppEventInvoker invoker = app instanceof ApplicationScope ? ((ApplicationScope) app).getEventInvoker() : null;
        if (invoker == null || !context.getApplicationEventEnableStatus()) {
            next.invoke(context);
            return;
        }
        Object[] page = new Object[] { context.getRequest().getServletPath() };
        if (context.isMissingTemplate()) {
            if (invoker.isMethodPresent("onMissingTemplate")) {
                Object handled = invoker.onMissingTemplate(page, context);
                // A null or true result means the application handled the missing page, so the
                // flag is cleared; false leaves it set. The request events do not run either way.
                if (handled == null || Cast._boolean(handled)) context.setMissingTemplate(false);
            }
            return;
        }
        String event = "onRequestStart";
        try {
            if (invoker.isMethodPresent("onRequestStart")) {
                Object go = invoker.onRequestStart(page, context);
                // An explicit false stops the request: neither the page nor onRequestEnd runs. A
                // null result continues.
                if (go != null && !Cast._boolean(go)) return;
            }
            event = "onRequest";
            // onRequest replaces the direct page call only for template requests (type 0); web
            // service and CFC requests always go straight to next.
            if (requestType == 0 && invoker.isMethodPresent("onRequest")) invoker.onRequest(page, context);
            else next.invoke(context);
            // event names the step that was running, so onError receives e.g. "onRequest" when the
            // page fails, or "onRequestEnd" when the end handler does.
            event = "onRequestEnd";
            if (invoker.isMethodPresent("onRequestEnd")) invoker.onRequestEnd(page, context);
        } catch (AbortException abort) {
            if (invoker.isMethodPresent("onAbort")) invoker.onAbort(page, context);
            // Rethrown after onAbort so the abort still ends the request; because this catch comes
            // before the Throwable branch, onError never sees an abort.
            throw abort;
        } catch (Throwable t) {
            // an error of the page goes to the application's onError when it has one
            if (!invoker.isMethodPresent("onError")) throw t;
            invoker.onError(new Object[] { t, event }, context);
        }
    }

    private static void include(FusionContext context, File file) throws Throwable {
        CfincludeFilter.include(context, file.getPath());
    }

    /** Application.cfm, Application.cfc and OnRequestEnd.cfm cannot be requested. */
    public static class ReservedTemplateException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String templateName;

        public ReservedTemplateException(String templateName) {
            this.templateName = templateName;
        }
    }
}
