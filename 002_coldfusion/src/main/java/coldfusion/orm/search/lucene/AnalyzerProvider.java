/*
 * Maps a search-language name, matched without regard to case, to a Lucene Analyzer and keeps one
 * analyzer per language for reuse. getAnalyzer first resolves the caller's spelling to a canonical
 * name through LUCENE_LANGUAGES, then looks that name up in Lucene_AnalyzerMap; only on a miss
 * does it call getLuceneBasedAnalyer to build one and store it. Names outside the supported set
 * raise ORMSearchException instead of reaching the factory, so the language table must stay in
 * step with the factory's branches.
 */
package coldfusion.orm.search.lucene;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;

import java.util.Hashtable;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ar.ArabicAnalyzer;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.da.DanishAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.hu.HungarianAnalyzer;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.ro.RomanianAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.analysis.tr.TurkishAnalyzer;

// Analyzers are cached and shared between callers
public class AnalyzerProvider
{

    /* Using CaseInsensitiveMap so that the search language may be specified
    in any case; the mapped value is the canonical language name.
    Only languages listed here are supported. */

    private static Map<String, String> LUCENE_LANGUAGES   = new CaseInsensitiveMap();

    // Language vs Lucene Analyzers
    private static Map<String, Analyzer> Lucene_AnalyzerMap = new Hashtable<String, Analyzer>();

    /**
     * Fills the supported-language table once, when the class is loaded; each key maps to itself,
     * so the stored value is the exact spelling that the factory's equals checks expect. Adding a
     * language needs an entry here and a matching branch in getLuceneBasedAnalyer.
     */
    static
    {
        LUCENE_LANGUAGES.put("Danish", "Danish");
        LUCENE_LANGUAGES.put("Dutch", "Dutch");
        LUCENE_LANGUAGES.put("English", "English");
        LUCENE_LANGUAGES.put("Finnish", "Finnish");
        LUCENE_LANGUAGES.put("French", "French");
        LUCENE_LANGUAGES.put("German2", "German2");
        LUCENE_LANGUAGES.put("Hungarian", "Hungarian");
        LUCENE_LANGUAGES.put("Italian", "Italian");
        LUCENE_LANGUAGES.put("Norwegian", "Norwegian");
        LUCENE_LANGUAGES.put("Portuguese", "Portuguese");
        LUCENE_LANGUAGES.put("Romanian", "Romanian");
        LUCENE_LANGUAGES.put("Russian", "Russian");
        LUCENE_LANGUAGES.put("Spanish", "Spanish");
        LUCENE_LANGUAGES.put("Swedish", "Swedish");
        LUCENE_LANGUAGES.put("Turkish", "Turkish");
        LUCENE_LANGUAGES.put("Arabic", "Arabic");
        LUCENE_LANGUAGES.put("Brazilian", "Brazilian");
        LUCENE_LANGUAGES.put("Chinese", "Chinese");
        LUCENE_LANGUAGES.put("CJK", "CJK");
        LUCENE_LANGUAGES.put("Czech", "Czech");
        LUCENE_LANGUAGES.put("Greek", "Greek");
        LUCENE_LANGUAGES.put("Persian", "Persian");
        LUCENE_LANGUAGES.put("Thai", "Thai");
    }

    /**
     * Returns the cached analyzer for a supported language, building it on the first request. For
     * example, "french" and "FRENCH" both resolve to "French", so they get the same cached
     * FrenchAnalyzer instance.
     */
    public static Analyzer getAnalyzer(String language)
    {

        if (LUCENE_LANGUAGES.containsKey(language)) {
            // map to the canonical language name
            String caseSensetiveLanguageStr = LUCENE_LANGUAGES.get(language);
            // The cache is keyed by the canonical name rather than the caller's input, so
            // different spellings of one language never create separate entries.
            Analyzer analyzer = Lucene_AnalyzerMap.get(caseSensetiveLanguageStr);

            // A miss means this language has not been requested yet; every canonical name in the
            // table has a branch in the factory, so the analyzer stored here is not null.
            if (analyzer == null) {
                analyzer = AnalyzerProvider.getLuceneBasedAnalyer(caseSensetiveLanguageStr);
                Lucene_AnalyzerMap.put(caseSensetiveLanguageStr, analyzer);
            }
            return analyzer;
        }
        else {
            // Unknown names fail here; the message text comes from the resource bundle under the
            // key UnsupportedLanguage, with the requested name as its argument.
            throw new ORMSearchException(RB.getString(AnalyzerProvider.class, "UnsupportedLanguage", language));
        }
    }

    /**
     * Builds a new analyzer for an exact, case-sensitive canonical name, using each analyzer's
     * no-argument constructor; it returns null for a name without a branch, which getAnalyzer
     * avoids by checking LUCENE_LANGUAGES first.
     */
    private static Analyzer getLuceneBasedAnalyer(String language)
    {
        Analyzer analyzer = null;

        if (language.equals("Danish")) {
            analyzer = new DanishAnalyzer();
        }
        else if (language.equals("Dutch")) {
            analyzer = new DutchAnalyzer();
        }
        else if (language.equals("English")) {
            analyzer = new EnglishAnalyzer();
        }
        else if (language.equals("Finnish")) {
            analyzer = new FinnishAnalyzer();
        }
        else if (language.equals("French")) {
            analyzer = new FrenchAnalyzer();
        }
        else if (language.equals("German2")) {
            // The name German2 selects Lucene's GermanAnalyzer; callers must pass German2, since
            // plain German is not in the supported table.
            analyzer = new GermanAnalyzer();
        }
        else if (language.equals("Hungarian")) {
            analyzer = new HungarianAnalyzer();
        }
        else if (language.equals("Italian")) {
            analyzer = new ItalianAnalyzer();
        }
        else if (language.equals("Norwegian")) {
            analyzer = new NorwegianAnalyzer();
        }
        else if (language.equals("Portuguese")) {
            analyzer = new PortugueseAnalyzer();
        }
        else if (language.equals("Romanian")) {
            analyzer = new RomanianAnalyzer();
        }
        else if (language.equals("Russian")) {
            analyzer = new RussianAnalyzer();
        }
        else if (language.equals("Spanish")) {
            analyzer = new SpanishAnalyzer();
        }
        else if (language.equals("Swedish")) {
            analyzer = new SwedishAnalyzer();
        }
        else if (language.equals("Turkish")) {
            analyzer = new TurkishAnalyzer();
        }
        else if (language.equals("Arabic")) {
            analyzer = new ArabicAnalyzer();
        }
        else if (language.equals("Brazilian")) {
            analyzer = new BrazilianAnalyzer();
        }
        else if (language.equals("Chinese")) {
            // Chinese uses the smart Chinese analyzer, which segments text into words, while CJK
            // below selects the bigram-based CJK analyzer.
            analyzer = new SmartChineseAnalyzer();
        }
        else if (language.equals("CJK")) {
            analyzer = new CJKAnalyzer();
        }
        else if (language.equals("Czech")) {
            analyzer = new CzechAnalyzer();
        }
        else if (language.equals("Greek")) {
            analyzer = new GreekAnalyzer();
        }
        else if (language.equals("Persian")) {
            analyzer = new PersianAnalyzer();
        }
        else if (language.equals("Thai")) {
            analyzer = new ThaiAnalyzer();
        }
        return analyzer;
    }
}
