/*
 * Builds Exchange WebDAV requests as text and sends them through the session the superclass holds.
 * Folder names become URLs under the mailbox URL, search conditions are appended to one SQL WHERE
 * string by the static where, like and range helpers, and every request goes through send, which
 * checks the status. multistatus turns 207 answers into ordered maps keyed by namespace plus local
 * name; the managers read those maps with date, bool, importance and sensitivity, and write
 * properties back through put and proppatch.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ExchangeAttachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.DepthSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The mailbox folder of a WebDAV login (a PROPFIND of it at construction checks that it exists),
 * and the Exchange requests the managers send through its session: SEARCH with an SQL query,
 * PROPPATCH of an item's properties, X-MS-ENUMATTS of its attachments, PUT, GET, DELETE and MOVE.
 * A status other than the expected one becomes a WebDAVExceptions: 404 of an item an unknown UID
 * (4), any other its HTTP status (2).
 */
public class CFWebDAVResource extends WebdavResource {

    /**
     * Namespace prefixes: a full property name is a prefix plus a local name, the same form
     * multistatus uses for its keys, so DAV + "href" reads an item's href.
     */
    static final String DAV = "DAV:";
    static final String CALENDAR = "urn:schemas:calendar:";
    static final String CONTACTS = "urn:schemas:contacts:";
    static final String HTTPMAIL = "urn:schemas:httpmail:";
    static final String MAILHEADER = "urn:schemas:mailheader:";
    static final String OFFICE = "urn:schemas-microsoft-com:office:office#";

    /**
     * Base of every folder and item URL; item treats any uid that starts with it as an item of
     * this mailbox.
     */
    private final String mailboxUrl;

    /** Logs in with the user's credentials. */
    public CFWebDAVResource(HttpURL url, WebDAVLoginInfo loginInfo, boolean debug) throws HttpException, IOException {
        super();
        mailboxUrl = loginInfo.getExchangeUrl();
        init(loginInfo, debug);
        // Runs after init, so the PROPFIND that checks the folder already carries the credentials
        // and proxy.
        setHttpURL(url, DEFAULT, DepthSupport.DEPTH_0);
    }

    /** Logs in with the session cookie of a form-based login, sent on every request below the application path. */
    public CFWebDAVResource(HttpURL url, String cookies, WebDAVLoginInfo loginInfo, String cookiePath, boolean debug)
            throws HttpException, IOException {
        super();
        mailboxUrl = loginInfo.getExchangeUrl();
        init(loginInfo, debug);
        // NOACTION defers the folder check until the cookies are in the session state, and
        // setProperties below then performs it.
        setHttpURL(url, NOACTION, DepthSupport.DEPTH_0);
        // Cookie text such as "a=1; path=/; b=2" gives cookies a and b; parts with no '=', with
        // '=' first, or named path, domain or expires in any case are skipped.
        for (String part : cookies.split(";")) {
            int eq = part.indexOf('=');
            String name = eq > 0 ? part.substring(0, eq).trim() : "";
            if (eq > 0 && !name.equalsIgnoreCase("path") && !name.equalsIgnoreCase("domain") && !name.equalsIgnoreCase("expires")) {
                // Each cookie is bound to the URL's host and cookiePath, is not secure and has no
                // expiry, so it lasts as long as the session state.
                retrieveSessionInstance().getState().addCookie(new Cookie(url.getHost(), name, part.substring(eq + 1).trim(), cookiePath, null, false));
            }
        }
        setProperties(DEFAULT, DepthSupport.DEPTH_0);
    }

    private void init(WebDAVLoginInfo loginInfo, boolean debug) {
        setDebug(debug ? 1 : 0);
        setCredentials(new UsernamePasswordCredentials(loginInfo.getMailId(), loginInfo.getUserPassword()));
        if (loginInfo.getProxyHost() != null) {
            // A proxy port of zero or less falls back to 80.
            setProxy(loginInfo.getProxyHost(), loginInfo.getProxyPort() > 0 ? loginInfo.getProxyPort() : 80);
        }
    }

    /** The URL of a folder of the mailbox, e.g. "Calendar" or "Inbox/Projects", with a closing slash. */
    String folderUrl(String folder) {
        StringBuilder buf = new StringBuilder(mailboxUrl);
        // Empty parts are skipped, so "/Inbox//Projects/" and "Inbox/Projects" both give
        // mailboxUrl + "Inbox/Projects/", and an empty folder gives mailboxUrl itself.
        for (String part : folder.split("/")) {
            if (part.length() > 0) {
                buf.append(segment(part)).append('/');
            }
        }
        return buf.toString();
    }

