/*
 * Applies one conversion, smartName, to both table and column names, and offers a shared INSTANCE.
 */
package coldfusion.orm.mapping;

/**
 * Database names from camel case names: words split at each lower-to-upper case change, joined by
 * underscores and upper-cased ("orderDetail" gives ORDER_DETAIL).
 */
public class SmartNamingStrategy implements NamingStrategy {

    public static final NamingStrategy INSTANCE = new SmartNamingStrategy();

    public String getTableName(String tableName) {
        return smartName(tableName);
    }

    public String getColumnName(String columnName) {
        return smartName(columnName);
    }

    static String smartName(String name) {
        // A null name stays null.
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An underscore goes before an upper-case letter only when the previous character is
            // lower case or a digit, so a run of capitals stays one word: "userID" gives USER_ID,
            // "item2Name" gives ITEM2_NAME, and "URLPath" gives URLPATH.
            if (i > 0 && Character.isUpperCase(c)) {
                char prev = name.charAt(i - 1);
                if (Character.isLowerCase(prev) || Character.isDigit(prev)) {
                    sb.append('_');
                }
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }
}
