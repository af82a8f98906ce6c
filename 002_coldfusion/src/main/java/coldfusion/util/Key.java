/*
 * Defines a struct key that compares without regard to case. The upper-cased form is computed once
 * in the constructor and drives equals and hashCode, while the text as given is kept for display.
 * The constants are shared instances; getInstance always creates a new Key, and keys whose text
 * differs only in case are equal.
 */
package coldfusion.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * A struct key: keeps the text as given and compares without regard to case.
 */
public final class Key implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Key NAME = new Key("NAME");
    public static final Key FULLNAME = new Key("FULLNAME");
    public static final Key EXTENDS = new Key("EXTENDS");
    public static final Key FUNCTIONS = new Key("FUNCTIONS");
    public static final Key PATH = new Key("PATH");
    public static final Key ATTRIBUTE = new Key("ATTRIBUTE");

    private final String keyString;
    private final String ucased;

    private Key(String keyString) {
        this.keyString = keyString;
        // Locale.ENGLISH makes upper-casing independent of the default locale, so "i" becomes "I"
        // even under a Turkish default.
        this.ucased = keyString.toUpperCase(Locale.ENGLISH);
    }

    public static Key getInstance(String keyString) {
        return new Key(keyString);
    }

    public String getKeyString() {
        return keyString;
    }

    public String getUCasedString() {
        return ucased;
    }

    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).ucased.equals(ucased);
    }

    public int hashCode() {
        return ucased.hashCode();
    }

    public String toString() {
        return keyString;
    }
}
