/*
 * Maps each RDS command name to the servlet class that handles it, building a new HashMap on every
 * call. BROWSEDIR_STUDIO and BROWSEDIR both go to BrowseDirServlet, and DBGREQUEST goes to
 * CFDebuggerServlet.
 */
package coldfusion.rds;

import coldfusion.securityanalyzer.SecurityAnalyzerServlet;

import flex.rds.server.servlet.IRDSServletInit;

import java.util.HashMap;
import java.util.Map;

public class CFRDSServletInit
  implements IRDSServletInit
{
  public Map<String, Class> getServletCommandMap()
  {
    Map<String, Class> result = new HashMap<>();
    result.put("BROWSEDIR_STUDIO", BrowseDirServlet.class);
    result.put("BROWSEDIR", BrowseDirServlet.class);
    result.put("FILEIO", FileServlet.class);
    result.put("DBFUNCS", DbFuncsServlet.class);
    result.put("IDE_DEFAULT", IdeDefaultServlet.class);
    result.put("ADMINAPI", AdminApiServlet.class);
    result.put("GRAPHING", GraphingServlet.class);
    result.put("DBGREQUEST", CFDebuggerServlet.class);
    result.put("PGBUILDGREQUEST", PGBuildServlet.class);
    result.put("SECURITYANALYZER", SecurityAnalyzerServlet.class);
    return result;
  }
}
