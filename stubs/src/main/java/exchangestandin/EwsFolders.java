package exchangestandin;

import static exchangestandin.ExchangeStandIn.children;
import static exchangestandin.ExchangeStandIn.end;
import static exchangestandin.ExchangeStandIn.error;
import static exchangestandin.ExchangeStandIn.esc;
import static exchangestandin.ExchangeStandIn.first;
import static exchangestandin.ExchangeStandIn.firstElement;
import static exchangestandin.ExchangeStandIn.folder;
import static exchangestandin.ExchangeStandIn.matches;
import static exchangestandin.ExchangeStandIn.parse;
import static exchangestandin.ExchangeStandIn.success;
import static exchangestandin.ExchangeStandIn.tag;
import static exchangestandin.ExchangeStandIn.xml;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Stands in for the folder, conversation, room and availability operations of an Exchange
 * server's web services, as far as the cfexchange code sends them over EWS; ExchangeStandIn hands
 * them here. Folders are kept in memory, each with its parent (the well-known folders under the
 * message folder root, and those the client makes): GetFolder, FindFolder (with its restriction),
 * CreateFolder, UpdateFolder, CopyFolder (with its sub-folders and items), MoveFolder,
 * DeleteFolder and EmptyFolder; MoveItem moves items of ExchangeStandIn between them. The mails of
 * a folder with the same subject (without RE:/FW:) make a conversation: FindConversation, and
 * ApplyConversationAction (Copy, Move, SetReadState, Delete). GetRoomLists and GetRooms answer the
 * room lists the stand-in is started with ("list@host=room@host,room2@host"), GetUserAvailability
 * the calendar items that name an attendee.
 */
class EwsFolders {

    /** The well-known folders: id (the distinguished name), parent, display name, class. */
    private static final String[][] WELL_KNOWN = { { "root", null, "Root", null }, { "msgfolderroot", "root", "Top of Information Store", null },
            { "searchfolders", "root", "Finder", null }, { "inbox", "msgfolderroot", "Inbox", "IPF.Note" },
            { "calendar", "msgfolderroot", "Calendar", "IPF.Appointment" }, { "contacts", "msgfolderroot", "Contacts", "IPF.Contact" },
            { "tasks", "msgfolderroot", "Tasks", "IPF.Task" }, { "drafts", "msgfolderroot", "Drafts", "IPF.Note" },
            { "sentitems", "msgfolderroot", "Sent Items", "IPF.Note" }, { "deleteditems", "msgfolderroot", "Deleted Items", "IPF.Note" },
            { "outbox", "msgfolderroot", "Outbox", "IPF.Note" }, { "junkemail", "msgfolderroot", "Junk E-Mail", "IPF.Note" },
            { "notes", "msgfolderroot", "Notes", "IPF.StickyNote" }, { "journal", "msgfolderroot", "Journal", "IPF.Journal" } };

    /** folder id to its parent id, display name and class. */
    private final Map<String, String[]> folders = new LinkedHashMap<String, String[]>();
    /** ExchangeStandIn's items: item id to its folder and its element. */
    private final Map<String, String[]> items;
    /** room list address to its rooms. */
    private final Map<String, List<String>> roomLists = new LinkedHashMap<String, List<String>>();
    private int nextId = 1;

    EwsFolders(Map<String, String[]> items, String... mailboxes) {
        this.items = items;
        for (String[] f : WELL_KNOWN)
            folders.put(f[0], new String[] { f[1], f[2], f[3] });
        for (String m : mailboxes)
            if (m.indexOf('=') > 0)
                roomLists.put(m.substring(0, m.indexOf('=')), Arrays.asList(m.substring(m.indexOf('=') + 1).split(",")));
    }

