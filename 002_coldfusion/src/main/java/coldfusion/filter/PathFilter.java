/*
 * Resolves the requested template to a real file, loads the application's Application.cfc
 * settings, and finds the compiled template class before passing control to the next FusionFilter.
 * invoke makes fc the current FusionContext for the call and restores the previous one afterwards,
 * so resolveApplicationScope reads it through FusionContext.getCurrent. When no template class
 * exists for the path, a CFC reached through an Ajax proxy is tried. A template that is still
 * missing is flagged on the context and reported as not found after the rest of the chain has run.
 */
package coldfusion.filter;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.compiler.JSDummyCFC;
import coldfusion.compiler.ParseException;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Scope;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

public final class PathFilter extends FusionFilter
{
  private ServletContext servletContext;
  /**
   * Real path used in place of a servlet-context lookup when the filter is built without a
   * servlet.
   */
  private String calledPage = null;

  public PathFilter(FusionFilter next, Servlet servlet)
  {
    super(next);
    this.servletContext = servlet.getServletConfig().getServletContext();
  }

  public PathFilter(FusionFilter next, String calledPath)
  {
    super(next);
    this.calledPage = calledPath;
  }

  @Override
  public void invoke(FusionContext fc)
    throws Throwable
  {
    String calledPage = Utils.getServletPath(fc.request);
    calledPage = Utils.canonicalizeURI(calledPage);
    int appServerType = AppServerUtils.getAppServerType();
    // For app server types other than those listed, any path beginning with /WEB-INF/, in any
    // case, is reported as a missing template.
    if ((appServerType != 0) && (appServerType != 1) && (appServerType != 2) && (appServerType != 7) && (calledPage.regionMatches(true, 0, "/WEB-INF/", 0, 9)))
    {
      throw new TemplateNotFoundException(calledPage);
    }
    String calledRealPath = null;
    if (null != this.servletContext) {
      calledRealPath = this.servletContext.getRealPath(calledPage);
    }
    else calledRealPath = this.calledPage;

    if (calledRealPath == null) {
      throw new TemplateNotFoundException(calledPage);
    }

    FusionContext oldContext = FusionContext.setCurrent(fc);
    try
    {
      fc.setPagePath(calledRealPath);
      // Application settings are applied before the template class is looked up or run.
      resolveApplicationScope(fc, calledRealPath);
      Class c = TemplateClassLoader.findClass(fc.getServletContext(), calledRealPath);
      if (c == null) {
        c = getCFCClassForAjaxProxy(calledPage, fc);

        if (c == null) {
          fc.setMissingTemplate(true);
        } else {
          // The Ajax lookup stored the mapped path on the context, so that path replaces the one
          // from the servlet context.
          calledRealPath = fc.getPagePath();
        }
      }

      // The JSDummyCFC class ends the request here without invoking the next filter.
      if ((c != null) && 
        (c.equals(JSDummyCFC.class))) {
        return;
      }
      this.next.invoke(fc);
      // The flag is checked only after the next filter returns, so the rest of the chain runs
      // before the not-found error is raised.
      if (fc.isMissingTemplate())
        throw new TemplateNotFoundException(calledPage);
    } catch (ParseException pex) {
      try {
        // When template debugging is on, a parse failure is reported to the debugger as a template
        // event with equal start and end times. An unavailable debugging service is ignored, and
        // the parse exception is rethrown either way.
        DebuggingService debuggingService = ServiceFactory.getDebuggingService();

        if ((debuggingService != null) && (debuggingService.getDebugger() != null) && (debuggingService.check(DebuggingService.TEMPLATE_EVENT)))
        {
          debuggingService.getDebugger().template(calledRealPath, System.currentTimeMillis(), System.currentTimeMillis());
        }

      }
      catch (ServiceFactory.ServiceNotAvailableException serviceNotAvailableException)
      {
      }
      throw pex;
    } finally {
      // Restoring the previous context keeps later calls on this thread from seeing this request's
      // context.
      FusionContext.setCurrent(oldContext);
    }
  }

