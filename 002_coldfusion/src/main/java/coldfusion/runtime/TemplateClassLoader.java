/*
 * Turns a template file into a loaded page class. findClass canonicalizes the path and serves the
 * cached class when the file's timestamp still matches or the trusted cache is on. Otherwise it
 * asks the compiler, by reflection, for class bytes, defines them in a fresh loader, and records
 * class and timestamp in two static maps. newInstance builds on findClass to create and scope a
 * page object, and findApplicationFile walks directories upward for the application file. The
 * static caches are shared by every caller and keyed by canonical path; each loader instance
 * serves only the bytes of one translation.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.RuntimeWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

/**
 * Finds the page class of a template. Each template is translated by the CFML compiler
 * (coldfusion.compiler.NeoTranslator) into class files, which one TemplateClassLoader loads; a
 * class is kept until its template file changes (for good with the trusted cache on). A
 * component that runs only in the browser gives JSDummyCFC.
 */
public class TemplateClassLoader extends ClassLoader {
    /**
     * Page class by canonical template path; concurrent maps let the unlocked fast path in
     * findClass read while another thread stores.
     */
    private static final Map<String, Class> classes = new ConcurrentHashMap<String, Class>();
    /**
     * The file timestamp, under the same key, that the cached class was translated from.
     */
    private static final Map<String, Long> modified = new ConcurrentHashMap<String, Long>();
    /**
     * Read once, when the class is initialized.
     */
    private static boolean saveClasses = Boolean.getBoolean("coldfusion.saveclasses");

    private final String templatePath;
    /**
     * Class bytes of one translation by binary class name; findClass(String) defines classes from
     * here only.
     */
    private final Map<String, byte[]> classBytes;

