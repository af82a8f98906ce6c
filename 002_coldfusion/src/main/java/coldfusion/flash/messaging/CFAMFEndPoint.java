/*
 * Runs AMF remoting requests with ColdFusion settings. initialize reads the endpoint's
 * "coldfusion" config block into a flat map. For each request, service copies that map onto a new
 * RemotingContext, publishes it on the thread, sets up a FusionContext, delegates to the
 * superclass, and always undoes both in release. The static helpers are also called by the
 * streaming endpoint and by the HTTP, RTMP and RTMPT handlers in this package, so changing them
 * changes every one of those paths.
 */
package coldfusion.flash.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.orm.ORMUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.sql.DataSrcImpl;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RuntimeWrapper;

import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.AMFEndpoint;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.amf.ASObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  AMF end point used for ColdFusion's remoting. 
 *  Adds the notion of arrays being returned as ArrayCollections to the super class.
 *
 */
public class CFAMFEndPoint extends AMFEndpoint
{
  /**
   * XML nodes for Adobe ColdFusion specific properties
   */
  public static final String COLDFUSION = "coldfusion";
  public static final String ACCESS     = "access";
  /**
   * A key in the parsed property map rather than an XML node; it is only ever stored with the
   * value false, when the method access level is "public".
   */
  public static final String REMOTEACCESS = "RemoteAccess";
  public static final String PROPERTY_CASE = "property-case";
  public static final String USE_MAPPINGS = "use-mappings";
  public static final String METHOD_ACCESS_LEVEL = "method-access-level";
  public static final String METHOD_ACCESS_LEVEL_REMOTE = "remote";
  public static final String METHOD_ACCESS_LEVEL_PUBLIC = "public";
  public static final boolean USE_MAPPINGS_DEFAULT = true;
  public static final boolean METHOD_ACCESS_DEFAULT = true;
  public static final String  USE_GETSET = "use-accessors";
  public static final String  USE_STRUCTS = "use-structs";   
  public static final String  FORCE_CFC_LOWERCASE = "force-cfc-lowercase";   
  public static final String  FORCE_QUERY_LOWERCASE = "force-query-lowercase";
  public static final String  FORCE_STRUCT_LOWERCASE = "force-struct-lowercase";
  public static final String  SERIALIZE_ARRAY_TO_ARRAYCOLLECTION = "serialize-array-to-arraycollection";
  public static final String  PROXY_LOAD_METHOD = "proxy-load-method";
  public static final String  PROXY_LOAD_METHOD_DEFAULT = "loadProxy";

  /**
   * Written once by initialize and then only read by each service call; it stays null until
   * initialize runs, and initializeRemotingContext tolerates that.
   */
  private Map cfProperties;
  
  public CFAMFEndPoint(boolean enableManagement)
  {
    super(enableManagement);
  }
  
  public CFAMFEndPoint()
  {
    this(false);
  }
  /**
   *  Initialize the endpoint with its properties.
   *
   * @param id the id of the endpoint, arbitrary
   * @param properties the properties describing this endpoint specified in
   *        the services-config.xml file.
   */
  public void initialize(String id, ConfigMap properties)
  {
      // Proxies are registered and the ColdFusion properties parsed before the superclass
      // initializes, so both are ready before the endpoint can take requests.
      registerPropertyProxies();
      cfProperties = readCFProperties(properties);
      super.initialize(id, properties);
  }
  
