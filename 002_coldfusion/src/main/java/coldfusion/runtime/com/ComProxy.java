/*
 * Represents COM objects, yet no instance can exist: the only constructor throws
 * ComNotAvailableException with the ProgID, whatever arguments it gets.
 */
package coldfusion.runtime.com;

import coldfusion.runtime.ApplicationException;

/**
 * Stand-in for the bridge to Windows COM objects, which needs a native Windows COM runtime that
 * is not part of this build: creating a COM object always fails with ComNotAvailableException.
 */
public class ComProxy {
    public ComProxy(String progId, String context, String server, String user, String password, String domain,
                    String action, String locale) {
        // Because the constructor throws before anything else, none of the connection, user or
        // password arguments is ever stored.
        throw new ComNotAvailableException(progId);
    }

    public void release() {
    }

    /** COM objects cannot be created here. */
    public static class ComNotAvailableException extends ApplicationException {
        /**
         * The ProgID that was asked for.
         */
        public String progId;

        public ComNotAvailableException(String progId) {
            this.progId = progId;
        }
    }
}
