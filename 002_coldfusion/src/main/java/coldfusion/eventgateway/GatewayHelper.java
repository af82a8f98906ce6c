package coldfusion.eventgateway;

/**
 * Marks the object a gateway hands to CFML through GetGatewayHelper.
 */
public interface GatewayHelper {
}
