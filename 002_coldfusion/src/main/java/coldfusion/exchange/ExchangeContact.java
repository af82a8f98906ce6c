/*
 * Carries one contact as a plain bean: every setter stores its argument as given and every getter
 * returns it, with no validation. The three ContactAddress slots sit beside mailingAdressType,
 * whose 1, 2 or 3 points at one of them. Nothing here keeps that number in step with which slots
 * are filled. Wrapper fields may be null, meaning not set; hasAttachment alone is a primitive.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * A contact. mailingAdressType is 1 home, 2 business, 3 other.
 */
public class ExchangeContact extends ExchangeAbstractObject {

    /**
     * The name parts are not combined into dislpayName; each field is set on its own.
     */
    private String firstName;
    private String middleName;
    private String lastName;
    private String dislpayName;
    private String company;
    private String jobTitle;
    /**
     * Three separate address slots; none is required, and nothing checks their format or that they
     * differ.
     */
    private String EMail1;
    private String EMail2;
    private String EMail3;
    /**
     * Each address is held by reference, so passing the same ContactAddress to two setters makes
     * both slots share one object.
     */
    private ContactAddress businessAddress;
    private ContactAddress homeAddress;
    private ContactAddress otherAddress;
    /**
     * Integer so that null means no choice; the setter takes any number, not only 1 to 3, and
     * changing it does not fill or clear an address slot.
     */
    private Integer mailingAdressType;
    /**
     * Phone, fax and home page values are free text; nothing here checks their form.
     */
    private String businessPhone;
    private String businessFax;
    private String businessHomePage;
    private String homePhone;
    private String mobilePhone;
    private String otherPhone;
    private String pager;
    /**
     * A single string; nothing here splits it into separate categories.
     */
    private String categories;
    private String description;
    private String location;
    /**
     * message and htmlMessage are separate fields; setting one never fills or clears the other.
     */
    private String message;
    private String htmlMessage;
    /**
     * Held by reference as given and null until set.
     */
    private ContactOtherDetails details;
    /**
     * Primitive, so a new contact reports false until setHasAttachment is called; its getter is
     * getHasAttachment, unlike isHasAttachment on ExchangeAppointment.
     */
    private boolean hasAttachment;
    /**
     * Dates are stored by reference, not copied, so later changes to the passed Date show through
     * the getter.
     */
    private Date lastModified;
    private Date timeReceived;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDislpayName() {
        return dislpayName;
    }

    public void setDislpayName(String dislpayName) {
        this.dislpayName = dislpayName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getEMail1() {
        return EMail1;
    }

    public void setEMail1(String EMail1) {
        this.EMail1 = EMail1;
    }

    public String getEMail2() {
        return EMail2;
    }

    public void setEMail2(String EMail2) {
        this.EMail2 = EMail2;
    }

    public String getEMail3() {
        return EMail3;
    }

    public void setEMail3(String EMail3) {
        this.EMail3 = EMail3;
    }

    public ContactAddress getBusinessAddress() {
        return businessAddress;
    }

    public void setBusinessAddress(ContactAddress businessAddress) {
        this.businessAddress = businessAddress;
    }

    public ContactAddress getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(ContactAddress homeAddress) {
        this.homeAddress = homeAddress;
    }

    public ContactAddress getOtherAddress() {
        return otherAddress;
    }

    public void setOtherAddress(ContactAddress otherAddress) {
        this.otherAddress = otherAddress;
    }

    public Integer getMailingAdressType() {
        return mailingAdressType;
    }

    public void setMailingAdressType(Integer mailingAdressType) {
        this.mailingAdressType = mailingAdressType;
    }

    public String getBusinessPhone() {
        return businessPhone;
    }

    public void setBusinessPhone(String businessPhone) {
        this.businessPhone = businessPhone;
    }

    public String getBusinessFax() {
        return businessFax;
    }

    public void setBusinessFax(String businessFax) {
        this.businessFax = businessFax;
    }

    public String getBusinessHomePage() {
        return businessHomePage;
    }

    public void setBusinessHomePage(String businessHomePage) {
        this.businessHomePage = businessHomePage;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getOtherPhone() {
        return otherPhone;
    }

    public void setOtherPhone(String otherPhone) {
        this.otherPhone = otherPhone;
    }

    public String getPager() {
        return pager;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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

    public ContactOtherDetails getDetails() {
        return details;
    }

    public void setDetails(ContactOtherDetails details) {
        this.details = details;
    }

    public boolean getHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(Date timeReceived) {
        this.timeReceived = timeReceived;
    }
}
