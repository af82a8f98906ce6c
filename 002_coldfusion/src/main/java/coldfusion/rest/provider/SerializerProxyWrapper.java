/*
 * Calls the serializer component named in CustomSerializer, through its proxy, by method name in
 * the current page context. It exposes the component's canSerialize, serialize, canDeserialize and
 * deserialize functions. Media types containing "xml" or "json" in any case are reduced to "XML"
 * or "JSON" before being passed on. XML is tested first, so a type containing both names counts as
 * XML. The can-methods pass unmatched types through unchanged and convert the reply with
 * Cast._boolean.
 */
package coldfusion.rest.provider;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;

import java.util.regex.Pattern;

public class SerializerProxyWrapper {
	private static final String JSON = "JSON";
	private static final String XML = "XML";
    private static final String CAN_SERIALIZE = "canSerialize";
    private static final String SERIALIZE_DATA = "serialize";
    private static final String CAN_DESERIALIZE = "canDeserialize";
    private static final String DESERIALIZE_DATA = "deserialize";
    private final TemplateProxy proxy;
    /**
     * The leading and trailing (.)* let the name match anywhere, so "application/vnd.api+json"
     * becomes JSON.
     */
    private static final Pattern XMLRegex = Pattern.compile("(.)*[Xx][Mm][Ll](.)*");
    private static final Pattern JSONRegex = Pattern.compile("(.)*[Jj][Ss][Oo][Nn](.)*");

    public SerializerProxyWrapper(TemplateProxy proxy) throws Throwable {
        this.proxy = proxy;
    }

    /**
     * The component's return value is cast to String, so it must return text.
     */
    public String serialize(Object obj, String acceptType) throws Throwable {
        if(XMLRegex.matcher(acceptType).matches()) {
            acceptType=XML;
        }
        else if(JSONRegex.matcher(acceptType).matches()) {
            acceptType=JSON;
        }
        Object[] args = {obj, acceptType};
        Object invoke = proxy.invoke(SERIALIZE_DATA, args, FusionContext.getCurrent().pageContext);
        return (String) invoke;
    }

    /**
     * The requested type name is sent as a third argument only when non-null; CFObjectProvider
     * always supplies one.
     */
    public Object deserialize(String strToBeDeserialized, String mimeType, String returnType) throws Throwable {
        if(XMLRegex.matcher(mimeType).matches()) {
            mimeType=XML;
        }
        else if(JSONRegex.matcher(mimeType).matches()) {
            mimeType=JSON;
        }
        Object[] args;
        if (returnType == null) {
            args = new Object[]{strToBeDeserialized, mimeType};
        } else {
            args = new Object[]{strToBeDeserialized, mimeType, returnType};
        }
        return proxy.invoke(DESERIALIZE_DATA, args, FusionContext.getCurrent().pageContext);
    }

    public boolean canSerialize(String mediaType) throws Throwable{
        Object[] args=new Object[0];
        if(XMLRegex.matcher(mediaType).matches()) {
            args = new Object[]{XML};
        }
        else if(JSONRegex.matcher(mediaType).matches()) {
            args = new Object[]{JSON};
        }
        else {
            args = new Object[]{mediaType};
        }
        return Cast._boolean(proxy.invoke(CAN_SERIALIZE, args, FusionContext.getCurrent().pageContext));
    }

    public boolean canDeSerialize(String mediaType) throws Throwable{
        Object[] args=new Object[0];
        if(XMLRegex.matcher(mediaType).matches()) {
            args = new Object[]{XML};
        }
        else if(JSONRegex.matcher(mediaType).matches()) {
            args = new Object[]{JSON};
        }
        else {
            args = new Object[]{mediaType};
        }
        return Cast._boolean(proxy.invoke(CAN_DESERIALIZE, args, FusionContext.getCurrent().pageContext));
    }


}