    /** The body that answers an operation served here, or null for one that isn't. */
    String answer(Element op) throws Exception {
        String name = op.getLocalName();
        StringBuilder sb = new StringBuilder();
        switch (name) {
            case "GetFolder":
                for (Element id : children(op, "FolderIds")) {
                    if (!folders.containsKey(folder(id))) {
                        folderNotFound(sb, name);
                        continue;
                    }
                    success(sb, name).append("<m:Folders>").append(folderXml(folder(id))).append("</m:Folders>");
                    end(sb, name);
                }
                break;
            case "FindFolder": {
                String parent = folder(children(op, "ParentFolderIds")[0]);
                if (!folders.containsKey(parent)) {
                    folderNotFound(sb, name);
                    break;
                }
                Element[] restriction = children(op, "Restriction");
                List<String> found = new ArrayList<String>();
                for (String id : subFolders(parent, "Deep".equals(op.getAttribute("Traversal"))))
                    if (restriction.length == 0 || matches(restriction[0], parse(folderXml(id))))
                        found.add(id);
                Element view = first(op, "IndexedPageFolderView");
                int offset = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
                int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? found.size() : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
                int last = Math.min(found.size(), offset + max);
                success(sb, name).append("<m:RootFolder IndexedPagingOffset=\"").append(last).append("\" TotalItemsInView=\"").append(found.size())
                  .append("\" IncludesLastItemInRange=\"").append(last == found.size()).append("\"><t:Folders>");
                for (String id : found.subList(Math.min(offset, last), last))
                    sb.append(folderXml(id));
                sb.append("</t:Folders></m:RootFolder>");
                end(sb, name);
                break;
            }
            case "CreateFolder": {
                String parent = folder(firstElement(first(op, "ParentFolderId")));
                for (Element f : children(op, "Folders")) {
                    String displayName = text(f, "DisplayName");
                    if (!folders.containsKey(parent))
                        error(sb, name, "ErrorParentFolderNotFound", "Parent folder not found with ID " + parent);
                    else if (child(parent, displayName) != null)
                        error(sb, name, "ErrorFolderExists", "A folder with the specified name already exists.");
                    else {
                        // Folder ids come from a counter shared with copied items, as FFF1, FFF2
                        // and so on, while a real EWS server gives long opaque ids.
                        String id = "FFF" + nextId++;
                        String folderClass = text(f, "FolderClass");
                        folders.put(id, new String[] { parent, displayName, folderClass != null ? folderClass : classOf(f.getLocalName()) });
                        success(sb, name).append("<m:Folders>").append(idXml(id)).append("</m:Folders>");
                        end(sb, name);
                    }
                }
                break;
            }
            case "UpdateFolder":
                for (Element change : children(op, "FolderChanges")) {
                    String id = folder(firstElement(change));
                    String[] f = folders.get(id);
                    if (f == null) {
                        folderNotFound(sb, name);
                        continue;
                    }
                    String displayName = f[1];
                    String folderClass = f[2];
                    for (Element update : children(change, "Updates")) {
                        String uri = first(update, "FieldURI").getAttribute("FieldURI");
                        String field = uri.substring(uri.indexOf(':') + 1);
                        String value = update.getLocalName().equals("SetFolderField") ? text(update, field) : null;
                        if (field.equals("DisplayName"))
                            displayName = value;
                        else if (field.equals("FolderClass"))
                            folderClass = value;
                    }
                    String other = child(f[0], displayName);
                    if (displayName == null || other != null && !other.equals(id)) {
                        error(sb, name, "ErrorFolderExists", "A folder with the specified name already exists.");
                        continue;
                    }
                    f[1] = displayName;
                    f[2] = folderClass;
                    // The change key stays 1 after an update, while a real EWS server hands out a
                    // new change key whenever the folder changes.
                    success(sb, name).append("<m:Folders>").append(idXml(id)).append("</m:Folders>");
                    end(sb, name);
                }
                break;
            case "CopyFolder":
            case "MoveFolder": {
                String to = folder(firstElement(first(op, "ToFolderId")));
                for (Element fid : children(op, "FolderIds")) {
                    String id = folder(fid);
                    if (!folders.containsKey(id))
                        folderNotFound(sb, name);
                    else if (!folders.containsKey(to))
                        error(sb, name, "ErrorToFolderNotFound", "The destination folder could not be found.");
                    else if (name.equals("MoveFolder") && wellKnown(id))
                        error(sb, name, "ErrorMoveDistinguishedFolder", "Distinguished folders cannot be moved.");
                    else if (to.equals(id) || subFolders(id, true).contains(to))
                        error(sb, name, "ErrorMoveCopyFailed", "A folder cannot be put into itself or one of its sub-folders.");
                    else if (child(to, folders.get(id)[1]) != null)
                        error(sb, name, "ErrorFolderExists", "A folder with the specified name already exists.");
                    else {
                        if (name.equals("MoveFolder"))
                            folders.get(id)[0] = to;
                        else
                            id = copy(id, to);
                        success(sb, name).append("<m:Folders>").append(idXml(id)).append("</m:Folders>");
                        end(sb, name);
                    }
                }
                break;
            }
            case "DeleteFolder":
            case "EmptyFolder": {
                boolean toDeletedItems = "MoveToDeletedItems".equals(op.getAttribute("DeleteType"));
                for (Element fid : children(op, "FolderIds")) {
                    String id = folder(fid);
                    if (!folders.containsKey(id)) {
                        folderNotFound(sb, name);
                        continue;
                    }
                    if (name.equals("DeleteFolder")) {
                        if (wellKnown(id)) {
                            error(sb, name, "ErrorDeleteDistinguishedFolder", "Distinguished folders cannot be deleted.");
                            continue;
                        }
                        if (toDeletedItems)
                            folders.get(id)[0] = "deleteditems";
                        else
                            remove(id);
                    } else {
                        for (Map.Entry<String, String[]> item : new ArrayList<Map.Entry<String, String[]>>(items.entrySet()))
                            if (item.getValue()[0].equals(id)) {
                                if (toDeletedItems)
                                    item.getValue()[0] = "deleteditems";
                                else
                                    items.remove(item.getKey());
                            }
                        if ("true".equals(op.getAttribute("DeleteSubFolders")))
                            for (String sub : subFolders(id, false)) {
                                if (toDeletedItems)
                                    folders.get(sub)[0] = "deleteditems";
                                else
                                    remove(sub);
                            }
                    }
                    end(success(sb, name), name);
                }
                break;
            }
            case "MoveItem": {
                String to = folder(firstElement(first(op, "ToFolderId")));
                for (Element iid : children(op, "ItemIds")) {
                    String[] item = items.get(iid.getAttribute("Id"));
                    if (item == null)
                        error(sb, name, "ErrorItemNotFound", "The specified object was not found in the store.");
                    else if (!folders.containsKey(to))
                        error(sb, name, "ErrorToFolderNotFound", "The destination folder could not be found.");
                    else {
                        // The item keeps its id after the move, while a real EWS server answers
                        // with a new item id for the moved item.
                        item[0] = to;
                        success(sb, name).append("<m:Items><t:").append(tag(item[1])).append("><t:ItemId Id=\"").append(iid.getAttribute("Id"))
                          .append("\" ChangeKey=\"1\"/></t:").append(tag(item[1])).append("></m:Items>");
                        end(sb, name);
                    }
                }
                break;
            }
            case "FindConversation": {
                String folder = folder(firstElement(first(op, "ParentFolderId")));
                sb.append("<m:FindConversationResponse ");
                if (!folders.containsKey(folder))
                    return sb.append("ResponseClass=\"Error\"><m:MessageText>The specified folder could not be found in the store.</m:MessageText>")
                      .append("<m:ResponseCode>ErrorFolderNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:FindConversationResponse>").toString();
                sb.append("ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Conversations>");
                List<String> topics = new ArrayList<String>(conversations(folder).keySet());
                Element view = first(op, "IndexedPageItemView");
                int offset = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
                int max = view == null ? topics.size() : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
                for (String topic : topics.subList(Math.min(offset, topics.size()), Math.min(topics.size(), offset + max)))
                    sb.append(conversationXml(folder, topic));
                return sb.append("</m:Conversations></m:FindConversationResponse>").toString();
            }
            case "ApplyConversationAction":
                for (Element action : children(op, "ConversationActions")) {
                    String type = text(action, "Action");
                    Element context = first(action, "ContextFolderId");
                    String folder = context == null ? null : folder(firstElement(context));
                    Element destination = first(action, "DestinationFolderId");
                    String to = destination == null ? null : folder(firstElement(destination));
                    if (folder != null && !folders.containsKey(folder)) {
                        folderNotFound(sb, name);
                        continue;
                    }
                    if (to != null && !folders.containsKey(to)) {
                        error(sb, name, "ErrorToFolderNotFound", "The destination folder could not be found.");
                        continue;
                    }
                    String wanted = first(action, "ConversationId").getAttribute("Id");
                    for (String id : conversationItems(folder, wanted)) {
                        String[] item = items.get(id);
                        if (type.equals("Copy"))
                            items.put("CCC" + nextId++, new String[] { to, item[1] });
                        else if (type.equals("Move"))
                            item[0] = to;
                        else if (type.equals("SetReadState"))
                            item[1] = setRead(item[1], text(action, "IsRead"));
                        else if (type.equals("Delete") && "MoveToDeletedItems".equals(text(action, "DeleteType")))
                            item[0] = "deleteditems";
                        else if (type.equals("Delete"))
                            items.remove(id);
                    }
                    end(success(sb, name), name);
                }
                break;
            case "GetRoomLists":
                sb.append("<m:GetRoomListsResponse ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:RoomLists>");
                for (String list : roomLists.keySet())
                    sb.append("<t:Address>").append(address(list, "PublicDL")).append("</t:Address>");
                return sb.append("</m:RoomLists></m:GetRoomListsResponse>").toString();
            case "GetRooms": {
                List<String> rooms = roomLists.get(text(op, "EmailAddress"));
                if (rooms == null)
                    return "<m:GetRoomsResponse ResponseClass=\"Error\"><m:MessageText>No results were found.</m:MessageText><m:ResponseCode>ErrorNameResolutionNoResults</m:ResponseCode>"
                            + "<m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:GetRoomsResponse>";
                sb.append("<m:GetRoomsResponse ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:Rooms>");
                for (String room : rooms)
                    sb.append("<t:Room><t:Id>").append(address(room, "Mailbox")).append("</t:Id></t:Room>");
                return sb.append("</m:Rooms></m:GetRoomsResponse>").toString();
            }
            case "GetUserAvailabilityRequest": {
                String view = text(op, "RequestedView");
                Element window = first(op, "TimeWindow");
                long bias = text(op, "Bias") == null ? 0 : Long.parseLong(text(op, "Bias"));
                String from = time(text(window, "StartTime"), 0);
                String to = time(text(window, "EndTime"), 0);
                sb.append("<m:GetUserAvailabilityResponse><m:FreeBusyResponseArray>");
                for (Element data : children(op, "MailboxDataArray")) {
                    String attendee = text(data, "Address");
                    sb.append("<m:FreeBusyResponse><m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage>")
                      .append("<m:FreeBusyView><t:FreeBusyViewType>").append(view).append("</t:FreeBusyViewType><t:CalendarEventArray>");
                    for (String[] item : items.values()) {
                        Element event = parse(item[1]);
                        String start = text(event, "Start");
                        String finish = text(event, "End");
                        // Only items in the one shared calendar folder whose attendee, organizer
                        // or resource text contains the address count here, and a recurring item
                        // counts only by its own Start and End, while a real EWS server reads each
                        // attendee's own calendar and expands the occurrences in the window.
                        if (item[0].equals("calendar") && start != null && finish != null && names(event, attendee)
                                && time(start, bias).compareTo(to) < 0 && time(finish, bias).compareTo(from) > 0)
                            sb.append("<t:CalendarEvent><t:StartTime>").append(time(start, bias)).append("</t:StartTime><t:EndTime>").append(time(finish, bias))
                              .append("</t:EndTime><t:BusyType>").append(text(event, "LegacyFreeBusyStatus") == null ? "Busy" : text(event, "LegacyFreeBusyStatus"))
                              .append("</t:BusyType>").append(view.startsWith("Detailed") ? details(event) : "").append("</t:CalendarEvent>");
                    }
                    sb.append("</t:CalendarEventArray></m:FreeBusyView></m:FreeBusyResponse>");
                }
                return sb.append("</m:FreeBusyResponseArray></m:GetUserAvailabilityResponse>").toString();
            }
            default:
                return null;
        }
        return "<m:" + name + "Response><m:ResponseMessages>" + sb + "</m:ResponseMessages></m:" + name + "Response>";
    }

