package coldfusion.store;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;
import coldfusion.vfs.s3.S3FileNameParser;
import coldfusion.vfs.s3.S3FileName;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * s3:// files and the store functions, against a small S3 endpoint on loopback (path-style
 * requests, no signature check).
 */
class S3StoreTest {

    /**
     * Started once before all tests and stopped after them, so every test talks to the same
     * endpoint.
     */
    static HttpServer server;
    /**
     * Maps bucket name to key to object. TreeMap keeps both levels sorted, which fixes the order
     * of bucket and object listings.
     */
    static final Map<String, Map<String, Obj>> buckets = new TreeMap<>();
    /**
     * Holds the raw ACL XML last PUT for each bucket, returned unchanged on a later GET.
     */
    static final Map<String, String> bucketAcls = new HashMap<>();
    /**
     * Owner element inserted into bucket listings, object listings and the default ACL policy.
     */
    static final String OWNER = "<Owner><ID>o1</ID><DisplayName>me</DisplayName></Owner>";

    /**
     * One stored object: its body bytes, the kept request headers and its raw ACL XML, which is
     * null until one is set or carried over. The headers ignore case, so lookups such as
     * "Content-Type" match whatever case the client sent.
     */
    static class Obj {
        byte[] data = new byte[0];
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String acl;
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port. The real port is read back from getAddress
        // for the endpoint properties.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", S3StoreTest::handle);
        server.start();
        Jets3tProperties p = Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME);
        p.setProperty("s3service.s3-endpoint", "127.0.0.1");
        p.setProperty("s3service.s3-endpoint-http-port", String.valueOf(server.getAddress().getPort()));
        p.setProperty("s3service.https-only", "false");
        // With DNS buckets disabled the bucket is sent as the first path segment, which is what
        // handle splits on.
        p.setProperty("s3service.disable-dns-buckets", "true");
        // No retries, so a failing reply reaches the test at once instead of being repeated.
        p.setProperty("httpclient.retry-max", "0");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Puts the access key and secret in the user-info part of the URL. The parser test below shows
     * how they are split out again.
     */
    static String url(String bucket, String path) {
        return "s3://AKID:SECRET@" + bucket + path;
    }

