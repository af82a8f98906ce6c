package coldfusion.sql;

/**
 * One column of a foreign key: the column, and the table and column it refers to.
 */
public class ForeignKeyMetaData {

    private final String fkColName;
    private final String pktableName;
    private final String pkColName;

    public ForeignKeyMetaData(String fkColName, String pktableName, String pkColName) {
        this.fkColName = fkColName;
        this.pktableName = pktableName;
        this.pkColName = pkColName;
    }

    public String getFkColName() {
        return fkColName;
    }

    public String getPktableName() {
        return pktableName;
    }

    public String getPkColName() {
        return pkColName;
    }
}
