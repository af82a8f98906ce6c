/*
 * Generates JVM bytecode for CFML expressions and assignments by walking expression-tree nodes and
 * emitting instructions through the stack operations inherited from JavaAssembler. Arithmetic and
 * logic become JVM instructions or static helpers on CfJspPage. Variable, struct, array and
 * function references become calls into CfJspPage and CFPage, with the page object loaded from
 * pageVar as receiver. The runtime entry points are looked up once by reflection into static
 * Method and Constructor fields, and node flags (leaf, left-hand side, safe-navigation hooks,
 * Elvis, increment or decrement) pick the variant and the extra arguments pushed before it. The
 * assembling methods return a handle to the instruction where the expression's value starts to be
 * pushed, which callers use as a branch target and line-number anchor, and conversions between
 * static types go through cast(Class, Class), which falls back to the runtime Cast class.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.FastArray;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.Variable;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.imq.Row;
import coldfusion.tagext.validation.CFTypeValidator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import static coldfusion.compiler.cfml40TreeConstants.*;

class ExprAssembler extends JavaAssembler {
   /**
    * Translation context of the page being compiled; it supplies the generated class name used to
    * build closure and UDF class names ("<class>$func<name>") and the closure table read by
    * isUDFClosure.
    */
   NeoTranslationContext tc;
    /**
     * Handle of the local that holds the running page object; it is loaded before each CfJspPage
     * or CFPage instance call and as the receiver for instance-field reads, so it must be set
     * before any expression is assembled.
     */
    Object pageVar;
    Object valueVar;

    /**
     * Class constants that make up the parameter lists of the reflective lookups below;
     * CFArrayClass is FastArray, and the array classes describe the String[] key and Object[]
     * argument parameters.
     */
    static final Class CfJspPageClass;
    static final Class CFPageClass;
    static final Class CastClass;
    static final Class StringBufferClass;
    static final Class AttributeCollectionClass;
    static final Class ArgumentCollectionClass;
    static final Class ObjectClass;
    static final Class VariableClass;
    static final Class CFArrayClass;
    static final Class MathClass;
    static final Class MapClass;
    static final Class IteratorClass;
    static final Class MapEntryClass;
    static final Class StringArrayClass;
    static final Class ObjectArrayClass;
    static final Class QueryTableClass;
    static final Class QueryTableMetaDataClass;
    static final Class RowClass;
    static final Class CFTYpeValidatorClass;
    
    
    /**
     * Runs before the Method fields below are initialized, because static initializers run in
     * textual order; a Method field placed above this block would see these Class constants still
     * null.
     */
    static
    {
        CfJspPageClass          = CfJspPage.class;
        CFPageClass             = CFPage.class;
        CastClass               = Cast.class;
        StringBufferClass       = StringBuffer.class;
        AttributeCollectionClass= AttributeCollection.class;
        ArgumentCollectionClass = ArgumentCollection.class;
        ObjectClass             = Object.class;
        VariableClass           = Variable.class;
        CFArrayClass			= FastArray.class;
        MathClass               = Math.class;
        MapClass                = Map.class;
        IteratorClass           = Iterator.class;
        MapEntryClass           = Map.Entry.class;
        StringArrayClass        = String[].class;
        ObjectArrayClass        = Object[].class;
        QueryTableClass         = QueryTable.class;
        QueryTableMetaDataClass = QueryTableMetaData.class;
        RowClass       			= Row.class;
        CFTYpeValidatorClass    = CFTypeValidator.class;
    }

    /**
     * Numeric helpers for the arithmetic operators: POW uses Math.pow on doubles, DIV the double
     * _div, and IDIV and MOD the int-taking _idiv and _mod, so operands reaching those cases must
     * already have those types.
     */
    static final Method pow = getStaticMethod(MathClass, "pow", new Class[]{doubleClass, doubleClass});
    static final Method ddiv = getStaticMethod(CfJspPageClass, "_div", new Class[]{doubleClass, doubleClass});
    static final Method idiv = getStaticMethod(CfJspPageClass, "_idiv", new Class[]{intClass, intClass});
    static final Method imod = getStaticMethod(CfJspPageClass, "_mod", new Class[]{intClass, intClass});

    /**
     * Two-operand concatenation uses String.concat; three or more operands go through a
     * StringBuffer built from the first operand, extended with append and turned back into a
     * String with toString.
     */
    static final Method concat = getInstanceMethod(StringClass, "concat", new Class[]{StringClass});

    static final Method append = getInstanceMethod(StringBufferClass, "append", new Class[]{StringClass});
    static final Method toString = getInstanceMethod(ObjectClass, "toString", new Class[]{});

    /**
     * _contains backs CONTAINS and DOES NOT CONTAIN on two strings; _compare backs every
     * relational operator whose operands are not both primitive, and its result goes through
     * dcmpl0 or dcmpg0 before the sign tests.
     */
    static final Method contains = getStaticMethod(CfJspPageClass, "_contains", new Class[]{StringClass, StringClass});
    static final Method compare = getStaticMethod(CfJspPageClass, "_compare", new Class[]{ObjectClass, ObjectClass});

    // methods on the CfJspPage
    static final Method get = getInstanceMethod(CfJspPageClass, "_get", new Class[]{StringClass});
    /**
     * Name lookups on the page: the String forms take the upper-cased variable name and the
     * Variable forms a bound Variable; getSafe is called with true pushed as its boolean when the
     * reference has a safe pre-hook.
     */
    static final Method getVar = getInstanceMethod(CfJspPageClass, "_get", new Class[]{VariableClass});
    static final Method getSafe = getInstanceMethod(CfJspPageClass, "_get", new Class[]{StringClass,booleanClass});
    static final Method getVarSafe = getInstanceMethod(CfJspPageClass, "_get", new Class[]{VariableClass,booleanClass});
    static final Method set = getInstanceMethod(CfJspPageClass, "_set", new Class[]{StringClass, ObjectClass});
    static final Method setNonLocalScope = getInstanceMethod(CfJspPageClass, "_setNonLocalScope", new Class[]{StringClass, ObjectClass});
    /**
     * Setters on a Variable object: generateSetVarCode returns one of the first three depending on
     * the literal behind a cast node, so a double or boolean value can be passed as a primitive
     * instead of as an Object.
     */
    static final Method setVar = getInstanceMethod(VariableClass, "set", new Class[]{ObjectClass});
    static final Method setVarDouble = getInstanceMethod(VariableClass, "set", new Class[]{double.class});
    static final Method setVarBoolean = getInstanceMethod(VariableClass, "set", new Class[]{boolean.class});
    static final Method setArrayVar = getInstanceMethod(VariableClass, "setArray", new Class[]{CFArrayClass});
    /**
     * _autoscalarize reads a leaf variable by name; the WS form is chosen while
     * ExprClassLoader.inWebSocketScope holds a value, and the overloads with a trailing int
     * receive the increment or decrement operator id from isIncrDecrOperand.
     */
    static final Method getScalar = getInstanceMethod(CfJspPageClass, "_autoscalarize", new Class[]{StringClass});
    static final Method getScalarForWS = getInstanceMethod(CfJspPageClass, "_autoscalarizeWS", new Class[]{StringClass});
    
    static final Method getScalarIncrDecr = getInstanceMethod(CfJspPageClass, "_autoscalarize", new Class[]{StringClass,intClass});
    /**
     * Used by getNonLocalScopeVar in place of _autoscalarize, with the same argument layout: name
     * first and the optional operator id last.
     */
    static final Method getNonLocalScopeVar = getInstanceMethod(CfJspPageClass, "_autoscalarizeWithoutLocalScope", new Class[]{StringClass});
    static final Method getNonLocalScopeVarIncrDecr = getInstanceMethod(CfJspPageClass, "_autoscalarizeWithoutLocalScope", new Class[]{StringClass,intClass});
    static final Method getScalarVar = getInstanceMethod(CfJspPageClass, "_autoscalarize", new Class[]{VariableClass});
    static final Method getScalarVarIncrDecr = getInstanceMethod(CfJspPageClass, "_autoscalarize", new Class[]{VariableClass,intClass});
    /**
     * The _LhsResolve forms are picked by resolve when a non-leaf struct reference is marked
     * isLHS, as assignArray marks a struct stem on the left of an assignment.
     */
    static final Method lhsResolveMap = getInstanceMethod(CfJspPageClass, "_LhsResolve", new Class[]{MapClass, StringArrayClass});
    static final Method lhsResolveString = getInstanceMethod(CfJspPageClass, "_LhsResolve", new Class[]{StringClass, StringArrayClass});
    static final Method lhsResolveVar = getInstanceMethod(CfJspPageClass, "_LhsResolve", new Class[]{VariableClass, StringArrayClass});

    /**
     * Struct-key resolution: each takes the stem (a Map, an upper-cased name or a Variable) and a
     * String[] of keys; the AndAutoscalarize forms serve leaf references, and the overloads with a
     * trailing int take the increment or decrement operator id.
     */
    static final Method resolveMap = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{MapClass, StringArrayClass});
    static final Method resolveMapScalar = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{MapClass, StringArrayClass});
    static final Method resolveMapScalarIncrDecr = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{MapClass, StringArrayClass , intClass});
    static final Method resolveString = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{StringClass, StringArrayClass});
    static final Method resolveVar = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{VariableClass, StringArrayClass});
    static final Method resolveStringScalar = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass});
    static final Method resolveStringScalarWS = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarizeWS", new Class[]{StringClass, StringArrayClass});
    static final Method resolveStringScalarIncrDecr = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass, intClass});
    static final Method resolveVarScalar = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass});
    static final Method resolveVarScalarIncrDecr = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass,intClass});

    /**
     * Safe-navigation forms: the two trailing booleans receive the pre-hook and post-hook flags in
     * that order, and the Stem forms take a third boolean, pushed as true when both the struct's
     * post-hook and its simple-variable stem's pre-hook are set.
     */
    static final Method resolveMapSafe = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{MapClass, StringArrayClass,booleanClass,booleanClass});
    static final Method resolveMapScalarSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{MapClass, StringArrayClass,booleanClass,booleanClass});
    static final Method resolveMapScalarIncrDecrSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{MapClass, StringArrayClass , intClass,booleanClass,booleanClass});
    static final Method resolveStringSafe = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{StringClass, StringArrayClass,booleanClass,booleanClass});
    static final Method resolveStringStemSafe = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{StringClass, StringArrayClass,booleanClass,booleanClass, booleanClass});
    static final Method resolveVarSafe = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{VariableClass, StringArrayClass,booleanClass,booleanClass});
    static final Method resolveVarStemSafe = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{VariableClass, StringArrayClass,booleanClass,booleanClass, booleanClass});
    static final Method resolveStringScalarSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass,booleanClass,booleanClass});
    static final Method resolveStringScalarStemSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass,booleanClass,booleanClass, booleanClass});
    static final Method resolveStringScalarWSSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarizeWS", new Class[]{StringClass, StringArrayClass,booleanClass,booleanClass});
    static final Method resolveStringScalarIncrDecrSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass, intClass,booleanClass,booleanClass});
    static final Method resolveStringScalarIncrDecrStemSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass, intClass,booleanClass,booleanClass, booleanClass});
    static final Method resolveVarScalarSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass,booleanClass,booleanClass});
    static final Method resolveVarScalarStemSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass,booleanClass,booleanClass, booleanClass});
    static final Method resolveVarScalarIncrDecrSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass,intClass,booleanClass,booleanClass});
    static final Method resolveVarScalarIncrDecrStemSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass,intClass,booleanClass,booleanClass, booleanClass});
 
    /**
     * Member calls on an evaluated object by method name, with positional arguments as Object[] or
     * named ones as a Map (an ArgumentCollection); the Safe forms add the pre-hook and post-hook
     * flags.
     */
    static final Method invokeMethod = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, StringClass, ObjectArrayClass});
    static final Method invokeMethodNamed = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, StringClass, MapClass});
    static final Method invokeMethodSafe = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, StringClass, ObjectArrayClass, booleanClass, booleanClass});
    static final Method invokeMethodNamedSafe = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, StringClass, MapClass, booleanClass, booleanClass});

    /**
     * Back the CFML new operator, taking the component name and either positional or named
     * arguments.
     */
    static final Method createObjectMethod = getInstanceMethod(CFPageClass,"_createObject", new Class[]{StringClass, ObjectArrayClass});
    static final Method createObjectNamedArgMethod = getInstanceMethod(CFPageClass,"_createObject", new Class[]{StringClass, MapClass});
    /**
     * Called on a fresh closure instance with the page as argument, as newClosure does; its return
     * value is what stays on the stack as the closure expression's value.
     */
    static final Method encloseClosure = getInstanceMethod(coldfusion.runtime.Closure.class, "enclose", new Class[]{CfJspPageClass});
    /**
     * Static entry for a UDF reached through the Elvis rewrite: it takes the generated class name
     * "<class>$func<name>" and the page.
     */
    static final Method invokeElvisUdf = getStaticMethod(CfJspPageClass, "_invokeElvisUDF", new Class[]{StringClass, CFPageClass});
    /**
     * Static calls used when the call stem is a simple reference: the evaluated stem, the function
     * name and the page, then the arguments as Object[] or Map, plus the two hook flags in the
     * Safe forms.
     */
    static final Method invokeUdf = getStaticMethod(CfJspPageClass, "_invokeUDF", new Class[]{ObjectClass, StringClass, CFPageClass, ObjectArrayClass});
    static final Method invokeUdfNamed = getStaticMethod(CfJspPageClass, "_invokeUDF", new Class[]{ObjectClass, StringClass, CFPageClass,MapClass});
    static final Method invokeUdfSafe = getStaticMethod(CfJspPageClass, "_invokeUDF", new Class[]{ObjectClass, StringClass, CFPageClass, ObjectArrayClass, booleanClass, booleanClass});
    static final Method invokeUdfNamedSafe = getStaticMethod(CfJspPageClass, "_invokeUDF", new Class[]{ObjectClass, StringClass, CFPageClass,MapClass, booleanClass, booleanClass});

    /**
     * Indexed reads: the 1 forms take a single index and the N forms an Object[] of indices; the
     * stem is an evaluated Object (arrayGet1 is static, so it needs no page receiver), an
     * upper-cased name, or a Variable, and the IncrDecr forms take the operator id last.
     */
    static final Method arrayGet1 = getStaticMethod(CfJspPageClass, "_arrayGetAt", new Class[]{ObjectClass, ObjectClass});
    static final Method arrayGet1IncrDecr = getStaticMethod(CfJspPageClass, "_arrayGetAt", new Class[]{ObjectClass, ObjectClass,intClass});
    static final Method arrayGetN = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{ObjectClass, ObjectArrayClass});
    static final Method arrayGetNIncrDecr = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{ObjectClass, ObjectArrayClass,intClass});
    static final Method arrayGetString1 = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{StringClass, ObjectClass});
    static final Method arrayGetString1IncrDecr = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{StringClass,ObjectClass,intClass});
    static final Method arrayGetStringN = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{StringClass, ObjectArrayClass});
    static final Method arrayGetStringNIncrDecr = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{StringClass, ObjectArrayClass, intClass});
    static final Method arrayGetVar1 = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, ObjectClass});
    static final Method arrayGetVar1IncrDecr =getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, ObjectClass,intClass});
    static final Method arrayGetVarN = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, ObjectArrayClass});
    static final Method arrayGetVarNIncrDecr = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, ObjectArrayClass, intClass});
    
    /**
     * The same shapes under the double-underscore names, chosen whenever the reference node
     * reports isAddedInElvisOperator.
     */
    static final Method arrayGet1_ELVIS = getStaticMethod(CfJspPageClass, "__arrayGetAt", new Class[]{ObjectClass, ObjectClass});
    static final Method arrayGet1IncrDecr_ELVIS = getStaticMethod(CfJspPageClass, "__arrayGetAt", new Class[]{ObjectClass, ObjectClass,intClass});
    static final Method arrayGetN_ELVIS = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{ObjectClass, ObjectArrayClass});
    static final Method arrayGetNIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{ObjectClass, ObjectArrayClass,intClass});
    static final Method arrayGetString1_ELVIS = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{StringClass, ObjectClass});
    static final Method arrayGetString1IncrDecr_ELVIS = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{StringClass,ObjectClass,intClass});
    static final Method arrayGetStringN_ELVIS = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{StringClass, ObjectArrayClass});
    static final Method arrayGetStringNIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{StringClass, ObjectArrayClass, intClass});
    static final Method arrayGetVar1_ELVIS = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{VariableClass, ObjectClass});
    static final Method arrayGetVar1IncrDecr_ELVIS =getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{VariableClass, ObjectClass,intClass});
    static final Method arrayGetVarN_ELVIS = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{VariableClass, ObjectArrayClass});
    static final Method arrayGetVarNIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{VariableClass, ObjectArrayClass, intClass});	
    
    /**
     * Elvis counterparts of the resolve and autoscalarize methods above, selected by the same
     * isAddedInElvisOperator flag.
     */
    static final Method resolveMapScalar_ELVIS = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{MapClass, StringArrayClass});
    static final Method resolveStringScalarStemSafe_ELVIS = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass,booleanClass,booleanClass, booleanClass});
    static final Method resolveMapScalarIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{MapClass, StringArrayClass , intClass});
    
    static final Method resolveStringScalar_ELVIS = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass});
    static final Method resolveStringScalarIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass, intClass});
    static final Method resolveVarScalar_ELVIS = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass});
    static final Method resolveVarScalarIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass,intClass});

    static final Method getScalar_ELVIS = getInstanceMethod(CfJspPageClass, "__autoscalarize", new Class[]{StringClass});
    static final Method getScalarIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass, "__autoscalarize", new Class[]{StringClass,intClass});

    /**
     * Generic runtime conversion taking the value and the target Class constant; cast(Class,
     * Class) falls back to it when Cast.findCastMethod offers no direct converter.
     */
    static final Method cast = getStaticMethod(CastClass,"_cast", new Class[]{ObjectClass, ClassClass});
    /**
     * Element and key stores used by assignArray and assignStruct; arraySetObject is static and
     * takes an evaluated stem, so no page receiver is pushed for it.
     */
    static final Method arraySetString = getInstanceMethod(CfJspPageClass, "_arraySetAt", new Class[]{StringClass, ObjectArrayClass, ObjectClass});
    static final Method arraySetObject = getStaticMethod(CfJspPageClass, "_arraySetAt", new Class[]{ObjectClass, ObjectArrayClass, ObjectClass});
    static final Method arraySetVar = getInstanceMethod(CfJspPageClass, "_arraySetAt", new Class[]{VariableClass, ObjectArrayClass, ObjectClass});
    static final Method structSetString = getInstanceMethod(CfJspPageClass, "_structSetAt", new Class[]{StringClass, ObjectArrayClass, ObjectClass});
    static final Method structSetVar = getInstanceMethod(CfJspPageClass, "_structSetAt", new Class[]{VariableClass, ObjectArrayClass, ObjectClass});
    static final Method structSetObject = getInstanceMethod(CfJspPageClass, "_structSetAt", new Class[]{ObjectClass, ObjectArrayClass, ObjectClass});
    /**
     * Records the source line on the page at run time; generateLineNo emits a call to it before
     * each function call.
     */
    static final Method setCurrentLineNo = getInstanceMethod(CfJspPageClass, "_setCurrentLineNo",new Class[]{intClass});

    /**
     * BigDecimal arithmetic, chosen whenever the operator node's own type is BigDecimal; otherwise
     * the JVM add, sub, mul or neg for the node type is used, or the double _div and Math.pow.
     */
    static final Method addBigDecimal = getStaticMethod(CfJspPageClass, "_addBD", new Class[]{BigDecimalClass, BigDecimalClass});
    static final Method subtractBigDecimal = getStaticMethod(CfJspPageClass, "_subtractBD", new Class[]{BigDecimalClass, BigDecimalClass});
    static final Method multiplyBigDecimal = getStaticMethod(CfJspPageClass, "_multiplyBD", new Class[]{BigDecimalClass, BigDecimalClass});
    static final Method divideBigDecimal = getStaticMethod(CfJspPageClass, "_divideBD", new Class[]{BigDecimalClass, BigDecimalClass});
    static final Method negateBigDecimal = getStaticMethod(CfJspPageClass, "_negateBD", new Class[]{BigDecimalClass});

    static final Method powBigDecimal = getStaticMethod(CfJspPageClass, "_powBD", new Class[]{BigDecimalClass, BigDecimalClass});

    /**
     * Binds a name in a function's LOCAL scope and returns the Variable that declareImplicitVar
     * stores in a local.
     */
    static final Method bindInternal = getInstanceMethod(LocalScope.class, "bindInternal", new Class[]{StringClass});

    /**
     * _isNull takes either an evaluated value with the flag true, or a variable's name or value
     * with the flag false, as invokeIsNull arranges.
     */
    static final Method isNull = getInstanceMethod(CfJspPageClass,"_isNull",new Class[]{ObjectClass,boolean.class});
    static final Method mergeToLocal = getInstanceMethod(CfJspPageClass,"_mergeToLocal",new Class[]{MapClass,ObjectClass});

    static final Method structFind = getInstanceMethod(CFPageClass,"StructFind",new Class[]{MapClass, StringClass});

    /**
     * Constructors called with invokespecial after newinstance: the StringBuffer seeded with the
     * first concat operand, the ArgumentCollection from parallel name and value arrays, and the
     * AttributeCollection from a flat name/value array.
     */
    static final Constructor newStringBuffer = getConstructor(StringBufferClass, new Class[]{StringClass});

    static final Constructor newArgumentCollection = getConstructor(ArgumentCollectionClass,new Class[]{ObjectArrayClass, ObjectArrayClass});
    static final Constructor newAttributeCollection = getConstructor(AttributeCollectionClass,new Class[]{ObjectArrayClass});

    /**
     * Primitive-typed element setters and a double-index getter, with the same stem and index
     * arguments as the Object-valued forms above.
     */
    static final Method arraySetVar_int = getInstanceMethod(CfJspPageClass, "_arraySetAtInt", new Class[]{VariableClass, ObjectArrayClass, int.class});
	static final Method arraySetVar_double = getInstanceMethod(CfJspPageClass, "_arraySetAtDouble", new Class[]{VariableClass, ObjectArrayClass, double.class});
	static final Method arraySetVar_boolean = getInstanceMethod(CfJspPageClass, "_arraySetAtBoolean", new Class[]{VariableClass, ObjectArrayClass, boolean.class});
	static final Method arrayGetVar1_double = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, double.class});

    /**
     * Emits code leaving the value of one expression node on the stack, dispatching on the node
     * id; binary operators push the left then the right operand and combine them. The returned
     * handle is the first instruction of the left operand or of the whole expression, which lets
     * callers branch to it and attach the node's line number.
     */
    Object _assembleExpr(ExprNode node, boolean cast) {
        Object label,cond;
        Class type = node.getType();
        int line;

        switch (node.id) {
            // A literal token is either a nested expression node, assembled in place, or a
            // constant pushed with aconst.
            case JJTLITERAL:
                Object value = ((ASTliteral) node).tokens.elementAt(0);
                if (value instanceof ExprNode) {
                    label = assembleExpr((ExprNode) value);
                }
                else {
                    label = aconst(value);
                }
                break;

            // Operands are assembled at their own node types without conversion here, so operators
            // compiled with the JVM add, sub or mul rely on both children already having the
            // operator node's type.
            case JJTADD:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(addBigDecimal);
                }
                else {
                    add(type);
                }
                break;

            case JJTSUB:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(subtractBigDecimal);
                }
                else {
                    sub(type);
                }
                break;

            case JJTCONCAT:
                label = concat(node);

                break;

            // MOD always calls the int _mod and IDIV the int _idiv, whatever the node type, so
            // both operands must arrive as ints.
            case JJTMOD:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                invoke(imod);

                break;

            case JJTMUL:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(multiplyBigDecimal);
                }
                else {
                    mul(type);
                }

                break;

            // DIV calls the double _div unless the node is BigDecimal, so 7 / 2 with double
            // operands becomes _div(7.0, 2.0) rather than a JVM division instruction.
            case JJTDIV:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(divideBigDecimal);
                }
                else {
                    invoke(ddiv);
                }

                break;

            case JJTIDIV:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                invoke(idiv);

                break;

            case JJTPOW:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(powBigDecimal);
                }
                else {
                    invoke(pow);
                }

                break;

            // Booleans are carried as the ints 0 and 1 so the bitwise operations act as logic: EQV
            // is NOT XOR, so true EQV true gives 1 xor 1 = 0, which ixor1 turns into 1.
            case JJTEQV:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                xor(type);
                ixor1();
                break;

            // IMP is (NOT a) OR b: a = 1, b = 0 gives (1 xor 1) or 0 = 0, the only false case.
            case JJTIMP:
                label = assembleExpr(node.subexpr(0));
                ixor1();
                assembleExpr(node.subexpr(1));
                ior();
                break;

            case JJTXOR:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                xor(type);
                break;

            // NOT flips the 0/1 boolean with an xor against 1.
            case JJTNOT:
                label = assembleExpr(node.subexpr(0));
                ixor1();
                break;

            default:
                throw new CompilerInternalException("unknown node type " + node);

            case JJTNEG:
                label = assembleExpr(node.subexpr(0));
                if (type == BigDecimalClass) {
                    invoke(negateBigDecimal);
                }
                else {
                    neg(type);
                }

                break;

            case JJTAND:
                // short-circuit: keep the left value and skip the right side when it is false
                label = assembleExpr(node.subexpr(0));
                // The copy is converted to boolean and consumed by the branch; the original either
                // stays as the result or is popped before the right side is assembled, so both
                // paths leave exactly one value of the node type.
                dup(type);
                cast(type, booleanClass);
                cond = ifeq(null);
                pop(type);
                assembleExpr(node.subexpr(1));
                setTarget(cond, label());

                break;

            case JJTOR:
                // short-circuit: keep the left value and skip the right side when it is true
                label = assembleExpr(node.subexpr(0));
                dup(type);
                cast(type, booleanClass);
                cond = ifne(null);
                pop(type);
                assembleExpr(node.subexpr(1));
                setTarget(cond, label());

                break;

            // compare2l leaves -1, 0 or 1; an unsigned shift right by 31 keeps only the sign bit,
            // so -1 (all bits set) gives 1 and 0 or 1 give 0, making the result true only when
            // left < right.
            case JJTLT:
            case JJTLTSYM:
                label = compare2l(node);
                iushr(31);
                break;

            // Negating maps -1, 0, 1 to 1, 0, -1; the shift gives 0, 0, 1 and ixor1 gives 1, 1, 0,
            // so the result is true for less or equal.
            case JJTLTE:
            case JJTLTESYM:
                label = compare2l(node);
                ineg();
                iushr(31);
                ixor1();
                break;

            // Negating maps 1 (left greater) to -1, whose sign bit becomes 1; 0 and -1 become 0
            // and 1, both with sign bit 0.
            case JJTGT:
            case JJTGTSYM:
                label = compare2g(node);
                ineg();
                iushr(31);
                break;

            // The sign bit is 1 only for -1 (left smaller); ixor1 inverts it, so equal and greater
            // give true.
            case JJTGTE:
            case JJTGTESYM:
                label = compare2g(node);
                iushr(31);
                ixor1();
                break;

            // The low bit of -1, 0, 1 is 1, 0, 1, so it is 1 exactly when the operands differ;
            // ixor1 makes equality 1, and NEQ below keeps the low bit without the flip.
            case JJTEQ:
            case JJTEQSYM:
                label = compare2l(node);
                iand1();
                ixor1();
                break;

            case JJTNEQ:
            case JJTNEQSYM:
                label = compare2l(node);
                iand1();
                break;

            case JJTCONTAINS:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                invoke(contains);
                break;

            case JJTNOTCONTAINS:
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                invoke(contains);
                ixor1();

                break;

            case JJTCAST:
                label = cast(node.subexpr(0), type);

                break;

            // No arithmetic is emitted here: the operand reference detects the operator through
            // its grandparent node (isIncrDecrOperand) and passes the operator id as the last
            // argument of its runtime getter.
            case JJTPREINCR:
                label = assembleExpr(node.subexpr(0));
                break;

            case JJTPREDECR:
                label = assembleExpr(node.subexpr(0));
                break;

            case JJTPOSTINCR:
                label = assembleExpr(node.subexpr(0));
                break;

            case JJTPOSTDECR:
                label = assembleExpr(node.subexpr(0));
                break;

            // The condition is converted to boolean and jumps to the true branch when non-zero;
            // the false branch (second child of the second subexpression) is emitted first and
            // jumps past the true branch, and both branches are cast to Object so either path
            // leaves one Object.
            case JJTTERNARY:
                label = cast(node.subexpr(0), booleanClass);
                Object toTrueBranch = ifne(null); // ==  if (true) goto trueBranch;
                cast(node.subexpr(1).subexpr(1), ObjectClass);

                Object toEnd = jmp(null);
                Object trueBranch = cast(node.subexpr(1).subexpr(0), ObjectClass);
                setTarget(toTrueBranch, trueBranch);
                setTarget(toEnd, label());

                break;

            // a ?: b: the left value (read by the safe forms), or the right one when it is null
            case JJTELVIS:
                label = cast(node.subexpr(0), ObjectClass);
                dup(ObjectClass);
                // IFNONNULL consumes the duplicate and jumps to the end with the left value kept;
                // on null that value is popped and the right side is assembled in its place. The
                // branch is built through BCEL directly and its target set afterwards.
                Object given = loadInstruction(org.apache.bcel.generic.InstructionFactory.createBranchInstruction(org.apache.bcel.Const.IFNONNULL, null));
                pop(ObjectClass);
                cast(node.subexpr(1), ObjectClass);
                setTarget(given, label());
                break;

            // A function expression becomes a closure instance, built by newClosure.
            case JJTFUNCTIONDEFINITION:
                label = newClosure((ASTfunctionDefinition) node);
                break;

            // Reference nodes go to index, invoke, get and resolve according to their reference
            // kind.
            case VariableReference.ARRAY_REFERENCE:
                label = index((ASTarrayReference) node);

                break;

            case VariableReference.RUNTIME_CALL:
                label = invoke((ASTruntimeCall) node);

                break;

            case VariableReference.VARIABLE_REFERENCE:
                label = get((ASTsimpleVariableReference) node);

                break;

            case VariableReference.STRUCT_REFERENCE:
                label = resolve((ASTstructureReference) node);

                break;

            // Compiler-made locals, such as the "value" local that assignStatement(ExprNode)
            // reads, are loaded straight from their slot by name.
            case VariableReference.LOCAL_REFERENCE:
                String localVarName = ((LocalVariableReference) node).name;
                label = load(findLocal(localVarName));

                break;

            case VariableReference.STATIC_REFERENCE:
                StaticFieldReference staticRef = (StaticFieldReference) node;
                label = getstatic(staticRef.className, staticRef.name, staticRef.getType());

                break;

            // Instance fields live on the page object, so pageVar is loaded as the getfield
            // receiver.
            case VariableReference.FIELD_REFERENCE:
                InstanceFieldReference fieldRef = (InstanceFieldReference) node;
                label = load(pageVar);
                getfield(fieldRef.name, fieldRef.getType());

                break;
        }

        // Attaches the node's source line to its first instruction; -1 means the node carries no
        // line.
        line = node.getLine();

        if (line != -1) {
            addLineNumber(label, line);
        }

        return label;
    }

    /**
     * Entry point for assembling a sub-expression at its own type; callers that need another type
     * add a cast after it, as cast(ExprNode, Class) does.
     */
    Object assembleExpr(ExprNode node) {
        Object label = _assembleExpr(node, false);
        int line = node.getLine();

        if (line != -1) {
            addLineNumber(label, line);
        }

        return label;
    }

    /**
     * Pushes the upper-cased code-generation name of the variable as the stem argument and returns
     * stringMethod, the overload taking the stem as a String; callers must have loaded the page
     * receiver first.
     */
    Method simpleref(ASTsimpleVariableReference ref,
                  Method stringMethod,
                  Method varMethod) {
        aconst(ref.getCodegenVariableName().toUpperCase());

        return stringMethod;
    }

    /**
     * Emits an indexed read. A single index uses the 1 methods with the index as one Object; two
     * or more are flattened into an Object[] for the N methods, so a[1][2] becomes one call with
     * stem a and indices {1, 2}. Simple-variable stems are passed by name with the page as
     * receiver; other stems are evaluated to an Object first.
     */
    Object index(ASTarrayReference array) {
        ArrayList indices = new ArrayList();
        // a[i][j] reads in one call, as a[i, j]: q["column"][row] then indexes the column's values
        ExprNode stem = flatten(array, indices);
        Object label;

        // -1 when the reference is not the operand of ++ or --; otherwise the operator's node id,
        // pushed as the final int argument.
        int incrDecrOp = isIncrDecrOperand(array);
        Method stringMethod = null, varMethod = null;

        if (indices.size() == 1) {
            if (stem instanceof ASTsimpleVariableReference) {
                varMethod = getArrayGetMethod(array, array.getIndex(0), incrDecrOp);
               
                if(incrDecrOp != -1)          
                {
                	stringMethod = array.isAddedInElvisOperator()?(arrayGetString1IncrDecr_ELVIS):(arrayGetString1IncrDecr);	
                }
                else
                {
                	stringMethod = array.isAddedInElvisOperator()? arrayGetString1_ELVIS : arrayGetString1;	
                }
                

                // Stack for this path: page, upper-cased name, the index as Object, then the
                // optional operator id.
                label = load(pageVar);

                Method getter = simpleref((ASTsimpleVariableReference) stem,
                                        stringMethod, varMethod);
                if ( getter == arrayGetVar1_double){
                	cast(array.getIndex(0), doubleClass);
                }else{
                	cast(array.getIndex(0), ObjectClass);
                }

                if (incrDecrOp != -1) {
                    iconst(incrDecrOp);
                }

                invoke(getter);
            }
            else {
				
                // The static arrayGet1 methods need no page receiver, so the label is the start of
                // the stem's own code.
                label = cast(stem, ObjectClass);
                cast(array.getIndex(0), ObjectClass);
                if (incrDecrOp != -1) {
                    iconst(incrDecrOp);
                    
                    invoke(array.isAddedInElvisOperator()?(arrayGet1IncrDecr_ELVIS):(arrayGet1IncrDecr));
                }
                else {
                     invoke(array.isAddedInElvisOperator()?(arrayGet1_ELVIS):(arrayGet1));
                }
            }

            return label;
        }

        // Multi-index path: the same name-or-evaluated stem split, with the indices packed into
        // one Object[] by newarray, each index cast to Object.
        if (stem instanceof ASTsimpleVariableReference) {
            if (incrDecrOp != -1) {
                stringMethod = array.isAddedInElvisOperator()? (arrayGetStringNIncrDecr_ELVIS) : (arrayGetStringNIncrDecr);
                varMethod = array.isAddedInElvisOperator()? (arrayGetVarNIncrDecr_ELVIS) : (arrayGetVarNIncrDecr);
            }
            else {
                stringMethod = array.isAddedInElvisOperator()? (arrayGetStringN_ELVIS): arrayGetStringN;
                varMethod = array.isAddedInElvisOperator() ? (arrayGetVarN_ELVIS) : arrayGetVarN;
            }

            label = load(pageVar);

            Method getN = simpleref((ASTsimpleVariableReference) stem,
                                    stringMethod, varMethod);
			
            newarray(ObjectClass, indices.toArray());

            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
            }

            invoke(getN);
        }
        else {
            // Unlike the single-index case, the N methods are instance methods, so the page is
            // loaded before the evaluated stem.
            label = load(pageVar);

            cast(stem, ObjectClass);
            newarray(ObjectClass, indices.toArray());

            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
                invoke(array.isAddedInElvisOperator()? arrayGetNIncrDecr_ELVIS : arrayGetNIncrDecr);
            }
            else {
                invoke(array.isAddedInElvisOperator()? arrayGetN_ELVIS : arrayGetN);
            }
        }

        return label;
    }

    /** The first stem of a[i][j]… that is not indexed; all takes the indices i, j… in order. */
    private static VariableReference flatten(ASTarrayReference array, ArrayList all) {
        VariableReference stem = array;
        for (; stem instanceof ASTarrayReference; stem = stem.getStem()) all.addAll(0, ((ASTarrayReference) stem).indices);
        return stem;
    }

    /**
     * Emits a new array of elementType with length elements.length (0 for null) and stores each
     * element in turn; the array reference stays on the stack as the result.
     */
    Object newarray(Class elementType, Object[] elements) {
        int count = elements != null ? elements.length : 0;
        Object label = newarray(elementType, count);

        for (int i = 0; i < count; i++) {
            // dup copies the array reference under the index and value so aastore can consume all
            // three and leave the array for the next element.
            dup(elementType);
            iconst(i);

            // Each element is converted by kind: function definitions become closures, AST nodes
            // are assembled and cast to the element type, AttributeCollections are rebuilt, nested
            // Object[]s become nested arrays, and anything else is pushed as a constant.
            if (elements[i] instanceof ASTfunctionDefinition) {
                newClosure((ASTfunctionDefinition)elements[i]);
            }
            else if (elements[i] instanceof Node) {
                cast((ExprNode) elements[i], elementType);
            }
            else if (elements[i] instanceof AttributeCollection) {
                // rebuild the collection from its key/value pairs
                ArrayList list = new ArrayList();
                AttributeCollection coll = (AttributeCollection) elements[i];
                Iterator it = coll.keySet().iterator();

                while (it.hasNext()) {
                    String name = (String) it.next();
                    Object value = coll.get(name);
                    list.add(name);
                    list.add(value);
                }

                // new AttributeCollection(flatArray) with the pairs flattened as {name1, value1,
                // name2, value2, ...}; the values pass through newarray again, so any nodes among
                // them are assembled.
                newinstance(AttributeCollectionClass);
                newarray(elementType, list.toArray());
                invokespecial(newAttributeCollection);
            }
            else if (elements[i] instanceof Object[]) {
                newarray(elementType, (Object[]) elements[i]);
            }
            else {
                aconst(elements[i]);
            }

            aastore();
        }

        return label;
    }

    /**
     * Reads a simple variable. A leaf reference is read through an autoscalarize method, with
     * increment or decrement taking priority over the WebSocket and Elvis forms; a non-leaf
     * reference is read with _get and cannot be the operand of ++ or --.
     */
    Object get(ASTsimpleVariableReference var) {
    	
        if (var.isLeafReference) {
            Object label = load(pageVar);
            aconst(var.getVariableName().toUpperCase());
            int incrDecrOp = isIncrDecrOperand(var);

            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
                if(var.isAddedInElvisOperator())
                	invoke(getScalarIncrDecr_ELVIS);
                else
                	invoke(getScalarIncrDecr);
            }
            else if(ExprClassLoader.inWebSocketScope.get()!=null) {
            	// ExprClassLoader.inWebSocketScope is checked while compiling, so the choice of
            	// _autoscalarizeWS is fixed in the generated code.
            	invoke(getScalarForWS);
            }
            else{
                if(var.isAddedInElvisOperator())
                	invoke(getScalar_ELVIS);
                else
                	invoke(getScalar);
            }
            
            return label;
        }
        else {
            int incrDecrOp = isIncrDecrOperand(var);

            if (incrDecrOp != -1) {
                throw new OperationNotSupportedException(var.getStartToken());
            }

            Object label = load(pageVar);
            
            aconst(var.getVariableName().toUpperCase());
            // With a safe pre-hook the two-argument _get is called with true as its flag.
            if(var.isSafePreHook()){
            	zconst(true);
        		invoke(getSafe);
            }
            else
            	invoke(get);

            return label;
        }
    }
    
    /**
     * Same as get for leaf references but through the WithoutLocalScope methods, with no
     * WebSocket, Elvis or safe variants; a non-leaf reference still uses plain _get.
     */
    Object getNonLocalScopeVar(ASTsimpleVariableReference var) {
        if (var.isLeafReference) {
            Object label = load(pageVar);
            aconst(var.getVariableName().toUpperCase());
            int incrDecrOp = isIncrDecrOperand(var);

            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
                invoke(getNonLocalScopeVarIncrDecr);
            }
            else {
            	invoke(getNonLocalScopeVar);
            }
            return label;
        }
        else {
            int incrDecrOp = isIncrDecrOperand(var);

            if (incrDecrOp != -1) {
                throw new OperationNotSupportedException(var.getStartToken());
            }

            Object label = load(pageVar);
            aconst(var.getVariableName().toUpperCase());
            invoke(get);

            return label;
        }
    }

    /**
     * Emits a dotted read a.b.c: the method is picked from the increment/decrement, safe-hook,
     * leaf, LHS, WebSocket and Elvis flags, and the arguments follow the order receiver, stem,
     * String[] keys, optional operator id, then the hook flags in safe mode.
     */
    Object resolve(ASTstructureReference struct) {
        // A simple-variable stem is passed by name; any other stem is
        // evaluated first and cast to a Map before the keys are resolved.
        VariableReference stem = struct.getStem();
        Object label;

        // Increment and decrement are only allowed on a leaf reference; anything else throws
        // OperationNotSupportedException at compile time.
        int incrDecrOp = isIncrDecrOperand(struct);
        boolean isSafe = struct.isSafePreHook() || struct.isSafePostHook();

        if (stem instanceof ASTsimpleVariableReference) {
            Method stringMethod = null, varMethod = null;

            if (incrDecrOp != -1) {
                if (!struct.isLeafReference) {
                    throw new OperationNotSupportedException(struct.getStartToken());
                }
                if(isSafe){
                    if(struct.isSafePostHook() && stem instanceof ASTsimpleVariableReference  && ((ASTsimpleVariableReference)struct.getStem()).isSafePreHook()){
                        stringMethod = resolveStringScalarIncrDecrStemSafe;
                        varMethod = resolveVarScalarIncrDecrStemSafe;
                    }else{
                        stringMethod = resolveStringScalarIncrDecrSafe;
                        varMethod = resolveVarScalarIncrDecrSafe;
                    }
                }else{
                        stringMethod = struct.isAddedInElvisOperator()?( resolveStringScalarIncrDecr_ELVIS):resolveStringScalarIncrDecr;
                        varMethod = struct.isAddedInElvisOperator()?( resolveVarScalarIncrDecr_ELVIS):resolveVarScalarIncrDecr;
                    
                }
            }
            else if(isSafe){
                // Having both the struct's post-hook and the simple-variable stem's pre-hook set
                // picks the Stem forms, which take a third boolean pushed below; leaf reads use
                // the AndAutoscalarize forms and non-leaf left-hand references the _LhsResolve
                // forms.
                if(struct.isSafePostHook() && stem instanceof ASTsimpleVariableReference  && ((ASTsimpleVariableReference)struct.getStem()).isSafePreHook()){
                    stringMethod = struct.isLeafReference? ExprClassLoader.inWebSocketScope.get()!=null?resolveStringScalarWSSafe:struct.isAddedInElvisOperator()? resolveStringScalarStemSafe_ELVIS: resolveStringScalarStemSafe : struct.isLHS? lhsResolveString:resolveStringStemSafe;
                    varMethod = struct.isLeafReference? resolveVarScalarStemSafe:struct.isLHS? lhsResolveVar:resolveVarStemSafe;                
                }else{
                    stringMethod = struct.isLeafReference?(ExprClassLoader.inWebSocketScope.get()!=null?resolveStringScalarWSSafe: struct.isAddedInElvisOperator()? resolveStringScalar_ELVIS: resolveStringScalarSafe):(struct.isLHS? lhsResolveString:resolveStringSafe);
                    varMethod = struct.isLeafReference? (struct.isAddedInElvisOperator()? resolveVarScalar_ELVIS: resolveVarScalar):(struct.isLHS? lhsResolveVar:resolveVarSafe);
                }
                
            }
            else {
                stringMethod = struct.isLeafReference? (ExprClassLoader.inWebSocketScope.get()!=null?resolveStringScalarWS: struct.isAddedInElvisOperator()? resolveStringScalar_ELVIS: (resolveStringScalar)):(struct.isLHS? lhsResolveString:resolveString);
                varMethod = struct.isLeafReference? (struct.isAddedInElvisOperator()? resolveVarScalar_ELVIS: resolveVarScalar):(struct.isLHS? lhsResolveVar:resolveVar);
            }

            label = load(pageVar);

            Method m = simpleref((ASTsimpleVariableReference) stem, stringMethod, varMethod);
            // Keys are pushed as a String[] built from getStructureKeys, each converted to String
            // by newarray.
            newarray(StringClass, struct.getStructureKeys());

            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
            }

            // Flag order on the stack is pre-hook, post-hook, then the extra true for the Stem
            // forms; it must match the parameter order of the chosen method.
            if(isSafe){
                zconst(struct.isSafePreHook());
                zconst(struct.isSafePostHook());
                if(struct.isSafePostHook() && stem instanceof ASTsimpleVariableReference  && ((ASTsimpleVariableReference)struct.getStem()).isSafePreHook()){
                    zconst(true);
                }
            }

            invoke(m);
        }
        else {
            // Any other stem is evaluated and cast to Map, and the Map-taking methods are used;
            // these have no Stem variant, so at most the two hook flags are pushed.
            Method resolve = null;

            if (incrDecrOp != -1) {
                if (!struct.isLeafReference) {
                    throw new OperationNotSupportedException(struct.getStartToken());
                }
                if(isSafe){
                    resolve = resolveMapScalarIncrDecrSafe;
                }else{
                    resolve = struct.isAddedInElvisOperator()?( resolveMapScalarIncrDecr_ELVIS):resolveMapScalarIncrDecr;
                }
            }
            else if(isSafe){
                resolve = struct.isLeafReference? resolveMapScalarSafe:(struct.isLHS? lhsResolveMap:resolveMapSafe);
            }
            else {
                resolve = struct.isLeafReference? (struct.isAddedInElvisOperator()? resolveMapScalar_ELVIS: resolveMapScalar) :(struct.isLHS? lhsResolveMap:resolveMap);
            }

            label = load(pageVar);
            cast(stem, MapClass);

            newarray(StringClass, struct.getStructureKeys());

            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
            }

            if(isSafe){
                zconst(struct.isSafePreHook());
                zconst(struct.isSafePostHook());
            }

            invoke(resolve);
        }

        return label;
    }

    /**
     * Emits a call to a built-in bound to a Java method. An instance method gets the page as
     * receiver, each argument is cast to the parameter type at its position, closures are built in
     * place, and variadic built-ins receive all arguments in one String[]. The returned handle is
     * the first value-pushing instruction, or the invoke itself when nothing was pushed.
     */
    Object invoke(ASTfuncparams funcparams) {
        Method method = funcparams.getMethod();

        if (method == null) {
            System.out.println("func method null " + funcparams + " line:col " + funcparams.getStartToken().beginLine + ":" + funcparams.getStartToken().beginColumn + " name " + funcparams.getFunctionName());
            throw new NullPointerException();
        }

        if (funcparams.getLine() != -1) {
            generateLineNo(funcparams.getLine());
        }

        Object label = null;

        if (!Modifier.isStatic(method.getModifiers())) {
            label = load(pageVar);
        }

        if (!funcparams.isVaradic) {
            int count = funcparams.jjtGetNumChildren();

            for (int i = 0; i < count; i++) {
                if (funcparams.children[i] instanceof ASTfunctionDefinition) {
                    ASTfunctionDefinition functionNode = (ASTfunctionDefinition)funcparams.children[i];
                    if(functionNode.isClosure()){
                        Object mLabel = newClosure(functionNode);

                        if (label == null) {
                            label = mLabel;
                        }
                    }
                }
                else {
                    // Each argument is cast to the declared parameter type at its position; a
                    // boolean literal goes to an Object parameter as its text ("true"), which the
                    // built-ins read.
                    ExprNode arg = funcparams.subexpr(i);
                    Object literal = arg.id == JJTLITERAL ? ((ASTliteral) arg).tokens.get(0) : null;
                    Object castLabel = literal instanceof Boolean && funcparams.getParamType(i) == ObjectClass
                            ? aconst(literal.toString()) : cast(arg, funcparams.getParamType(i));

                    if (label == null) {
                        label = castLabel;
                    }
                }

            }
        }
        else {
            //params are varadic
            label = newarray(StringClass, funcparams.children);
        }

        // invoke rather than invokeVoid is used, so the built-in's return value stays on the stack
        // as the expression's value.
        Object invokeLabel = invoke(method);

        if (label == null) {
            label = invokeLabel;
        }

        return label;
    }


    // Compiles a 'new' expression into a _createObject call
    Object invokeNew(ASTfuncparams funcparams, ExprNode cfcName) {
        // Named arguments are recognised by the first child being a tag attribute; they are then
        // split into parallel name and value arrays for new ArgumentCollection(String[],
        // Object[]), otherwise they are passed positionally in one Object[].
        boolean namedArgFuncCall = false;
        if (funcparams.children != null && funcparams.children[0] instanceof ASTtagAttribute) {
            namedArgFuncCall = true;
        }

        Object label = null;
        // Stack for _createObject: page, component name as String, then the ArgumentCollection or
        // the Object[] of arguments.
        label = load(pageVar);
        cast(cfcName, String.class);

        if (namedArgFuncCall) {
            newinstance(ArgumentCollectionClass);
            String[] names = new String[funcparams.children.length];
            Node[] exprs = new ExprNode[funcparams.children.length];

            for (int i = 0; i < funcparams.children.length; i++) {
                names[i] = ((ASTtagAttribute) funcparams.children[i]).getName();
                exprs[i] = ((ASTtagAttribute) funcparams.children[i]).getValueNode();
            }

            newarray(StringClass, names);
            newarray(ObjectClass, exprs);
            invokespecial(newArgumentCollection);
            invoke(createObjectNamedArgMethod);
        }
        else {
            newarray(ObjectClass, funcparams.children);
            invoke(createObjectMethod);
        }

        return label;
    }

    // isNull() implementation
    Object invokeIsNull(ASTfuncparams funcparams) {
        // Emits _isNull(page, x, flag). For example isNull(arr[1]) is evaluated and passed with
        // true, while isNull(x) passes the local X inside a function with that parameter, the page
        // field X on a page that has one, or the string "X", each with false.
        Object label = null;
        label = load(pageVar);
        ExprNode argument = null;
        // Exactly one argument is accepted
        if (funcparams.jjtGetNumChildren() != 1) {
            throw new IsNullArgumentException();
        }
        // Get the first child
        argument = (ExprNode) funcparams.children[0];

        // Check if argument is runtimecall
        if (findAnyRuntimeOrArrayCall(argument)) {
            // A reference containing a call or an index is evaluated at run time and passed with
            // the flag true.
            cast(argument, Object.class);
            zconst(true);
        }
        else {
            // Otherwise only the text of the argument's start token is used, upper-cased.
            String argString = (argument.getStartToken().image).toUpperCase();
            // Dotted names are pushed as strings
            if (argString.indexOf(".") != -1) {
                aconst(argString);
            }
            else {
                // Inside a function a matching local, such as a parameter, is passed by value; on
                // a page a matching page field is loaded instead; with no match the upper-cased
                // name is passed.
                if (this instanceof FunctionAssembler) {
                    // Check if argument is a local variable(udf paramater) and push to stack
                    Object varLocal = findLocal(argString);
                    if (varLocal != null) {
                        load(varLocal);
                    }
                    else {
                        aconst(argString);
                    }
                }
                else {
                    // Check if argument is a pagescope variable and push to stack
                    Object varField = findField(argString);
                    if (varField != null) {
                        load(pageVar);
                        getfield(varField);
                    }
                    else {
                        aconst(argString);
                    }
                }
            }
            zconst(false);
        }

        invoke(isNull);
        return label;
    }

    /**
     * True when the reference, or any stem along its chain, is a runtime call or an array
     * reference; non-reference nodes give false.
     */
    private boolean findAnyRuntimeOrArrayCall(ExprNode node) {
        if (node instanceof VariableReference) {
            VariableReference varRef = (VariableReference) node;
            while (varRef != null) {
                if (varRef instanceof ASTruntimeCall || varRef instanceof ASTarrayReference) {
                    return true;
                }
                varRef = varRef.getStem();
            }
        }
        return false;
    }


    /**
     * Emits a function or method call. Built-ins go to invokeNew, invokeIsNull, the Elvis UDF
     * entry or invoke(ASTfuncparams); other calls set the current line, then call _invokeUDF
     * statically when the stem is a simple reference, or _invoke on the page with the evaluated
     * stem otherwise, passing the hook flags to the Safe forms.
     */
    Object invoke(ASTruntimeCall call) {
        boolean isSafePreHook = call.isSafePreHook();
        boolean isSafePostHook = call.isSafePostHook();
        boolean isSafe  = isSafePreHook || isSafePostHook;

        if (call.isBuiltin()) {
            if (call.isNew()) {
                return invokeNew(call.arguments,call.getNewArgumentCfc());
            }
            else if (call.getFunctionName().equalsIgnoreCase("isNull")) {
                return invokeIsNull(call.arguments);
            }
            else if (call.getFunctionName().equalsIgnoreCase("_invokeElvisUDF")) {
                // The first argument is a literal holding the UDF name; the call passes
                // "<class>$func<name>" and the page to _invokeElvisUDF.
                ASTfuncparams funcparams = call.arguments;
                ASTliteral funcName = (ASTliteral)funcparams.children[0];
                String udfName = (String) funcName.tokens.get(0);
                String funcClassName = tc.getClassName() + "$func" + udfName;
                Object label  = aconst(funcClassName);
                load(pageVar);
                invoke(invokeElvisUdf);
                return label;
            }
            else {
                return invoke(call.arguments);
            }
        }

        generateLineNo(call.getLine());

        Object label = null;

        // Static _invokeUDF takes (stem, name, page, args), so the page is pushed after the name
        // here, while _invoke below takes the page as receiver before the stem.
        if (call.hasSimpleReference()) {
            ASTfuncparams funcparams = call.arguments;
            label = cast(call.getStem(), ObjectClass);
            aconst(call.getFunctionName());
            load(pageVar);
            
            if(isSafe){
                assembleFuncParams(funcparams, invokeUdfSafe, invokeUdfNamedSafe, isSafePreHook, isSafePostHook);
            }else{
                assembleFuncParams(funcparams, invokeUdf, invokeUdfNamed);
            }
            return label;
        }
        else {
            ASTfuncparams funcparams = call.arguments;
            label = load(pageVar);

            cast(call.getStem(), ObjectClass);
            aconst(call.getFunctionName());

            if(isSafe){
                assembleFuncParams(funcparams, invokeMethodSafe, invokeMethodNamedSafe, isSafePreHook, isSafePostHook);
            }else{
                assembleFuncParams(funcparams, invokeMethod, invokeMethodNamed);
            }
            
            return label;
        }
    }

    /**
     * Emits page._setCurrentLineNo(lineNo) so the page holds the source line at run time; nothing
     * is left on the stack.
     */
    void generateLineNo(int lineNo) {
        load(pageVar);
        iconst(lineNo);
        invokeVoid(setCurrentLineNo);
    }

    /** A new instance of the closure's class, holding the LOCAL scope of the function it is made in. */
    Object newClosure(ASTfunctionDefinition functionNode) {
        // The closure class name joins the page class name, "$func" and the function's
        // code-generation name; its constructor is invoked with no arguments pushed, before
        // enclose receives the page.
        String funcClassName = tc.getClassName() + "$func" + functionNode.getCodeGenName();
        Object label = newinstance(funcClassName);
        invokespecial(funcClassName, "<init>");
        load(pageVar);
        invoke(encloseClosure);
        return label;
    }

    /**
     * True when the translation context's closure table has an entry under this name.
     */
    public boolean isUDFClosure(String functionName) {
        Object obj = tc.getClosureTable().get(functionName);

        return (obj != null);
    }

    /**
     * Non-safe form: false, false means no hook flags are pushed.
     */
    private void assembleFuncParams(ASTfuncparams args, Method orderedArgsMethod, Method namedArgsMethod) {
        assembleFuncParams(args, orderedArgsMethod, namedArgsMethod, false, false);
    }


    /**
     * Pushes the arguments of a UDF or method call and invokes the chosen method: named calls
     * build an ArgumentCollection from parallel name and value arrays, positional calls an
     * Object[] (empty when there are no children). The hook flags are pushed only when at least
     * one is set, matching the Safe overloads that take them.
     */
    private void assembleFuncParams(ASTfuncparams args, Method orderedArgsMethod, Method namedArgsMethod, boolean isSafePreHook, boolean isSafePostHook) {
        if (args.children != null && args.children[0] instanceof ASTtagAttribute) {
            newinstance(ArgumentCollectionClass);
            String[] names = new String[args.children.length];
            Node[] exprs = new Node[args.children.length];

            for (int i = 0; i < args.children.length; i++) {
                names[i] = ((ASTtagAttribute) args.children[i]).getName();
                exprs[i] = ((ASTtagAttribute) args.children[i]).getValueNode();
            }

            newarray(StringClass, names);
            newarray(ObjectClass, exprs);
            if(isSafePreHook || isSafePostHook){
                zconst(isSafePreHook);
                zconst(isSafePostHook);
            }

            invokespecial(newArgumentCollection);
            invoke(namedArgsMethod);
        }
        else {
            newarray(ObjectClass, args.children);
            if(isSafePreHook || isSafePostHook){
                zconst(isSafePreHook);
                zconst(isSafePostHook);
            }
            invoke(orderedArgsMethod);
        }
    }

    /**
     * Leaves an int whose sign orders left against right. Two primitive operands are widened to
     * double and compared with dcmpl, so 2 < 3 gives -1; otherwise both are cast to Object and
     * compared by _compare. dcmpl and dcmpg, used by compare2g, differ only when an operand is
     * NaN.
     */
    private Object compare2l(ExprNode node) {
        ExprNode lhs = node.subexpr(0);
        ExprNode rhs = node.subexpr(1);
        Object label;

        if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
            label = cast(lhs, doubleClass);
            cast(rhs, doubleClass);
            dcmpl();

            return label;
        }
        else {
            label = cast(node.subexpr(0), ObjectClass);
            cast(node.subexpr(1), ObjectClass);
            invoke(compare);
            dcmpl0();

            return label;
        }
    }

    /**
     * Same as compare2l but with dcmpg and dcmpg0; the GT and GTE cases use it.
     */
    private Object compare2g(ExprNode node) {
        ExprNode lhs = node.subexpr(0);
        ExprNode rhs = node.subexpr(1);
        Object label;

        if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
            label = cast(lhs, doubleClass);
            cast(rhs, doubleClass);
            dcmpg();

            return label;
        }
        else {
            label = cast(node.subexpr(0), ObjectClass);
            cast(node.subexpr(1), ObjectClass);
            invoke(compare);
            dcmpg0();

            return label;
        }
    }

    /**
     * a & b becomes a.concat(b), while a & b & c becomes new
     * StringBuffer(a).append(b).append(c).toString(). Operands are assembled without conversion,
     * so each must already be a String.
     */
    Object concat(ExprNode op) {
        if (op.children.length == 2) {
            Object label = assembleExpr(op.subexpr(0));
            assembleExpr(op.subexpr(1));
            invoke(concat);
            return label;
        }
        else {
            Object label = newinstance(StringBufferClass);
            assembleExpr(op.subexpr(0));
            invokespecial(newStringBuffer);

            for (int i = 1; i < op.children.length; i++) {
                assembleExpr(op.subexpr(i));
                invoke(append);
            }
            invoke(toString);
            return label;
        }
    }

    /**
     * Emits an assignment by left-hand kind: a literal or concatenation names the variable at run
     * time, and array, simple and struct references have their own emitters; any other left side
     * is a parse error at its start token.
     */
    Object assignStatement(ExprNode lval, Node rvalNode) {
        ExprNode rval = (ExprNode) rvalNode;

        switch (lval.id) {
            case JJTLITERAL:
            case JJTCONCAT:
                return assignDynamic(lval, rval);

            case VariableReference.ARRAY_REFERENCE:
                return assignArray((ASTarrayReference) lval, rval);

            case VariableReference.VARIABLE_REFERENCE:
                return assignVar((ASTsimpleVariableReference) lval, rval);

            case VariableReference.STRUCT_REFERENCE:
                return assignStruct((ASTstructureReference) lval, rval);

            default:
                throw new ParseException(lval.getStartToken());
        }
    }
    
    /**
     * Assigns the compiler-made local named "value", typed as Object, to the given left side; it
     * is read through a local reference node, so a local of that name must exist in the method
     * being assembled.
     */
    Object assignStatement(ExprNode lval) {
    	ExprNode localRef = new LocalVariableReference(lval.jjtGetParent(), "value");
    	localRef.setType(ObjectClass);
    	
        return assignStatement(lval, localRef);
    }
    

    /**
     * The left side is evaluated to a String name at run time and stored with _set(name, value).
     */
    private Object assignDynamic(ExprNode lval, ExprNode rval) {
        Object label = load(pageVar);
        cast(lval, StringClass);
        cast(rval, ObjectClass);
        invoke(set);
        return label;
    }

    /**
     * Struct store: the page receiver, the stem by name or as an evaluated Map, the keys as a
     * String[] and the value as Object go to _structSetAt, which returns nothing.
     */
    private Object assignStruct(ASTstructureReference struct, ExprNode rval) {
        VariableReference stem = struct.getStem();
        Object label;

        if (stem instanceof ASTsimpleVariableReference) {
            label = load(pageVar);
            Method m = simpleref((ASTsimpleVariableReference) stem,structSetString,
                              structSetVar);
            newarray(StringClass, struct.getStructureKeys());
            cast(rval, ObjectClass);
            invokeVoid(m);
        }
        else {
            label = load(pageVar);
            cast(stem, MapClass);
            newarray(StringClass, struct.getStructureKeys());
            cast(rval, ObjectClass);
            invokeVoid(structSetObject);
        }

        return label;
    }

    /**
     * Array store: a simple-variable stem goes by name to the instance _arraySetAt with the page
     * as receiver; any other stem is evaluated to an Object and passed to the static form, so no
     * page is loaded. Either way the indices form one Object[].
     */
    private Object assignArray(ASTarrayReference array, ExprNode rval) {
        ArrayList indices = new ArrayList();
        // m[i][j] = x sets through one call, which makes m[i] when it is missing
        VariableReference stem = flatten(array, indices);
        if (stem instanceof ASTstructureReference) ((ASTstructureReference) stem).isLHS = true; // s.k[i] = x: into s.k itself, as q.column[row]
        if (stem instanceof ASTsimpleVariableReference) {
            Object label = load(pageVar);

            Method setMethod = getArraySetMethod(rval);

            Method m = simpleref((ASTsimpleVariableReference) stem,arraySetString,
                              setMethod);
            newarray(ObjectClass, indices.toArray());
            cast(rval, ObjectClass);
            invokeVoid(m);
            return label;
        }
        else {
            Object label = cast(stem, ObjectClass);
            newarray(ObjectClass, indices.toArray());
            cast(rval, ObjectClass);
            invokeVoid(arraySetObject);
            return label;
        }
    }

    /**
     * Stores into a simple variable by its upper-cased name through _set; nothing stays on the
     * stack.
     */
    Object assignVar(ASTsimpleVariableReference var, ExprNode rval) {
        String varName = var.getVariableName().toUpperCase();
        Object label = load(pageVar);
        aconst(varName);
        cast(rval, ObjectClass);
        invokeVoid(set);
        return label;
    }
    
    /**
     * Same as assignVar but through _setNonLocalScope.
     */
    Object assignVarNonLocalScope(ASTsimpleVariableReference var, ExprNode rval) {
    	String varName = var.getVariableName().toUpperCase();
        Object label = load(pageVar);
        aconst(varName);
        cast(rval, ObjectClass);
        invokeVoid(setNonLocalScope);
        return label;
    }

	/**
	 * Inside a function definition, binds the upper-cased name in the LOCAL scope held by the
	 * "__localScope" local and keeps the returned Variable in a new local of the same name;
	 * outside a function nothing is emitted and null is returned.
	 */
	Object declareImplicitVar(Node node, String implicitVarName) {
		String varName = implicitVarName.toUpperCase();
		if (node.getFunctionDef() != null) {
			Object localScopeParam = findLocal("__localScope");
			Object implicitVar = createLocal(VariableClass, varName);
			Object label = load(localScopeParam);
			aconst(varName);
			invoke(bindInternal);
			store(implicitVar);
			return label;
		}
		return null;
	}

    // this will _assembleExpr(node) and cast to the given class
    Object cast(ExprNode node, Class to) {
        // Assembles the node, then converts from its static type to the requested one.
        return _cast(node, to, false);
    }

    Object _cast(ExprNode node,
                 Class to,
                 boolean cast) {
        Object label = null;
        label = assembleExpr(node);
        cast(node.getType(), to);

        return label;
    }

    /**
     * Converts the value on top of the stack between two classes. A null source type counts as
     * Object, equal types emit nothing, a cast to void pops the value, and a void value becomes
     * null (as a function without a return gives).
     */
    @Override
    public void cast(Class from, Class to) {
        // A null type is treated as Object, so an untyped node is converted as a reference.
        if (from == null)
            from = ObjectClass;

        if (from == to)
            return;

        // A value cast to void is discarded, as when an expression's result is not used.
        if (to == voidClass) {
            pop(from);
            return;
        }

        if (from == voidClass) {
            aconst(null);
            cast(ObjectClass, to);
            return;
        }

        // Between primitives: an assignable pair uses the JVM conversion, otherwise a Cast
        // converter if one exists; a pair involving boolean with no converter goes through Object
        // and the runtime _cast, since no JVM conversion connects boolean with numbers.
        if (from.isPrimitive() && to.isPrimitive()) {
            if (Cast.assignable(to, from)) {
                super.cast(from, to);
                return;
            }
            Method m = Cast.findCastMethod(to, from);

            if (m != null) {
                // The source is first converted to the converter's parameter type (recursively),
                // then the converter's return type to the target, so a converter need not match
                // either end exactly.
                cast(from, m.getParameterTypes()[0]);
                invoke(m);
                super.cast(m.getReturnType(), to);
            }
            else if (to == booleanClass || from == booleanClass) {
                cast(from, ObjectClass);
                aconst(to);
                invoke(cast);
                super.cast(cast.getReturnType(), to);
            }
            else {
                super.cast(from, to);
            }
        }
        else if (from.isPrimitive() || to.isPrimitive()) {
            // Mixed primitive and reference: use a Cast converter when found, else go through
            // Object and call _cast(value, to) with the target Class as a constant, then convert
            // _cast's return type to the target.
            Method m = Cast.findCastMethod(to, from);

            if (m != null) {
                cast(from, m.getParameterTypes()[0]);
                invoke(m);
                super.cast(m.getReturnType(), to);
            }
            else {
                cast(from, ObjectClass);
                aconst(to);
                invoke(cast);
                super.cast(cast.getReturnType(), to);
            }
        }
        else {
            // Reference types: when the target is a subtype of a specific source type the JVM
            // conversion is emitted; when the target is a supertype nothing is needed, so String
            // to Object emits nothing. An Object source skips the first test and goes through a
            // converter or _cast.
            if (from != ObjectClass && from.isAssignableFrom(to)) {
                super.cast(from, to);

                return;
            }

            if (to.isAssignableFrom(from))
                return;

            Method m = Cast.findCastMethod(to, from);

            if (m != null) {
                cast(from, m.getParameterTypes()[0]);
                invoke(m);
                super.cast(m.getReturnType(), to);
            }
            else {
                cast(from, ObjectClass);
                aconst(to);
                invoke(cast);
                super.cast(cast.getReturnType(), to);
            }
        }
    }

    /**
     * Returns the node id of a ++ or -- operator two levels above the reference, or -1; that id is
     * pushed with iconst and passed to the runtime getters as their int argument.
     */
    protected int isIncrDecrOperand(VariableReference var) {
        int incrDecrOpId = -1;
        Node OpNode = null;

        if (var.jjtGetParent() != null && var.jjtGetParent().jjtGetParent() != null) {
            OpNode = var.jjtGetParent().jjtGetParent();

            boolean isIncrDecrOp = OpNode.id == JJTPOSTINCR ||
                               OpNode.id == JJTPOSTDECR ||
                               OpNode.id == JJTPREDECR ||
                               OpNode.id == JJTPREINCR;

            if (isIncrDecrOp)
                incrDecrOpId = OpNode.id;
        }

        return incrDecrOpId;
    }
    
    /**
     * Leaves rval on the stack for a Variable setter and returns the matching one: a cast node
     * over a Double literal is pushed as double for set(double), over a Boolean literal as boolean
     * for set(boolean), and anything else as Object for set(Object). The caller invokes the
     * returned method on a Variable already pushed below.
     */
    public Method generateSetVarCode(ExprNode rval) {
        if (rval instanceof ASToperator && rval.id == JJTCAST) {
            Object value = getNodeValue(rval);
            

            if (value != null && value instanceof Double) {
                cast(rval, doubleClass);
                return setVarDouble;
            }
            else if (value != null && value instanceof Boolean) {
                cast(rval, booleanClass);  
                return setVarBoolean;
            }
        }

        cast(rval, ObjectClass);
        return setVar;
    }

    /**
     * Chooses the single-index Variable getter from the increment/decrement and Elvis flags.
     */
    private Method getArrayGetMethod(ASTarrayReference array, ExprNode index, int incrDecrOp) {
        Method varMethod = null;
        getNodeValue(index);
          
        if (incrDecrOp != -1) {
            varMethod = array.isAddedInElvisOperator()?(arrayGetVar1IncrDecr_ELVIS):(arrayGetVar1IncrDecr);
        }
        else {
            varMethod = array.isAddedInElvisOperator()?(arrayGetVar1_ELVIS):(arrayGetVar1);
        }

        return varMethod;
    }

    /**
     * Looks one level down: a non-literal node with children is replaced by its first child, and
     * that literal's first token is returned; anything else gives null. For a cast over the
     * literal 3.0 the result is the Double 3.0.
     */
    public Object getNodeValue(ExprNode rval) {
        Object value = null;
        ExprNode node = rval;

        if (!(node instanceof ASTliteral) && node.children != null) {
            node = node.subexpr(0);
        }

        if (node instanceof ASTliteral) {
            value = getASTLiteralNodeValue(rval, node);
        }

        return value;
    }

    private Method getArraySetMethod(ExprNode rval) {
		return arraySetVar;
    }

    /**
     * First token of a literal node, or null for any other node.
     */
    public static Object getASTLiteralNodeValue(ExprNode parentNode, ExprNode node) {
        Object value = null;

        if (node instanceof ASTliteral) {
            value = ((ASTliteral) node).tokens.get(0);
        }

        return value;
    }

	/**
	 * Thrown by invokeIsNull when isNull is not given exactly one argument.
	 */
	public class IsNullArgumentException extends ApplicationException {
	}
	public class ClosureAssignmentOutsideFunctionException extends ApplicationException {
	}
}
