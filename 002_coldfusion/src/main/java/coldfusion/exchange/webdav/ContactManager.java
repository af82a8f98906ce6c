/*
 * Reads and writes Exchange contacts over a WebDAV connection. Each ExchangeContact field maps to
 * a property name by its position: fields() gives the values in PROPS order, props() turns them
 * into a property map for create and proppatch, and contact() reads a search result back into a
 * contact. Searches build a where clause from the filter's fields. A phone number filter is
 * applied in Java after the search. Attachments go through the WebDAV resource, except reads on
 * Exchange 2007, which use the web service manager.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.webservice.Exchange2007Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static coldfusion.exchange.webdav.CFWebDAVResource.CONTACTS;
import static coldfusion.exchange.webdav.CFWebDAVResource.DAV;
import static coldfusion.exchange.webdav.CFWebDAVResource.HTTPMAIL;
import static coldfusion.exchange.webdav.CFWebDAVResource.OFFICE;

/**
 * Contacts of a WebDAV connection: person items in the mailbox's Contacts folder, their uid the
 * item's href.
 */
public class ContactManager {

    /** The property of each contact field, in the order of fields(). */
    private static final String[] PROPS = { CONTACTS + "givenName", CONTACTS + "middlename", CONTACTS + "sn",
            CONTACTS + "fileas", CONTACTS + "o", CONTACTS + "title", CONTACTS + "email1", CONTACTS + "email2",
            CONTACTS + "email3", CONTACTS + "telephoneNumber", CONTACTS + "facsimiletelephonenumber",
            CONTACTS + "businesshomepage", CONTACTS + "homePhone", CONTACTS + "mobile", CONTACTS + "otherTelephone",
            CONTACTS + "pager", CONTACTS + "roomnumber", OFFICE + "Keywords", HTTPMAIL + "textdescription",
            HTTPMAIL + "hasattachment", HTTPMAIL + "datereceived", DAV + "getlastmodified" };

    /**
     * The connection whose WebDAV resource runs every request; the Exchange version is read from
     * its login info.
     */
    private final WebDAVConnection con;

    public ContactManager(WebDAVConnection con) {
        this.con = con;
    }

    private CFWebDAVResource resource() {
        return (CFWebDAVResource) con.getWebDAVResournce();
    }

    /**
     * Returns 19 values, matching PROPS[0] to PROPS[18]. The last three PROPS (hasattachment,
     * datereceived, getlastmodified) have no field here, so they are only read, never matched or
     * written.
     */
    private static String[] fields(ExchangeContact c) {
        return new String[] { c.getFirstName(), c.getMiddleName(), c.getLastName(), c.getDislpayName(), c.getCompany(),
                c.getJobTitle(), c.getEMail1(), c.getEMail2(), c.getEMail3(), c.getBusinessPhone(), c.getBusinessFax(),
                c.getBusinessHomePage(), c.getHomePhone(), c.getMobilePhone(), c.getOtherPhone(), c.getPager(),
                c.getLocation(), c.getCategories(), c.getMessage() };
    }

    /**
     * Only the first 19 properties are matched with like; the last-modified range and the id are
     * added as their own conditions. The search asks for all 22 PROPS, so contact() can read each
     * one.
     */
    public ArrayList getContacts(ContactFilterInfo filter) throws Throwable {
        StringBuilder where = new StringBuilder();
        String[] values = fields(filter);
        for (int i = 0; i < values.length; i++) {
            CFWebDAVResource.like(where, PROPS[i], values[i]);
        }
        CFWebDAVResource.range(where, DAV + "getlastmodified", filter.getFromLastModifiedDate(), filter.getToLastModifiedDate());
        if (filter.getId() != null) {
            CFWebDAVResource.where(where, DAV + "href", "=", CFWebDAVResource.literal(filter.getId()));
        }
        ArrayList result = new ArrayList();
        // With a phone number, the search has no row limit, because matches are chosen in Java.
        // The loop then stops once maxRows matches are collected. For example, with maxRows 5, the
        // 6th matching item triggers the break.
        String phone = filter.getPhoneNumber();
        for (Map<String, String> item : resource().search("Contacts", PROPS, where.toString(),
                phone != null ? Integer.MAX_VALUE : filter.getMaxRows())) {
            if (phone != null && result.size() == filter.getMaxRows()) {
                break;
            }
            // A phone matches if it appears anywhere in the business, home, mobile and other phone
            // values (PROPS 9, 12, 13 and 14) joined together.
            if (phone == null || (item.get(PROPS[9]) + item.get(PROPS[12]) + item.get(PROPS[13]) + item.get(PROPS[14])).contains(phone)) {
                result.add(contact(item));
            }
        }
        return result;
    }

