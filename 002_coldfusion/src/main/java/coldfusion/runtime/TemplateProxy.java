/*
 * One component instance: THIS is a case-insensitive map that the Scope hooks read and write,
 * VARIABLES live in the page object, and functions are UDFMethod values found in either. construct
 * must run before any call. It builds the whole extends chain into one VARIABLES map, links SUPER,
 * copies non-private functions into THIS and runs the body. The named, remote and positional
 * invoke overloads all end in the positional one, which picks the function, falls back to
 * onMissingMethod and sets the current FusionContext around the call. Metadata is the page's own
 * map, filled in each time it is requested.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.CaseInsensitiveMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An instance of a component (CFC): its THIS scope (the map this proxy is), the page object of
 * the component's class, which holds its VARIABLES, and its functions, called by name.
 */
public class TemplateProxy extends Scope implements Invokable {
    /** The component's page object. */
    public CfJspPage page;
    /**
     * The dotted component name; getName, the NAME and FULLNAME metadata, the exceptions and
     * toString all use it.
     */
    private final String fullName;
    /**
     * Case-insensitive keys, so THIS.foo and THIS.FOO are one entry.
     */
    private final Map<Object, Object> thisScope = new CaseInsensitiveMap<Object>();
    private String importList;
    /** The names of the components this one extends. */
    private final List<String> bases = new ArrayList<String>();

    public TemplateProxy(CfJspPage page, String fullName) {
        this.page = page;
        this.fullName = fullName;
    }

    /**
     * Runs the component's statements outside its functions in its own VARIABLES scope, after
     * its functions are registered; every function is then reachable through THIS.
     */
    void construct(NeoPageContext pageContext) throws Throwable {
        construct(pageContext, page);
    }

    /**
     * A component that extends another is first made as its base, in the same VARIABLES scope;
     * the base's functions are its SUPER, and its own functions take their place.
     */
    private void construct(NeoPageContext pageContext, CfJspPage level) throws Throwable {
        // Without a page context, the level is neither initialized nor run; only its functions are
        // set up.
        if (pageContext != null) level.initialize(pageContext, null);
        // Bound before the body runs so its statements can use THIS; base levels share the map,
        // and each sets it to this same proxy.
        level.variables.put("THIS", this);
        Object ext = ((Map) level.getMetaData()).get("EXTENDS");
        // Only a nonblank string EXTENDS starts inheritance; other forms are ignored here.
        if (ext instanceof String && ext.toString().trim().length() > 0) {
            // The base is first sought beside this component, with dots as folders: extends "x.y"
            // in /w/a/c.cfc looks for /w/a/x/y.cfc; otherwise the factory resolves the name.
            File base = new File(new File(level.getPagePath()).getParentFile(), ext.toString().trim().replace('.', '/') + ".cfc");
            if (!base.isFile()) base = TemplateProxyFactory.getResolvedFile(ext.toString().trim(), pageContext);
            FusionContext fc = pageContext == null ? FusionContext.getCurrent() : pageContext.getFusionContext();
            // The base page gets this level's VARIABLES as its scope and is built completely
            // first, body included, so its functions and values exist before this level's own
            // replace same-named ones.
            construct(pageContext, TemplateClassLoader.newInstance(fc == null ? null : fc.getServletContext(), base.getPath(), level.variables, null));
            // Filled deepest base first: for C extends B extends A, the A level adds nothing, B
            // adds "A", then C adds "B", giving [A, B].
            bases.add(ext.toString().trim());
            // What the base left as SUPER: its own base's functions, or null when it extends
            // nothing.
            final Object baseSuper = level.variables.get("SUPER");
            Struct superScope = new Struct();
            // Every function now in VARIABLES comes from the base or its ancestors and goes into
            // the new SUPER struct.
            for (Iterator i = level.variables.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (!(e.getValue() instanceof UDFMethod)) continue;
                final UDFMethod f = (UDFMethod) e.getValue();
                // while a base function runs, SUPER is its own base's
                superScope.put(e.getKey(), baseSuper == null ? f : new UDFMethod() {
                    public String getName() {
                        return f.getName();
                    }

                    public Object invoke(Object instance, String calledName, Object parent, Object[] args) throws Throwable {
                        Map vars = ((CfJspPage) parent).variables;
                        // For C calling super.f, B.f runs with SUPER set to B's own SUPER, so its
                        // super.f reaches A.f; finally restores the caller's SUPER even when f
                        // throws.
                        Object old = vars.put("SUPER", baseSuper);
                        try {
                            return f.invoke(instance, calledName, parent, args);
                        } finally {
                            vars.put("SUPER", old);
                        }
                    }
                });
            }
            // Replaces the base's SUPER in the shared map with the struct built here.
            level.variables.put("SUPER", superScope);
        }
        // Registered after the base, so this level's functions overwrite same-named base functions
        // in VARIABLES.
        level.registerUDFs();
        // Runs at every level, so public base functions enter THIS, and derived functions of the
        // same name replace them.
        for (Iterator i = level.variables.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // a private function stays in VARIABLES: only the component's own functions call it
            if (e.getValue() instanceof UDFMethod && !isPrivate(e.getValue())) thisScope.put(e.getKey(), e.getValue());
        }
        if (pageContext == null) return;
        // output="false" keeps the statements outside the functions from writing
        Object output = ((Map) level.getMetaData()).get("OUTPUT");
        // A missing OUTPUT writes normally; a value that Cast._boolean reads as false, such as
        // "false", discards the output.
        boolean silent = output != null && !Cast._boolean(output);
        // The null writer swallows what the body writes; popBody in finally restores the writer
        // even when the body throws.
        if (silent) level.pageContext.pushBody(java.io.Writer.nullWriter());
        try {
            // The body runs last, after registration, so it can call the component's functions.
            level.invoke(pageContext.getFusionContext());
        } finally {
            if (silent) level.pageContext.popBody();
        }
    }

