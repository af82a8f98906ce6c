/*
 * One object per translation, made by NeoTranslator with the canonical page file. The identifying
 * fields are fixed at construction, while the maps and tables fill up as the tree is parsed and
 * assembled. The source's modification time is read once, in the constructor. The LinkedHashMaps
 * keep names in the order they were first added, so anything generated by walking them follows
 * that order.
 */
package coldfusion.compiler;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * What the translation of one template knows and gathers: the source file, the class to make and
 * its base class, the page variables, functions, closures and properties found on the way.
 */
public class NeoTranslationContext {
    private final File pageFile;
    private final String pagePath;
    private final String className;
    private final Class baseClass;
    private final ServletContext application;
    /**
     * Package-visible and not final, so code of this package can replace the time read in the
     * constructor.
     */
    long lastModified;
    private final Map variables = new LinkedHashMap();
    private final Map implicitVariables = new LinkedHashMap();
    private final Map staticObjects = new LinkedHashMap();
    private final Map propertyTable = new LinkedHashMap();
    /**
     * Unlike the maps above, a Hashtable rejects null keys and values and synchronizes each call.
     */
    private final Hashtable udfTable = new Hashtable();
    private final Hashtable closureTable = new Hashtable();
    private final JSTranslationContext jsContext = new JSTranslationContext();

    public NeoTranslationContext(File pageFile, String pagePath, String className, Class baseClass, ServletContext application) {
        this.pageFile = pageFile;
        this.pagePath = pagePath;
        this.className = className;
        this.baseClass = baseClass;
        this.application = application;
        this.lastModified = pageFile.lastModified();
    }

    public File getPageFile() {
        return pageFile;
    }

    public String getPagePath() {
        return pagePath;
    }

    public String getClassName() {
        return className;
    }

    public Class getBaseClass() {
        return baseClass;
    }

    public ServletContext getApplication() {
        return application;
    }

    public JSTranslationContext getJSTranslationContext() {
        return jsContext;
    }

    /** Page variables, each bound to a field of the page class. */
    public Map getVariables() {
        return variables;
    }

    public Map getImplicitVariables() {
        return implicitVariables;
    }

    /** Field name to class: a static field made once per page class. */
    public Map getStaticObjects() {
        return staticObjects;
    }

    public Map getPropertyTable() {
        return propertyTable;
    }

    public Hashtable getUdfTable() {
        return udfTable;
    }

    public Hashtable getClosureTable() {
        return closureTable;
    }

    /**
     * An implicit name always goes into implicitVariables; an ordinary name is skipped once the
     * same name is implicit. Order matters: declaring x implicit and then ordinary leaves x only
     * implicit, while ordinary and then implicit leaves x in both maps.
     */
    void declarePageVariable(String name, boolean isImplicit) {
        if (isImplicit) {
            implicitVariables.put(name, name);
        } else if (!implicitVariables.containsKey(name)) {
            variables.put(name, name);
        }
    }
}
