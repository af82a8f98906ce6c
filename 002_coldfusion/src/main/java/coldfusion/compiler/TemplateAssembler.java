/*
 * Turns a parsed template tree into class bytes for a generated page class. assemble either hands
 * the tree to jsAssembler for client-side output, or opens a class and builds its parts in a fixed
 * order: variable binding, the constructor flag, static singletons, the runPage body, UDF and
 * closure registration, then static metadata in <clinit>. Local variable references that need no
 * symbol table are compiled to direct reads and writes of the private Variable fields that
 * declareVars creates. Generation methods switch the current method with setMethod or
 * implementMethod, so each emit call lands in whichever method was selected last.
 */
package coldfusion.compiler;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AttributeCollection;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.generic.InstructionFactory;

final class TemplateAssembler extends StmtAssembler {
	/*
	 *  Scope support methods
	 */

	private static final Method runPage
		= getDeclaredMethod(CfJspPageClass, "runPage",
                    new Class[] {});

	/**
	 * Reflective handles to page methods and fields, looked up once when this class loads; the
	 * generator either implements these methods in the new class or emits calls to them.
	 */
	private static final Method registerUDFs
		= getDeclaredMethod(CfJspPageClass, "registerUDFs",
                    new Class[] {});

	private static final Method registerUDF
		= getDeclaredMethod(CfJspPageClass, "registerUDF",
                    new Class[] { StringClass, UDFMethodClass });

	private static final Method bindPageVariables
		= getDeclaredMethod(CfJspPageClass, "bindPageVariables",
                    new Class[] { VariableScopeClass, LocalScopeClass });

	private static final Method bindPageVariable
		= getDeclaredMethod(CfJspPageClass, "bindPageVariable",
                    new Class[] { StringClass,
                    			  VariableScopeClass,
                    			  LocalScopeClass });

	private static final Method createImplicitVariable
		= getDeclaredMethod(CfJspPageClass, "createImplicitVariable",
                    new Class[] { StringClass, VariableScopeClass });
	
	
	/**
	 * Instance flag on the page that setConstructorFlagField clears in <init> when a component
	 * file has no runnable top-level code.
	 */
	private static final Field hasPseudoConstructor
		= getInstanceField(CfJspPageClass, "hasPseudoConstructor");

	private static final Method getImplicitMethods
		= getDeclaredMethod(CfJspPageClass, "_getImplicitMethods",
                    new Class[] { });

	private static final Method setImplicitMethods
		= getDeclaredMethod(CfJspPageClass, "_setImplicitMethods",
                    new Class[] { MapClass });
	
	/**
	 * Thrown by propertyMetadata when a property's attribute list does not split into name/value
	 * pairs.
	 */
	public static class PropertyExpressionException extends ParseException{}
	
	
	/**
	 * Runs only the client-side pass for a component with no source tree. The returned map holds
	 * the translation context under "__JSCLASS__" only for client custom or include tags;
	 * otherwise it is empty.
	 */
	Map assembleSourcelessClientCFC(NeoTranslationContext tc) throws IOException {
		Map resultMap = new HashMap();
		
		jsAssembler.setTranslationContext(tc);
		jsAssembler.setCFC(true);
		jsAssembler.processSourcelessComponent();

		if (tc.getJSTranslationContext().isClientCustomTag() ||
			tc.getJSTranslationContext().isClientIncludeTag()) {
			resultMap.put("__JSCLASS__", tc);
		}

		return resultMap;
	}

