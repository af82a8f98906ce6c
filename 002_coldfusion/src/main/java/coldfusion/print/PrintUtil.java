/*
 * Helpers for the printer functions. They refresh the printer lookup and turn lists of names into
 * one comma-separated string, with print attribute category names mapped to the names pages use.
 */
package coldfusion.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintServiceLookup;

/** Printer list and attribute names as the print functions show them. */
public class PrintUtil {
    /** Print attribute category names and the print attribute names a page uses for them. */
    private static final Map<String, String> CF_NAMES = new HashMap<String, String>();
    static {
        // Keys are the category names that javax.print attributes report through getName;
        // PrinterInfo maps its names through toCFAttributeNames.
        CF_NAMES.put("chromaticity", "color");
        CF_NAMES.put("copies", "copies");
        CF_NAMES.put("fidelity", "fidelity");
        CF_NAMES.put("media", "paper");
        CF_NAMES.put("media-tray", "paperSource");
        CF_NAMES.put("media-printable-area", "margins");
        CF_NAMES.put("number-up", "numberUp");
        CF_NAMES.put("orientation-requested", "orientation");
        CF_NAMES.put("page-ranges", "pages");
        CF_NAMES.put("print-quality", "quality");
        CF_NAMES.put("sheet-collate", "collate");
        CF_NAMES.put("sides", "sides");
        CF_NAMES.put("job-name", "jobName");
    }

    /** Looks the printers up again, so printers added since the last lookup are seen. */
    public static void refreshPrinterList() {
        PrintServiceLookup.lookupPrintServices(null, null);
    }

    public static String toDisplayString(List names) {
        // The separator is left out before the first name, so ["a", "b"] gives "a, b" and an empty
        // list gives "".
        StringBuilder list = new StringBuilder();
        for (Object name : names)
            list.append(list.length() == 0 ? "" : ", ").append(name);
        return list.toString();
    }

    /** The print attribute names for the given category names; an unknown name stays as it is. */
    public static String toCFAttributeNames(List names) {
        List<String> cfNames = new ArrayList<String>();
        for (Object name : names) {
            // String.valueOf lets non-string names through and turns null into "null"; for example
            // ["media", "foo"] gives "paper, foo".
            String cfName = CF_NAMES.get(String.valueOf(name));
            cfNames.add(cfName != null ? cfName : String.valueOf(name));
        }
        return toDisplayString(cfNames);
    }
}
