/*
 * Loads server.xml into a DOM, keeps its first Connector element, and reads or changes that
 * element's attributes; store writes the whole document back to the same path. parse must run
 * before any other method, because the getters, setMaxThreads and store all use the fields it
 * fills. Every failure is reported as a JasperException that carries the path.
 */
package com.adobe.coldfusion.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jasper.JasperException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Reads and writes the HTTP connector settings (port, maxThreads) of the standalone server's
 * server.xml: the first Connector element of the file.
 */
public class ServerConfigParser {

    private final String path;
    private Document document;
    private Element connector;

    public ServerConfigParser(String path) {
        this.path = path;
    }

    public void parse() throws JasperException {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
            // item(0) gives null when the file has no Connector element. That case is checked
            // after the try, so its message is not wrapped as a parse failure.
            connector = (Element) document.getElementsByTagName("Connector").item(0);
        } catch (Exception e) {
            throw new JasperException(path, e);
        }
        if (connector == null) {
            throw new JasperException(path + ": no Connector");
        }
    }

    public int getPort() throws JasperException {
        return getInt("port");
    }

    public int getMaxThreads() throws JasperException {
        return getInt("maxThreads");
    }

    public void setMaxThreads(String maxThreads) {
        connector.setAttribute("maxThreads", maxThreads);
    }

    /**
     * Writes the document back to the file it was read from.
     */
    public void store() throws JasperException {
        try (OutputStream stream = new FileOutputStream(path)) {
            // The DOM Load and Save feature supplies a serializer that writes the in-memory tree,
            // including any attribute changed by setMaxThreads.
            DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
            LSSerializer serializer = ls.createLSSerializer();
            LSOutput out = ls.createLSOutput();
            out.setByteStream(stream);
            serializer.write(document, out);
        } catch (Exception e) {
            throw new JasperException(path, e);
        }
    }

    private int getInt(String attribute) throws JasperException {
        try {
            // trim lets a value such as " 8080 " pass. A missing or non-numeric attribute throws
            // NumberFormatException, which is rethrown naming the file and the attribute.
            return Integer.parseInt(connector.getAttribute(attribute).trim());
        } catch (NumberFormatException e) {
            throw new JasperException(path + ": Connector " + attribute, e);
        }
    }
}
