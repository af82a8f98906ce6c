package coldfusion.monitor.jetty.xml;

import coldfusion.runtime.ApplicationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Handler use to fetch and update jetty.xml
 */
public class JettyXmlHandler {
	
	/** The file object associated with the jetty.xml file of jetty */
	private File jettyFile;
	
	/** JettyXML Document */
	private Document doc;
	
	/** Instance to have singelton instance */
	private static JettyXmlHandler instance;
	
	/** Private constructor */
	private JettyXmlHandler(final File file)	{
		// The file is parsed at construction. If parsing throws, no instance is stored and the
		// next getInstance call tries again.
		jettyFile = file;
		loadXMLinDOM();
	}
	
	/**
	 * Returns the singleton instance of JettyXmlhandler
	 * @param file		the jetty xml file
	 * @return JettyXmlHandler instance 
	 */
	public static JettyXmlHandler getInstance(final File file) {
		// The first call's file wins. Later calls return the same instance whatever file they
		// pass.
		if(instance == null)  {
			instance = new JettyXmlHandler(file);
		}
		return instance;
	}
	
	/**
	 * Saves the configuration into jetty.xml file
	 */
	public void saveConfigurations() {
		serializeXml();
	}

	/**
	 * Updates the xml to with new port
	 * 
	 * @param port  	new port to be updated
	 */
	public void updatePort(final String port)	{
		// updatePort writes the file at once. saveConfigurations writes whatever the DOM currently
		// holds.
		setNewPortValue(port);
		serializeXml();
	}
	
	/**
	 * Loads the jetty XML file into the DOM
	 */
	private void loadXMLinDOM() throws JettyXMLException	{
		try	{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A null or nonexistent file is reported as a wrapped FileNotFoundException.
			if (jettyFile != null && jettyFile.exists())	{
				doc = builder.parse(jettyFile);
			}	else	{
				throw new JettyXMLException(new FileNotFoundException());
			}
		}	catch (ParserConfigurationException e)	{
			throw new JettyXMLException(e);
		}	catch (SAXException e)  {
			throw new JettyXMLException(e);
		}	catch (IOException e)  {
			throw new JettyXMLException(e);
		}
	}
	
	/**
	 * Gives the node having port value
	 * 
	 * @private
	 */
	private Node getPortValueNode()	{
		Element element;
		// "*" lists every element in document order. The first New element whose class ends with
		// "connector" (any case) and has a Set name="port" anywhere beneath it wins.
		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			element = (Element) list.item(i);
			if (element != null && element.getNodeName().equalsIgnoreCase("New"))	{
				String classValue = element.getAttribute("class");
				if (classValue != null && classValue.toLowerCase().endsWith("connector")) {
						NodeList childNodes = element.getElementsByTagName("Set");
						if (childNodes != null) {
							Element childElement;
							Node portValueNode;
							int len = childNodes.getLength();
							for (int j = 0; j < len; j++) {
								childElement = (Element) childNodes.item(j);
								if (childElement != null && 
												childElement.getAttribute("name").equalsIgnoreCase("port"))	{
										// The first child of Set is taken as the port node,
										// normally its text node.
										portValueNode = childElement.getFirstChild();
									return portValueNode;
								}
							}
						}
					}
				}
			}
		return null;
	}
	
	/**
	 * Returns the connector class String
	 */
	private String getConnectorClassString()	{
		Element element;
		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			element = (Element) list.item(i);
			// This takes the first connector element whether or not it holds a port Set.
			if (element != null && element.getNodeName().equalsIgnoreCase("New"))	{
				String classValue = element.getAttribute("class");
				if (classValue != null && classValue.toLowerCase().endsWith("connector")) {
						return classValue.toLowerCase();
				}
			}
		}
		return null;
	}

	
	
	/**
	 * Gets the port value from the XML
	 * @return port value from xml
	 */
	public String getPortValue()	{
		Node portValueNode = getPortValueNode();
		if (portValueNode != null)  {
			return portValueNode.getTextContent();
		} else {
			// A document with no connector port Set fails with a wrapped NullPointerException.
			throw new JettyXMLException(new NullPointerException());
		}
	}
	
	/**
	 * Returns the protocol that jetty will be using for accepting connection from the client
	 * @return String as the protocol
	 */
	public String getProtocol()	{
		String protocol = "http";
		String connectorClass = getConnectorClassString();
		// The class name is already lowercased. For example "...SslSocketConnector" gives https.
		if (connectorClass != null && connectorClass.contains("ssl"))  {
			protocol = "https";
		}
		return protocol;
	}
	

	/**
	 * Sets the new value of port in the XML
	 * 
	 * @private
	 * @param newPortValue	the new port value
	 */
	private void setNewPortValue(final String newPortValue)	{
		Node portValueNode = getPortValueNode();
		if (portValueNode != null)  {
			// setTextContent replaces all text under the node. The change is in memory only until
			// serializeXml runs.
			portValueNode.setTextContent(newPortValue);
		} else {
			throw new JettyXMLException(new NullPointerException());
		}
	}
	
	/**
	 * Serializes the XML that has been updated in the dom
	 * depending on the security manager
	 */
	private void serializeXml()	{
		// With a security manager installed, doPrivileged checks the file write against this
		// class's permissions instead of those of every caller on the stack.
		if (System.getSecurityManager() == null)  {
			_serializeXml();
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                	_serializeXml();
                    return null;
                }
            });
		}
	}
	
	/**
	 * Transforms the content of the DOM into jetty.xml, and saves.
	 */
	private void _serializeXml() throws JettyXMLException	{
		try	{
			TransformerFactory tranFactory = TransformerFactory.newInstance();
			Transformer aTransformer = tranFactory.newTransformer();
			Source src = new DOMSource(doc);
			if (jettyFile != null && jettyFile.exists())	{
				// Opening the stream truncates jetty.xml at once. If the transform then fails, the
				// file is left incomplete.
				FileOutputStream outStream = new FileOutputStream(jettyFile);
				try {
					Result dest = new StreamResult(outStream);
					// The DOCTYPE system id is carried over so the written file keeps its DOCTYPE.
					// A parsed file without one is written without one.
					if (doc.getDoctype() != null) {
						aTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype().getSystemId());
					}
					aTransformer.transform(src, dest);
				} finally {
					try {
						outStream.close();
					} catch (IOException e) {}
				}
			}	else	{
				throw new JettyXMLException(new FileNotFoundException());
			}	
		}	catch(TransformerConfigurationException e) {
			throw new JettyXMLException(e);
		}	catch(FileNotFoundException e)  {
			throw new JettyXMLException(e);
		}	catch(TransformerException e)  {
			throw new JettyXMLException(e);
		}
	}
	
	/**
	 * Exception thrown when reading or writing the jetty xml fails
	 */
	public class JettyXMLException extends ApplicationException {

		private static final long serialVersionUID = 1L;

		/**
		 * Default constructor
		 */
		public JettyXMLException() {
			super();
		}

		/**
		 * constructor with throwable
		 * 
		 * @param e	Throwable as the exception that has been thrown
		 */
		public JettyXMLException(final Throwable e) {
			super(e);
		}
	}
}
