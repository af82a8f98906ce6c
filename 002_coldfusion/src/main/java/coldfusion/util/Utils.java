/*
 * Static, stateless helpers for tags and functions. One group resolves file paths against either
 * the web root or the directory of the requested page. Another reads the servlet path and query
 * string, preferring the include attributes when the page is included. The rest are small string,
 * equality and checksum routines. expandPath and getFileFullPath both depend on
 * getBaseTemplatePath, which asks the current FusionContext first and falls back to the servlet
 * context.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Path and string helpers.
 */
public class Utils {
    /** The canonical form of a path, or the absolute form where it cannot be resolved. */
    public static String getCanonicalPath(String path) {
        // Inherits the fallback below, so a path that cannot be canonicalized still yields its
        // absolute form rather than an error.
        return getCanonicalFile(path).getPath();
    }

    public static File getCanonicalFile(File f) {
        return getCanonicalFile(f.getPath());
    }

    public static File getCanonicalFile(String path) {
        File f = new File(path);
        try {
            // getCanonicalFile may fail with IOException while resolving the path on disk; the
            // absolute file is returned instead, so callers always get a File.
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.getAbsoluteFile();
        }
    }

    /** The parts joined with the separator between them, e.g. ("," , "a", "b") gives "a,b". */
    public static String joinStrings(String separator, String... parts) {
        return String.join(separator, parts);
    }

    /**
     * The path of the request within the web application (servlet path plus path info), or of
     * the included page when this is an include.
     */
    public static String getServletPath(HttpServletRequest request) {
        // During an include the container puts the included target's servlet path in this
        // attribute, while getServletPath still reports the outer request.
        Object included = request.getAttribute("javax.servlet.include.servlet_path");
        if (included != null) return included.toString();
        String path = request.getServletPath();
        String info = request.getPathInfo();
        if (path == null || path.length() == 0)
            return info == null ? "" : info;
        // Path info is appended only when the servlet path does not already end at a page. For
        // example, "/index.cfm" with info "/x" gives "/index.cfm", while "/servlet" with "/a.cfm"
        // gives "/servlet/a.cfm".
        return info == null || path.endsWith(".cfm") || path.endsWith(".cfc") ? path : path + info;
    }

    /** The query string of the request, or of the included request when this is an include. */
    public static String getQueryString(HttpServletRequest request) {
        Object included = request.getAttribute("javax.servlet.include.query_string");
        return included != null ? included.toString() : request.getQueryString();
    }

    /** The file of the page the request asked for (the request's page path, else the servlet path's file). */
    public static String getBaseTemplatePath(PageContext pageContext) {
        coldfusion.filter.FusionContext fc = coldfusion.filter.FusionContext.getCurrent();
        // The page path recorded by the running request takes precedence over anything derived
        // from the servlet request.
        if (fc != null && fc.getPagePath() != null)
            return fc.getPagePath();
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // getRealPath returns null when the resource has no place on disk; the virtual path is
        // returned then.
        String real = pageContext.getServletContext().getRealPath(getServletPath(request));
        return real == null ? getServletPath(request) : real;
    }

    /**
     * ExpandPath: a path starting with / or \\ is taken from the web root, any other from the
     * directory of the requested page.
     */
    public static String expandPath(String path, PageContext pageContext) {
        if (path.startsWith("/") || path.startsWith("\\")) {
            // Backslashes are turned into slashes because getRealPath takes a virtual path. When
            // it gives null, the path falls through and is resolved under the page's directory.
            String real = pageContext.getServletContext().getRealPath(path.replace('\\', '/'));
            if (real != null)
                return real;
        }
        File dir = new File(getBaseTemplatePath(pageContext)).getParentFile();
        // For example, page /www/app/index.cfm with "data/x.txt" gives /www/app/data/x.txt.
        // getAbsolutePath does not resolve ".." segments.
        return new File(dir, path).getAbsolutePath();
    }

    /** The full path of a file named in a tag or function: absolute or virtual paths stay as they are. */
    public static String getFileFullPath(String path, PageContext pageContext) {
        return getFileFullPath(path, pageContext, false);
    }

    /**
     * As above; a relative path is taken from the directory of the requested page. forWrite marks
     * a destination, which needn't exist yet.
     */
    public static String getFileFullPath(String path, PageContext pageContext, boolean forWrite) {
        if (path == null || new File(path).isAbsolute() || path.indexOf("://") > 0 || pageContext == null)
            return path;
        File dir = new File(getBaseTemplatePath(pageContext)).getParentFile();
        return new File(dir, path).getAbsolutePath();
    }

