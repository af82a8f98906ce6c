/*
 * Gathers, per page, the script tags that the Ajax tags need and writes them into the output.
 * getInstance keeps one assembler as a page attribute, so every tag on the page adds to the same
 * buffers. importJS adds each file once. openScriptTag, the appendContent and function calls, and
 * closeScriptTag build an inline script that is moved into head when it is closed. writeHead then
 * writes head and empties it.
 */
package coldfusion.tagext.html.ajax;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Collects what the Ajax tags of a page add to it: the script files they import (each once) and
 * the scripts they build (functions, onload calls), and writes them into the page.
 */
public class HtmlAssembler {
    public static final String SCRIPT_ROOT = "/cf_scripts/scripts/ajax";
    private static final String ATTRIBUTE = HtmlAssembler.class.getName();
    private static final String CONTAINER_PARAM = "_cf_containerId";

    /**
     * Insertion order is kept, so files are written in the order they were first imported.
     */
    private final Set<String> imports = new LinkedHashSet<String>();
    private final StringBuilder head = new StringBuilder();
    /**
     * The inline script being built; it is null outside an openScriptTag and closeScriptTag pair,
     * so content may only be added between them.
     */
    private StringBuilder script;
    private String containerId;
    /**
     * Counter behind the numbered names from openFunction; it lives as long as the assembler.
     */
    private int functions;

    /** The page's assembler; with fresh a new one replaces it. */
    public static HtmlAssembler getInstance(PageContext pageContext, boolean fresh) {
        HtmlAssembler a = (HtmlAssembler) pageContext.getAttribute(ATTRIBUTE);
        // fresh discards whatever the page collected so far; the container id is read from the
        // _cf_containerId request parameter.
        if (a == null || fresh) {
            a = new HtmlAssembler();
            if (pageContext.getRequest() != null)
                a.containerId = pageContext.getRequest().getParameter(CONTAINER_PARAM);
            pageContext.setAttribute(ATTRIBUTE, a);
        }
        return a;
    }

    /** The id of the page element the page was loaded into by an Ajax container, or null. */
    public String getContainerId() {
        return containerId;
    }

    /** A JavaScript string literal of the text. */
    public static String singleQuote(String s) {
        if (s == null)
            return "null";
        StringBuilder b = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            switch (c) {
            // Example: the text it's gives 'it\'s'. A less-than sign becomes \x3C so that text
            // such as </script> inside a literal can't end the script element.
            case '\'': b.append("\\'"); break;
            case '\\': b.append("\\\\"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '<': b.append("\\x3C"); break;
            default: b.append(c);
            }
        }
        return b.append('\'').toString();
    }

    public void importJS(String path) {
        if (imports.add(path))
            head.append("<script type=\"text/javascript\" src=\"").append(SCRIPT_ROOT).append(path)
                    .append("\"></script>\n");
    }

    public void openScriptTag() {
        // Starts a new buffer and drops any script that was opened and not closed.
        script = new StringBuilder("<script type=\"text/javascript\">\n");
    }

    public void closeScriptTag() {
        head.append(script).append("</script>\n");
        script = null;
    }

    public HtmlAssembler appendContent(String text) {
        script.append(text);
        return this;
    }

    public HtmlAssembler appendContent(char c) {
        script.append(c);
        return this;
    }

    public HtmlAssembler appendContent(boolean b) {
        script.append(b);
        return this;
    }

    /** The text, as a string literal when quote is set. */
    public HtmlAssembler appendContent(String text, boolean quote) {
        script.append(quote ? singleQuote(text) : text);
        return this;
    }

    public void newLine() {
        script.append('\n');
    }

    /**
     * Starts a function of the page's scripts named after the tag (group) and purpose; unique
     * adds a number so that several tags of a page don't clash. Returns the function's name.
     */
    public String openFunction(String group, String name, boolean unique, boolean global, String args) {
        // Example: group websocket, name init and unique set give _cf_websocket_init_1 on the
        // first call; without global the function is declared with var.
        String fn = "_cf_" + group + "_" + name + (unique ? "_" + (++functions) : "");
        script.append(global ? "" : "var ").append(fn).append("=function(").append(args == null ? "" : args)
                .append(")\n{\n");
        return fn;
    }

    public void closeFunction() {
        script.append("};\n");
    }

    /** Calls the function once the page has loaded. */
    public void setEventOnLoad(String function) {
        setEventOnLoad(function, false);
    }

    /** As above; byName takes the function by its name (a function the page defines itself). */
    public void setEventOnLoad(String function, boolean byName) {
        // byName looks the function up on window when the page loads, so it need not exist when
        // this script runs.
        script.append("window.addEventListener('load',function(){")
                .append(byName ? "window[" + singleQuote(function) + "]()" : function + "()").append(";});\n");
    }

    /** Writes the imports and scripts collected so far, once. */
    public void writeHead(JspWriter out) {
        try {
            out.write(head.toString());
        } catch (IOException e) {
            throw new coldfusion.util.RuntimeWrapper(e);
        }
        // Emptying head makes a later call write only what was added since.
        head.setLength(0);
    }

    /** Writes what is left to write (the scripts of a page loaded into a container). */
    public void writeHtml(JspWriter out) throws IOException {
        writeHead(out);
    }
}
