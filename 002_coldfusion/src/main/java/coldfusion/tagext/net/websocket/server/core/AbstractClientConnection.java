/*
 * Base class for one WebSocket client connection: it holds the request headers, a connection id,
 * the connect time and a per-connection variable map. Subclasses supply the actual writes and set
 * connectionTime and the id before calling populateConnectionInfo, which publishes a Struct
 * describing the connection into the variable map.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.runtime.Struct;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractClientConnection
{
  protected HttpTaskHeader requestHeader;
  protected String connectionId;
  /**
   * Per-connection variables read and written by getVar and setVar; the connection-info Struct is
   * stored here under "_cf_connectioninfo".
   */
  protected Map<String, Object> appVariables = new HashMap();
  protected Date connectionTime;
  protected Struct connectionInfo;
  protected String webRootPath;
  
  public abstract void writeData(Object aDataPacket);
  
  public abstract Object writeDataAsync(Object aDataPacket);
  
  public void setConnectionId(Object connectionObj)
  {
    // The argument must be a String, or the cast throws ClassCastException; subclasses override
    // this to derive the id from another object.
    this.connectionId = ((String)connectionObj);
  }
  
  public Struct getConnectionInfo()
  {
    return this.connectionInfo;
  }
  
  public String getWebRootPath()
  {
    return this.webRootPath;
  }
  
  public void setWebRootPath(String webRootPath)
  {
    this.webRootPath = webRootPath;
  }
  
  /**
   * Reads the id and connectionTime, so both must be set first; "authenticated" always starts
   * false.
   */
  public void populateConnectionInfo()
  {
    this.connectionInfo = new Struct();
    this.connectionInfo.put("clientid", getConnectionId());
    this.connectionInfo.put("connectiontime", this.connectionTime);
    this.connectionInfo.put("authenticated", Boolean.valueOf(false));
    setVar("_cf_connectioninfo", this.connectionInfo);
  }
  
  public String getConnectionId()
  {
    return this.connectionId;
  }
  
  public Object getVar(String key)
  {
    return this.appVariables.get(key);
  }
  
  public void setVar(String key, Object value)
  {
    this.appVariables.put(key, value);
  }
  
  public Date getConnectionTime()
  {
    return this.connectionTime;
  }
  
  public HttpTaskHeader getRequestHeader()
  {
    return this.requestHeader;
  }
  
  public void setRequestHeader(HttpTaskHeader aTaskHeader)
  {
    this.requestHeader = aTaskHeader;
  }
  
  public String getHeader(String aKey)
  {
    // Requires a request header to have been set, or this throws NullPointerException.
    return this.requestHeader.get(aKey);
  }
}
