/*
 * Mutable holder for the settings of one HTML-to-PDF conversion: source location, output file,
 * page layout, header and footer, credentials and rendering flags. It has no logic. Each field is
 * read and written through a plain getter and setter, and nothing checks the values or links one
 * field to another.
 */
package coldfusion.document.webkit;

import java.io.File;

public class DocumentSettingsWebkit {

	/**
	 * Null until a layout is set; nothing here supplies a default page size.
	 */
	private HtmlToPdfPageLayout pageLayout = null;
	/**
	 * Defaults to 0.0 and is stored as given, with no range check.
	 */
	private double scale = 0.0;
	private boolean bookmark = false;
	/**
	 * showHeader, and the other booleans without an initializer, start false.
	 */
	private boolean showHeader;
	/**
	 * Kept as a string that defaults to yes rather than as a boolean; isFontEmbed and getFontEmbed
	 * both return it.
	 */
	private String fontEmbed = "yes";
	private boolean overwrite = false;
	private boolean addDevWatermark = false;
	/**
	 * Credentials are stored as plain strings, and this class does no encoding of them.
	 */
	private String authUser;
	private String authPassword;
	/**
	 * Defaults to text/html and changes only through setMimeType.
	 */
	private String mimeType = "text/html";
	private boolean localURL;
	/**
	 * pageURL, baseURL, htmlFileName and sourceFile are independent fields; setting one does not
	 * clear or derive another.
	 */
	private String pageURL;
	private String baseURL;
	private String outputFile;
	private String htmlFileName;
	private String name;
	private File sourceFile;
	/**
	 * Header and footer both start null until their setters are called.
	 */
	private HeaderFooterObject header;
	private HeaderFooterObject footer;
	
	public HeaderFooterObject getHeader() {
		return header;
	}
	public void setHeader(HeaderFooterObject header) {
		this.header = header;
	}
	public HeaderFooterObject getFooter() {
		return footer;
	}
	public void setFooter(HeaderFooterObject footer) {
		this.footer = footer;
	}
	
	public void setBookmark(boolean bookmark)
	{
		this.bookmark = bookmark;
	}
	
	public boolean isBookmark()
	{
		return bookmark;
	}
	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}
	public boolean isShowHeader() {
		return showHeader;
	}
	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}
	public String getBaseURL() {
		return baseURL;
	}
	public void setPageURL(String pageURL) {
		this.pageURL = pageURL;
	}
	public String getPageURL() {
		return pageURL;
	}
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}
	public String getOutputFile() {
		return outputFile;
	}
	public double getScale() {
		return this.scale;
	}
	public void setScale(double scale) {
		this.scale = scale;
	}
	public String isFontEmbed() {
		return fontEmbed;
	}
	public void setFontEmbed(String fontEmbed) {
		this.fontEmbed = fontEmbed;
	}
	public String getAuthUser() {
		return authUser;
	}
	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}
	public String getAuthPassword() {
		return authPassword;
	}
	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public boolean isLocalURL() {
		return localURL;
	}
	public void setLocalURL(boolean localURL) {
		this.localURL = localURL;
	}
	public boolean isOverwrite() {
		return overwrite;
	}
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
	public void setAddDevWatermark(boolean addDevWatermark) {
		this.addDevWatermark = addDevWatermark;
	}
	public boolean isAddDevWatermark() {
		return this.addDevWatermark;
	}
	public void setPageLayout(HtmlToPdfPageLayout pageLayout) {
		this.pageLayout = pageLayout;
	}
	public HtmlToPdfPageLayout getPageLayout() {
		return pageLayout;
	}
	public String getHtmlFileName() {
		return htmlFileName;
	}
	public void setHtmlFileName(String htmlFileName) {
		this.htmlFileName = htmlFileName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFontEmbed() {
			return this.fontEmbed;
	}
	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}
	public File getSourceFile() {
		return sourceFile;
	}
}
