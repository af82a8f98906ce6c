/*
 * Builds, with BCEL, the bytecode of a generated class named by DOTNETSTRING that extends
 * "System.Object", implements the INTERFACES list and wraps one Java String. The constructor does
 * all of the generation: it adds a private String field and a public one-argument constructor,
 * then stringValue, getWrappedValue and toString, which all read that field, and finally calls
 * generateInterfaceStubs with the same interface list. bake then dumps the finished class as
 * class-file bytes. DotNetWrapperFactory.makeDotNetString loads this class by the same name and
 * calls its String constructor by reflection.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import java.io.ByteArrayOutputStream;

/*************************************************************************
 * ****************************************************************************
 * The DotNetStringProxyClass enables .NET String objects to 
 * inter-operate with the Java standard library's String class.
 * **************************************************************************** *
 *************************************************************************/
class DotNetStringProxyClass extends AbstractDotNetWrapperProxyClass {

    /**
     * Name of the generated class; it must match the name that
     * DotNetWrapperFactory.makeDotNetString loads, or that lookup fails.
     */
    private static final String DOTNETSTRING = "System.DotNetString";

    /**
     * Name of the private field that holds the wrapped Java String; the generated constructor
     * writes it and all three generated accessors read it.
     */
    private static final String STRINGVALUEFIELD = "m_stringValue";
    private static final String STRINGVALUE = "stringValue";
    private static final String GETWRAPPEDVALUE = "getWrappedValue";

    private static final String TOSTRING = "toString";


    private static final String ICOMPARABLE = "System.IComparable";
    
    private static final String ICOMPARABLE1 = "System.IComparable__1";

    private static final String ICLONEABLE = "System.ICloneable";

    private static final String ICONVERTIBLE = "System.IConvertible";
    
    private static final String IENUMERABLE = "System.Collections.IEnumerable";
                                
    private static final String IENUMERABLE1 = "System.Collections.Generic.IEnumerable__1";

    private static final String IEQUATIBLE1 = "System.IEquatible__1"; 



    /**
     * Passed both to the superclass constructor and to generateInterfaceStubs. The first entry is
     * DotNetWrapper, whose getWrappedValue method is generated explicitly below.
     */
    private static final String[] INTERFACES = {

                                    "com.jalvivik.jnbcore.DotNetWrapper",
                                    ICOMPARABLE,
                                    ICOMPARABLE1,
                                    ICLONEABLE, 
                                    ICONVERTIBLE,
                                    IENUMERABLE, 
                                    IENUMERABLE1,
                                    IEQUATIBLE1
                                    };
    
    private static final String JAVALANGSTRING = "java.lang.String";

