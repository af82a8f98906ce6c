/*
 * Builds the argument map for a remote component call and writes the call's return value back to
 * the HTTP response. GetArgumentCollection merges a serialized argumentCollection attribute with
 * URL and form parameters. printReturnValue picks a return format from the request or from the
 * method metadata, then serializes the result as WDDX, plain text or JSON. The WDDX helpers wrap
 * the serializer and deserializer for strings. The nested exceptions report a bad return or query
 * format, holding the offending value HTML-escaped.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.util.FastHashtable;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;
import coldfusion.xml.XmlNodeList;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.xml.sax.InputSource;

public class FilterUtils
{

  /**
   * Later puts overwrite earlier ones, so precedence runs argumentCollection, then URL, then form,
   * then URL again on POST, with cfcName last. For example, with a=1 in the URL and a=2 in a
   * POSTed form, a ends as 1.
   */
  public static Map GetArgumentCollection(FusionContext fc) throws Throwable {
    ServletRequest request = fc.request;

    String str = (String)fc.pageContext.findAttribute("argumentCollection");
    FastHashtable ht;
    if (str == null) {
      ht = new FastHashtable();
    } else {
      str = str.trim();
      // A leading brace selects JSON and anything else is parsed as a WDDX packet; either way the
      // result must be a FastHashtable or the cast fails.
      if (str.charAt(0) == '{')
        ht = (FastHashtable)JSONUtils.deserializeJSON(str);
      else {
        ht = (FastHashtable)WDDXDeserialize(str);
      }
    }

    // The control keys method, argumentCollection and returnFormat are dropped, compared
    // case-insensitively, so they never reach the method as arguments.
    UrlScope scope = (UrlScope)fc.hiddenScope.get("URL");
    if (scope != null) {
      Iterator i = scope.keys();
      while (i.hasNext()) {
        String key = (String)i.next();
        if ((!(key.equalsIgnoreCase("method"))) && 
          (!(key.equalsIgnoreCase("argumentCollection"))) && 
          (!(key.equalsIgnoreCase("returnFormat")))) ht.put(key, scope.get(key));
      }
    }

    // Only POST requests merge the form scope, and fieldNames is skipped there as well as the
    // control keys.
    if (fc.getRequest().getMethod().equalsIgnoreCase("post")) {
      Iterator i = fc.formScope.keys();
      String _key;
      while (i.hasNext()) {
        _key = (String)i.next();
        if ((!(_key.equalsIgnoreCase("method"))) && 
          (!(_key.equalsIgnoreCase("argumentCollection"))) && 
          (!(_key.equalsIgnoreCase("fieldNames"))) && 
          (!(_key.equalsIgnoreCase("returnFormat")))) ht.put(_key, fc.formScope.get(_key));
      }

      // URL values are copied a second time after the form scope, so a URL parameter wins over a
      // form field of the same name.
      Object urlScope = fc.hiddenScope.get("URL");
      if (urlScope instanceof UrlScope) {
        UrlScope url_scope = (UrlScope)urlScope;
        i = url_scope.keys();
        while (i.hasNext()) {
          _key = (String)i.next();
          if ((!(_key.equalsIgnoreCase("method"))) && 
            (!(_key.equalsIgnoreCase("argumentCollection"))) && 
            (!(_key.equalsIgnoreCase("fieldNames"))) && 
            (!(_key.equalsIgnoreCase("returnFormat")))) ht.put(_key, url_scope.get(_key));
        }
      }
    }
    // A cfcName request attribute overwrites any argument called name.
    String cfcName = (String)request.getAttribute("cfcName");
    if (cfcName != null) {
      ht.put("name", cfcName);
    }
    return ht;
  }

  public static String WDDXSerialize(Object o) throws Throwable {
    WddxSerializer serializer = new WddxSerializer();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializer.serialize(o, out);
    // The bytes are decoded as UTF-8.
    return out.toString("UTF8");
  }

  public static Object WDDXDeserialize(String wddxpacket) throws Throwable {
    WddxDeserializer deserializer = new WddxDeserializer();
    InputSource source = new InputSource(new StringReader(wddxpacket));
    return deserializer.deserialize(source);
  }

  public static void printReturnValue(Object ret, NeoPageContext pageContext, FusionContext fusionContext, TemplateProxy tp, String functionName, Map _meta)
    throws Throwable
  {
    // A null result writes nothing, leaving the response body empty.
    if (ret == null) {
      return;
    }
    PrintWriter out = fusionContext.response.getWriter();

    // Precedence is url.returnFormat, then form.returnFormat, then the returnFormat entry of the
    // method metadata; only a request-supplied value is passed through crossSiteProtectString.
    String returnFormat = (String)pageContext.findAttribute("url.returnFormat");
    String returnFormat_form = null;

    if (returnFormat == null) {
      returnFormat_form = (String)pageContext.findAttribute("form.returnFormat");
      returnFormat = returnFormat_form;
    }

    if (returnFormat != null) {
      returnFormat = ServiceFactory.getSecurityService().crossSiteProtectString(returnFormat);
    }
    else {
      returnFormat = _meta != null ? (String)_meta.get("returnFormat") : null;
    }
    returnFormat = returnFormat == null ? null : returnFormat.trim();
    // A missing format defaults to WDDX; an XmlNodeList is sent as its own text with a text/xml
    // content type instead of being wrapped in a packet.
    if ((returnFormat == null) || (returnFormat != null) && (returnFormat.equalsIgnoreCase("wddx"))) {
      if (ret instanceof XmlNodeList) {
        pageContext.getResponse().setContentType("text/xml");
        out.print(ret.toString());
      } else {
        out.print(coldfusion.filter.FilterUtils.WDDXSerialize(ret));
      }
    } else if (returnFormat.equalsIgnoreCase("plain"))
    {
      // Plain output accepts only strings, numbers, booleans, dates and XML node lists;
      // structures, arrays and any other values raise InvalidPlainReturnFormatTypeException.
      if ((ret instanceof String) || (ret instanceof Number) || (ret instanceof Boolean) || (ret instanceof Date) || (ret instanceof XmlNodeList))
      {
        out.print(ret);
      }
      else throw new InvalidPlainReturnFormatTypeException();
    } else if (returnFormat.equalsIgnoreCase("json")) {
      // queryFormat uses the same URL-then-form lookup; after trimming it must be column, row or
      // struct in any case, or InvalidQueryFormatException is thrown.
      String queryFormat = (String)pageContext.findAttribute("url.queryFormat");
      String queryFormat_form = null;

      if (queryFormat == null) {
        queryFormat_form = (String)pageContext.findAttribute("form.queryFormat");
        queryFormat = queryFormat_form;
      }

      String serializeQueryBy = null;
      if (queryFormat != null) {
        queryFormat = queryFormat.trim();
        if (queryFormat.equalsIgnoreCase("column")) {
          serializeQueryBy = "column";
        } else if (queryFormat.equalsIgnoreCase("row")) {
          serializeQueryBy = "row";
        } else if (queryFormat.equalsIgnoreCase("struct")) {
          serializeQueryBy = "struct";
        } else {
          throw new InvalidQueryFormatException(queryFormat);
        }

      }

      // With no queryFormat in the request, the application's serializeQueryFormat setting
      // applies, or row when no application scope is registered under the current application
      // name.
      if (serializeQueryBy == null) {
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
        serializeQueryBy = appScope == null ? "row" : appScope.getApplicationSettings().getSerializeQueryFormat();
      }

      String json = null;

      // Any non-null secureJSON metadata entry is cast to boolean and passed to the serializer;
      // otherwise a value JSONUtils already recognizes as JSON is written through checkForDouble
      // without being serialized again.
      Object sjObj = _meta != null ? _meta.get("secureJSON") : null;

      if (sjObj != null) {
        boolean isSecureJSON = Cast._boolean(sjObj);
        json = JSONUtils.serializeJSON(ret, serializeQueryBy, isSecureJSON);
      } else if (JSONUtils.isJSON(ret)) {
        json = checkForDouble(ret);
      } else {
        json = JSONUtils.serializeJSON(ret, serializeQueryBy);
      }

      out.print(json);
    } else {
      throw new InvalidReturnFormatException(returnFormat);
    }
  }

  /**
   * Only a Double combined with the system property json.numberasdouble set to true, in any case,
   * uses Double.toString, so 5 held as a Double prints as 5.0; every other value goes through
   * Cast._String.
   */
  private static String checkForDouble(Object ret)
  {
    boolean isNumber = ret instanceof Double;
    if ((isNumber) && (System.getProperty("json.numberasdouble", "false").equalsIgnoreCase("true"))) {
      return ret.toString();
    }
    return Cast._String(ret);
  }

  public static class InvalidPlainReturnFormatTypeException extends NeoException
  {
  }

  public static class InvalidReturnFormatException extends NeoException
  {
    public String returnFormat;

    public InvalidReturnFormatException(String returnFormat)
    {
      // The format comes from the request, so it is kept HTML-escaped rather than raw.
      this.returnFormat = CFPage.HTMLEditFormat(returnFormat);
    }
  }

  public static class InvalidQueryFormatException extends NeoException
  {
    public String queryFormat;

    public InvalidQueryFormatException(String queryFormat)
    {
      // Applies the same HTML escaping to the rejected query format.
      this.queryFormat = CFPage.HTMLEditFormat(queryFormat);
    }
  }
}
