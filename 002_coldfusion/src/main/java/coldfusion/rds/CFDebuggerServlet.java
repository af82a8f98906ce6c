/*
 * Serves debugger commands over RDS. init reads the debug port, CF root directory and context root
 * from the LineDebuggerConfig singleton and builds a DebuggerRDSRequestManager from them. If any
 * step fails, init stores a ServletException and returns instead of throwing. processCmd then
 * returns that stored error, or an error when line debugging is disabled, and otherwise passes the
 * request to the manager.
 */
package coldfusion.rds;

import coldfusion.debug.LineDebuggerConfig;
import coldfusion.debugger.rds.handler.DebuggerRDSRequestManager;
import coldfusion.security.AuthorizedUser;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class CFDebuggerServlet extends RdsServlet
{
  private DebuggerRDSRequestManager reqMgr = null;
  /**
   * This is set instead of thrown, so the servlet still starts and each later request reports why
   * the debugger is unusable.
   */
  private ServletException initException = null;

  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);
    initializeDebugger(config);
  }

  private void initializeDebugger(ServletConfig config)
  {
    String host = "localhost";
    String cfRootDir = null;
    String ctxRoot = null;
    String canonicalCtxRoot = null;

    int port = 0;
    try
    {
      port = LineDebuggerConfig.getInstance().getDebuggerPort();

      cfRootDir = LineDebuggerConfig.getInstance().getCFRootDir();
      if (cfRootDir == null)
      {
        initException = new ServletException("Error starting the CF debugger. Error getting CF root directory");
        return;
      }
    }
    catch (Exception e)
    {
      initException = new ServletException(e.getMessage());
      return;
    }

    // A port of zero or below counts as not configured.
    if (port <= 0)
    {
      initException = new ServletException("Error getting debug port.");
      return;
    }
    try
    {
      // When no context root has been recorded yet, it is taken from this servlet's context and
      // stored in the shared config.
      ctxRoot = LineDebuggerConfig.getInstance().getCtxRoot();
      if (ctxRoot == null)
      {
        LineDebuggerConfig.getInstance().setCtxRoot(config.getServletContext());
        ctxRoot = LineDebuggerConfig.getInstance().getCtxRoot();
      }

      File ctxRootFile = new File(ctxRoot);
      // canonicalCtxRoot stays null when the directory is missing or cannot be resolved, and the
      // manager still receives the raw ctxRoot.
      try
      {
        if (ctxRootFile.exists()) {
          canonicalCtxRoot = ctxRootFile.getCanonicalPath();
        }
      } catch (IOException e) {
      }
      this.reqMgr = new DebuggerRDSRequestManager(host, ctxRoot, canonicalCtxRoot, 
        port, cfRootDir, LineDebuggerConfig.getInstance().getMaxDebuggingSessions());
    }
    catch (Exception e)
    {
      this.initException = new ServletException(e.getMessage());
      return;
    }
  }

  public String getServletInfo()
  {
    return "CF Debugger Servlet";
  }

  protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user)
    throws ServletException, IOException
  {
    if (this.initException != null)
    {
      resp.setError(this.initException);
      return;
    }

    if (!LineDebuggerConfig.getInstance().isLineDebuggerEnabled())
    {
      resp.setError(new ServletException("ColdFusion Line Debugger is not enabled."));
      return;
    }

    // reqMgr is non-null here, because every init path that leaves it unset also sets
    // initException.
    this.reqMgr.processRequest(req, resp);
  }
}
