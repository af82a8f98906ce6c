/*
 * Returns the standard edition's per-request cfthread cap as an int, read from its constant on
 * every call.
 */
package coldfusion.featurerouter.handler.standard;

import coldfusion.featurerouter.edition.StandardServerEdition;
import coldfusion.thread.CFThreadHandler;

/** The standard edition's cfthread limit: the server's cfthread pool size per request. */
public class StandardCFThreadHandler implements CFThreadHandler {
    public int getMaxSimultaneousThreads() {
        return StandardServerEdition.max_cfthreads_per_request.intValue();
    }
}