    /**
     * Serializes whatever cg holds when called; the constructor has already added every member, so
     * the result is the complete class.
     */
    @Override
    public ByteArrayOutputStream bake()
            throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        cg.getJavaClass().dump(baos);
        return baos;
    }

    public DotNetStringProxyClass(boolean debug) {

        // The cg, cp, factory, name and parent members used below are not declared in this class
        // and come from the superclass, which is set up here with this name, parent and interface
        // list.
        super(
                /*name*/DOTNETSTRING,
                /*parent*/"System.Object",
                /*interfaces*/INTERFACES,
                false,
                            /*is class abstract*/false,
                            /*generateDebugInfo*/debug,
                            /*generateLocalsTable*/true,
                            /*generateMaxStackMaxLocals*/false);

        FieldGen fg;
        // Adds the field before any method refers to it by name through GETFIELD or PUTFIELD.
        fg = new FieldGen(Constants.ACC_PRIVATE, Type.STRING,
                STRINGVALUEFIELD, cp);
        cg.addField(fg.getField());

        InstructionList il;
        MethodGen methodGen;
        il = new InstructionList();

        //    begin construtor       
        methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.VOID,
                new Type[]{Type.STRING},
                new String[]{"arg0"}, Constants.CONSTRUCTOR_NAME, name, il,
                cp);

        // The parent constructor call is built as this, the static marker from DotNetObjectBase
        // and the class name, so the stack reaches three entries before the INVOKESPECIAL consumes
        // them.
        il.append(factory.createLoad(Type.OBJECT, /*index*/0));
        il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", /* static marker field */"marker",
                        MARKER_TYPE,
                        Constants.GETSTATIC));

        // now setup parent constructor
        il.append(new PUSH(cp, name)); // 2nd arg is class name
        // The call has the signature (marker, String) on the parent, so the parent must declare a
        // constructor with exactly those two parameter types.
        il.append(factory.createInvoke(parent,
                Constants.CONSTRUCTOR_NAME, Type.VOID, new Type[]{MARKER_TYPE, Type.STRING},
                Constants.INVOKESPECIAL));

        // now do field assignment
        il.append(factory.createLoad(Type.OBJECT, 0)); // this
        // Local slot 1 is the constructor's String argument, because slot 0 holds this.
        il.append(factory.createLoad(Type.OBJECT, 1)); // arg0
        il.append(factory.createFieldAccess(name,
                STRINGVALUEFIELD, Type.STRING,
                Constants.PUTFIELD));
        il.append(factory.createReturn(Type.VOID));

        // Each method computes its own max stack and locals from its instruction list, here 3 and
        // 2 for the constructor.
        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        cg.addMethod(methodGen.getMethod());
        il.dispose(); // Allow instruction handles to be reused

        // end constructor

        //     begin stringValue()
        // method will be
        //  public String stringValue()  {
        //   return this.m_stringValue;
        // }

        il = new InstructionList();

        // Generates a method that returns the stored String with String as its declared return
        // type.
        methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.STRING, Type.NO_ARGS,
                new String[0], STRINGVALUE, name, il, cp);
        il.append(factory.createLoad(Type.OBJECT, 0)); // this
        il.append(factory.createFieldAccess(name,
                STRINGVALUEFIELD,
                Type.STRING, Constants.GETFIELD));
        il.append(factory.createReturn(Type.OBJECT));
        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        cg.addMethod(methodGen.getMethod());
        il.dispose(); // Allow instruction handles to be reused
        //     end stringValue()


        //        begin getWrappedValue()
        il = new InstructionList();

        // return the wrapped String
        methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.OBJECT, Type.NO_ARGS,
                new String[0], GETWRAPPEDVALUE, name, il, cp);
        // Same body as stringValue, but with Object as the declared return type, which gives the
        // no-argument Object-returning signature of DotNetWrapper.getWrappedValue. ARETURN accepts
        // the String reference without a cast.
        il.append(factory.createLoad(Type.OBJECT, /*index*/0)); // this
        il.append(factory.createFieldAccess(name,
                STRINGVALUEFIELD,
                Type.STRING, Constants.GETFIELD));
        il.append(factory.createReturn(Type.OBJECT));
        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        cg.addMethod(methodGen.getMethod());
        il.dispose(); // Allow instruction handles to be reused
        //        end getWrappedValue()



        //        begin toString()
        il = new InstructionList();

        // return the wrapped String's toString()
        methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.STRING, Type.NO_ARGS,
                new String[0], TOSTRING, name, il, cp);
        // Loads the field and then invokes java.lang.String.toString on it virtually, so the
        // generated toString returns the wrapped string's own text.
        il.append(factory.createLoad(Type.OBJECT, 0)); // this
        il.append(factory.createFieldAccess(name,
                STRINGVALUEFIELD,
                Type.STRING, Constants.GETFIELD));

        // need to call String.toString()
        il.append(factory.createInvoke(JAVALANGSTRING, TOSTRING,
                Type.STRING, Type.NO_ARGS, Constants.INVOKEVIRTUAL));

        il.append(factory.createReturn(Type.OBJECT));
        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        cg.addMethod(methodGen.getMethod());
        il.dispose(); // Allow instruction handles to be reused
        //        end toString()

        generateInterfaceStubs(INTERFACES);
    } // constructor

} // DotNetStringProxyClass
