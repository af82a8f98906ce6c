/*
 * Converts between JSON text and TokenMap for WebSocket messages.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.runtime.JSONUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class JSONTokenizer
{
  private static Logger logger = Logger.getLogger(JSONTokenizer.class);
  
  public static TokenMap jsonStringToToken(String aDataString)
  {
    TokenMap tokens = null;
    Object jsonObject = JSONUtils.deserializeJSON(aDataString, true, false);
    // Only a JSON object becomes a TokenMap; arrays or scalars are logged and yield null, which
    // the caller receives as is.
    if ((jsonObject instanceof Map)) {
      tokens = new TokenMap((Map)jsonObject);
    } else {
      logger.error("WebSocket request header should be in map format as key-value pair.");
    }
    return tokens;
  }
  
  public static String tokenToJSON(TokenMap aTokenMap)
  {
    String jsonString = null;
    try
    {
      jsonString = JSONUtils.serializeJSON(aTokenMap.getMap(), Boolean.valueOf(false), false, false);
    }
    catch (Exception e)
    {
      // On failure the error is logged and null is returned instead of throwing.
      logger.error("Error while serializing response data.", e);
    }
    return jsonString;
  }
}
