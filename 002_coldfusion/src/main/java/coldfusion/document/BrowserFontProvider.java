/*
 * Supplies fonts, family names and font metrics to the HTML renderer through the FontProvider
 * interface. getFont first asks the JVM for the family and otherwise loads a TrueType file whose
 * path FontFactory reports, caching loaded fonts by path in a static map. The family list is built
 * once from FontFactory's faces and properties and shared by getFontFamilies and
 * isFamilySupported. The constructor waits on the document service's font initialization before
 * any lookup can run.
 */
package coldfusion.document;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import com.lowagie.text.FontFactory;

import ice.pilots.html4.FontProvider;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This class is implementing the FontProvider interface.
 *
 */

public class BrowserFontProvider implements FontProvider {


  /**
   * Single shared instance, created by getInstance on its first call and returned on every later
   * call.
   */
  private static BrowserFontProvider _fontProvider = null;
  /**
   * Offscreen graphics shared by all instances for measuring text; created on the first
   * getFontMetrics call.
   */
  private static Graphics2D _graphics = null;
  /**
   * Lower-cased family names; null until initializeFontFamilies runs, then handed to every caller
   * without copying.
   */
  private static ArrayList fontFamilies = null;
  /**
   * Fonts loaded from files, keyed by the first path entry; each value keeps the style and size of
   * the request that loaded it, and every access is synchronized on the map.
   */
  private final static HashMap fontCache = new HashMap();
  /**
   * True only when the os.name system property is exactly "Mac OS X"; it decides whether
   * ARIAL_UNICODE is moved to the front of the family list.
   */
  private final static boolean isMac = System.getProperty("os.name").equals("Mac OS X");
  private final static String ARIAL_UNICODE = "arial unicode ms";
  
  public BrowserFontProvider() {
	try {
		// Any Throwable thrown while waiting is swallowed, so construction always completes.
		ServiceFactory.getDocumentService().waitForFontInitialization();
	} catch (Throwable e) {	  
	}
  }

  public static BrowserFontProvider getInstance() {
    if(_fontProvider == null) {
    	_fontProvider = new BrowserFontProvider();
    }
    return _fontProvider;
  }

  /** Tries to load the font specified using following rules.
   * <ul>
   *  <li> check whether fontFamilyName is known to the java font system and, if so, return it.</li>
   *  <li> otherwise use FontFactory to look up the font file path for the family and load it from that file (cached by path).</li>
   *  <li> OTF font files are not loaded; null is returned for them.</li>
   *  </ul>
   */

  public Font getFont(String fontFamilyName, int fontstyle, int size) {
	//First attempt to create the font with the given family name
    Font font = new Font(fontFamilyName, fontstyle, size);
    // An unknown family name makes Font fall back to a default family, so a case-insensitive match
    // of getFamily shows the JVM really has the requested family.
    if(font.getFamily().equalsIgnoreCase(fontFamilyName)){
      return font;
    }
    //if can't be created, then try to create it from local non-java font
    String path = FontFactory.getFontPath(fontFamilyName, fontstyle);
    Font awtFont = null;
    if(path!=null){
      try{
    	//The path may hold more than one comma separated entry, only the first one is used.
        int index = path.indexOf(",");
        // Example: "a.ttf,b.ttf" becomes "a.ttf"; a path that starts with a comma has index 0 and
        // is kept whole.
        if(index > 0) {
        	path = path.substring(0, index);
        }
        synchronized (fontCache) {
	        awtFont = (Font)fontCache.get(path);
	        if(awtFont != null){  	
	        	// The cached font may have been derived for another request, so it is derived
	        	// again to the requested style and size.
	        	return awtFont.deriveFont(fontstyle, size);
	        }
       }  
       
       File f = new File(path);      
	   	String filename = f.getName().toLowerCase();
	   	//OTF fonts are not loaded.
        if(filename.endsWith(".otf")) {
        	// Returns null without logging or caching; an unreadable file also ends with null at
        	// the final return.
        	return null;
        }
        
        if(f.canRead()){    
          InputStream is = new FileInputStream(f);
          //create the truetype font from the file
          awtFont = Font.createFont(Font.TRUETYPE_FONT, is);
          //derive font to style and size
          awtFont = awtFont.deriveFont(fontstyle, size);
          synchronized (fontCache) {	  
        	  // The cache stores the already derived font; later hits re-derive it, so the stored
        	  // style and size never leak to other callers.
        	  fontCache.put(path, awtFont);
          }	  
          return awtFont;
        }
      } catch(Exception e) {
    	  CFLogs.SERVER_LOG.error(e);
    	  // Any load failure, such as a malformed font file, is logged and rethrown together with
    	  // the offending path.
    	  throw new DocumentFontException(path, e);
      }
    } else {
    	// With no path the method only logs and falls through to return null.
    	CFLogs.SERVER_LOG.info("BrowserFontProvider: Can't find font file for " + fontFamilyName );
    }
    return awtFont;
  }