    private static boolean isPrivate(Object f) {
        // Compared ignoring case, so access="Private" counts too; a function without a metaData
        // field counts as public.
        return f instanceof UDFMethod && "private".equalsIgnoreCase(access((UDFMethod) f));
    }

    /** The access a function declares in its static metaData, public when it declares none. */
    private static String access(UDFMethod f) {
        try {
            // metaData is looked up as a public static field of the function's class; get(null)
            // reads it without an instance.
            Object meta = f.getClass().getField("metaData").get(null);
            Object declared = meta instanceof Map ? ((Map) meta).get("Access") : null;
            return declared == null ? "public" : declared.toString();
        } catch (ReflectiveOperationException noMetaData) {
            return "public";
        }
    }

    /** The component's VARIABLES scope. */
    protected Map getVariableScope() {
        return page.variables;
    }

    /** The component's name without its package ("b" of "a.b"). */
    public String getName() {
        // lastIndexOf gives -1 when there is no dot, so the whole name is returned.
        return fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    /** The dotted name of the component ("a.b" for a/b.cfc under the web root). */
    public String getCfcFullyQualifiedName() {
        return fullName;
    }

    public void setImportList(String importList) {
        this.importList = importList;
    }

    public String getImportList() {
        return importList;
    }

    /** The component's metadata: NAME, FULLNAME, PATH, TYPE and its FUNCTIONS (their metadata, or else their names). */
    public Object getMetadata() {
        // The page's metadata map is written directly, so the added keys persist and every call
        // sets them again.
        Map meta = (Map) page.getMetaData();
        meta.put("NAME", fullName);
        meta.put("FULLNAME", fullName);
        meta.put("TYPE", "component");
        if (page.getPagePath() != null) meta.put("PATH", page.getPagePath());
        List<String> functions = new ArrayList<String>();
        // Names come from THIS, so private functions are left out and functions bound into THIS
        // later are listed.
        for (Iterator i = thisScope.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() instanceof UDFMethod) functions.add(((UDFMethod) e.getValue()).getName());
        }
        // The compiler's metadata of the functions (an array of maps) is kept where the page has it.
        if (!(meta.get("FUNCTIONS") instanceof Object[])) meta.put("FUNCTIONS", functions);
        return meta;
    }

    /** Whether the component is, or extends, the named component (dotted or short name). */
    public boolean isInstanceOf(String name) {
        // Follows EXTENDS while it holds a nested metadata map, preferring FULLNAME to NAME.
        for (Object meta = getMetadata(); meta instanceof Map; meta = ((Map) meta).get("EXTENDS")) {
            Object n = ((Map) meta).get("FULLNAME");
            if (n == null) n = ((Map) meta).get("NAME");
            // Matches ignoring case on the whole name or on a dotted suffix: "b" and "a.b" both
            // match "x.a.b", but "ab" does not.
            if (n != null && (name.equalsIgnoreCase(n.toString()) || n.toString().toLowerCase().endsWith("." + name.toLowerCase()))) return true;
        }
        // The names recorded by construct cover bases whose EXTENDS metadata is only a string.
        for (String n : bases) {
            if (name.equalsIgnoreCase(n) || n.toLowerCase().endsWith("." + name.toLowerCase())) return true;
        }
        return false;
    }

