/*
 * Serves Solr's HTTP paths on the loopback address from memory, all under one lock. handle splits
 * /solr/<core>/<action>, merges URL and form parameters, and passes the admin, update and select
 * calls to their methods. A document is visible as soon as its update arrives, with no commit
 * needed, unlike Solr, which shows it only after a commit.
 */
package solrstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.solr.client.solrj.request.JavaBinUpdateRequestCodec;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;

/**
 * Stands in for a Solr search server, which can't run beside this program's Solr client here.
 * It serves, under /solr, only what the server's search code (coldfusion.tagext.search.SolrUtils)
 * sends: the core admin calls STATUS, CREATE and UNLOAD, updates (documents and deletes by id or
 * query, in the client's javabin format) and queries (q: "*:*", "field:word" or words, any of
 * which must be in a field whose name starts with "contents"; fq filters, "field:(a b)" any of the
 * words; start, rows; facet.field counts), answered in XML. Cores and their documents are kept in memory, keyed by the field uid.
 *
 * java solrstandin.SolrStandIn PORT
 */
public class SolrStandIn {

    private final HttpServer server;
    private final Map<String, Core> cores = new LinkedHashMap<String, Core>();

    static class Core {
        String instanceDir;
        final Map<String, SolrInputDocument> docs = new LinkedHashMap<String, SolrInputDocument>();
    }

