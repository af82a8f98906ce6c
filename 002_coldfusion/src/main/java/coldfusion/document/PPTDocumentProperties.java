/*
 * Describes a PowerPoint output target that either creates its own slide show or holds one
 * supplied with a title and a color. setupPageFormat converts the layout's page size and margins
 * into point units. getWriter builds one PowerPointWriter lazily and returns that same writer on
 * later calls. When an output stream was given, that writer's close writes the slide show to the
 * stream.
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.DocumentException;

import ice.storm.print.StormPageFormat;
import ice.util.unit.PointUnit;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;

public class PPTDocumentProperties extends DocumentProperties{

	private PowerPointWriter writer;
	private HSLFGroupShape group;
	private HSLFSlideShow ppt;
	private String title;
	private Color color;
	private OutputStream out;

	/** A slide show of its own, written to out when the writer closes. */
	public PPTDocumentProperties(DocumentPageLayout pageLayout,OutputStream out,boolean attributeflag)
	{
		super(pageLayout);
		this.ppt = new HSLFSlideShow();
		this.out = out;
	}

	/**
	 * Here out stays null, so getWriter builds a plain writer that does not write to a stream of
	 * its own.
	 */
	public PPTDocumentProperties(DocumentPageLayout pageLayout, HSLFSlideShow ppt,String title,Color color) {
		super(pageLayout);
		this.ppt = ppt;
		this.title = title;
		this.color = color;
	}

	protected void setupPageFormat() {
		pageFormat = new StormPageFormat();
		pageFormat.setPageSize(new PointUnit(pageLayout.getPagewidth()), new PointUnit(pageLayout.getPageheight()));
		DocumentMargin margin = pageLayout.getMargin();
		// margin sides: 1 top, 3 bottom, 2 left, 4 right
		pageFormat.setMargin(new PointUnit(margin.getTop()), 1);
		pageFormat.setMargin(new PointUnit(margin.getBottom()), 3);
		pageFormat.setMargin(new PointUnit(margin.getLeft()), 2);
		pageFormat.setMargin(new PointUnit(margin.getRight()), 4);
	}

	public String getFormat() {
		return "ppt";
	}

	/**
	 * Synchronized so that two threads calling at once cannot each create a separate writer.
	 */
	public synchronized DocumentWriter getWriter() throws DocumentException {
		if (writer == null) {
			writer = out == null ? new PowerPointWriter(ppt,title) : new PowerPointWriter(ppt,title) {
				public void close() throws IOException {
					ppt.write(out);
				}
			};
		}
		return writer;
	}
}
