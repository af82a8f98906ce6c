/*
 * Holds the user that a folder permission applies to, either as display name, primary SMTP address
 * and SID strings or as a StandardUser value, with plain getters and setters; nothing checks that
 * only one form is filled.
 */
package coldfusion.exchange;

/**
 * The user of a folder permission: a mailbox user or one of the standard users.
 */
public class UserIdInfo implements java.io.Serializable {

    private String displayName;
    private String primarySmtpAddress;
    private String SID;
    private StandardUser standardUser;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPrimarySmtpAddress() {
        return primarySmtpAddress;
    }

    public void setPrimarySmtpAddress(String primarySmtpAddress) {
        this.primarySmtpAddress = primarySmtpAddress;
    }

    public String getSID() {
        return SID;
    }

    public void setSID(String SID) {
        this.SID = SID;
    }

    public StandardUser getStandardUser() {
        return standardUser;
    }

    public void setStandardUser(StandardUser standardUser) {
        this.standardUser = standardUser;
    }

    /** The spelling the folder permission code reads. */
    public StandardUser getstandardUser() {
        return standardUser;
    }

}
