/*
 * Adapts ColdFusion runtime objects (Structs, CFC instances held as TemplateProxy, Hibernate lazy
 * proxies and CaseInsensitiveMaps) to the Flex MapProxy contract that AMF uses to read and write
 * object properties. Each public override checks the instance's runtime type, hands it to a
 * private overload, and lets MapProxy handle anything else. Every path reads its behaviour flags
 * (lowercasing, accessor use, struct use, mappings) from the thread's RemotingContext. A
 * RemotingContext must therefore be installed on the current thread before any call, because
 * getCurrent otherwise returns null. CFC property names, types and fetch rules come from component
 * metadata, and getPropNamesFromMetadata caches per-property attributes under PROPERTYSTRUCT,
 * which getValue and getRemotingFetch later read.
 */
package coldfusion.flash.messaging.io;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.flash.messaging.io.amf.TranslationUtil;
import coldfusion.orm.hibernate.CFCObjectProxy;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.CaseInsensitiveMap;

import flex.messaging.FlexContext;
import flex.messaging.io.MapProxy;

import java.io.Externalizable;
import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.hibernate.collection.internal.AbstractPersistentCollection;
import org.hibernate.proxy.HibernateProxy;

/**
 * @exclude ColdFusionPropertyProxy
 */
public class ColdFusionPropertyProxy extends MapProxy {
	
	/**
	 * Keys looked up in the properties map given to RemotingContext.setProperties. Their values go
	 * through Boolean.valueOf, so anything other than "true" in any case counts as false.
	 */
	public static final String FORCE_CFC_LOWERCASE = "force-cfc-lowercase";
	public static final String FORCE_QUERY_LOWERCASE = "force-query-lowercase";
	public static final String FORCE_STRUCT_LOWERCASE = "force-struct-lowercase";
	public static final String USE_GETSET = "use-accessors";
	public static final String USE_STRUCTS = "use-structs";
	
	private final boolean USE_MAPPINGS_DEFAULT = false;
	private final boolean METHOD_ACCESS_DEFAULT = true;
	private boolean useMappings=USE_MAPPINGS_DEFAULT;
	private boolean remoteAccess = METHOD_ACCESS_DEFAULT;
	
	
	public static String EMPTY_STRING_FOR_NULL = "";
	/**
	 * For an uninitialized Hibernate proxy, PROXYKEY and PROXYINITIALIZED are the only property
	 * names reported and the only ones given a value.
	 */
	public static String PROXYKEY = "proxyKey";
	public static String PROXYINITIALIZED = "proxyInitialized";
	/**
	 * Lowercase tokens compared against a trimmed, lowercased remotingFetch attribute in
	 * getRemotingFetch.
	 */
	public static String LAZY_VALUE = "lazy";
	public static String TRUE_VALUE = "true";
	public static String FALSE_VALUE = "false";
	public static String YES_VALUE = "yes";
	public static String NO_VALUE = "no";
	/**
	 * Called by a Deserializer to instantiate a new object instance that is compatible with the property proxy.
	 * 
	 * @param className the name of class to instantiate. A null className indicates that an
	 *        anonymous object instance should be created.
	 * @return new object instance.
	 * @exclude
	 */
	public Object createInstance(String className) {
		// A null className is an anonymous object and always becomes a Struct. A named class also
		// becomes a Struct when use-structs is on, and its name is kept under __type__.
		RemotingContext rContext = RemotingContext.getCurrent();
		if (className != null && !rContext.isUseStructs()) {
			return createInvokable(className);
		} else {
			return createStruct(className);
		}
	}
	
