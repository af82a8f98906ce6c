/*
 * Base for validation errors, carrying a diagnostic description, a severity, a remedy and a source
 * location. Line numbers are set either directly or from a node's start and end tokens. The
 * location text is rebuilt each time they are set.
 */
package coldfusion.compiler.validation;

import coldfusion.compiler.Node;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.Token;
import coldfusion.runtime.TemplateException;

public abstract class CFMLValidationException extends ParseException implements CfmlDiagnosticInfo {
	public Throwable rootCause;

	public String location = "Code location is not available";

	private int beginLine = -1;

	private int endLine = -1;

	private String snippet = null;

	public CFMLValidationException() {
		super(null);
	}

	/**
	 * When a ParseException is wrapped, its error token and page file are taken over so the
	 * location points to the original error.
	 */
	public CFMLValidationException(Throwable rootCause) {
		this();
		this.rootCause = rootCause;
		if (rootCause instanceof ParseException) {
			ParseException pex = (ParseException) rootCause;
			errorToken = pex._getErrorToken();
			_setPageFile(pex._getPageFile());
		}
	}

	@Override
	public Throwable getRootCause() {
		return rootCause;
	}

	@Override
	public String getDescription() {
		return getMessage() + getDetail();
	}

	@Override
	public abstract String getFeatureName();

	@Override
	public abstract String getCategory();

	@Override
	public String getSeverity() {
		return "Error";
	}

	@Override
	public String getRemedy() {
		return (new RemedyMessageException()).getMessage();
	}

	public static class RemedyMessageException extends TemplateException {
		RemedyMessageException() {
		}
	}

	@Override
	public void setLineNumbers(int beginLine, int endLine) {
		this.beginLine = beginLine;
		this.endLine = endLine;
		if (beginLine == endLine)
			location = "line " + beginLine;
		else
			location = "line " + beginLine + "-" + endLine;
	}

	@Override
	public void setLineNumbers(Node node) {
		int beginLine = -1, endLine = -1;
		// A node without a start or end token leaves that line at -1 instead of failing.
		try {
			Token token = node.getStartToken();
			beginLine = token.beginLine;
			// An error token already taken from a root cause is kept, and the node supplies one
			// only when none is set.
			if (errorToken == null) {
				errorToken = token;
				_setPageFile(node.getPageFile());
			}
		} catch (IllegalStateException exc) {
		}

		try {
			Token token = node.getEndToken();
			endLine = token.endLine;
		} catch (IllegalStateException exc) {
		}

		setLineNumbers(beginLine, endLine);
	}

	@Override
	public int getBeginLine() {
		// Without an explicit begin line, falls back to getLine() once an error token exists.
		if (beginLine == -1 && errorToken != null)
			return getLine();
		return beginLine;
	}

	@Override
	public int getEndLine() {

		return endLine;
	}
}
