/*
 * Loads CFC skeleton classes for web service calls and registers bean serializer and deserializer
 * factories for them in an Axis type mapping. When the trusted cache is on, newInstance reuses a
 * pooled skeleton from a soft cache keyed by context path plus CFC path; otherwise it clears the
 * cache and loads the skeleton class through loadSkeleton. loadSkeleton first sets the message
 * encoding style from the component's style metadata and hands the matching type mapping to the
 * loader. That way the findClass and loadClass overrides can register classes as they load. Static
 * helpers map CF type names to Java types and build Java-safe class names.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.security.BasicPolicy;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.FastHashtable;
import coldfusion.util.SoftCache;
import coldfusion.util.SoftPool;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.MessageContext;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.encoding.ser.BaseDeserializerFactory;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.wsdl.fromJava.Namespaces;

/**
 * Custom classloader for CFCs
 */
public class SkeletonClassLoader extends BaseSkeletonClassLoader
{
    /**
     * Mapping that findClass and loadClass register into. loadSkeleton sets it before loading; it
     * is null when there was no message context, and then nothing is registered.
     */
    private TypeMapping tm;

    /**
     * @param outputdir
     *            the output directory
     * @param parent
     *            the page context
     */
    public SkeletonClassLoader(String outputdir, NeoPageContext parent)
    {
        super(outputdir, parent);
    }

    /**
     * Maps CF type names to Java type names. Lookups are case-sensitive, so a key such as "String"
     * is not found and convertType returns it unchanged.
     */
    private static final FastHashtable typeMappings;

    static
    {
        typeMappings = new FastHashtable();
        typeMappings.put("string", "java.lang.String");
        typeMappings.put("uuid", "java.lang.String");
        typeMappings.put("guid", "java.lang.String");
        typeMappings.put("query", "coldfusion.xml.rpc.QueryBean");
        typeMappings.put("documentquery",
                "coldfusion.xml.rpc.DocumentQueryBean");
        typeMappings.put("void", "void");
        typeMappings.put("numeric", "java.lang.Double");
        typeMappings.put("boolean", "java.lang.Boolean");
        typeMappings.put("date", "java.util.Calendar");
        typeMappings.put("any", "java.lang.Object");
        typeMappings.put("array", "java.lang.Object[]");
        typeMappings.put("binary", "byte[]");
        typeMappings.put("struct", "java.util.Map");
        typeMappings.put("xml", "org.w3c.dom.Document");
    }

    /**
     * Pools of skeleton instances, keyed by context path plus CFC path
     */
    private static final SoftCache skel_cache;

    static
    {
        // Supplies an empty SoftPool for any key the cache has to fetch, so each CFC path gets its
        // own pool.
        skel_cache = new SoftCache()
        {
            public Object fetchSerial(Object key)
            {
                return new SoftPool();
            }
        };
    }

    /**
     * A name is a CFC when convertType leaves it unchanged and it is neither an array such as
     * "x[]" nor a "query[...]" form; e.g. "my.Person" gives true and "string" gives false.
     */
    public static final boolean isCFC(String str)
    {
        if (str == null)
            return false;
        // "void" maps to itself, so without this check it would pass the unchanged-type test
        // below.
        if ("void".equalsIgnoreCase(str))
            return false;

        if (str.equals(convertType(str)))
        {
            if (str.endsWith("[]"))
                return false;
            if (str.startsWith("query[") && str.endsWith("]"))
                return false;
            return true;
        }
        return false;
    }

    /**
     * True only for unmapped names ending in "[]", e.g. "my.Person[]"; mapped names and "void"
     * give false.
     */
    public static final boolean isCFCArray(String str)
    {
        if (str == null)
            return false;
        if ("void".equalsIgnoreCase(str))
            return false;

        if (str.equals(convertType(str)))
        {
            if (str.endsWith("[]"))
                return true;
            if (str.startsWith("query[") && str.endsWith("]"))
                return false;
            return false;
        }
        return false;
    }

    /**
     * True for the unmapped "query[...]" form such as "query[a,b]". Plain "query" maps to
     * QueryBean and so gives false.
     */
    public static final boolean isQuery(String str)
    {
        if (str == null)
            return false;
        if ("void".equalsIgnoreCase(str))
            return false;

        if (str.equals(convertType(str)))
        {
            if (str.endsWith("[]"))
                return false;
            if (str.startsWith("query[") && str.endsWith("]"))
                return true;
            return false;
        }

        return false;
    }

    public static final String convertType(String str)
    {
        String val = (String) typeMappings.get(str);
        return (val == null) ? str : val;
    }