    TemplateClassLoader(String templatePath, Map<String, byte[]> classBytes) {
        // The parent is the loader of this class, so runtime classes resolve there, and
        // parent-first delegation means a translated class never shadows a class the parent
        // already has.
        super(TemplateClassLoader.class.getClassLoader());
        this.templatePath = templatePath;
        this.classBytes = classBytes;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classBytes.get(name);
        // A name outside this translation ends in ClassNotFoundException.
        if (bytes == null) throw new ClassNotFoundException(name);
        // Each name is defined at most once per loader, because loadClass returns an already
        // loaded class before calling findClass.
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** Whether translated classes are also written to disk (-Dcoldfusion.saveclasses). */
    public static boolean getSaveClasses() {
        return saveClasses;
    }

    /**
     * The page class of the template at realPath, translated when new or changed; null when
     * the file doesn't exist.
     */
    public static Class findClass(ServletContext context, String realPath) throws IOException {
        if (realPath == null) return null;
        File file = new File(realPath);
        if (!file.isFile()) return null;
        // The canonical path lets different spellings of one file share a cache entry.
        String key = file.getCanonicalPath();
        Class c = classes.get(key);
        Long stamp = modified.get(key);
        // Fast path without the lock: a cached class is returned when the trusted cache is on or
        // when the stored timestamp equals the file's; with the trusted cache on, the stamp is
        // never compared.
        if (c != null && (trustedCache() || stamp != null && stamp.longValue() == file.lastModified())) return c;
        // One lock for all templates, so translations run one at a time.
        synchronized (TemplateClassLoader.class) {
            // Read before translating: if the file changes during translation, the stored stamp is
            // older than the file, and the next call translates again.
            long lastModified = file.lastModified();
            Map<String, byte[]> translated = new java.util.HashMap<String, byte[]>();
            Map result = translate(context, file);
            String mainClass = null;
            for (Object e : result.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                // Only byte[] values are class files; other entries of the result are skipped
                // here.
                if (!(entry.getValue() instanceof byte[])) continue;
                String name = (String) entry.getKey();
                translated.put(name, (byte[]) entry.getValue());
                // Nested and inner classes carry '$' in their names, so a name without one is
                // taken as the page class, e.g. cftest and cftest$func1 give cftest.
                if (name.indexOf('$') < 0) mainClass = name;
            }
            if (mainClass == null) {
                // a component for the browser only: no class runs on the server
                if (result.containsKey("__JSCLASS__")) return coldfusion.compiler.JSDummyCFC.class;
                // Neither a page class nor a browser-only component: this is reported as no such
                // template.
                throw new CfJspPage.NoSuchTemplateException(realPath);
            }
            try {
                // A fresh loader for each translation, since a loader can't redefine a name and an
                // older class stays in its own loader.
                c = new TemplateClassLoader(key, translated).loadClass(mainClass);
            } catch (ClassNotFoundException e) {
                throw new RuntimeWrapper(e);
            }
            // Stored only after loading succeeded; a failed translation leaves any earlier entry
            // in place.
            classes.put(key, c);
            modified.put(key, Long.valueOf(lastModified));
            return c;
        }
    }

    /** With the trusted cache on, a translated template is kept even when its file changes. */
    private static boolean trustedCache() {
        try {
            // Any RuntimeException from the service lookup counts as the trusted cache being off,
            // so timestamps are checked.
            return coldfusion.server.ServiceFactory.getRuntimeService().isTrustedCache();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Hands the template to the CFML compiler: NeoTranslator(ServletContext).translate(File)
     * gives the class files by class name.
     */
    private static Map translate(ServletContext context, File file) throws IOException {
        Class<?> translator;
        try {
            // The compiler is looked up by name, so the runtime runs without it on the class path;
            // if it is absent, CompilerNotAvailableException is thrown.
            translator = Class.forName("coldfusion.compiler.NeoTranslator");
        } catch (ClassNotFoundException e) {
            throw new CompilerNotAvailableException(file.getPath());
        }
        try {
            Object t = translator.getConstructor(ServletContext.class).newInstance(context);
            // The result is taken as a map of class name to bytes, possibly with other entries.
            return (Map) translator.getMethod("translate", File.class).invoke(t, file);
        } catch (InvocationTargetException e) {
            // Unwraps the compiler's own exception, so callers see its IOException, unchecked
            // exception or Error directly; only other checked exceptions are wrapped.
            Throwable t = e.getCause();
            if (t instanceof IOException) throw (IOException) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new RuntimeWrapper(t);
        } catch (NoSuchMethodException e) {
            // A compiler without the expected constructor or translate method also counts as
            // unavailable.
            throw new CompilerNotAvailableException(file.getPath());
        } catch (ReflectiveOperationException e) {
            // Other reflective failures, such as an inaccessible or abstract class, are wrapped
            // unchecked.
            throw new RuntimeWrapper(e);
        }
    }

    /** A new page object of the template, attached to the given VARIABLES and LOCAL scopes. */
    public static CfJspPage newInstance(ServletContext context, String realPath, VariableScope scope, LocalScope local)
            throws Exception {
        Class c = findClass(context, realPath);
        // findClass gives null for a missing file, turned here into NoSuchTemplateException.
        if (c == null) throw new CfJspPage.NoSuchTemplateException(realPath);
        // Needs an accessible no-argument constructor; a class that isn't a CfJspPage fails the
        // cast with ClassCastException.
        CfJspPage page = (CfJspPage) c.getDeclaredConstructor().newInstance();
        // A null scope gets a fresh VariableScope; local is passed as given, null included.
        page.setVariableScope(scope == null ? new VariableScope() : scope, local);
        return page;
    }

    /**
     * The Application.cfc (first) or Application.cfm that applies to the template of loader:
     * its directory and then each parent up to the web root. With no loader, the template is the
     * current request's page (the web root when there is none).
     */
    public static File findApplicationFile(TemplateClassLoader loader, String webRoot) {
        File root = webRoot == null ? null : new File(webRoot).getAbsoluteFile();
        FusionContext fc = FusionContext.getCurrent();
        String page = loader != null ? loader.getTemplatePath() : fc != null ? fc.getPagePath() : null;
        // The start directory is the loader's template's directory, else the request page's, else
        // the web root itself.
        File dir = page != null ? new File(page).getAbsoluteFile().getParentFile() : root;
        while (dir != null) {
            File cfc = new File(dir, "Application.cfc");
            if (cfc.isFile()) return cfc;
            File cfm = new File(dir, "Application.cfm");
            if (cfm.isFile()) return cfm;
            // Stops after the web root. With no web root, only the start directory is searched,
            // and a template outside the web root climbs to the file-system root. E.g. root /w and
            // template /w/a/b/p.cfm check /w/a/b, /w/a and /w, with the cfc before the cfm in
            // each.
            if (root == null || dir.equals(root)) break;
            dir = dir.getParentFile();
        }
        return null;
    }

    /** The template exists but no CFML compiler is available to translate it. */
    public static class CompilerNotAvailableException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * The template path as translate's File.getPath gave it.
         */
        public String templateName;

        public CompilerNotAvailableException(String templateName) {
            this.templateName = templateName;
        }
    }
}
