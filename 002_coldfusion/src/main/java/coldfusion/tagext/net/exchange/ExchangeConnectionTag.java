/*
 * doEndTag runs the parent's end handling, requires connection, then dispatches on action to
 * createConnection or closeConnection from ExchangeTag.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.tagext.validation.RequiredAttributesException;

import javax.servlet.jsp.JspException;

/**
 * The cfexchangeconnection tag: action open logs in with the tag's server and login attributes
 * and keeps the connection under the name given by connection, for the other Exchange tags;
 * action close closes and removes it.
 */
public class ExchangeConnectionTag extends ExchangeTag {
    private static final long serialVersionUID = 1L;

    public int doEndTag() throws JspException {
        super.doEndTag();
        if (getConnection() == null) {
            throw new RequiredAttributesException(getTagPublicName(), "connection");
        }
        if ("open".equalsIgnoreCase(action)) {
            createConnection();
        } else if ("close".equalsIgnoreCase(action)) {
            closeConnection();
        } else {
            // Any other action, null included, goes to the invalid-action handling.
            // equalsIgnoreCase also accepts OPEN or Close.
            ExchangeExceptions.throwInvalidConnectionActionException("action");
        }
        return EVAL_PAGE;
    }
}