    /** The list without repeated items, in first-seen order ("A,B,A" gives "A,B"). */
    public static String removeDuplicates(String list, String delimiter) {
        Set<String> items = new LinkedHashSet<>();
        // Pattern.quote makes a delimiter such as "." or "|" literal. split drops trailing empty
        // items, so "a,,b,," gives "a,,b": the inner empty item is kept once.
        for (String item : list.split(java.util.regex.Pattern.quote(delimiter)))
            items.add(item);
        return String.join(delimiter, items);
    }

    /**
     * The URI with "." segments dropped and ".." segments applied and repeated slashes made
     * one, so a path cannot climb above the root ("/a/../../b.cfm" gives "/b.cfm").
     */
    public static String canonicalizeURI(String uri) {
        if (uri == null) return null;
        java.util.LinkedList<String> parts = new java.util.LinkedList<String>();
        // Backslashes become slashes first so Windows-style input splits too, and empty parts
        // coming from "//" are skipped.
        for (String part : uri.replace('\\', '/').split("/")) {
            if (part.length() == 0 || part.equals(".")) continue;
            if (part.equals("..")) {
                // A ".." with nothing left to remove is dropped, which is what keeps the result at
                // or below the root.
                if (!parts.isEmpty()) parts.removeLast();
            } else parts.add(part);
        }
        // The result always starts with "/" and never ends with one, so "" or "/" both give "/".
        return "/" + String.join("/", parts);
    }

    /** The folder of a path, up to and including its last '/' or '\\'. */
    public static String getDirectoryFromPath(String path) {
        // When neither separator is present i is -1 and the result is empty. For example,
        // "a/b\\c.txt" gives "a/b\\".
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(0, i + 1);
    }

    /** The server's folder for temporary files, ending in the file separator. */
    public static String getTempDir(PageContext pageContext) {
        String dir = System.getProperty("java.io.tmpdir");
        // A trailing separator is ensured so callers can append a file name directly.
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /** Makes an empty file with a unique name that starts with prefix in dir, and gives its path. */
    public static String getTempFile(PageContext pageContext, String dir, String prefix) {
        try {
            // createTempFile inserts random characters between the prefix and ".tmp". Java
            // requires the prefix to have at least three characters and throws
            // IllegalArgumentException otherwise.
            return File.createTempFile(prefix, ".tmp", new File(dir)).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The file name of a path: what follows its last '/' or '\\'. */
    public static String getFileFromPath(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // With no separator the whole path is returned; a path ending in a separator gives "".
        return path.substring(i + 1);
    }

    /** The text without its carriage returns and line feeds, so it can't split a header. */
    public static String stripCRLF(String s) {
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }

    /**
     * CFML equality of two values (ArrayFind, ArrayContains): simple values are equal when both
     * are numbers of the same value, when one is a boolean and the other means the same, or as
     * text (without case when ignoreCase); other values when equals says so.
     */
    public static boolean cfobjectEquals(Object a, Object b, boolean ignoreCase) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        boolean simpleA = a instanceof String || a instanceof Number || a instanceof Boolean || a instanceof Character;
        boolean simpleB = b instanceof String || b instanceof Number || b instanceof Boolean || b instanceof Character;
        // Arrays, structs and other objects fall back to their own equals, and a simple value
        // never equals a complex one unless equals says so.
        if (!simpleA || !simpleB) return a.equals(b);
        try {
            // Numbers are checked before booleans, so 1 and "1.0" compare as the doubles 1.0 and
            // are equal.
            if (a instanceof Number || b instanceof Number) return coldfusion.runtime.Cast._double(a) == coldfusion.runtime.Cast._double(b);
            if (a instanceof Boolean || b instanceof Boolean) return coldfusion.runtime.Cast._boolean(a) == coldfusion.runtime.Cast._boolean(b);
        } catch (RuntimeException e) {
            // A value that cannot be converted (Cast throws) makes the pair unequal instead of
            // raising an error.
            return false;
        }
        // Characters and strings that reach this point are compared as text.
        String sa = a.toString(), sb = b.toString();
        return ignoreCase ? sa.equalsIgnoreCase(sb) : sa.equals(sb);
    }

    /** The CRC-32 checksum of the bytes. */
    public static long getByteArrayCheckSum(byte[] bytes) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(bytes);
        // getValue gives the unsigned 32-bit checksum held in a long, from 0 to 2^32-1.
        return crc.getValue();
    }
}