    public SolrStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/solr/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SolrStandIn s = new SolrStandIn(Integer.parseInt(args[0]));
        System.out.println("Solr stand-in: http " + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().substring("/solr/".length()).split("/");
            Map<String, List<String>> params = params(ex.getRequestURI().getRawQuery());
            if (ex.getRequestHeaders().getFirst("Content-Type") != null
                    && ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) {
                params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.length == 2 && path[0].equals("admin") && path[1].equals("cores")) {
                reply(ex, 200, admin(params));
                return;
            }
            Core core = cores.get(path[0]);
            if (core == null || path.length < 2) {
                reply(ex, 404, error(404, "Not Found: no core " + path[0]));
            } else if (path[1].equals("update")) {
                update(core, ex);
                reply(ex, 200, header().append("</response>").toString());
            } else if (path[1].equals("select")) {
                reply(ex, 200, select(core, params));
            } else {
                reply(ex, 404, error(404, "Not Found: " + path[1]));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, error(400, e.getMessage()));
        }
    }

    private String admin(Map<String, List<String>> params) {
        String action = first(params, "action", "STATUS").toUpperCase(Locale.ROOT);
        String name = first(params, "core", first(params, "name", null));
        if (action.equals("CREATE")) {
            if (cores.containsKey(name))
                throw new RuntimeException("Core with name '" + name + "' already exists.");
            Core c = new Core();
            // Only the instanceDir name is stored and no configuration or schema is read, so
            // CREATE succeeds for any directory, whereas Solr fails unless the instance directory
            // holds a valid core configuration.
            c.instanceDir = first(params, "instanceDir", name);
            cores.put(name, c);
            return header().append("<str name=\"core\">").append(xml(name)).append("</str></response>").toString();
        }
        if (action.equals("UNLOAD")) {
            if (cores.remove(name) == null)
                throw new RuntimeException("Cannot unload non-existent core [" + name + "]");
            return header().append("</response>").toString();
        }
        StringBuilder sb = header().append("<lst name=\"status\">");
        for (Map.Entry<String, Core> e : cores.entrySet()) {
            if (name == null || name.equals(e.getKey())) {
                sb.append("<lst name=\"").append(xml(e.getKey())).append("\"><str name=\"name\">").append(xml(e.getKey()))
                  .append("</str><str name=\"instanceDir\">").append(xml(e.getValue().instanceDir))
                  .append("</str><lst name=\"index\"><int name=\"numDocs\">").append(e.getValue().docs.size()).append("</int></lst></lst>");
            }
        }
        return sb.append("</lst></response>").toString();
    }

    private void update(Core core, HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // Bodies in any other format, such as XML or JSON updates, are dropped without an error,
        // though Solr accepts them.
        if (type == null || !type.startsWith("application/javabin"))
            return;
        UpdateRequest req = new JavaBinUpdateRequestCodec().unmarshal(ex.getRequestBody(),
                (doc, r, commitWithin, overwrite) -> core.docs.put(String.valueOf(doc.getFieldValue("uid")), doc));
        if (req.getDeleteById() != null)
            for (String id : req.getDeleteById())
                core.docs.remove(id);
        if (req.getDeleteQuery() != null)
            for (String q : req.getDeleteQuery())
                core.docs.values().removeIf(d -> matches(d, q));
    }

    private String select(Core core, Map<String, List<String>> params) {
        String q = first(params, "q", "*:*");
        int start = Integer.parseInt(first(params, "start", "0"));
        int rows = Integer.parseInt(first(params, "rows", "10"));
        List<SolrInputDocument> found = new ArrayList<SolrInputDocument>();
        for (SolrInputDocument d : core.docs.values()) {
            boolean keep = matches(d, q);
            if (params.containsKey("fq"))
                for (String fq : params.get("fq"))
                    keep &= fq.trim().isEmpty() || matches(d, fq);
            if (keep)
                found.add(d);
        }
        // Every hit scores 1.0 and hits keep insertion order, not relevance order as in Solr.
        StringBuilder sb = header().append("<result name=\"response\" numFound=\"").append(found.size())
                .append("\" start=\"").append(start).append("\" maxScore=\"1.0\">");
        for (int i = start; i < found.size() && i < start + rows; i++) {
            sb.append("<doc>");
            for (String f : found.get(i).getFieldNames())
                value(sb, f, found.get(i).getFieldValues(f));
            sb.append("<float name=\"score\">1.0</float></doc>");
        }
        sb.append("</result>");
        if ("true".equals(first(params, "facet", null))) {
            // facet=true: the counts of each facet.field's values among the documents found
            sb.append("<lst name=\"facet_counts\"><lst name=\"facet_queries\"/><lst name=\"facet_fields\">");
            // Facet values appear in first-seen order with no facet.limit or facet.mincount
            // applied, whereas Solr sorts them by count by default.
            for (String f : params.getOrDefault("facet.field", List.of())) {
                Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
                for (SolrInputDocument d : found)
                    if (d.getFieldValues(f) != null)
                        for (Object v : d.getFieldValues(f))
                            counts.merge(String.valueOf(v), 1, Integer::sum);
                sb.append("<lst name=\"").append(xml(f)).append("\">");
                counts.forEach((k, n) -> sb.append("<int name=\"").append(xml(k)).append("\">").append(n).append("</int>"));
                sb.append("</lst>");
            }
            sb.append("</lst></lst>");
        }
        return sb.append("</response>").toString();
    }

    /** "*:*"; "field:word" (a field "contentsExact" or "contents_xx" is looked for among the contents fields); or words. */
    private static boolean matches(SolrInputDocument d, String q) {
        q = q.trim();
        if (q.equals("*:*"))
            return true;
        int colon = q.indexOf(':');
        String field = colon > 0 ? q.substring(0, colon) : null;
        String words = colon > 0 ? q.substring(colon + 1) : q;
        if (field != null && field.startsWith("contents"))
            field = null;
        // Words are matched whole after lower-casing, with no stemming, analysis or Lucene
        // operators such as AND, OR or wildcards, all of which Solr's query parser would apply.
        for (String word : words.toLowerCase(Locale.ROOT).replaceAll("[\"()]", " ").trim().split("\\s+")) {
            for (String f : d.getFieldNames()) {
                if (field == null ? !f.startsWith("contents") : !f.equals(field))
                    continue;
                for (Object v : d.getFieldValues(f))
                    if (field != null ? String.valueOf(v).equalsIgnoreCase(word)
                            : (" " + String.valueOf(v).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ").contains(" " + word + " "))
                        return true;
            }
        }
        return false;
    }

    private static void value(StringBuilder sb, String name, Collection<Object> values) {
        if (values.size() > 1) {
            sb.append("<arr name=\"").append(xml(name)).append("\">");
            for (Object v : values)
                value(sb, null, List.of(v));
            sb.append("</arr>");
            return;
        }
        Object v = values.iterator().next();
        // Values of any other type, such as dates, go out as str, where Solr would write a date
        // element.
        String tag = v instanceof Long ? "long" : v instanceof Integer ? "int" : v instanceof Boolean ? "bool"
                : v instanceof Float ? "float" : v instanceof Double ? "double" : "str";
        sb.append('<').append(tag);
        if (name != null)
            sb.append(" name=\"").append(xml(name)).append('"');
        sb.append('>').append(xml(String.valueOf(v))).append("</").append(tag).append('>');
    }

    private static StringBuilder header() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><lst name=\"responseHeader\"><int name=\"status\">0</int><int name=\"QTime\">0</int></lst>");
    }

    private static String error(int code, String msg) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><lst name=\"responseHeader\"><int name=\"status\">" + code
                + "</int><int name=\"QTime\">0</int></lst><lst name=\"error\"><str name=\"msg\">" + xml(msg) + "</str><int name=\"code\">"
                + code + "</int></lst></response>";
    }

    private static String first(Map<String, List<String>> params, String name, String dflt) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? dflt : v.get(0);
    }

    private static Map<String, List<String>> params(String query) {
        Map<String, List<String>> m = new HashMap<String, List<String>>();
        if (query != null)
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0)
                    m.computeIfAbsent(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<String>())
                     .add(URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
