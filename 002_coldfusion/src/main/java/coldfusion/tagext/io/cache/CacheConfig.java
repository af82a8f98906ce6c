/*
 * Holds one public field that callers set and read directly; it has no logic of its own.
 */
package coldfusion.tagext.io.cache;

/**
 * The cache settings a request carries (FusionContext.cacheConfig): the application whose cache
 * to use when the request itself runs outside of one.
 */
public class CacheConfig {
    public String applicationName;
}
