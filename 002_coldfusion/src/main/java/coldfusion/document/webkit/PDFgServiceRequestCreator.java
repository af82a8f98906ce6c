/*
 * Turns a DocumentSettingsWebkit into the XML text of a conversion request. It builds a convert
 * element with one child per setting, in a fixed order, and serializes it through a default
 * Transformer. A setting whose value is null is left out, so a request without an output file
 * simply has no outputfile element.
 */
package coldfusion.document.webkit;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The conversion request of a PDF generation service: the page to print and where its links
 * resolve, the page size and margins in inches (a margin of -1 is the service's own), the
 * orientation, and for a local service the file to write.
 */
public class PDFgServiceRequestCreator {

	public static String buildConvertPDFRequest(DocumentSettingsWebkit settings) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element convert = doc.createElement("convert");
			doc.appendChild(convert);
			HtmlToPdfPageLayout layout = settings.getPageLayout();
			HtmlToPdfMargin margin = layout.getMargin();
			add(convert, "pageurl", settings.getPageURL());
			add(convert, "baseurl", settings.getBaseURL());
			add(convert, "outputfile", settings.getOutputFile());
			// overwrite, the page size and the four margins always produce an element, since
			// String.valueOf never gives null here.
			add(convert, "overwrite", String.valueOf(settings.isOverwrite()));
			add(convert, "pagewidth", String.valueOf(layout.getPagewidth()));
			add(convert, "pageheight", String.valueOf(layout.getPageheight()));
			add(convert, "orientation", layout.getOrientation());
			add(convert, "margintop", String.valueOf(margin.getTop()));
			add(convert, "marginbottom", String.valueOf(margin.getBottom()));
			add(convert, "marginleft", String.valueOf(margin.getLeft()));
			add(convert, "marginright", String.valueOf(margin.getRight()));
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			// Any parser, DOM or transformer failure becomes a conversion exception that carries
			// only the original message.
			throw new PDFgErrorHandler.ServiceManagerConversionException(e.getMessage());
		}
	}

	private static void add(Element parent, String name, String value) {
		// A null value adds no element at all, rather than an empty one.
		if (value == null)
			return;
		Element e = parent.getOwnerDocument().createElement(name);
		e.setTextContent(value);
		parent.appendChild(e);
	}
}
