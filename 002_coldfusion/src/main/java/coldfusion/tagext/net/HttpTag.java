/*
 * Builds a GET from the fields the setters fill, sends it through HttpURLConnection and wraps the
 * status and decoded body in an HttpTagResponse. runCall reads every setting when it runs, so
 * setters must come before it; the object keeps its settings across calls. Without proxyserver the
 * connection goes direct. The whole body is read into memory, decoded with the Content-Type
 * charset or UTF-8, and its links are rewritten if resolveurl is set.
 */
package coldfusion.tagext.net;

import coldfusion.log.CFLogs;
import coldfusion.tagext.GenericTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * The cfhttp tag, as far as the server's own callers use it (cfoauth's calls to the OAuth
 * providers, scheduled tasks): a GET of the URL given to the constructor, whose answer runCall
 * returns.
 */
public class HttpTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    private final String url;
    private boolean log = true;
    /**
     * A port of -1 and a timeout of 0 mean unset, because runCall applies them only when positive.
     * proxyport is used only once proxyserver is set.
     */
    private int port = -1, proxyport = 80, timeout;
    private String useragent, username, password, proxyserver;
    private boolean resolveurl, deflate = true;

    public HttpTag(String url) {
        this.url = url;
    }

    /** Whether the call is written to the server log. */
    public void setLogFlag(boolean log) {
        this.log = log;
    }

    /** Sends the request and returns the status and body of the answer. */
    public HttpTagResponse runCall() throws IOException {
        if (log)
            CFLogs.SERVER_LOG.info("cfhttp GET " + url);
        URL u = new URL(url);
        // a port in the URL wins over the port attribute
        if (u.getPort() == -1 && port > 0)
            u = new URL(u.getProtocol(), u.getHost(), port, u.getFile());
        HttpURLConnection c = (HttpURLConnection) (proxyserver == null ? u.openConnection()
                : u.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(proxyserver, proxyport))));
        c.setRequestMethod("GET");
        if (useragent != null)
            c.setRequestProperty("User-Agent", useragent);
        // The credentials are user:password in UTF-8, then Base64-encoded. A null password becomes
        // empty, so user a is sent as the token for a:.
        if (username != null)
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                    (username + ":" + (password == null ? "" : password)).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        // With deflate left on, runCall sets no Accept-Encoding header of its own.
        if (!deflate)
            c.setRequestProperty("Accept-Encoding", "identity");
        if (timeout > 0) {
            // The attribute is in seconds and the connection takes milliseconds, so timeout 30
            // gives 30000 for both connecting and reading.
            c.setConnectTimeout(timeout * 1000);
            c.setReadTimeout(timeout * 1000);
        }
        int status = c.getResponseCode();
        // From status 400 on, getInputStream throws, so the error stream is read instead. When
        // that stream is null, body stays empty.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(body);
            }
        }
        String type = c.getContentType();
        String charset = "UTF-8";
        if (type != null && type.toLowerCase().contains("charset=")) {
            // For text/html; Charset=ISO-8859-1; x=y, the lowercase copy gives the position. The
            // text after the 8 characters of charset= is cut at ';' and trimmed to ISO-8859-1. A
            // name Java doesn't support leaves UTF-8.
            String cs = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
            if (Charset.isSupported(cs))
                charset = cs;
        }
        String text = new String(body.toByteArray(), charset);
        if (resolveurl) {
            // links of the answer made absolute against the URL requested
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)((?:href|src|action)\\s*=\\s*[\"'])([^\"'#]+)").matcher(text);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String link = m.group(2);
                try {
                    link = new URL(u, link).toString();
                } catch (java.net.MalformedURLException e) {
                    // a scheme Java doesn't know (javascript:): left as it is
                }
                // quoteReplacement keeps a '$' or '\' in the link from being read as a group
                // reference.
                m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(m.group(1) + link));
            }
            text = m.appendTail(out).toString();
        }
        return new HttpTagResponse(status, text);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    /** Basic authentication with this user name and the password. */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProxyserver(String proxyserver) {
        this.proxyserver = proxyserver;
    }

    public void setProxyport(int proxyport) {
        this.proxyport = proxyport;
    }

    /** Seconds to wait for the connection and the answer. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Asks for the answer without compression. */
    public void disableDeflate() {
        deflate = false;
    }

    /** Whether relative links in the answer are made absolute (in the body runCall returns). */
    public void setResolveurl(boolean resolveurl) {
        this.resolveurl = resolveurl;
    }

    /** The answer of a call: status code and body text. */
    public static class HttpTagResponse {
        private final int statusCode;
        private final String filecontent;

        public HttpTagResponse(int statusCode, String filecontent) {
            this.statusCode = statusCode;
            this.filecontent = filecontent;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Object getFilecontent() {
            return filecontent;
        }
    }
}
