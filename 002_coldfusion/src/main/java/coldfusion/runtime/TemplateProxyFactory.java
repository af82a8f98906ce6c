/*
 * Finds component files by name or web path and turns them into constructed TemplateProxy
 * instances. Every by-name entry point goes through find, which tries each candidate path in the
 * page's directory, then under the web root with mappings on, then in every custom tag path. The
 * file it finds goes to the private resolveFile, which loads the page class, picks a persistent or
 * plain proxy from its metadata and constructs it. The fusion context comes from the page context
 * when it has one, else from the current thread.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Makes component instances. A dotted name ("a.b.c") is looked for as a/b/c.cfc in the directory
 * of the running page, under the web root and the mappings, then in the custom tag paths; each
 * cfimport path of the page is tried as a prefix too.
 */
public class TemplateProxyFactory {

    /** The file of the named component, or null. */
    public static File getTemplateFile(String name, NeoPageContext pageContext) {
        // No import prefixes are tried here, and null stands both for a null name and for no match
        // anywhere.
        return find(name, pageContext, null);
    }

    /** The file of the named component; an error when there is none. */
    public static File getResolvedFile(String name, NeoPageContext pageContext) {
        File f = find(name, pageContext, null);
        if (f == null) throw new ComponentNotFoundException(name);
        return f;
    }

    private static File find(String name, NeoPageContext pageContext, String importList) {
        if (name == null) return null;
        File direct = new File(name);
        // A name that is already the path of an existing .cfc file is used as it stands, before
        // any dot-to-slash change.
        if (name.toLowerCase().endsWith(".cfc") && direct.isFile()) return direct;
        // Example: "a.b.c" becomes "a/b/c.cfc"; with importList "lib, x.y" the candidates are
        // "a/b/c.cfc", "lib/a/b/c.cfc" and "x/y/a/b/c.cfc", in that order, and blank prefixes are
        // skipped.
        String relative = name.replace('.', '/') + ".cfc";
        List<String> candidates = new ArrayList<String>();
        candidates.add(relative);
        if (importList != null) {
            for (String prefix : importList.split(",")) {
                if (prefix.trim().length() > 0) candidates.add(prefix.trim().replace('.', '/') + "/" + relative);
            }
        }
        FusionContext fc = pageContext != null && pageContext.getFusionContext() != null ? pageContext.getFusionContext() : FusionContext.getCurrent();
        // Each candidate is tried in all three places before the next one, so the bare name found
        // only in a custom tag path wins over an import-prefixed name in the page's directory.
        for (String c : candidates) {
            if (fc != null && fc.getPagePath() != null) {
                File here = new File(new File(fc.getPagePath()).getParentFile(), c);
                if (here.isFile()) return here;
            }
            if (fc != null) {
                // Mappings are switched on for this one lookup, and the finally puts back the
                // earlier setting, so the context the page keeps using is left as it was even when
                // getRealPath throws.
                boolean old = fc.setUseMappings(true);
                try {
                    String real = fc.getRealPath("/" + c);
                    if (real != null && new File(real).isFile()) return new File(real);
                } finally {
                    fc.setUseMappings(old);
                }
            }
            try {
                for (Iterator i = ServiceFactory.getRuntimeService().getCustomtags().values().iterator(); i.hasNext();) {
                    // Each value of the custom tag map is taken as a directory through
                    // String.valueOf.
                    File f = new File(String.valueOf(i.next()), c);
                    if (f.isFile()) return f;
                }
            } catch (RuntimeException e) {
                // no runtime service: no custom tag paths
            }
        }
        return null;
    }

    /** A new instance of the named component. */
    public static TemplateProxy resolveName(String name, NeoPageContext pageContext) throws Throwable {
        return resolveName(name, pageContext, null);
    }

    public static TemplateProxy resolveName(String name, NeoPageContext pageContext, String importList) throws Throwable {
        File f = find(name, pageContext, importList);
        if (f == null) throw new ComponentNotFoundException(name);
        return resolveFile(pageContext, f, name);
    }

