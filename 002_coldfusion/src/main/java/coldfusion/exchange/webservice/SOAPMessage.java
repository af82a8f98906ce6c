/*
 * Collects body elements and renders them inside a SOAP 1.1 envelope when toString is called;
 * elements appear in the order they were added.
 */
package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP 1.1 request to Exchange Web Services as text: the envelope whose body holds the message
 * elements, in the encoding given (UTF-8 for null).
 */
public class SOAPMessage {

    private final String encoding;
    private final List<XMLElement> elements = new ArrayList<XMLElement>();

    public SOAPMessage(String encoding) {
        // Null falls back to "utf-8". The name only goes into the XML declaration, so the caller
        // must still encode the text to match it.
        this.encoding = encoding != null ? encoding : "utf-8";
    }

    public void addMessageElement(XMLElement element) {
        elements.add(element);
    }

    public String toString() {
        StringBuilder buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>")
                .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        for (XMLElement element : elements) {
            buf.append(element);
        }
        return buf.append("</soap:Body></soap:Envelope>").toString();
    }
}
