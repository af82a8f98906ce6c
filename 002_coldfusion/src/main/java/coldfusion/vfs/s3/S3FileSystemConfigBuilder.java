/*
 * Keeps S3 credentials and a default location in VFS FileSystemOptions through one shared
 * instance. Parameter names are prefixed with this class name so they cannot clash with other
 * builders' keys. Each getter returns whatever was set, or null when nothing was.
 */
package coldfusion.vfs.s3;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;

public class S3FileSystemConfigBuilder extends DefaultFileSystemConfigBuilder {
    private static S3FileSystemConfigBuilder instance = new S3FileSystemConfigBuilder();

    private static final String ACCESS_KEY_ID = S3FileSystemConfigBuilder.class.getName() + ".ACCESS_KEY_ID";

    private static final String SECRET_ACCESS_KEY = S3FileSystemConfigBuilder.class.getName() + ".SECRET_ACCESS_KEY";

    private static final String LOCATION = S3FileSystemConfigBuilder.class.getName() + ".LOCATION";


    public static S3FileSystemConfigBuilder getInstance() {
        return instance;
    }

    private S3FileSystemConfigBuilder() {
        super();
    }

    /**
     * Options set through this builder are grouped under this class.
     */
    protected Class getConfigClass()
    {
        return S3FileSystemConfigBuilder.class;
    }

    public void setAccessKeyID(FileSystemOptions opts, String accessKeyID)
    {
        setParam(opts, ACCESS_KEY_ID, accessKeyID);
    }

    public String getAccessKeyID(FileSystemOptions opts)
    {
        return (String) getParam(opts, ACCESS_KEY_ID);
    }

    public void setSecretAccessKey(FileSystemOptions opts, String secretAccessKey)
    {
        setParam(opts, SECRET_ACCESS_KEY, secretAccessKey);
    }

    public String getSecretAccessKey(FileSystemOptions opts)
    {
        return (String) getParam(opts, SECRET_ACCESS_KEY);
    }

    public void setDefaultLocation(FileSystemOptions opts, String location)
    {
        setParam(opts, LOCATION, location);
    }

    public String getDefaultLocation(FileSystemOptions opts)
    {
        return (String) getParam(opts, LOCATION);
    }
}
