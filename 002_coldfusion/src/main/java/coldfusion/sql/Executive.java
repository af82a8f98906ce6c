package coldfusion.sql;

import coldfusion.server.ConfigMap;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.List;
import java.util.ArrayList;

/**
 * The data source service: the JDBC drivers of neo-drivers.xml and the data sources of
 * neo-datasource.xml.
 */
public class Executive extends ServiceBase implements DataSourceService {

    private final File configFile;
    private final File datasourceFile;
    private final String rootDir;
    private ConfigMap settings;
    private ConfigMap datasources;
    private final List cachedQueries = new ArrayList();

    public Executive(File configFile, File datasourceFile, String rootDir) {
        this.configFile = configFile;
        this.datasourceFile = datasourceFile;
        this.rootDir = rootDir;
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
        datasources = (ConfigMap) deserialize(datasourceFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
        serialize(datasources, datasourceFile);
    }

    public boolean datasourceExists(String name) {
        return datasources.containsKey(name);
    }

    /** The data source of that name (names match without regard to case), or null. */
    public java.util.Map getDatasource(String name) {
        for (java.util.Iterator i = datasources.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            if (String.valueOf(key).equalsIgnoreCase(name))
                return (java.util.Map) datasources.get(key);
        }
        return null;
    }

    public java.util.Map getDatasources() {
        return datasources;
    }

    /**
     * The queries held in the query cache; none are kept until queries run.
     */
    public void removeCachedQuery(String name, String dsn, coldfusion.runtime.Array inputParams, String region) {
        synchronized (cachedQueries) {
            for (java.util.Iterator i = cachedQueries.iterator(); i.hasNext();) {
                CachedQuery q = (CachedQuery) i.next();
                if (q.getSql().equals(name) && (dsn == null || dsn.equals(q.getDatasource()))) i.remove();
            }
        }
    }

    public List getCachedQueries() {
        return cachedQueries;
    }
}