	/**
	 * Creates a CFC instance for the specified component name.
	 * 
	 * @param className the name of the component to instantiate.
	 * @return new CFC instance.
	 * @exclude
	 */
	private Object createInvokable(String className) {
		Invokable template=null;
		FusionContext fusionContext = FusionContext.getCurrent();
		//Set the pagePath so that the varScope can figure out who it is when used
		//for cfc's using implicit accessors.
		fusionContext.setPagePath(className);
		RemotingContext rContext =RemotingContext.getCurrent();
		try
		{
			// With mappings, the dotted component name is resolved through the component proxy
			// factory. Without them, it is turned into a path and mapped to a real file under the
			// servlet context.
			if(rContext.isUseMappings())
			{
				template = ComponentProxyFactory.getProxy(className, fusionContext.pageContext, null, null);
			}
			else
			{
				//resolve the cfc from its real path instead of through a mapping
	
				String calledPage = CFCInvokeFilter.convertComponentAddress(className);
				calledPage=fusionContext.getServlet().getServletConfig().getServletContext().getRealPath(calledPage);
				File cfc = new File(calledPage);
				template = TemplateProxyFactory.resolveFile(fusionContext.pageContext, cfc);
	
			}
		}
		catch (Throwable ex)
		{
			 // Any failure, including a file that does not exist, is reported as a
			 // NoSuchTemplateException naming the requested class, not the underlying cause.
			 throw new CfJspPage.NoSuchTemplateException(className);
		}
		
		return template;
	}
	

	/**
	 * Sets a named property value on an object instance.
	 * 
	 * @param instance the object on which the named property should be set.
	 * @param propertyName the name of the property.
	 * @param value the value to set.
	 */
	@Override
	public void setValue(Object instance, String propertyName, Object value) {
		// The first matching check wins, so an object that is both a Struct and a
		// CaseInsensitiveMap takes the Struct path.
		if (instance instanceof Struct) {
			setValue((Struct) instance, propertyName, value);
		} else if (instance instanceof TemplateProxy) {
			setValue((TemplateProxy) instance, propertyName, value);
		} else if(instance instanceof CaseInsensitiveMap){ 
			setValue((CaseInsensitiveMap) instance, propertyName, value);
		}		
		else {
			super.setValue(instance, propertyName, value);
		}
	}

	/**
	 * Retrieves the named property names from the specified object instance.
	 * 
	 * @param instance the object instance.
	 * @return the named properties for the specified instance.
	 */
	@Override
	public List getPropertyNames(Object instance) {
		// A CaseInsensitiveMap is not special-cased here, so its names come from MapProxy.
		if (instance instanceof Struct) {
			return getPropertyNames((Struct) instance);
		} else if (instance instanceof HibernateProxy) {
			// HibernateProxy is tested before TemplateProxy so that an ORM proxy is handled
			// according to its lazy state first.
			return getPropertyNames((HibernateProxy)instance);
		} else if (instance instanceof TemplateProxy) {
			return getPropertyNames((TemplateProxy) instance);
		} else {
			return super.getPropertyNames(instance);
		}
	}

	/**
	 * Retrieves the actionscript alias for the object instance.
	 * 
	 * @param instance the object instance.
	 * @return the actionscript alias for the object instance type.
	 */
	@Override
	public String getAlias(Object instance) {
		if (instance instanceof Struct) {
			return getAlias((Struct) instance);
		} else if (instance instanceof HibernateProxy) {
			return getAlias((HibernateProxy) instance);
		} else if (instance instanceof TemplateProxy) {
			return getAlias((TemplateProxy) instance);
		} else {
			return super.getAlias(instance);
		}
	}

	/**
	 * Retrieves the named property value from the specified object instance.
	 * 
	 * @param instance the object instance.
	 * @param propertyName the name of the property whose value should be retrieved.
	 * @return the property value.
	 */
	@Override
	public Object getValue(Object instance, String propertyName) {
		if (instance instanceof Struct) {
			return getValue((Struct) instance, propertyName);
		} else if (instance instanceof HibernateProxy) {
			return getValue((HibernateProxy) instance, propertyName);
		} else if (instance instanceof TemplateProxy) {
			return getValue((TemplateProxy) instance, propertyName);
		} else {
			return super.getValue(instance, propertyName);
		}
	}
	
