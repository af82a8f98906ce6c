/*
 * Prepares cfhtmltopdf requests. It checks that the margins fit the page as oriented and writes
 * HTML bodies to uniquely named files under the temp cache. It then records in the settings the
 * file path, whether the service is local, the page URL the service should load and the base URL
 * for relative links. The same folder name is used on disk and in the servlet URL, so the two have
 * to stay in step.
 */
package coldfusion.document.webkit;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * What a cfhtmltopdf request needs before it goes to a PDF generation service: the page size
 * and margins checked, and a body written to a temporary HTML file, which a local service reads
 * by its path and a remote one by its URL under /CFFileServlet/.
 */
public class PDFgRequestUtil {
	private static final String TEMP_FOLDER = "_cf_pdfg";

	/** The margins must leave room on the page, in its orientation. */
	public static void validateMargins(HtmlToPdfPageLayout pagelayout, HtmlToPdfMargin margin) {
		boolean landscape = HtmlToPdfPageLayout.LANDSCAPE.equalsIgnoreCase(pagelayout.getOrientation());
		double width = landscape ? pagelayout.getPageheight() : pagelayout.getPagewidth();
		double height = landscape ? pagelayout.getPagewidth() : pagelayout.getPageheight();
		// Negative margins count as 0; on a portrait page 8.5 inches wide, margins of 4.5 and 4
		// add up to 8.5 and fail, because equal is not allowed.
		double horizontal = Math.max(margin.getLeft(), 0) + Math.max(margin.getRight(), 0);
		double vertical = Math.max(margin.getTop(), 0) + Math.max(margin.getBottom(), 0);
		if (horizontal >= width)
			throw new HtmlToPdfMargin.InvalidMarginException(String.valueOf(horizontal), String.valueOf(width));
		if (vertical >= height)
			throw new HtmlToPdfMargin.InvalidMarginException(String.valueOf(vertical), String.valueOf(height));
	}

	public static String writeContentToTempFile(String content) {
		return writeContentToTempFile(content.getBytes(StandardCharsets.UTF_8));
	}

	public static String writeContentToTempFile(byte[] content) {
		// The result of mkdirs is not checked; a missing folder shows up as the write's
		// IOException.
		File dir = new File(new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), "CFFileServlet"), TEMP_FOLDER);
		dir.mkdirs();
		// A random UUID name keeps concurrent requests from sharing a file.
		File file = new File(dir, UUID.randomUUID() + ".html");
		try {
			Files.write(file.toPath(), content);
		} catch (IOException e) {
			throw new PDFgErrorHandler.ServiceManagerConversionException(e, file.getPath());
		}
		// The absolute path returned here is what deleteTempHtmlFile takes later.
		return file.getAbsolutePath();
	}

	public static void deleteTempHtmlFile(String htmlFileName) {
		// A failed delete is not reported.
		new File(htmlFileName).delete();
	}

	/**
	 * The page is the temporary file: by its path for a local service, else by its URL on this
	 * server. Relative links of the body resolve against the requested page's folder.
	 */
	public static void setTempHtmlNBaseURL(HttpServletRequest request, DocumentSettingsWebkit settings, String htmlFileName, boolean isLocal) {
		File file = new File(htmlFileName);
		settings.setHtmlFileName(htmlFileName);
		settings.setLocalURL(isLocal);
		String requestUrl = request.getRequestURL().toString();
		if (isLocal) {
			settings.setPageURL(file.toURI().toString());
		} else {
			String host = requestUrl.substring(0, requestUrl.indexOf('/', requestUrl.indexOf("//") + 2));
			settings.setPageURL(host + request.getContextPath() + "/CFFileServlet/" + TEMP_FOLDER + "/" + file.getName());
		}
		settings.setBaseURL(requestUrl.substring(0, requestUrl.lastIndexOf('/') + 1));
	}
}