    private static void folderNotFound(StringBuilder sb, String op) {
        error(sb, op, "ErrorFolderNotFound", "The specified folder could not be found in the store.");
    }

    private static boolean wellKnown(String id) {
        for (String[] f : WELL_KNOWN)
            if (f[0].equals(id))
                return true;
        return false;
    }

    private static String classOf(String element) {
        return element.equals("CalendarFolder") ? "IPF.Appointment" : element.equals("ContactsFolder") ? "IPF.Contact"
                : element.equals("TasksFolder") ? "IPF.Task" : "IPF.Note";
    }

    /** The folder as the answers give it, with its counts. */
    private String folderXml(String id) {
        String[] f = folders.get(id);
        String tag = f[2] == null ? "Folder" : f[2].startsWith("IPF.Appointment") ? "CalendarFolder" : f[2].startsWith("IPF.Contact") ? "ContactsFolder"
                : f[2].startsWith("IPF.Task") ? "TasksFolder" : "Folder";
        int total = 0;
        int unread = 0;
        for (String[] item : items.values())
            if (item[0].equals(id)) {
                total++;
                unread += item[1].contains("<t:IsRead>false</t:IsRead>") ? 1 : 0;
            }
        StringBuilder sb = new StringBuilder("<t:").append(tag).append("><t:FolderId Id=\"").append(esc(id)).append("\" ChangeKey=\"1\"/>");
        if (f[0] != null)
            sb.append("<t:ParentFolderId Id=\"").append(esc(f[0])).append("\" ChangeKey=\"1\"/>");
        if (f[2] != null)
            sb.append("<t:FolderClass>").append(esc(f[2])).append("</t:FolderClass>");
        return sb.append("<t:DisplayName>").append(esc(f[1])).append("</t:DisplayName><t:TotalCount>").append(total).append("</t:TotalCount><t:ChildFolderCount>")
          .append(subFolders(id, false).size()).append("</t:ChildFolderCount><t:UnreadCount>").append(unread).append("</t:UnreadCount></t:").append(tag).append('>').toString();
    }

