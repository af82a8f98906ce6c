/*
 * Carries an exception of a type the CFML code names. The constructor puts type, error code and
 * extended information in its own fields and message and detail in the inherited ones. getType
 * returns the stored type rather than a fixed one.
 */
package coldfusion.runtime;

/**
 * An exception of a type the CFML code names itself (cfthrow type="..."), with the message, detail,
 * error code and extended information the code gives.
 */
public class CustomException extends NeoException {
    private final String type;
    private final String errorCode;
    private final String extendedInfo;

    public CustomException(String type, String message, String detail, String errorCode, String extendedInfo) {
        this.type = type;
        this.message = message;
        this.detail = detail;
        this.errorCode = errorCode;
        this.extendedInfo = extendedInfo;
    }

    public String getType() {
        return type;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getExtendedInfo() {
        return extendedInfo;
    }
}
