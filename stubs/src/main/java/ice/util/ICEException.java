package ice.util;

import java.io.IOException;

/**
 * Stand-in for the browser engine's coded error (the engine is outside code that no registry
 * serves): an IOException whose message carries the three code numbers it was made with.
 */
public class ICEException extends IOException
{
    public ICEException (int category, int component, int code)
    {
        super ("error " + category + "." + component + "." + code);
    }
}
