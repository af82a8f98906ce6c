/*
 * Parses s3 URIs into S3FileName values for the VFS s3 provider. The host parser splits off the
 * scheme, the user info and the host. The remaining path is then canonicalized, its separators
 * fixed and it is normalized before the name is built. A single shared instance is available from
 * getInstance.
 */
package coldfusion.vfs.s3;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.HostFileNameParser;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.VfsComponentContext;

/**
 * Parses s3://[accessKeyId[:secretAccessKey]@]bucket[/key]: the host part is the bucket and the
 * user info the credentials.
 */
public class S3FileNameParser extends HostFileNameParser {

    private static final S3FileNameParser INSTANCE = new S3FileNameParser();

    public S3FileNameParser() {
        // 80 is given to the host parser as the default port for the parsed authority.
        super(80);
    }

    public static S3FileNameParser getInstance() {
        return INSTANCE;
    }

    public FileName parseUri(VfsComponentContext context, FileName base, String filename) throws FileSystemException {
        StringBuilder name = new StringBuilder();
        // extractToPath fills name with the path after the authority and returns the scheme, host,
        // user and password.
        Authority auth = extractToPath(filename, name);
        UriParser.canonicalizePath(name, 0, name.length(), this);
        UriParser.fixSeparators(name);
        // normalisePath resolves "." and ".." and reports whether a trailing slash marked the name
        // as a folder.
        FileType fileType = UriParser.normalisePath(name);
        // The host name becomes the bucket, and the user name and password are passed on as the
        // credentials.
        return new S3FileName(auth.getScheme(), name.toString(), fileType, auth.getHostName(),
                auth.getUserName(), auth.getPassword());
    }
}
