/*
 * Groups the cache errors as nested ApplicationException subclasses, each keeping the values it
 * reports in public fields. Static helpers build and throw three of them. The helpers are declared
 * void but never return normally, so a call such as CacheTag's NAME or ACTION check ends the
 * caller's work at that point.
 */
package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

/** The errors of cfcache and the cache functions, and helpers that throw them. */
public class CacheExceptions {

    /**
     * Never returns normally: every call ends in the thrown exception, so no code after the call
     * in the caller runs.
     */
    public static void throwInvalidAttributeException(String attribute, String value, String where) {
        throw new InvalidAttributeException(attribute, value, where);
    }

    public static void throwExpireUrlIdDefinedException(String action) {
        throw new ExpireUrlIdDefinedException(action);
    }

    public static void throwNotRemovedIDException(String ids) {
        throw new NotRemovedIDException(ids);
    }

    /** An attribute or argument of the cache tag or functions has a value they don't take. */
    public static class InvalidAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String attribute;
        public String value;
        public String where;

        /**
         * where names the tag or function that rejected the value, for example STR_CACHETAG from
         * CacheTag or "CACHESETPROPERTIES function" from GenericEhcache.
         */
        public InvalidAttributeException(String attribute, String value, String where) {
            this.attribute = attribute;
            this.value = value;
            this.where = where;
        }
    }

    /** A time span or idle time that is no number of days. */
    public static class IllegalArgumentException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String argument;
        public String value;

        public IllegalArgumentException(String argument, Object value) {
            this.argument = argument;
            // String.valueOf keeps any value printable: a null becomes the text "null", and a
            // number such as 1.5 becomes "1.5".
            this.value = String.valueOf(value);
        }
    }

    /** action="flush" names both an expireurl and an id. */
    public static class ExpireUrlIdDefinedException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String action;

        public ExpireUrlIdDefinedException(String action) {
            this.action = action;
        }
    }

    /** Some of the ids to remove weren't in the cache. */
    public static class NotRemovedIDException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String ids;

        public NotRemovedIDException(String ids) {
            this.ids = ids;
        }
    }

    /** CacheRegionNew of a region that exists. */
    public static class CacheAlreadyExistsException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String region;

        public CacheAlreadyExistsException(String region) {
            this.region = region;
        }
    }

    /** A region that doesn't exist. */
    public static class CacheNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String region;

        public CacheNotFoundException(String region) {
            this.region = region;
        }
    }
}