    /** A folder or file name as a segment of a URL path. */
    private static String segment(String name) {
        // The percent sign is replaced first so the escapes added after it are not escaped again;
        // all other characters are left as they are.
        return name.replace("%", "%25").replace(" ", "%20").replace("#", "%23").replace("?", "%3F");
    }

    /**
     * The items of a folder (not its subfolders) that meet the conditions, each a map of property
     * name (namespace and local name) to text, "DAV:href" included; at most maxRows of them, or
     * all for -1.
     */
    List<Map<String, String>> search(String folder, String[] props, String where, int maxRows) throws Exception {
        StringBuilder sql = new StringBuilder("SELECT \"DAV:href\"");
        for (String p : props) {
            sql.append(", \"").append(p).append('"');
        }
        // Single quotes in the URL are doubled because it sits inside an SQL string; shallow
        // traversal and the isfolder test keep subfolders and their contents out.
        sql.append(" FROM SCOPE('shallow traversal of \"").append(folderUrl(folder).replace("'", "''")).append("\"') WHERE \"DAV:isfolder\" = false");
        // where is raw SQL built by the helpers below and is appended as is; an empty one adds no
        // AND.
        if (where.length() > 0) {
            sql.append(" AND ").append(where);
        }
        // The whole SQL is XML-escaped once here, which is why the helpers build it unescaped.
        String body = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D=\"DAV:\"><D:sql>" + escape(sql.toString()) + "</D:sql></D:searchrequest>";
        List<Map<String, String>> items = multistatus(send("SEARCH", folderUrl(folder), body, null, 207));
        // Rows beyond maxRows are dropped from the end after the answer arrives; maxRows 0 empties
        // the list, and any negative value keeps every row.
        while (maxRows >= 0 && items.size() > maxRows) {
            items.remove(items.size() - 1);
        }
        return items;
    }

    /** Sets the properties of an item, which a PROPPATCH to a new URL of a folder creates. */
    void proppatch(String href, Map<String, String> props) throws Exception {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop>");
        for (Map.Entry<String, String> e : props.entrySet()) {
            String name = e.getKey();
            // Splits after the last ':', '#' or '/', so "urn:schemas:httpmail:subject" gives the
            // namespace "urn:schemas:httpmail:" and the element subject.
            int split = Math.max(Math.max(name.lastIndexOf(':'), name.lastIndexOf('#')), name.lastIndexOf('/')) + 1;
            // Each property declares prefix p on its own element, so properties of different
            // namespaces can all use the one prefix.
            body.append("<p:").append(name.substring(split)).append(" xmlns:p=\"").append(escape(name.substring(0, split))).append("\">")
                .append(escape(e.getValue())).append("</p:").append(name.substring(split)).append('>');
        }
        send("PROPPATCH", href, body.append("</D:prop></D:set></D:propertyupdate>").toString(), null, 207);
    }

    /** The href of an item the tags name by its uid; one outside the mailbox is an unknown UID. */
    String item(String uid) throws WebDAVExceptions {
        // Null and a uid equal to mailboxUrl itself are refused too; any href of this mailbox from
        // a search passes unchanged.
        if (uid == null || !uid.startsWith(mailboxUrl) || uid.length() == mailboxUrl.length()) {
            throw new WebDAVExceptions(4, "uid");
        }
        return uid;
    }

    /** Creates an item in a folder with the properties and attachments; returns its href, the item's uid. */
    String create(String folder, Map<String, String> props, String[] fileNames, Object[] contents) throws Exception {
        // A random hex name ending in .EML makes the URL new, so the PROPPATCH creates an item
        // instead of changing one.
        String href = folderUrl(folder) + UUID.randomUUID().toString().replace("-", "") + ".EML";
        proppatch(href, props);
        // Properties go first because the attachments are PUT below the item's URL, which must
        // already exist.
        addAttachments(href, fileNames, contents);
        return href;
    }

    /** Each file becomes an attachment of the item, under its name. */
    void addAttachments(String href, String[] fileNames, Object[] contents) throws Exception {
        // A null fileNames adds nothing; contents must hold byte arrays at the same positions, or
        // the cast throws ClassCastException.
        for (int i = 0; fileNames != null && i < fileNames.length; i++) {
            // item checks the href again, so an href outside the mailbox throws WebDAVExceptions
            // code 4 before any PUT is sent.
            put(item(href) + "/" + segment(fileNames[i]), (byte[]) contents[i]);
        }
    }

