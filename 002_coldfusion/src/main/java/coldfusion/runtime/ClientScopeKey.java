/*
 * Identifies a client scope by application name, cfid and cftoken. toString joins them with
 * underscores, and keys are compared through that joined string without regard to case.
 */
package coldfusion.runtime;

import java.io.Serializable;

/** Names the CLIENT variables of one browser in one application. */
public class ClientScopeKey implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String appName;
    private final String cfid;
    private final String cftoken;

    public ClientScopeKey(String appName, String cfid, String cftoken) {
        this.appName = appName;
        this.cfid = cfid;
        this.cftoken = cftoken;
    }

    public String getAppName() {
        return appName;
    }

    public String getCfid() {
        return cfid;
    }

    public String getCftoken() {
        return cftoken;
    }

    public boolean equals(Object o) {
        return o instanceof ClientScopeKey && toString().equalsIgnoreCase(o.toString());
    }

    public int hashCode() {
        // The string is lower-cased so that keys equals treats as the same, such as "App_1_ab" and
        // "app_1_AB", also hash alike.
        return toString().toLowerCase().hashCode();
    }

    public String toString() {
        return appName + "_" + cfid + "_" + cftoken;
    }
}
