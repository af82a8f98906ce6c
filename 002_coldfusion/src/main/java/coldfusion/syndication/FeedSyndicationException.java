package coldfusion.syndication;

import coldfusion.runtime.ApplicationException;

/**
 * Base of the errors of reading and creating feeds.
 */
public class FeedSyndicationException extends ApplicationException {
}
