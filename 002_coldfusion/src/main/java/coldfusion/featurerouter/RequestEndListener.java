/*
 * A callback interface with one method that takes the request's parameter map.
 */
package coldfusion.featurerouter;

import java.util.Map;

/** Told by the edition when a request ends. */
public interface RequestEndListener {
    void onRequestEnd(Map params);
}