    /** The attachments of an item, with their content when asked. */
    ArrayList getAttachments(String uid, boolean getContent) throws Exception {
        ArrayList result = new ArrayList();
        for (Map<String, String> a : attachments(item(uid))) {
            ExchangeAttachment attachment = new ExchangeAttachment();
            attachment.setFileName(a.get(HTTPMAIL + "attachmentfilename"));
            attachment.setMimeType(a.get(DAV + "getcontenttype"));
            String length = a.get(DAV + "getcontentlength");
            // The size comes from getcontentlength, or 0 when it is missing; when the content is
            // read, its byte count replaces that size.
            attachment.setFileSize(length == null ? 0 : Integer.parseInt(length.trim()));
            if (getContent) {
                byte[] content = get(a.get(DAV + "href"));
                attachment.setFileContent(new ByteArrayInputStream(content));
                attachment.setFileSize(content.length);
            }
            result.add(attachment);
        }
        return result;
    }

    /** Deletes the attachments of those names, or all for null. */
    void deleteAttachments(String uid, String[] fileNames) throws Exception {
        // Names are compared exactly, case included, against each attachment's file name.
        List<String> names = fileNames == null ? null : java.util.Arrays.asList(fileNames);
        for (Map<String, String> a : attachments(item(uid))) {
            if (names == null || names.contains(a.get(HTTPMAIL + "attachmentfilename"))) {
                delete(a.get(DAV + "href"));
            }
        }
    }

    /** The attachments of an item: the href, file name, content type and length of each. */
    List<Map<String, String>> attachments(String href) throws Exception {
        return multistatus(send("X-MS-ENUMATTS", href, null, null, 207));
    }

    byte[] get(String href) throws Exception {
        return send("GET", href, null, null, 200);
    }

    void put(String href, byte[] content) throws Exception {
        send("PUT", href, content, null, 201);
    }

    void delete(String href) throws Exception {
        send("DELETE", href, null, null, 204);
    }

    void move(String href, String destination) throws Exception {
        send("MOVE", href, null, destination, 201);
    }

    /** Sends a request through the logged-in session; the answer's body, or the status as a WebDAVExceptions. */
    private byte[] send(final String method, String url, Object body, String destination, int expected) throws Exception {
        EntityEnclosingMethod m = new EntityEnclosingMethod(url) {
            public String getName() {
                return method;
            }
        };
        if (body != null) {
            // A String body goes as UTF-8 XML and a byte array as octet-stream; any other body
            // type throws ClassCastException.
            byte[] bytes = body instanceof String ? ((String) body).getBytes("UTF-8") : (byte[]) body;
            m.setRequestEntity(new ByteArrayRequestEntity(bytes, body instanceof String ? "text/xml; charset=utf-8" : "application/octet-stream"));
        }
        if (destination != null) {
            m.setRequestHeader("Destination", destination);
        }
        try {
            // The body is read while the connection is still held; finally releases the connection
            // on every path, the exceptions below included.
            int status = executeHttpRequestMethod(retrieveSessionInstance(), m);
            byte[] answer = m.getResponseBody();
            // A 404 to any request but SEARCH means the item is missing (code 4); a 404 to SEARCH
            // falls through to the status check and gives code 2.
            if (status == 404 && !method.equals("SEARCH")) {
                throw new WebDAVExceptions(4, "uid");
            }
            // Besides the expected status, 204 is accepted where 201 is expected, as WebDAV
            // answers a PUT or MOVE over an existing resource, and 200 is accepted where 204 is
            // expected.
            if (status != expected && !(expected == 201 && status == 204) && !(expected == 204 && status == 200)) {
                throw new WebDAVExceptions(2, status);
            }
            return answer;
        } finally {
            m.releaseConnection();
        }
    }

