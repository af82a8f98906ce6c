/*
 * Converts values received over AMF into ColdFusion runtime values. The generic translate(Object)
 * dispatches on runtime type and recurses, so nested arrays, lists, maps and typed objects are
 * converted depth-first. Nulls found inside arrays, structs and change objects become
 * ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL. Typed ASObjects become component instances whose
 * properties are set one by one, with the FusionContext remoting flag cleared during the work and
 * restored afterwards. The current RemotingContext decides struct key casing and whether typed
 * objects stay plain structs.
 */
package coldfusion.flash.messaging.io.amf.Translator;

import coldfusion.filter.FusionContext;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.xml.XmlNodeList;

import flex.data.adapters.ChangeObjectImpl;
import flex.messaging.io.ArrayCollection;
import flex.messaging.io.UnknownTypeException;
import flex.messaging.io.amf.ASObject;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class CFASDeserializer extends CFTranslator {
  public Object translate(Object suppliedObject) {

    if (suppliedObject == null)
      return suppliedObject;
    // ASObject is tested before Map so that typed objects reach the component path instead of
    // always becoming plain structs.
    if (suppliedObject instanceof ASObject)
      return translate((ASObject) suppliedObject);
    else if (suppliedObject instanceof CFCInvokeContext)
      return ((CFCInvokeContext) suppliedObject).template;
    else if (suppliedObject instanceof coldfusion.runtime.TemplateProxy)
      return suppliedObject;
    else if (suppliedObject instanceof Object[])
      return translate((Object[]) suppliedObject);
    else if (suppliedObject instanceof ArrayCollection)
      return translate(((ArrayCollection) suppliedObject).getSource());
    else if (suppliedObject instanceof List)
      return translate(((List) suppliedObject).toArray());
    else if (suppliedObject instanceof Map)
      return translate((Map) suppliedObject);
    else if (suppliedObject instanceof Document)
      return translate((Document) suppliedObject);
    else if (suppliedObject instanceof ChangeObjectImpl)
      return (translate((ChangeObjectImpl) suppliedObject));
    else if (suppliedObject instanceof java.util.Date)
      return Cast._Date(DateFormat.getDateTimeInstance(
          DateFormat.LONG, DateFormat.LONG).format(suppliedObject));
    // Strings, numbers, booleans and any other unmatched type pass through unchanged.
    return suppliedObject;
  }

  /**
   * Builds a new Array rather than changing the input, translating each element recursively and
   * keeping the element order.
   */
  Array translate(Object[] suppliedObject) {
    Array newArray = new Array();
    for (int i = 0; i < suppliedObject.length; i++) {
      Object value = translate(suppliedObject[i]);
      value = (value == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL
          : value;
      newArray.add(value);
    }
    return newArray;
  }

  Object translate(Map suppliedObject) {
    Struct m = new Struct();
    // The type name is stored before the properties are copied, so a property literally named
    // __type__ would overwrite it.
    if (suppliedObject instanceof ASObject) {
      String type = ((ASObject) suppliedObject).getType();
      if (type != null)
        m.put("__type__", type);
    }
    Iterator itr = suppliedObject.keySet().iterator();
    RemotingContext rContext = RemotingContext.getCurrent();
    while (itr.hasNext()) {
      Object key = itr.next();

      // With lowercasing on, keys that differ only in case collapse: "Name" and "name" both map to
      // "name", and whichever the iterator returns last wins.
      String lkey = rContext.isLcaseSTRUCT() ? key.toString().toLowerCase()
          : key.toString();
      Object value = translate(suppliedObject.get(key));

      value = (value == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL
          : value;

      m.put(lkey, value);
    }
    return m;
  }

  Object translate(ASObject suppliedObject) {
    RemotingContext rContext = RemotingContext.getCurrent();
    // A plain struct is used when the object has no type, when useStructs is set, or when the type
    // name starts with ">".
    if ((suppliedObject.getType() == null) || (rContext.isUseStructs())
        || (suppliedObject.getType().startsWith(">")))
      return translate((Map) suppliedObject);
    boolean isRemoting = false;
    Invokable template = null;
    FusionContext fusionContext = FusionContext.getCurrent();
    try {
      // The previous flag is saved so that the finally block can restore it even when resolution
      // or property setting fails.
      isRemoting = fusionContext.isRemoting();
      fusionContext.setIsRemoting(false);
      try {
        // Mapping mode resolves the dotted type name through the component proxy factory;
        // otherwise the name is turned into a web path, mapped to a real file path and resolved
        // from that file.
        if (fusionContext.getUseMappings()) {
          template = coldfusion.cfc.ComponentProxyFactory.getProxy(
              suppliedObject.getType(), fusionContext.pageContext, null, null);
        } else {
          String calledPage = CFCInvokeFilter
              .convertComponentAddress(suppliedObject.getType());
          calledPage = fusionContext.getServlet().getServletConfig()
              .getServletContext().getRealPath(calledPage);
          java.io.File cfcFile = new java.io.File(calledPage);
          template = TemplateProxyFactory.resolveName(null,
              fusionContext.pageContext, cfcFile, suppliedObject.getType(),
              true, null);
        }
      } catch (Throwable th) {
        // Any failure while resolving, including a missing file, is reported as a missing template
        // named after the type.
        throw new CfJspPage.NoSuchTemplateException(suppliedObject.getType());
      }

      Iterator asItr = suppliedObject.keySet().iterator();
      while (asItr.hasNext()) {
        String key = asItr.next().toString();
        // Property values are translated first, so nested typed objects become components and
        // nulls stay null here instead of becoming the placeholder.
        Object value = translate(suppliedObject.get(key));
        ColdFusionPropertyProxy.setValueinCFC((TemplateProxy) template, key,
            value);
      }
    } catch (NeoException nex) {
      throw nex;
    } catch (Throwable e) {
      throw new UnknownTypeException();
    } finally {
      fusionContext.setIsRemoting(isRemoting);
    }
    return template;
  }

  XmlNodeList translate(Document suppliedObject) {
    return (new XmlNodeList(suppliedObject, true));
  }

  /**
   * Mutates the change object in place: the previous, new and server versions are each translated,
   * nulls are replaced, and the same instance is returned.
   */
  ChangeObjectImpl translate(ChangeObjectImpl co) {
    Object prevVersion = translate(co.getPreviousVersion());
    prevVersion = (prevVersion == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL
        : prevVersion;
    co.setPreviousVersion(prevVersion);
    Object newVersion = translate(co.getNewVersion());
    newVersion = (newVersion == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL
        : newVersion;
    co.setNewVersion(newVersion);
    Object serverVersion = translate(co.getServerVersion());
    serverVersion = (serverVersion == null) ? ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL
        : serverVersion;
    co.setServerVersion(serverVersion);
    return co;
  }
}
