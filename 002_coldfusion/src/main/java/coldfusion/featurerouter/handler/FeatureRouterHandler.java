/*
 * A callback for one feature use, given the feature code, a config map and a params map.
 */
package coldfusion.featurerouter.handler;

import java.util.Map;

/** Does what an edition requires when a request uses one of its features. */
public interface FeatureRouterHandler {
    void handleRouterRequest(int featureCode, Map config, Map params);
}
