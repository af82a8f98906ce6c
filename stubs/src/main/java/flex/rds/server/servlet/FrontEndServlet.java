package flex.rds.server.servlet;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the RDS front end of the maker's data services (not served by any registry): the
 * servlet an IDE posts its RDS requests to. The init-param "servlet.init" names the
 * IRDSServletInit class whose map gives the servlet of each command; the request parameter
 * "command" of the query string names the command (the body is the command's, so it is not read as a form). Each command's servlet is made and initialised with this servlet's
 * configuration the first time it is asked for, and then serves the request.
 */
public class FrontEndServlet extends HttpServlet {
    private Map<String, Class> commands;
    private final Map<String, Servlet> servlets = new HashMap<>();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String init = config.getInitParameter("servlet.init");
        try {
            commands = ((IRDSServletInit) Class.forName(init).getDeclaredConstructor().newInstance()).getServletCommandMap();
        } catch (ReflectiveOperationException e) {
            throw new ServletException("RDS command map " + init + " could not be loaded", e);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String command = command(req.getQueryString());
        Servlet servlet = command == null ? null : servletFor(command.toUpperCase());
        if (servlet == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown RDS command " + command);
            return;
        }
        servlet.service(req, resp);
    }

    /** The command of the query string, read without reading the body as a form. */
    private static String command(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("command="))
                return URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
        }
        return null;
    }

    private synchronized Servlet servletFor(String command) throws ServletException {
        Servlet servlet = servlets.get(command);
        Class type = commands.get(command);
        if (servlet == null && type != null) {
            try {
                servlet = (Servlet) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ServletException("RDS servlet " + type.getName() + " could not be made", e);
            }
            servlet.init(getServletConfig());
            servlets.put(command, servlet);
        }
        return servlet;
    }

    @Override
    public void destroy() {
        for (Servlet servlet : servlets.values())
            servlet.destroy();
    }
}
