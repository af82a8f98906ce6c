/*
 * Finds the SOAP body of an envelope and gives access to its content. The constructor requires
 * exactly one SOAP-ENV:Body element, matched by that prefixed name, and gives distinct errors for
 * none and for several.
 */
package com.jalvivik.jnbcore.formatters.soap;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The one SOAP-ENV:Body of a checked envelope.
 */
final class SOAPBodyElement implements MessageKeys {

	private Element body;

	SOAPBodyElement(SOAPEnvelopeElement envelope) throws SOAPException {
		NodeList bodies = envelope.getElementsByTagName("SOAP-ENV:Body");
		if (bodies.getLength() == 0)
			throw new SOAPException(Messages.getString("SOAPBODYELEMENT_CONSTRUCTOR_1"));
		if (bodies.getLength() > 1)
			throw new SOAPException(Messages.getString("SOAPBODYELEMENT_CONSTRUCTOR_2"));
		body = (Element) bodies.item(0);
	}

	Node getFirstChild() {
		return body.getFirstChild();
	}

	// the first element child
	Element getFirstNonTextChild() {
		// Text, comments and other non-element nodes, such as whitespace before the payload, are
		// skipped; an empty body yields null.
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		}
		return null;
	}
}
