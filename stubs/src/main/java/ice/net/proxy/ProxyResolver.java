package ice.net.proxy;

import java.net.URL;

/**
 * Stand-in for the browser engine's proxy choice (the engine is outside code that no registry
 * serves): the proxy for a URL, or null to go direct.
 */
public interface ProxyResolver
{
    Proxy getProxy (URL url);
}
