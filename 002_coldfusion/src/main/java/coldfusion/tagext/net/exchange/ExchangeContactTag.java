/*
 * Attributes set before doEndTag and filters gathered by addFilter drive one Exchange call per
 * tag. doEndTag checks the attributes the chosen action needs and fills an ExchangeContact for
 * create. It then uses the named connection or opens a temporary one, and closes only the
 * temporary one. release resets the per-tag state so a reused instance starts empty.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;
import coldfusion.runtime.Cast;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * The cfexchangecontact tag: action create makes a contact of the contact struct (its id goes to
 * result), get puts the contacts that match the cfexchangefilter filters in the query named by
 * name, delete removes the contacts of uid (a comma-separated list). The contact keys and filter
 * names are the contact's fields (FirstName, MiddleName, LastName, DisplayAs, Company, JobTitle,
 * Email1 to Email3, BusinessPhoneNumber, HomePhoneNumber, MobilePhoneNumber, Categories; filters
 * also MaxRows).
 */
public class ExchangeContactTag extends ExchangeTag implements ExchangeFilterable, ContactConstants {
    private static final long serialVersionUID = 1L;

    /** Keys whose field has another name. */
    private static final Map<String, String> FIELDS = new HashMap<String, String>();

    static {
        // Keys are looked up in upper case, so DisplayAs and displayas map alike. The values go to
        // setField as they stand.
        FIELDS.put("DISPLAYAS", "DislpayName");
        FIELDS.put("BUSINESSPHONENUMBER", "BusinessPhone");
        FIELDS.put("HOMEPHONENUMBER", "HomePhone");
        FIELDS.put("MOBILEPHONENUMBER", "MobilePhone");
    }

    private Map contact;
    private String uid;
    /**
     * Filters accumulate here across addFilter calls until release replaces the object.
     */
    private ContactFilterInfo filterInfo = new ContactFilterInfo();

    public void setContact(Map contact) {
        this.contact = contact;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void addFilter(String attribName, HashMap attributes) {
        if (attribName.equalsIgnoreCase("MaxRows")) {
            // MaxRows is a row limit rather than a contact field, so it goes to setMaxRows,
            // converted with Cast._int.
            filterInfo.setMaxRows(Cast._int(attributes.get("value")));
        } else {
            setField(filterInfo, field(attribName), attributes.get("value"), "cfexchangecontact");
        }
    }

    public int doEndTag() throws JspException {
        super.doEndTag();
        boolean create = "create".equalsIgnoreCase(action);
        boolean get = "get".equalsIgnoreCase(action);
        boolean delete = "delete".equalsIgnoreCase(action);
        // An unknown action is not an error here: the tag does nothing and the page continues.
        if (!create && !get && !delete) {
            return EVAL_PAGE;
        }
        if (create && contact == null) {
            throw new RequiredAttributesException(getTagPublicName(), "contact");
        }
        if (get && getName() == null) {
            throw new RequiredAttributesException(getTagPublicName(), "name");
        }
        if (delete && uid == null) {
            throw new RequiredAttributesException(getTagPublicName(), "uid");
        }
        ExchangeContact ct = new ExchangeContact();
        if (create) {
            // The struct is copied into ct before any connection is opened.
            validateContact(ct);
        }
        ExchangeConnection con = getConnection(false);
        // A tag without its own connection opens one for this call only. The finally closes it
        // even when the call fails, while a named connection stays open for later tags.
        boolean tempConnection = con == null;
        if (tempConnection) {
            con = createConnection();
        }
        try {
            if (create) {
                con.createContact(ct);
                if (getResult() != null) {
                    pageContext.setAttribute(getResult(), ct.getId());
                }
            } else if (get) {
                ContactQuery q = new ContactQuery();
                q.populate(con.getContacts(filterInfo));
                pageContext.setAttribute(getName(), q);
            } else {
                // a,b gives two ids. The parts are not trimmed, so a, b passes " b" with its
                // space.
                con.deleteContacts(uid.split(","));
            }
        } catch (Throwable t) {
            processException(t);
        } finally {
            if (tempConnection) {
                con.closeConnection();
            }
        }
        return EVAL_PAGE;
    }

    private static String field(String key) {
        // Unmapped keys pass through in their original case, so Company stays Company.
        return FIELDS.containsKey(key.toUpperCase()) ? FIELDS.get(key.toUpperCase()) : key;
    }

    private void validateContact(ExchangeContact ct) {
        for (Iterator it = contact.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            setField(ct, field((String) e.getKey()), e.getValue(), "cfexchangecontact");
        }
    }

    public void release() {
        contact = null;
        uid = null;
        filterInfo = new ContactFilterInfo();
        super.release();
    }
}
