/*
 * Wraps one of four int codes, and each predicate tests for exactly one of them; a code outside 1
 * to 4 makes all four predicates false.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * Whether a web server is running, as far as the installer can tell.
 */
public class WebServerState {
    public static final int STARTED = 1;
    public static final int STOPPED = 2;
    public static final int UNKNOWN = 3;
    public static final int DISABLED = 4;

    /**
     * Not checked against the constants.
     */
    private final int state;

    public WebServerState(int state) {
        this.state = state;
    }

    public boolean isStarted() {
        return state == STARTED;
    }

    public boolean isStopped() {
        return state == STOPPED;
    }

    public boolean isUnknown() {
        return state == UNKNOWN;
    }

    public boolean isDisabled() {
        return state == DISABLED;
    }
}