	/**
	 * Checks if the instance is externalizable.
	 * TemplateProxy objects are not externalizable.
	 * @param instance the object instance.
	 * 
	 */
	public boolean isExternalizable(Object instance) {
		
		// A TemplateProxy is refused even if it implements Externalizable, so CFCs are always
		// written property by property through this proxy.
		if (instance instanceof TemplateProxy){
			return false;
		}
		else 
			return instance instanceof Externalizable;
	}
	
	/**
	 * Retrieves the named property value from the CF struct
	 * 
	 * @param s the struct.
	 * @param propertyName the name of the property whose value should be retrieved.
	 * @return the property value.
	 */
	private Object getValue(Struct s, String propertyName) {
		RemotingContext rContext =RemotingContext.getCurrent();
		// With force-struct-lowercase on, a request for "firstName" looks up "firstname", matching
		// the keys written by setValue(Struct).
		String lkey = rContext.isLcaseSTRUCT() ? propertyName.toString().toLowerCase() : propertyName
				.toString();
		return s.get(lkey);
	}

	/**
	 * Retrieves the named property value from the Hibernate proxy
	 * 
	 * @param proxy the hibernate proxy.
	 * @param propertyName the name of the property whose value should be retrieved.
	 * @return the property value.
	 */
	private Object getValue(HibernateProxy proxy, String propertyName) {
		// An uninitialized proxy is never initialized here. Only its identifier and a false flag
		// are exposed, and every other property reads as null.
		if (proxy.getHibernateLazyInitializer().isUninitialized()) {
			if (propertyName.equalsIgnoreCase(PROXYKEY)) {
				return proxy.getHibernateLazyInitializer().getIdentifier();
			} else if (propertyName.equalsIgnoreCase(PROXYINITIALIZED)) {
				return Boolean.FALSE;
			} else {
				return null;
			}
		} else {
			// An initialized proxy is cast to CFCObjectProxy and read as the CFC it wraps; any
			// other HibernateProxy type fails the cast.
			return getValue(((CFCObjectProxy)proxy).getTarget(), propertyName);
		}
	}
	


	
	/**
	 * Retrieves the named property value from the CFC object (template proxy) - Actual value is accessed through the Getter method if present, if not from the proxy.
	 * 
	 * @param result the template proxy
	 * @param propertyName the name of the property whose value should be retrieved.
	 * @return the property value.
	 */
	private Object getValue(TemplateProxy result, String propertyName) {
		AttributeCollection CFCMetaData = (AttributeCollection) result.getMetadata();
		
		//get Remoting fetch value 
		RemotingFetch remotingFetch = getRemotingFetch(CFCMetaData, propertyName);
		
		// FALSE returns null without calling a getter, so the related object is neither loaded nor
		// sent.
		if (remotingFetch == RemotingFetch.FALSE) {
			//if remoting fetch is false, return null	
			return null;
		} 
		
		//get the value of the property
		Object val = getValueFromCFC(result, propertyName, CFCMetaData);
		
		//translate string values to the declared type of the property, if any
		if (val instanceof String 
				&& CFCMetaData.containsKey("PROPERTYSTRUCT")) {
			// PROPERTYSTRUCT exists only after getPropNamesFromMetadata has run on this metadata
			// object. Before that, a String value is returned untranslated.
			Map propMap = (Map) CFCMetaData.get("PROPERTYSTRUCT");
			if (propMap != null) {
				AttributeCollection prop = (AttributeCollection) propMap.get(propertyName);
				String type = (String) prop.get("TYPE");
				if (type != null) {
					val = TranslationUtil.translate(val, type);
				}
			} 
		} 

		//fully initialize lazy hibernate values when remoting fetch is true
		if (val instanceof HibernateProxy && remotingFetch == RemotingFetch.TRUE) {

			((HibernateProxy)val).getHibernateLazyInitializer().initialize();
		}
		// Only TRUE forces loading of Hibernate proxies and persistent collections; with LAZY the
		// value is returned in whatever state it is in.
		if (val instanceof AbstractPersistentCollection && remotingFetch == RemotingFetch.TRUE) {
			((AbstractPersistentCollection)val).forceInitialization();
		}
		return val;
	}
	
	
	/**
	 * Returns remoting fetch value for a property based on its field type if the cfc is persistent, overridden by the remotingFetch option specified in the property metadata. 
	 * 
	 * @param CFCMetaData	represents the metadata of a cfc
	 * @param propertyName	property whose remoting fetch value requested
	 * @return	RemotingFetch value
	 */
	
