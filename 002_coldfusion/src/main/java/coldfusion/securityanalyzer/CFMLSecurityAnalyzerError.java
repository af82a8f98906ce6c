/*
 * Carries one analyzer finding as an exception so it can pass through the validation code, and
 * turns it into JSON for reporting with toJson. Name, description, file and type are fixed when
 * the finding is built. Columns, reference type and vulnerable code are filled in later through
 * setters, with setColumnNumbers taking the columns from a parse node. Line numbers come from the
 * inherited getBeginLine and getEndLine, which toJson, equals and hashCode all read.
 */
package coldfusion.securityanalyzer;

import coldfusion.compiler.Node;
import coldfusion.compiler.Token;
import coldfusion.compiler.validation.CFMLValidationException;

import com.restfb.json.JsonObject;

import java.io.File;

/**
 * One finding of the analyzer: the rule (name), its message, the file and the code range, whether
 * it is an "error" or a "warning", and what the rule found the vulnerable value to be. Two findings
 * are equal when rule, file and lines agree, which is how an ignore list matches them.
 */
public class CFMLSecurityAnalyzerError extends CFMLValidationException {
    private final String name;
    private final String description;
    private final File file;
    private final String type;
    /**
     * -1 means no column is known. It stays so when setColumnNumbers cannot read a token, and
     * toJson writes it unchanged.
     */
    private int beginColumn = -1;
    private int endColumn = -1;
    private String referencetype;
    private String vulnerablenode;

    public CFMLSecurityAnalyzerError(String name, String description, File file, String type) {
        this.name = name;
        this.description = description;
        this.file = file;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return description;
    }

    public String getFilename() {
        // A finding without a file reports an empty path rather than null, so toJson, equals and
        // hashCode never receive null from here.
        return file == null ? "" : file.getAbsolutePath();
    }

    public String getType() {
        return type;
    }

    /**
     * The type string also serves as the severity, so both getters always return the same value.
     */
    public String getSeverity() {
        return type;
    }

    public String getFeatureName() {
        return name;
    }

    public String getCategory() {
        return "security";
    }

    /** The columns of the node's first and last token. */
    public void setColumnNumbers(Node node) {
        // Each end is read in its own try. A node whose end token throws IllegalStateException
        // still keeps its begin column, and only the failing side stays -1.
        try {
            Token start = node.getStartToken();
            beginColumn = start.beginColumn;
        } catch (IllegalStateException e) {
            // no position
        }
        try {
            Token end = node.getEndToken();
            endColumn = end.endColumn;
        } catch (IllegalStateException e) {
            // no position
        }
    }

    public int getBeginColumn() {
        return beginColumn;
    }

    public void setBeginColumn(int beginColumn) {
        this.beginColumn = beginColumn;
    }

    public int getEndColumn() {
        return endColumn;
    }

    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }

    public void setReferencetype(String referencetype) {
        this.referencetype = referencetype;
    }

    public void setVulnerablenode(String vulnerablenode) {
        this.vulnerablenode = vulnerablenode;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.put("errorkey", name);
        json.put("errordescription", description);
        json.put("filename", getFilename());
        json.put("type", type);
        json.put("beginline", getBeginLine());
        json.put("endline", getEndLine());
        json.put("begincolumn", beginColumn);
        json.put("endcolumn", endColumn);
        // An unset reference type or vulnerable code is written as an empty string, so every key
        // is always present in the JSON.
        json.put("referencetype", referencetype == null ? "" : referencetype);
        json.put("vulnerablecode", vulnerablenode == null ? "" : vulnerablenode);
        return json;
    }

    public boolean equals(Object o) {
        if (!(o instanceof CFMLSecurityAnalyzerError)) {
            return false;
        }
        CFMLSecurityAnalyzerError e = (CFMLSecurityAnalyzerError) o;
        // Columns, description and type are not compared. Two findings of one rule on the same
        // lines of the same file are equal even when their columns differ.
        return name.equals(e.name) && getFilename().equals(e.getFilename()) && getBeginLine() == e.getBeginLine()
                && getEndLine() == e.getEndLine();
    }

    public int hashCode() {
        // Lines are left out of the hash. Findings that equals treats as equal share name and
        // path, so they always hash alike.
        return name.hashCode() * 31 + getFilename().hashCode();
    }
}