	Map assemble(ASTstart start, NeoTranslationContext tc) throws IOException {
		// One compile at a time runs through this body, which stores per-compile state in fields
		// such as tc and pageVar.
		synchronized(compileLock){
			boolean bIsClient = tc.getJSTranslationContext().isBuildClientCFC();
			
			Map resultMap = new HashMap();

			jsAssembler.setTranslationContext(tc, start);
			// A client CFC is handed to jsAssembler and returns below without producing any server
			// bytecode.
			if (bIsClient){
                jsAssembler.setCFC(true);
				jsAssembler.processComponent(start);
			}
            if (bIsClient ||
                tc.getJSTranslationContext().isClientIncludeTag() ||
                tc.getJSTranslationContext().isClientCustomTag()) {
				resultMap.put("__JSCLASS__", tc);
                if (tc.getJSTranslationContext().isClientCustomTag() ||
                    tc.getJSTranslationContext().isClientIncludeTag()) {
                    resultMap.put("ReferencedNode",start);
                }
				// Client include and custom tags do not return here; they still build the server
				// page but return at the include/custom-tag check further down.
				if (bIsClient) {
					return resultMap;
				}
			}

			this.tc = tc;

			String fileName = tc.getPageFile().getName();
			// The last three characters decide the type, e.g. "page.cfm" gives "cfm" and
			// "Widget.cfc" gives "cfc"; names of three characters or fewer give "".
			String fileExt = (fileName.length() > 3) ? fileName.substring(fileName.length()-3) : "";
			boolean isCFC = false;
			if(fileExt.toLowerCase().equals("cfc")){
				isCFC = true;
			}
			
			//record the topJSAssembler in the fusionContext
			FusionContext context = FusionContext.getCurrent();
			
			// Only plain pages record their assembler as the request's top JS assembler; client
			// tags and components leave the existing value in place.
			if (!tc.getJSTranslationContext().isClientCustomTag() &&
				!tc.getJSTranslationContext().isClientIncludeTag() &&
	        	!isCFC){
	            context.topJSAssembler = jsAssembler;
	        }
			
			// Special case for phonegap build
			// Compile only the client-side script for client side CFCs
			// Off a request thread (an event gateway, a scheduled task) there is no web application.
			String pgbuild = tc.getApplication() == null ? null : tc.getApplication().getInitParameter("coldfusion.compiler.phonegapBuild");
			// When this init parameter is "true" (any case), only client-side script is compiled
			// and no page class is produced. The map stays empty if validateClient rejects the
			// tree.
			if (pgbuild != null && Boolean.valueOf(pgbuild)){
				if (JSUtils.validateClient(start)){
					resultMap.put(tc.getClassName(), jsAssembler.compile(start));
				}
				return resultMap;
			}
			
			String className  = tc.getClassName();
			
			long sourceModTime  = tc.lastModified;
			String pagePath = coldfusion.tools.Compiler.removeAndGetBuildPathIfAdminPage(tc.getPagePath());			
			startClass(className, tc.getBaseClass(), new Class[] {}, pagePath);
			
			// The order matters: declareStatics selects <clinit>, and assemblePage then switches
			// to runPage through implementMethod.
			declareVars();
			setConstructorFlagField(start);
			declareStatics();
			setSourceModified(sourceModTime);
			// Interfaces get no runPage body.
			if (!start.parser.isInterface()) {
				Object label = assemblePage(start);
				addLineNumber(label, 1);
			}

			jsAssembler.asyncProcessor.clearAsync();

			// Client include and custom tags return the map from the client check, which holds no
			// class bytes.
			if (tc.getJSTranslationContext().isClientIncludeTag() ||
				tc.getJSTranslationContext().isClientCustomTag()) {
				return resultMap;
			}

			HashMap classes = new HashMap();
			// Function classes are added to the same map as the page class, keyed by their class
			// names.
			assembleFunctions(classes);

			dumpStartMetadata(start);

			// Taken only after all generation is done, so the bytes include the metadata and
			// <clinit> code added above.
			classes.put(className, getBytes());
			return classes;
		 }
	}

