/*
 * Wraps the first element child of a SOAP body as a remote method call. The constructor finds that
 * element and checks its namespace, and getCalledMethod returns its local name. getArguments
 * deserializes each element child of the call into a table keyed by tag name, then normalizes
 * selected entries: "args" or "val" is converted using "signature", "objID" becomes a Long, and
 * "isJavaBean" becomes a Boolean. getArg returns message values only after getArguments has run;
 * setArg edits the same table.
 */
package com.jalvivik.jnbcore.formatters.soap;

import com.jalvivik.jnbcore.ArgConverter;
import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.CallbackException;
import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.InternalException;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SOAPCallElement implements SOAPNamespaceConstants, CallArgs, DebugConstants, MessageKeys {

	// the element that represents the remote method call 
	Element calledElement;
	// table that associates argument names with values
	Hashtable argTable;
	// the deserializer that is used to deserialize arguments
	SOAPDeserializer deserializer;


	SOAPCallElement(Document document, SOAPBodyElement bodyEl) throws SOAPException {
		calledElement = null;
		argTable = new Hashtable();
		deserializer = new SOAPDeserializer(document, bodyEl);

		// Only the first element child is used; text or comment nodes before it are skipped, and
		// any later sibling elements are ignored.
		Node child = bodyEl.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				calledElement = (Element) child;
				break;
			}
			child = child.getNextSibling();
		}

		if (calledElement == null) {
			throw new SOAPException(Messages.getString("SOAPCALLELEMENT_CONSTRUCTOR_2"));
		}

		String expectedNS = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDispatcher/JNBShare";
		String expectedNS1dot1 = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.JNBDispatcher/JNBShare";
		String ns = calledElement.getNamespaceURI();
		// Either of the two fixed namespace URIs is accepted; any other namespace rejects the
		// call.
		if (!ns.equals(expectedNS) && !ns.equals(expectedNS1dot1))
			throw new SOAPException(Messages.getString("SOAPCALLELEMENT_CONSTRUCTOR_1"));

	}


	
	String getCalledMethod() {
		return calledElement.getLocalName();
	}


	
	void getArguments(Hashtable idTable) throws SOAPException, InternalException, CallbackException {
		
		Node child = calledElement.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// The same idTable is passed to the deserializer for every argument element.
				Object argument = deserializer.deserialize((Element) child, idTable);
				// Entries are keyed by tag name, so a repeated tag overwrites the earlier value,
				// or removes it when the new value deserializes to null.
				if (argument == null) argTable.remove(((Element) child).getTagName());
				else argTable.put(((Element) child).getTagName(), argument);
			}
			child = child.getNextSibling();
		}

		// convert the args value into an object array
		Object[] args = (Object[]) getArg("args"); 

		// When "args" is present, "val" is never converted; "signature" is read as an Object[] for
		// "args" but as a String for "val".
		if (args != null) { 
			Object[] argsArray = ArgConverter.convertArgs((Object[]) getArg("signature"), args); 
			argTable.put("args", argsArray);
		} else { 
			Object argsElement = getArg("val");
			if (argsElement != null) { 
				Object arg = ArgConverter.convertOneArg((String) getArg("signature"), argsElement);
				argTable.put("val", arg);
			}
		}

		Object objID = getArg("objID");
		// For example, the string "42" is stored as Long 42; values that are not strings are
		// stored unchanged.
		if (objID != null && objID instanceof String) { 
			// uses the string value to make a new Long
			objID = new Long((String) objID);
		}

		if (objID != null) argTable.put("objID", objID);

		String isJavaBeanStr = null;
		Object isJavaBeanObj = getArg("isJavaBean");
		if (isJavaBeanObj != null) isJavaBeanStr = isJavaBeanObj.toString(); 

		if (isJavaBeanStr != null) {
			// The match ignores case, so "TRUE" gives true, while any other text such as "yes"
			// gives false.
			if (isJavaBeanStr.equalsIgnoreCase("true")) 
				argTable.put("isJavaBean", new Boolean(true));
			else argTable.put("isJavaBean", new Boolean(false));
		}
	}


	
	public Object getArg(String key) {
		return argTable.get(key);
	}

	public void setArg(String key, Object value) {
		// A null value deletes the key because a Hashtable cannot hold null values.
		if (value == null) argTable.remove(key);
		else argTable.put(key, value);
	}
}