    /**
     * For a java class, return Qname
     */
    private static QName getQName(String className)
    {
        String name;

        // The local part is the text after the last dot, e.g. "a.b.Person" gives "Person", and a
        // name with no dot is used whole. The namespace comes from makeNamespace on the full class
        // name.
        int index = className.lastIndexOf(".");
        if (index == -1)
        {
            name = className;
        }
        else
        {
            name = className.substring(index + 1);
        }
        return new QName(Namespaces.makeNamespace(className), name);
    }

    /**
     * @param requestPath
     *            the fullPath to the CFC
     * @param msgContext
     *            the current MessageContext
     * @param pageContext
     *            the pageContext in use
     */
    public static final CFComponentSkeleton newInstance(String requestPath,
            NeoPageContext pageContext, MessageContext msgContext)
            throws Throwable
    {
        // The output directory is read from a servlet context attribute. No template proxy is
        // passed, so the overload resolves one from the request path.
        ClassLoader ldr = new SkeletonClassLoader((String) pageContext
                .getServletContext().getAttribute(
                        "coldfusion.xml.rpc.CFCServlet.outputdir"), pageContext);
        return newInstance(requestPath, pageContext, msgContext, ldr, null);
    }

    private static BasicPolicy policy;

    public static CFComponentSkeleton newInstance(String requestPath,
            NeoPageContext pageContext, MessageContext msgContext,
            ClassLoader loader, TemplateProxy tp) throws Throwable
    {
        // The basic policy is looked up once and, if present, given the skeleton cache. While the
        // lookup yields null, every call tries again.
        if (policy == null)
        {
            policy = ServiceFactory.getSecurityService().getBasicPolicy();
            if (policy != null)
            {
                policy.setClassCache(skel_cache);
            }
        }
        try
        {
            // With the trusted cache on, pooled skeletons are reused; otherwise the whole cache is
            // cleared on each call, so no pooled skeleton is handed out.
            boolean useCache = ServiceFactory.getRuntimeService()
                    .isTrustedCache();
            CFComponentSkeleton skel = null;
            SoftPool pool = null;
            if (useCache)
            {
                String context_path = ((HttpServletRequest) pageContext
                        .getRequest()).getContextPath();
                // Lookup and checkout run under one lock on the shared cache. The key joins
                // context path and request path, e.g. "/app" plus "/svc/Foo.cfc" gives
                // "/app/svc/Foo.cfc".
                synchronized (skel_cache)
                {
                    pool = (SoftPool) skel_cache.get(context_path + requestPath);
                    skel = (CFComponentSkeleton) pool.checkOut();
                }
            }
            else
            {
                skel_cache.clear();
            }
            if (null == tp)
            {
                tp = TemplateProxyFactory.resolvePath(requestPath, pageContext);
            }

            // A skeleton is built from a loaded class only when the pool gave none back, or when
            // caching is off.
            if (skel == null)
            {
                Class clazz = loadSkeleton(loader, tp, pageContext, msgContext);
                skel = (CFComponentSkeleton) clazz.newInstance();
            }
            // Pooled and new skeletons alike are rebound to this request's template proxy and page
            // context. pool is null when caching is off.
            skel.__setTemplateProxy(tp);
            skel.__setPageContext(pageContext);
            skel.__setPool(pool);

            return skel;
        }
        catch (Throwable e)
        {
            Throwable t = e;
            // Walks nested ClassNotFoundException causes down to the underlying error, so a
            // missing template behind class loading is reported as an unresolved data type that
            // names the missing file.
            while (t instanceof ClassNotFoundException
                    && ((ClassNotFoundException) t).getException() != null)
                t = ((ClassNotFoundException) t).getException();

            if (t instanceof CfJspPage.NoSuchTemplateException)
            {
                throw new UnresolvedCFCDataTypeException(
                        ((CfJspPage.NoSuchTemplateException) t).missingFileName);
            }
            else
            {
                // Any other failure is rethrown as the unwrapped cause.
                throw t;
            }
        }
    }

    public static final CFComponentSkeleton newInstance(String fullPath,
            NeoPageContext pageContext) throws Throwable
    {
        // Passes a null message context, so loadSkeleton sets no encoding style and no serializers
        // are registered.
        return newInstance(fullPath, pageContext, null);

    }

    public static class UnresolvedCFCDataTypeException extends
            ApplicationException
    {
        public String type;

        UnresolvedCFCDataTypeException(String t)
        {
            type = t;
        }
    }