    private static String idXml(String id) {
        return "<t:Folder><t:FolderId Id=\"" + esc(id) + "\" ChangeKey=\"1\"/></t:Folder>";
    }

    /** The folders under a folder, its children only or all below it. */
    private List<String> subFolders(String parent, boolean deep) {
        List<String> found = new ArrayList<String>();
        for (Map.Entry<String, String[]> f : folders.entrySet())
            if (parent.equals(f.getValue()[0])) {
                found.add(f.getKey());
                if (deep)
                    found.addAll(subFolders(f.getKey(), true));
            }
        return found;
    }

    /** The child of a folder with a display name (any case), or null. */
    private String child(String parent, String displayName) {
        for (String id : subFolders(parent, false))
            if (folders.get(id)[1].equalsIgnoreCase(displayName))
                return id;
        return null;
    }

    /** A copy of a folder, its items and its sub-folders under another; returns the copy's id. */
    private String copy(String id, String to) {
        String[] f = folders.get(id);
        String copy = "FFF" + nextId++;
        List<String> subs = subFolders(id, false);
        folders.put(copy, new String[] { to, f[1], f[2] });
        for (String[] item : new ArrayList<String[]>(items.values()))
            if (item[0].equals(id))
                items.put("CCC" + nextId++, new String[] { copy, item[1] });
        for (String sub : subs)
            copy(sub, copy);
        return copy;
    }

