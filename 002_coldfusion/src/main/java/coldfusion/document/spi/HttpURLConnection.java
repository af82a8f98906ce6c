/*
 * Fetches a URL with a single Apache HttpClient GET while presenting it as a
 * java.net.HttpURLConnection. The constructor reads the per-thread URLConnectionSettings. It
 * records the default, authorization and user-agent headers both in the superclass request
 * properties and in a local table. It then builds a client whose default config carries the socket
 * timeout. connect replays the local header table onto the GET, adds the thread's proxy if one is
 * set, and stores the response, which getInputStream and getContentLength then read.
 */
package coldfusion.document.spi;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/*
  The simple implementation for HttpURLConnection, backed by an Apache HttpClient GET request.
*/

public class HttpURLConnection extends java.net.HttpURLConnection {
	/* variables */
	
	private static final String DEFLATE_Q_0 = "deflate;q=0"; // same as never deflate
	private static final String CLOSE = "close";
	private static final String USER_AGENT = "User-Agent";
	private static final String AUTHORIZATION = "Authorization";
	private static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
	private static final String TE = "TE";
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String CONNECTION = "Connection";

	private CloseableHttpClient dhConn = null;

	private HttpClientBuilder clientBuilder;
	private RequestConfig.Builder requestBuilder;
	/**
	 * Settings are held per thread, so setCurrentConnectionSettings must be called on the same
	 * thread before the constructor, which reads them for headers. connect reads them again to
	 * find the proxy.
	 */
	public static ThreadLocal<URLConnectionSettings> urlConnSetting = new ThreadLocal<URLConnectionSettings>();

	private static int defaultTimeOut = 180;
	private HttpResponse resp = null;
	/**
	 * These are the headers connect actually sends; the matching superclass request properties are
	 * never read by the GET.
	 */
	private Hashtable<String, String> header_data = null;
	private URL url = null;

	private HttpContext localContext = null;

	/* Returns true if a proxy is configured for the destination.
	 */
	public boolean usingProxy() {
		URLConnectionSettings setting = urlConnSetting.get();
		if (setting == null)
			return false;
		if (setting.getProxyHost() != null)
			return true;
		return false;
	}

	public void disconnect() {
		try {
			dhConn.close();
		}
		catch (IOException e) {

		}
	}

	@Override
	public void connect() throws IOException {
		HttpGet request = new HttpGet(url.toString());
		Enumeration<String> keys = header_data.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = header_data.get(key);
			request.addHeader(key, value);
		}
		
		URLConnectionSettings setting = urlConnSetting.get();
		if (setting != null && setting.getProxyHost() != null) {
			HttpHost proxy = new HttpHost(setting.getProxyHost(), setting.getProxyPort());
			// The default config is copied so that the socket timeout set in the constructor stays
			// in force alongside the proxy.
			request.setConfig(RequestConfig.copy(requestBuilder.build()).setProxy(proxy).build());
		}
		// The response is kept in resp, and getInputStream and getContentLength read it, so
		// connect must run before either of them.
		resp = dhConn.execute(request, localContext);
	}

	public static void setCurrentConnectionSettings(URLConnectionSettings settings) {
		urlConnSetting.set(settings);
	}

	/* Builds the client with the connection properties and authorization headers
	   taken from the current thread's settings.
	 */
	public HttpURLConnection(URL url) {
		super(url);
		setURL(url);
		this.clientBuilder = HttpClientBuilder.create();
		this.requestBuilder = RequestConfig.custom();
		this.localContext = new BasicHttpContext();
		header_data = new Hashtable<String, String>();
		setupConnectionProperties();
		setupAuthorization();
		this.dhConn = this.clientBuilder
				.setDefaultRequestConfig(requestBuilder.build())
				.build();
	}

	private void setupConnectionProperties() {
		// enable redirects automatically
		super.setInstanceFollowRedirects(true);
		super.setRequestProperty(CONNECTION, CLOSE);
		header_data.put(CONNECTION, CLOSE);
		super.setRequestProperty(ACCEPT_ENCODING, DEFLATE_Q_0);
		header_data.put(ACCEPT_ENCODING, DEFLATE_Q_0);
		super.setRequestProperty(TE, DEFLATE_Q_0);
		header_data.put(TE, DEFLATE_Q_0);

		// socket timeout in seconds; falls back to the default if request timeouts are off or not positive
		int timeout = defaultTimeOut;
		try{
			RuntimeService runtimeService = ServiceFactory.getRuntimeService();
			if (runtimeService.timeoutRequests()){
				// Example: a request timeout limit of 60 gives 60000 ms below. A failed service
				// lookup keeps 180, which gives 180000 ms.
				timeout = (int)runtimeService.getRequestTimeoutLimit();
				timeout = (timeout > 0) ? timeout : defaultTimeOut;
			}
		}catch(Exception ex){}

		// Converts seconds to milliseconds, the unit that RequestConfig takes.
		timeout = timeout * 1000;
		requestBuilder.setSocketTimeout(timeout);
	}

	private void setupAuthorization() {
		URLConnectionSettings setting = urlConnSetting.get();
		if (setting == null)
			return;

		// Credentials are turned into bytes in the runtime's default charset before Base64
		// encoding; if that charset is unsupported, the header is skipped.
		String charset = RuntimeServiceImpl.getDefaultCharset();
		String proxyUser = setting.getProxyUser();
		if (proxyUser != null) {
			String proxyPassword = setting.getProxyPassword();
			// With no proxy password, the credential is just the user name, with no colon.
			String auth = (proxyPassword == null) ? proxyUser : proxyUser + ":" + proxyPassword;
			try {
				super.setRequestProperty(PROXY_AUTHORIZATION,
						"Basic " + Base64Encoder.encode(auth.getBytes(charset)));
				header_data.put(PROXY_AUTHORIZATION,
						"Basic " + Base64Encoder.encode(auth.getBytes(charset)));
			} catch (UnsupportedEncodingException e) {
			}
		}

		String userName = setting.getAuthUserName();
		String password = setting.getAuthPassword();

		try {
			// Basic authorization is added only when both the user name and the password are
			// present.
			if (userName != null && password != null) {
				super.setRequestProperty(AUTHORIZATION,
						"Basic " + Base64Encoder.encode((userName + ":" + password).getBytes(charset)));
				header_data.put(AUTHORIZATION,
						"Basic " + Base64Encoder.encode((userName + ":" + password).getBytes(charset)));
			}
		} catch (UnsupportedEncodingException e) {

		}

		String userAgent = setting.getUserAgent();
		if (userAgent != null) {
			super.setRequestProperty(USER_AGENT, userAgent);
			header_data.put(USER_AGENT, userAgent);
		}
	}

	/*
		Returns the content.
	*/

	public InputStream getInputStream() throws IOException {
		// Returns null rather than an empty stream when the response has no entity.
		if (resp.getEntity() != null)
			return resp.getEntity().getContent();
		else
			return null;
	}

	/*
		Returns the content length.
	 */

	public int getContentLength() {
		// Returns -1 when the response has no entity; otherwise the entity's long length is
		// narrowed to int.
		if (resp.getEntity() != null)
			return (int) resp.getEntity().getContentLength();
		else
			return -1;
	}

	/*
		Sets URL.
	 */

	public void setURL(URL u) {
		url = u;
	}
}