    /** The responses of a 207 answer, each a map of property name to text, "DAV:href" included. */
    private static List<Map<String, String>> multistatus(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the NS lookups and for the namespace URI that starts
        // each key; doctype declarations are refused and entity references are not expanded.
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        NodeList responses = doc.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            Map<String, String> item = new LinkedHashMap<String, String>();
            // The first DAV href found anywhere inside the response names the item.
            item.put(DAV + "href", response.getElementsByTagNameNS(DAV, "href").item(0).getTextContent().trim());
            NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
            for (int j = 0; j < propstats.getLength(); j++) {
                Element propstat = (Element) propstats.item(j);
                NodeList status = propstat.getElementsByTagNameNS(DAV, "status");
                // Propstat blocks whose status lacks " 200 ", such as the 404 block for properties
                // an item lacks, are skipped, so a missing property is absent from the map rather
                // than empty; a block with no status is read.
                if (status.getLength() > 0 && status.item(0).getTextContent().indexOf(" 200 ") < 0) {
                    continue;
                }
                Node prop = propstat.getElementsByTagNameNS(DAV, "prop").item(0);
                for (Node p = prop.getFirstChild(); p != null; p = p.getNextSibling()) {
                    if (p instanceof Element) {
                        // Example key: "urn:schemas:httpmail:" + "subject"; the text is kept
                        // untrimmed and may be empty.
                        item.put(p.getNamespaceURI() + p.getLocalName(), p.getTextContent());
                    }
                }
            }
            items.add(item);
        }
        return items;
    }

    static String escape(String s) {
        // The ampersand is replaced first, so the entities added after it keep their own
        // ampersands.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A string constant of the SQL of a search, its quotes doubled. */
    static String literal(String value) {
        // Example: O'Brien becomes 'O''Brien'.
        return "'" + value.replace("'", "''") + "'";
    }

    /** Adds a condition on a property to the conditions of a search, joined by AND. */
    static void where(StringBuilder where, String prop, String op, String constant) {
        // All conditions go into one builder; only the first gets no AND, so an empty builder
        // means no condition at all.
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('"').append(prop).append("\" ").append(op).append(' ').append(constant);
    }

    /** A text property that contains the value (a null value adds no condition). */
    static void like(StringBuilder where, String prop, String value) {
        // Wraps the value in % so it matches anywhere in the text; any % or _ inside the value
        // acts as a LIKE wildcard.
        if (value != null) {
            where(where, prop, "LIKE", literal("%" + value + "%"));
        }
    }

    /** A property within a range of dates (a null end adds no condition). */
    static void range(StringBuilder where, String prop, Date from, Date to) {
        // Both ends of the range are inclusive.
        if (from != null) {
            where(where, prop, ">=", literal(toDate(from)));
        }
        if (to != null) {
            where(where, prop, "<=", literal(toDate(to)));
        }
    }

    /** A date as Exchange writes it, e.g. 2026-12-20T10:00:00.000Z (UTC). */
    static String toDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat keeps state, and it is set
        // to UTC so that the 'Z' it writes is true.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** A date as Exchange writes it, or null. */
    static Date date(Map<String, String> item, String prop) {
        String value = item.get(prop);
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            // Exchange writes milliseconds or leaves them out; the pattern is chosen by whether a
            // '.' appears, and text in neither form gives null.
            SimpleDateFormat f = new SimpleDateFormat(value.indexOf('.') > 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(value);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** A boolean property (1 or 0, or true or false). */
    static boolean bool(Map<String, String> item, String prop) {
        String value = item.get(prop);
        // Null or any other text, such as "yes", gives false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** Importance 0, 1 and 2 are Low, Normal and High, as the tags take and show them. */
    static String importance(String value) {
        // Null stays null; any value but 0 and 2, such as 1 or 5, gives Normal.
        return "0".equals(value) ? "Low" : "2".equals(value) ? "High" : value == null ? null : "Normal";
    }

    static String importanceCode(String name) {
        // The reverse mapping: any name but Low or High, in any case, gives code 1, so an unknown
        // name means Normal.
        return name == null ? null : name.equalsIgnoreCase("Low") ? "0" : name.equalsIgnoreCase("High") ? "2" : "1";
    }

    /** The sensitivity as the tags show it; Exchange writes Company-Confidential. */
    static String sensitivity(String value) {
        // An empty value gives Normal; otherwise the first letter is raised and the rest lowered,
        // so "PRIVATE" gives "Private".
        return value == null ? null : value.equalsIgnoreCase("company-confidential") ? "company-Confidential"
                : value.length() == 0 ? "Normal" : value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
    }

    static void put(Map<String, String> props, String prop, Object value) {
        // Dates are written in the UTC form, booleans as 1 or 0 and other values by toString; a
        // null value adds nothing, so a PROPPATCH leaves that stored property as it was.
        if (value instanceof Date) {
            props.put(prop, toDate((Date) value));
        } else if (value instanceof Boolean) {
            props.put(prop, ((Boolean) value).booleanValue() ? "1" : "0");
        } else if (value != null) {
            props.put(prop, value.toString());
        }
    }
}
