/*
 * Loads sharepoint.properties once, at class load, and splits its keys by prefix into three maps:
 * base and sps hold service file names, and custom holds renamed actions. The getters hand out
 * these live maps, which are shared by every caller of the singleton.
 */
package coldfusion.sharepoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Which SharePoint web service serves each action (sharepoint.properties beside this class):
 * the Windows SharePoint Services ones, the SharePoint Server ones, and actions that are renamed
 * to the operation of their service.
 */
public class SharepointConfigManager {

    /**
     * Built eagerly, so a failure while reading the properties fails class initialisation, and
     * later uses see NoClassDefFoundError.
     */
    private static final SharepointConfigManager INSTANCE = new SharepointConfigManager();

    private final Map<String, String> base = new HashMap<String, String>();
    private final Map<String, String> sps = new HashMap<String, String>();
    /**
     * Declared as a raw Map but backed by CaseInsensitiveMap, so action lookups ignore case while
     * base and sps lookups do not.
     */
    private final Map custom = new coldfusion.util.CaseInsensitiveMap<String>();

    private SharepointConfigManager() {
        Properties p = new Properties();
        try (InputStream in = SharepointConfigManager.class.getResourceAsStream("sharepoint.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : p.stringPropertyNames()) {
            // Values are trimmed, but keys are kept exactly as written after the prefix.
            String value = p.getProperty(key).trim();
            if (key.startsWith("base.")) {
                // The prefix is cut off, so "base.getlist" is stored as "getlist". Keys without a
                // known prefix are ignored.
                base.put(key.substring(5), value);
            } else if (key.startsWith("sps.")) {
                sps.put(key.substring(4), value);
            } else if (key.startsWith("custom.")) {
                custom.put(key.substring(7), value);
            }
        }
    }

    public static SharepointConfigManager getInstance() {
        return INSTANCE;
    }

    /** Lower-case action to the file name of its Windows SharePoint Services web service. */
    public Map getBaseMetaData() {
        // Returns the live map, so any change a caller makes is seen by every later caller.
        return base;
    }

    /** Lower-case action to the file name of its SharePoint Server web service. */
    public Map getSPSMetaData() {
        return sps;
    }

    /** Actions (any case) whose operation has another name. */
    public Map<String, String> getCustomActionMap() {
        return (Map<String, String>) custom;
    }
}
