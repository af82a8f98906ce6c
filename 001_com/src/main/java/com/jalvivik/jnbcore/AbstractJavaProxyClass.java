package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.ObjectType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *
 * This is the base class for all proxy classes, representing the
 * base functionality.  It is abstract and is subclassed by
 * <b>AbstractDotNetWrapperProxyClass</b>.
 * The constructor of this class creates an instance of a ClassGen.
 *
 * @see com.jalvivik.jnbcore.AbstractDotNetWrapperProxyClass
 * @see com.jalvivik.jnbcore.ProxyJarFile
 *
 */

abstract class AbstractJavaProxyClass
    implements Constants, IJavaProxyClass {
    
    /**
     * cg, cp and factory are created together in the constructor and used by subclasses to add
     * members.
     */
    protected ClassGen cg;
    protected ConstantPoolGen cp;
    protected InstructionFactory factory;
    
    protected String name;
    protected String parent;
    protected boolean isInterface;
    
    protected static final String DOTNETOBJECTBASE = 
        "com.jalvivik.jnbcore.DotNetObjectBase";
    protected static final String MARKER = "marker"; 
    protected static final String INIT = "<init>";
    protected static final String THREADTRUEMARKER = "com.jalvivik.jnbcore.ThreadTrueMarker";

    protected static final ObjectType MARKER_TYPE = 
	new ObjectType("com.jalvivik.jnbcore.InternalConstructorMarker");

    /**
     * Synchronizes construction of proxy classes.
     */
    private static final Object synchronizationLock = new Object();

    /**
     * Construct a non-final, non-enum proxy class without nested classes.
     */
    protected AbstractJavaProxyClass
	(String name, String parent, String[] requestedInterfaces, boolean isAbstract,
	 boolean isInterface, boolean isValueType, boolean isSealed, boolean markerInterface) {

	// Delegates with no nested classes and with isFinal and isEnum set to false.
	this(name, parent, requestedInterfaces, new String[0], new boolean[0], isAbstract, isInterface, false, isValueType, isSealed, false, markerInterface);
    } 

    /**
     * Construct a non-final, non-enum proxy class with the given nested classes.
     */
    protected AbstractJavaProxyClass
	(String name, String parent, String[] requestedInterfaces, String[] nestedClasses, boolean[] nestedClassIsInterface, boolean isAbstract,
	 boolean isInterface, boolean isValueType, boolean isSealed, boolean markerInterface) {

	this(name, parent, requestedInterfaces, nestedClasses, nestedClassIsInterface, isAbstract, isInterface, false, isValueType, isSealed, false, markerInterface);
    } 

    /** 
     * The constructor creates an ClassGen which
     * will be used by the subclass to add fields, make new methods, etc.
     *
     * @param name name of the class
     * @param parent name of the parent class (or null)
     * @param requestedInterfaces a string array of the interface names
     * @param isAbstract is the class to be abstract 
     * @param isInterface whether or not the Class is an interface 
     * @param markerInterface whether or not to add the thread true interface
     */

    protected AbstractJavaProxyClass
	(String name, String parent, String [] requestedInterfaces, String[] nestedClasses, boolean[] nestedClassIsInterface, boolean isAbstract,
	 boolean isInterface, boolean isFinal, boolean isValueType, boolean isSealed, boolean isEnum, boolean markerInterface) {
	
	// A static lock serializes this whole construction across all proxy instances, including the
	// registry lookups and the ClassGen creation.
	synchronized (synchronizationLock) {
	    
	    this.name = name;
	    this.parent = parent;
	    this.isInterface = isInterface;
            
	    // A null parent means DotNetObjectBase.
	    if (this.parent == null) {
		this.parent = DOTNETOBJECTBASE;
            }

	    // set the access flags
	
	    int classFlags = Constants.ACC_PUBLIC;
	    // Abstract is set only when the class is not final, because the JVM forbids that
	    // combination.
	    if (isAbstract && !isFinal) {
		classFlags = classFlags | Constants.ACC_ABSTRACT;
            }
	    
	    if (isInterface) {
		// Interfaces drop ACC_SUPER, while classes always carry it.
		classFlags = (classFlags | Constants.ACC_INTERFACE) & 
				     ~(Constants.ACC_SUPER);
            } else {
		classFlags = classFlags | Constants.ACC_SUPER;
            }
	    
	    // final classes and sealed concrete classes are made final
	    if (isFinal || (isSealed && !isInterface && !isAbstract)) {
	        classFlags = classFlags |  Constants.ACC_FINAL;
            } 
	    // A name containing '$' marks a nested class. Nested non-interfaces get ACC_STATIC.
	    if (isNested() && !isInterface) {
		classFlags = classFlags | Constants.ACC_STATIC;
            }
		
	    // Enum value types are always marked enum and final, whatever the earlier flags were.
	    if (isEnum && isValueType) {
		classFlags = classFlags | Constants.ACC_ENUM;
		classFlags = classFlags | Constants.ACC_FINAL;
            }
	    
	    // Requested interfaces pass through the registry filter before use. The marker interface
	    // is added afterwards, so the filter never removes it.
	    final String[] interfacesNotInParent = DotNetClassRegistry.filterClasses(requestedInterfaces);

	    final String[] allInterfaces;
	    
	    if (markerInterface) {
		allInterfaces = ProxyJarFile.addMarkerInterface(interfacesNotInParent, THREADTRUEMARKER);
            } else {
		allInterfaces = interfacesNotInParent;
            }

	    // enum value types keep their parent; all others get a filtered parent
	    if (!isValueType || !isEnum) {
		this.parent = filterParent(this.parent);
            }

	    // set up the ClassGen

	    cg = new ClassGen(DotNetArgTypeConverter.removeBrackets(this.name), this.parent, "", classFlags, 
		allInterfaces);    
	    cp = cg.getConstantPool();          
	    // add InnerClasses entries for the outer classes and the nested classes
	    if (nestedClasses != null) {
                // tot counts the InnerClasses entries: one per enclosing level, plus one per
                // nested class. For "A$B$C" with 2 nested classes, this gives 2 + 2 = 4.
                int tot = 0;
                // if we are an internal class, add our containers.
                if (isNested()) {
                    tot = nestingLevels();
                    tot += nestedClasses.length; // plus Internal class.
                } else {
                    tot = nestedClasses.length;
                }
                InnerClass[] ic = new InnerClass[tot];
                
                if (isNested()) {
	            // add outer class qualifiers
	            int outerCount = nestingLevels();
                    for (int i = 0 ; i < outerCount; i++) {
                        // Entries are added outermost first. For "A$B$C", i=0 gives "A$B" and i=1
                        // gives "A$B$C" itself.
                        String nestedLevelName = getNestedName(name, outerCount - i - 1);
                        // default nested class attributes of public and static
                        int innerClassFlags = Constants.ACC_PUBLIC | Constants.ACC_STATIC;
                        if (isInterface && i == outerCount - 1) {
                            innerClassFlags = (innerClassFlags | Constants.ACC_ABSTRACT | Constants.ACC_INTERFACE) & 
                                                ~(Constants.ACC_SUPER);
                        }
                        if (isEnum && i == outerCount - 1) {
                            innerClassFlags = innerClassFlags | Constants.ACC_ENUM;
                            innerClassFlags = innerClassFlags | Constants.ACC_FINAL;
                        }
                        // The outer name is everything before the last '$', and the simple name is
                        // the rest. "A$B$C" gives outer "A$B" and simple name "C".
                        String nestedLevelParentName = 
                            nestedLevelName.substring(0, nestedLevelName.lastIndexOf((int) '$'));
                        ic[i] = new InnerClass(cp.addClass(nestedLevelName), 
                            cp.addClass(nestedLevelParentName), 
                            cp.addUtf8(nestedLevelName.substring(nestedLevelParentName.length() + 1)), 
                            innerClassFlags);
                    }
                }

                // add nested class qualifiers
		for (int i = 0; i < nestedClasses.length; i++) {
                    // Each nested class name must start with this class's name followed by one
                    // separator character, because the simple name is taken from name.length()+1.
                    // nestedClassIsInterface must be at least as long as nestedClasses.
                    String outerName = name;
                    String innerName = nestedClasses[i];
                    // default nested class attributes of public and static
                    int innerClassFlags = Constants.ACC_PUBLIC | Constants.ACC_STATIC;
                    if (nestedClassIsInterface[i]) {
                        innerClassFlags = (innerClassFlags | Constants.ACC_ABSTRACT | Constants.ACC_INTERFACE) & 
                                            ~(Constants.ACC_SUPER);
                    }
                    
                    // Nested entries fill the slots after the outer-level entries.
                    ic[i + tot - nestedClasses.length] = new InnerClass(cp.addClass(innerName), 
                        cp.addClass(outerName), 
                        cp.addUtf8(innerName.substring(outerName.length() + 1)), 
                        innerClassFlags);
		}
                // No InnerClasses attribute is written when there are no entries.
                if (tot > 0) {
                      // The attribute length is 2 bytes for the count plus 8 bytes per entry (four
                      // u2 fields), so 4 entries give 34.
                      cg.addAttribute(new InnerClasses(cp.addUtf8("InnerClasses"), 
                                                       2+ 8*tot, 
                                                       ic, 
                                                       cp.getConstantPool()));
                }
	    }	
	    // The factory is created last, once cg and cp exist.
	    this.factory = new InstructionFactory(cg, cp);
	}
    }
    
    /**
     * Serializes the generated class to class-file bytes held in memory.
     */
    public ByteArrayOutputStream bake() 
	throws IOException {
	
	ByteArrayOutputStream bakedJavaByteSource = 
	    new ByteArrayOutputStream();
	JavaClass jc = cg.getJavaClass();
	jc.dump(bakedJavaByteSource);
	
	return bakedJavaByteSource;
    }
    
    /**
     * Any '$' in the name marks a nested class.
     */
    private boolean isNested() {
	if (name.indexOf('$') != -1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Counts the '$' separators: "A$B$C" gives 2.
     */
    private int nestingLevels() {
	int level = 0;
	for (int i = 0, len = name.length(); i < len; i++) {
            if (name.charAt(i) == '$') {
                level++;
            }
        }
	return level;
    } 
    
    /**
     * Strips levelsAbove trailing segments, so ("A$B$C", 1) gives "A$B". levelsAbove must not
     * exceed the number of '$' in the name.
     */
    private static String getNestedName(String name, int levelsAbove) {
	if (levelsAbove == 0) {
            return name;
        } else {
            return getNestedName(name.substring(0, name.lastIndexOf("$")),
                levelsAbove-1);
        }
    }

    /**
     * Keeps a parent that is in the registry. Otherwise the registry supplies a substitute for
     * this class.
     */
    private String filterParent(String parent) {
	if (DotNetClassRegistry.isPresent(parent)) {
            return parent;
        }
                    
	return DotNetClassRegistry.getSubstituteProxy(parent,this.name);
    }
    
    /**
     * Returns the methods generated so far. generateInterfaceStubs reads another proxy's methods
     * through this.
     */
    protected Method[] getMethods() {
	return cg.getMethods();
    }
}