    private static Class loadSkeleton(ClassLoader loader, TemplateProxy proxy,
            NeoPageContext pageContext, MessageContext msgContext)
            throws Throwable
    {
        // The component metadata supplies both the encoding style and the name of the class to
        // load.
        AttributeCollection metadata = (AttributeCollection) proxy.getMetadata();
        TypeMapping mapping = null;
        if (null != msgContext)
        {
            String document = (String) metadata.get("style");
            // A "document" style in any case clears the encoding style. Anything else, including
            // no style at all, uses SOAP encoding, and the type mapping is then taken for
            // whichever style was set.
            if (document != null && document.equalsIgnoreCase("document"))
            {
                msgContext.setEncodingStyle("");
            }
            else
            {
                msgContext
                        .setEncodingStyle(org.apache.axis.Constants.URI_DEFAULT_SOAP_ENC);
            }

            TypeMappingRegistry typeMappingRegistry = msgContext
                    .getTypeMappingRegistry();

            mapping = (TypeMapping) typeMappingRegistry
                    .getOrMakeTypeMapping(msgContext.getEncodingStyle());
        }
        // The mapping must be set before loadClass, because findClass and loadClass register with
        // it while loading. A loader of another type gets no mapping.
        if (loader instanceof SkeletonClassLoader)
            ((SkeletonClassLoader) loader).setTm(mapping);
        return loader.loadClass((String) metadata.get("name"));
    }

    /**
     * Splits on dots and rebuilds each segment as a Java identifier. Characters that can't be part
     * of one are dropped, and "_" is put first when the first character can't start one, e.g.
     * "my.1st-cfc" gives "my._1stcfc". Empty segments such as those in "a..b" are skipped by the
     * tokenizer.
     */
    protected static final String getSafeJavaName(String name)
    {
        StringBuffer buf = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(name, ".");
        boolean first = true;

        while (tok.hasMoreTokens())
        {
            if (!first)
                buf.append('.');

            String x = tok.nextToken();
            if (!Character.isJavaIdentifierStart(x.charAt(0)))
            {
                buf.append("_");
            }

            char[] c = x.toCharArray();

            for (int i = 0; i < c.length; i++)
            {
                char ch = c[i];
                if (Character.isJavaIdentifierPart(ch))
                    buf.append(ch);
            }

            first = false;
        }

        // On Windows the package part is lowercased and the last segment capitalized, e.g.
        // "My.Pkg.person" gives "my.pkg.Person".
        if (SystemInfo.isWindows())
        {
            return normalizePackageName(buf.toString());
        }
        else
        {
            return buf.toString();
        }
    }

    private static final String normalizePackageName(String p)
    {
        int dotIndex = p.lastIndexOf('.');

        if (dotIndex == -1)
        {
            return p;
        }

        // The package prefix keeps its trailing dot, so the concatenation restores the separator.
        String pckage = p.substring(0, dotIndex + 1);
        return pckage.toLowerCase()
                + capitalizeFirstChar(p.substring(dotIndex + 1));

    }

    public static String capitalizeFirstChar(String name)
    {
        // null and empty names are returned as they are.
        if (name == null || name.equals(""))
        {
            return name;
        }
        char start = name.charAt(0);
        if (Character.isLowerCase(start))
        {
            start = Character.toUpperCase(start);
            return start + name.substring(1);
        }
        return name;
    }

    protected Class findClass(String className) throws ClassNotFoundException
    {
        // The base loader supplies the class first. Serializers are registered only when
        // isClassNotFound reports the name, under a QName built from the sanitized Java name.
        Class clazz = super.findClass(className);

        if (isClassNotFound(className))
        {
            String javaName = getSafeJavaName(className);
            QName qn = getQName(javaName);
            if (tm != null)
            {
                tm.register(clazz, qn, BaseSerializerFactory.createFactory(
                        BeanSerializerFactory.class, clazz, qn),
                        BaseDeserializerFactory.createFactory(
                                BeanDeserializerFactory.class, clazz, qn));
            }
        }

        return clazz;
    }

    protected Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException
    {
        Class clazz = super.loadClass(name, resolve);

        // Only the base skeleton class is registered here, under a QName from its own name. A
        // JAXRPCException from the registration is swallowed, so loading still returns the class.
        if ("coldfusion.xml.rpc.CFComponentSkeleton".equals(name))
        {
            QName qn = getQName(name);
            if (tm != null)
            {
                try
                {
                    tm.register(clazz, qn, BaseSerializerFactory
                            .createFactory(BeanSerializerFactory.class, clazz,
                                    qn), BaseDeserializerFactory.createFactory(
                            BeanDeserializerFactory.class, clazz, qn));
                }
                catch (JAXRPCException e)
                {
                }
            }
        }

        return clazz;
    }

    public void setTm(TypeMapping tm)
    {
        this.tm = tm;
    }
}
