/*
 * Carries the criteria of a task search as independent nullable fields, set one at a time and read
 * back by whatever builds the query; no method here checks or combines them. Text and number
 * criteria are single values, date criteria come in from and to pairs, and maxRows caps how many
 * tasks are returned, 100 unless set.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * Criteria for selecting tasks. A null field means that criterion is not set.
 */
public class TaskFilterInfo extends ExchangeAbstractObject {

    private String subject;
    /**
     * Status is free text here; nothing in this class checks it against a set of allowed values.
     */
    private String status;
    /**
     * Integer rather than int so that null can mean the criterion is unset; the same holds for
     * percentComplete, actualWork and totalWork.
     */
    private Integer priority;
    private Integer percentComplete;
    private Integer actualWork;
    private Integer totalWork;
    private String billingInfo;
    /**
     * Mileage is kept as a string, so any text is accepted and no number check happens here.
     */
    private String mileage;
    private String companies;
    private String categories;
    private String message;
    /**
     * Each from and to field is set on its own; either end of a pair may be null while the other
     * is set, and nothing checks that from lies before to.
     */
    private Date fromStartDate;
    private Date toStartDate;
    private Date fromDueDate;
    private Date toDueDate;
    private Date fromDateCompleted;
    private Date toDateCompleted;
    private Date fromReminderDate;
    private Date toReminderDate;
    private Date fromLastModifiedDate;
    private Date toLastModifiedDate;
    /**
     * Unlike the other criteria, this is a primitive with a default of 100, so it always has a
     * value and cannot mean "not set"; the search method of CFWebDAVResource, which takes such a
     * limit, keeps all rows when it is negative.
     */
    private int maxRows = 100;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(Integer percentComplete) {
        this.percentComplete = percentComplete;
    }

    public Integer getActualWork() {
        return actualWork;
    }

    public void setActualWork(Integer actualWork) {
        this.actualWork = actualWork;
    }

    public Integer getTotalWork() {
        return totalWork;
    }

    public void setTotalWork(Integer totalWork) {
        this.totalWork = totalWork;
    }

    public String getBillingInfo() {
        return billingInfo;
    }

    public void setBillingInfo(String billingInfo) {
        this.billingInfo = billingInfo;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getCompanies() {
        return companies;
    }

    public void setCompanies(String companies) {
        this.companies = companies;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getFromStartDate() {
        return fromStartDate;
    }

    public void setFromStartDate(Date fromStartDate) {
        this.fromStartDate = fromStartDate;
    }

    public Date getToStartDate() {
        return toStartDate;
    }

    public void setToStartDate(Date toStartDate) {
        this.toStartDate = toStartDate;
    }

    public Date getFromDueDate() {
        return fromDueDate;
    }

    public void setFromDueDate(Date fromDueDate) {
        this.fromDueDate = fromDueDate;
    }

    public Date getToDueDate() {
        return toDueDate;
    }

    public void setToDueDate(Date toDueDate) {
        this.toDueDate = toDueDate;
    }

    public Date getFromDateCompleted() {
        return fromDateCompleted;
    }

    public void setFromDateCompleted(Date fromDateCompleted) {
        this.fromDateCompleted = fromDateCompleted;
    }

    public Date getToDateCompleted() {
        return toDateCompleted;
    }

    public void setToDateCompleted(Date toDateCompleted) {
        this.toDateCompleted = toDateCompleted;
    }

    public Date getFromReminderDate() {
        return fromReminderDate;
    }

    public void setFromReminderDate(Date fromReminderDate) {
        this.fromReminderDate = fromReminderDate;
    }

    public Date getToReminderDate() {
        return toReminderDate;
    }

    public void setToReminderDate(Date toReminderDate) {
        this.toReminderDate = toReminderDate;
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

    /**
     * No range check is made: zero or a negative value is stored exactly as given.
     */
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
}
