/*
 * Code-generation extension that skips work when testFallThrough accepts the databinding type.
 * Otherwise it loads coldfusion.xml.rpc.CFExtensionUtility by name and calls its static
 * invoke(CodeGenConfiguration) through reflection. Any failure is rethrown as a RuntimeException.
 */
package coldfusion.xml.rpc;

import java.lang.reflect.Method;

import org.apache.axis2.wsdl.codegen.CodeGenConfiguration;
import org.apache.axis2.wsdl.codegen.extension.SimpleDBExtension;

public class CFSimpleDBExtension extends SimpleDBExtension {
    
    private static final String ADB_INVOKE_CLASS_NAME = "coldfusion.xml.rpc.CFExtensionUtility";
    private static final String INVOKE_METHOD_NAME = "invoke";

    @Override
    public void engage(org.apache.axis2.wsdl.codegen.CodeGenConfiguration configuration) {
        if (testFallThrough(configuration.getDatabindingType())) {
            //do nothing
            return;
        }

        try {
            Class adbGeneratorClass = Class.forName(ADB_INVOKE_CLASS_NAME);
            //invoke method with config as parameter
            Method invokeMethod = adbGeneratorClass.getMethod(INVOKE_METHOD_NAME,CodeGenConfiguration.class);
            // A null target works only because invoke is looked up as a static method; the
            // configuration is the sole argument.
            invokeMethod.invoke(null,configuration);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
