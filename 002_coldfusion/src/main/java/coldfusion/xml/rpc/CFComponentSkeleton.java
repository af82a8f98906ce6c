/*
 * Base class that lets a SOAP call reach a ColdFusion component and turns the component's results
 * into Java types. A caller sets the TemplateProxy and page context and fills params. __invoke
 * then runs the named component method through the proxy, or through a freshly resolved proxy for
 * Axis2 calls that do not reuse instances. __convertIn, __convertOut and __cast translate values.
 * __cast reshapes CF structs, arrays, queries and XML documents into the Java type named by a
 * string or, under Axis2, into delegate wrappers. Failures surface as CFCInvocationException, and
 * __release clears per-call state and returns the instance to its SoftPool when one is set.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.ExceptionUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;
import coldfusion.util.SoftPool;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public abstract class CFComponentSkeleton
{

    /**
     * Component proxy used by __invoke, by getScope for its metadata, and as the source of the
     * page path when a fresh proxy is resolved, so it must be set before __invoke.
     */
    protected TemplateProxy proxy;
    /**
     * Page context passed to every invoke and to TypeConverter; __release nulls it, and
     * CFServiceObjectSupplier sets it again for each request.
     */
    protected NeoPageContext pc;
    /**
     * Argument collection handed unchanged to proxy.invoke; callers fill it before __invoke, and
     * __release clears it.
     */
    protected FastHashtable params = new FastHashtable();
    /**
     * Exposed through __getProps and cleared by __release; nothing else in this class reads it.
     */
    protected FastHashtable props = new FastHashtable();
    /**
     * Null means the instance is not pooled; __release checks the instance in only when this is
     * set.
     */
    private SoftPool pool = null;

    /**
     * Handle shared references among converted objects.
     */
    private final Map<Object, Object> referenceMap = new IdentityHashMap<Object, Object>();
    

    public void __setTemplateProxy(TemplateProxy templateProxy)
    {
        this.proxy = templateProxy;
    }
    

    public TemplateProxy __getTemplateProxy()
    {
        return this.proxy;
    }
    

    public FastHashtable __getProps()
    {
        return props;
    }
    

    public void __setPageContext(NeoPageContext pageContext)
    {
        this.pc = pageContext;
    }
    

    public NeoPageContext __getPageContext()
    {
        return this.pc;
    }
    

    protected void __setPool(SoftPool softPool)
    {
        pool = softPool;
    }
    

    /**
     * Needs pc to be set, since the current page context goes to TypeConverter along with the
     * shared reference map.
     */
    protected Object __convertIn(Object obj) throws CFCInvocationException {
        return TypeConverter.convertIn(obj, referenceMap, pc);
    }
    

    /**
     * Also passes the proxy and the loader of the concrete skeleton subclass, so target classes
     * are resolved from the loader that loaded that subclass.
     */
    protected Object __convertOut(Object obj) throws CFCInvocationException {
        return TypeConverter.convertOut(obj, referenceMap, pc, proxy, this.getClass().getClassLoader());
    }
    

    /**
     * Branches are tested in order. The four that need "[]" in type come first, so a Map with an
     * array type becomes an array even in an Axis2 call. The Axis2-only delegate branches follow,
     * and anything else goes to Cast._cast. A null result is returned as null for any type.
     */
    protected final Object __cast(Object result, String type) throws CFCInvocationException {
        
        if ( result == null )
            return null;
        
        // Struct elements are looked up by the position strings "1" to "n". For example, a 2-entry
        // map with "1"→a and "2"→b gives [a, b], while a map keyed "x","y" gives [null, null].
        if ( result instanceof Map && type.indexOf("[]") != -1 )
        {// The result is a Map && type suggests that an array is expected
            Map resMap = (Map) result;
            int size = resMap.size();
            result = new Object[size];
            for(int i = 1; i <= size; i++)
                Array.set(result, i -1, resMap.get(i + ""));
            try
            {
                // For type "Foo[]", getArrayClass gives Foo[].class, and strongTypeArray copies
                // the elements into a Foo[]. An element of the wrong type makes Array.set throw
                // IllegalArgumentException, which is wrapped below.
                return strongTypeArray( result, getArrayClass(type).getComponentType() );
            }
            catch ( Throwable t )
            {
                // Every failure, including a class that cannot be loaded from the type name,
                // becomes a CFCInvocationException.
                throw __createCFCInvocationException(t);
            }
        }else if ( result.getClass().isArray() && type.indexOf("[]") != -1 )
        {// The result is an Array && type suggests that a pojo is expected
            try
            {
                return strongTypeArray( result, getArrayClass(type).getComponentType() );
            }
            catch ( Throwable t )
            {
                throw __createCFCInvocationException(t);
            }
        }
        else if ( result instanceof QueryBean && type.indexOf("[]") != -1 )
        {
            // The result is a QueryBean and type suggests that a pojo is expected.
            try
            {
                // Each query row becomes one instance of the component type, filled through its
                // set<Column>(Object) methods.
                return queryArray( (QueryBean) result, getArrayClass(type).getComponentType() );
            }
            catch ( Throwable t )
            {
                throw __createCFCInvocationException(t);
            }
        }
        else if ( result instanceof DocumentQueryBean && type.indexOf("[]") != -1 )
        {
            // The result is a DocumentQueryBean and type suggests that a pojo is expected.
            try
            {
                return queryArray( (DocumentQueryBean) result, getArrayClass(type).getComponentType() );
            }
            catch ( Throwable t )
            {
                throw __createCFCInvocationException(t);
            }
        }
        else if ( result.getClass().isArray() && type.equals(Object.class.getName()) && FusionContext.getCurrent().isAxis2Call() ) {
            try {
                //the result is an array of objects
                int length = Array.getLength(result);
                ArrayDelegate delegate = new ArrayDelegate();
                Object[] newArray = new Object[length];
                for(int i = 0; i < length; i++) {
                    //Go through objects inside the array
                    Object value = Array.get(result,i);
                    if(null != value ) {
                        if( value instanceof Map) {
                            value = __cast(value, Object.class.getName());
                        }
                        if(value instanceof Document) {
                            value = __cast(value, Object.class.getName());
                        }
                        if(value instanceof Object[]) {
                            value = __cast(value, Object.class.getName());
                        }
                    }
                    newArray[i] = value;
                }
                delegate.setArray(newArray);
                return delegate;
            } catch (Throwable t) {
                throw __createCFCInvocationException(t);
            }
        } else if( result instanceof DocumentQueryBean
                && FusionContext.getCurrent().isAxis2Call() &&
                (type.equals(Object.class.getName()) ||(type.equals(QueryBean.class.getName())))) {
                    // An Axis2 document query requested as Object or QueryBean is returned as a
                    // plain QueryBean built from the document bean's column list and data.
                    QueryBean bean  = new QueryBean();
                    bean.setColumnList(((DocumentQueryBean) result).getColumnList());
                    bean.setData( ((DocumentQueryBean)result).getData());
                return bean;
        } else if( result instanceof Map
                && FusionContext.getCurrent().isAxis2Call()){
                //check for hashtable if type is object
                if(type.equals(Object.class.getName())) {
                    // Each entry becomes an EntryDelegate with the original key. Its value is cast
                    // recursively when it is a Map, Document or Object[], and entries are added in
                    // the map's iteration order.
                    try {
                        StructDelegate delegate = new StructDelegate();
                        Set entrySet = ((Map) result).entrySet();
                        List<EntryDelegate> entries = new ArrayList<EntryDelegate>();
                        for(Object object: entrySet) {
                            Map.Entry entry = (Map.Entry)object;
                            EntryDelegate entryDelegate = new EntryDelegate();
                            entryDelegate.setKey(entry.getKey());
                            Object value = entry.getValue();
                            if(null != value ) {
                                if( value instanceof Map) {
                                    value = __cast(value, Object.class.getName());
                                }
                                if(value instanceof Document) {
                                    value = __cast(value, Object.class.getName());
                                }
                                if(value instanceof Object[]) {
                                    value = __cast(value, Object.class.getName());
                                }
                            }
                            entryDelegate.setValue(value);
                            entries.add(entryDelegate);
                        }
                        delegate.setEntries(entries);
                        return delegate;
                    } catch (Throwable t) {
                        throw __createCFCInvocationException(t);
                    }
                } else {
                //This is the part when the result is an actual hashtable and the return type is Hashtable
                    // A copy takes the converted values, so the component's own struct keeps its own.
                    result = new LinkedHashMap((Map) result);
                    // LinkedHashMap keeps the source's iteration order; null values are left in
                    // place untouched.
                    Set entrySet = ((Map) result).entrySet();
                    for(Object object: entrySet) {
                            Map.Entry entry = (Map.Entry)object;
                            Object value = entry.getValue();
                            if(null != value ) {
                                if( value instanceof Map) {
                                    value = __cast(value, Object.class.getName());
                                }
                                if(value instanceof Document) {
                                    value = __cast(value, Object.class.getName());
                                }
                                if(value instanceof Object[]) {
                                    value = __cast(value, Object.class.getName());
                                }
                                entry.setValue(value);
                            }
                    }
                    return result;
                }
        } else if( result instanceof Document
                && (type.equals(Object.class.getName()))
                && FusionContext.getCurrent().isAxis2Call()) {
                    try {
                        // An XML document returned as Object under Axis2 is wrapped in a
                        // DocumentDelegate.
                        DocumentDelegate delegate = new DocumentDelegate();
                        delegate.setDocument((Document) result);
                        return delegate;
                    } catch (Throwable t) {
                        throw __createCFCInvocationException(t);
                    }
        } else {
            try
            {
                // Reached by non-array types and, outside Axis2, by Maps, Documents and arrays
                // without "[]"; e.g. "java.lang.String" is loaded through the class loader and
                // Cast._cast converts the value to it.
                return Cast._cast( result, getArrayClass(type) );
            }
            catch ( Throwable t )
            {
                throw __createCFCInvocationException(t);
            }
        }

    }
    

    /**
     * Default of false; being protected and non-final, subclasses can override it, and nothing in
     * this class reads it.
     */
    protected boolean __needQuery() {
        return false;
    }
    

    /**
     * Default of null; like __needQuery it is an overridable hook not read elsewhere in this
     * class.
     */
    protected Class[] __extraClasses(){
        return null;
    }
    

    /**
     * Builds an array of the given type with one element per data row. Each record comes from the
     * no-argument constructor, and cell j is passed to set<name of column j>(Object). For example,
     * column "FIRSTNAME" calls setFirstname, and column "x" calls setX. A record that cannot be
     * created is stored as null, a column without such a setter is skipped, and only setters
     * taking exactly Object match.
     */
    private Object queryArray( QueryBean bean, Class type )
    {
        String[] col_list = bean.getColumnList();
        Object[][] data = bean.getData();
        int row_length = Array.getLength(data);
        Object array = Array.newInstance( type, row_length );
        for ( int i = 0 ; i < row_length ; i++ )
        {
            Object row = Array.get( data, i );
            Object record = null;
            try
            {
                record =type.newInstance() ;
                int col_length = Array.getLength( row );
                for ( int j = 0 ; j < col_length ; j++ )
                {
                    // The normalized name is written back into col_list, so later rows see the
                    // already normalized form; normalizing again leaves it unchanged, e.g.
                    // "Firstname" stays "Firstname".
                    if ( col_list[j].length() == 1 )
                        col_list[j] = col_list[j].toUpperCase();
                    else
                        col_list[j] = col_list[j].substring(0,1).toUpperCase()
                                    + col_list[j].substring(1).toLowerCase();
                    try
                    {
                        Method m = type.getMethod( "set"+col_list[j], Object.class );
                        Object f = Array.get( row, j );
                        m.invoke( record, f );
                    }
                    catch(Throwable e){}
                }
            }
            catch ( Throwable t ){}
            Array.set( array, i, record );
        }
        return array;
    }
    

    /**
     * Same row-to-bean mapping as the QueryBean overload, applied to a DocumentQueryBean's column
     * list and data.
     */
    private Object queryArray( DocumentQueryBean bean, Class type )
    {
        String[] col_list = bean.getColumnList();
        Object[][] data = bean.getData();
        int row_length = Array.getLength(data);
        Object array = Array.newInstance( type, row_length );
        for ( int i = 0 ; i < row_length ; i++ )
        {
            Object row = Array.get( data, i );
            Object record = null;
            try
            {
                record =type.newInstance() ;
                int col_length = Array.getLength( row );
                for ( int j = 0 ; j < col_length ; j++ )
                {
                    if ( col_list[j].length() == 1 )
                        col_list[j] = col_list[j].toUpperCase();
                    else
                        col_list[j] = col_list[j].substring(0,1).toUpperCase()
                                    + col_list[j].substring(1).toLowerCase();
                    try
                    {
                        Method m = type.getMethod( "set"+col_list[j], Object.class );
                        Object f = Array.get( row, j );
                        m.invoke( record, f );
                    }
                    catch(Throwable e){}
                }
            }
            catch ( Throwable t ){}
            Array.set( array, i, record );
        }
        return array;
    }
    

    /**
     * Creates a new array of the given component type with the source's length. A null source
     * element leaves the target slot at its default (null, or zero for primitives). Nested arrays
     * are converted recursively, e.g. type "String[][]" arrives here as String[], each inner array
     * is converted with String, and the result is a String[][].
     */
    private Object strongTypeArray( Object source, Class type ) throws CFCInvocationException
    {
        int length = Array.getLength(source);
        Object target = Array.newInstance(type, length);
        for (int i = 0; i < length; i++) {
            Object obj = Array.get(source, i);
            if (obj == null) {
                continue;
            }
            if (obj.getClass().isArray()) {
                //the componentType is again an array, so this must be converted to an
                //array of the component type
                Array.set(target, i, strongTypeArray(obj, type.isArray() ? type.getComponentType() : type));
            } else {
                //If componenttype is Object, then we need some special handling
                if(Object.class.equals(type)) {
                    //For axis2 handle other data types
                    if(obj instanceof Map &&  FusionContext.getCurrent().isAxis2Call()) {
                        obj = __cast(obj, Object.class.getName());
                    } else if( obj instanceof Document && FusionContext.getCurrent().isAxis2Call()) {
                        obj = __cast(obj, Object.class.getName());
                    } else if( obj instanceof DocumentQueryBean && FusionContext.getCurrent().isAxis2Call()) {
                        obj = __cast(obj, Object.class.getName());
                    } else if(obj instanceof Object[] && FusionContext.getCurrent().isAxis2Call()) {
                        obj = __cast(obj, Object.class.getName());
                    }
                }
                //The object doesnt need any further conversion
                Array.set(target, i, obj);
            }
        }
        return target;
    }
    

    /**
     * For "int[][]": the first "[]" is at 3, so typename is "int". The search from 5 finds a
     * second "[]", so count is 2. Array.newInstance(int.class, {0,0}) builds an int[0][0], whose
     * class int[][] is returned. A name without "[]" goes straight to the class loader.
     */
    private Class getArrayClass( String type ) throws Throwable
    {
        int index = type.indexOf("[]");
        if ( index == -1 )
            return this.getClass().getClassLoader().loadClass( type );

        String typename = type.substring( 0, index );
        int count = 1;
        while( (index=type.indexOf( "[]", index+2 )) != -1 )
            count++;
        int[] int_array = new int[count];
        return Array.newInstance( this.loadClass(typename, this.getClass().getClassLoader()), int_array ).getClass();
    }
    

    /**
     * ClassLoader.loadClass cannot resolve primitive names, so the eight primitive keywords are
     * mapped to their class objects first; any other name is loaded through cl.
     */
    private Class loadClass( String typename, ClassLoader cl ) throws ClassNotFoundException
    {
        if ( "boolean".equals(typename) )
            return boolean.class;
        else if ( "char".equals(typename) )
            return char.class;
        else if ( "int".equals(typename) )
            return int.class;
        else if ( "long".equals(typename) )
            return long.class;
        else if ( "short".equals(typename) )
            return short.class;
        else if ( "float".equals(typename) )
            return float.class;
        else if ( "double".equals(typename) )
            return double.class;
        else if ( "byte".equals(typename) )
            return byte.class;

        return cl.loadClass( typename );
    }
    

    /**
     * Records the method name for request monitoring before dispatch. For an Axis2 call with reuse
     * enabled, the existing proxy runs the method. Otherwise an Axis2 call resolves a new
     * TemplateProxy from the current proxy's page path, so each call runs on a fresh component
     * instance. Non-Axis2 calls always use the existing proxy, and every path passes params and
     * pc.
     */
    protected final Object __invoke( String method ) throws CFCInvocationException{	
		RequestMonitorEventProcessor.setRequestFunctionName(method);
        if ( FusionContext.getCurrent().isAxis2Call() )
        {
            Boolean scope = this.getScope();
            // A null scope, meaning no reuseInstance setting anywhere, is treated the same as
            // false.
            if(null != scope && scope ) {
                try
                {
                    //Reuse the existing component instance.
                    return proxy.invoke( method, params, pc);
                }
                catch( Throwable t ) {
                    throw __createCFCInvocationException(t);
                }
            }
            try
            {
                // Resolved against the current request's page context, not pc, while the
                // invocation itself still uses pc.
                TemplateProxy tempProxy = TemplateProxyFactory.resolveFile( FusionContext.getCurrent().pageContext, new File( proxy.page.getPagePath()) );
                return tempProxy.invoke( method, params, pc );
            }
            catch ( Throwable t )
            {
                throw __createCFCInvocationException(t);
            }
        }
        try
        {
            return proxy.invoke(method, params, pc);
        }
        catch(Throwable t) {
            throw __createCFCInvocationException(t);
        }

    }

    /**
     * Returns TRUE, FALSE or null, and the component's own reuseInstance metadata wins over the
     * application's wssettings. Boolean.valueOf yields true only for "true" in any case, so e.g.
     * "yes" gives false, not null.
     */
    private Boolean getScope() {
        final AttributeCollection metadata = (AttributeCollection) this.proxy.getMetadata();
        Boolean scope = null;
        String strScope = (String)metadata.get(Key.getInstance("reuseInstance"));
        if(null != strScope) {
            scope = Boolean.valueOf(strScope);
        }
        if(null == scope) {
            //No scope defined in the cfc metadata. Let' get it from the application settings
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent()
                    .getApplicationName());
            // Without an application scope, settings map or wssettings entry the result stays
            // null.
            if (appScope != null) {
                Map appSettings = appScope.getApplicationSettingsMap();
                if(appSettings != null ) {
                    Map wssettings = (Map)appSettings.get("wssettings");
                    if(null != wssettings) {
                        strScope = (String)wssettings.get("reuseInstance");
                        if(null != strScope) {
                            scope = Boolean.valueOf(strScope);
                        }
                    }
                }
            }
        }
        return scope;
    }
    

    /**
     * Builds a message of bracketed "[class : message]" parts. It starts with t, plus the
     * NeoException detail when robust debugging is on, then follows nested throwables. For a
     * wrapper whose getCause returns IOException("x") the text becomes "[pkg.Wrapper :
     * msg][java.io.IOException : x]". With robust debugging, the stack trace of the last throwable
     * reached is appended.
     */
    public static CFCInvocationException __createCFCInvocationException(Throwable t)
    {
        StringBuffer buffer = new StringBuffer();
        try
        {
            buffer.append("[");
            buffer.append(t.getClass().getName());
            buffer.append(" : ");
            buffer.append( t.getLocalizedMessage() );
            if(ServiceFactory.getDebuggingService().isRobustEnabled() &&t instanceof NeoException) {
                // When the message already ends in '.', the detail follows it directly without an
                // extra ". ".
                if( buffer.charAt( buffer.length() - 1 ) != '.' ) {
                    buffer.append(". ");
                }
                NeoException nex = (NeoException) t;
                buffer.append( nex.getDetail() );
            }
            buffer.append("]");
            Method[] methods = t.getClass().getMethods();
            for (int i = 0; i < methods.length; i++)
            {
                Method m = methods[i];
                Class type = m.getReturnType();
                // Every public method returning a Throwable subtype is tried, except
                // fillInStackTrace, so getCause-style accessors lead to the next nested exception.
                if (type != null && !"fillInStackTrace".equalsIgnoreCase(m.getName()) && Throwable.class.isAssignableFrom(type))
                {
                    // Called with no arguments; any exception raised here ends the walk through
                    // the outer catch, keeping the text built so far.
                    Throwable temp = (Throwable) m.invoke(t, Constants.EMPTY_OBJECT_ARRAY);
                    // A result equal to t is ignored so a self-referencing accessor does not
                    // restart the scan on the same object.
                    if (temp != null && temp != t)
                    {
                        t = temp;
                        buffer.append("[");
                        buffer.append(t.getClass().getName());
                        buffer.append(" : ");
                        buffer.append(t.getLocalizedMessage());
                        buffer.append("]");
                        i = 0;
                        methods = t.getClass().getMethods();
                    }
                }
            }
            DebuggingService ds = ServiceFactory.getDebuggingService();
            if(ds.isRobustEnabled()) {
                buffer.append(ExceptionUtils.getStackTraceAsString(t));
            }
        }
        catch (Throwable e)
        {
        }

        // The cause given here is t as it stands after the walk, i.e. the last nested throwable
        // reached rather than the one passed in.
        return new CFCInvocationException(buffer.toString(), t);
    }
    

    /**
     * Resets the instance for reuse. The proxy must still be set here, because proxy.release() is
     * called unconditionally before the pool check-in.
     */
    public void __release()
    {

        // Per-call state is dropped before the pool check-in, so a pooled instance carries no
        // arguments, page context or proxy, and its next user must set proxy and pc again.
        params.clear();
        props.clear();
        pc = null;

       proxy.release();
       proxy =null;

        if (pool != null)
            pool.checkIn(this);
    }
}