  //Register our own out of the box property proxies with the default registry 
  //that will be used at serilization time.
  public static void registerPropertyProxies()
  {
      // The registry is global and keyed by class, so every serializer sees these mappings, and
      // each of the four types gets its own proxy instance.
      PropertyProxyRegistry.getRegistry().register(ASObject.class, new ColdFusionPropertyProxy());
      PropertyProxyRegistry.getRegistry().register(TemplateProxy.class, new ColdFusionPropertyProxy());
      PropertyProxyRegistry.getRegistry().register(Struct.class, new ColdFusionPropertyProxy());
      PropertyProxyRegistry.getRegistry().register(CaseInsensitiveMap.class, new ColdFusionPropertyProxy());
  }
  //Read all the AMF end point specific properties that will be passed on to the ColdFusionPropertyProxy
  //on a per request basis.
  public static Map readCFProperties(ConfigMap properties)
  {
      // A missing "coldfusion" block leaves the result empty, so no RemotingContext setter is
      // called later and its own defaults apply.
      ConfigMap cfProperties = properties.getPropertyAsMap(COLDFUSION, null);
      Map mProperties = new HashMap();
      if (cfProperties != null)
      {
          ConfigMap accessProperties = cfProperties.getPropertyAsMap(ACCESS,null);
          if (accessProperties != null)
          {
            Object useMappings = accessProperties.getProperty(USE_MAPPINGS);
            if(useMappings !=null)
              mProperties.put(USE_MAPPINGS, Boolean.valueOf(useMappings.toString()));
            
            String accessLevel = accessProperties.getPropertyAsString(METHOD_ACCESS_LEVEL, null);
    
            // Only "public", in any case, records a value; "remote" or anything else leaves
            // REMOTEACCESS absent, and the context keeps its default.
            if ( accessLevel != null && accessLevel.equalsIgnoreCase(METHOD_ACCESS_LEVEL_PUBLIC) )
              mProperties.put(REMOTEACCESS, Boolean.valueOf(false));
          }
    
          //Set the property casing for cfcs, queries and structs.
          ConfigMap caseProp = cfProperties.getPropertyAsMap(PROPERTY_CASE, null);
          if (caseProp != null)
          {
              String caseValue = caseProp.getProperty(FORCE_CFC_LOWERCASE);
              if(caseValue!=null)
                mProperties.put(FORCE_CFC_LOWERCASE, Boolean.valueOf(caseValue.toString()));

              caseValue = caseProp.getProperty(FORCE_QUERY_LOWERCASE);
              if(caseValue!=null)
                mProperties.put(FORCE_QUERY_LOWERCASE, Boolean.valueOf(caseValue.toString()));
              
              caseValue = caseProp.getProperty(FORCE_STRUCT_LOWERCASE);
              if(caseValue!=null)
                mProperties.put(FORCE_STRUCT_LOWERCASE, Boolean.valueOf(caseValue.toString()));
          }

          // Unlike the access and casing settings, these four are read directly from the
          // "coldfusion" block, not from a nested map.
          String useAccessors = cfProperties.getProperty(USE_GETSET);
          String useStructs = cfProperties.getProperty(USE_STRUCTS);
          String arrayCollection = cfProperties.getProperty(SERIALIZE_ARRAY_TO_ARRAYCOLLECTION);
          String loadMethod =  cfProperties.getProperty(PROXY_LOAD_METHOD);
          if(useAccessors!=null)
            mProperties.put(USE_GETSET, Boolean.valueOf(useAccessors.toString()));
          if(useStructs!=null)
            mProperties.put(USE_STRUCTS, Boolean.valueOf(useStructs.toString()));
          if(arrayCollection!=null)
            mProperties.put(SERIALIZE_ARRAY_TO_ARRAYCOLLECTION, Boolean.valueOf(arrayCollection.toString()));
          if(loadMethod!=null) 
            mProperties.put(PROXY_LOAD_METHOD, loadMethod.toString());
      }
      return mProperties;
  }
 
