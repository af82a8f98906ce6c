/*
 * Describes a mail search by reusing every ExchangeMessage field as a match value. It adds
 * received, sent and last-modified date ranges, a headers flag and a row limit. The fields only
 * carry values; nothing here applies them. messageType is inherited as a primitive, so it always
 * holds a number, 0 unless set.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * Criteria for selecting mail: the message fields to match, and date ranges. A null field means that criterion is not set.
 */
public class MessageFilterInfo extends ExchangeMessage {

    /**
     * False by default and read through getGetHeaders.
     */
    private boolean getHeaders;
    /**
     * Each range is a from/to pair of Dates; either end may be null, and nothing checks that from
     * comes before to.
     */
    private Date fromTimeReceived;
    private Date toTimeReceived;
    private Date fromTimeSent;
    private Date toTimeSent;
    private Date fromLastModifiedDate;
    private Date toLastModifiedDate;
    /**
     * Starts at 100; the setter accepts null, zero or a negative number without complaint.
     */
    private Integer maxRows = 100;

    public boolean getGetHeaders() {
        return getHeaders;
    }

    public void setGetHeaders(boolean getHeaders) {
        this.getHeaders = getHeaders;
    }

    public Date getFromTimeReceived() {
        return fromTimeReceived;
    }

    public void setFromTimeReceived(Date fromTimeReceived) {
        this.fromTimeReceived = fromTimeReceived;
    }

    public Date getToTimeReceived() {
        return toTimeReceived;
    }

    public void setToTimeReceived(Date toTimeReceived) {
        this.toTimeReceived = toTimeReceived;
    }

    public Date getFromTimeSent() {
        return fromTimeSent;
    }

    public void setFromTimeSent(Date fromTimeSent) {
        this.fromTimeSent = fromTimeSent;
    }

    public Date getToTimeSent() {
        return toTimeSent;
    }

    public void setToTimeSent(Date toTimeSent) {
        this.toTimeSent = toTimeSent;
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

    public Integer getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }
}
