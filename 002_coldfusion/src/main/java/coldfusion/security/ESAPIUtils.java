/*
 * Static wrappers that route each encode or decode call to the ESAPI encoder and each safe-HTML
 * check to an AntiSamy scan, turning checked library errors into the runtime ExpressionException
 * subclasses declared at the end. Every encoder returns null for null input and, when asked,
 * canonicalizes first through prepare. encodeFor dispatches a type name to the matching encoder.
 * The AntiSamy policy is either read from a given file on each call or loaded once from the class
 * path and kept.
 */
package coldfusion.security;

import coldfusion.runtime.ExpressionException;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;

/**
 * Context encoders (EncodeForHTML, EncodeForURL…, DecodeForHTML, Canonicalize) on the OWASP ESAPI
 * encoder, configured by ESAPI.properties on the class path, and GetSafeHTML / IsSafeHTML on
 * AntiSamy. With canonicalize set an encoder first decodes the input, so encoded input is not
 * encoded twice. A policy file name is a path; without one the AntiSamy default policy
 * antisamy.xml is used.
 */
public class ESAPIUtils {

    private static final String DEFAULT_POLICY = "antisamy.xml";
    /**
     * Loaded at the first call without a policy file and reused after that; volatile so other
     * threads see the loaded policy.
     */
    private static volatile Policy defaultPolicy;

    private static Encoder encoder() {
        return ESAPI.encoder();
    }

    /**
     * Shared by every encoder: with canonicalize set, input "&lt;" is first decoded to "<", so
     * HTML encoding yields "&lt;" once instead of "&amp;lt;".
     */
    private static String prepare(String input, boolean canonicalize) {
        return canonicalize ? encoder().canonicalize(input) : input;
    }

    public static String encodeForHTML(String input, boolean canonicalize) {
        return input == null ? null : encoder().encodeForHTML(prepare(input, canonicalize));
    }

    public static String encodeForHTMLAttribute(String input, boolean canonicalize) {
        return input == null ? null : encoder().encodeForHTMLAttribute(prepare(input, canonicalize));
    }

    public static String encodeForCSS(String input, boolean canonicalize) {
        return input == null ? null : encoder().encodeForCSS(prepare(input, canonicalize));
    }

    public static String encodeForJavaScript(String input, boolean canonicalize) {
        return input == null ? null : encoder().encodeForJavaScript(prepare(input, canonicalize));
    }

    public static String encodeForXML(String input, boolean canonicalize) {
        return input == null ? null : encoder().encodeForXML(prepare(input, canonicalize));
    }

    public static String encodeForXMLAttribute(String input, boolean canonicalize) {
        return input == null ? null : encoder().encodeForXMLAttribute(prepare(input, canonicalize));
    }

    public static String encodeForXPath(String input, boolean canonicalize) {
        return input == null ? null : encoder().encodeForXPath(prepare(input, canonicalize));
    }

    public static String encodeForDN(String input, boolean canonicalize) {
        return input == null ? null : encoder().encodeForDN(prepare(input, canonicalize));
    }

    public static String encodeForLDAP(String input, boolean canonicalize) {
        return input == null ? null : encoder().encodeForLDAP(prepare(input, canonicalize));
    }

    /** Percent-encodes the text for use in a URL (form style, a space gives "+"). */
    public static String encodeForURL(String input, boolean canonicalize) {
        if (input == null) {
            return null;
        }
        try {
            return encoder().encodeForURL(prepare(input, canonicalize));
        } catch (EncodingException e) {
            // The checked EncodingException is wrapped so callers see only runtime exceptions.
            throw new EncodingUtilException(e);
        }
    }

    public static String decodeForHTML(String input) {
        // Decoding never canonicalizes first, unlike the encoders.
        return input == null ? null : encoder().decodeForHTML(input);
    }

    public static String decodeFromURL(String input) {
        if (input == null) return null;
        try {
            return encoder().decodeFromURL(input);
        } catch (EncodingException e) {
            throw new EncodingUtilException(e);
        }
    }

