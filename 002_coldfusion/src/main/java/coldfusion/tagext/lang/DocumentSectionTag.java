/*
 * Collects one cfdocumentsection's attributes and rendered body into a Section and gives it to the
 * enclosing DocumentTag. The setters fill the current Section, and doAfterBody stores the buffered
 * body text. doEndTag then hands the Section to the document through addSection and starts a fresh
 * one. The document therefore receives the sections in the order their end tags run.
 */
package coldfusion.tagext.lang;

import coldfusion.document.DocumentMargin;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.tagext.ChildTag;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * The cfdocumentsection tag: a part of its cfdocument that starts on a new page, with its own
 * name (its bookmark), margins, header and footer.
 */
public class DocumentSectionTag extends ChildTag implements BodyTag {
    private static final long serialVersionUID = 1L;

    private DocumentTag documentTag;
    /**
     * Filled by the setters and the body; it is replaced after each hand-off so that a reused tag
     * instance never changes a Section the document already holds.
     */
    private Section section = new Section();

    /** What a section gives its document. */
    static class Section {
        String name;
        String content;
        DocumentMargin margin = new DocumentMargin();
        HeaderFooterContentProvider header;
        HeaderFooterContentProvider footer;
    }

    public DocumentSectionTag() {
        super(DocumentTag.class);
    }

    /**
     * Receives the DocumentTag ancestor that the constructor asked ChildTag to find; doEndTag
     * depends on it.
     */
    protected void setAncestor(Tag ancestor) {
        documentTag = (DocumentTag) ancestor;
    }

    public void setName(String name) {
        section.name = name;
    }

    public void setMargintop(double top) {
        section.margin.setTop(top);
    }

    public void setMarginbottom(double bottom) {
        section.margin.setBottom(bottom);
    }

    public void setMarginleft(double left) {
        section.margin.setLeft(left);
    }

    public void setMarginright(double right) {
        section.margin.setRight(right);
    }

    public void setHeaderContentProvider(HeaderFooterContentProvider headerContentProvider) {
        section.header = headerContentProvider;
    }

    public void setFooterContentProvider(HeaderFooterContentProvider footerContentProvider) {
        section.footer = footerContentProvider;
    }

    public int doStartTag() {
        return EVAL_BODY_BUFFERED;
    }

    /**
     * The body is buffered (doStartTag returns EVAL_BODY_BUFFERED), so its output becomes section
     * text instead of page output, and it is evaluated once.
     */
    public int doAfterBody() {
        section.content = bodyContent.getString();
        return SKIP_BODY;
    }

    /**
     * Sections arrive at the document in end-tag order, which is the order their pages are
     * printed.
     */
    public int doEndTag() {
        documentTag.addSection(section);
        section = new Section();
        return EVAL_PAGE;
    }

    public void release() {
        section = new Section();
        super.release();
    }
}
