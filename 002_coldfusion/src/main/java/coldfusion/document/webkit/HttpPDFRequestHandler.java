/*
 * Talks to a PDF generation service over HTTP by appending a call name to the service's URL.
 * Registration posts this server's id and the public key that the document service set at startup,
 * and returns the raw encrypted session id. Conversion posts XML with the server id and the
 * service's auth token in headers, and returns the PDF bytes. Failures become null or
 * PDFgErrorHandler exceptions that match what the caller does next: register again, retry, or
 * report the error.
 */
package coldfusion.document.webkit;

import coldfusion.document.PDFgServiceManagerHelper;
import coldfusion.log.CFLogs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;

/**
 * The HTTP calls to a PDF generation service, under its URL: verify (is it there), register
 * (this server's id and public key; the answer is a session id encrypted with that key),
 * unregister, and convert (the request XML with this server's id and its token encrypted with
 * the session id; the answer is the PDF).
 */
public class HttpPDFRequestHandler {
	/**
	 * Volatile, so a key set during startup is seen by request threads without locking.
	 */
	private static volatile RSAPublicKey publicKey;

	/** The public half of the key whose private half decrypts the session ids. */
	public static void setPublicKey(RSAPublicKey key) {
		publicKey = key;
	}

	public static boolean verifyPDFgServiceManager(PDFgServiceManager serviceManager) {
		try {
			// No body is sent, so this is a GET; any status other than 200 gives false, while an
			// unreachable service throws.
			HttpURLConnection c = open(serviceManager, "verify");
			return c.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			throw new PDFgErrorHandler.ConnectionVerificationFailedException();
		}
	}

	/** The encrypted session id, or null when the service can't be reached now. */
	public static byte[] registerPDFgServiceManager(PDFgServiceManager serviceManager) {
		try {
			// Before the document service has set the key, registration is skipped and returns
			// null, the same as for an unreachable service.
			if (publicKey == null)
				return null;
			HttpURLConnection c = open(serviceManager, "register");
			// BigInteger text is decimal, so the modulus and the exponent go as digits and need no
			// encoding.
			send(c, ("serverid=" + URLEncoder.encode(String.valueOf(PDFgServiceManagerHelper.serverId), "UTF-8")
					+ "&modulus=" + publicKey.getModulus() + "&exponent=" + publicKey.getPublicExponent()).getBytes(StandardCharsets.UTF_8),
					"application/x-www-form-urlencoded");
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return read(c.getInputStream()).toByteArray();
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
			return null;
		} finally {
			// Runs on every path, including the early null returns, so the manager never stays
			// marked as registering.
			serviceManager.setRegisterInProgress(false);
		}
	}

	public static void unregisterPDFgServiceManager(PDFgServiceManager serviceManager) {
		try {
			HttpURLConnection c = open(serviceManager, "unregister");
			send(c, ("serverid=" + URLEncoder.encode(String.valueOf(PDFgServiceManagerHelper.serverId), "UTF-8")).getBytes(StandardCharsets.UTF_8),
					"application/x-www-form-urlencoded");
			// Reading the status makes the request actually go out; the answer itself is ignored.
			c.getResponseCode();
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
		}
		// The manager's register state is cleared even when the call failed.
		serviceManager.nullifyRegisterState();
	}

	/**
	 * The PDF of the request. A service that doesn't know the session asks for a new
	 * registration; one that can't be reached or is busy, for a retry.
	 */
	public static ByteArrayOutputStream requestPDFGeneration(PDFgServiceManager serviceManager, String conversionXml) {
		try {
			HttpURLConnection c = open(serviceManager, "convert");
			c.setRequestProperty("X-PDFg-Server", String.valueOf(PDFgServiceManagerHelper.serverId));
			c.setRequestProperty("X-PDFg-Token", String.valueOf(serviceManager.getAuthToken()));
			send(c, conversionXml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
			int status = c.getResponseCode();
			// A 401 means the session is gone, so the manager's state is cleared before the caller
			// is asked to register again.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				serviceManager.nullifyRegisterState();
				throw new PDFgErrorHandler.ServiceManagerReRegisterException();
			}
			if (status == HttpURLConnection.HTTP_UNAVAILABLE)
				throw new PDFgErrorHandler.ServiceManagerRetryException();
			// Any other status becomes a conversion error that carries the service's error body as
			// text.
			if (status != HttpURLConnection.HTTP_OK)
				throw new PDFgErrorHandler.ServiceManagerConversionException(
						new String(read(c.getErrorStream()).toByteArray(), StandardCharsets.UTF_8));
			return read(c.getInputStream());
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
			// Network failures are handled the same way as a busy service.
			throw new PDFgErrorHandler.ServiceManagerRetryException();
		}
	}

	private static HttpURLConnection open(PDFgServiceManager serviceManager, String call) throws IOException {
		// The call name is appended directly, so the manager's URL has to end with a slash.
		HttpURLConnection c = (HttpURLConnection) new URL(serviceManager.getURL() + call).openConnection();
		// Only connecting is bounded, at 10 seconds.
		c.setConnectTimeout(10000);
		return c;
	}

	private static void send(HttpURLConnection c, byte[] body, String type) throws IOException {
		// Output has to be enabled before getOutputStream is called; closing the stream finishes
		// the body.
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
	}

	private static ByteArrayOutputStream read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// getErrorStream can return null, and in that case the result is an empty buffer.
		if (in != null) {
			try (InputStream i = in) {
				i.transferTo(out);
			}
		}
		return out;
	}
}
