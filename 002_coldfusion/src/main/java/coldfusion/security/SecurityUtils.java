/*
 * Static helpers that compute hex digests and MACs over text or bytes and manage per-key CSRF
 * tokens and the session's id, lifetime and metadata through the current request's HttpSession,
 * found via FusionContext. Outside a request there is no session: rotate, invalidate and metadata
 * do nothing, verification fails and token generation throws.
 */
package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.InvalidFunctionArgException;
import coldfusion.runtime.Struct;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Hash, HMac, the CSRF token functions and SessionRotate / SessionInvalidate / SessionGetMetadata.
 * Digests are upper-case hex. CSRF tokens are kept in the request's HTTP session, one a key.
 */
public final class SecurityUtils {

    /**
     * Prefix of the token attribute; the lower-cased key is appended, so generate and verify must
     * build the name the same way.
     */
    static final String CSRF_ATTRIBUTE = "cf_csrf_token_";
    private static final SecureRandom random = new SecureRandom();

    private SecurityUtils() {
    }

    private static byte[] bytes(Object value, String encoding) {
        if (value instanceof byte[]) return (byte[]) value;
        // A byte[] is used unchanged; anything else is cast to a String and encoded, in UTF-8 when
        // no encoding is given.
        Charset cs = encoding == null || encoding.length() == 0 ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return Cast._String(value).getBytes(cs);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // x & 255 turns a signed byte into 0 to 255, so -1 prints as FF, not FFFFFFFF.
        for (byte x : b) sb.append(String.format("%02X", x & 255));
        return sb.toString();
    }

    public static String hash(Object text, String algorithm, String encoding, String salt) {
        return hash(text, algorithm, encoding, salt, 1);
    }

    /** The digest of salt + text, hashed numIterations times in all. CFMX_COMPAT is MD5, SHA is SHA-1. */
    public static String hash(Object text, String algorithm, String encoding, String salt, int numIterations) {
        // Example: null gives MD5, " sha " gives SHA-1 and CFMX_COMPAT gives MD5; other names
        // reach MessageDigest upper-cased.
        String alg = algorithm == null ? "MD5" : algorithm.trim().toUpperCase(Locale.ROOT);
        if (alg.equals("CFMX_COMPAT")) alg = "MD5";
        else if (alg.equals("SHA")) alg = "SHA-1";
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            byte[] in = bytes(text, encoding);
            // The salt is fed first, so the first digest is of the salt followed by the text.
            if (salt != null && salt.length() > 0) md.update(bytes(salt, encoding));
            byte[] d = md.digest(in);
            // Each further round hashes the previous digest alone, without salt: numIterations 3
            // gives H(H(H(salt+text))), and 0 or less gives one round.
            for (int i = 1; i < numIterations; i++) d = md.digest(d);
            return hex(d);
        } catch (GeneralSecurityException e) {
            throw new InvalidFunctionArgException("Hash", 2, algorithm, "CFMX_COMPAT, MD5, SHA, SHA-256, SHA-384 or SHA-512");
        }
    }

    /** The keyed MAC of text; the algorithm defaults to HMACMD5 and the encoding to UTF-8. */
    public static String hmac(Object text, Object key, String algorithm, String encoding) {
        String alg = algorithm == null || algorithm.length() == 0 ? "HmacMD5" : algorithm.trim();
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(bytes(key, encoding), alg));
            return hex(mac.doFinal(bytes(text, encoding)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new InvalidFunctionArgException("HMac", 3, algorithm, "HMACMD5, HMACSHA1, HMACSHA256, HMACSHA384 or HMACSHA512");
        }
    }

    private static HttpServletRequest request() {
        FusionContext fc = FusionContext.getCurrent();
        return fc == null ? null : fc.getRequest();
    }

    private static HttpSession session(boolean create) {
        HttpServletRequest r = request();
        return r == null ? null : r.getSession(create);
    }

    /** Gives the session a new id, keeping its contents (protects against session fixation). */
    public static void sessionRotate() {
        HttpServletRequest r = request();
        // Nothing happens without an existing session; changeSessionId keeps the session's
        // attributes, so CSRF tokens survive the rotation.
        if (r != null && r.getSession(false) != null) r.changeSessionId();
    }

    public static void sessionInvalidate() {
        HttpSession s = session(false);
        if (s != null) s.invalidate();
    }

    /** starttime, lastaccessed and timeout (seconds) of the current session; empty without one. */
    public static Struct getSessionMetadata() {
        Struct m = new Struct();
        HttpSession s = session(false);
        if (s != null) {
            m.put("starttime", new Date(s.getCreationTime()));
            m.put("lastaccessed", new Date(s.getLastAccessedTime()));
            m.put("timeout", s.getMaxInactiveInterval());
        }
        return m;
    }

    /** The session's token for key, made new when there is none or forceNew is set. */
    public static String generateCSRFToken(String key, boolean forceNew) {
        // true creates a session when the request has none, so the token has somewhere to be
        // stored.
        HttpSession s = session(true);
        if (s == null) throw new IllegalStateException("CSRFGenerateToken needs a request with a session");
        String name = CSRF_ATTRIBUTE + key.toLowerCase(Locale.ROOT);
        Object token = s.getAttribute(name);
        if (token == null || forceNew) {
            // 20 random bytes give a 40-character hex token.
            byte[] b = new byte[20];
            random.nextBytes(b);
            token = hex(b);
            s.setAttribute(name, token);
        }
        return (String) token;
    }

    public static boolean verifyCSRFToken(String token, String key) {
        HttpSession s = session(false);
        if (s == null || token == null) return false;
        Object stored = s.getAttribute(CSRF_ATTRIBUTE + key.toLowerCase(Locale.ROOT));
        // MessageDigest.isEqual compares without stopping at the first differing byte; a token
        // that differs only in case does not match.
        return stored != null && MessageDigest.isEqual(stored.toString().getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }
}
