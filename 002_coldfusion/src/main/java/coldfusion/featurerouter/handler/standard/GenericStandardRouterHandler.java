/*
 * A handler whose handleRouterRequest does nothing for any code or map, so using it never blocks
 * or throws.
 */
package coldfusion.featurerouter.handler.standard;

import coldfusion.featurerouter.handler.FeatureRouterHandler;

import java.util.Map;

/** The handler of the standard edition's features that need nothing besides its lock. */
public class GenericStandardRouterHandler implements FeatureRouterHandler {
    public void handleRouterRequest(int featureCode, Map config, Map params) {
    }
}
