/*
 * Names for the S3 virtual file system, each carrying the bucket and the access-key pair it was
 * parsed with. createName passes these three values to every name derived from this one, so child
 * names stay in the same bucket with the same credentials. The root URI is built from the scheme,
 * "://", the optional percent-encoded credentials ending in "@", and then the bucket.
 */
package coldfusion.vfs.s3;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.UriParser;

public class S3FileName extends AbstractFileName{
    private String bucket;
    private String accessKeyId;
    private String secretAccessKey;

    private String baseName;

    public S3FileName(String scheme, String absPath, FileType type, String bucket, String key, String secretKey) {
        super(scheme, absPath, type);
        this.bucket = bucket;
        this.accessKeyId = key;
        this.secretAccessKey = secretKey;
    }

    public String getBucket() {
        return bucket;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    @Override
    public FileName createName(String absPath, FileType type) {
        return new S3FileName(getScheme(), absPath, type, bucket, accessKeyId, secretAccessKey);
    }

    @Override
    public String getBaseName() {
        // Computed once and cached: the path with one leading slash removed, so "/dir/a.txt" gives
        // "dir/a.txt". The root path "/" is kept as "/" because its length is not above 1.
        if (baseName == null) {
            baseName = super.getPath();
            if (baseName != null && baseName.length() > 1 && baseName.charAt(0) == '/') {
                baseName = baseName.substring(1);
            }
        }
        return baseName;
    }

    protected void appendRootUri(StringBuilder buffer, boolean showPassword) {
        buffer.append(getScheme());
        buffer.append("://");
        appendCredentials(buffer, showPassword);
        buffer.append(bucket);
    }

    protected void appendCredentials(StringBuilder buffer, boolean showPassword) {
        // Credentials are written only for a non-empty access key. When showPassword is false and
        // a secret exists, the colon is still written but the secret is not, giving "key:@bucket".
        // ':', '@' and '/' are percent-encoded so they cannot split the URI.
        if (this.accessKeyId != null && this.accessKeyId.length() != 0) {
            UriParser.appendEncoded(buffer, this.accessKeyId, new char[] {':', '@', '/'});
            if (this.secretAccessKey != null && this.secretAccessKey.length() != 0) {
                buffer.append(':');
                if (showPassword) {
                    UriParser.appendEncoded(buffer, this.secretAccessKey, new char[] {':', '@', '/'});
                }
            }
            buffer.append('@');
        }

    }

}
