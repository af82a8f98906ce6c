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
 * far as the server's cfexchange code calls them over EWS: GetFolder of the well-known folders,
 * CreateItem, FindItem (every item of a folder), GetItem, UpdateItem (set and delete a field) and DeleteItem, and ResolveNames (only the
 * mailboxes it is started with resolve). Items are kept in memory as the client sent them; mail
 * that reaches the mailbox from outside comes in through deliver.
 *
 * java exchangestandin.ExchangeStandIn PORT MAILBOX...
 */
public class ExchangeStandIn {

    static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

    private final HttpServer server;
    private final String[] mailboxes;
    /** item id to its folder and its element as the client sent it. */
    private final Map<String, String[]> items = new LinkedHashMap<String, String[]>();
    private int nextId = 1;

    public ExchangeStandIn(int port, String... mailboxes) throws IOException {
        this.mailboxes = mailboxes;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ews/Exchange.asmx", this::handle);
        server.start();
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
                + "</t:Body><t:IsRead>false</t:IsRead><t:ToRecipients>" + mailbox(to) + "</t:ToRecipients><t:From>" + mailbox(from) + "</t:From></t:Message>" });
        return id;
    }

    private static String mailbox(String address) {
        return "<t:Mailbox><t:Name>" + esc(address) + "</t:Name><t:EmailAddress>" + esc(address) + "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType></t:Mailbox>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            Element op = firstElement((Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0));
            String name = op.getLocalName();
            StringBuilder sb = new StringBuilder("<m:").append(name).append("Response><m:ResponseMessages>");
            switch (name) {
                case "GetFolder":
                    for (Element id : children(op, "FolderIds")) {
                        String folder = folder(id);
                        String tag = folder.equals("calendar") ? "CalendarFolder" : folder.equals("contacts") ? "ContactsFolder" : folder.equals("tasks") ? "TasksFolder" : "Folder";
                        success(sb, name).append("<m:Folders><t:").append(tag).append("><t:FolderId Id=\"").append(folder).append("\" ChangeKey=\"1\"/></t:")
                          .append(tag).append("></m:Folders>");
                        end(sb, name);
                    }
                    break;
                case "CreateItem": {
                    Element saved = first(op, "SavedItemFolderId");
                    String folder = saved == null ? "drafts" : folder(firstElement(saved));
                    for (Element item : children(op, "Items")) {
                        String id = "AAA" + nextId++;
                        items.put(id, new String[] { folder, xml(item) });
                        success(sb, name).append("<m:Items><t:").append(item.getLocalName()).append("><t:ItemId Id=\"").append(id)
                          .append("\" ChangeKey=\"1\"/></t:").append(item.getLocalName()).append("></m:Items>");
                        end(sb, name);
                    }
                    break;
                }
                case "FindItem": {
                    String folder = folder(children(op, "ParentFolderIds")[0]);
                    Element[] restriction = children(op, "Restriction");
                    StringBuilder found = new StringBuilder();
                    int count = 0;
                    for (Map.Entry<String, String[]> e : items.entrySet()) {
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
                        String[] item = items.get(id.getAttribute("Id"));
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
                        if (items.remove(id.getAttribute("Id")) == null)
                            error(sb, name, "ErrorItemNotFound", "The specified object was not found in the store.");
                        else
                            end(success(sb, name), name);
                    }
                    break;
                case "ResolveNames": {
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

    /** And, Or, Not, and the comparisons of a field (FieldURI "x:Name") with a constant. */
    private static boolean matches(Element cond, Element item) {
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
            case "Contains": return have.toLowerCase().contains(want.toLowerCase());
            case "IsEqualTo": return cmp == 0;
            case "IsNotEqualTo": return cmp != 0;
            case "IsGreaterThan": return cmp > 0;
            case "IsGreaterThanOrEqualTo": return cmp >= 0;
            case "IsLessThan": return cmp < 0;
            case "IsLessThanOrEqualTo": return cmp <= 0;
            default: return true;
        }
    }

    private static Element parse(String xml) throws Exception {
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

    private static StringBuilder success(StringBuilder sb, String op) {
        return sb.append("<m:").append(op).append("ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>");
    }

    private static void end(StringBuilder sb, String op) {
        sb.append("</m:").append(op).append("ResponseMessage>");
    }

    private static void error(StringBuilder sb, String op, String code, String text) {
        sb.append("<m:").append(op).append("ResponseMessage ResponseClass=\"Error\"><m:MessageText>").append(text).append("</m:MessageText><m:ResponseCode>")
          .append(code).append("</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>");
        end(sb, op);
    }

    /** A folder id: the name of a distinguished folder, or the id itself. */
    private static String folder(Element id) {
        return id.getAttribute("Id");
    }

    private static String tag(String xml) {
        int colon = xml.indexOf(':');
        int end = xml.indexOf(' ');
        int gt = xml.indexOf('>');
        return xml.substring(colon + 1, end > 0 && end < gt ? end : gt);
    }

    private static Element[] children(Element parent, String localName) {
        Element holder = first(parent, localName);
        return holder == null ? new Element[0] : elements(holder);
    }

    private static Element first(Element parent, String localName) {
        NodeList l = parent.getElementsByTagNameNS("*", localName);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        throw new IllegalArgumentException("Empty body");
    }

    /** The element as text, its namespace prefixes the t: of the answers. */
    private static String xml(Element e) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString().replaceAll(" xmlns:[a-z]+=\"[^\"]*\"", "");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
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
