/*
 * Answers printer questions through the javax.print lookup, using only services that accept
 * pageable documents. getInfo finds one printer by name, or the default service. It stores each
 * category's supported values under the page-facing name from PrintUtil, next to the printer's
 * name; an unknown printer raises PrinterNotFoundException.
 */
package coldfusion.print;

import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.servlet.jsp.PageContext;

/** What the printers of this machine are and what a printer can do, for GetPrinterList and GetPrinterInfo. */
public class PrinterInfo {

    /** The names of the printers that print PDF pages. */
    public static Object[] getPrinters() {
        PrintUtil.refreshPrinterList();
        List<String> names = new ArrayList<String>();
        for (PrintService service : PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PAGEABLE, null))
            names.add(service.getName());
        return names.toArray();
    }

    /**
     * For the named printer (the default printer when null): for each attribute it supports, the
     * supported values as a comma-separated list, and the printer's name.
     */
    public static Struct getInfo(PageContext pageContext, String printer) {
        PrintService service = null;
        if (printer == null) {
            service = PrintServiceLookup.lookupDefaultPrintService();
        } else {
            // The loop does not stop at a match, so when several printers share the name the last
            // one is used.
            for (PrintService s : PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PAGEABLE, null))
                if (s.getName().equals(printer))
                    service = s;
        }
        if (service == null)
            throw new PrinterNotFoundException(printer);
        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
        Struct info = new Struct();
        info.put("printer", service.getName());
        for (Class category : service.getSupportedAttributeCategories()) {
            Object values = service.getSupportedAttributeValues(category, flavor, null);
            // The values can be an array, a single attribute or another kind of object; anything
            // that is not an attribute yields an empty array and the category is skipped.
            Attribute[] attributes = values instanceof Attribute[] ? (Attribute[]) values
                    : values instanceof Attribute ? new Attribute[] {(Attribute) values} : new Attribute[0];
            if (attributes.length == 0)
                continue;
            // Values are joined with "," and no space, so supported values A and B give "A,B".
            StringBuilder list = new StringBuilder();
            for (Attribute attribute : attributes)
                list.append(list.length() == 0 ? "" : ",").append(attribute);
            Object defaultValue = service.getDefaultAttributeValue(category);
            // The key comes from the default value's name when there is one, else from the first
            // supported value; a name such as "media" becomes the key "paper".
            String name = defaultValue instanceof Attribute ? ((Attribute) defaultValue).getName() : attributes[0].getName();
            info.put(PrintUtil.toCFAttributeNames(Collections.singletonList(name)), list.toString());
        }
        return info;
    }

    public static class PrinterNotFoundException extends CFPrintException {
        private static final long serialVersionUID = 1L;

        /**
         * The name that was asked for; null when there was no default printer.
         */
        public String printer;

        public PrinterNotFoundException(String printer) {
            this.printer = printer;
        }
    }
}
