/*
 * Holds the state of one component call as it passes through the CFC invocation filters. It has
 * public fields set by the caller and the filters, plus a method-call map that each setMethod
 * replaces whole.
 */
package coldfusion.flash.filter;

import coldfusion.flash.messaging.io.amf.Translator.CFASDeserializer;
import coldfusion.flash.messaging.io.amf.Translator.CFTranslator;
import coldfusion.runtime.TemplateProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * One component call through the CFC invocation filter chain: which component, how to resolve
 * it, the credentials and switches of the call, the method call map ("method", "args" or
 * "mapArgs", and "returnValue" once invoked) and the debug data collected for it.
 */
public class CFCInvokeContext {
    /** Dotted component name, or a file path when doNotResolvePath is set. */
    public String cfc;
    /** Name the component is looked up under through the mappings. */
    public String cfcAlias;
    /** The resolved component, kept for later calls on the same context. */
    public TemplateProxy template;
    public String username;
    public String password;
    public boolean remoteAccess = true;
    public boolean useMappings;
    public boolean enableDebug;
    public boolean enableMonitoring = true;
    public boolean doNotResolvePath;
    public String clientId;
    public Object debugData;
    public CFASDeserializer inSerializer;
    public CFTranslator outSerializer;

    private Map methodCall = new HashMap();

    /** Positional arguments. */
    public void setMethod(String method, Object[] args) {
        // A new map is made each time, so no earlier "mapArgs" or "returnValue" survives; a null
        // args is stored as an empty array.
        methodCall = new HashMap();
        methodCall.put("method", method);
        methodCall.put("args", args == null ? new Object[0] : args);
    }

    /** Named arguments. */
    public void setMethod(String method, Map args) {
        methodCall = new HashMap();
        methodCall.put("method", method);
        // Unlike the positional form, a null map is stored as given.
        methodCall.put("mapArgs", args);
    }

    public Map getMethod() {
        // Returns the live map, not a copy, so entries a caller puts there, such as "returnValue",
        // are seen by later readers.
        return methodCall;
    }
}
