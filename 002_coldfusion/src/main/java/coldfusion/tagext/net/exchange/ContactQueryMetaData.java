/*
 * A static block fills the types: every column starts as VARCHAR, and fixed indexes are then
 * overridden. The three parallel arrays go to QueryTableMetaData and must stay aligned with
 * colNames.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

/**
 * Column layout for ContactQuery: 33 columns in the order populate fills them. The three
 * address columns hold structs, HasAttachment a boolean, LastModified a date.
 */
class ContactQueryMetaData extends QueryTableMetaData implements ContactConstants {
    private static final String[] colNames = { "FirstName", "LastName", "MiddleName", "DisplayName",
            "JobTitle", "Company", "BusinessHomePage", "Email1", "Email2", "Email3", "HomePhone",
            "BusinessPhone", "OtherPhone", "MobilePhone", "Pager", "Office", "Profession", "Manager",
            "Assistant", "Nickname", "Partner", "HomeAddress", "BusinessAddress", "OtherAddress",
            "HasAttachment", "uid", "Description", "HTMLDescription", "Department", "BusinessFax",
            "MailingAddressType", "Categories", "lastModified" };

    private static final int[] colTypes = new int[colNames.length];
    private static final String[] colTypeNames = new String[colNames.length];

    static {
        for (int i = 0; i < colNames.length; i++) {
            colTypes[i] = Types.VARCHAR;
            colTypeNames[i] = "VARCHAR";
        }
        // Indexes 21 to 23 are HomeAddress, BusinessAddress and OtherAddress, 24 is HasAttachment
        // and 32 is lastModified. Inserting a name before them shifts these indexes.
        for (int i = 21; i <= 23; i++) {
            colTypes[i] = Types.JAVA_OBJECT;
            colTypeNames[i] = "JAVA_OBJECT";
        }
        colTypes[24] = Types.BOOLEAN;
        colTypeNames[24] = "BOOLEAN";
        colTypes[32] = Types.DATE;
        colTypeNames[32] = "DATE";
    }

    /**
     * Protected, so only this package and subclasses create the layout.
     */
    protected ContactQueryMetaData() {
        super(colNames, colTypeNames, colTypes);
    }

    @Override
    public boolean isCaseSensitive(int column) {
        return false;
    }
}
