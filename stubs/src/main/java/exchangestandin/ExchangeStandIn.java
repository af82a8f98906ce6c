/*
 * Serves SOAP requests at the web service path through handle, which offers each one to EwsFolders
 * before its own item switch, and serves WebDAV requests on every other path through dav, all on
 * one loopback HTTP port. Both handlers are synchronized on the instance, and deliver writes each
 * mail into both in-memory stores.
 */
package exchangestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for an Exchange server's web services (/ews/Exchange.asmx), which can't run here, as
 * far as the server's cfexchange code calls them over EWS: the folder, conversation, room and availability operations (EwsFolders),
 * CreateItem, FindItem (every item of a folder), GetItem, UpdateItem (set and delete a field) and DeleteItem, and ResolveNames (only the
 * mailboxes it is started with resolve). Items are kept in memory as the client sent them; mail
 * that reaches the mailbox from outside comes in through deliver, or at the start, given as an
 * argument FROM&gt;TO:SUBJECT:BODY.
 * <p>
 * On the same port it also stands in for the WebDAV access of Exchange 2003/2007
 * (/APP/MAILBOX/FOLDER/ITEM, any application name), as far as the cfexchange code sends it over
 * WebDAV: Basic login, PROPFIND of a mailbox or folder, SEARCH of a folder's items with an SQL query
 * (the properties of the SELECT, a WHERE of =, &gt;=, &lt;= and LIKE joined by AND), PROPPATCH
 * (which creates an item at a new URL of a folder), DELETE, MOVE, and an item's attachments
 * (PUT, GET, X-MS-ENUMATTS). A mailbox exists when it is the user's own or one it is started
 * with; the well-known folders exist in each. Items are kept in memory per folder as property
 * maps, apart from the web service items; deliver puts the mail in both inboxes. For the user
 * of a Basic login, FindItem, GetItem and GetAttachment of the web services also
 * reach the WebDAV items of the user's mailbox, as Exchange 2007 serves one store both ways.
 *
 * java exchangestandin.ExchangeStandIn PORT [MAILBOX | LIST=ROOM,ROOM... | FROM&gt;TO:SUBJECT:BODY]...
 */
public class ExchangeStandIn {

    static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

    private final HttpServer server;
    private final String[] mailboxes;
    /** item id to its folder and its element as the client sent it. */
    private final Map<String, String[]> items = new LinkedHashMap<String, String[]>();
    private int nextId = 1;
    /** WebDAV items by mailbox/folder/name: property (namespace and local name) to text. */
    private final Map<String, Map<String, String>> davItems = new LinkedHashMap<String, Map<String, String>>();
    /** WebDAV attachments by item key/file name. */
    private final Map<String, byte[]> davAttachments = new LinkedHashMap<String, byte[]>();
    /** The folders, conversations, rooms and availability of the web services. */
    private final EwsFolders folders;
    private static final String[] FOLDERS = { "Calendar", "Contacts", "Tasks", "Inbox", "Drafts", "Sent Items", "Deleted Items", "Outbox" };