    /**
     * The input with every encoding taken off. restrictMultiple / restrictMixed refuse input encoded
     * more than once or in several ways; with strict such input throws, otherwise the decoded text
     * is returned as far as it goes.
     */
    public static String canonicalize(String input, boolean restrictMultiple, boolean restrictMixed, boolean strict) {
        if (input == null) return null;
        try {
            // ESAPI throws IntrusionException when the restrictions find multiple or mixed
            // encoding.
            return encoder().canonicalize(input, restrictMultiple, restrictMixed);
        } catch (org.owasp.esapi.errors.IntrusionException e) {
            if (strict) throw new EncodingUtilException(e);
            // In non-strict mode the input is decoded again with both restrictions off, so the
            // caller still gets a result.
            return encoder().canonicalize(input, false, false);
        }
    }

    /** EncodeFor(type, input) and WriteOutput's encoding: type is html, htmlattribute, url, javascript, css, xml, xmlattribute, xpath, dn or ldap. */
    public static String encodeFor(Object type, String input) {
        // The type is trimmed and lower-cased, so " HTML " selects html; a null type becomes
        // "null" and falls to the default.
        String t = String.valueOf(type).trim().toLowerCase(Locale.ROOT);
        switch (t) {
            case "html": return encodeForHTML(input, false);
            case "htmlattribute": return encodeForHTMLAttribute(input, false);
            case "url": return encodeForURL(input, false);
            case "javascript": return encodeForJavaScript(input, false);
            case "css": return encodeForCSS(input, false);
            case "xml": return encodeForXML(input, false);
            case "xmlattribute": return encodeForXMLAttribute(input, false);
            case "xpath": return encodeForXPath(input, false);
            case "dn": return encodeForDN(input, false);
            case "ldap": return encodeForLDAP(input, false);
            // The exception keeps the type as given, before trimming.
            default: throw new InvalidEncodingTypeException(String.valueOf(type));
        }
    }

    private static Policy policy(String policyFile) throws Exception {
        if (policyFile != null && policyFile.trim().length() > 0) {
            // A named file is parsed anew on every call; only the default policy is cached.
            return Policy.getInstance(new File(policyFile.trim()));
        }
        if (defaultPolicy == null) {
            try (InputStream in = ESAPIUtils.class.getClassLoader().getResourceAsStream(DEFAULT_POLICY)) {
                // A missing resource throws here and reaches callers as EncodingUtilException.
                if (in == null) throw new IllegalStateException(DEFAULT_POLICY + " is not on the class path");
                defaultPolicy = Policy.getInstance(in);
            }
        }
        return defaultPolicy;
    }

    /** The input with what the policy does not allow taken out; with throwOnError that throws instead. */
    public static String getSafeHTML(String input, String policyFile, boolean throwOnError) {
        try {
            CleanResults r = new AntiSamy().scan(input, policy(policyFile));
            // Errors only throw when asked; otherwise the cleaned markup is returned even when
            // AntiSamy removed content.
            if (throwOnError && r.getNumberOfErrors() > 0) {
                throw new UnsafeHTMLException(String.join("; ", r.getErrorMessages()));
            }
            return r.getCleanHTML();
        } catch (UnsafeHTMLException e) {
            throw e;
        } catch (Exception e) {
            throw new EncodingUtilException(e);
        }
    }

    /** Whether the input holds nothing that the policy does not allow. */
    public static boolean isSafeHTML(String input, String policyFileName) {
        try {
            // Any scan error makes the input unsafe; a policy or parse failure throws instead of
            // returning false.
            return new AntiSamy().scan(input, policy(policyFileName)).getNumberOfErrors() == 0;
        } catch (Exception e) {
            throw new EncodingUtilException(e);
        }
    }

    /** Input that cannot be encoded or decoded; the cause says why. */
    public static class EncodingUtilException extends ExpressionException {
        public String detail;

        public EncodingUtilException(Throwable cause) {
            super(cause);
            // String.valueOf turns a null message into "null" rather than leaving detail null.
            this.detail = String.valueOf(cause.getMessage());
        }
    }

    /** An encoding name that EncodeFor does not know. */
    public static class InvalidEncodingTypeException extends ExpressionException {
        public String type;

        public InvalidEncodingTypeException(String type) {
            this.type = type;
        }
    }

    /** GetSafeHTML with throwOnError on input that the policy does not allow. */
    public static class UnsafeHTMLException extends ExpressionException {
        public String errors;

        public UnsafeHTMLException(String errors) {
            this.errors = errors;
        }
    }
}