    private void remove(String id) {
        for (String sub : subFolders(id, false))
            remove(sub);
        items.values().removeIf(item -> item[0].equals(id));
        folders.remove(id);
    }

    /** The conversations of a folder: the id made of each topic, to the topic. */
    private Map<String, String> conversations(String folder) throws Exception {
        Map<String, String> found = new LinkedHashMap<String, String>();
        for (String[] item : items.values())
            if (item[0].equals(folder) && text(parse(item[1]), "Subject") != null) {
                String topic = topic(text(parse(item[1]), "Subject"));
                found.put(conversationId(topic), topic);
            }
        return found;
    }

    /** The ids of the items of a conversation in a folder, or in every folder. */
    private List<String> conversationItems(String folder, String conversation) throws Exception {
        List<String> found = new ArrayList<String>();
        for (Map.Entry<String, String[]> item : items.entrySet()) {
            String subject = text(parse(item.getValue()[1]), "Subject");
            if ((folder == null || item.getValue()[0].equals(folder)) && subject != null && conversationId(topic(subject)).equals(conversation))
                found.add(item.getKey());
        }
        return found;
    }

    private static String topic(String subject) {
        String topic = subject.trim();
        while (topic.matches("(?i)(re|fw|fwd):.*"))
            topic = topic.substring(topic.indexOf(':') + 1).trim();
        return topic;
    }

