/*
 * Writers return these, so callers can nest later entries under them.
 */
package coldfusion.document.spi;

/**
 * An entry of a document's outline.
 */
public interface Bookmark {
    String getName();
}
