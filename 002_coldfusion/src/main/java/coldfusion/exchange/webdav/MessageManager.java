/*
 * Lists, modifies, moves and deletes mail items over WebDAV, in the folder the filter names or in
 * the Inbox by default. search() turns a MessageFilterInfo into a WHERE clause and returns raw
 * property maps. getMessages() converts those maps with message(), while moveMessages() uses only
 * their hrefs. Creating messages and reading meeting data throw UnsupportedOperationException.
 * Attachment reads on Exchange 2007 first find the message through getMessages() and then delegate
 * to the web-service manager, while every other attachment call goes straight to the resource.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.webservice.Exchange2007Manager;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static coldfusion.exchange.webdav.CFWebDAVResource.DAV;
import static coldfusion.exchange.webdav.CFWebDAVResource.HTTPMAIL;
import static coldfusion.exchange.webdav.CFWebDAVResource.MAILHEADER;

/**
 * Mail of a WebDAV connection: the messages of the Inbox or of the folder the tag names (a path
 * below the mailbox, e.g. "Sent Items"), their uid the item's href. Mail is not sent over WebDAV.
 */
public class MessageManager {

    /**
     * The properties fetched for every message. message() reads them back by name, and search()
     * matches against most of them.
     */
    private static final String[] PROPS = { HTTPMAIL + "subject", HTTPMAIL + "from", HTTPMAIL + "to", HTTPMAIL + "cc",
            HTTPMAIL + "displaybcc", HTTPMAIL + "textdescription", HTTPMAIL + "htmldescription", HTTPMAIL + "datereceived",
            HTTPMAIL + "date", HTTPMAIL + "importance", MAILHEADER + "sensitivity", HTTPMAIL + "read",
            HTTPMAIL + "hasattachment", DAV + "getlastmodified" };

    private final WebDAVConnection con;

    public MessageManager(WebDAVConnection con) {
        this.con = con;
    }

    private CFWebDAVResource resource() {
        return (CFWebDAVResource) con.getWebDAVResournce();
    }

    /**
     * A null or blank folder falls back to "Inbox", and any other name is trimmed, so " Sent Items
     * " searches "Sent Items".
     */
    private static String folder(String folder) {
        return folder != null && folder.trim().length() > 0 ? folder.trim() : "Inbox";
    }

    /**
     * Keeps the order in which the search returned the items.
     */
    public ArrayList getMessages(MessageFilterInfo filter) throws Throwable {
        ArrayList result = new ArrayList();
        for (Map<String, String> item : search(filter)) {
            result.add(message(item));
        }
        return result;
    }

    /**
     * Text fields become like() conditions. Importance is translated by importanceCode(),
     * sensitivity is quoted by literal(), and the read and attachment flags compare against 1 or
     * 0. Each pair of dates becomes a range() condition, and an id becomes an href equality.
     */
    private java.util.List<Map<String, String>> search(MessageFilterInfo filter) throws Exception {
        StringBuilder where = new StringBuilder();
        CFWebDAVResource.like(where, HTTPMAIL + "subject", filter.getSubject());
        CFWebDAVResource.like(where, HTTPMAIL + "from", filter.getFromId());
        CFWebDAVResource.like(where, HTTPMAIL + "to", filter.getToId());
        CFWebDAVResource.like(where, HTTPMAIL + "cc", filter.getCc());
        CFWebDAVResource.like(where, HTTPMAIL + "displaybcc", filter.getBcc());
        CFWebDAVResource.like(where, HTTPMAIL + "textdescription", filter.getMessage());
        if (filter.getImportance() != null) {
            CFWebDAVResource.where(where, HTTPMAIL + "importance", "=", CFWebDAVResource.importanceCode(filter.getImportance()));
        }
        if (filter.getSensitivity() != null) {
            CFWebDAVResource.where(where, MAILHEADER + "sensitivity", "=", CFWebDAVResource.literal(filter.getSensitivity()));
        }
        if (filter.isRead() != null) {
            CFWebDAVResource.where(where, HTTPMAIL + "read", "=", filter.isRead().booleanValue() ? "1" : "0");
        }
        if (filter.getHasAttachment() != null) {
            CFWebDAVResource.where(where, HTTPMAIL + "hasattachment", "=", filter.getHasAttachment().booleanValue() ? "1" : "0");
        }
        CFWebDAVResource.range(where, HTTPMAIL + "datereceived", filter.getFromTimeReceived(), filter.getToTimeReceived());
        CFWebDAVResource.range(where, HTTPMAIL + "date", filter.getFromTimeSent(), filter.getToTimeSent());
        CFWebDAVResource.range(where, DAV + "getlastmodified", filter.getFromLastModifiedDate(), filter.getToLastModifiedDate());
        if (filter.getId() != null) {
            CFWebDAVResource.where(where, DAV + "href", "=", CFWebDAVResource.literal(filter.getId()));
        }
        // A null max rows is sent as -1, and the folder goes through folder(), so an unnamed
        // folder searches the Inbox.
        return resource().search(folder(filter.getFolder()), PROPS, where.toString(),
                filter.getMaxRows() == null ? -1 : filter.getMaxRows().intValue());
    }

