/*
 * Holds one tag or function run. Its position and CFML stack are fixed at construction; the
 * execution time is set afterwards through the setter and reads 0.0 until then.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.stack.CFStack;

/**
 * One tag or function that a monitored request ran: where it stands, how long it took and the
 * CFML stack it ran under. responseName is the key under which the report shows its name.
 */
public class PageElementStat {
    private final String responseName;
    private final String name;
    private final String elementTemplatePath;
    private final int lineno;
    private final CFStack stackTrace;
    private double executionTime;

    /**
     * CFStack keeps its own frame list, so the stored stack stays as it was when captured.
     */
    public PageElementStat(String responseName, String name, String elementTemplatePath, int lineno, CFStack stackTrace) {
        this.responseName = responseName;
        this.name = name;
        this.elementTemplatePath = elementTemplatePath;
        this.lineno = lineno;
        this.stackTrace = stackTrace;
    }

    public String getResponseName() {
        return responseName;
    }

    public String getName() {
        return name;
    }

    public String getElementTemplatePath() {
        return elementTemplatePath;
    }

    public int getLineno() {
        return lineno;
    }

    public CFStack getStackTrace() {
        return stackTrace;
    }

    public double getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(double executionTime) {
        this.executionTime = executionTime;
    }
}