	public static RemotingFetch getRemotingFetch(AttributeCollection CFCMetaData, String propertyName){
		
		Map propStructMap = (Map) CFCMetaData.get("PROPERTYSTRUCT");
		String persistentStr = (String) CFCMetaData.get("PERSISTENT");
		// "true" or "yes" in any case mark the CFC persistent; a missing attribute means not
		// persistent.
		boolean persistent = persistentStr != null && (persistentStr.equalsIgnoreCase("true") || persistentStr.equalsIgnoreCase("yes"));
	
		// Default when nothing narrows it: non-persistent CFCs, and plain columns of persistent
		// ones, are always fetched.
		RemotingFetch remotingFetch = RemotingFetch.TRUE;
		
		//get the persistant property
		if (propStructMap != null) {
			AttributeCollection properties = (AttributeCollection) propStructMap.get(propertyName);
			if (properties != null) {	
				//relationship properties of persistent cfcs are not fetched by default
				if (persistent) {
					String fieldType = (String) properties.get("fieldType");
					if (fieldType != null ) {
						
						// Example: a persistent CFC with fieldType "many-to-one" and no
						// remotingFetch gives FALSE. Adding remotingFetch " Lazy" is trimmed and
						// lowercased to "lazy" and gives LAZY.
						if (fieldType.equalsIgnoreCase("one-to-many") || fieldType.equalsIgnoreCase("one-to-one") 
								|| fieldType.equalsIgnoreCase("many-to-one") || fieldType.equalsIgnoreCase("many-to-many")) {
							remotingFetch = RemotingFetch.FALSE;
						}
					} 
				}
				
				//CFC property should override if present
				if (properties.get("remotingFetch") != null) {
					String rFetch = (String) properties.get("remotingFetch");
					if (rFetch != null) {
						rFetch = rFetch.toLowerCase();
						rFetch = rFetch.trim();
						// A value matching none of the tokens leaves the result from the fieldType
						// rule unchanged.
						if (rFetch.equals(TRUE_VALUE) || rFetch.equals(YES_VALUE) ) {
							remotingFetch = RemotingFetch.TRUE;	
						} else if (rFetch.equals(FALSE_VALUE) || rFetch.equals(NO_VALUE) ) {
							remotingFetch = RemotingFetch.FALSE;
						} else if (rFetch.equals(LAZY_VALUE)) {
							remotingFetch = RemotingFetch.LAZY;	
						} 
					} 
				}
				
				
			}
		}
		
		return remotingFetch;
		
	}

