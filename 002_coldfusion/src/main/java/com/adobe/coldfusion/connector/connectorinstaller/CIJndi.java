/*
 * Resolves the application server host once, at construction, and gives the installers its name,
 * its address and the AJP port of the instance. hostsEqual compares another host first by name and
 * then by resolved address. getConnectorPort reads server.xml under the instance root again on
 * every call.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The application server that a connector sends requests to: its host, looked up by name, and
 * the instance or cluster on it. The connector port is the AJP connector of the instance's
 * runtime/conf/server.xml (8012 when it names none).
 */
public class CIJndi {
    private final String host;
    private final InetAddress address;
    private final String servername;

    public CIJndi(String host, String servername) throws ConnectorInstallerException {
        this.host = host;
        this.servername = servername;
        try {
            // An unknown host makes the constructor throw, so every CIJndi holds a resolved
            // address.
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new ConnectorInstallerException(RB.getString(this, "CI.UnknownHost", host), e);
        }
    }

    public String getHost() {
        return host;
    }

    public String getHostName() {
        return address.getHostName();
    }

    public String getHostAddress() {
        return address.getHostAddress();
    }

    public String getServername() {
        return servername;
    }

    /**
     * True when other names the same machine as this host.
     */
    public boolean hostsEqual(String other) {
        if (other == null) {
            return false;
        }
        // The same spelling, ignoring case, matches without a lookup.
        if (other.equalsIgnoreCase(host)) {
            return true;
        }
        try {
            // A name that doesn't resolve counts as a different machine.
            return InetAddress.getByName(other).equals(address);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public int getConnectorPort() {
        File serverXml = new File(CIUtil.getInstanceRoot(), "runtime" + File.separator + "conf" + File.separator + "server.xml");
        if (serverXml.isFile()) {
            try {
                // The first Connector whose protocol starts with AJP gives the port: protocol
                // "AJP/1.3" with port 8020 returns 8020.
                NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
                        .getElementsByTagName("Connector");
                for (int i = 0; i < connectors.getLength(); i++) {
                    Element c = (Element) connectors.item(i);
                    if (c.getAttribute("protocol").startsWith("AJP")) {
                        return Integer.parseInt(c.getAttribute("port"));
                    }
                }
            } catch (Exception e) {
                // no readable AJP connector: the default port
            }
        }
        // Also the result when the port attribute isn't a number, or when the file is missing or
        // can't be parsed.
        return 8012;
    }
}
