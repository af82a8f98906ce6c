package ice.net;

/**
 * Stand-in for the browser engine's connection manager (the engine is outside code that no
 * registry serves): the socket options that connections use.
 */
public class ConnectionManager
{
    /**
     * Milliseconds a read may block before it fails.
     */
    private int soTimeout = 60000;
    private boolean nagleEnabled;
    
    public int getSoTimeout ()
    {
        return soTimeout;
    }
    
    public boolean isNagleEnabled ()
    {
        return nagleEnabled;
    }
}