	/**
	 * Gets value from CFC instance based on Accessor/getter setting. Can be a case sensitve or non case sensitive call.
	 * 
	 * @param CFCMetaData	the metadata of CFC
	 * @param propertyName	name of the property whose value is requested.
	 * 
	 * @return property value 
	 */
	public static Object getValueFromCFC(TemplateProxy result, String propertyName, AttributeCollection CFCMetaData){
		
		Object val;
		
		RemotingContext rContext = RemotingContext.getCurrent();
		// The same possibly lowercased name is used both to find the getter and for a direct read
		// of the variable.
		String name = rContext.isLcaseCFC() ? propertyName.toLowerCase() : propertyName;
		UDFMethod getter =null;
		//check the current context of the cfc
		if (rContext.isUseGetSetMethods()) {
			//check if the getter is available.
			getter = findGetMethod(result, name);
		}
		
		if (getter != null) {
			try {

				// call the getter method
				FusionContext context = FusionContext.getCurrent();
				context.setPagePath(result.getName());
				// The getter is called with no arguments under its upper-cased name, after the
				// page path is pointed at this component.
				val = getter.invoke(result, "GET" + name.toUpperCase(), result.page, new Object[0]);
			} catch (NeoException ex) {
				// CFML errors propagate unchanged; any other throwable is wrapped in a
				// RuntimeException.
				throw ex;
			} catch (Throwable ex) {

				throw new RuntimeException(ex);
			}
		} else {
			// With no getter, the variable is read directly. A function stored under that name is
			// reported as null so that methods are never sent as data.
			val = result.get(name);
			if (val instanceof UDFMethod) {
				val = null;
			}
		}
		
		return val;
	}
	
	/**
	 * Retrieves the named property names of the CF struct
	 * 
	 * @param s the struct.
	 * @return the named properties for the specified instance.
	 */
	private List getPropertyNames(Struct s) {
		RemotingContext rContext = RemotingContext.getCurrent();
		ArrayList list = new ArrayList();
		Iterator itr = s.keySet().iterator();
		while (itr.hasNext()) {
			Object key = itr.next();
			String lkey = rContext.isLcaseSTRUCT() ? key.toString().toLowerCase()
					: key.toString();
			// __type__ is left out because it travels as the alias (see getAlias(Struct)), not as
			// a property.
			if (lkey.equalsIgnoreCase("__type__")) {
				continue;
			}
			list.add(lkey);
		}
		return list;
	}
	
	
	/**
	 * Retrieves the named property names of the Hibernate proxy
	 * 
	 * @param proxy the hibernte proxy.
	 * @return the named properties for the specified instance.
	 */
	private List getPropertyNames(HibernateProxy proxy) {
		List resList = null;
		// Pairs with getValue(HibernateProxy): an uninitialized proxy lists only the two
		// pseudo-properties, so nothing is loaded to enumerate it.
		if (proxy.getHibernateLazyInitializer().isUninitialized()) {
			resList = new ArrayList();
			resList.add(PROXYKEY);
			resList.add(PROXYINITIALIZED);
		} else {
			TemplateProxy template = ((CFCObjectProxy)proxy).getTarget();
			resList =  getPropertyNames(template);
		}
		return resList;
	}
	
	/**
	 * Retrieves the named property names of the a CFC - Property names are based on the CFC metadata.
	 * 
	 * @param template the TemplateProxy instance of cfc.
	 * @return the named properties for the specified instance.
	 */
	private List getPropertyNames(TemplateProxy template) {
		AttributeCollection CFCMetaData =
			 (AttributeCollection) template.getMetadata();
		return getPropNamesFromMetadata(CFCMetaData);		
	}
	
