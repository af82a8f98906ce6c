/*
 * Rewrites a compiled class as it streams through ASM, adding JAX-RS annotations built from a
 * component descriptor and forcing the class file version to 1.6. visit forwards the class header
 * and then adds class-level annotations. visitMethod finds each method's metadata by name. Where a
 * parameter has RESTARGSOURCE, it changes that Object parameter to String in the method
 * descriptor. It then forwards the method and adds HTTP verb, path, media type, Encoded and
 * parameter annotations. The descriptor is read-only shared state, and three static maps turn
 * metadata keys into annotation type descriptors.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class AnnotationClassAdapter extends ClassVisitor{

	/**
	 * Metadata keys read from the class descriptor, from each function map and from each parameter
	 * map.
	 */
	private static final String REST = "REST";
	private static final String REST_PATH = "RESTPATH";
	private static final String CONSUMES = "CONSUMES";
	private static final String PRODUCES = "PRODUCES";
	private static final String HTTPMETHOD = "HTTPMETHOD";
	private static final String ENCODED = "ENCODED";
	private static final String FILEPATH = "FILEPATH";
	private static final String DEFAULT = "DEFAULT";
	private static final String ARGSOURCE = "RESTARGSOURCE";
	private static final String ARGNAME = "RESTARGNAME";

	/**
	 * HTTP verbs, matched against HTTPMETHOD after it is trimmed and upper-cased, or against the
	 * method name case-insensitively when no verb is given.
	 */
	private static final String GET = "GET";
	private static final String PUT = "PUT";
	private static final String POST = "POST";
	private static final String DELETE = "DELETE";
	private static final String HEAD = "HEAD";
	private static final String OPTIONS = "OPTIONS";

	/**
	 * Values accepted for RESTARGSOURCE after trimming and upper-casing; BODY is also accepted and
	 * emits no scope annotation.
	 */
	private static final String FORMSCOPE = "FORM";
	private static final String QUERYSCOPE = "QUERY";
	private static final String PATHSCOPE = "PATH";
	private static final String COOKIESCOPE = "COOKIE";
	private static final String HEADERSCOPE = "HEADER";
	private static final String MATRIXSCOPE = "MATRIX";

	/**
	 * Holds the class-level keys plus a "Functions" array of per-function maps, each with "name"
	 * and optional "Parameters"; nothing here modifies it.
	 */
	private final AttributeCollection descriptor;

	/**
	 * Used to detect Object parameters and replace them with String in rewritten method
	 * descriptors.
	 */
	private final static Type objType = Type.getType(Object.class);
	private final static Type strType = Type.getType(String.class);

	// Contains mapping of annotations for class and methods.
	private static final Map<String, String> annotClassMap;
	/**
	 * Maps an upper-cased verb to its annotation type; the lookup result also validates the verb.
	 */
	private static final Map<String, String> annotMethodMap;
	/**
	 * Maps an upper-cased argument source to the parameter annotation that binds it.
	 */
	private static final Map<String, String> annotScopeMap;
	static {
		annotClassMap = new HashMap<String, String>();
		annotClassMap.put(REST_PATH, "Ljavax/ws/rs/Path;");
		annotClassMap.put(PRODUCES, "Ljavax/ws/rs/Produces;");
		annotClassMap.put(CONSUMES, "Ljavax/ws/rs/Consumes;");
		annotClassMap.put(DEFAULT, "Ljavax/ws/rs/DefaultValue;");
		annotClassMap.put(ENCODED, "Ljavax/ws/rs/Encoded;");
		annotClassMap.put(FILEPATH, "Lcoldfusion/xml/rpc/FilePath;");

		annotMethodMap = new HashMap<String, String>();
		annotMethodMap.put(POST, "Ljavax/ws/rs/POST;");
		annotMethodMap.put(GET, "Ljavax/ws/rs/GET;");
		annotMethodMap.put(PUT, "Ljavax/ws/rs/PUT;");
		annotMethodMap.put(DELETE, "Ljavax/ws/rs/DELETE;");
		annotMethodMap.put(HEAD, "Ljavax/ws/rs/HEAD;");
		annotMethodMap.put(OPTIONS, "Ljavax/ws/rs/OPTIONS;");

		annotScopeMap = new HashMap<String, String>();
		annotScopeMap.put(PATHSCOPE, "Ljavax/ws/rs/PathParam;");
		annotScopeMap.put(QUERYSCOPE, "Ljavax/ws/rs/QueryParam;");
		annotScopeMap.put(FORMSCOPE, "Ljavax/ws/rs/FormParam;");
		annotScopeMap.put(COOKIESCOPE, "Ljavax/ws/rs/CookieParam;");
		annotScopeMap.put(HEADERSCOPE, "Ljavax/ws/rs/HeaderParam;");
		annotScopeMap.put(MATRIXSCOPE, "Ljavax/ws/rs/MatrixParam;");
	}

	public AnnotationClassAdapter(ClassVisitor cv, AttributeCollection descriptor) {
        super(Opcodes.ASM5, cv);
        this.descriptor = descriptor;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The class version is replaced with V1_6 whatever the input declares; class annotations
        // are added right here because ASM expects them after visit and before any field or
        // method.
        cv.visit(Opcodes.V1_6, access, name, signature, superName, interfaces);
        addClassAnnotation();
    }

	private void addClassAnnotation() {
		String restEnabled = ((String) descriptor.get(REST));
		String value = (String) descriptor.get(REST_PATH);
		String filePath = (String) descriptor.get("path");
		// REST only needs to be present, not true; with no RESTPATH the path comes from the
		// "_restpath_" page attribute, and if that is also null no Path annotation is added.
		if (restEnabled != null && value == null) {
			value = (String) FusionContext.getCurrent().pageContext.getAttribute("_restpath_");
		}
		addSimpleValueAnnot(REST_PATH, value, cv);
		addSimpleValueAnnot(FILEPATH, filePath, cv);
		addArrayAnnot(PRODUCES, (String) descriptor.get(PRODUCES), cv);
		addArrayAnnot(CONSUMES, (String) descriptor.get(CONSUMES), cv);
		String argEncode = (String) descriptor.get(ENCODED);
		// Encoded is a marker annotation, emitted only when the value casts to true.
		if (argEncode != null && Cast._boolean(argEncode)) {
			AnnotationVisitor av0 = cv.visitAnnotation(annotClassMap.get(ENCODED), true);
			av0.visitEnd();
		}
	}

	/**
	 * Annotating methods while visiting each method, using the method metadata of the component.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

		MethodVisitor mv = null;
		String newDesc = desc;
		// Constructors and static initializers take the else branch and are forwarded unchanged.
		if (!"<init>".equalsIgnoreCase(name) && !"<clinit>".equalsIgnoreCase(name)) {
			Map funcMetadata = getMethodMetadata(name);
			Object[] paramMetaArray = null;
			if (funcMetadata != null) {
				boolean change = false;
				paramMetaArray = (Object[]) funcMetadata.get("Parameters");
				// Each argument index must have a matching entry in paramMetaArray, in the same
				// order as the descriptor's arguments.
				if (paramMetaArray != null) {
					Type argTypes[] = Type.getArgumentTypes(desc);
					for (int i = 0; i < argTypes.length; i++) {
						Map paramMeta = (Map) paramMetaArray[i];
						// Example: "(Ljava/lang/Object;I)V" with RESTARGSOURCE on the first
						// parameter becomes "(Ljava/lang/String;I)V"; once change is true, newDesc
						// is rebuilt on every later pass, so later replacements are included too.
						if (argTypes[i].equals(objType) && (paramMeta.get(ARGSOURCE) != null)) {
							//Argument type is changed from Object.class to String.class
							//when RESTARGSOURCE is specified in the metadata
							argTypes[i] = strType;
							change = true;
						}
						if(change){
							newDesc = Type.getMethodDescriptor(Type.getReturnType(desc), argTypes);
						}
					}
				}
			}
			// Only the declaration gets the new descriptor; the returned visitor is the downstream
			// one, so the method body passes through untouched.
			mv = cv.visitMethod(access, name, newDesc, signature, exceptions);
			if (funcMetadata != null) {
				// The verb falls back to the class-level HTTPMETHOD; if both are absent, a
				// function named "get" or "Post" gets GET or POST from its own name.
				String httpMethod = getMetadataVal(HTTPMETHOD, funcMetadata, true);
				if (null == httpMethod) {
					if (GET.equalsIgnoreCase(name)) {
						httpMethod = GET;
					}
					else if (POST.equalsIgnoreCase(name)) {
						httpMethod = POST;
					}
					else if (PUT.equalsIgnoreCase(name)) {
						httpMethod = PUT;
					}
					else if (DELETE.equalsIgnoreCase(name)) {
						httpMethod = DELETE;
					}
					else if (HEAD.equalsIgnoreCase(name)) {
						httpMethod = HEAD;
					}
					else if (OPTIONS.equalsIgnoreCase(name)) {
						httpMethod = OPTIONS;
					}
				}
				addSimpleAnnot(HTTPMETHOD, httpMethod, mv);
				// Unlike the verb, path, media types and Encoded on a method do not fall back to
				// class values.
				addSimpleValueAnnot(REST_PATH, getMetadataVal(REST_PATH, funcMetadata, false), mv);
				addArrayAnnot(PRODUCES, getMetadataVal(PRODUCES, funcMetadata, false), mv);
				addArrayAnnot(CONSUMES, getMetadataVal(CONSUMES, funcMetadata, false), mv);
				String argEncode = getMetadataVal(ENCODED, funcMetadata, false);
				if (argEncode != null && Cast._boolean(argEncode)) {
					AnnotationVisitor av0 = mv.visitAnnotation(annotClassMap.get(ENCODED), true);
					av0.visitEnd();
				}
				if (paramMetaArray != null) {
					setParameterAnnot(mv, paramMetaArray);
				}
			}
		}
		else {
			mv = cv.visitMethod(access, name, desc, signature, exceptions);
		}
		return mv;
	}

	/**
	 * Add simple method annotation
	 *
	 * @param strAnnot Annotation to add
	 * @param annotVal Value in the annotation
	 * @param mv MethodVisitor visitor
	 */
	private void addSimpleAnnot(String  strAnnot, String annotVal, MethodVisitor mv) {

		// Null means no verb annotation; " post " becomes POST, and an unknown verb stops the
		// rewrite with a RuntimeException.
		if (annotVal != null) {
	    	annotVal = annotVal.trim().toUpperCase();
			if (annotMethodMap.get(annotVal) == null) {
				throw new RuntimeException("incorrect method");
			}
			AnnotationVisitor av0 = mv.visitAnnotation(annotMethodMap.get(annotVal), true);
			av0.visitEnd();
		}
	}

	/**
     * Either from method metadata or from class metadata
     *
     * @param strAnnot Annotation to add
     * @param funcMetadata Complete metadata of the method
     * @param fallBack Whether to fall back on class metadata
     * @return Value within the annotation
     */
    private String getMetadataVal(String strAnnot, Map funcMetadata, boolean fallBack) {

		// The method's own value wins; the class descriptor is consulted only when fallBack is set
		// and the method has none.
		String annotVal = (funcMetadata == null ? null : (String) funcMetadata.get(strAnnot));
		if (fallBack && annotVal == null) {
			annotVal = (String) descriptor.get(strAnnot);
		}
		return annotVal;
	}

	/**
	 * Find the metadata of the named function in the component descriptor
	 *
	 * @param name Name of the method
	 * @return Metadata of the method
	 */
	private Map getMethodMetadata(String name) {

		// Returns the first function whose "name" matches case-insensitively, or null if there is
		// no Functions array or no match.
		Object[] functionArray = (Object[]) descriptor.get("Functions");
		if (functionArray != null) {
			for (int index = 0; index < functionArray.length; index++) {
				Map funcMetadata = (Map) functionArray[index];
				if (name.equalsIgnoreCase((String) funcMetadata.get("name"))) {
					return funcMetadata;
				}
			}
		}
		return null;
    }

	/**
	 * Construct array annotations values for class or methods
	 *
	 * @param strAnnot  Annotation to add
	 * @param annotVal  Value within the annotation
	 * @param cv  Either ClassVisitor or MethodVisitor
	 */
	private void addArrayAnnot(String strAnnot, String annotVal, Object cv) {

		// Null or blank values emit nothing; otherwise the value is split on commas and each
		// cleaned token becomes one array element, e.g. "{'application/json', \"text/xml\"}"
		// yields application/json and text/xml.
		if (annotVal != null && annotVal.trim().length() > 0) {
			StringTokenizer t = new StringTokenizer(annotVal, ",");
			AnnotationVisitor av0;
			// The target is typed Object so one helper serves both visitor kinds; anything that is
			// not a MethodVisitor is cast to ClassVisitor.
			if(cv instanceof MethodVisitor) {
	    		av0 = ((MethodVisitor) cv).visitAnnotation(annotClassMap.get(strAnnot), true);
	    	}
	    	else {
	    		av0 = ((ClassVisitor) cv).visitAnnotation(annotClassMap.get(strAnnot), true);
	    	}
			AnnotationVisitor av1 = av0.visitArray("value");
			while (t.hasMoreTokens()) {
				// Array elements are visited with a null name, as ASM requires.
				av1.visit(null, sanitizeString(t.nextToken()));
			}
			// The array visitor must be ended before its enclosing annotation.
			av1.visitEnd();
			av0.visitEnd();
		}
	}

    /**
     * Removal of extra characters from a string
     *
     * @param token String to be cleansed
     * @return String without extra characters
     */
    private String sanitizeString(String token) {

		// Braces and both quote kinds are peeled repeatedly from each end, trimming between steps,
		// so " {'a'} " becomes "a"; inner characters stay, and a token made only of such
		// characters becomes empty.
		token = token.trim();
		while (token.startsWith("{") || token.startsWith("\"") || token.startsWith("'")) {
			token = token.substring(1);
			token = token.trim();
		}
		while (token.endsWith("}") || token.endsWith("\"") || token.endsWith("'")) {
			token = token.substring(0, token.length() - 1);
			token = token.trim();
		}
		return token;
	}

	/**
	 * Construct a simple annotation for class and methods.
	 *
	 * @param strAnnot Annotation to add
	 * @param value Value within the annotation
	 * @param cv Either ClassVisitor or MethodVisitor
	 */
	private void addSimpleValueAnnot(String strAnnot, String value, Object cv) {

		// Only null is skipped here, so an empty string still yields an annotation with an empty
		// value.
		if (value != null) {
			AnnotationVisitor av0;
	    	if(cv instanceof MethodVisitor) {
	    		av0 = ((MethodVisitor) cv).visitAnnotation(annotClassMap.get(strAnnot), true);
	    	}
	    	else {
	    		av0 = ((ClassVisitor) cv).visitAnnotation(annotClassMap.get(strAnnot), true);
	    	}
			av0.visit("value", value);
			av0.visitEnd();
		}
	}

	/**
	 * Setting annotations on parameters.
	 *
	 * @param mv MethodVisitor
	 * @param paramMetaArray Array of Map containing parameters metadata
	 */
	@SuppressWarnings("rawtypes")
	private void setParameterAnnot(MethodVisitor mv, Object[] paramMetaArray) {

		// The loop index is the parameter position given to visitParameterAnnotation, matching the
		// indexing used when rewriting the descriptor.
		for (int index = 0; index < paramMetaArray.length; index++) {

			AnnotationVisitor av0 = null;
			Map paramMetadata = (Map) paramMetaArray[index];
			String argScope = (String) paramMetadata.get(ARGSOURCE);
			if (argScope != null) {
				argScope = argScope.trim().toUpperCase();
				if (!argScope.equals("BODY")) {
					if (annotScopeMap.get(argScope) == null) {
						throw new RuntimeException("incorrect argument source");
					}
					av0 = mv.visitParameterAnnotation(index, annotScopeMap.get(argScope), true);
					// The bound name is RESTARGNAME when given, otherwise the parameter's "NAME"
					// entry.
					String argName = (String) paramMetadata.get(ARGNAME);
					if (argName != null) {
						av0.visit("value", argName);
					}
					else {
						av0.visit("value", (String) paramMetadata.get("NAME"));
					}
					av0.visitEnd();
				}
			}
			// Default and Encoded are independent of the source, so one parameter can receive a
			// scope, a DefaultValue and an Encoded annotation.
			String argDef = (String) paramMetadata.get(DEFAULT);
			if (argDef != null) {
				av0 = mv.visitParameterAnnotation(index, annotClassMap.get(DEFAULT), true);
				av0.visit("value", argDef);
				av0.visitEnd();
			}
			String argEncode = (String) paramMetadata.get(ENCODED);
			if (argEncode != null && Cast._boolean(argEncode)) {
				av0 = mv.visitParameterAnnotation(index, annotClassMap.get(ENCODED), true);
				av0.visitEnd();
			}
		}
	}
}
