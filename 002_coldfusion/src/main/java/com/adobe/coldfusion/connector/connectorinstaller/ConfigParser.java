/*
 * Parses one instance or cluster list file at construction and turns its top-level entries into
 * maps keyed by name. Both lists come from entries, which differ only in the tag they collect. The
 * parsed document is kept, so either list can be read more than once.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the instance list (instances.xml: server elements) and the cluster list (cluster.xml:
 * cluster elements) of an install. Each entry becomes a map of its child elements' texts, keyed
 * by its name element; a cluster's servers element becomes the list "serverlist".
 */
public class ConfigParser {
    private final Document doc;

    public ConfigParser(String xmlPath) throws ConnectorInstallerException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE is rejected, so the parse fails and the constructor
            // throws.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(new File(xmlPath));
        } catch (Exception e) {
            throw new ConnectorInstallerException(xmlPath + ": " + e.getMessage(), e);
        }
    }

    public Map doServerList() {
        return entries("server");
    }

    public Map doClusterList() {
        return entries("cluster");
    }

    private Map entries(String tag) {
        // LinkedHashMap keeps the file's order, both for the entries and for the values inside
        // each one.
        Map result = new LinkedHashMap();
        NodeList list = doc.getDocumentElement().getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element entry = (Element) list.item(i);
            // Only direct children of the root count, so the server elements nested in a cluster's
            // servers list aren't taken as instances.
            if (entry.getParentNode() != doc.getDocumentElement()) {
                continue;
            }
            Map values = new LinkedHashMap();
            for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }
                if (n.getNodeName().equals("servers")) {
                    ArrayList servers = new ArrayList();
                    NodeList names = ((Element) n).getElementsByTagName("server");
                    for (int j = 0; j < names.getLength(); j++) {
                        servers.add(names.item(j).getTextContent().trim());
                    }
                    values.put("serverlist", servers);
                } else {
                    // When a child name repeats, the last one's text is kept.
                    values.put(n.getNodeName(), n.getTextContent().trim());
                }
            }
            // Entries with no name element are dropped, and of two entries with the same name the
            // later one is kept.
            if (values.get("name") != null) {
                result.put(values.get("name"), values);
            }
        }
        return result;
    }
}
