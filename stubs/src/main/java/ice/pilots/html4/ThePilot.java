package ice.pilots.html4;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the browser engine's HTML 4 content handler (a renderer that no registry serves).
 * It keeps only the text of the page: the paragraphs between block tags and line breaks, with a
 * page break ("\f") where an element asks for page-break-before: always. Styles, tables, images
 * and scripts are not rendered.
 */
public class ThePilot extends Pilot {
    private final String[] paragraphs;

    public ThePilot(StormBase storm, Viewport viewport, String html) {
        this.storm = storm;
        this.viewport = viewport;
        paragraphs = paragraphs(html);
    }

    public StormPrinter createPrinter() {
        return new StormPrinter(paragraphs);
    }

    static String[] paragraphs(String html) {
        String s = html.replaceAll("(?is)<(head|script|style|title)\\b[^>]*>.*?</\\1\\s*>", "");
        s = s.replaceAll("(?is)<[^>]*page-break-before\\s*:\\s*always[^>]*>", "\n\f\n");
        s = s.replaceAll("(?i)<br\\s*/?>", "\n");
        s = s.replaceAll("(?i)</?(p|div|h[1-6]|li|tr|table|ul|ol|blockquote|pre|body|html)\\b[^>]*>", "\n");
        s = s.replaceAll("(?s)<[^>]*>", "");
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        List<String> list = new ArrayList<String>();
        for (String line : s.split("\n")) {
            line = line.indexOf('\f') >= 0 ? "\f" : line.replaceAll("[ \\t\\r]+", " ").trim();
            if (line.length() > 0)
                list.add(line);
        }
        return list.toArray(new String[list.size()]);
    }
}
