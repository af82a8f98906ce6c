/*
 * Builds, once in the singleton's constructor, a table from lower-case names to Java locales. It
 * fills the table first from NAMES and then from the JVM's available locales, so the names of
 * NAMES take precedence. Lookups go through getCFLocale(String), which falls back from '-' to '_'
 * and resolves to one cached CFLocale per Locale.
 */
package coldfusion.runtime.locale;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the CFML locale for a name. A locale is named the CFML way, language and country in
 * English ("English (US)", "German (DE)", "French (Standard)" for the language alone, or with the
 * country's full name, "English (United States)"), by its CFML name of NAMES ("English (UK)",
 * "German (Standard)" for Germany's), or the Java way ("en_US", "de-DE", "fr").
 * Names match without regard to case.
 */
public class CFLocaleMgr {
    /**
     * Pairs of CFML name and language tag. Spanish (Standard) and Spanish (Modern) share es-ES;
     * both names resolve to it, and the first becomes its CFML name.
     */
    private static final String[] NAMES = {"English (UK)", "en-GB", "English (Australian)", "en-AU", "English (Canadian)", "en-CA",
            "English (New Zealand)", "en-NZ", "French (Standard)", "fr-FR", "French (Belgian)", "fr-BE", "French (Canadian)", "fr-CA",
            "French (Swiss)", "fr-CH", "German (Standard)", "de-DE", "German (Austrian)", "de-AT", "German (Swiss)", "de-CH",
            "Italian (Standard)", "it-IT", "Italian (Swiss)", "it-CH", "Dutch (Standard)", "nl-NL", "Dutch (Belgian)", "nl-BE",
            "Portuguese (Standard)", "pt-PT", "Portuguese (Brazilian)", "pt-BR", "Spanish (Standard)", "es-ES", "Spanish (Modern)", "es-ES",
            "Spanish (Mexican)", "es-MX", "Swedish", "sv-SE", "Norwegian (Bokmal)", "nb-NO", "Norwegian (Nynorsk)", "nn-NO",
            "Japanese", "ja-JP", "Korean", "ko-KR", "Chinese (China)", "zh-CN", "Chinese (Taiwan)", "zh-TW", "Chinese (Hong Kong)", "zh-HK"};
    /**
     * Must stay declared before mgr: static fields are initialised in text order, and the
     * constructor that mgr runs writes into this map.
     */
    private static final Map<Locale, String> cfNames = new ConcurrentHashMap<>();
    private static final CFLocaleMgr mgr = new CFLocaleMgr();

    private final Map<Locale, CFLocale> locales = new ConcurrentHashMap<>();
    private final Map<String, Locale> byName = new ConcurrentHashMap<>();

    private CFLocaleMgr() {
        for (int i = 0; i < NAMES.length; i += 2) {
            Locale l = Locale.forLanguageTag(NAMES[i + 1]);
            byName.put(NAMES[i].toLowerCase(Locale.ENGLISH), l);
            // Also adds the language name with the lower-case country code, such as "english (gb)"
            // for en-GB.
            byName.put(l.getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ENGLISH) + " (" + l.getCountry().toLowerCase(Locale.ENGLISH) + ")", l);
            cfNames.putIfAbsent(l, NAMES[i]);
        }
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.getLanguage().isEmpty() || !l.getVariant().isEmpty() || !l.getScript().isEmpty()) continue;
            // putIfAbsent keeps the entries from NAMES, so "french (standard)" stays fr_FR even
            // though cfName gives that name to the locale fr.
            byName.putIfAbsent(cfName(l).toLowerCase(Locale.ENGLISH), l);
            if (!l.getCountry().isEmpty()) {
                // Adds the full country name form, such as "english (united states)".
                byName.putIfAbsent((l.getDisplayLanguage(Locale.ENGLISH) + " (" + l.getDisplayCountry(Locale.ENGLISH) + ")")
                        .toLowerCase(Locale.ENGLISH), l);
            }
            // Adds the Java form, such as "en_us", "de_de" or "fr".
            byName.putIfAbsent(l.toString().toLowerCase(Locale.ENGLISH), l);
        }
    }

    public static CFLocaleMgr getMgr() {
        return mgr;
    }

    /** The CFML name of a Java locale: its name of NAMES, "English (US)", or "French (Standard)" without a country. */
    static String cfName(Locale l) {
        return cfNames.containsKey(l) ? cfNames.get(l) : l.getDisplayLanguage(Locale.ENGLISH) + " (" + (l.getCountry().isEmpty() ? "Standard" : l.getCountry()) + ")";
    }

    public CFLocale getDefaultCFLocale() {
        return getCFLocale(Locale.getDefault());
    }

    public CFLocale getCFLocale(Locale locale) {
        // computeIfAbsent gives every caller the same CFLocale for a Locale, including locales
        // that are not in the name table.
        return locales.computeIfAbsent(locale, l -> new CFLocale(l, cfName(l)));
    }

    public CFLocale getCFLocale(String name) {
        // A null name reaches the exception as the text "null".
        if (name == null || name.trim().length() == 0) throw new CFLocaleMgrException(String.valueOf(name));
        String key = name.trim().toLowerCase(Locale.ENGLISH);
        Locale l = byName.get(key);
        // The tag form "de-DE" becomes "de_de" and so matches the Java form key.
        if (l == null) l = byName.get(key.replace('-', '_'));
        if (l == null) throw new CFLocaleMgrException(name);
        return getCFLocale(l);
    }

    /** The page's locale: the one SetLocale gave the response, else the server's default. */
    public Locale getLocaleObj(javax.servlet.jsp.PageContext pageContext) {
        if (pageContext == null || pageContext.getResponse() == null) return Locale.getDefault();
        return pageContext.getResponse().getLocale();
    }
}
