/*
 * Builds, with BCEL, the bytecode of a public class com.jalvivik.jnbcore.EvalLicenseIndicator that
 * extends java.lang.Object. Its only member is a no-argument constructor that calls Object's
 * constructor. The constructor generates the class, and bake dumps it as class-file bytes.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

import java.io.ByteArrayOutputStream;

/**
 * Generates the class <code>com.jalvivik.jnbcore.EvalLicenseIndicator</code>:
 * a public class extending <code>java.lang.Object</code> with a single
 * no-argument constructor.
 */

public class EvalLicenseIndicatorGenerator implements Constants, IJavaProxyClass {

    protected ClassGen cg;
    protected ConstantPoolGen cp;
    protected InstructionFactory factory;

    public EvalLicenseIndicatorGenerator(boolean debug) {

        // ACC_SUPER gives the class the usual INVOKESPECIAL semantics for superclass calls. No
        // interfaces are declared.
        cg = new ClassGen("com.jalvivik.jnbcore.EvalLicenseIndicator",
                          "java.lang.Object",
                                  /*filename*/"",
                                  ACC_PUBLIC | ACC_SUPER,
                                  /*interfaces*/new String[0]);
        cp = cg.getConstantPool();
        factory = new InstructionFactory(cg, cp);
       
        InstructionList il;
        MethodGen methodGen;
        il = new InstructionList();
        //    begin construtor       
        // the  constructor code will be
        // public EvalLicenseIndicator () {
        //  super();
        // }

        methodGen = new MethodGen(ACC_PUBLIC, Type.VOID, new Type[0], new String[0],
                        Constants.CONSTRUCTOR_NAME, "com.jalvivik.jnbcore.EvalLicenseIndicator", il, cp);
        // Pushes this for the INVOKESPECIAL of Object's constructor. A JVM constructor must call a
        // superclass constructor before it returns, or verification fails.
        il.append(InstructionFactory.ALOAD_0); // this
        il.append(factory.createInvoke("java.lang.Object", Constants.CONSTRUCTOR_NAME, Type.VOID, new Type[0], Constants.INVOKESPECIAL));
        il.append(factory.createReturn(Type.VOID));
        // One stack slot and one local slot, both for this.
        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        cg.addMethod(methodGen.getMethod());
        il.dispose(); // Allow instruction handles to be reused
        //  end construtor
    }

    /**
     * Emits the bytes of the class as built in the constructor; no other method changes cg.
     */
    public ByteArrayOutputStream bake() throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        cg.getJavaClass().dump(baos);
        return baos;
    }

}

//end EvalLicenseIndicatorGenerator
