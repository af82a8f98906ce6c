/*
 * Message wrapper around a String-keyed map, with typed accessors and shortcuts for the "type" and
 * "msg" keys used in requests and responses.
 */
package coldfusion.tagext.net.websocket.server.core;

import java.util.HashMap;
import java.util.Map;

public class TokenMap
{
  private Map<String, Object> tokens = new HashMap();
  
  public TokenMap() {}
  
  public TokenMap(String type)
  {
    setType(type);
  }
  
  public TokenMap(Map aTokens)
  {
    // Uses the given map itself, so later changes through either reference are shared.
    this.tokens = aTokens;
  }
  
  public void put(String aKey, Object aValue)
  {
    this.tokens.put(aKey, aValue);
  }
  
  public Object get(String aKey)
  {
    return this.tokens.get(aKey);
  }
  
  public String getString(String aKey)
  {
    // Casts without checking, so a non-String value throws ClassCastException.
    return (String)this.tokens.get(aKey);
  }
  
  public String getString(String aKey, String defaultValue)
  {
    String value = (String)this.tokens.get(aKey);
    // The default applies only when the key is absent or mapped to null.
    return value != null ? value : defaultValue;
  }
  
  public void setString(String aKey, String aVal)
  {
    this.tokens.put(aKey, aVal);
  }
  
  public Boolean getBoolean(String aKey)
  {
    return (Boolean)this.tokens.get(aKey);
  }
  
  public Integer getInteger(String aKey)
  {
    // Casts without checking, so a value of any other numeric type, such as Long, throws
    // ClassCastException.
    return (Integer)this.tokens.get(aKey);
  }
  
  public Integer getInteger(String aKey, Integer defaultValue)
  {
    Integer value = (Integer)this.tokens.get(aKey);
    return value != null ? value : defaultValue;
  }
  
  public void setInteger(String aKey, int aVal)
  {
    this.tokens.put(aKey, new Integer(aVal));
  }
  
  public Map getMap()
  {
    return this.tokens;
  }
  
  public String getType()
  {
    return (String)this.tokens.get("type");
  }
  
  public void setType(String aType)
  {
    this.tokens.put("type", aType);
  }
  
  public void setMessage(Object aMessage)
  {
    this.tokens.put("msg", aMessage);
  }
  
  public void removeMessage()
  {
    this.tokens.remove("msg");
  }
  
  public void setMap(Map aTokenmap)
  {
    this.tokens = aTokenmap;
  }
}
