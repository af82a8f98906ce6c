package coldfusion.monitor.event;

/**
 * Entry and exit hooks that built-in functions call for the request monitor. Minimal version
 * with only the members that the store functions call: nothing is recorded until the monitor's
 * function profiling is brought into the build.
 */
public class RequestMonitorEventProcessor {

    public static void onFunctionStart(String functionName) {
    }

    public static void onFunctionEnd(String functionName) {
    }

    public static void onRequestStart() {
    }

    public static void onError(Throwable t) {
    }

    public static void onRequestEnd() {
    }

    /** The name of the component function a remoting call runs, for the request's statistics. */
    public static void setRequestFunctionName(String functionName) {
    }
}
