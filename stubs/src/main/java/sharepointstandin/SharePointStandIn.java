/*
 * Serves the Lists SOAP service over HTTP on the loopback address. A GET returns a WSDL built from
 * string pieces. A POST is parsed with DOM and dispatched in handle on the Body's first element,
 * and the reply is an envelope that wraps that operation's Result. All lists live in one in-memory
 * map guarded by the synchronized handler, and item IDs come from one counter shared by every
 * list.
 */
package sharepointstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for a SharePoint server, which can't run here. It serves the Lists web service
 * (/_vti_bin/Lists.asmx) as far as the server's cfsharepoint code calls it: its WSDL, and the
 * SOAP operations GetListCollection, GetListItems (all the items of a list) and UpdateListItems (a
 * batch of New, Update and Delete methods). The lists are named when it starts and keep their
 * items in memory; an unknown list is a SOAP fault.
 *
 * java sharepointstandin.SharePointStandIn PORT LIST...
 */
public class SharePointStandIn {

    static final String NS = "http://schemas.microsoft.com/sharepoint/soap/";

    private final HttpServer server;
    /** list name to items, each item its fields by name (ID among them). */
    private final Map<String, Map<Integer, Map<String, String>>> lists = new LinkedHashMap<String, Map<Integer, Map<String, String>>>();
    /**
     * Item IDs come from this one counter for all lists, so a second list's first item need not
     * get ID 1, unlike the real Lists service, which numbers each list's items separately.
     */
    private int nextId = 1;