    public ExchangeStandIn(int port, String... mailboxes) throws IOException {
        this.mailboxes = mailboxes;
        folders = new EwsFolders(items, mailboxes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ews/Exchange.asmx", this::handle);
        server.createContext("/", this::dav);
        server.start();
        for (String m : mailboxes)
            if (m.indexOf('>') > 0) {
                String[] mail = m.split("[>:]", 4);
                deliver(mail[0], mail[1], mail.length > 2 ? mail[2] : "", mail.length > 3 ? mail[3] : "");
            }
    }

    public static void main(String[] args) throws IOException {
        String[] names = new String[args.length - 1];
        System.arraycopy(args, 1, names, 0, names.length);
        ExchangeStandIn s = new ExchangeStandIn(Integer.parseInt(args[0]), names);
        System.out.println("Exchange stand-in: http " + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** A mail that reaches the inbox, as the transport of a real server would put it there; returns its id. */
    public synchronized String deliver(String from, String to, String subject, String body) {
        String id = "AAA" + nextId++;
        items.put(id, new String[] { "inbox", "<t:Message><t:Subject>" + esc(subject) + "</t:Subject><t:Body BodyType=\"Text\">" + esc(body)
                + "</t:Body><t:DateTimeReceived>" + now().substring(0, 19) + "Z</t:DateTimeReceived><t:IsRead>false</t:IsRead><t:ToRecipients>" + mailbox(to) + "</t:ToRecipients><t:From>" + mailbox(from) + "</t:From></t:Message>" });
        Map<String, String> mail = new LinkedHashMap<String, String>();
        mail.put("DAV:contentclass", "urn:content-classes:message");
        mail.put("urn:schemas:httpmail:subject", subject);
        mail.put("urn:schemas:httpmail:from", "\"" + from + "\" <" + from + ">");
        mail.put("urn:schemas:httpmail:to", "\"" + to + "\" <" + to + ">");
        mail.put("urn:schemas:httpmail:textdescription", body);
        mail.put("urn:schemas:httpmail:read", "0");
        mail.put("urn:schemas:httpmail:importance", "1");
        mail.put("urn:schemas:httpmail:hasattachment", "0");
        mail.put("urn:schemas:httpmail:date", now());
        mail.put("urn:schemas:httpmail:datereceived", now());
        mail.put("DAV:getlastmodified", now());
        davItems.put(to.toLowerCase() + "/Inbox/" + id + ".EML", mail);
        return id;
    }

    private static String mailbox(String address) {
        return "<t:Mailbox><t:Name>" + esc(address) + "</t:Name><t:EmailAddress>" + esc(address) + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            Element op = firstElement((Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0));
            String name = op.getLocalName();
            String served = folders.answer(op);
            if (served != null) {
                reply(ex, 200, served);
                return;
            }
            StringBuilder sb = new StringBuilder("<m:").append(name).append("Response><m:ResponseMessages>");
            switch (name) {
                case "CreateItem": {
                    Element saved = first(op, "SavedItemFolderId");
                    String folder = saved == null ? "drafts" : folder(firstElement(saved));
                    for (Element item : children(op, "Items")) {
                        String id = "AAA" + nextId++;
                        items.put(id, new String[] { folder, xml(item) });
                        // Every item gets the fixed ChangeKey "1" here, and UpdateItem never
                        // checks it. A real Exchange server issues a new change key on each change
                        // and can refuse an update that names a stale one.
                        success(sb, name).append("<m:Items><t:").append(item.getLocalName()).append("><t:ItemId Id=\"").append(id)
                          .append("\" ChangeKey=\"1\"/></t:").append(item.getLocalName()).append("></m:Items>");
                        end(sb, name);
                    }
                    break;
                }
                case "FindItem": {
                    // FindItem here ignores the paging view, the traversal and the item shape, and
                    // it always returns every matching item with IncludesLastItemInRange true. A
                    // real server pages the result by the view the client sends.
                    String folder = folder(children(op, "ParentFolderIds")[0]);
                    Element[] restriction = children(op, "Restriction");
                    StringBuilder found = new StringBuilder();
                    int count = 0;
                    for (Map.Entry<String, String[]> e : all(ex).entrySet()) {
                        if (e.getValue()[0].equals(folder) && (restriction.length == 0 || matches(restriction[0], parse(e.getValue()[1])))) {
                            String tag = tag(e.getValue()[1]);
                            found.append("<t:").append(tag).append("><t:ItemId Id=\"").append(e.getKey()).append("\" ChangeKey=\"1\"/></t:").append(tag).append('>');
                            count++;
                        }
                    }
                    success(sb, name).append("<m:RootFolder TotalItemsInView=\"").append(count).append("\" IncludesLastItemInRange=\"true\"><t:Items>")
                      .append(found).append("</t:Items></m:RootFolder>");
                    end(sb, name);
                    break;
                }
                case "GetItem":
                    for (Element id : children(op, "ItemIds")) {
                        String[] item = all(ex).get(id.getAttribute("Id"));
                        if (item == null) {
                            error(sb, name, "ErrorItemNotFound", "The specified object was not found in the store.");
                            continue;
                        }
                        String xml = item[1];
                        int open = xml.indexOf('>') + 1;
                        success(sb, name).append("<m:Items>").append(xml, 0, open).append("<t:ItemId Id=\"").append(id.getAttribute("Id"))
                          .append("\" ChangeKey=\"1\"/><t:ParentFolderId Id=\"").append(item[0]).append("\" ChangeKey=\"1\"/>")
                          .append(xml.substring(open)).append("</m:Items>");
                        end(sb, name);
                    }
                    break;
                case "UpdateItem":
                    for (Element change : children(op, "ItemChanges")) {
                        String id = first(change, "ItemId").getAttribute("Id");
                        String[] item = items.get(id);
                        if (item == null) {
                            error(sb, name, "ErrorItemNotFound", "The specified object was not found in the store.");
                            continue;
                        }
                        Element stored = firstElement(parse(item[1]));
                        for (Element update : children(change, "Updates")) {
                            String uri = first(update, "FieldURI").getAttribute("FieldURI");
                            Element old = first(stored, uri.substring(uri.indexOf(':') + 1));
                            if (old != null)
                                stored.removeChild(old);
                            if (update.getLocalName().equals("SetItemField")) {
                                Element[] parts = elements(update);
                                stored.appendChild(stored.getOwnerDocument().importNode(firstElement(parts[parts.length - 1]), true));
                            }
                        }
                        item[1] = xml(stored);
                        success(sb, name).append("<m:Items><t:").append(stored.getLocalName()).append("><t:ItemId Id=\"").append(id)
                          .append("\" ChangeKey=\"1\"/></t:").append(stored.getLocalName()).append("></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>");
                        end(sb, name);
                    }
                    break;
                case "DeleteItem":
                    for (Element id : children(op, "ItemIds")) {
                        // The DeleteType of the request is ignored here and the item is always
                        // removed outright. A real server moves the item to Deleted Items when
                        // MoveToDeletedItems is asked.
                        if (items.remove(id.getAttribute("Id")) == null)
                            error(sb, name, "ErrorItemNotFound", "The specified object was not found in the store.");
                        else
                            end(success(sb, name), name);
                    }
                    break;
                case "GetAttachment":
                    for (Element id : children(op, "AttachmentIds")) {
                        String key = id.getAttribute("Id");
                        byte[] content = key.startsWith("dav:") ? davAttachments.get(key.substring(4)) : null;
                        if (content == null) {
                            error(sb, name, "ErrorItemNotFound", "The specified object was not found in the store.");
                            continue;
                        }
                        String file = key.substring(key.lastIndexOf('/') + 1);
                        success(sb, name).append("<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"").append(esc(key)).append("\"/><t:Name>").append(esc(file))
                          .append("</t:Name><t:ContentType>").append(contentType(file)).append("</t:ContentType><t:Content>")
                          .append(java.util.Base64.getEncoder().encodeToString(content)).append("</t:Content></t:FileAttachment></m:Attachments>");
                        end(sb, name);
                    }
                    break;
                case "ResolveNames": {
                    // An entry resolves here only when it equals a mailbox given at the start,
                    // ignoring case, and it is answered with that text as both name and address. A
                    // real server also resolves partial and display names and can return several
                    // matches.
                    String wanted = first(op, "UnresolvedEntry").getTextContent().trim();
                    boolean known = false;
                    for (String mb : mailboxes)
                        known |= mb.equalsIgnoreCase(wanted);
                    if (!known) {
                        error(sb, name, "ErrorNameResolutionNoResults", "No results were found.");
                        break;
                    }
                    success(sb, name).append("<m:ResolutionSet TotalItemsInView=\"1\" IncludesLastItemInRange=\"true\"><t:Resolution><t:Mailbox><t:Name>")
                      .append(wanted).append("</t:Name><t:EmailAddress>").append(wanted).append("</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType>")
                      .append("<t:MailboxType>Mailbox</t:MailboxType></t:Mailbox></t:Resolution></m:ResolutionSet>");
                    end(sb, name);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Not served: " + name);
            }
            reply(ex, 200, sb.append("</m:ResponseMessages></m:").append(name).append("Response>").toString());
        } catch (Exception e) {
            String fault = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e.getMessage() + "</faultstring></soap:Fault>";
            reply(ex, 500, fault);
        }
    }

    /**
     * The web service items and, for the user of a Basic login, the WebDAV items of the user's
     * mailbox (id "dav:" and its key, folder its name in lower case without spaces, the id of the well-known folder) as web service items: their
     * subject, start, end, name and company fields, attachments, and a message id that holds the
     * item's URL under the default application name.
     */
    private Map<String, String[]> all(HttpExchange ex) {
        Map<String, String[]> all = new LinkedHashMap<String, String[]>(items);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return all;
        String user = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).replaceAll(":.*", "").toLowerCase();
        for (Map.Entry<String, Map<String, String>> e : davItems.entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(user + "/"))
                continue;
            Map<String, String> p = e.getValue();
            String kind = String.valueOf(p.get("DAV:contentclass"));
            String tag = kind.endsWith("appointment") ? "CalendarItem" : kind.endsWith("person") ? "Contact" : kind.endsWith("task") ? "Task" : "Message";
            StringBuilder xml = new StringBuilder("<t:").append(tag).append('>');
            String[][] fields = { { "Subject", "urn:schemas:httpmail:subject" }, { "Start", "urn:schemas:calendar:dtstart" },
                    { "End", "urn:schemas:calendar:dtend" }, { "GivenName", "urn:schemas:contacts:givenName" },
                    { "MiddleName", "urn:schemas:contacts:middlename" }, { "Surname", "urn:schemas:contacts:sn" },
                    { "CompanyName", "urn:schemas:contacts:o" } };
            for (String[] field : fields)
                if (p.containsKey(field[1]))
                    xml.append("<t:").append(field[0]).append('>').append(esc(p.get(field[1]))).append("</t:").append(field[0]).append('>');
            xml.append("<t:HasAttachments>").append("1".equals(p.get("urn:schemas:httpmail:hasattachment"))).append("</t:HasAttachments><t:Attachments>");
            for (String a : davAttachments.keySet())
                if (a.startsWith(key + "/"))
                    xml.append("<t:FileAttachment><t:AttachmentId Id=\"dav:").append(esc(a)).append("\"/><t:Name>").append(esc(a.substring(key.length() + 1)))
                       .append("</t:Name></t:FileAttachment>");
            xml.append("</t:Attachments><t:InternetMessageId>&lt;").append(esc(href("http://" + ex.getRequestHeaders().getFirst("Host") + "/exchange/", key)))
               .append("&gt;</t:InternetMessageId></t:").append(tag).append('>');
            all.put("dav:" + key, new String[] { key.substring(key.indexOf('/') + 1, key.lastIndexOf('/')).toLowerCase().replace(" ", ""), xml.toString() });
        }
        return all;
    }

    /** A WebDAV request: /APP/MAILBOX[/FOLDER...[/ITEM[/ATTACHMENT]]]. */
    private synchronized void dav(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + ex.getLocalAddress().getHostString() + "\"");
                davReply(ex, 401, null);
                return;
            }
            // Any password is accepted here and only the user name before the first ':' is kept. A
            // real server rejects wrong credentials with 401.
            String user = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            user = user.substring(0, user.indexOf(':') < 0 ? user.length() : user.indexOf(':'));
            String[] parts = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            if (parts.length < 2 || !mailboxExists(parts[1], user)) {
                davReply(ex, 404, null);
                return;
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + parts[0] + "/";
            String mailbox = parts[1].toLowerCase();
            String path = mailbox + (parts.length > 2 ? "/" + String.join("/", java.util.Arrays.copyOfRange(parts, 2, parts.length)) : "");
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String folder = path.indexOf('/') < 0 ? null : path.substring(0, path.lastIndexOf('/'));
            String parentFolder = folder == null || folder.indexOf('/') < 0 ? null : folder.substring(0, folder.lastIndexOf('/'));
            switch (method) {
                case "PROPFIND":
                    // PROPFIND answers only with the collection itself and fixed displayname,
                    // resourcetype and isfolder properties. It ignores the Depth header and the
                    // properties asked for, while a WebDAV server returns the requested properties
                    // and, at Depth 1, the members as well.
                    if (!path.equals(mailbox) && !isFolder(path)) {
                        davReply(ex, 404, null);
                        return;
                    }
                    davReply(ex, 207, "<D:response><D:href>" + href(base, path) + "/</D:href><D:propstat><D:prop><D:displayname>" + esc(parts[parts.length - 1])
                            + "</D:displayname><D:resourcetype><D:collection/></D:resourcetype><D:isfolder>1</D:isfolder></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
                    return;
                case "SEARCH": {
                    if (!isFolder(path)) {
                        davReply(ex, 404, null);
                        return;
                    }
                    Element request = davParse(body);
                    String sql = first(request, "sql").getTextContent();
                    java.util.List<String> tokens = tokens(sql);
                    java.util.List<String> select = new java.util.ArrayList<String>();
                    int at = 1;
                    while (!tokens.get(at).equalsIgnoreCase("FROM")) {
                        if (tokens.get(at).startsWith("\""))
                            select.add(tokens.get(at).substring(1, tokens.get(at).length() - 1));
                        at++;
                    }
                    int where = tokens.indexOf("WHERE");
                    StringBuilder found = new StringBuilder();
                    for (Map.Entry<String, Map<String, String>> e : davItems.entrySet()) {
                        if (!e.getKey().substring(0, e.getKey().lastIndexOf('/')).equalsIgnoreCase(path) || where >= 0 && !meets(tokens, where + 1, e.getKey(), e.getValue(), base))
                            continue;
                        found.append("<D:response><D:href>").append(href(base, e.getKey())).append("</D:href><D:propstat><D:prop>");
                        for (String prop : select)
                            if (!prop.equals("DAV:href") && e.getValue().containsKey(prop))
                                found.append(element(prop, e.getValue().get(prop)));
                        found.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
                    }
                    davReply(ex, 207, found.toString());
                    return;
                }
                case "PROPPATCH": {
                    Map<String, String> item = davItems.get(path);
                    if (item == null) {
                        if (folder == null || !isFolder(folder)) {
                            davReply(ex, 409, null);
                            return;
                        }
                        item = new LinkedHashMap<String, String>();
                        item.put("urn:schemas:httpmail:hasattachment", "0");
                        davItems.put(path, item);
                    }
                    StringBuilder set = new StringBuilder();
                    Element update = davParse(body);
                    // Only the set part of a PROPPATCH is read here and any remove element is
                    // ignored. In WebDAV, a remove element deletes the properties it names.
                    Element prop = first(first(update, "set"), "prop");
                    for (Element p : elements(prop)) {
                        item.put(p.getNamespaceURI() + p.getLocalName(), p.getTextContent());
                        set.append(element(p.getNamespaceURI() + p.getLocalName(), ""));
                    }
                    item.put("DAV:getlastmodified", now());
                    davReply(ex, 207, "<D:response><D:href>" + href(base, path) + "</D:href><D:propstat><D:prop>" + set
                            + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
                    return;
                }
                case "DELETE":
                    if (davItems.remove(path) != null) {
                        davAttachments.keySet().removeIf(k -> k.startsWith(path + "/"));
                        davReply(ex, 204, null);
                    } else if (davAttachments.remove(path) != null) {
                        boolean left = false;
                        for (String k : davAttachments.keySet())
                            left |= k.startsWith(folder + "/");
                        davItems.get(folder).put("urn:schemas:httpmail:hasattachment", left ? "1" : "0");
                        davReply(ex, 204, null);
                    } else
                        davReply(ex, 404, null);
                    return;
                case "MOVE": {
                    String destination = new java.net.URI(ex.getRequestHeaders().getFirst("Destination")).getPath().replaceAll("^/+|/+$", "");
                    String[] to = destination.split("/");
                    String target = to[1].toLowerCase() + destination.substring(destination.indexOf('/', destination.indexOf('/') + 1));
                    Map<String, String> item = davItems.get(path);
                    if (item == null) {
                        davReply(ex, 404, null);
                        return;
                    }
                    if (to.length < 4 || !mailboxExists(to[1], user) || !isFolder(target.substring(0, target.lastIndexOf('/')))) {
                        davReply(ex, 409, null);
                        return;
                    }
                    davItems.remove(path);
                    davItems.put(target, item);
                    for (String k : new java.util.ArrayList<String>(davAttachments.keySet()))
                        if (k.startsWith(path + "/"))
                            davAttachments.put(target + k.substring(path.length()), davAttachments.remove(k));
                    davReply(ex, 201, null);
                    return;
                }
                case "PUT":
                    if (folder == null || !davItems.containsKey(folder) || parentFolder == null) {
                        davReply(ex, 409, null);
                        return;
                    }
                    davAttachments.put(path, body);
                    davItems.get(folder).put("urn:schemas:httpmail:hasattachment", "1");
                    davReply(ex, 201, null);
                    return;
                case "GET":
                    if (!davAttachments.containsKey(path)) {
                        davReply(ex, 404, null);
                        return;
                    }
                    ex.getResponseHeaders().add("Content-Type", contentType(path));
                    ex.sendResponseHeaders(200, davAttachments.get(path).length == 0 ? -1 : davAttachments.get(path).length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(davAttachments.get(path));
                    }
                    return;
                case "X-MS-ENUMATTS": {
                    if (!davItems.containsKey(path)) {
                        davReply(ex, 404, null);
                        return;
                    }
                    StringBuilder found = new StringBuilder();
                    for (Map.Entry<String, byte[]> a : davAttachments.entrySet()) {
                        if (!a.getKey().startsWith(path + "/"))
                            continue;
                        String name = a.getKey().substring(path.length() + 1);
                        found.append("<D:response><D:href>").append(href(base, a.getKey())).append("</D:href><D:propstat><D:prop>")
                          .append(element("urn:schemas:httpmail:attachmentfilename", name)).append(element("DAV:getcontenttype", contentType(name)))
                          .append(element("DAV:getcontentlength", String.valueOf(a.getValue().length)))
                          .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
                    }
                    davReply(ex, 207, found.toString());
                    return;
                }
                default:
                    davReply(ex, 405, null);
            }
        } catch (Exception e) {
            davReply(ex, 400, null);
        }
    }

    private static Element davParse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
    }

