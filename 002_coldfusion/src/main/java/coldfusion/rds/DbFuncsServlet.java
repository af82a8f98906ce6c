/*
 * Answers database questions from an RDS client through the server's data source service and a
 * JDBC connection to a named data source.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DataSrcImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

import javax.servlet.ServletException;

/**
 * DBFUNCS: argument 0 the operation. DSNINFO answers the names of the server's data sources;
 * TABLEINFO the tables of the data source named by argument 1, each as three strings:
 * schema, name and type.
 */
public class DbFuncsServlet extends RdsServlet {

    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws ServletException {
        String op = req.getMetaString(0);
        DataSourceService service = ServiceFactory.getDataSourceService();
        // The operation is matched without regard to case; a missing operation falls to the last
        // branch and reads "Unknown DBFUNCS operation null".
        if ("DSNINFO".equalsIgnoreCase(op)) {
            // Copying the keys into a TreeSet sends the names in their natural order.
            for (Object name : new TreeSet<Object>(service.getDatasources().keySet()))
                resp.addMetaData(String.valueOf(name));
        } else if ("TABLEINFO".equalsIgnoreCase(op)) {
            DataSrcImpl ds = new DataSrcImpl();
            ds.setDatasrc(req.getMetaString(1));
            // Try-with-resources closes the result set and then the connection, also when reading
            // fails.
            try (Connection c = ds.getConnection();
                 ResultSet rs = c.getMetaData().getTables(null, null, "%", null)) {
                while (rs.next()) {
                    // The schema can be null for databases without schemas; String.valueOf then
                    // sends "null".
                    resp.addMetaData(String.valueOf(rs.getString("TABLE_SCHEM")));
                    resp.addMetaData(rs.getString("TABLE_NAME"));
                    resp.addMetaData(rs.getString("TABLE_TYPE"));
                }
            } catch (SQLException e) {
                throw new ServletException(e.getMessage(), e);
            }
        } else {
            throw new ServletException("Unknown DBFUNCS operation " + op);
        }
    }
}
