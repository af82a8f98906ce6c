/*
 * Renders viewports into the output document by configuring one shared page format per call with
 * header, footer and watermark decorations, scale and paging options. Without a section list each
 * viewport is printed at once and the document is closed at the end; with a list, each viewport
 * becomes a DocumentSection appended for the caller to print and close later. The shorter export
 * overloads fill the missing arguments with null, which selects the immediate-print path.
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentExportException;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;

import com.icesoft.util.PageDecorator.HeaderFooterDecoration;
import com.icesoft.util.PageDecorator.WatermarkDecoration;

import ice.pilots.notsupported.ThePilot;
import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.StormPageFormat;

import java.awt.Image;
import java.net.URL;
import java.util.List;

public class DocumentExporter implements Exporter {


	public DocumentExporter() {
	}

	/**
	 * Export the content held by the Viewport array to the document
	 *
	 * @param viewports the content
	 * @param docProps Document Properties
	 * @throws DocumentExportException
	 */

	public void export(Viewport[] viewports, DocumentProperties docProps) throws DocumentExportException {
		// No header, footer, callback, base URL or section list, so the document is printed and
		// closed within this call.
		export(viewports, docProps, null, null, null, null, null, null);
	}

	/**
	 * Export the content held by the Viewport array to the document
	 *
	 * @param viewports the content
	 * @param docProps Document Properties
	 * @param headerContentProvider header content provider
	 * @param footerContentProvider footer content provider
	 * @param pageCbh PageNoCallbackHandler
	 * @param baseURL base URL for header and footer content
	 * @throws DocumentExportException
	 */
	public void export(Viewport[] viewports, DocumentProperties docProps, HeaderFooterContentProvider headerContentProvider,
		HeaderFooterContentProvider footerContentProvider,PageNoCallbackHandler pageCbh, URL baseURL) throws DocumentExportException {
			export(viewports, docProps, null, headerContentProvider, footerContentProvider, pageCbh, baseURL, null);
	}

	public void export(Viewport[] viewports, DocumentProperties docProps, DocumentSectionProperties docSecProps, HeaderFooterContentProvider headerContentProvider,
		HeaderFooterContentProvider footerContentProvider,PageNoCallbackHandler pageCbh, URL baseUrl, List sectionList) throws DocumentExportException {
		// Section properties, when given, supply the page format and the scale-to-fit setting;
		// otherwise the document properties do.
		StormPageFormat stormPageFormat = docSecProps == null ? docProps.getStormPageFormat() : docSecProps.getStormPageFormat();

		try {

			for(int i=0; i<viewports.length; i++){

	    		Pilot pilot = viewports[i].getPilot();

				// Viewports whose pilot is the notsupported ThePilot are skipped entirely.
				if(pilot instanceof ThePilot) continue;

				// The same format object is reused for every viewport, so earlier decorations are
				// cleared first to keep them from stacking.
				stormPageFormat.removeAllDecorations();
	  			//header Content Provider
				if (headerContentProvider != null) {
			 		// The final argument is 0 for the header here and 1 for the footer below.
			 		HeaderFooterDecoration headerDecoration = new HeaderFooterDecoration(pilot.getStorm(),
			 		headerContentProvider,baseUrl, docProps, 0);
			 		headerDecoration.setPageNoCallbackHandler(pageCbh);
			 		stormPageFormat.addDecoration(headerDecoration);
		    	}

	    		//footer Content Provider
	    		if (footerContentProvider != null) {
		    		HeaderFooterDecoration footerDecoration = new HeaderFooterDecoration(pilot.getStorm(),
					footerContentProvider, baseUrl,docProps, 1);
					footerDecoration.setPageNoCallbackHandler(pageCbh);
					stormPageFormat.addDecoration(footerDecoration);
		    	}

		        //Watermark Content Provider
	    		Image image=docProps.getWaterMarkImage();
				if (image != null)  {
					stormPageFormat.addDecoration(new WatermarkDecoration(image));
				}

	    		//STORMPageFormat
				stormPageFormat.setBackgroundVisible(docProps.isBackGroundVisible());
				stormPageFormat.setTextWrapping(true);
				stormPageFormat.setHtmlSmartPaging(true);

				StormPrinter _stormPrinter = pilot.createPrinter();
				_stormPrinter.setStormPageFormat(stormPageFormat);

				double htmlzoomscale = docProps.getScale();
				// Scale is a percentage with 0 meaning 100, and it shrinks when the scaled content
				// is wider than the imageable width: with 100, a width of 1000 and an imageable
				// width of 500, scale becomes 1/1000*500 = 0.5.
				double scale = htmlzoomscale == 0 ? 1 : htmlzoomscale/100 ;

				if(scale*_stormPrinter.getDimension().width > stormPageFormat.getImageableWidth())
					scale = scale / _stormPrinter.getDimension().width * stormPageFormat.getImageableWidth();

				boolean scaleToFit = docSecProps == null ? docProps.isScaleToFit() : docSecProps.isScaleToFit();
				stormPageFormat.setScaleToFitEnabled(scaleToFit);
				stormPageFormat.setScale(scale);
				// Set again so the printer sees the final scale and scale-to-fit values.
				_stormPrinter.setStormPageFormat(stormPageFormat);

				if(sectionList != null) {

					// The section is only queued here; printing and closing are left to whoever
					// owns sectionList.
					DocumentSection job = new DocumentSection(pilot.getStorm(), viewports[i], _stormPrinter, stormPageFormat, docProps);

					// Page shift, bookmarks and section name are applied only when section
					// properties are given.
					if(docSecProps != null) {
						job.shiftPageCount(docSecProps.getShiftPageCount());
						job.setBookmarksEnabled(docProps.isBookmarkEnabled());
						job.setDocumentSectionName(docSecProps.getSectionName());
					}
				
					job.setPageNoCallbackHandler(pageCbh);
		    		// The printer's page count becomes the section's own total.
		    		job.setSectiontotalpagecount(_stormPrinter.getPageCount());
		    		sectionList.add(job);

				} else {
					// The document's total page count is set from this printer before the section
					// is printed.
					docProps.getDocument().setTotalPageCount(_stormPrinter.getPageCount());
					DocumentSection job = new DocumentSection(_stormPrinter, stormPageFormat, docProps);
					job.print();
				}
			}

			if(sectionList == null) {

				// Closed only once every viewport is printed, and only on the immediate path.
				docProps.getDocument().close();
			}

		} catch(Exception e) {

			// Every failure, including runtime exceptions, is wrapped in DocumentExportException.
			throw new DocumentExportException(e);
		}
	}

}
