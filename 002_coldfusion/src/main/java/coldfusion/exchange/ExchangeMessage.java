/*
 * Carries one mail message as a plain bean: setters store values as given and getters return them,
 * with no parsing of the address lists and no checks between fields. MessageFilterInfo extends
 * this class and reuses these fields as match criteria. That is why read and hasAttachment are
 * nullable Booleans that can mean not set.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * A mail message. Addresses are comma separated lists.
 */
public class ExchangeMessage extends ExchangeAbstractObject {

    private String subject;
    private String fromId;
    private String toId;
    /**
     * cc and bcc are kept as given, like toId; nothing here splits them or removes duplicates.
     */
    private String cc;
    private String bcc;
    private String message;
    /**
     * message and htmlMessage are independent: setting one does not fill or clear the other.
     */
    private String htmlMessage;
    /**
     * folder and folderId are separate fields and are not kept in step.
     */
    private String folder;
    private String folderId;
    private String importance;
    private String sensitivity;
    /**
     * null means not set; isRead returns it as is, so unboxing it directly throws
     * NullPointerException.
     */
    private Boolean read;
    private Boolean hasAttachment;
    /**
     * A primitive int, so it is 0 until set and cannot be unset, in a MessageFilterInfo as well.
     */
    private int messageType;
    /**
     * meetingUID and meetingResponseType are plain strings kept as given; no link to
     * ExchangeMailMeeting is made here.
     */
    private String meetingUID;
    private String meetingResponseType;
    /**
     * Held by reference as given and null until set.
     */
    private coldfusion.exchange.webservice.InternetHeaders headers;
    /**
     * The Date fields are stored by reference, not copied, so later changes to a passed Date show
     * through its getter.
     */
    private Date timeReceived;
    private Date timeSent;
    private Date lastModified;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getHtmlMessage() {
        return htmlMessage;
    }

    public void setHtmlMessage(String htmlMessage) {
        this.htmlMessage = htmlMessage;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getImportance() {
        return importance;
    }

    public void setImportance(String importance) {
        this.importance = importance;
    }

    public String getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(String sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Boolean isRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    /**
     * Unlike the primitive hasAttachment in ExchangeContact and ExchangeTask, this returns a
     * Boolean that can be null.
     */
    public Boolean getHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(Boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getMeetingUID() {
        return meetingUID;
    }

    public void setMeetingUID(String meetingUID) {
        this.meetingUID = meetingUID;
    }

    public String getMeetingResponseType() {
        return meetingResponseType;
    }

    public void setMeetingResponseType(String meetingResponseType) {
        this.meetingResponseType = meetingResponseType;
    }

    public coldfusion.exchange.webservice.InternetHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(coldfusion.exchange.webservice.InternetHeaders headers) {
        this.headers = headers;
    }

    public Date getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(Date timeReceived) {
        this.timeReceived = timeReceived;
    }

    public Date getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(Date timeSent) {
        this.timeSent = timeSent;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
