/*
 * Supplies Hibernate with JDBC connections taken from a named ColdFusion datasource. configure
 * must run first: it reads the datasource name and the optional credentials from the Hibernate
 * properties under the three keys declared here. getConnection then points the shared DataSrcImpl
 * SQL proxy at that datasource and opens a connection through it.
 */
package coldfusion.orm.hibernate;

import coldfusion.sql.DataSrcImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.spi.Configurable;

public class CFConnectionProvider implements ConnectionProvider, Configurable {

    public static final String CF_DATASOURCE = "coldfusion.datasource";
    public static final String CF_DATASOURCE_USER = "coldfusion.datasource.user";
    public static final String CF_DATASOURCE_PASSWORD = "coldfusion.datasource.password";
    
    private String datasource;
    private String username;
    private String password;

    public void configure(Map props) throws HibernateException {
        datasource = (String)props.get(CF_DATASOURCE);
        username = (String)props.get(CF_DATASOURCE_USER);
        password = (String)props.get(CF_DATASOURCE_PASSWORD);        
    }

    public Connection getConnection() throws SQLException {
        DataSrcImpl dimpl = DataSrcImpl.getSqlProxy();
        // The proxy is re-pointed and validated only when it names a different datasource (or
        // none), so repeated calls for the same datasource skip validation; a failed validation is
        // rethrown as a HibernateException.
        if (dimpl.getName() == null || !dimpl.getName().equals(datasource)) {
            dimpl.setDatasrc(datasource);
            try {                
                dimpl.validate();
            } catch (SQLException e) {
                throw new HibernateException(e);
            }
        }
        // Explicit credentials are used only when both user and password are configured; if either
        // is missing, the datasource's own login is used.
        if (username != null && password != null) {
            return dimpl.getConnection(username, password);
        }
        else {
            return dimpl.getConnection();
        }
    }

    public void closeConnection(Connection conn) throws SQLException {
        conn.close();
    }

    public void close() throws HibernateException {}

    /**
     * Returning true lets Hibernate release connections aggressively, for example after each
     * statement.
     */
    public boolean supportsAggressiveRelease() {
        return true;
    }

    public boolean isUnwrappableAs(Class unwrapType) {
        return false;
    }

    public <T> T unwrap(Class<T> unwrapType) {        
        return null;
    }

}
