/*
 * Parses XML files into DOM documents through JAXP and writes documents back out through the
 * Xerces serializer. createDefaultFormat supplies the indented UTF-8 format that callers usually
 * pass to saveDocument.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;

/**
 * Reading and writing XML files as DOM documents.
 */
public class XmlUtils {

    /** Indented UTF-8 output. */
    public static OutputFormat createDefaultFormat() {
        // The arguments are the output method, the encoding and the indenting flag; setIndent then
        // sets four spaces per level.
        OutputFormat format = new OutputFormat("xml", "UTF-8", true);
        format.setIndent(4);
        return format;
    }

    public static void saveDocument(Document document, OutputFormat format, OutputStream out) throws IOException {
        // The caller owns the stream: it is written to but not closed here.
        new XMLSerializer(out, format).serialize(document);
    }

    /** Parses the file; the resolver supplies the DTDs it names, and validate checks it against them. */
    public static Document getDocument(File file, EntityResolver resolver, boolean validate) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Validation checks the document against the DTD it declares. The factory is created fresh
        // on every call, so no settings carry over between parses.
        factory.setValidating(validate);
        DocumentBuilder builder = factory.newDocumentBuilder();
        if (resolver != null) {
            builder.setEntityResolver(resolver);
        }
        // Parse and I/O failures propagate to the caller through the broad throws clause.
        return builder.parse(file);
    }
}
