package ice.net;

import java.util.EventObject;

/**
 * Stand-in for the browser engine's credentials request (the engine is outside code that no
 * registry serves): the record to fill in.
 */
public class AuthenticationEvent extends EventObject
{
    private final Authentication authentication;
    
    public AuthenticationEvent (Object source, Authentication authentication)
    {
        super (source);
        this.authentication = authentication;
    }
    
    public Authentication getAuthentication ()
    {
        return authentication;
    }
}
