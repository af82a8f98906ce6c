/*
 * Prints rendered viewports using the document properties, the header and footer providers, a page
 * number callback and a base URL. The second form also takes one section's properties and a list
 * that holds the sections.
 */
package coldfusion.document.spi;

import ice.storm.Viewport;

import java.net.URL;
import java.util.List;

/**
 * Prints rendered viewports into a document: at once, or as sections queued in sectionList.
 */
public interface Exporter {
    void export(Viewport[] viewports, DocumentProperties docProps, HeaderFooterContentProvider headerContentProvider,
            HeaderFooterContentProvider footerContentProvider, PageNoCallbackHandler pageCbh, URL baseUrl) throws DocumentExportException;

    void export(Viewport[] viewports, DocumentProperties docProps, DocumentSectionProperties docSectionProps,
            HeaderFooterContentProvider headerContentProvider, HeaderFooterContentProvider footerContentProvider,
            PageNoCallbackHandler pageCbh, URL baseUrl, List sectionList) throws DocumentExportException;
}
