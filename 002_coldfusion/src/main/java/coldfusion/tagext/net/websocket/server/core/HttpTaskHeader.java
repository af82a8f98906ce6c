/*
 * Map of request header values by name, with "draft" read through its own accessor.
 */
package coldfusion.tagext.net.websocket.server.core;

import java.util.HashMap;

public class HttpTaskHeader
{
  private HashMap<String, String> headers = new HashMap();
  
  public void put(String aKey, String aValue)
  {
    this.headers.put(aKey, aValue);
  }
  
  public String get(String aKey)
  {
    return this.headers.get(aKey);
  }
  
  public String getDraft()
  {
    return this.headers.get("draft");
  }
}