    public SharePointStandIn(int port, String... listNames) throws IOException {
        for (String name : listNames)
            lists.put(name, new LinkedHashMap<Integer, Map<String, String>>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/_vti_bin/Lists.asmx", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String[] names = new String[args.length - 1];
        System.arraycopy(args, 1, names, 0, names.length);
        SharePointStandIn s = new SharePointStandIn(Integer.parseInt(args[0]), names);
        System.out.println("SharePoint stand-in: http " + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        // Any GET, with or without a ?WSDL query, returns the WSDL here, whereas an ASP.NET .asmx
        // endpoint answers a GET without ?WSDL with an HTML help page.
        if (ex.getRequestMethod().equals("GET")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            reply(ex, 200, wsdl("http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/_vti_bin/Lists.asmx"));
            return;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            Element body = first(doc.getDocumentElement(), "Body");
            Element op = firstElement(body);
            String result;
            switch (op.getLocalName()) {
                case "GetListCollection":
                    result = listCollection();
                    break;
                case "GetListItems":
                    // All items come back in insertion order, and viewName, query, viewFields,
                    // rowLimit and queryOptions are ignored, whereas the real service filters and
                    // limits rows by them and by the list's default view.
                    result = "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">" + rows(list(op)) + "</listitems>";
                    break;
                case "UpdateListItems":
                    result = update(op);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown operation " + op.getLocalName());
            }
            reply(ex, 200, envelope("<" + op.getLocalName() + "Response xmlns=\"" + NS + "\"><" + op.getLocalName() + "Result>" + result + "</"
                    + op.getLocalName() + "Result></" + op.getLocalName() + "Response>"));
        } catch (Exception e) {
            reply(ex, 500, envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + xml(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
        }
    }

    private String listCollection() {
        StringBuilder sb = new StringBuilder("<Lists>");
        for (Map.Entry<String, Map<Integer, Map<String, String>>> e : lists.entrySet())
            sb.append("<List Title=\"").append(xml(e.getKey())).append("\" ItemCount=\"").append(e.getValue().size()).append("\"/>");
        return sb.append("</Lists>").toString();
    }

    private Map<Integer, Map<String, String>> list(Element op) {
        String name = text(first(op, "listName"));
        Map<Integer, Map<String, String>> items = lists.get(name);
        if (items == null)
            throw new IllegalArgumentException("List does not exist: " + name);
        return items;
    }

    private static String rows(Map<Integer, Map<String, String>> items) {
        StringBuilder sb = new StringBuilder("<rs:data ItemCount=\"" + items.size() + "\">");
        for (Map<String, String> item : items.values())
            sb.append(row(item));
        return sb.append("</rs:data>").toString();
    }

    private static String row(Map<String, String> item) {
        StringBuilder sb = new StringBuilder("<z:row");
        for (Map.Entry<String, String> f : item.entrySet())
            sb.append(" ows_").append(f.getKey()).append("=\"").append(xml(f.getValue())).append('"');
        return sb.append("/>").toString();
    }

    /** A Batch of Method elements (Cmd New, Update or Delete) with Field elements by Name. */
    private String update(Element op) {
        Map<Integer, Map<String, String>> items = list(op);
        StringBuilder sb = new StringBuilder("<Results xmlns:z=\"#RowsetSchema\">");
        NodeList methods = first(op, "updates").getElementsByTagNameNS("*", "Method");
        for (int i = 0; i < methods.getLength(); i++) {
            Element m = (Element) methods.item(i);
            Map<String, String> fields = new LinkedHashMap<String, String>();
            NodeList fs = m.getElementsByTagNameNS("*", "Field");
            for (int j = 0; j < fs.getLength(); j++)
                fields.put(((Element) fs.item(j)).getAttribute("Name"), text(fs.item(j)));
            String cmd = m.getAttribute("Cmd");
            Map<String, String> item = null;
            String code = "0x00000000";
            if (cmd.equals("New")) {
                item = new LinkedHashMap<String, String>();
                item.put("ID", String.valueOf(nextId));
                fields.remove("ID");
                item.putAll(fields);
                items.put(nextId++, item);
            } else {
                item = items.get(Integer.valueOf(fields.getOrDefault("ID", "0")));
                if (item == null)
                    code = "0x81020016";
                else if (cmd.equals("Delete"))
                    items.remove(Integer.valueOf(item.get("ID")));
                else
                    item.putAll(fields);
            }
            sb.append("<Result ID=\"").append(xml(m.getAttribute("ID"))).append(',').append(xml(cmd)).append("\"><ErrorCode>").append(code).append("</ErrorCode>");
            if (item != null && !cmd.equals("Delete"))
                sb.append(row(item));
            sb.append("</Result>");
        }
        return sb.append("</Results>").toString();
    }

    private static Element first(Element parent, String localName) {
        NodeList l = parent.getElementsByTagNameNS("*", localName);
        if (l.getLength() == 0)
            throw new IllegalArgumentException("Missing " + localName);
        return (Element) l.item(0);
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        throw new IllegalArgumentException("Empty body");
    }

    private static String text(Node n) {
        return n.getTextContent().trim();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
    }

    private static String wsdl(String address) {
        String any = "<s:complexType mixed=\"true\"><s:sequence><s:any/></s:sequence></s:complexType>";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:s=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + NS + "\" targetNamespace=\"" + NS + "\">"
                + "<wsdl:types><s:schema elementFormDefault=\"qualified\" targetNamespace=\"" + NS + "\">"
                + "<s:element name=\"GetListCollection\"><s:complexType/></s:element>"
                + "<s:element name=\"GetListCollectionResponse\"><s:complexType><s:sequence><s:element minOccurs=\"0\" name=\"GetListCollectionResult\">" + any
                + "</s:element></s:sequence></s:complexType></s:element>"
                + "<s:element name=\"GetListItems\"><s:complexType><s:sequence>"
                + "<s:element minOccurs=\"0\" name=\"listName\" type=\"s:string\"/><s:element minOccurs=\"0\" name=\"viewName\" type=\"s:string\"/>"
                + "<s:element minOccurs=\"0\" name=\"query\">" + any + "</s:element><s:element minOccurs=\"0\" name=\"viewFields\">" + any + "</s:element>"
                + "<s:element minOccurs=\"0\" name=\"rowLimit\" type=\"s:string\"/><s:element minOccurs=\"0\" name=\"queryOptions\">" + any + "</s:element>"
                + "<s:element minOccurs=\"0\" name=\"webID\" type=\"s:string\"/></s:sequence></s:complexType></s:element>"
                + "<s:element name=\"GetListItemsResponse\"><s:complexType><s:sequence><s:element minOccurs=\"0\" name=\"GetListItemsResult\">" + any
                + "</s:element></s:sequence></s:complexType></s:element>"
                + "<s:element name=\"UpdateListItems\"><s:complexType><s:sequence>"
                + "<s:element minOccurs=\"0\" name=\"listName\" type=\"s:string\"/><s:element minOccurs=\"0\" name=\"updates\">" + any + "</s:element>"
                + "</s:sequence></s:complexType></s:element>"
                + "<s:element name=\"UpdateListItemsResponse\"><s:complexType><s:sequence><s:element minOccurs=\"0\" name=\"UpdateListItemsResult\">" + any
                + "</s:element></s:sequence></s:complexType></s:element>"
                + "</s:schema></wsdl:types>"
                + messages("GetListCollection") + messages("GetListItems") + messages("UpdateListItems")
                + "<wsdl:portType name=\"ListsSoap\">" + portOp("GetListCollection") + portOp("GetListItems") + portOp("UpdateListItems") + "</wsdl:portType>"
                + "<wsdl:binding name=\"ListsSoap\" type=\"tns:ListsSoap\"><soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
                + bindOp("GetListCollection") + bindOp("GetListItems") + bindOp("UpdateListItems") + "</wsdl:binding>"
                + "<wsdl:service name=\"Lists\"><wsdl:port name=\"ListsSoap\" binding=\"tns:ListsSoap\"><soap:address location=\"" + address
                + "\"/></wsdl:port></wsdl:service></wsdl:definitions>";
    }

    private static String messages(String op) {
        return "<wsdl:message name=\"" + op + "SoapIn\"><wsdl:part name=\"parameters\" element=\"tns:" + op + "\"/></wsdl:message>"
                + "<wsdl:message name=\"" + op + "SoapOut\"><wsdl:part name=\"parameters\" element=\"tns:" + op + "Response\"/></wsdl:message>";
    }

    private static String portOp(String op) {
        return "<wsdl:operation name=\"" + op + "\"><wsdl:input message=\"tns:" + op + "SoapIn\"/><wsdl:output message=\"tns:" + op + "SoapOut\"/></wsdl:operation>";
    }

    private static String bindOp(String op) {
        return "<wsdl:operation name=\"" + op + "\"><soap:operation soapAction=\"" + NS + op + "\" style=\"document\"/>"
                + "<wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
