/*
 * Reuses the WSDL2Java option table and its per-option handling to configure an Axis 1 emitter
 * from an argument array. The WSDL location is not taken from the arguments, and help is skipped,
 * so nothing is run or printed here; the caller gets the configured emitter from getEmitter.
 */
package coldfusion.xml.rpc;

import java.util.Iterator;
import java.util.List;

import org.apache.axis.utils.CLArgsParser;
import org.apache.axis.utils.CLOption;
import org.apache.axis.wsdl.WSDL2Java;
import org.apache.axis.wsdl.toJava.Emitter;

/**
 * The Axis 1 WSDL-to-Java generator, set up from the WSDL2Java switches a caller may pass (e.g.
 * "-a -w" or a namespace-to-package mapping) instead of from a command line.
 */
public class CFEmitter extends WSDL2Java {

    public Emitter getEmitter() {
        // The parser that WSDL2Java holds is cast to the Axis 1 Emitter, which is the object the
        // switches configure.
        return (Emitter) getParser();
    }

    /**
     * Applies the switches to the emitter. Help and a WSDL URI among the arguments are ignored;
     * an unknown switch throws IllegalArgumentException.
     */
    public void processArgs(String[] args) {
        // options is the switch table inherited from WSDL2Java.
        CLArgsParser parser = new CLArgsParser(args, options);
        if (parser.getErrorString() != null) {
            // A switch missing from the table, or missing its value, makes the parser report an
            // error string, which is thrown before any option is applied.
            throw new IllegalArgumentException(parser.getErrorString());
        }
        for (Iterator it = ((List) parser.getArguments()).iterator(); it.hasNext();) {
            CLOption option = (CLOption) it.next();
            int id = option.getId();
            // TEXT_ARGUMENT is a bare argument such as a WSDL location; it and 'h' are skipped,
            // and every other option goes to WSDL2Java's handler.
            if (id != CLOption.TEXT_ARGUMENT && id != 'h') {
                parseOption(option);
            }
        }
    }
}
