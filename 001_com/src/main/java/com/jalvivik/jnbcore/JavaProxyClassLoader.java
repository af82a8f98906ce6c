package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * This class loads proxy classes on the Java side.  The Java-side bytecode for proxy classes is dynamically 
 * generated and loaded.
 */
public class JavaProxyClassLoader extends ClassLoader{
	
	/**
	 * Hashtable rejects null keys, so instance() uses the loader of this class when a thread's
	 * context class loader is null.
	 */
	private static Hashtable classLoaderMap = new Hashtable(); // Key is the context classloader. Value is the JavaProxyClassLoader for it
	
	/** Return an instance of the JavaProxyClassLoader.
	 *  @return the JavaProxyClassLoader instance to use
	 */
	public static JavaProxyClassLoader instance(){
		//One loader is kept per context class loader.
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		if(context == null) context = JavaProxyClassLoader.class.getClassLoader();
		JavaProxyClassLoader cl = (JavaProxyClassLoader)classLoaderMap.get(context);
		if(cl == null){
			//This is to create a classloader that delegates the parent to "context".
			cl = new JavaProxyClassLoader(context);
			// Each new loader delegates to the context loader it is keyed by, so proxies can see
			// the classes of that context.
			classLoaderMap.put(context, cl);
		}
		return cl;
	}
	
	private JavaProxyClassLoader(ClassLoader p){
		super(p);
	}
	
	/**
	 * Generate a new class given the bytecode of a class
	 * @param name the name of the class
	 * @param b the bytecode for the class
	 * @param off the index at which to start reading b
	 * @param len the number of bytes of b to use for the class
	 * @return the defined class
	 */
	public Class generateClass(String name, byte[] b, int off, int len){
		// The brackets are removed first. The resulting name must match the class in the bytes, or
		// defineClass throws NoClassDefFoundError.
		return super.defineClass(DotNetArgTypeConverter.removeBrackets(name), b, off, len);
	}
	
}
