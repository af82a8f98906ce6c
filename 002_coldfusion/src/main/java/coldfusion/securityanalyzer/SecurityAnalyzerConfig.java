/*
 * Holds the settings of one analysis run as a mutable bean that starts from defaults. Those are
 * every rule in SecurityAnalyzerConstants.RULESSET, priority 1, four parallel parses, recursion
 * on, and the RULETYPEALL report type, so errors and warnings are both reported.
 */
package coldfusion.securityanalyzer;

import java.util.Set;

/**
 * One analysis request: the file or folder, the rules to apply and the lowest severity they must
 * have, how many files are parsed at once, and which findings ("all", "error" or "warning") are
 * reported.
 */
public class SecurityAnalyzerConfig {
    private String path;
    /**
     * Refers to the shared constant set itself rather than a copy. A different rule list is best
     * given as a new set through setRuleslist.
     */
    private Set<String> ruleslist = SecurityAnalyzerConstants.RULESSET;
    private int priority = 1;
    private int threadcount = 4;
    private boolean recurse = true;
    private boolean logcode;
    private boolean testing;
    /**
     * Compared against the finding types to choose which ones are reported.
     */
    private String type = SecurityAnalyzerConstants.RULETYPEALL;
    private String exclude;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Set<String> getRuleslist() {
        return ruleslist;
    }

    public void setRuleslist(Set<String> ruleslist) {
        this.ruleslist = ruleslist;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getThreadcount() {
        return threadcount;
    }

    public void setThreadcount(int threadcount) {
        this.threadcount = threadcount;
    }

    public boolean isRecurse() {
        return recurse;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public boolean isLogcode() {
        return logcode;
    }

    public void setLogcode(boolean logcode) {
        this.logcode = logcode;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExclude() {
        return exclude;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }
}