    public void createContact(ExchangeContact contact) throws Throwable {
        createContact(contact, null, null);
    }

    /**
     * Besides the field properties, the new item gets the person content class and the IPM.Contact
     * message class. The id that create returns is stored back on the contact.
     */
    public void createContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        Map<String, String> props = props(ct);
        props.put(DAV + "contentclass", "urn:content-classes:person");
        props.put("http://schemas.microsoft.com/exchange/outlookmessageclass", "IPM.Contact");
        ct.setId(resource().create("Contacts", props, attachedFileNames, attachedFileContents));
    }

    /**
     * Every uid is trimmed and gets the same properties built from the one contact.
     */
    public void modifyContacts(String[] uids, ExchangeContact contact) throws Throwable {
        CFWebDAVResource r = resource();
        for (String uid : uids) {
            r.proppatch(r.item(uid.trim()), props(contact));
        }
    }

    /**
     * The contact's id must be set, since both the patch and the attachments are addressed by it.
     */
    public void modifyContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        CFWebDAVResource r = resource();
        r.proppatch(r.item(ct.getId()), props(ct));
        r.addAttachments(ct.getId(), attachedFileNames, attachedFileContents);
    }

    public void deleteContacts(String[] uids) throws Throwable {
        CFWebDAVResource r = resource();
        for (String uid : uids) {
            r.delete(r.item(uid.trim()));
        }
    }

    public void addAttachments(String uid, String[] fileNames, Object[] contents) throws Throwable {
        resource().addAttachments(uid, fileNames, contents);
    }

    /** Over Exchange 2007 the attachments are read through its web services. */
    public ArrayList getAttachments(String uid, boolean getContent) throws Throwable {
        // On Exchange 2007 the contact is first found by its href. A uid with no match throws
        // WebDAVExceptions(4, "uid") before the web service is called.
        if (con.getLoginInfo().getExchangeVersion() == 2007) {
            ContactFilterInfo filter = new ContactFilterInfo();
            filter.setId(resource().item(uid));
            ArrayList found = getContacts(filter);
            if (found.isEmpty()) {
                throw new WebDAVExceptions(4, "uid");
            }
            return new Exchange2007Manager(con).getAttachments((ExchangeContact) found.get(0), "contacts", null, getContent);
        }
        return resource().getAttachments(uid, getContent);
    }

    public void deleteAttachments(String uid, String[] fileNames) throws Throwable {
        resource().deleteAttachments(uid, fileNames);
    }

    /**
     * A LinkedHashMap keeps the properties in PROPS order.
     */
    private static Map<String, String> props(ExchangeContact ct) {
        Map<String, String> props = new LinkedHashMap<String, String>();
        String[] values = fields(ct);
        for (int i = 0; i < values.length; i++) {
            CFWebDAVResource.put(props, PROPS[i], values[i]);
        }
        return props;
    }

    /** A contact of the properties a search returned, as the web service connection fills one. */
    private static ExchangeContact contact(Map<String, String> item) {
        // The id is the item's href, which is the uid other methods take.
        ExchangeContact ct = new ExchangeContact();
        ct.setId(item.get(DAV + "href"));
        ct.setFirstName(item.get(PROPS[0]));
        ct.setMiddleName(item.get(PROPS[1]));
        ct.setLastName(item.get(PROPS[2]));
        ct.setDislpayName(item.get(PROPS[3]));
        ct.setCompany(item.get(PROPS[4]));
        ct.setJobTitle(item.get(PROPS[5]));
        ct.setEMail1(item.get(PROPS[6]));
        ct.setEMail2(item.get(PROPS[7]));
        ct.setEMail3(item.get(PROPS[8]));
        ct.setBusinessPhone(item.get(PROPS[9]));
        ct.setBusinessFax(item.get(PROPS[10]));
        ct.setBusinessHomePage(item.get(PROPS[11]));
        ct.setHomePhone(item.get(PROPS[12]));
        ct.setMobilePhone(item.get(PROPS[13]));
        ct.setOtherPhone(item.get(PROPS[14]));
        ct.setPager(item.get(PROPS[15]));
        ct.setLocation(item.get(PROPS[16]));
        ct.setCategories(item.get(PROPS[17]));
        ct.setMessage(item.get(PROPS[18]));
        // The text description fills both the plain and the HTML message.
        ct.setHtmlMessage(item.get(PROPS[18]));
        ct.setHasAttachment(CFWebDAVResource.bool(item, HTTPMAIL + "hasattachment"));
        ct.setTimeReceived(CFWebDAVResource.date(item, HTTPMAIL + "datereceived"));
        ct.setLastModified(CFWebDAVResource.date(item, DAV + "getlastmodified"));
        return ct;
    }
}
