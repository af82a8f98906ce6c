/*
 * Makes a tag handler require an enclosing tag of a given class and hands that tag to the
 * subclass. setParent walks the parent chain upward and stops at the first instance, so tags of
 * other kinds may sit in between.
 */
package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

import javax.servlet.jsp.tagext.Tag;

/**
 * Base of a tag that only works inside another tag (cfchartseries inside cfchart, cfzipparam
 * inside cfzip…). When the page sets the parent, the nearest enclosing tag of the required class
 * is looked up and handed to setAncestor, before any attribute setter runs.
 */
public abstract class ChildTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    private final Class parentTagClass;

    protected ChildTag(Class parentTagClass) {
        this.parentTagClass = parentTagClass;
    }

    public void setParent(Tag t) {
        super.setParent(t);
        Tag ancestor = t;
        while (ancestor != null && !parentTagClass.isInstance(ancestor))
            ancestor = ancestor.getParent();
        // Reaching the top without a match fails, naming the child by its public name and the
        // parent by the tag name derived from its class.
        if (ancestor == null)
            throw new ChildTagWithoutParentException(getTagPublicName(), tagName(parentTagClass));
        setAncestor(ancestor);
    }

    /** Receives the enclosing tag of the class given to the constructor. */
    protected abstract void setAncestor(Tag ancestor);

    /**
     * The same rule as GenericTag.tagNameFromClass, applied to the simple name, so a class ZipTag
     * gives "cfzip".
     */
    private static String tagName(Class c) {
        String name = c.getSimpleName();
        if (name.endsWith("Tag"))
            name = name.substring(0, name.length() - 3);
        return "cf" + name.toLowerCase();
    }

    /** The child tag is not inside the tag it belongs to. */
    public static class ChildTagWithoutParentException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String child;
        public String parent;

        public ChildTagWithoutParentException(String child, String parent) {
            this.child = child;
            this.parent = parent;
        }
    }
}