    /**
     * Mails whose topics match, ignoring case and RE:, FW: or FWD: prefixes, always share one
     * conversation here; "Re: Lunch" and "lunch" both give CV6C756E6368, while a real EWS server
     * keys a conversation by the thread's conversation index.
     */
    private static String conversationId(String topic) {
        StringBuilder id = new StringBuilder("CV");
        for (byte b : topic.toLowerCase().getBytes(StandardCharsets.UTF_8))
            id.append(String.format("%02X", b));
        return id.toString();
    }

    /** A conversation as FindConversation gives it: its properties in the folder and in all folders. */
    private String conversationXml(String folder, String id) throws Exception {
        StringBuilder sb = new StringBuilder("<t:Conversation><t:ConversationId Id=\"").append(id).append("\"/><t:ConversationTopic>")
          .append(esc(conversations(folder).get(id))).append("</t:ConversationTopic>");
        for (String scope : new String[] { "", "Global" }) {
            Set<String> recipients = new LinkedHashSet<String>();
            Set<String> senders = new LinkedHashSet<String>();
            Set<String> unreadSenders = new LinkedHashSet<String>();
            Set<String> classes = new LinkedHashSet<String>();
            StringBuilder ids = new StringBuilder();
            int unread = 0;
            int size = 0;
            String importance = null;
            String last = null;
            boolean attachments = false;
            List<String> found = conversationItems(scope.isEmpty() ? folder : null, id);
            for (String itemId : found) {
                String xml = items.get(itemId)[1];
                Element item = parse(xml);
                for (Element to : children(item, "ToRecipients"))
                    recipients.add(text(to, "Name"));
                String from = first(item, "From") == null ? null : text(first(item, "From"), "Name");
                boolean isUnread = xml.contains("<t:IsRead>false</t:IsRead>");
                if (from != null) {
                    senders.add(from);
                    if (isUnread)
                        unreadSenders.add(from);
                }
                unread += isUnread ? 1 : 0;
                // Size is the UTF-8 length of the stored item XML, not the message size a real EWS
                // server reports.
                size += xml.getBytes(StandardCharsets.UTF_8).length;
                classes.add(tag(xml).equals("Message") ? "IPM.Note" : "IPM." + tag(xml));
                String i = text(item, "Importance") == null ? "Normal" : text(item, "Importance");
                if (importance == null || "LowNormalHigh".indexOf(i) > "LowNormalHigh".indexOf(importance))
                    importance = i;
                attachments |= first(item, "Attachments") != null;
                String received = text(item, "DateTimeReceived");
                if (received != null && (last == null || received.compareTo(last) > 0))
                    last = received;
                ids.append("<t:ItemId Id=\"").append(itemId).append("\" ChangeKey=\"1\"/>");
            }
            sb.append("<t:").append(scope).append("LastDeliveryTime>").append(last != null ? last : Instant.now().truncatedTo(ChronoUnit.SECONDS))
              .append("</t:").append(scope).append("LastDeliveryTime>");
            sb.append(strings(scope + "UniqueRecipients", recipients)).append(strings(scope + "UniqueUnreadSenders", unreadSenders))
              .append(strings(scope + "UniqueSenders", senders)).append("<t:").append(scope).append("HasAttachments>").append(attachments)
              .append("</t:").append(scope).append("HasAttachments><t:").append(scope).append("MessageCount>").append(found.size())
              .append("</t:").append(scope).append("MessageCount><t:").append(scope).append("UnreadCount>").append(unread).append("</t:").append(scope)
              .append("UnreadCount><t:").append(scope).append("Size>").append(size).append("</t:").append(scope).append("Size><t:").append(scope)
              .append("ItemClasses>");
            for (String c : classes)
                sb.append("<t:ItemClass>").append(c).append("</t:ItemClass>");
            sb.append("</t:").append(scope).append("ItemClasses><t:").append(scope).append("Importance>").append(importance == null ? "Normal" : importance).append("</t:")
              .append(scope).append("Importance><t:").append(scope).append("ItemIds>").append(ids).append("</t:").append(scope).append("ItemIds>");
        }
        return sb.append("</t:Conversation>").toString();
    }

