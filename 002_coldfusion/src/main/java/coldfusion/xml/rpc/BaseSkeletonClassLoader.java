/*
 * Generates and loads skeleton classes for components on demand, separately for web service and
 * REST calls. findClass resolves the component's template proxy and reuses a Class cached in the
 * component metadata under the "skeleton" or "restskeleton" key. Failing that, it assembles fresh
 * bytes, may save them to outputdir, stores them in a static byte map, defines the class and
 * records it in the metadata. It also assembles matching BeanInfo bytes, which are only defined
 * when a later findClass asks for that BeanInfo name. During a REST refresh, a static
 * per-application record makes sure each class is regenerated once.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.util.FastHashtable;
import coldfusion.util.IOUtils;
import coldfusion.util.Key;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

public class BaseSkeletonClassLoader extends ClassLoader
{
    /**
     * Metadata key for web service skeletons; metaKey switches to the REST key when restCall is
     * set.
     */
    private static final String WS_SKELETON = "skeleton";
    private static final String RS_SKELETON =  "restskeleton";
    /**
     * Static byte maps shared by all loader instances, keyed by Java class name; getBytesMap picks
     * one, so REST and web service bytes never mix.
     */
    private static final FastHashtable axis_byte_cache = new FastHashtable();
    private static final FastHashtable rest_byte_cache = new FastHashtable();
    protected String outputdir;
    private boolean restCall = false;
    private String metaKey = WS_SKELETON;
    /**
     * Maps an application name key to a table of class name keys already regenerated during that
     * application's REST refresh.
     */
    private static final FastHashtable loadedClasses = new FastHashtable();
    /**
     * Names this instance has generated and not yet reported through isClassNotFound.
     */
    private final Set<String> newClasses = new HashSet<String>();

    static {
        // Lets the JVM lock per class name rather than on the whole loader, so different skeletons
        // can load concurrently.
        ClassLoader.registerAsParallelCapable();
    }

    private static void addClass(String appName, String className) {
        synchronized (loadedClasses) {
            FastHashtable appClasses = (FastHashtable) loadedClasses.get(Key.getInstance(appName));
            if(appClasses == null) {
                appClasses = new FastHashtable();
                loadedClasses.put(Key.getInstance(appName), appClasses);
            }
            appClasses.put(Key.getInstance(className), "");
        }
    }

    /**
     * Returns false when the application has no table yet, so the first class in a refresh is
     * always regenerated.
     */
    private static boolean isClassPresent(String appName, String className) {
        synchronized (loadedClasses) {
            FastHashtable appClasses = (FastHashtable) loadedClasses.get(Key.getInstance(appName));
            if(appClasses == null)
                return false;
            return appClasses.get(Key.getInstance(className)) != null;
        }
    }

    public static void resetLoadedClasses(String appName) {
        synchronized (loadedClasses) {
            loadedClasses.put(Key.getInstance(appName), null);
        }
    }

    public BaseSkeletonClassLoader(String outputdir, NeoPageContext pageContext) {
        super(BaseSkeletonClassLoader.class.getClassLoader());

        this.outputdir = outputdir;
    }

    /**
     * With restCall true, the REST byte map and metadata key are used and generated bytes get
     * annotations added.
     */
    public BaseSkeletonClassLoader(String outputdir, NeoPageContext pageContext, boolean restCall) {
        super(BaseSkeletonClassLoader.class.getClassLoader());
        this.outputdir = outputdir;
        this.restCall = restCall;
        if (restCall) {
            this.metaKey = RS_SKELETON;
        }
    }

    @Override
    public InputStream getResourceAsStream(String name)
    {
        // Drops the six-character ".class" suffix and turns path separators into dots, e.g.
        // "a/b/Foo.class" becomes "a.b.Foo", which matches the byte map keys.
        name = name.substring(0, name.length() - 6).replace('/', '.');
        return new BufferedInputStream(new ByteArrayInputStream((byte[]) getBytesMap().get(name)));
    }
    public FastHashtable getBytesMap() {
        if (this.restCall) {
            return rest_byte_cache;
        } else {
            return axis_byte_cache;
        }
    }

    @Override
    protected Class findClass(String className) throws ClassNotFoundException
    {
        TemplateProxy proxy = null;

        // javaName is used as the key for caching, saving and defining; className is used to
        // resolve the template.
        final String javaName = SkeletonClassLoader.getSafeJavaName(className);

        try
        {
            // BeanInfo bytes are never assembled here; they exist only if an earlier findClass for
            // the component stored them.
            if (className.endsWith("BeanInfo"))
            {
                byte[] bytes = (byte[]) getBytesMap().get(javaName);
                if(bytes == null) {
                    throw new ClassNotFoundException(javaName);
                }
                return defineClass(javaName, bytes, 0, bytes.length);
            }

            NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
            try
            {
                proxy = resolveProxy(className, pageContext);
            }catch(CfJspPage.NoSuchTemplateException nte) {
                if (!className.equalsIgnoreCase("WEBINF.cftags.component")) {
                    throw nte;
                }
                // Only the base component name falls back to the WEB-INF.cftags.component
                // template; any other missing template propagates.
                proxy = TemplateProxyFactory.resolveName("WEB-INF.cftags.component", pageContext);
            }

            AttributeCollection metadata = (AttributeCollection) proxy.getMetadata();
            // Asks for the metadata a second time if the first call returned null.
            if(null == metadata) {
                metadata = (AttributeCollection) proxy.getMetadata();
            }
            Class clazz = null;
            boolean toRefresh = false;
            String appName = FusionContext.getCurrent().getRestRefreshApplication();
            // In a refresh the cached skeleton is ignored unless this class is already recorded
            // for the app. For example, the first Foo lookup regenerates and records Foo, and a
            // second lookup reuses the metadata class.
            if(appName != null) {  // Rest call using refresh
                toRefresh = true;
                if(isClassPresent(appName, javaName))
                    toRefresh = false;
            }
            if(metadata != null && !toRefresh)
                clazz = getSkeletonMetadata(metadata);
            // Reached when the metadata is null, holds no skeleton, or a refresh requires
            // regeneration.
            if(clazz == null){ // First skeleton created for the file
                newClasses.add(className);
                byte[] bytes = getSkeletonBytes(proxy);
                if(TemplateClassLoader.getSaveClasses())
                {
                    File out = new File(outputdir + File.separator + javaName + ".class");
                    IOUtils.saveFile(out, new ByteArrayInputStream(bytes));
                }

                // Bytes are cached before defining, so getResourceAsStream can serve them.
                getBytesMap().put(javaName, bytes);

                // Takes the package from the last dot, e.g. "a.b.Foo" gives "a.b"; a name without
                // a dot stays in the default package.
                String packageName = "";
                int indexOfDot = javaName.lastIndexOf(".");
                if (-1 != indexOfDot) {
                    packageName = javaName.substring(0 , indexOfDot);
                }
                if(packageName.length() > 0) {
                    try {
                        definePackage(packageName, null, null, null, null, null, null, null);
                    } catch (IllegalArgumentException ignored) {
                        // if the package was already defined, ignore and continue
                    }
                }
                clazz = defineClass(javaName, bytes, 0, bytes.length);
                // Storing the class in the metadata lets later loads of the same component skip
                // assembly.
                updateSkeletonMetadata(metadata, clazz);
                if(appName != null)
                    addClass(appName, javaName);

                // The BeanInfo name is the class name plus "BeanInfo", which is the name the
                // branch above looks up.
                final String beanName = javaName + "BeanInfo";

                final byte[] beanBytes = getSkeletonBeanInfoBytes(proxy);

                // under a security manager the file is saved with this code's privileges
                if(TemplateClassLoader.getSaveClasses())
                {
                    if(System.getSecurityManager() == null)
                    {
                        File out = new File(outputdir + File.separator + beanName + ".class");
                        IOUtils.saveFile(out, new ByteArrayInputStream(beanBytes));
                    } else {
                        try
                        {
                            // The save runs with this code's own permissions rather than those of
                            // the calling code.
                            AccessController.doPrivileged(new PrivilegedExceptionAction()
                            {
                                @Override
                                public Object run() throws IOException
                                {
                                    File out = new File(outputdir + File.separator + beanName + ".class");
                                    IOUtils.saveFile(out, new ByteArrayInputStream(beanBytes));
                                    return null;
                                }
                            });
                        } catch(PrivilegedActionException e)
                        {
                            // Rethrown here, then caught by the Throwable handler below and
                            // wrapped in a ClassNotFoundException.
                            throw e;
                        }
                    }
                }
                getBytesMap().put(beanName, beanBytes);
            }
            return clazz;
        } catch(ClassNotFoundException ex) {
            throw ex;
        } catch (Throwable t)
        {
            throw new ClassNotFoundException(javaName, t);
        } finally
        {
            // Runs on every path; on the BeanInfo path proxy is still null, so nothing is
            // released.
            if (proxy != null)
            {
                proxy.release();
            }
        }
    }

    /**
     * Overridable hook for how a class name becomes a template proxy.
     */
    protected TemplateProxy resolveProxy(String className, NeoPageContext pageContext) throws Throwable {
        return TemplateProxyFactory.resolveName(className, pageContext);
    }

    /**
     * Together with getSkeletonMetadata, this uses the instance's metaKey, so REST and web service
     * classes stay separate in the same metadata.
     */
    protected void updateSkeletonMetadata(AttributeCollection metadata, Class clazz) {
        metadata.put(this.metaKey, clazz);
    }

    protected Class getSkeletonMetadata(AttributeCollection metadata) {
        return (Class) metadata.get(this.metaKey);
    }

    protected byte[] getSkeletonBeanInfoBytes(TemplateProxy proxy) throws Throwable
    {
        return new SkeletonAssembler().assembleBeanInfo(proxy, FusionContext.getCurrent().pageContext);
    }

    protected byte[] getSkeletonBytes(TemplateProxy proxy) throws Throwable
    {
        byte[] bytes = new SkeletonAssembler().assemble(proxy, FusionContext.getCurrent().pageContext);
        if(this.restCall)
            bytes = annotateClass(bytes, proxy);
        return bytes;
    }

    /**
     * Returns true only once per name this loader generated; a repeat call returns false because
     * remove takes the name out.
     */
    public boolean isClassNotFound(String className) {
        return newClasses.remove(className);
    }

    /**
     * Rewrites the assembled class through ASM, with AnnotationClassAdapter adding data from the
     * component metadata. SKIP_DEBUG drops debug attributes. ClassWriter(0) does not recompute
     * frames or max stack, so the adapter must keep them valid.
     */
    private byte[] annotateClass(byte[] classBytes, TemplateProxy proxy) {
        AttributeCollection descriptor = (AttributeCollection) proxy.getMetadata();

        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new ClassWriter(0);
        ClassVisitor cv = new AnnotationClassAdapter(cw, descriptor);
        cr.accept(cv, ClassReader.SKIP_DEBUG);

        return cw.toByteArray();
    }
}
