/*
 * Turns a list of tag names into script imports on the page's shared HtmlAssembler, then writes
 * them out. Each name is matched against a fixed table. The matching class is built by reflection
 * and adds its own files through the AjaxImport interface.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;

/**
 * cfajaximport: imports the script files of the named tags (tags="cfwebsocket,…") into the page
 * ahead of them. generateImports does the same for one tag.
 */
public class AjaxImportTag extends GenericTag {
    private static final long serialVersionUID = 1L;
    /**
     * Pairs of tag name and class name; each class must implement AjaxImport and have a
     * no-argument constructor.
     */
    private static final String[][] IMPORTERS = { { "CFWEBSOCKET", "coldfusion.tagext.net.websocket.WebSocketTag" },
            { "CFCHART", "coldfusion.tagext.io.ChartTag" } };

    private String tags;

    public void setTags(String tags) {
        this.tags = tags;
    }

    /** Has the tag of that name import its script files (the Ajax core with them). */
    public static void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        // The core script is imported for every name, even one not in the table; the assembler
        // keeps one copy of it.
        htmlAssembler.importJS("/package/cfajax.js");
        for (String[] importer : IMPORTERS) {
            if (importer[0].equalsIgnoreCase(tagName)) {
                try {
                    ((AjaxImport) Class.forName(importer[1]).getDeclaredConstructor().newInstance())
                            .generateImports(tagName, htmlAssembler);
                } catch (ReflectiveOperationException e) {
                    throw new coldfusion.util.RuntimeWrapper(e);
                }
            }
        }
    }

    public int doStartTag() throws JspException {
        HtmlAssembler assembler = HtmlAssembler.getInstance(pageContext, false);
        // Names are split on commas and trimmed, so "cfwebsocket, cfchart" imports for both.
        if (tags != null)
            for (String t : tags.split(","))
                generateImports(t.trim(), assembler);
        assembler.writeHead(pageContext.getOut());
        return SKIP_BODY;
    }

    public void release() {
        tags = null;
        super.release();
    }
}
