/*
 * A PageStat keyed by template and cfthread start line, with that line added to its report map.
 */
package coldfusion.monitor.util;

import java.util.Map;

/** The statistics of the cfthread started at one line of a template. */
public class ThreadStat extends PageStat {
    private final int lineNo;

    public ThreadStat(String templatePath, int lineNo) {
        // Passes an empty function name; PageStatDictionary creates one instance per template and
        // line.
        super(templatePath, "");
        this.lineNo = lineNo;
    }

    public int getLineNo() {
        return lineNo;
    }

    public Map toResponseMap(boolean complete) {
        Map map = super.toResponseMap(complete);
        // Adds LINENO to the map the base class built.
        map.put("LINENO", Integer.valueOf(lineNo));
        return map;
    }
}
