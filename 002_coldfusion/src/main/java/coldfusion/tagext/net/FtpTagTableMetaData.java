package coldfusion.tagext.net;

import coldfusion.sql.QueryTableMetaData;

/**
 * Columns of the query that cfftp action="listDir" returns, in the order the FTP and SFTP
 * handlers fill them.
 */
public class FtpTagTableMetaData extends QueryTableMetaData {
    private static final String[] colNames = { "Name", "Path", "URL", "Length", "LastModified",
            "Attributes", "IsDirectory", "Mode" };

    private static final int[] colTypes = { 12, 12, 12, -5, 93, 12, 12, 12 };

    private static final String[] colTypeNames = { "VARCHAR", "VARCHAR", "VARCHAR", "BIGINT",
            "TIMESTAMP", "VARCHAR", "VARCHAR", "VARCHAR" };

    public FtpTagTableMetaData() {
        super(colNames, colTypeNames, colTypes);
    }
}
