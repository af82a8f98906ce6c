/*
 * Default JSP tag life cycle for CFML handlers, plus shared services: sandbox checks, tag naming
 * and logging. The defaults skip the body and continue the page, so a subclass overrides only the
 * steps it needs. Request objects are cleared by releaseTag and attribute state by release, which
 * keeps a pooled handler from carrying one page's state into the next. getTagPublicName supplies
 * the name used in messages.
 */
package coldfusion.tagext;

import coldfusion.filter.FusionContext;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.io.Serializable;
import java.security.Permission;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base of the CFML tag handlers. A compiled page creates the handler, calls setPageContext and
 * setParent, then the attribute setters, doStartTag, the body methods and doEndTag, and at the end
 * releaseTag. setPageContext hands the subclass the request objects of the page (pageContext, out,
 * application, request, response, fContext).
 */
public abstract class GenericTag implements Tag, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These fields are transient, so a serialized handler carries no request objects and must
     * receive them again through setPageContext.
     */
    protected transient PageContext pageContext;
    protected transient JspWriter out;
    protected transient ServletContext application;
    protected transient HttpServletRequest request;
    protected transient HttpServletResponse response;
    protected transient BodyContent bodyContent;
    protected transient FusionContext fContext;
    /** The name the page called the tag by (a custom tag or cfimport prefix), or null. */
    protected String calledName;
    private transient Tag parent;
    private boolean cacheVarScope;

    public void setPageContext(PageContext pc) {
        pageContext = pc;
        // A null page context clears every request object, so the handler holds no reference to a
        // finished request.
        if (pc == null) {
            out = null;
            application = null;
            request = null;
            response = null;
            fContext = null;
            return;
        }
        out = pc.getOut();
        application = pc.getServletContext();
        // request and response are set only when the page serves HTTP.
        if (pc.getRequest() instanceof HttpServletRequest)
            request = (HttpServletRequest) pc.getRequest();
        if (pc.getResponse() instanceof HttpServletResponse)
            response = (HttpServletResponse) pc.getResponse();
        // fContext comes from FusionContext.getCurrent at this point, not from the page context.
        fContext = FusionContext.getCurrent();
    }

    public void setParent(Tag t) {
        parent = t;
    }

    public Tag getParent() {
        return parent;
    }

    public void setCalledName(String name) {
        calledName = name;
    }

    public int doStartTag() throws JspException {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /** IterationTag: by default the body runs once. */
    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    /** BodyTag: the page hands the buffered body before doInitBody. */
    public void setBodyContent(BodyContent b) {
        bodyContent = b;
    }

    public void doInitBody() throws JspException {
    }

    /** TryCatchFinally: runs after doEndTag or an exception in the tag. */
    public void doFinally() {
    }

    /** Resets the attributes so that a pooled handler starts afresh; subclasses call super.release(). */
    public void release() {
        bodyContent = null;
    }

    /**
     * Called by the page when it is done with the tag. With release true the attributes are reset
     * too; either way the handler lets go of the request objects.
     */
    public void releaseTag(boolean release) {
        // release() runs first, while the page context and request objects are still set.
        if (release)
            release();
        // not through setPageContext(null): subclasses take what it is handed as the page to run in
        pageContext = null;
        out = null;
        application = null;
        request = null;
        response = null;
        fContext = null;
        // parent and calledName are dropped too, since both belong to one use on one page.
        parent = null;
        calledName = null;
    }

    /**
     * Without the argument, the attributes are always reset as well.
     */
    public void releaseTag() {
        releaseTag(true);
    }

    /** True when the page keeps this tag's variable scope for reuse (the handler is then kept too). */
    public boolean isCacheVarScope() {
        return cacheVarScope;
    }

    public void setCacheVarScope(boolean cacheVarScope) {
        this.cacheVarScope = cacheVarScope;
    }

    /**
     * Checks, when sandbox security is on, that the page may use this tag (see getPermission).
     * Tags call it first thing in doStartTag.
     */
    protected void onTagStart() {
        // Tags without a permission skip the service lookup. With no security service, or with
        // sandbox security off, no check is made.
        Permission p = getPermission();
        if (p == null)
            return;
        SecurityService security = ServiceFactory.getSecurityService();
        if (security != null && security.isSandboxSecurityEnabled())
            security.checkPermission(p);
    }

    /** Counterpart of onTagStart, called when the tag's work is done. */
    protected void onTagEnd() {
    }

    /** The permission the sandbox checks before the tag runs; null for tags that anyone may use. */
    protected Permission getPermission() {
        return null;
    }

    /** The CFML tag name made from the class name: ExecuteTag is "cfexecute". */
    public String tagNameFromClass() {
        String name = getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        // The '$' step strips an outer class, so a nested class Outer$CacheTag gives "cfcache".
        name = name.substring(name.lastIndexOf('$') + 1);
        if (name.endsWith("Tag"))
            name = name.substring(0, name.length() - 3);
        return "cf" + name.toLowerCase();
    }

    /** The name the tag is known by on the page: the called name if any, else the tag name. */
    public String getTagPublicName() {
        // Used in errors and warnings so that they show the name the page used, such as a custom
        // tag prefix.
        return calledName != null ? calledName : tagNameFromClass();
    }

    /** Writes a warning of the tag to the application log. */
    protected void warning(String message) {
        coldfusion.log.CFLogs.APPLICATION_LOG.warn(getTagPublicName() + ": " + message);
    }
}