  //Given a Map of properties read from services-config using the readCFProperties method above, make sure the current
  //RemotingContext has the properties set on it. This can be called multiple times (once for each incoming CF request).
  public static void initializeRemotingContext(Map cfProperties,RemotingContext rContext)
  {
      // The casts below assume the map came from readCFProperties, which stores Boolean values for
      // the flag keys and a String for the load method; any other value type would throw
      // ClassCastException.
      if(cfProperties!=null)
      {
          if(cfProperties.get(USE_MAPPINGS)!=null)
            rContext.setUseMappings(((Boolean)cfProperties.get(USE_MAPPINGS)).booleanValue());                                   
  
          if(cfProperties.get(REMOTEACCESS)!=null)
            rContext.setRemoteAccess(((Boolean)cfProperties.get(REMOTEACCESS)).booleanValue());  
            
           if(cfProperties.get(FORCE_CFC_LOWERCASE)!=null)
             rContext.setLcaseCFC(((Boolean)cfProperties.get(FORCE_CFC_LOWERCASE)).booleanValue());
        
           if(cfProperties.get(FORCE_QUERY_LOWERCASE)!=null)
             rContext.setLcaseQUERY(((Boolean)cfProperties.get(FORCE_QUERY_LOWERCASE)).booleanValue());
           
           if(cfProperties.get(FORCE_STRUCT_LOWERCASE)!=null)
             rContext.setLcaseSTRUCT(((Boolean)cfProperties.get(FORCE_STRUCT_LOWERCASE)).booleanValue());
           
           if(cfProperties.get(USE_GETSET)!=null)
             rContext.setUseGetSetMethods(((Boolean)cfProperties.get(USE_GETSET)).booleanValue());
           
           if(cfProperties.get(USE_STRUCTS)!=null) 
             rContext.setUseStructs(((Boolean)cfProperties.get(USE_STRUCTS)).booleanValue());
             
           if(cfProperties.get(SERIALIZE_ARRAY_TO_ARRAYCOLLECTION)!=null)
             rContext.setCfArraysToLists(((Boolean)cfProperties.get(SERIALIZE_ARRAY_TO_ARRAYCOLLECTION)).booleanValue());

            if(cfProperties.get(PROXY_LOAD_METHOD)!= null)
                rContext.setProxyLoadMethod((String) cfProperties.get(PROXY_LOAD_METHOD));
      }
      
      // Set even when no properties were configured, so code that reads the context can tell the
      // call came through a ColdFusion endpoint.
      rContext.setCallthroughCFSpecificEndPoint(true);
      // Binds the context to the current thread; release must later call
      // RemotingContext.removeCurrent, or a pooled thread would keep it for its next request.
      RemotingContext.setCurrent(rContext);
  }
  
  public static void release(FusionContext fusionContext, FusionContext oldFusionContext) {
      // ORM sessions and the SQL proxy are cleared first, while the request's FusionContext is
      // still current, before the caller's context is restored.
      ORMUtils.closeAllSessions();
      DataSrcImpl.clearSqlProxy();
      ColdFusionPropertyProxy.finalizeSymbolTableAndPageContextForRequest(fusionContext); 
      FusionContext.setCurrent(oldFusionContext);
      RemotingContext.removeCurrent();
  }

  //Instantiate our own RemotingContext for the current request and attach it to the 
  //current Thread.
  public void service(HttpServletRequest req, HttpServletResponse res)
  {
    
    RemotingContext rContext = new RemotingContext();
    initializeRemotingContext(cfProperties,rContext);
    // Saved so that release can put back whatever context the thread had before, instead of
    // leaving this request's one in place.
    FusionContext oldFusionContext = FusionContext.getCurrent();
    FusionContext fusionContext = null;
    try {
        // NeoException passes through unchanged; any other Throwable, checked ones included, is
        // wrapped in an unchecked RuntimeWrapper because service declares no exceptions.
        fusionContext = ColdFusionPropertyProxy.setUpFusionContext("", rContext.isUseMappings(), rContext.isRemoteAccess());
    }
    catch(NeoException nex)
    {
        throw nex;
    }
    catch(Throwable ex)
    {
        throw new RuntimeWrapper(ex);
    }
    // Setup happens before this try, so release runs only after a FusionContext was created, and
    // it runs even when the superclass throws.
    try
    {
      super.service(req,res);
    }
    finally
    {
        release(fusionContext, oldFusionContext);
    }
    
  }
  
  protected String getDeserializerClassName()
  {
    // The superclass loads these classes by name, so each string must match a fully qualified
    // class name exactly.
    return "coldfusion.flash.messaging.io.amf.CFAMFMessageDeserializer";
  }
  
  
  protected String getSerializerClassName()
  {
    return "coldfusion.flash.messaging.io.amf.CFAMFMessageSerializer";
  }
  
  protected String getSerializerJava15ClassName()
  {
    // The same serializer class is returned for the Java 1.5 variant as for the default one.
    return "coldfusion.flash.messaging.io.amf.CFAMFMessageSerializer";
  }
}
