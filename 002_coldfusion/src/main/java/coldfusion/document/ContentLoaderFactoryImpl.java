/*
 * Creates CFContentLoader instances for the HTML renderer, handing each the same connection
 * settings and an optional proxy built once from them. The proxy exists only when the settings
 * name a proxy host, and proxy credentials are attached only when a proxy user is given.
 */
package coldfusion.document;

import coldfusion.document.spi.URLConnectionSettings;

import ice.net.Authentication;
import ice.net.proxy.Proxy;
import ice.storm.ContentLoader;
import ice.storm.ContentLoaderFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ContentLoaderFactoryImpl implements ContentLoaderFactory {

	/**
	 * Null when no proxy host is configured or the no-argument constructor was used.
	 */
	private Proxy proxy;
	private URLConnectionSettings conSettings;

	/**
	 * Leaves both fields null, so loaders are created with no proxy and no settings.
	 */
	public ContentLoaderFactoryImpl() {

	}

	public ContentLoaderFactoryImpl(URLConnectionSettings conSettings) {
		this.conSettings = conSettings;
		String proxyHost = conSettings.getProxyHost();
		if (proxyHost != null) {
			proxy = new Proxy(proxyHost, conSettings.getProxyPort());
			if (conSettings.getProxyUser() != null) {
				// The authentication is marked as proxy authentication and carries the user and
				// password from the settings.
				Authentication authentication = new Authentication(null);
				authentication.setIsProxyAuth(true);
				authentication.setUserName(conSettings.getProxyUser());
				authentication.setPassword(conSettings.getProxyPassword());
				proxy.setAuthentication(authentication);
			}
		}
	}

	/**
	 * Every overload forwards the shared proxy and settings unchanged; only the way the source is
	 * given differs.
	 */
	public ContentLoader createContentLoader(URL url, String contentType) {
		return new CFContentLoader(url, contentType, proxy, conSettings);
	}
	
	public ContentLoader createContentLoader(String url, String contentType) {
		return new CFContentLoader(url, contentType, proxy, conSettings);
	}

	public ContentLoader createContentLoader(URL base, String loc, String contentType) {
		return new CFContentLoader(base, loc, contentType, proxy, conSettings);
	}

	public ContentLoader createContentLoader(URLConnection urlConnection, String contentType) {

		return new CFContentLoader(urlConnection, contentType, proxy, conSettings);
	}
		
	public ContentLoader createContentLoader(URL base, InputStream in, String contentType) {
			return new CFContentLoader(base, in, contentType, proxy, conSettings);
	}
	
	public Proxy getProxy() {
		return proxy;
	}
}
