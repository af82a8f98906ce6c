package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import java.util.HashSet;

/**
 *
 * Base class for Java proxies for .net classes.
 * It extends <b>AbstractJavaProxyClass</b> and adds generation of
 * method stubs for implemented interfaces.
 *
 * @see com.jalvivik.jnbcore.ProxyJarFile
 *
 */

abstract class AbstractDotNetWrapperProxyClass
    extends AbstractJavaProxyClass {

    /**
     * Every generated stub constructs and throws this exception class.
     */
    private static final String NOTIMPLEMENTEDEXCEPTION =  
        "com.jalvivik.jnbcore.NotImplementedException";
    protected static final String INIT = "<init>";
    
    protected static final String DOTNETWRAPPER = 
        "com.jalvivik.jnbcore.DotNetWrapper";
    
    /**
     *
     * A HashSet of strings, storing the name and signature of method stubs that have
     * been generated. This is used to make sure that methods with the same 
     * signature from several interfaces are only generated once.
     *
     */
    private HashSet generatedSignatures = new HashSet();
    
    /**
     * 
     * The constructor creates an instance of AbstractDotNetWrapperProxyClass.
     * @param name the name of the class
     * @param parent the parent class (null) in the case of no parent
     * @param interfaces a string array of the interfaces name
     * @param isAbstract boolean indicating whether or not the proxy is abstract
     * @param isInterface boolean indicating whether or not the class is an interface
     * @param isValueType boolean indicating whether or not the .net class is a ValueType
     * @param isSealed boolean indicating whether or not the .net class is sealed
     * @param markThreadTrue boolean indicating whether or not to mark this proxy as a thread-true proxy
     */
    
    public AbstractDotNetWrapperProxyClass(String name, String parent, String[] interfaces,
					   boolean isAbstract, boolean isInterface, boolean isValueType, 
					   boolean isSealed, boolean markThreadTrue) {
	super(name, parent, interfaces, isAbstract, isInterface, isValueType, isSealed, markThreadTrue);
    }
    
    /**
     * Generate stubs for the methods of the given interfaces. Each stub throws a
     * NotImplementedException. Methods whose signatures were already generated,
     * and methods with String return or argument types not present in the registry,
     * are skipped.
     * @param requestedInterfaces an array of the names of the dotnet interfaces implemented by this class
     */
    protected void generateInterfaceStubs(String[] requestedInterfaces) {

	String interfaceName;
	
	// requestedInterfaces must not be null.
	for(int interfaceIndex = 0; interfaceIndex < requestedInterfaces.length; 
	    interfaceIndex++) {
	    
	    interfaceName = requestedInterfaces[interfaceIndex];
	    
	    // DotNetWrapper itself gets no stubs.
	    if (interfaceName.equals(DOTNETWRAPPER))
		continue;
	    
	    // ignore interfaces that are not in the registry
	    
	    if (!DotNetClassRegistry.isPresent(interfaceName))
		continue;
	    
	    // Assumes that every interface present in the registry already has a proxy in
	    // staticClassMap.
	    AbstractJavaProxyClass theClass = (AbstractJavaProxyClass) ProxyJarFile.staticClassMap.get(interfaceName);
	    	    
	    Method[] implementedInterfaceMethods = theClass.getMethods();
	    
	    for(int i = 0; i < implementedInterfaceMethods.length; i++) {

	        final Method thisMethod = implementedInterfaceMethods[i]; 
		// The key is the method name plus its JVM descriptor, for example "run ()V". Overloads
		// stay distinct, while the same method arriving from several interfaces is generated once.
		final String signature = thisMethod.getName()+" "+thisMethod.getSignature();
                if (generatedSignatures.contains(signature)) {
                    continue;
                }
		// The signature is recorded before type filtering, so a method skipped for its types is
		// not reconsidered for later interfaces.
		generatedSignatures.add(signature);

                //filter on return value type
                Type returnType = thisMethod.getReturnType();
		if (!(returnType instanceof BasicType)) {
                    // Only the exact String type is checked against the registry; other object
                    // types pass through.
                    if ((returnType == Type.STRING) && (!DotNetClassRegistry.isPresent(returnType.toString()))) {
                        continue;
                    }
                }
		
		//filter on parameter types
		Type[] argumentTypes = thisMethod.getArgumentTypes();
		boolean hasBadType = false;
		for (int j = 0; j < argumentTypes.length; j++) {
		    final Type argType = argumentTypes[j];
		    if (!(argType instanceof BasicType)) {
			if (argType == Type.STRING) {
			    String argTypeName = argType.toString();
			    if (!DotNetClassRegistry.isPresent(argTypeName)) {
				hasBadType = true;
				break;
			    }
			}
		    }
		}
		if (hasBadType) {
		    continue;
		} 
		
		final String javaName = thisMethod.getName();
		final String message = "The wrapper class " + this.name + " does " +
		    "not implement the method " + javaName + ".";
		
		final InstructionList il = new InstructionList();  //instruction list for the method body
		
		// The stub is public, keeps the interface method's return and argument types, and has no
		// argument names.
		final MethodGen mg = new MethodGen(ACC_PUBLIC, returnType,
		    argumentTypes, 
		    null, javaName, 
		    this.name, il, cp);
					
		// The body is: new, dup (one reference is consumed by the constructor, the other is
		// thrown), push message, invokespecial <init>(String), athrow.
		il.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION));
		il.append(InstructionConstants.DUP);
		il.append(new PUSH(cp, message));
		il.append(factory.createInvoke(NOTIMPLEMENTEDEXCEPTION, 
		    INIT, Type.VOID,
		    new Type[] {Type.STRING},
		    Constants.INVOKESPECIAL));
		il.append(InstructionConstants.ATHROW);
		
		// The computed max stack is 3: the new reference, its dup, and the message.
		mg.setMaxStack();
		mg.setMaxLocals();

		//add the method to the class
		cg.addMethod(mg.getMethod());
		// The instruction list is released once the method has been built from it.
		il.dispose();
	    }
	}		
    }
}
