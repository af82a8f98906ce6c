package flex.rds.server.servlet;

import java.util.Map;

/**
 * Stand-in for the RDS front end of the maker's data services (not served by any registry): the
 * program's table of RDS commands, each mapped to the servlet class that answers it.
 */
public interface IRDSServletInit {
    Map<String, Class> getServletCommandMap();
}