	/**
	 * Retrieves the named property names of the a CFC from CFC metadata.
	 * 
	 * @param CFCMetaData metadata of cfc.
	 * @return the list of names of properties for the specified CFC.
	 */
	public static List getPropNamesFromMetadata(AttributeCollection CFCMetaData) {
		
		RemotingContext rContext = RemotingContext.getCurrent();
		ArrayList list = new ArrayList();
		if (CFCMetaData.containsKey("PROPERTIES")) {
			Object[] props = (Object[]) CFCMetaData.get("PROPERTIES");
			// Ancestor properties are collected before the component's own. For a CFC declaring
			// "id" that extends one declaring "name", the result is ["name","id"]. A redeclared
			// name appears twice, and its PROPERTYSTRUCT entry ends up as the child's because that
			// is put last.
			getParentCFCMetadata(CFCMetaData, rContext, list);
			if (props != null) {
				for (int i = 0; i < props.length; i++) {
					AttributeCollection prop =
						(AttributeCollection) props[i];

					if (prop.containsKey("NAME")) {
						String name;
						if (rContext.isLcaseCFC()) {
							name = ((String) prop.get("NAME")).toLowerCase();
						} else {
							name = (String) prop.get("NAME");
						}
						addPropMapToCFCMetaData(CFCMetaData, name, prop);
						list.add(name);
					}

				}

			}
		}
		else {
			getParentCFCMetadata(CFCMetaData, rContext, list);
		}

		return list;
	}
	/**
	 * Walks the inheritance chain upward, adding each ancestor's properties to list and
	 * PROPERTYSTRUCT. It stops at the end of the chain or at WEB-INF.cftags.component, whose
	 * properties are never included.
	 */
	private static void getParentCFCMetadata(AttributeCollection CFCMetaData, RemotingContext rContext, ArrayList list){
		AttributeCollection parentCFCMetadata = (AttributeCollection) CFCMetaData.get("EXTENDS") ;

		
		//collect the properties of all parent cfcs up to the base component
		
		if (parentCFCMetadata != null) {
			// Every ancestor's metadata must carry NAME, since toString is called on it directly.
			String parentCFCName =parentCFCMetadata.get("NAME").toString();
			
			while (parentCFCMetadata != null && !parentCFCName.equalsIgnoreCase("WEB-INF.cftags.component")){
				
				Object[] parentProps = (Object[]) parentCFCMetadata.get("PROPERTIES");
				if (parentProps != null) {
					for (int i = 0; i < parentProps.length; i++) {
						AttributeCollection prop =
							(AttributeCollection) parentProps[i];
						 
						if (prop.containsKey("NAME")) {
							 String name;
							if (rContext.isLcaseCFC()) {
								name = ((String) prop.get("NAME")).toLowerCase();
							}
							else {
							    name = (String) prop.get("NAME");	
							}
							addPropMapToCFCMetaData(CFCMetaData, name,prop);

							list.add(name);
							
						}

					}

				}

				// Moves one level up; the loop ends once an ancestor has no parent metadata.
				parentCFCMetadata = (AttributeCollection) parentCFCMetadata.get("Extends");
				if (parentCFCMetadata !=null){
					parentCFCName = parentCFCMetadata.get("NAME").toString();
				}

			}	
		}	
	
		
	}
	/**
	 * Stores the property's attributes in the metadata object passed in, so the cache remains on
	 * that object for later getValue and getRemotingFetch calls.
	 */
	private static void addPropMapToCFCMetaData(AttributeCollection CFCMetaData, String name, AttributeCollection prop){
		//prepare property Map
		
		if(!(CFCMetaData.containsKey("PROPERTYSTRUCT"))) {
			// A CaseInsensitiveMap lets later lookups by the incoming property name succeed
			// whatever its case.
			CFCMetaData.put("PROPERTYSTRUCT", new CaseInsensitiveMap());
		}
		
		Map propMap = (Map) CFCMetaData.get("PROPERTYSTRUCT");
		if (propMap != null) {
			propMap.put(name, prop);	
		}
		
			
	}

	/**
	 * Retrieves the name of the actionscript alias for the specified struct instance.
	 * 
	 * @param s the struct instance.
	 * @return the actionscript alias for the specified struct.
	 */
	private String getAlias(Struct s) {
		// A Struct built by createStruct carries its class name here; an untyped Struct yields a
		// null alias.
		Object type = s.get("__type__");
		return type == null ? null : type.toString();
	}

