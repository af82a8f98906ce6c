/*
 * Describes the eight listing columns to the query layer by passing three parallel arrays (names,
 * type names and JDBC type codes) to the QueryTableMetaData constructor.
 */
package coldfusion.tagext.net;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

/**
 * Columns of the query that cfftp action="listDir" returns, in the order the FTP and SFTP
 * handlers fill them.
 */
public class FtpTagTableMetaData extends QueryTableMetaData {
    private static final String[] colNames = { "Name", "Path", "URL", "Length", "LastModified",
            "Attributes", "IsDirectory", "Mode" };

    /**
     * Index i of colTypes, colTypeNames and colNames describes one column, so Length is the only
     * BIGINT and LastModified the only TIMESTAMP column. Changing one array means changing all
     * three.
     */
    private static final int[] colTypes = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT,
            Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };

    private static final String[] colTypeNames = { "VARCHAR", "VARCHAR", "VARCHAR", "BIGINT",
            "TIMESTAMP", "VARCHAR", "VARCHAR", "VARCHAR" };

    public FtpTagTableMetaData() {
        super(colNames, colTypeNames, colTypes);
    }
}
