/*
 * Holds a single flag: ContainsOutputTag stores the value in containsOutputTag, and the last call
 * wins.
 */
package coldfusion.tagext.net;

import coldfusion.tagext.GenericTag;

/**
 * The cfmail tag. Here it holds what cfoutput tells it: a cfoutput nested in the mail body, after
 * which the mail's own query loop leaves the body's output to that cfoutput.
 */
public class MailTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    private boolean containsOutputTag;

    public void ContainsOutputTag(boolean contains) {
        containsOutputTag = contains;
    }
}