    public void createMessage(ExchangeMessage msg, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        // Creating mail is not done over WebDAV. The exception text comes from the resource bundle
        // key.
        throw new UnsupportedOperationException(RB.getString(this, "WebDAVConnection.UnsupportedOperation"));
    }

    public void modifyMessage(ExchangeMessage msg) throws Throwable {
        modifyMessage(msg, null, null);
    }

    /** Sets the importance, sensitivity and read flag the message gives. */
    public void modifyMessage(ExchangeMessage msg, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        // Only the importance, sensitivity and read flag are collected. The map is kept in
        // insertion order for the PROPPATCH body.
        Map<String, String> props = new LinkedHashMap<String, String>();
        CFWebDAVResource.put(props, HTTPMAIL + "importance", CFWebDAVResource.importanceCode(msg.getImportance()));
        CFWebDAVResource.put(props, MAILHEADER + "sensitivity", msg.getSensitivity());
        CFWebDAVResource.put(props, HTTPMAIL + "read", msg.isRead());
        CFWebDAVResource r = resource();
        String href = r.item(msg.getId());
        // The PROPPATCH is skipped when no property was put, so a message with nothing to change
        // sends no request. Attachments are still added either way.
        if (!props.isEmpty()) {
            r.proppatch(href, props);
        }
        // The same item URL from item() addresses both the PROPPATCH and the attachments.
        r.addAttachments(href, attachedFileNames, attachedFileContents);
    }

    public void deleteMessages(String[] uids) throws Throwable {
        deleteMessages(uids, null);
    }

    public void deleteMessages(String[] uids, String folder) throws Throwable {
        CFWebDAVResource r = resource();
        for (String uid : uids) {
            // Each trimmed uid is resolved through item() and deleted one at a time; an exception
            // stops the loop, with the earlier items already gone.
            r.delete(r.item(uid.trim()));
        }
    }

    /** Moves the messages that meet the filter to the folder (a path below the mailbox). */
    public void moveMessages(MessageFilterInfo filter, String destinationFolder) throws Throwable {
        // Uses the same search as getMessages() and moves each match under the destination
        // folder's URL, keeping its last path segment. For example, an href ending "/Inbox/Hi.EML"
        // becomes folderUrl(dest) + "Hi.EML". An href with no slash keeps its whole value, since
        // lastIndexOf returns -1 and the substring starts at 0.
        CFWebDAVResource r = resource();
        for (Map<String, String> item : search(filter)) {
            String href = item.get(DAV + "href");
            r.move(href, r.folderUrl(destinationFolder) + href.substring(href.lastIndexOf('/') + 1));
        }
    }

    public void addAttachments(String href, String[] fileNames, Object[] inStreams) throws Throwable {
        resource().addAttachments(href, fileNames, inStreams);
    }