    @Test
    void filesInABucket() throws Exception {
        // The bucket root does not exist until createBucket sends a bucket PUT, which handle's
        // bucket-creation branch turns into an empty map.
        File root = VFSFileFactory.getFileObject(url("files", "/"));
        assertTrue(root instanceof VFile);
        assertFalse(root.exists());
        ((S3StoreService) StoreService.getStoreService("S3")).createBucket((VFile) root, null, null);
        assertTrue(buckets.containsKey("files"));

        File f = VFSFileFactory.getFileObject(url("files", "/docs/a.txt"));
        // The stored bytes are checked only after try-with-resources has closed the stream.
        try (OutputStream out = VFSFileFactory.getOutputStream(f)) {
            out.write("hello s3".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("hello s3", new String(buckets.get("files").get("docs/a.txt").data, StandardCharsets.UTF_8));

        File again = VFSFileFactory.getFileObject(url("files", "/docs/a.txt"));
        assertTrue(again.exists());
        try (InputStream in = VFSFileFactory.getInputStream(again)) {
            assertEquals("hello s3", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Listing the root gives keys relative to the bucket, built by handle's listing branch.
        assertArrayEquals(new String[] { "docs/a.txt" }, root.list());
        assertTrue(again.delete());
        assertFalse(buckets.get("files").containsKey("docs/a.txt"));
    }

    @Test
    void aclAndMetadataRules() throws Exception {
        // The bucket and an empty object are seeded straight into the map, so this test needs no
        // upload.
        buckets.put("meta", new TreeMap<>());
        buckets.get("meta").put("m.txt", new Obj());
        String u = url("meta", "/m.txt");

        // Each grant names a grantee by group, email or id, together with a permission.
        List<Map<String, String>> acl = new ArrayList<>();
        acl.add(Map.of("group", "all", "permission", "read"));
        acl.add(Map.of("email", "x@example.com", "permission", "write"));
        StoreService.setAccessControlList(u, acl);
        // The ACL read back answers keys without regard to case ("GROUP" finds group) and returns
        // permissions in upper case.
        List<Map> got = (List<Map>) StoreService.getAccessControlList(u);
        assertEquals(2, got.size());
        assertEquals("all", got.get(0).get("GROUP"));
        assertEquals("READ", got.get(0).get("permission"));
        assertEquals("x@example.com", got.get(1).get("email"));
        assertEquals("WRITE", got.get(1).get("permission"));

        // A plain string in place of a list of grants, an unknown group and an unknown permission
        // each throw their own exception. An unknown store name throws
        // StoreServiceNotFoundException.
        assertThrows(S3StoreService.InvalidAccessControlException.class, () -> StoreService.setAccessControlList(u, "everyone"));
        assertThrows(S3StoreService.InvalidS3GroupException.class,
                () -> StoreService.setAccessControlList(u, List.of(Map.of("group", "martians", "permission", "read"))));
        assertThrows(S3StoreService.InvalidPermissionException.class,
                () -> StoreService.setAccessControlList(u, List.of(Map.of("id", "u2", "permission", "fly"))));
        assertThrows(StoreService.StoreServiceNotFoundException.class, () -> StoreService.getStoreService("gs"));

        // CONTENT_TYPE is sent as the Content-Type header and every other key as an x-amz-meta-
        // header. getMetadata maps them back to content_type and the bare key.
        StoreService.setMetadata(u, new HashMap<>(Map.of("CONTENT_TYPE", "text/plain", "color", "blue")));
        Obj o = buckets.get("meta").get("m.txt");
        assertEquals("text/plain", o.headers.get("Content-Type"));
        assertEquals("blue", o.headers.get("x-amz-meta-color"));
        Map meta = StoreService.getMetadata(u);
        assertEquals("text/plain", meta.get("content_type"));
        assertEquals("blue", meta.get("color"));
    }

    @Test
    void bucketAndCredentialsFromTheUrl() throws Exception {
        // Traced: "%2B" in the secret decodes to "+", the dotted bucket stays whole, and
        // "/a/b/../c.txt" collapses to "/a/c.txt". The friendly URI keeps the key and the colon
        // but drops the secret.
        S3FileName n = (S3FileName) S3FileNameParser.getInstance().parseUri(null, null, "s3://key1:sec%2Bret@my.bucket/a/b/../c.txt");
        assertEquals("key1", n.getAccessKeyId());
        assertEquals("sec+ret", n.getSecretAccessKey());
        assertEquals("my.bucket", n.getBucket());
        assertEquals("/a/c.txt", n.getPath());
        assertEquals("s3://key1:@my.bucket/a/c.txt", n.getFriendlyURI());
    }

    // ---- the endpoint ----

    static void handle(HttpExchange ex) throws java.io.IOException {
        // Any exception in the dispatch becomes a 500 InternalError XML reply, so the client sees
        // an S3 error instead of a dropped connection.
        try {
            // The leading slash is removed after decoding. "/files/docs/a.txt" gives bucket
            // "files" and key "docs/a.txt"; "/files" gives an empty key; "/" gives an empty
            // bucket.
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").substring(1);
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String m = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            // The lookup is null for an unknown bucket. The creation branch is checked before the
            // 404 branch so that a PUT can make a new bucket.
            Map<String, Obj> objs = buckets.get(bucket);
            // An empty bucket means a request for "/", which lists every bucket.
            if (bucket.isEmpty()) {
                StringBuilder sb = new StringBuilder("<ListAllMyBucketsResult>" + OWNER + "<Buckets>");
                for (String b : buckets.keySet())
                    sb.append("<Bucket><Name>").append(b).append("</Name><CreationDate>2020-01-01T00:00:00.000Z</CreationDate></Bucket>");
                reply(ex, 200, sb.append("</Buckets></ListAllMyBucketsResult>").toString());
            } else if (key.isEmpty() && m.equals("PUT") && !query.startsWith("acl")) {
                buckets.putIfAbsent(bucket, new TreeMap<>());
                reply(ex, 200, null);
            } else if (objs == null) {
                reply(ex, 404, "<Error><Code>NoSuchBucket</Code><Message>no bucket</Message></Error>");
            } else if (key.isEmpty() && query.startsWith("location")) {
                reply(ex, 200, "<LocationConstraint/>");
            } else if (key.isEmpty() && query.startsWith("acl")) {
                if (m.equals("PUT")) bucketAcls.put(bucket, new String(body, StandardCharsets.UTF_8));
                reply(ex, 200, m.equals("PUT") ? null : bucketAcls.getOrDefault(bucket, aclXml("")));
            } else if (key.isEmpty() && m.equals("GET")) {
                // Lists keys starting with the prefix, or all keys without one. IsTruncated is
                // always false, so the client never asks for another page, and Size is the stored
                // byte count.
                String prefix = param(query, "prefix");
                StringBuilder sb = new StringBuilder("<ListBucketResult><Name>" + bucket + "</Name><IsTruncated>false</IsTruncated>");
                for (Map.Entry<String, Obj> e : objs.entrySet())
                    if (prefix == null || e.getKey().startsWith(prefix))
                        sb.append("<Contents><Key>").append(e.getKey()).append("</Key><LastModified>2020-01-01T00:00:00.000Z</LastModified><Size>")
                          .append(e.getValue().data.length).append("</Size>").append(OWNER).append("</Contents>");
                reply(ex, 200, sb.append("</ListBucketResult>").toString());
            } else if (key.isEmpty()) {
                reply(ex, 200, null);
            } else {
                object(ex, m, query, bucket, key, objs, body);
            }
        } catch (Exception e) {
            reply(ex, 500, "<Error><Code>InternalError</Code><Message>" + e + "</Message></Error>");
        }
    }

    /**
     * Handles one key in an existing bucket. An ACL PUT is tested first, so it is never taken for
     * an upload. An upload or copy comes before the missing-key check, because it may create the
     * key.
     */
    static void object(HttpExchange ex, String m, String query, String bucket, String key, Map<String, Obj> objs, byte[] body) throws Exception {
        Obj o = objs.get(key);
        // Expects the object to exist already, as the ACL test arranges by seeding it.
        if (m.equals("PUT") && query.startsWith("acl")) {
            o.acl = new String(body, StandardCharsets.UTF_8);
            reply(ex, 200, null);
        } else if (m.equals("PUT")) {
            // The decoded copy source has the form "/bucket/key". Skipping the bucket length plus
            // two drops both slashes, so "/meta/m.txt" gives "m.txt", looked up in this same
            // bucket.
            String copy = ex.getRequestHeaders().getFirst("x-amz-copy-source");
            Obj n = new Obj();
            n.data = copy == null ? body : objs.get(URLDecoder.decode(copy, "UTF-8").substring(bucket.length() + 2)).data;
            // Only x-amz-meta- headers and Content-Type are kept. A replaced object keeps the ACL
            // of the object it replaces.
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
                if (h.getKey().toLowerCase().startsWith("x-amz-meta-") || h.getKey().equalsIgnoreCase("Content-Type"))
                    n.headers.put(h.getKey(), h.getValue().get(0));
            n.acl = o == null ? null : o.acl;
            objs.put(key, n);
            // The ETag is the quoted lowercase hex MD5 of the stored bytes. A copy also gets a
            // CopyObjectResult body carrying the same ETag.
            ex.getResponseHeaders().add("ETag", "\"" + md5(n.data) + "\"");
            reply(ex, 200, copy == null ? null : "<CopyObjectResult><LastModified>2020-01-01T00:00:00.000Z</LastModified><ETag>\"" + md5(n.data) + "\"</ETag></CopyObjectResult>");
        } else if (o == null) {
            // A HEAD for a missing key gets a bare 404, because a HEAD reply carries no body.
            reply(ex, 404, m.equals("HEAD") ? null : "<Error><Code>NoSuchKey</Code><Message>no key</Message></Error>");
        } else if (query.startsWith("acl")) {
            reply(ex, 200, o.acl != null ? o.acl : aclXml(""));
        } else if (m.equals("DELETE")) {
            objs.remove(key);
            reply(ex, 204, null);
        } else {
            // GET and HEAD return the stored headers together with the ETag and a fixed
            // Last-Modified.
            ex.getResponseHeaders().add("ETag", "\"" + md5(o.data) + "\"");
            ex.getResponseHeaders().add("Last-Modified", "Wed, 01 Jan 2020 00:00:00 GMT");
            for (Map.Entry<String, String> h : o.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
            if (m.equals("HEAD")) {
                // For HEAD, Content-Length is set by hand and the length passed as -1, so no body
                // follows.
                ex.getResponseHeaders().add("Content-Length", String.valueOf(o.data.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
            } else {
                ex.sendResponseHeaders(200, o.data.length);
                ex.getResponseBody().write(o.data);
                ex.close();
            }
        }
    }

    /**
     * With an empty grants string this is a policy that has the owner but no grants.
     */
    static String aclXml(String grants) {
        return "<AccessControlPolicy>" + OWNER + "<AccessControlList>" + grants + "</AccessControlList></AccessControlPolicy>";
    }

    /**
     * Returns the decoded value of the first name=value pair with that name, or null if there is
     * none.
     */
    static String param(String query, String name) throws Exception {
        for (String kv : query.split("&"))
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
        return null;
    }

    /**
     * Two lowercase hex digits per digest byte, so the result is always 32 characters long.
     */
    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * A null xml sends the length -1, meaning no body. Otherwise it sends an XML Content-Type and
     * the exact byte length. close ends the exchange in either case.
     */
    static void reply(HttpExchange ex, int status, String xml) throws java.io.IOException {
        byte[] b = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        if (xml != null) ex.getResponseHeaders().add("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }
}
