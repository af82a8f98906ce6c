/*
 * Records one filter from the page and hands it to the enclosing Exchange tag when the start tag
 * runs, before that parent's end tag uses it. Value, from and to are collected into one map, and
 * the name travels separately.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.tagext.ChildTag;

import java.util.HashMap;

import javax.servlet.jsp.tagext.Tag;

/**
 * The cfexchangefilter tag: one filter of the Exchange tag it sits in (cfexchangecalendar,
 * cfexchangemail, cfexchangefolder, cfexchangeconversation), by name, with a value or a from/to
 * range; that tag checks it.
 */
public class ExchangeFilterTag extends ChildTag {
    private static final long serialVersionUID = 1L;

    private ExchangeFilterable filterable;
    private String name;
    private HashMap attributes = new HashMap();

    public ExchangeFilterTag() {
        // The ancestor that setAncestor later receives is cast to ExchangeFilterable, so the
        // enclosing tag must implement it.
        super(ExchangeFilterable.class);
    }

    protected void setAncestor(Tag ancestor) {
        filterable = (ExchangeFilterable) ancestor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        attributes.put("value", value);
    }

    public void setFrom(Object from) {
        attributes.put("from", from);
    }

    public void setTo(Object to) {
        attributes.put("to", to);
    }

    public int doStartTag() {
        // The live attribute map is passed at start tag time, and any body is skipped.
        filterable.addFilter(name, attributes);
        return SKIP_BODY;
    }

    public void release() {
        // A fresh map replaces the old one rather than clearing it, so a map already handed to
        // addFilter is left intact.
        attributes = new HashMap();
        name = null;
        super.release();
    }
}