  /**
   * Rebuilds the shared list from scratch, replacing any earlier one; it is synchronized on the
   * class like getTrueTypeFontFamiliesAsList, so the two never run at once.
   */
  public static synchronized void initializeFontFamilies() {
		fontFamilies = new ArrayList();
		Map map = getAvailableFontFamilies();
		Set set = map.entrySet();
		Iterator it = set.iterator();
		
		while(it.hasNext()){
		Map.Entry entry = (Map.Entry) it.next();
		String key = (String) entry.getKey();
		Map value = (Map) entry.getValue();
		// The face map is looked up with the family name itself; a family is kept only when that
		// entry exists and its value differs from the name, ignoring case.
		String path = (String) value.get(key);
		if(path != null && !path.equalsIgnoreCase(key)) {
			fontFamilies.add(key.toLowerCase());		
		    }
		}
		
		// On Mac the ARIAL_UNICODE entry, if present, is moved to index 0; remove returns false
		// when it is absent, so nothing is added.
		if(isMac && fontFamilies.remove(ARIAL_UNICODE)){
			fontFamilies.add(0,ARIAL_UNICODE);
		}	
	
  }
  

  private static synchronized ArrayList getTrueTypeFontFamiliesAsList() {
  
    // The first caller builds the list; later callers get the same instance.
    if(fontFamilies != null){
      return fontFamilies;
    }

	initializeFontFamilies();
    return fontFamilies;
  }

  /** This method returns the lower-cased font family names known to FontFactory
   * whose font face entry maps to a value different from the family name.
   * @return String[] Array of font family names.
   * @see #getFont(String, int, int)
   */

  public String[] getFontFamilies(){
    ArrayList list = getTrueTypeFontFamiliesAsList();
    // toArray copies the names, so callers may change the array without touching the shared list.
    return (String[]) list.toArray(new String[list.size()]);
  }

  /** Returns true if the family (compared in lower case) is one of the families returned by getFontFamilies().
   * @return true is a supported ice.pilots.html4.FontProvider family
   * @see #getFontFamilies()
   */

  public boolean isFamilySupported(String family){
	  ArrayList list = getTrueTypeFontFamiliesAsList();
	  // The argument is lower-cased to match the stored names; a null family throws
	  // NullPointerException.
	  return list.contains(family.toLowerCase());
  }

  /**
   * Get a map which contains mapping from family name to a map of its font faces and their properties
   * @return Map
   */
  public static Map getAvailableFontFamilies(){
		HashMap FontFamilyMap = new HashMap();

		Map FontMap = FontFactory.getFontFaces();
		Map FontProp = FontFactory.getFontProperties();

		Iterator it = FontMap.keySet().iterator();

		while(it.hasNext()){
			String fontFamilyName = (String)it.next();
			List list = (List)FontMap.get(fontFamilyName);
			Iterator is =  list.iterator();
			HashMap FontFaceMap = new HashMap();
			while(is.hasNext()){
			  // Face names are lower-cased before the property lookup while family keys keep
			  // FontFactory's case; faces without properties are dropped.
			  String fontface = ((String)is.next()).toLowerCase();
			  if(FontProp.containsKey(fontface)){
			  FontFaceMap.put(fontface,FontProp.get(fontface));
			  }
			}
			// A family whose faces all lack properties still appears, mapped to an empty map.
			FontFamilyMap.put(fontFamilyName,FontFaceMap);
		}
		return FontFamilyMap;
  }

  public FontMetrics getFontMetrics(Font font){
    	// Created once on first use; the 50x50 image only provides a drawing context, and the
    	// antialiasing and fractional-metrics hints make measured widths match text rendered with
    	// those hints.
    	if(_graphics == null){
		    BufferedImage bi = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		    _graphics = bi.createGraphics();
		    _graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		    _graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		    _graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		}
	    return _graphics.getFontMetrics(font);
  }


}
