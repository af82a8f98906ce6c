/*
 * String helpers on absolute URLs: prepareUrl and baseUrl cut by character position, and
 * resolveUrl relies on java.net.URL resolution.
 */
package coldfusion.tagext.net;

import java.net.MalformedURLException;
import java.net.URL;

/** Resolves the address a tag names (a page, a file) against the page that names it. */
public class ResolvePage {

	/** The folder of the URL, without its query: relative names resolve against it. */
	public String prepareUrl(String url) {
		int query = url.indexOf('?');
		if (query >= 0)
			url = url.substring(0, query);
		return url.substring(0, url.lastIndexOf('/') + 1);
	}

	/** The scheme, host and port of the URL. */
	public String baseUrl(String url) {
		int slash = url.indexOf('/', url.indexOf("//") + 2);
		return slash < 0 ? url : url.substring(0, slash);
	}

	/**
	 * src as an absolute URL: as it is when it has a scheme (or is a host name starting with
	 * www.), else resolved against the parent's folder; null when it can't be resolved.
	 */
	public String resolveUrl(String src, String parentUrl, String contextUrl) {
		if (src.toLowerCase().startsWith("www."))
			return src;
		try {
			return new URL(new URL(parentUrl), src).toString();
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
