/*
 * Passes the option parser straight to Axis 2's CodeGenerationEngine constructor, which takes its
 * settings from it; setup failures surface as CodeGenerationException.
 */
package coldfusion.xml.rpc;

import org.apache.axis2.util.CommandLineOptionParser;
import org.apache.axis2.wsdl.codegen.CodeGenerationEngine;
import org.apache.axis2.wsdl.codegen.CodeGenerationException;
import org.w3c.dom.Document;

/**
 * Axis 2's WSDL2Java for a consumed web service: the options of the parser (the WSDL's URI, the
 * output folder, the port) choose what is generated; the WSDL document is the one already fetched
 * for the service, which the engine reads again from its URI.
 */
public class CFCodeGenerationEngine extends CodeGenerationEngine {

    public CFCodeGenerationEngine(CommandLineOptionParser parser, Document wsdl) throws CodeGenerationException {
        super(parser);
    }
}
