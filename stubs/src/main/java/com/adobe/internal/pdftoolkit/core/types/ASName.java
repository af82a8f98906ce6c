package com.adobe.internal.pdftoolkit.core.types;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a PDF name. */
public class ASName {
    private static final java.util.Map<String, ASName> NAMES = new java.util.concurrent.ConcurrentHashMap<>();

    public static final ASName k_B = create("B"), k_BStar = create("B*"), k_CIDSet = create("CIDSet"),
            k_CIDToGIDMap = create("CIDToGIDMap"), k_CharSet = create("CharSet"), k_Do = create("Do"),
            k_DoubleQuote = create("\""), k_F = create("F"), k_Filter = create("Filter"), k_Font = create("Font"),
            k_FontFile = create("FontFile"), k_FontFile2 = create("FontFile2"), k_FontFile3 = create("FontFile3"),
            k_S = create("S"), k_SingleQuote = create("'"), k_Subtype = create("Subtype"), k_TJ = create("TJ"),
            k_Tj = create("Tj"), k_Type = create("Type"), k_b = create("b"), k_bStar = create("b*"), k_f = create("f"),
            k_fStar = create("f*"), k_h = create("h"), k_l = create("l"), k_m = create("m"), k_rg = create("rg"),
            k_s = create("s"), k_sh = create("sh");

    private final String name;

    private ASName(String name) {
        this.name = name;
    }

    /** One instance a name, so names compare with ==. */
    public static ASName create(String name) {
        return NAMES.computeIfAbsent(name, ASName::new);
    }

    public String asString() {
        return name;
    }

    /**
     * The flag is ignored in this stub, so the stored name comes back either way, whereas the
     * toolkit returns the escaped or unescaped form as asked.
     */
    public String asString(boolean unescaped) {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof ASName && ((ASName) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