    /**
     * A new instance of the component in file, called fullName (its dotted name is worked out
     * from the file when fullName is null).
     */
    public static TemplateProxy resolveName(String name, NeoPageContext pageContext, File file, String fullName,
            boolean useMappings, String importList) throws Throwable {
        // An existing file skips the search entirely; otherwise fullName, when given, is the name
        // searched for in place of name.
        if (file != null && file.isFile()) return resolveFile(pageContext, file, fullName != null ? fullName : name);
        return resolveName(fullName != null ? fullName : name, pageContext, importList);
    }

    /** A new instance of the component at a web path ("/a/b.cfc"). */
    public static TemplateProxy resolvePath(String path, NeoPageContext pageContext) throws Throwable {
        FusionContext fc = pageContext != null && pageContext.getFusionContext() != null ? pageContext.getFusionContext() : FusionContext.getCurrent();
        String real = fc == null ? null : fc.getRealPath(path);
        // A path that maps to no existing file fails here, with the path itself as componentName.
        if (real == null || !new File(real).isFile()) throw new ComponentNotFoundException(path);
        // Example: "/a/b.cfc" or "\a\b.cfc" both give the dotted name "a.b".
        String name = path.replace('\\', '/');
        if (name.startsWith("/")) name = name.substring(1);
        if (name.toLowerCase().endsWith(".cfc")) name = name.substring(0, name.length() - 4);
        return resolveFile(pageContext, new File(real), name.replace('/', '.'));
    }

    public static TemplateProxy resolveFile(NeoPageContext pageContext, File file) throws Throwable {
        return resolveFile(pageContext, file, null);
    }

    private static TemplateProxy resolveFile(NeoPageContext pageContext, File file, String fullName) throws Throwable {
        if (fullName == null) fullName = dottedName(file, pageContext);
        FusionContext fc = pageContext != null ? pageContext.getFusionContext() : FusionContext.getCurrent();
        // The page class is loaded from the file's path with a fresh, empty VariableScope made for
        // this call alone.
        CfJspPage page = TemplateClassLoader.newInstance(fc == null ? null : fc.getServletContext(), file.getPath(), new VariableScope(), null);
        Object persistent = ((java.util.Map) page.getMetaData()).get("PERSISTENT");
        // A PERSISTENT metadata value that Cast._boolean reads as true selects the ORM proxy; a
        // missing key gives a plain TemplateProxy.
        TemplateProxy proxy = persistent != null && Cast._boolean(persistent)
                ? new coldfusion.orm.PersistentTemplateProxy(page, fullName) : new TemplateProxy(page, fullName);
        // The proxy is constructed against the calling page context before any caller gets it.
        proxy.construct(pageContext);
        return proxy;
    }

    /** The dotted name of a component file: its path under the web root, else its file name. */
    private static String dottedName(File file, NeoPageContext pageContext) {
        String path = file.getAbsolutePath().replace('\\', '/');
        FusionContext fc = pageContext != null && pageContext.getFusionContext() != null ? pageContext.getFusionContext() : FusionContext.getCurrent();
        // Example: with the web root "/srv/www", a file "/srv/www/x/y/Z.cfc" gives "x.y.Z", and a
        // file outside the root gives just "Z".
        String root = fc == null || fc.getServletContext() == null ? null : fc.getServletContext().getRealPath("/");
        if (root != null) {
            root = new File(root).getAbsolutePath().replace('\\', '/');
            // The trailing slash keeps a root of "/srv/www" from matching a file under
            // "/srv/www2".
            if (!root.endsWith("/")) root += "/";
            if (path.startsWith(root)) path = path.substring(root.length());
            else path = file.getName();
        } else {
            path = file.getName();
        }
        if (path.toLowerCase().endsWith(".cfc")) path = path.substring(0, path.length() - 4);
        return path.replace('/', '.');
    }

    /** No component of that name was found. */
    public static class ComponentNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String componentName;

        public ComponentNotFoundException(String componentName) {
            this.componentName = componentName;
        }
    }
}
