/*
 * Both methods return the constant 0 without any lookup; the private constructor keeps the class
 * from being instantiated.
 */
package coldfusion.bootstrap;

/**
 * Tells which application server the program runs in. Callers compare the type with the servers
 * they treat apart; this program tells none of them apart, so the type is 0 and no caller's
 * server-specific branch applies.
 */
public class AppServerUtils {

    private AppServerUtils() {
    }

    public static int getAppServerType() {
        return 0;
    }

    public static int getAppServerVersion() {
        return 0;
    }
}
