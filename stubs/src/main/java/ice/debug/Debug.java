package ice.debug;

/**
 * Stand-in for the browser engine's debug log (the engine is outside code that no registry
 * serves): messages and exceptions go to standard error.
 */
public class Debug
{
    public static void ex (Throwable throwable)
    {
        throwable.printStackTrace ();
    }
    
    public static void trace (String message)
    {
        System.err.println (message);
    }
}
