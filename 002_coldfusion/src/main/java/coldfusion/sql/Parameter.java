package coldfusion.sql;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.sql.imq.rttExpr;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/** A value bound to a column or a query parameter of a given JDBC type. */
public class Parameter {
    private Parameter() {
    }

    /**
     * The value as the Java type that stands for sqlType (Integer for INTEGER, BigDecimal for
     * DECIMAL, a date for DATE, …). A value that cannot be read as that type throws
     * DataTypeMismatchException; null stays null.
     */
    public static Object getMappingValue(Object value, int sqlType) throws SQLException {
        if (value == null) return null;
        try {
            switch (sqlType) {
                case Types.BIT:
                case Types.BOOLEAN:
                    return Boolean.valueOf(Cast._boolean(value));
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    return Integer.valueOf(Cast._int(value));
                case Types.BIGINT:
                    return Long.valueOf(Cast._long(value));
                case Types.REAL:
                    return Float.valueOf(Cast._float(value));
                case Types.FLOAT:
                case Types.DOUBLE:
                    return Double.valueOf(Cast._double(value));
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return Cast._BigDecimal(value);
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                    return Cast._String(value);
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    return Cast._Date(value);
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    return Cast._Binary(value);
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            if (e instanceof DataTypeMismatchException) throw e;
            throw new DataTypeMismatchException(value, rttExpr.getSqlTypeName(sqlType));
        }
    }

    /** The value does not fit the type of its column or parameter. */
    public static class DataTypeMismatchException extends ExpressionException {
        public String value;
        public String type;

        public DataTypeMismatchException(Object value, String type) {
            this.value = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            this.type = type;
        }
    }
}