    public Object invoke(String method, Object[] args, NeoPageContext pageContext) throws Throwable {
        Object f = get(method);
        // THIS is searched first; otherwise the VARIABLES value is used, unless it is a private
        // function, which stays out of reach from here.
        if (!(f instanceof UDFMethod) && !isPrivate(page.variables.get(method))) f = page.variables.get(method);
        if (!(f instanceof UDFMethod)) {
            // onMissingMethod is sought in THIS only and gets the name and the argument array as
            // given, null included.
            Object missing = get("onMissingMethod");
            if (missing instanceof UDFMethod) {
                return ((UDFMethod) missing).invoke(this, "onMissingMethod", page, new Object[] { method, args });
            }
            throw new InvalidMethodNameException(method, fullName);
        }
        FusionContext fc = pageContext == null ? null : pageContext.getFusionContext();
        // The call runs under the caller's request context; the previous one, as setCurrent
        // returned it, is restored afterwards.
        FusionContext old = fc == null ? null : FusionContext.setCurrent(fc);
        try {
            // Null args become an empty array; the function gets this proxy as instance and the
            // page as parent.
            return ((UDFMethod) f).invoke(this, method, page, args == null ? new Object[0] : args);
        } finally {
            if (fc != null) FusionContext.setCurrent(old);
        }
    }

    /** Named arguments go to the function's parameters of those names. */
    public Object invoke(String method, Map args, NeoPageContext pageContext) throws Throwable {
        Object f = get(method);
        // VARIABLES is searched here without the private check, only to map names; the positional
        // invoke then applies that check.
        if (!(f instanceof UDFMethod)) f = page.variables.get(method);
        // When no function is found, the named arguments are dropped and the missing-method path
        // receives an empty array.
        return invoke(method, f instanceof UDFMethod ? positional((UDFMethod) f, args) : new Object[0], pageContext);
    }

    /**
     * The arguments in the order of the function's parameters (its static metaData's
     * Parameters); names that are no parameter follow, in the order given. The arguments of an
     * argumentCollection struct count as named ones.
     */
    static Object[] positional(UDFMethod f, Map args) {
        if (args == null) return new Object[0];
        List<String> names = new ArrayList<String>();
        try {
            // Parameter names come from the function's public static metaData; a missing field
            // leaves the list empty.
            Object meta = f.getClass().getField("metaData").get(null);
            Object params = meta instanceof Map ? ((Map) meta).get("Parameters") : null;
            if (params instanceof Object[]) {
                for (Object p : (Object[]) params) names.add(String.valueOf(((Map) p).get("Name")));
            }
        } catch (ReflectiveOperationException e) {
            // a function without metaData takes the arguments in the order given
        }
        Map<Object, Object> byName = new CaseInsensitiveMap<Object>();
        // A case-insensitive copy, so the removals below leave the caller's map unchanged.
        byName.putAll(args);
        // argumentCollection: a struct of further arguments by name
        if (byName.get("argumentCollection") instanceof Map) {
            Map collection = (Map) byName.remove("argumentCollection");
            // Explicit arguments win over ones of the same name in the collection.
            for (Object k : collection.keySet()) if (!byName.containsKey(k)) byName.put(k, collection.get(k));
        }
        List<Object> values = new ArrayList<Object>();
        // A parameter with no argument gets null in its slot. E.g. parameters a, b with {B: 2, x:
        // 9, argumentCollection: {a: 1, b: 7}}: b=7 is ignored, giving [1, 2, 9].
        for (String name : names) values.add(byName.remove(name));
        // Leftover arguments follow the copy's iteration order.
        values.addAll(byName.values());
        return values.toArray();
    }

    /**
     * Calls a function for a remote caller (Flash Remoting, a CFC request) with positional or
     * named arguments, the other null, in the request of fusionContext. A remoting request
     * (isRemoting) reaches only access="remote" functions, any other also public ones (Flash
     * Remoting's method-access-level public).
     */
    public Object invoke(String method, Object[] args, Map namedArgs, CfJspPage page, FusionContext fusionContext) throws Throwable {
        Object f = get(method);
        // The page argument, not the field, supplies VARIABLES for this lookup and the fallback
        // page context.
        if (!(f instanceof UDFMethod)) f = page.variables.get(method);
        // The access check runs only with a request context; without one, any function found may
        // be called.
        if (f instanceof UDFMethod && fusionContext != null) {
            String access = access((UDFMethod) f);
            // Remoting allows remote functions only, other callers remote or public ones: "public"
            // through remoting and "package" otherwise both throw.
            if (!"remote".equalsIgnoreCase(access) && (fusionContext.isRemoting() || !"public".equalsIgnoreCase(access)))
                throw new MethodAccessException(method, fullName, access);
        }
        NeoPageContext pc = fusionContext != null && fusionContext.pageContext != null ? fusionContext.pageContext : page.pageContext;
        // Named arguments win when both kinds are given.
        return namedArgs != null ? invoke(method, namedArgs, pc) : invoke(method, args, pc);
    }

    /** Ties the component's page to the request of fusionContext, for a call from outside a page. */
    public CfJspPage setupScopesForInvoke(NeoPageContext pageContext, FusionContext fusionContext) {
        // Re-initialized only when the request has a page context and the given one is missing or
        // belongs to another request.
        if (fusionContext.pageContext != null && (pageContext == null || pageContext.getFusionContext() != fusionContext)) {
            page.initialize(fusionContext.pageContext, null);
        }
        return page;
    }