    public ArrayList getAttachments(String uid, boolean getContent) throws Throwable {
        return getAttachments(uid, getContent, null);
    }

    /** Over Exchange 2007 the attachments are read through its web services. */
    public ArrayList getAttachments(String uid, boolean getContent, String messageFolder) throws Throwable {
        // The id filter plus the folder restrict the search to this one message. A uid that
        // matches nothing raises WebDAVExceptions.
        if (con.getLoginInfo().getExchangeVersion() == 2007) {
            MessageFilterInfo filter = new MessageFilterInfo();
            filter.setId(resource().item(uid));
            filter.setFolder(messageFolder);
            ArrayList found = getMessages(filter);
            if (found.isEmpty()) {
                throw new WebDAVExceptions(4, "uid");
            }
            // The web-service call gets the kind "inbox", plus a folder of null for the Inbox or
            // the trimmed folder name otherwise, for example "Sent Items".
            String folder = folder(messageFolder);
            return new Exchange2007Manager(con).getAttachments((ExchangeMessage) found.get(0), "inbox",
                    folder.equalsIgnoreCase("Inbox") ? null : folder, getContent);
        }
        return resource().getAttachments(uid, getContent);
    }

    public void deleteAttachments(String uid, String[] fileNames) throws Throwable {
        resource().deleteAttachments(uid, fileNames);
    }

    public void deleteAttachments(String uid, String[] fileNames, String messageFolder) throws Throwable {
        // Delegates with the uid and file names alone.
        deleteAttachments(uid, fileNames);
    }

    public ArrayList getMeetingInfo(String meetingUID, String mailUID) throws Throwable {
        // Meeting data is not read over WebDAV and always throws.
        throw new UnsupportedOperationException(RB.getString(this, "WebDAVConnection.UnsupportedOperation"));
    }

    /** A message of the properties a search returned, as the web service connection fills one. */
    private static ExchangeMessage message(Map<String, String> item) {
        ExchangeMessage msg = new ExchangeMessage();
        msg.setId(item.get(DAV + "href"));
        msg.setSubject(item.get(HTTPMAIL + "subject"));
        msg.setFromId(item.get(HTTPMAIL + "from"));
        // To, cc and bcc become empty strings when absent, not null.
        msg.setToId(item.get(HTTPMAIL + "to") != null ? item.get(HTTPMAIL + "to") : "");
        msg.setCc(item.get(HTTPMAIL + "cc") != null ? item.get(HTTPMAIL + "cc") : "");
        msg.setBcc(item.get(HTTPMAIL + "displaybcc") != null ? item.get(HTTPMAIL + "displaybcc") : "");
        msg.setMessage(item.get(HTTPMAIL + "textdescription"));
        msg.setHtmlMessage(item.get(HTTPMAIL + "htmldescription"));
        msg.setTimeReceived(CFWebDAVResource.date(item, HTTPMAIL + "datereceived"));
        msg.setTimeSent(CFWebDAVResource.date(item, HTTPMAIL + "date"));
        // An absent importance is read as "1" and an absent sensitivity as an empty string before
        // conversion. The message type is always 0.
        msg.setImportance(CFWebDAVResource.importance(item.containsKey(HTTPMAIL + "importance") ? item.get(HTTPMAIL + "importance") : "1"));
        msg.setSensitivity(CFWebDAVResource.sensitivity(item.containsKey(MAILHEADER + "sensitivity") ? item.get(MAILHEADER + "sensitivity") : ""));
        msg.setRead(Boolean.valueOf(CFWebDAVResource.bool(item, HTTPMAIL + "read")));
        msg.setHasAttachment(Boolean.valueOf(CFWebDAVResource.bool(item, HTTPMAIL + "hasattachment")));
        msg.setLastModified(CFWebDAVResource.date(item, DAV + "getlastmodified"));
        msg.setMessageType(0);
        return msg;
    }
}
