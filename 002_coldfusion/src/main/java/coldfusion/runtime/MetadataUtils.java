/*
 * Turns a component reference into a TemplateProxy through TemplateProxyFactory and returns that
 * proxy's metadata. The name lookup picks path or dotted-name resolution from the name's form; the
 * file lookups resolve straight from the file. Each method releases the proxy in a finally block,
 * so release runs even when getMetadata throws. getBasicComponentMetadata always asks for that
 * release.
 */
package coldfusion.runtime;

/**
 * Component metadata lookups.
 */
public class MetadataUtils {

    /**
     * The metadata of a component given by its web path without ".cfc" ("/a/b") or by its dotted
     * name ("a.b", found with the import list). It is the page class's own metadata, so what is
     * stored in it (such as a generated skeleton class) is seen by every instance.
     */
    public static Object getComponentMetadata(String name, NeoPageContext pageContext, String importList) throws Throwable {
        // Any slash or backslash chooses path lookup with ".cfc" appended, so "/a/b" resolves
        // "/a/b.cfc". Otherwise "a.b" is resolved as a dotted name against importList.
        TemplateProxy proxy = name.indexOf('/') != -1 || name.indexOf('\\') != -1
                ? TemplateProxyFactory.resolvePath(name + ".cfc", pageContext)
                : TemplateProxyFactory.resolveName(name, pageContext, importList);
        try {
            return proxy.getMetadata();
        } finally {
            proxy.release();
        }
    }

    /**
     * The metadata of the component in file, which the caller named name; with its own
     * TemplateProxy released after the lookup when release is set.
     */
    public static Object getComponentMetadata(java.io.File file, NeoPageContext pageContext, String name, boolean release) throws Throwable {
        TemplateProxy proxy = TemplateProxyFactory.resolveFile(pageContext, file);
        try {
            return proxy.getMetadata();
        } finally {
            if (release) proxy.release();
        }
    }

    /** The metadata of the component in file, which the caller named name. */
    public static Object getBasicComponentMetadata(java.io.File file, NeoPageContext pageContext, String name) throws Throwable {
        return getComponentMetadata(file, pageContext, name, true);
    }
}
