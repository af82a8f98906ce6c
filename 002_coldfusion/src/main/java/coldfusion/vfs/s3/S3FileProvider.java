/*
 * Creates S3 file systems for the VFS framework. Names are parsed by S3FileNameParser. For each
 * root name, the provider builds a REST S3 service from the credentials, loads the bucket and
 * wraps both in an S3FileSystem with the options. The capability list states which VFS operations
 * these file systems accept.
 */
package coldfusion.vfs.s3;

import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceFactory.ServiceNotAvailableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.security.AWSCredentials;

public class S3FileProvider extends AbstractOriginatingFileProvider{

    /**
     * Fixed, unmodifiable list returned by getCapabilities.
     */
    final static Collection        capabilities = Collections.unmodifiableCollection(Arrays.asList(new Capability[]
    { Capability.CREATE, Capability.DELETE, Capability.RENAME, Capability.GET_TYPE, Capability.LIST_CHILDREN, Capability.READ_CONTENT, Capability.GET_LAST_MODIFIED,
            Capability.SET_LAST_MODIFIED_FILE, Capability.SET_LAST_MODIFIED_FOLDER, Capability.URI, Capability.WRITE_CONTENT, Capability.APPEND_CONTENT }));

    public S3FileProvider()
    {
        setFileNameParser(S3FileNameParser.getInstance());
    }

    protected FileSystem doCreateFileSystem(final FileName rootName, final FileSystemOptions fileSystemOptions) throws FileSystemException
    {

        // The cast holds because names come from the parser set in the constructor.
        final S3FileName rootFileName = (S3FileName)rootName;

        try{
            S3FileSystemConfigBuilder s3ConfigBuilder = S3FileSystemConfigBuilder.getInstance();

            String accessKeyId = rootFileName.getAccessKeyId();
            // Credentials in the URI take precedence. A null key or secret falls back to the
            // file-system options, where it may also be null.
            if(accessKeyId == null) accessKeyId = s3ConfigBuilder.getAccessKeyID(fileSystemOptions);
            String secretAccessKey = rootFileName.getSecretAccessKey();
            if(secretAccessKey == null) secretAccessKey = s3ConfigBuilder.getSecretAccessKey(fileSystemOptions);
            AWSCredentials awsCredentials = new AWSCredentials(accessKeyId, secretAccessKey);
            // The client settings come from getJets3tProperties, so a server-side properties file
            // can change the endpoint.
            S3Service service = new RestS3Service(awsCredentials, null, null, getJets3tProperties());
            S3Bucket bucket = service.getBucket(rootFileName.getBucket());
            // The bucket is resolved the same way refreshBucket in S3FileObject does it. When the
            // bucket is neither found nor accessible, the file system is created with a null
            // bucket.
            if(bucket!=null && !bucket.isLocationKnown())
                bucket.setLocation(service.getBucketLocation(rootFileName.getBucket()));
            if(bucket == null && service.isBucketAccessible(rootFileName.getBucket())){
                bucket = new S3Bucket(rootFileName.getBucket());
            }
            return new S3FileSystem(service, rootFileName, bucket, fileSystemOptions);
        }
        catch(ServiceException sEx){
            // Service and properties-file errors both reach the caller as FileSystemException.
            throw new FileSystemException(sEx);
        }
        catch(java.io.IOException ioEx){
            throw new FileSystemException(ioEx);
        }
    }

    /**
     * The client settings on the class path, overridden by the server's lib/jets3t.properties
     * (e.g. s3service.s3-endpoint and s3service.s3-endpoint-http-port for another S3 server).
     */
    private static Jets3tProperties getJets3tProperties() throws java.io.IOException
    {
        Jets3tProperties props = new Jets3tProperties();
        // Later loads replace keys loaded earlier, which is why the server file is read second.
        props.loadAndReplaceProperties(Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME), Constants.JETS3T_PROPERTIES_FILENAME);
        File settings;
        try{
            settings = new File(ServiceFactory.getRuntimeService().getLibDir(), Constants.JETS3T_PROPERTIES_FILENAME);
        }
        catch(ServiceNotAvailableException noServer){
            // Without a running server there is no lib directory, so only the class-path settings
            // apply.
            return props;
        }
        // The override is optional and is skipped unless it is a regular file.
        if(settings.isFile()){
            try(InputStream in = new FileInputStream(settings)){
                props.loadAndReplaceProperties(in, settings.getPath());
            }
        }
        return props;
    }

    public Collection getCapabilities()
    {
        return capabilities;
    }

    public FileSystemConfigBuilder getConfigBuilder()
    {
        return S3FileSystemConfigBuilder.getInstance();
    }
}
