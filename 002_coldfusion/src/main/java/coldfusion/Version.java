/*
 * Supplies the product name, version parts and build data, with the build values read from
 * resource bundles when the class loads. The version string starts as major, minor, a zero update
 * level and the build. getVersionString(neoRoot) rebuilds it with the installed update level and
 * stores it, so later calls to the no-argument getVersionString see the new value.
 */
package coldfusion;

import coldfusion.server.UpdateUtil;
import coldfusion.util.RB;
import coldfusion.util.Utils;

public class Version
{
	private static final String product_name = "ColdFusion Server";
	private static final String major = "2016";
	private static final String minor = "0";
	private static final String service_pack = "0";
	private static final String productVersionPrev = "11";
	private static final String productVersion2Prev = "10";
	private static final String productVersion3Prev = "9";
	private static final String build = RB.getString(Version.class, "coldfusion.version");
	/**
	 * The build date comes from the bundle tied to the ColdFusion class, not to Version.
	 */
	private static final String build_date = RB.getString(ColdFusion.class, "coldfusion.builddate");
	private static final String VERSION_SEPARATOR = ",";
	/**
	 * Starts as "2016,0,0," followed by the build text; setProductVersion replaces it.
	 */
	private static String version_string = "2016" + ",0,0," + build;
	private static final String baseVersion = RB.getString(Version.class, "coldfusion.baseversion");
	
	static
	{
		String v = "201600";
		if (!"201600".equals(v))
		{
			System.err.println("ERROR: CFMX bootstrap version does not match cfusion.jar version");
		}
	}

	public static String getProductName()
	{
		return product_name;
	}

	public static String getVersionString()
	{
		return version_string;
	}

	public static String getBuild()
	{
		return build;
	}

	public static String getBuildDate()
	{
		return build_date;
	}

	public static String getMajor()
	{
		return major;
	}

	public static String getMinor()
	{
		return minor;
	}

	public static String getServicePack()
	{
		return service_pack;
	}

	public static String getBaseVersion()
	{
		return baseVersion;
	}
	
	public static String getProductVersionPrev(){
		return productVersionPrev;
	}
	
	public static String getProductVersion2Prev(){
		return productVersion2Prev;
	}
	
	public static String getProductversion3prev(){
		return productVersion3Prev;
	}
	
	
	public static void setProductVersion(String versionString){
		version_string = versionString;
	}
	
	/**
	 * Joins major, minor, update level and build with the "," separator and stores the result,
	 * e.g. an update level of 3 gives "2016,0,3," followed by the build.
	 */
	public static String getVersionString(String neoRoot)
	{
		String productVersion = Utils.joinStrings(",", getMajor(), getMinor(),
				getUpdateLevel(neoRoot), getBuild());
		setProductVersion(productVersion);
		return productVersion;
	}
	
	/**
	 * Null, empty or whitespace-only roots give "0" without consulting UpdateUtil, e.g. "  "
	 * returns "0".
	 */
	public static String getUpdateLevel(String neoRoot)
	{
		if (neoRoot == null || neoRoot.trim().equals(""))
			return "0";
		else
			return UpdateUtil.getUpdateLevel(neoRoot);
	}
}
