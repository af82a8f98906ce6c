package ice.util;

/**
 * Stand-in for the browser engine's settings type (the engine is outside code that no registry
 * serves): settings that can be put back to their defaults.
 */
public interface Settings
{
    void resetToDefault ();
}
