/*
 * Adds nothing beyond its serial version; all of its behaviour is inherited from IncludeTag.
 */
package coldfusion.tagext.lang;

/**
 * The include that runs a requested page itself (the request pipeline, the command line): the
 * page is given by its full path through setTemplatePath instead of a template attribute.
 */
public class InternalIncludeTag extends IncludeTag {
    private static final long serialVersionUID = 1L;
}
