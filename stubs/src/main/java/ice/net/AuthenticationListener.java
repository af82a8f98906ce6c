package ice.net;

/**
 * Stand-in for the browser engine's listener asked for credentials (the engine is outside code
 * that no registry serves).
 */
public interface AuthenticationListener
{
    void onAuthenticationEvent (AuthenticationEvent authenticationEvent);
}
