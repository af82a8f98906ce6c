/*
 * Adds search-only properties to the inherited contact fields. Each getter returns exactly what
 * its setter stored, with no validation, and only maxRows has a default.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * Criteria for selecting contacts: the fields of a contact, a phone number that may be any of its
 * numbers, a range of the last modified date and the most rows. A null field means that criterion is
 * not set.
 */
public class ContactFilterInfo extends ExchangeContact {

    private String phoneNumber;
    /**
     * Both dates are held by reference, not copied, so later changes to the caller's Date object
     * also change this filter's range.
     */
    private Date fromLastModifiedDate;
    private Date toLastModifiedDate;
    /**
     * Starts at 100, so a filter whose setMaxRows is never called still reports 100. The setter
     * accepts any int, zero or negative included.
     */
    private int maxRows = 100;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Date getFromLastModifiedDate() {
        return fromLastModifiedDate;
    }

    public void setFromLastModifiedDate(Date fromLastModifiedDate) {
        this.fromLastModifiedDate = fromLastModifiedDate;
    }

    public Date getToLastModifiedDate() {
        return toLastModifiedDate;
    }

    public void setToLastModifiedDate(Date toLastModifiedDate) {
        this.toLastModifiedDate = toLastModifiedDate;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
}
