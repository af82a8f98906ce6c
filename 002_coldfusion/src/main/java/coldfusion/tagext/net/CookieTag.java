package coldfusion.tagext.net;

import coldfusion.runtime.Struct;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.Map;

/**
 * The cfcookie tag: sets the cookie of its name through the COOKIE scope, with the attributes
 * the scope reads (value, expires, secure, httponly, domain, path, encodevalue). Here it also
 * holds the life of a cookie that never expires (expires="never"), in seconds: 30 years.
 */
public class CookieTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    public static final int Max_Cookie_Age = 60 * 60 * 24 * 365 * 30;

    private String name;
    private Struct attributes = new Struct();

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        attributes.put("value", value);
    }

    public void setExpires(Object expires) {
        attributes.put("expires", expires);
    }

    public void setSecure(boolean secure) {
        attributes.put("secure", secure);
    }

    public void setHttponly(boolean httpOnly) {
        attributes.put("httponly", httpOnly);
    }

    public void setDomain(String domain) {
        attributes.put("domain", domain);
    }

    public void setPath(String path) {
        attributes.put("path", path);
    }

    public void setEncodevalue(boolean encode) {
        attributes.put("encodevalue", encode);
    }

    public int doEndTag() {
        if (name == null) throw new RequiredAttributesException("CFCOOKIE", "name");
        ((Map) fContext.hiddenScope.get("COOKIE")).put(name, attributes);
        return EVAL_PAGE;
    }

    public void release() {
        name = null;
        attributes = new Struct();
        super.release();
    }
}
