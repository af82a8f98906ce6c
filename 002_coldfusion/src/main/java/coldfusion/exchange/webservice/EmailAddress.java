/*
 * A serializable bean holding one mailbox's identity plus postal fields. Every field starts null
 * and changes only through its setter, so readers must expect null for anything not filled. It
 * does no validation or formatting of the address.
 */
package coldfusion.exchange.webservice;

/**
 * A mailbox: display name, address, routing type and mailbox kind, with the postal address of a
 * contact found through it (a contact's addresses are ContactAddress).
 */
public class EmailAddress implements java.io.Serializable {

    private String id;
    private String name;
    private String address;
    /**
     * Kept as the given text; nothing here checks it against the address.
     */
    private String routingType;
    /**
     * Null until set; the mailbox kind is whatever value the caller gives, not derived from the
     * address or the routing type.
     */
    private MailBoxType mailboxType;
    /**
     * The postal fields below are independent of the mail address: setting one does not touch the
     * others, and none is parsed or checked.
     */
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRoutingType() {
        return routingType;
    }

    public void setRoutingType(String routingType) {
        this.routingType = routingType;
    }

    public MailBoxType getMailboxType() {
        return mailboxType;
    }

    public void setMailboxType(MailBoxType mailboxType) {
        this.mailboxType = mailboxType;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