    /** The metadata of the named function (its static metaData: Name, Parameters…). */
    public Object getMethodMetaData(String method) throws Throwable {
        Object f = get(method);
        if (!(f instanceof UDFMethod)) f = page.variables.get(method);
        if (!(f instanceof UDFMethod)) throw new InvalidMethodNameException(method, fullName);
        // A function class without a public metaData field throws NoSuchFieldException to the
        // caller.
        return f.getClass().getField("metaData").get(null);
    }

    /** Sets the properties' default values (cfproperty default="…") in VARIABLES. */
    public void initProperties() {
        Object props = ((Map) page.getMetaData()).get("PROPERTIES");
        // PROPERTIES may be an array or a list; anything else means there are no properties.
        if (props instanceof Object[]) props = java.util.Arrays.asList((Object[]) props);
        if (!(props instanceof List)) return;
        for (Object p : (List) props) {
            if (!(p instanceof Map)) continue;
            Object name = ((Map) p).get("NAME"), dflt = ((Map) p).get("DEFAULT");
            // An existing VARIABLES value is never overwritten, and a property lacking NAME or
            // DEFAULT is skipped.
            if (name != null && dflt != null && !page.variables.containsKey(name.toString())) page.variables.put(name.toString(), dflt);
        }
    }

    /** new C(args) on a component without init: named arguments set the properties of that name. */
    public void invokeAutoConstructor(Object args, NeoPageContext pageContext) {
        // Positional arguments (anything but a map) set nothing.
        if (!(args instanceof Map)) return;
        for (Iterator i = ((Map) args).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Every key is stored under its String.valueOf form, whether or not a property
            // declares it.
            page.variables.put(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /** Checks that the component has every function of the interfaces it implements. */
    public void verifyInterfacesImpl(NeoPageContext pageContext) throws Throwable {
        Object impl = ((Map) getMetadata()).get("IMPLEMENTS");
        // IMPLEMENTS must be a map of interface metadata, whose FUNCTIONS entries are maps with
        // NAME or plain names.
        if (!(impl instanceof Map)) return;
        for (Iterator i = ((Map) impl).values().iterator(); i.hasNext();) {
            Object iface = i.next();
            Object functions = iface instanceof Map ? ((Map) iface).get("FUNCTIONS") : null;
            if (functions instanceof Object[]) functions = java.util.Arrays.asList((Object[]) functions);
            if (!(functions instanceof List)) continue;
            for (Object f : (List) functions) {
                Object name = f instanceof Map ? ((Map) f).get("NAME") : f;
                // Only THIS is checked, so a private function does not satisfy an interface; the
                // first missing name throws.
                if (!(get(String.valueOf(name)) instanceof UDFMethod)) throw new InvalidMethodNameException(String.valueOf(name), fullName);
            }
        }
    }

    public void release() {
        page.release(true);
    }

    File getFile() {
        // Null when the page has no path.
        return page.getPagePath() == null ? null : new File(page.getPagePath());
    }

    /**
     * The Scope hooks all act on the THIS map; VARIABLES is reached only through getVariableScope.
     */
    protected Object resolveName(String name) {
        return thisScope.get(name);
    }

    protected boolean containsName(String name) {
        return thisScope.containsKey(name);
    }

    protected void bindName(String name, Object value) {
        thisScope.put(name, value);
    }

    /** Sets a name in the component's THIS scope. */
    public void bind(String name, Object value) {
        bindName(name, value);
    }

    protected void unbindName(String name) {
        thisScope.remove(name);
    }

    protected Iterator getNames() {
        // A snapshot of the keys as strings, so later changes to THIS don't disturb an iteration
        // in progress.
        ArrayList<String> names = new ArrayList<String>();
        for (Object k : thisScope.keySet()) names.add(String.valueOf(k));
        return names.iterator();
    }

    public int size() {
        return thisScope.size();
    }

    public String toString() {
        return fullName;
    }

    /** A remote caller called a function its access keeps from it. */
    public static class MethodAccessException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * Public fields naming the function, the component and the access that refused the call.
         */
        public String methodName;
        public String componentName;
        public String access;

        public MethodAccessException(String methodName, String componentName, String access) {
            this.methodName = methodName;
            this.componentName = componentName;
            this.access = access;
        }
    }

    /** The component has no function of that name. */
    public static class InvalidMethodNameException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * Public fields naming the unknown function and the component it was sought in.
         */
        public String methodName;
        public String componentName;

        public InvalidMethodNameException(String methodName, String componentName) {
            this.methodName = methodName;
            this.componentName = componentName;
        }
    }
}
