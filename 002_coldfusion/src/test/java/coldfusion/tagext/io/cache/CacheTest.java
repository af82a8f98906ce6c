/*
 * Checks the object cache that the CachePut, CacheGet and CacheRemove functions use, with entries
 * kept apart per application name. It also covers named regions with their own properties, and the
 * cache tag keeping a body's output in the template cache. Each test runs in a fresh FusionContext
 * set as current, and the object cache is cleared afterwards so entries do not leak between tests.
 */
package coldfusion.tagext.io.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The object cache behind CachePut/CacheGet/CacheRemove…, regions, and cfcache around a body. */
class CacheTest {

    /**
     * The application name is part of what the cache uses to keep entries apart, as the end of
     * objectCache shows.
     */
    @BeforeEach
    void request() {
        FusionContext fc = new FusionContext();
        fc.setApplicationName("cachetest");
        FusionContext.setCurrent(fc);
    }

    @AfterEach
    void done() {
        // Clears only the object cache. The template entries made by the cache tag are flushed by
        // that test itself.
        CacheTagHelper.clearCache(null, "OBJECT");
        FusionContext.setCurrent(null);
    }

    @Test
    void objectCache() {
        // The id " a " is trimmed, so it can be read back later as "a".
        CacheTagHelper.addToObjectCache(" a ", "one", null, "", "", false);
        // A numeric id with the timespan "1" is reported later with TIMESPAN 86400, one day in
        // seconds.
        CacheTagHelper.addToObjectCache(Integer.valueOf(5), "five", null, "1", "", false);
        CacheTagHelper.addToObjectCache("b", "two", null, "", "", false);
        assertEquals("one", CacheTagHelper.getFromCache("a", "OBJECT", "CACHEGET function", null, true));
        // A Double 5 finds the entry stored under the Integer 5, so numeric ids of equal value
        // share one key.
        assertEquals("five", CacheTagHelper.getFromCache(Double.valueOf(5), "OBJECT", "CACHEGET function", null, true));
        assertTrue(CacheTagHelper.cacheExists("b", null));
        assertEquals(3, CacheTagHelper.getAllCacheIds("OBJECT", null, true).size());
        Map meta = CacheTagHelper.getCacheMetadata(Integer.valueOf(5), null);
        assertEquals(Double.valueOf(86400), meta.get("TIMESPAN"));

        // A comma-separated id list removes each trimmed id. Removing an id that is already gone
        // throws when the flag is true.
        CacheTagHelper.deleteFromObjectCache("a, b", true, "CACHEREMOVE function", null, true);
        assertFalse(CacheTagHelper.cacheExists("a", null));
        assertThrows(CacheExceptions.NotRemovedIDException.class,
                () -> CacheTagHelper.deleteFromObjectCache("a", true, "CACHEREMOVE function", null, true));
        // A timespan that is not numeric is rejected. A blank id is rejected when reading.
        assertThrows(CacheExceptions.IllegalArgumentException.class,
                () -> CacheTagHelper.addToObjectCache("c", "x", null, "soon", "", false));
        assertThrows(CacheExceptions.InvalidAttributeException.class,
                () -> CacheTagHelper.getFromCache(" ", "OBJECT", "CACHEGET function", null, true));

        // another application doesn't see these entries
        FusionContext.getCurrent().setApplicationName("other");
        // Under a different application name the same id finds nothing.
        assertNull(CacheTagHelper.getFromCache(Integer.valueOf(5), "OBJECT", "CACHEGET function", null, true));
        FusionContext.getCurrent().setApplicationName("cachetest");
    }

    @Test
    void regionsAndProperties() {
        GenericCache cache = GenericCacheFactory.getCache();
        Struct props = new Struct();
        props.put("timeToLiveSeconds", "60");
        // Region names ignore case: "myRegion", "MYREGION" and "myregion" all reach the same
        // region.
        cache.createCache("myRegion", "OBJECT", null, props);
        assertTrue(cache.cacheExists("MYREGION"));
        CacheTagHelper.addToObjectCache("k", "v", "myregion", "", "", true);
        assertEquals("v", CacheTagHelper.getFromCache("k", "OBJECT", "CACHEGET function", "MyRegion", true));
        // The property given as the string "60" is reported as Double 60 under an upper-case key.
        assertEquals(Double.valueOf(60), ((Map) CacheTagHelper.getCacheProperties("myregion").get(0)).get("TIMETOLIVESECONDS"));

        Struct objectProps = new Struct();
        objectProps.put("objecttype", "template");
        objectProps.put("maxelementsinmemory", Double.valueOf(7));
        // With a null region and objecttype template, the properties apply to the template cache.
        // getCacheProperties(null) then returns the settings of both caches, with the template
        // cache second.
        CacheTagHelper.setCacheProperties(objectProps, null);
        List both = CacheTagHelper.getCacheProperties(null);
        assertEquals(Double.valueOf(7), ((Map) both.get(1)).get("MAXELEMENTSINMEMORY"));

        cache.removeCache("myregion");
        assertThrows(CacheExceptions.CacheNotFoundException.class,
                () -> CacheTagHelper.getFromCache("k", "OBJECT", "CACHEGET function", "myregion", true));
        // With the last flag false, a region that is missing gives null instead of
        // CacheNotFoundException.
        assertNull(CacheTagHelper.getFromCache("k", "OBJECT", "CACHEGET function", "myregion", false));
    }

    @Test
    void cacheTagKeepsTheBodyOutput() throws Exception {
        StringWriter page = new StringWriter();
        NeoPageContext pc = new NeoPageContext();
        // The page writer is pushed as the body, so everything the tags print ends in the page
        // string.
        pc.initialize(null, null, null, null, false, 8192, true);
        pc.setPage(this);
        pc.pushBody(page);

        CacheTag first = cacheTag(pc);
        // The first run asks for a buffered body. The body written to the pushed BodyContent is
        // what doEndTag keeps and prints.
        assertEquals(BodyTag.EVAL_BODY_BUFFERED, first.doStartTag());
        BodyContent body = pc.pushBody();
        first.setBodyContent(body);
        body.print("<p>\n\n\tslow</p>");
        pc.popBody();
        assertEquals(Tag.EVAL_PAGE, first.doEndTag());
        first.releaseTag();

        // the same page again: the body is skipped and the kept output printed
        pc.removeAttribute("coldfusion.tagext.io.cache.fragments");
        // With the per-page fragments attribute removed, the second tag has to find the kept
        // output in the cache. It skips the body and prints that output.
        CacheTag second = cacheTag(pc);
        assertEquals(Tag.SKIP_BODY, second.doStartTag());
        second.doEndTag();
        pc.getOut().flush();
        // Whitespace stripping reduces the run of newlines and a tab to one "\r". The output
        // appears twice: once from the first run and once from the kept copy.
        assertEquals("<p>\rslow</p><p>\rslow</p>", page.toString());

        CacheTag flush = new CacheTag();
        flush.setPageContext(pc);
        flush.setAction("flush");
        // The flush pattern "*CacheTest*" is expected to match the entry made for this page, which
        // leaves the template cache empty.
        flush.setExpireurl("*CacheTest*");
        flush.doStartTag();
        assertEquals(0, CacheTagHelper.getAllCacheIds("TEMPLATE", null, true).size());
    }

    /**
     * Every cache tag here uses the cache action with whitespace stripping, so both runs store and
     * print the same stripped text.
     */
    private static CacheTag cacheTag(NeoPageContext pc) {
        CacheTag tag = new CacheTag();
        tag.setPageContext(pc);
        tag.setAction("cache");
        tag.setStripwhitespace(true);
        return tag;
    }
}
