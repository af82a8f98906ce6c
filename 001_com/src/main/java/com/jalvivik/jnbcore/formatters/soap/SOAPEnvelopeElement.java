/*
 * Checks that a parsed DOM document's root is a SOAP Envelope declaring the expected namespaces
 * and encoding style, then offers a few queries that delegate to that root element. The
 * constructor throws SOAPException when a check fails, so every instance that is created holds an
 * envelope that passed them.
 */
package com.jalvivik.jnbcore.formatters.soap;

import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class SOAPEnvelopeElement implements SOAPNamespaceConstants, DebugConstants, MessageKeys {

	// element that represents the SOAP Envelope
	private Element envelope;


	
	SOAPEnvelopeElement(Document document) throws SOAPException {

		// Check that the root element is an Envelope and that it declares
		// the expected namespaces and encoding style
		envelope = document.getDocumentElement();
		// The tag is compared as a literal qualified name, so the prefix must be exactly SOAP-ENV;
		// the same namespace under another prefix fails.
		if (!envelope.getTagName().equals("SOAP-ENV:Envelope")) { 
			throw new SOAPException(Messages.getString("SOAPENVELOPEELEMENT_CONSTRUCTOR_1"));
		}

		// Namespace declarations are read by their literal prefixed attribute names, so each one
		// must use exactly that prefix.
		String xsi = envelope.getAttribute("xmlns:xsi");
		String xsd = envelope.getAttribute("xmlns:xsd");
		String env = envelope.getAttribute("xmlns:SOAP-ENV");
		String enc = envelope.getAttribute("xmlns:SOAP-ENC");
		String encodingStyle = envelope.getAttribute("SOAP-ENV:encodingStyle");
		// the i2 namespace is read but its value is not checked
		envelope.getAttribute("xmlns:i2");

		// All five values must match exactly; any mismatch produces the same exception message.
		if (xsi == null || !xsi.equals("http://www.w3.org/2001/XMLSchema-instance") 
			|| xsd == null || !xsd.equals("http://www.w3.org/2001/XMLSchema")
			|| env == null || !env.equals("http://schemas.xmlsoap.org/soap/envelope/")
			|| enc == null || !enc.equals("http://schemas.xmlsoap.org/soap/encoding/") 
			|| encodingStyle == null || !encodingStyle.equals("http://schemas.xmlsoap.org/soap/encoding/")) {
				throw new SOAPException(Messages.getString("SOAPENVELOPEELEMENT_CONSTRUCTOR_2"));
		}
	}


	
	/**
	 * DOM searches all descendants of the envelope, not only its direct children.
	 */
	NodeList getElementsByTagName(String tagName) {
		return envelope.getElementsByTagName(tagName);
	}


	
	NodeList getChildNodes() {
		return envelope.getChildNodes();
	}


	
	String getNodeName() {
		return envelope.getNodeName();
	}


	
	/**
	 * DOM defines an element's node value as null, so this returns null.
	 */
	String getNodeValue() {
		return envelope.getNodeValue();
	}


	
	short getNodeType() {
		return envelope.getNodeType();
	}
}
