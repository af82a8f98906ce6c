/*
 * Opens each URL given to this handler as an HttpsURLConnection on the global fallback settings.
 */
package ice.https;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class HttpsURLStreamHandler extends URLStreamHandler
{
    public URLConnection openConnection (URL u)
    {
        return new HttpsURLConnection (u);
    }
}
