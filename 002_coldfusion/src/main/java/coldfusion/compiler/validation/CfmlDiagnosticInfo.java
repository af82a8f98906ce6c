/*
 * Describes one finding as a set of text attributes plus a line span. The span is set either from
 * explicit begin and end lines or from a parse Node.
 */
package coldfusion.compiler.validation;

import coldfusion.compiler.Node;

/**
 * A finding about a template's code, as code checks report it: what, where, how bad, what to do.
 */
public interface CfmlDiagnosticInfo {
    Throwable getRootCause();

    String getDescription();

    String getFeatureName();

    String getCategory();

    String getSeverity();

    String getRemedy();

    void setLineNumbers(int beginLine, int endLine);

    void setLineNumbers(Node node);

    int getBeginLine();

    int getEndLine();
}
