/*
 * Resolves the four fixed XPath prefixes to the SOAP envelope and Exchange namespace URIs,
 * ignoring any context node.
 */
package coldfusion.exchange.webservice;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

/**
 * The prefixes of the XPaths Exchange2007Manager reads answers with: soap (the envelope), m (the
 * messages), t (the types) and e (the errors of Exchange Web Services).
 */
public class ResponseNSPrefixResolver implements PrefixResolver {

    public String getNamespaceForPrefix(String prefix) {
        if ("soap".equals(prefix)) {
            return "http://schemas.xmlsoap.org/soap/envelope/";
        } else if ("m".equals(prefix)) {
            return "http://schemas.microsoft.com/exchange/services/2006/messages";
        } else if ("t".equals(prefix)) {
            return "http://schemas.microsoft.com/exchange/services/2006/types";
        } else if ("e".equals(prefix)) {
            return "http://schemas.microsoft.com/exchange/services/2006/errors";
        }
        // Any other prefix, including an empty or null one, yields null, so a path that uses it
        // finds no namespace.
        return null;
    }

    public String getNamespaceForPrefix(String prefix, Node context) {
        return getNamespaceForPrefix(prefix);
    }

    public String getBaseIdentifier() {
        return null;
    }

    /**
     * False states that this resolver gives no namespace for an empty prefix, which matches
     * getNamespaceForPrefix returning null for one.
     */
    public boolean handlesNullPrefixes() {
        return false;
    }
}
