package coldfusion.flash.messaging.io.amf;

import flex.messaging.io.amf.AmfMessageDeserializer;

/**
 * Reads the AMF requests of CFAMFEndPoint as BlazeDS does; their ActionScript values become CFML
 * values later, when the call's arguments pass through CFASDeserializer.
 */
public class CFAMFMessageDeserializer extends AmfMessageDeserializer {
}
