/*
 * Lets a tag add the script files it needs to a page's assembler.
 */
package coldfusion.tagext.html.ajax;

/** A tag that needs script files in the page; it names them to the assembler. */
public interface AjaxImport {
    void generateImports(String tagName, HtmlAssembler htmlAssembler);
}