    private static String strings(String element, Set<String> values) {
        StringBuilder sb = new StringBuilder("<t:").append(element).append('>');
        for (String v : values)
            sb.append("<t:String>").append(esc(v)).append("</t:String>");
        return sb.append("</t:").append(element).append('>').toString();
    }

    /** The item with its IsRead set. */
    private static String setRead(String xml, String read) throws Exception {
        Element item = firstElement(parse(xml));
        Element isRead = first(item, "IsRead");
        if (isRead == null) {
            isRead = item.getOwnerDocument().createElementNS(ExchangeStandIn.T, "t:IsRead");
            item.appendChild(isRead);
        }
        isRead.setTextContent(read);
        return xml(item);
    }

    /** Whether an item names an address among its attendees, organizer or recipients. */
    private static boolean names(Element item, String address) {
        for (String part : new String[] { "RequiredAttendees", "OptionalAttendees", "Resources", "Organizer" })
            if (first(item, part) != null && first(item, part).getTextContent().toLowerCase().contains(address.toLowerCase()))
                return true;
        return false;
    }

    /** What a detailed view tells of an event. */
    private static String details(Element event) {
        // IsException is always false here, while a real EWS server sets it for a changed
        // occurrence of a recurring series.
        return "<t:CalendarEventDetails><t:Subject>" + esc(String.valueOf(text(event, "Subject"))) + "</t:Subject><t:Location>"
                + esc(String.valueOf(text(event, "Location"))) + "</t:Location><t:IsMeeting>" + (first(event, "Attendee") != null)
                + "</t:IsMeeting><t:IsRecurring>" + (first(event, "Recurrence") != null) + "</t:IsRecurring><t:IsException>false</t:IsException><t:IsReminderSet>"
                + "true".equals(text(event, "ReminderIsSet")) + "</t:IsReminderSet><t:IsPrivate>" + "Private".equals(text(event, "Sensitivity"))
                + "</t:IsPrivate></t:CalendarEventDetails>";
    }

    /** A date and time to the second in the request's zone (UTC minus its bias in minutes), from one in UTC ('Z') or in that zone. */
    private static String time(String value, long bias) {
        LocalDateTime t = LocalDateTime.parse(value.substring(0, 19));
        return (value.endsWith("Z") ? t.minusMinutes(bias) : t).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static String address(String address, String type) {
        // Name repeats the address, while a real EWS server gives the room's or the list's display
        // name.
        return "<t:Name>" + esc(address) + "</t:Name><t:EmailAddress>" + esc(address) + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType><t:MailboxType>"
                + type + "</t:MailboxType>";
    }

    /** The text of the first element of a name under an element, or null. */
    private static String text(Element parent, String localName) {
        Element e = first(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }
}
