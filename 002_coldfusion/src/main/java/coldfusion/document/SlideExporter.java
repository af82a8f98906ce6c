/*
 * Prints each viewport's content through one Graphics2D obtained from the document writer, after
 * picking a scale meant to fit each viewport on a single page. The seven-argument export ignores
 * headers, footers, the page callback and the base URL, and delegates to the two-argument form.
 * The section-aware form throws UnsupportedOperationException. The finally block releases the
 * graphics and closes the writer whatever happens.
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentExportException;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.DocumentWriter;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;
import coldfusion.tagext.lang.PresentationTag;

import com.lowagie.text.DocumentException;

import ice.pilots.notsupported.ThePilot;
import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.StormPageFormat;

import java.awt.Graphics2D;
import java.io.IOException;
import java.net.URL;
import java.util.List;

public class SlideExporter implements Exporter {
	
	/**
	 * A positive userScale is used directly if it yields one page. Otherwise the fit ratio, the
	 * smaller of imageable height and width over content size, is capped at userScale or 2, and
	 * the scale becomes that cap, or 1 when the ratio is below 1. If that still gives several
	 * pages, the method bisects between the scale and the ratio until they differ by at most
	 * 0.001, keeping the last midpoint tried.
	 */
	private static void setAppropriateScale(StormPrinter printer, StormPageFormat pageFormat, double userScale) {
		
		double scale = userScale > 0d ? userScale : 2d;
		
		double vscale = pageFormat.getImageableHeight() / printer.getDimension().getHeight();
		double hscale = pageFormat.getImageableWidth() / printer.getDimension().getWidth();
		
		if (userScale > 0) {
			pageFormat.setScale(userScale);
			printer.setStormPageFormat(pageFormat);
			int pc = printer.getPageCount();
			if (pc == 1)
				return;		
		}
		
		double calcScale = hscale < vscale ? hscale : vscale;
		calcScale = calcScale < scale ? calcScale : scale;
		
		// With no user scale, hscale 0.8 and vscale 1.5 give calcScale 0.8 and scale 1; hscale 3
		// and vscale 4 give calcScale 2, and scale stays 2.
		scale = calcScale < 1d ? 1d : scale;
		
		pageFormat.setScale(scale);
		printer.setStormPageFormat(pageFormat);
		int pc = printer.getPageCount();
		
		if (pc > 1)	{
			double ulimit = scale;
			double llimit = calcScale;
			// Each midpoint that still produces more than one page becomes the new upper limit;
			// otherwise it becomes the new lower limit.
			while (ulimit - llimit > 0.001d) {
				scale = (ulimit + llimit) / 2d;
				pageFormat.setScale(scale);
				printer.setStormPageFormat(pageFormat);
				pc = printer.getPageCount();
				if (pc > 1)
					ulimit = scale;
				else
					llimit = scale;
			}
		}
		hscale = pageFormat.getImageableWidth() / printer.getDimension().getWidth();
		// Content still wider than the imageable width shrinks the scale by that ratio.
		if (hscale < 1d)
			scale = hscale * scale;	
		// Truncates to three decimals: 1.23456 becomes 1.234.
		scale = (int)(scale * 1000d);
		scale /= 1000d;
		pageFormat.setScale(scale);
		printer.setStormPageFormat(pageFormat);
	}


	public void export(Viewport[] viewports, DocumentProperties docProps, HeaderFooterContentProvider headerContentProvider, HeaderFooterContentProvider footerContentProvider, PageNoCallbackHandler pageCbh, URL baseUrl) throws DocumentExportException {
		export(viewports, docProps);
	}


	public void export(Viewport[] viewports, DocumentProperties docProps, DocumentSectionProperties docSectionProps, 
			HeaderFooterContentProvider headerContentProvider, HeaderFooterContentProvider footerContentProvider, 
			PageNoCallbackHandler pageCbh, URL baseUrl, List sectionList) throws DocumentExportException {
		throw new UnsupportedOperationException();
	}

	public void export(Viewport[] viewports, DocumentProperties docProps) throws DocumentExportException {		

		StormPageFormat stormPageFormat = docProps.getStormPageFormat();
		Graphics2D g = null;
		DocumentWriter writer = null;
		try {
			writer = docProps.getWriter();
			
			double scale = docProps.getScale();
			// Scale-to-fit is turned off so that the scale chosen by setAppropriateScale is the
			// one set on the format.
			stormPageFormat.setScaleToFitEnabled(false);
			stormPageFormat.setTextWrapping(true);
			stormPageFormat.setHtmlSmartPaging(false);
			
			// A single graphics serves every viewport, so all of them print onto the same target.
			g = writer.createGraphics((float)stormPageFormat.getPageWidth(), (float)stormPageFormat.getPageHeight(), docProps.getPageLayout().getMargin());
			
			for (int i = 0; i < viewports.length; i++) {					
				Pilot pilot = viewports[i].getPilot();
				
				if (pilot instanceof ThePilot) {
					continue;
				}
				
				StormPrinter stormPrinter = pilot.createPrinter();
				stormPrinter.setStormPageFormat(stormPageFormat);
				setAppropriateScale(stormPrinter, stormPageFormat, scale);

				try {
					stormPrinter.print(g);
				} catch (Exception e) {
					// A print failure surfaces as PresentationTag.PresentationException rather
					// than DocumentExportException.
					throw new PresentationTag.PresentationException(e);
				}
			}
		} catch (DocumentException e) {
			throw new DocumentExportException(e);
		} finally {
			// The graphics is disposed, the state its creation saved restored once, and the writer
			// closed even on failure. A close failure becomes DocumentExportException.
			if (g != null) {
				g.dispose();
				writer.saveState();
			}
			if (writer != null) 
				try {
					writer.close();
				} catch (IOException ioe) {
					throw new DocumentExportException(ioe);
				}
		}
				
	}
	
}
