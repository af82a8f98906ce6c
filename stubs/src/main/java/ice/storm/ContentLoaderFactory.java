package ice.storm;

import java.net.URL;

/**
 * Stand-in for the browser engine's maker of content loaders (a renderer that no registry
 * serves), for the pages a rendered page refers to.
 */
public interface ContentLoaderFactory {
    ContentLoader createContentLoader(URL url, String contentType);
}
