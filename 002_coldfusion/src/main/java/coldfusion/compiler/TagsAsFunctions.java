/*
 * Keeps a fixed set of tag names that script code may call with function syntax, and answers
 * whether a given name is one of them.
 */
package coldfusion.compiler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tags that script code calls like functions (location(url="x"), lock(...) { }). Such a call is a
 * tag, so the function checks leave it alone.
 */
public final class TagsAsFunctions {
    /**
     * Names are stored in upper case and the lookup upper-cases its argument, so "location",
     * "Location" and "LOCATION" all match.
     */
    private static final Set<String> TAGS = new HashSet<String>(Arrays.asList("ABORT", "EXIT", "INCLUDE", "LOCATION", "LOCK",
            "PARAM", "THREAD", "TRANSACTION", "SAVECONTENT", "SETTING", "COOKIE", "HEADER", "HTTP", "MAIL", "QUERY", "FILE",
            "DIRECTORY", "LOG", "DUMP", "EXECUTE", "SCHEDULE", "LOGIN", "LOGOUT", "LOGINUSER", "CONTENT", "FLUSH", "STOREDPROC",
            "DBINFO", "INVOKE", "OBJECT", "WDDX", "ZIP", "IMAGE", "PDF", "DOCUMENT", "FEED", "FTP", "LDAP", "POP", "IMAP"));

    private TagsAsFunctions() {
    }

    public static boolean isTagAsFunction(String name) {
        // A null name yields false instead of an exception.
        return name != null && TAGS.contains(name.toUpperCase());
    }
}