	/**
	 * Retrieves the name of the actionscript alias for the specified Hibernate Proxy instance.
	 * 
	 * @param proxy the Hibernate Proxy instance.
	 * @return the actionscript alias for the specified Hibernate Proxy.
	 */
	private String getAlias(HibernateProxy proxy) {
		// The alias is the CFCObjectProxy name, read without initializing the proxy.
		return ((CFCObjectProxy) proxy).getName();
	}

	
	/**
	 * Retrieves the name of the actionscript alias for the specified template proxy instance.
	 * 
	 * @param proxy the template proxy instance.
	 * @return the actionscript alias for the specified template Proxy.
	 */
	private String getAlias(TemplateProxy proxy) {
		AttributeCollection CFCMetaData;
		String alias;
		CFCMetaData = (AttributeCollection) proxy.getMetadata();
		RemotingContext rContext = RemotingContext.getCurrent();
		
		// An explicit ALIAS attribute wins over FULLNAME. With force-cfc-lowercase on,
		// "com.App.User" becomes "com.app.user".
		if ( CFCMetaData.containsKey("ALIAS")) {
			alias = CFCMetaData.get("ALIAS").toString();
		}
		else {
			alias = CFCMetaData.get("FULLNAME").toString();
		}

		return rContext.isLcaseCFC() ? alias.toLowerCase() : alias;
	}

	/**
	 * Sets a named property value on a CFC instance.
	 * 
	 * @param template the cfc on which the named property should be set.
	 * @param propertyName the name of the property.
	 * @param value the value to set.
	 */
	private void setValue(TemplateProxy template, String propertyName, Object value) {
		setValueinCFC(template, propertyName, value);	}

	/**
	 * Sets a named property value on a CFC instance, through its setter method if present.
	 * 
	 * @param template the cfc on which the named property should be set.
	 * @param propertyName the name of the property.
	 * @param value the value to set.
	 */
	public static void setValueinCFC(TemplateProxy template, String propertyName, Object value) {
		
		
		 RemotingContext rContext = RemotingContext.getCurrent();
		
		String lkey = rContext.isLcaseCFC() ? propertyName.toLowerCase() : propertyName;
		
		// A null value is skipped entirely, so the CFC keeps its previous value; Structs instead
		// store EMPTY_STRING_FOR_NULL.
		if (value != null) {
			if (rContext.isUseGetSetMethods()) {
				UDFMethod setter = findSetMethod(template, lkey);
				if (setter != null) {
					try {
						Object[] args = new Object[1];
						args[0] = value;
						FusionContext context = FusionContext.getCurrent();
						context.setPagePath(template.getName());
						// The setter receives the value as its only argument, under the
						// upper-cased name "SET" plus the key.
						setter.invoke(template, "SET" + lkey.toUpperCase(), template.page, args);

					} catch (NeoException ex) {
						throw ex;
					} catch (Throwable ex) {
					
						throw new RuntimeException(ex);
					}							
				} else {
					// Without a setter the value is bound straight into the component under the
					// possibly lowercased key.
					template.bind(lkey, value);
				}
			} else {
				template.bind(lkey, value);
			}
		}
	}

	/**
	 * Sets a named property value on a CF Struct instance.
	 * 
	 * @param m the struct on which the named property should be set.
	 * @param propertyName the name of the property.
	 * @param value the value to set.
	 */
	private void setValue(Struct m, String propertyName, Object value) {
		 RemotingContext rContext =RemotingContext.getCurrent();
		
		String lkey = rContext.isLcaseSTRUCT() ? propertyName.toLowerCase() : propertyName;
		// Null is replaced by EMPTY_STRING_FOR_NULL, so the key is still present after
		// deserialization.
		value = (value == null) ? EMPTY_STRING_FOR_NULL : value;
		m.put(lkey, value);

	}