	/**
	 * For each entry, whose key is a field name and whose value is a Class, this adds a static
	 * final field and fills it in <clinit> with a new instance made by that class's no-argument
	 * constructor.
	 */
	private void declareStatics() {
		Map statics = tc.getStaticObjects();
		
		if (!statics.isEmpty()) {
			setMethod("<clinit>");
			Iterator i = statics.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next().toString();
				Class type = (Class)statics.get(key);
				Object field = createField(type, key, ACC_STATIC | ACC_FINAL);
				newinstance(type);
				invokespecial(type.getName(), "<init>");
				putstatic(field);		
			}
		}	
	}
	
	private void declareVars() {
		Map variables = tc.getVariables();
		Map implicitVars = tc.getImplicitVariables();
		declareVars(variables, implicitVars);
	}
	
	/**
	 * With no variables and no implicit variables, no bindPageVariables override is emitted at
	 * all. Otherwise the override first calls the inherited version and then binds each field.
	 */
	private void declareVars(Map variables, Map implicitVariables) {
		if ((variables == null || variables.size() <= 0) &&
		    (implicitVariables == null || implicitVariables.size() <= 0)) {
			return;
		}
		
		implementMethod(bindPageVariables, new String[] { "varscope", "locscope" });
		pageVar = findLocal("this");
		Object varscopeVar = findLocal("varscope");
		Object locscopeVar = findLocal("locscope");
		load(pageVar);load(varscopeVar);load(locscopeVar);
		invokespecial(bindPageVariables);
		createVariables(variables, varscopeVar, locscopeVar, false);
		createVariables(implicitVariables, varscopeVar, locscopeVar, true);
		vreturn();
	}
	
	private void createVariables(Map variables, Object varscopeVar,
	                                            Object locscopeVar, boolean isImplicit) {
	    if (variables == null) {
	        return;
	    }
	    
		// Add a field for each variable and bind it.
		Iterator iter = variables.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String)iter.next();
			// Each name gets its own private Variable field on the page class.
			Object varField = createField(VariableClass, name,  ACC_PRIVATE);
			
			// The page is pushed twice: once as the receiver of the bind call and once as the
			// target of putfield.
			load(pageVar);
			load(pageVar);
			
			aconst(name);
			load(varscopeVar);
			// Ordinary variables are bound with both scopes; implicit variables are created from
			// the variables scope only.
			if (!isImplicit) {
    			load(locscopeVar);
    			invoke(bindPageVariable);
    		} else {
    		    invoke(createImplicitVariable);
    		}
			putfield(varField);
		}
	}

	/**
	 * Emits runPage. It caches the page's writer in local "out" and its parent tag in local
	 * "parent" before compiling the top-level statements, and always returns null.
	 */
	private Object assemblePage(ASTstart start) {
		implementMethod(runPage, new String[] { });
		pageVar = findLocal("this");
		outVar  = createLocal(JspWriterClass, "out");
		valueVar = createLocal(ObjectClass, "value");
		parentVar = createLocal(TagClass, "parent");
		
		Object label = load(pageVar);
		getfield(pageContext);
		invoke(getOut);
		store(outVar);
		load(pageVar);
		getfield(pageParent);
		store(parentVar);

		declareImports();

        // Set the page file on a parse exception that does not have one yet.
        try {		
		    block(start.children);
		} catch (ParseException pex) {
    		// Keeps any file already set on the exception and only fills in a missing one before
    		// rethrowing.
    		if (pex._getPageFile() == null) {
    		    pex._setPageFile(tc.getPageFile());
    		}
    		throw pex;
		}
		aconst(null);
		mreturn(runPage.getReturnType());
		return label;
	}
	
	/**
	 * If the CFC template includes no runnable code, then no 
	 * pseudo-constructor should be run.
	 * 
	 * @param start Root template node
	 */
	private void setConstructorFlagField(ASTstart start){
		String path = tc.getPageFile().getName();
		if(path.toLowerCase().endsWith(".cfc")){
			/* Get all children of the template.
			 * If none of them is runnable code, then 
			 * set the hasPseudoConstructor to false
			 */
			boolean hasRunnableCode = false;
			Node nodes[] = start.children;
			if(nodes != null){
				for(int i = 0; i < nodes.length; i++){
					Node child = nodes[i];
					int childID = child.id;
					// node ids that carry no runnable code
					if(childID != JJTPCDATA &&
						childID != JJTFUNCTIONDEFINITION &&
						childID != JJTCFPROPERTY &&
						childID != 43334){
						hasRunnableCode = true;
						break;
					}
				}
			}
			// The flag is written only when no runnable code is found, so the field keeps its
			// default in every other case, including non-component files.
			if(!hasRunnableCode){
				setMethod("<init>");
				loadInstruction(InstructionFactory.THIS);
				// hasRunnableCode is always false at this point, so this stores false.
				zconst(hasRunnableCode);
				putfield(hasPseudoConstructor);
			}
		}
	}
	
	/**
	 * These nodes emit only a label here.
	 */
	Object assembleStatement(Node node) {
		// Function bodies are compiled separately in assembleFunctions, so these nodes produce no
		// code inside runPage.
		switch (node.id) {
			case JJTCFPROPERTY:
			case JJTFUNCTIONDEFINITION:
			case 43334:
				return label();
			default:

				return super.assembleStatement(node);
		}
	}
	
	/**
	 * Assemble all the function bodies
	 * @param classes Map of classes to be bytecoded.
	 * @throws IOException
	 */
	void assembleFunctions(Map classes) throws IOException {
		// Going to combine the UDF and closure table into one.
		Hashtable UDFAndClosureTable = new Hashtable();
		// Closures are added after UDFs, so a closure replaces a UDF stored under the same key in
		// the combined table.
		UDFAndClosureTable.putAll(tc.getUdfTable());
		UDFAndClosureTable.putAll(tc.getClosureTable());
		
		Enumeration UDFs = UDFAndClosureTable.elements();
		
		// With no functions or closures, no registerUDFs override is emitted.
		if (UDFs.hasMoreElements()) {

			implementMethod(registerUDFs, new String[] { });
	
			if (pageVar == null) {
				pageVar = findLocal("this");
			}

			while (UDFs.hasMoreElements()) {
				ASTfunctionDefinition nextFunction = (ASTfunctionDefinition)UDFs.nextElement();

				// Only functions outside of a client script block are built here.
				ASTcftag cfclientParent = nextFunction.getClientScriptParent();
			
				// Functions nested under a client script tag are skipped entirely: no class, no
				// field and no registration.
				if (cfclientParent == null){
			
					FunctionAssembler assembler = new FunctionAssembler(tc, nextFunction);
					assembler.assemble(classes, nextFunction.parser.isInterface());
					
					// Anonymous closures get no field and are not registered
					if (nextFunction.isAnonymousClosure()) {
						continue;
					}
					
					Object udfField;
					// A closure is stored in a public instance field that is set inside
					// registerUDFs. A UDF is stored in a private static final field that is set in
					// <clinit>.
					if (nextFunction.isClosure()) {
						// Need to assign this as a field to the CfmPage class.
						load(pageVar);
						udfField = createField(ClosureClass, nextFunction.getUserName(), ACC_PUBLIC);

						newinstance(assembler.getClassName());
						invokespecial(assembler.getClassName(), "<init>");
						putfield(udfField);
					} else {
						udfField = createField(UDFMethodClass, nextFunction.getUserName(), ACC_PRIVATE | ACC_STATIC | ACC_FINAL);
					
						// Need to be assigned as a static field, loaded up in the clinit.
						String oldMethod = setMethod("<clinit>");
	
						newinstance(assembler.getClassName());
						invokespecial(assembler.getClassName(), "<init>");
						putstatic(udfField);
						
						// Returns to registerUDFs so the registration code below is emitted there.
						setMethod(oldMethod);
					}
					
					// Register it as a runtime calable UDF.
					String udfName = nextFunction.getUserName().toUpperCase();
	
					load(pageVar);
					aconst(udfName);
	
					if (nextFunction.isClosure()) {
						load(pageVar);
						getfield(udfField);
					} else { 
						getstatic(udfField);
					}
	
					invokeVoid(registerUDF);
				}
			}
			vreturn();
		}		
	}

    /**
     * Adds a public static metaData field, a getMetaData that returns it, and <clinit> code that
     * builds it as an AttributeCollection from a flat name/value array of the template attributes,
     * component name, functions and properties.
     */
    private void dumpStartMetadata(ASTstart start) {
    	Object metaDataField = createField(ObjectClass, "metaData", ACC_PUBLIC | ACC_STATIC | ACC_FINAL);

    	implementMethod(getMetaData, new String[] { });
    	getstatic(metaDataField);
    	areturn();

    	// Add to the static init method.
    	String oldMethod = setMethod("<clinit>");

    	// The new instance is pushed before the argument array is built, so the constructor call
    	// after newarray can use it.
    	newinstance(AttributeCollectionClass);
    	ArrayList attrData = beginAttrMetadata(start.attrList);


    	String path = tc.getPageFile().getName();
    	
		if(path.toLowerCase().endsWith(".cfc")){
			// Removes ".cfc", so "Widget.cfc" gives the name "Widget".
			String name = path.substring(0, path.length()-4);
			//Add CFC specific metadata
			attrData.add("Name");
			attrData.add(name);
			
			// Check whether the CFC is extending itself
			checkForRecursiveDefinition(start, name);
			
			// Add the implicit method accessors.
			addImplicitMethods();
			// addImplicitMethods switched to other methods, so <clinit> is selected again before
			// the metadata construction continues.
			setMethod("<clinit>");
		}
    	//Add Function metadata
    	dumpFunctionListMetadata(attrData);

    	//Add Property metadata
    	dumpPropertyListMetadata(attrData);


    	newarray(ObjectClass, attrData.toArray());
    	invokespecial(newAttributeCollection);
    	putstatic(metaDataField);

    	// Restores the method that was current on entry, so the getters below are generated
    	// outside <clinit>.
    	setMethod(oldMethod);

    	attrGetter(start.attrMap, "Extends");
    	attrGetter(start.attrMap, "Output");
    	attrGetter(start.attrMap, "Implements");
    }

	/**
	 * Implements the getter and setter for the implicit methods map.
	 */
	private void addImplicitMethods() {
		// The map is static, so every instance of the generated class reads and writes the same
		// map through these accessors.
		Object implicitField = createField(MapClass, "_implicitMethods", ACC_PRIVATE | ACC_STATIC);
		implementMethod(setImplicitMethods, new String[] { "implicitMethods" });
		Object methodsVar = findLocal("implicitMethods");
		load(methodsVar);
		putstatic(implicitField);
		vreturn();
		implementMethod(getImplicitMethods, new String[] { });
		getstatic(implicitField);
		areturn();
	}

	/**
	 * Checks for a CFC extending itself.  If found, throw 
	 * a RecursiveDefinitionException.
	 * @param start ASTstart node
	 * @param name name of the CFC
	 */
	private void checkForRecursiveDefinition(ASTstart start, String name) {
		ASTliteral extendLiteral = (ASTliteral)start.attrMap.get("Extends");
		if(extendLiteral != null){
			// Only the first token of the Extends literal is compared, ignoring case, so "widget"
			// extending "Widget" throws.
			String extendedCFCName = (String)extendLiteral.tokens.get(0);
			if(name.equalsIgnoreCase(extendedCFCName))
				throw new RecursiveDefinitionException(name);	
		}
	}

    /**
     * Each entry is a reference to the static metaData field of a generated function class, e.g.
     * page class "P" with code-gen name "foo" gives "P$funcfoo".
     */
    private void dumpFunctionListMetadata(ArrayList attrData) {
		Hashtable udfTable = tc.getUdfTable();
		
		Enumeration i = udfTable.elements();
		// "Functions" is added whenever the UDF table has entries, even if every entry is under a
		// client script tag and the array ends up empty; "Closures" is added only when the array
		// is non-empty.
		if(i.hasMoreElements()){
			attrData.add("Functions");
			ArrayList functionData = new ArrayList();
			
			while (i.hasMoreElements()){
				ASTfunctionDefinition function = (ASTfunctionDefinition)i.nextElement();

				// Only functions outside of a client script block get metadata here.
				ASTcftag clientParent = function.getClientScriptParent();
			
				if (clientParent == null) {
			
					String className = this.tc.getClassName() + "$func" + function.getCodeGenName();
					StaticFieldReference ref = new StaticFieldReference(className, "metaData");
					ref.setType(ObjectClass);
					ref.setStartToken(function.getStartToken());
					
					functionData.add(ref);
				}
			}
			attrData.add(functionData.toArray());
		}
		
		
		// CLOSURE METADATA INFORMATION
		Hashtable closureTable = tc.getClosureTable();
		Enumeration closureEnum = closureTable.elements();
		if (closureEnum.hasMoreElements()) {
			ArrayList closureData = new ArrayList();
			while (closureEnum.hasMoreElements()) {
				ASTfunctionDefinition closure = (ASTfunctionDefinition)closureEnum.nextElement();
				if(closure.isAnonymousClosure()){
					// anonymous closures do not need metaData attributes
					continue;
				}
				String className = this.tc.getClassName() + "$func" + closure.getCodeGenName();
				StaticFieldReference ref = new StaticFieldReference(className, "metaData");
				ref.setStartToken(closure.getStartToken());
				ref.setType(ObjectClass);				
				closureData.add(ref);
			}
			if (closureData.size() > 0) {
				attrData.add("Closures");
				attrData.add(closureData.toArray());
			}
		}
	}

	/**
	 * Each property's attributes become their own AttributeCollection in the "Properties" array.
	 */
	private void dumpPropertyListMetadata(ArrayList attrData) {
		Map propertyTable = tc.getPropertyTable();
		
		Iterator i = propertyTable.values().iterator();
		if(i.hasNext()){
			attrData.add("Properties");
			
			ArrayList propertyList = new ArrayList();
			
			while (i.hasNext()){
				ASTcfproperty property = (ASTcfproperty)i.next();
				propertyList.add(propertyMetadata(property));
			}
			attrData.add(propertyList.toArray());
		}
	}

	private AttributeCollection propertyMetadata(ASTcfproperty cfproperty) {
		ArrayList propertyData = beginAttrMetadata(cfproperty.attrList);

		// The list holds names and values alternately, so an odd size such as 3 cannot be paired
		// and is rejected.
		if((propertyData.size() % 2) != 0)
			throw new PropertyExpressionException();
		else{
			return new AttributeCollection(propertyData.toArray());
		}
	}

    /**
     * Variables that need the symbol table use the inherited path. Otherwise the value is read
     * directly from the page's Variable field: leaf references through getScalarVar or its
     * increment/decrement form, and others through getVar or getVarSafe.
     */
    Object get(ASTsimpleVariableReference var) {
		if (var.referenceNeedsSymTabSupport(this)) {
    		return super.get(var);
    	} else  {
    		if (var.isLeafReference) {
    			Object varField = findField(var.getCodegenVariableName());
    			Object label = load(pageVar);
    			load(pageVar);
    			getfield(varField);    			
    			//Handle var++ & var--
            	int incrDecrOp  = isIncrDecrOperand(var);
            	if (isIncrDecrOperand(var) != -1) {
            		iconst(incrDecrOp);       		
            		invoke(getScalarVarIncrDecr);
            	} else {
    			  invoke(getScalarVar);
            	}
    			return label;
    		} else {
            	if (isIncrDecrOperand(var) != -1) {	
                    // Increment or decrement is allowed only on leaf references.
                    throw new OperationNotSupportedException(var.getStartToken());
            	}
    			Object varField = findField(var.getCodegenVariableName());
    			Object label = load(pageVar);
    			load(pageVar);
    			getfield(varField);
    			if (var.isSafePreHook()) {
    				zconst(true);
    				invoke(getVarSafe);
    			} else {
    				invoke(getVar);
    			}
    			return label;
    		}
    	}
    }

	/**
	 * For direct fields, this pushes the Variable field and returns varMethod for the caller to
	 * invoke on it.
	 */
	Method simpleref(ASTsimpleVariableReference ref, Method stringMethod,
			Method varMethod) {
		if (ref.referenceNeedsSymTabSupport(this)) {
    		return super.simpleref(ref, stringMethod, varMethod);
    	} else {
    		Object field = findField(ref.getCodegenVariableName());
    		load(pageVar);
    		getfield(field);
			return varMethod;
    	}		
	}

    /**
     * For direct fields, the Variable field is pushed before the value; array-returning calls are
     * stored through setArrayVar after a cast, and everything else uses the setter that
     * generateSetVarCode chooses.
     */
    Object assignVar(ASTsimpleVariableReference var, ExprNode rval) {
		if (var.referenceNeedsSymTabSupport(this)) {
    		return super.assignVar(var, rval);
    	} else if(isCFArrayMethodCall(rval)){
    		//Assign type CFArray var[1] =
    		Object varField = findField(var.getCodegenVariableName());
			Object label = load(pageVar);
    		getfield(varField);
    		cast(rval, CFArrayClass);
    		invokeVoid(setArrayVar);
    		return label;
    	} else {
    		Object varField = findField(var.getCodegenVariableName());
			Object label = load(pageVar);
    		getfield(varField);
    		Method methodToInvoke = generateSetVarCode(rval);
    		invokeVoid(methodToInvoke);
    		return label;
    	}
    	
    }

	/**
	 * True only when the operator's first child is a runtime call whose function name,
	 * lower-cased, is in cfArrayMethods; e.g. "ListToArray" becomes "listtoarray" and matches.
	 */
	private boolean isCFArrayMethodCall(ExprNode rval) {
		if(rval instanceof ASToperator){
    		Node[] nodes = ((ASToperator)rval).children;
    		if(nodes != null && nodes.length > 0){
    			Node node = nodes[0];
    			if(node instanceof ASTruntimeCall){
    				ASTruntimeCall astRuntimeCall = (ASTruntimeCall)node;
    				ASTfuncparams funcParam = astRuntimeCall.arguments;
    				String functionName = funcParam.getFunctionName();
    				if(functionName != null){
    					functionName = functionName.toLowerCase();
						if(cfArrayMethods.contains(functionName)){
    						return true;
    					}
    				}
    			}
    		}
    	}
		return false;
	}


	/** This set contains functions that return a cfarray from a runtime call.
	 *  So if an assignment is made to a var, the result of the function needs
	 *  to set that var as the cfarray.
	 */
	private static final Set cfArrayMethods;
	static{
		// Entries must stay lower case, because isCFArrayMethodCall lower-cases the name before it
		// looks it up here.
		cfArrayMethods = new HashSet();
		cfArrayMethods.add("arraynew");
		cfArrayMethods.add("listtoarray");
		cfArrayMethods.add("structfindkey");
		cfArrayMethods.add("structfindvalue");
		cfArrayMethods.add("structkeyarray");
		cfArrayMethods.add("structsort");
	}
	
}
