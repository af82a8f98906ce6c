/*
 * Three fixed lookup tables that share the same provider type names as keys. Whatever turns a
 * cfoauth provider type into its login, token and profile addresses reads them here.
 */
package coldfusion.tagext.security;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The endpoints of the OAuth 2 providers that cfoauth knows by type: where the user logs in, where
 * the app trades the code for an access token, and where the user's basic profile is read.
 */
public interface OauthConstants {
    /**
     * Each map is wrapped as unmodifiable, so any put on it throws. A type without an entry gets
     * null, and it does so in all three maps alike.
     */
    Map<String, String> USER_AUTH_END_POINTS = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("google", "https://accounts.google.com/o/oauth2/auth");
            put("facebook", "https://www.facebook.com/dialog/oauth");
        }
    });

    Map<String, String> APP_AUTH_END_POINTS = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("google", "https://accounts.google.com/o/oauth2/token");
            put("facebook", "https://graph.facebook.com/oauth/access_token");
        }
    });

    Map<String, String> API_END_POINTS = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("google", "https://www.googleapis.com/oauth2/v1/userinfo");
            put("facebook", "https://graph.facebook.com/me");
        }
    });
}