  public static void resolveApplicationScope(FusionContext fc, String templatePath) throws Throwable
  {
    String pagePath = fc.getRequest().getServletPath();

    String name = Utils.getFileFromPath(pagePath);

    // Requests that name one of the reserved application templates are rejected, with file names
    // compared in any case.
    if ((name.equalsIgnoreCase("Application.cfm")) || (name.equalsIgnoreCase("OnRequestEnd.cfm")) || (name.equalsIgnoreCase("Application.cfc")))
    {
      throw new ApplicationFilter.ReservedTemplateException(name);
    }

    // The fc argument is replaced by the current context, which invoke sets before calling here.
    fc = FusionContext.getCurrent();
    fc.setWebRoot(fc.getServletContext().getRealPath("/"));

    File pt = TemplateClassLoader.findApplicationFile(null, fc.getWebRoot());
    String pathPT = null;
    if (pt != null) {
      fc.setApplicationPath(pt.getParent());
      fc.setApplicationFile(pt);
      pathPT = pt.getPath();
    }
    // Only a .cfc application file gets an event invoker and application settings; an
    // Application.cfm, or no file at all, leaves the scope untouched here.
    if ((pathPT != null) && (pathPT.endsWith(".cfc"))) {
      AppEventInvoker aei = null;

      // Mappings are switched on while Application.cfc is loaded and connected, and the old
      // setting is restored in finally whatever happens.
      boolean oldMapping = fc.setUseMappings(true);
      try {
        aei = new AppEventInvoker(pathPT);
        AppHelper appHelper = new AppHelper(fc.pageContext, aei, aei.getThisScope(), fc);
        fc.setAppHelper(appHelper);
        appHelper.validateMappings();
        Scope app = appHelper.connectApplication();
        if ((app instanceof ApplicationScope)) {
          ApplicationScope _app = (ApplicationScope)app;
          _app.setEventInvoker(aei);
        }
        appHelper.applyAppSettings((ApplicationScope)app);
      } catch (AbortException abex) {
        // An abort runs onAbort only when application events are enabled, then propagates.
        if ((fc.getApplicationEventEnableStatus()) && (aei != null)) aei.onAbort(new Object[] { pagePath }, fc);
        throw abex;
      } catch (Throwable t) {
        // If Application.cfc defines OnError, the error is handed to it and not rethrown;
        // otherwise a NeoException propagates as is, and anything else is wrapped with the
        // template path.
        if ((aei != null) && (aei.isMethodPresent("OnError"))) {
          aei.onError(new Object[] { t, "" }, fc);
        }
        else
        {
          if ((t instanceof NeoException)) {
            throw ((NeoException)t);
          }
          throw new ApplicationTemplateResolutionException(t, templatePath);
        }
      } finally {
        fc.setUseMappings(oldMapping);
      }
    }
  }

  private Class getCFCClassForAjaxProxy(String calledPage, FusionContext fc) throws IOException {
    // Only .cfc requests carrying an application name from AjaxUtils.decryptAppName are tried; the
    // named application's scope, when registered, is bound to the current request.
    String appName_url = AjaxUtils.decryptAppName();

    if ((appName_url != null) && (calledPage.endsWith(".cfc")))
    {
      ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName_url);

      if (appScope != null) {
        FusionContext.SymTab_setApplicationScope(appScope);
        fc.setApplicationName(appScope.getName());
      }

      // The real path is resolved with mappings on and the old setting restored, and the result is
      // saved as the page path so invoke can read it back.
      boolean oldUseMappings = fc.setUseMappings(true);
      String calledRealPath = fc.getRealPath(calledPage);
      fc.setUseMappings(oldUseMappings);
      fc.setPagePath(calledRealPath);
      return TemplateClassLoader.findClass(fc.getServletContext(), calledRealPath);
    }

    return null;
  }

  public static class ApplicationTemplateResolutionException extends ApplicationException {
    public String templateName;

    ApplicationTemplateResolutionException(Throwable cause, String templateName) {
      super(cause);
      this.templateName = templateName;
    }
  }
}
