/*
 * Keeps BlazeDS's AMF message writing but swaps in CFAMF0Output as the writer of values.
 */
package coldfusion.flash.messaging.io.amf;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.AmfTrace;

import java.io.OutputStream;

/**
 * Writes the AMF answers of CFAMFEndPoint with CFAMF0Output (and its CFAMF3Output), which know
 * the CFML values: queries, structs, XML, components.
 */
public class CFAMFMessageSerializer extends AmfMessageSerializer {

    public void initialize(SerializationContext context, OutputStream out, AmfTrace trace) {
        super.initialize(context, out, trace);
        // Must follow super.initialize, which sets amfOut itself; the replacement gets the same
        // stream and trace.
        amfOut = new CFAMF0Output(context);
        amfOut.setOutputStream(out);
        amfOut.setDebugTrace(trace);
    }
}