    private boolean mailboxExists(String name, String user) {
        boolean known = name.equalsIgnoreCase(user);
        for (String mb : mailboxes)
            known |= mb.equalsIgnoreCase(name);
        return known;
    }

    /** A well-known folder of a mailbox, e.g. me@example.com/Inbox. */
    private static boolean isFolder(String path) {
        int slash = path.indexOf('/');
        for (String f : FOLDERS)
            if (slash > 0 && path.substring(slash + 1).equalsIgnoreCase(f))
                return true;
        return false;
    }

    /** The quoted names, 'constants', operators and words of an SQL query. */
    private static java.util.List<String> tokens(String sql) {
        java.util.List<String> tokens = new java.util.ArrayList<String>();
        for (int i = 0; i < sql.length();) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c) || c == ',' || c == '(' || c == ')') {
                i++;
            } else if (c == '"' || c == '\'') {
                int end = i + 1;
                StringBuilder t = new StringBuilder().append(c);
                while (end < sql.length() && (sql.charAt(end) != c || end + 1 < sql.length() && sql.charAt(end + 1) == c && c == '\'')) {
                    if (sql.charAt(end) == c)
                        end++;
                    t.append(sql.charAt(end++));
                }
                tokens.add(t.append(c).toString());
                i = end + 1;
            } else if (c == '>' || c == '<' || c == '=') {
                int end = i + 1;
                while (end < sql.length() && "<>=".indexOf(sql.charAt(end)) >= 0)
                    end++;
                tokens.add(sql.substring(i, end));
                i = end;
            } else {
                int end = i;
                while (end < sql.length() && !Character.isWhitespace(sql.charAt(end)) && "<>=,()\"'".indexOf(sql.charAt(end)) < 0)
                    end++;
                tokens.add(sql.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    /** Whether an item meets the conditions from token at on: "prop" op constant, joined by AND. */
    private static boolean meets(java.util.List<String> tokens, int at, String key, Map<String, String> item, String base) {
        for (; at + 2 < tokens.size(); at += 4) {
            String prop = tokens.get(at).replace("\"", "");
            String op = tokens.get(at + 1);
            String want = tokens.get(at + 2);
            if (want.startsWith("'"))
                want = want.substring(1, want.length() - 1);
            String have = prop.equals("DAV:href") ? href(base, key) : prop.equals("DAV:isfolder") ? "false" : item.get(prop);
            if (have == null)
                return false;
            int cmp = have.compareToIgnoreCase(want);
            boolean ok = op.equalsIgnoreCase("LIKE") ? have.toLowerCase().matches(java.util.regex.Pattern.quote(want.toLowerCase()).replace("%", "\\E.*\\Q"))
                    : op.equals("=") ? cmp == 0 : op.equals(">=") ? cmp >= 0 : op.equals("<=") ? cmp <= 0 : op.equals("<>") && cmp != 0;
            if (!ok)
                return false;
        }
        return true;
    }

    private static String href(String base, String key) {
        return base + key.replace("%", "%25").replace(" ", "%20").replace("#", "%23").replace("?", "%3F");
    }

    /** A property as an element of its namespace (up to the last ':', '#' or '/' of its name). */
    private static String element(String prop, String value) {
        int split = Math.max(Math.max(prop.lastIndexOf(':'), prop.lastIndexOf('#')), prop.lastIndexOf('/')) + 1;
        String local = prop.substring(split);
        return "<p:" + local + " xmlns:p=\"" + esc(prop.substring(0, split)) + "\">" + esc(value) + "</p:" + local + ">";
    }

    private static String contentType(String name) {
        String type = java.net.URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    private static String now() {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date());
    }

    /** A WebDAV answer: a multistatus of the responses given, or no body. */
    private static void davReply(HttpExchange ex, int status, String responses) throws IOException {
        if (responses == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] b = ("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">" + responses + "</D:multistatus>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** And, Or, Not, and the comparisons of a field (FieldURI "x:Name") with a constant. */
    static boolean matches(Element cond, Element item) {
        String op = cond.getLocalName();
        Element[] parts = elements(cond);
        if (op.equals("And") || op.equals("Or")) {
            for (Element part : parts)
                if (matches(part, item) != op.equals("And"))
                    return !op.equals("And");
            return op.equals("And");
        }
        if (op.equals("Not"))
            return !matches(parts[0], item);
        Element field = first(cond, "FieldURI");
        Element constant = first(cond, "Constant");
        if (field == null || constant == null)
            return true;
        String uri = field.getAttribute("FieldURI");
        Element valueOf = first(item, uri.substring(uri.indexOf(':') + 1));
        if (valueOf == null)
            return false;
        String have = valueOf.getTextContent().trim();
        String want = constant.getAttribute("Value");
        int cmp = have.compareToIgnoreCase(want);
        switch (op) {
            case "Contains": return "FullString".equals(cond.getAttribute("ContainmentMode")) ? cmp == 0 : have.toLowerCase().contains(want.toLowerCase());
            case "IsEqualTo": return cmp == 0;
            case "IsNotEqualTo": return cmp != 0;
            case "IsGreaterThan": return cmp > 0;
            case "IsGreaterThanOrEqualTo": return cmp >= 0;
            case "IsLessThan": return cmp < 0;
            case "IsLessThanOrEqualTo": return cmp <= 0;
            default: return true;
        }
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(("<x xmlns:t=\"" + T + "\">" + xml + "</x>").getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    private static Element[] elements(Element parent) {
        java.util.List<Element> l = new java.util.ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                l.add((Element) n);
        return l.toArray(new Element[l.size()]);
    }

    static StringBuilder success(StringBuilder sb, String op) {
        return sb.append("<m:").append(op).append("ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>");
    }

    static void end(StringBuilder sb, String op) {
        sb.append("</m:").append(op).append("ResponseMessage>");
    }

    static void error(StringBuilder sb, String op, String code, String text) {
        sb.append("<m:").append(op).append("ResponseMessage ResponseClass=\"Error\"><m:MessageText>").append(text).append("</m:MessageText><m:ResponseCode>")
          .append(code).append("</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>");
        end(sb, op);
    }

    /** A folder id: the name of a distinguished folder, or the id itself. */
    static String folder(Element id) {
        // Only the Id attribute is read, so any Mailbox child of a DistinguishedFolderId is
        // ignored. The same folder name therefore reaches the same items whichever mailbox the
        // request names, while Exchange opens that mailbox's folder.
        return id.getAttribute("Id");
    }

    static String tag(String xml) {
        int colon = xml.indexOf(':');
        int end = xml.indexOf(' ');
        int gt = xml.indexOf('>');
        return xml.substring(colon + 1, end > 0 && end < gt ? end : gt);
    }

    static Element[] children(Element parent, String localName) {
        Element holder = first(parent, localName);
        return holder == null ? new Element[0] : elements(holder);
    }

    static Element first(Element parent, String localName) {
        NodeList l = parent.getElementsByTagNameNS("*", localName);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        throw new IllegalArgumentException("Empty body");
    }

    /** The element as text, its namespace prefixes the t: of the answers. */
    static String xml(Element e) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString().replaceAll(" xmlns:[a-z]+=\"[^\"]*\"", "");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        // The header always reports Exchange2010_SP1, whatever RequestServerVersion the client
        // sent. A real server reports its own version.
        String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"" + M
                + "\" xmlns:t=\"" + T + "\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"1\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP1\"/></s:Header><s:Body>"
                + body + "</s:Body></s:Envelope>";
        byte[] b = env.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