	/**
	 * Sets a named property value on a case insensitive map instance.
	 * 
	 * @param m the map on which the named property should be set.
	 * @param propertyName the name of the property.
	 * @param value the value to set.
	 */
	private void setValue(CaseInsensitiveMap m, String propertyName, Object value) {
		 RemotingContext.getCurrent();
	
		value = (value == null) ? EMPTY_STRING_FOR_NULL : value;
		m.put(propertyName, value);

	}
	/**
	 * Creates a new Struct instance for the specified type
	 * 
	 * @param className the type of the struct.
	 * @return a new struct instance.
	 */
	private Object createStruct(String className) {
			Struct m = new Struct();
			if (className != null) {
				// Recording the class name lets getAlias send the same type name back, while
				// getPropertyNames keeps the key out of the property list.
				m.put("__type__", className);
			}

		return m;
	}
	
	
	/**
	 * Setting up the fusion context
	 * @param sourceCFC
	 * @param useMappings
	 * @param remoteAccess
	 * @return fusionContext
	 * @throws Throwable
	 */
	public static FusionContext setUpFusionContext(String sourceCFC, boolean useMappings, boolean remoteAccess) throws Throwable {
	
		
		// Builds an invoke context for sourceCFC with debug enabled and the alias equal to the CFC
		// name. It then initializes the FusionContext with Flex's current request and a response
		// wrapped by amfResponse. finalizeSymbolTableAndPageContextForRequest performs the
		// matching symbol table teardown.
		CFCInvokeContext cfcContext = new CFCInvokeContext();
		cfcContext.useMappings =useMappings;
		cfcContext.remoteAccess=remoteAccess;
		cfcContext.enableDebug = true;
		cfcContext.cfc = sourceCFC;
		cfcContext.cfcAlias = cfcContext.cfc;
	
		
		FusionContext fusionContext = CFCInvokeFilter.initializeCFCFusionContext(cfcContext, FlexContext.getHttpRequest(), amfResponse(FlexContext.getHttpResponse()));
		fusionContext.SymTab_initForRequest(false);
		return fusionContext;
	}

	/**
	 * The response of a remoting call for CFML: the answer is the AMF message on the response's
	 * stream, so text the component writes goes nowhere.
	 */
	public static HttpServletResponse amfResponse(HttpServletResponse response) {
		// Only getWriter is replaced, and each call returns a new writer. getOutputStream and all
		// other response methods still delegate to the wrapped response.
		return response == null ? null : new HttpServletResponseWrapper(response) {
			public PrintWriter getWriter() {
				return new PrintWriter(Writer.nullWriter());
			}
		};
	}
	/**
	 * Finalizes the fusion context
	 * @param fusContext
	 */
	public static void finalizeSymbolTableAndPageContextForRequest(FusionContext fusContext) {

		fusContext.SymTab_finalizeAfterRequest(false);

	}
	
	/**
	 * Finds the get method in the cfc based on the property name
	 * @param cfc
	 * @param property
	 * @return method
	 */
	
	public static UDFMethod findGetMethod(TemplateProxy cfc, String property) {
		// Example: property "firstName" looks up "GETFIRSTNAME". A missing entry, or a
		// non-function value under that name, yields null.
		String methodName = "GET" + property.toUpperCase();
		
		UDFMethod method = null;
		
		Object obj = cfc.get(methodName);
		
		if ( obj != null && obj instanceof UDFMethod ) {
			method = (UDFMethod) obj;
		}
		
		return method;
	}
	
	/**
	 * Finds the setter method in the cfc based on the property name
	 * @param cfc
	 * @param property
	 * @return method
	 */
	public static UDFMethod findSetMethod(TemplateProxy cfc, String property) {
		// Same lookup as findGetMethod with the "SET" prefix; null means the caller binds the
		// value directly.
		String methodName = "SET" + property.toUpperCase();
		
		UDFMethod method = null;
		
		Object obj = cfc.get(methodName);
		
		if ( obj != null && obj instanceof UDFMethod ) {
			method = (UDFMethod) obj;
		}	
		
		return method;
	}
	
	/**
	 * TRUE loads lazy values before sending, FALSE sends null without reading, and LAZY returns
	 * the value without forcing a load.
	 */
	public enum RemotingFetch  {
		TRUE, FALSE, LAZY;
	}
}
