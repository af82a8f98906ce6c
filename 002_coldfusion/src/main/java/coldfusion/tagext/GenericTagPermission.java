/*
 * A named sandbox permission for one tag; BasicPermission supplies equality and name matching.
 */
package coldfusion.tagext;

import java.security.BasicPermission;

/** The sandbox permission to use a tag, named by the tag ("cfexecute"). */
public class GenericTagPermission extends BasicPermission {
    private static final long serialVersionUID = 1L;

    public GenericTagPermission(String tagName) {
        super(tagName);
    }
}
