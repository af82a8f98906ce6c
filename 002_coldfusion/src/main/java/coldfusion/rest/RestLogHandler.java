/*
 * Bridges java.util.logging records from the REST engine into the server Logger. It formats
 * messages that have parameters and picks error, warn or info from the record's level. Nothing is
 * buffered here, so flush and close have no work.
 */
package coldfusion.rest;

import coldfusion.log.Logger;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Sends the messages of the REST engine's java.util.logging loggers to a server log: SEVERE as
 * errors, WARNING as warnings, the rest as information.
 */
public class RestLogHandler extends Handler {
    private final Logger log;

    public RestLogHandler(Logger log) {
        this.log = log;
    }

    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String message = record.getMessage();
        // Parameters are applied with MessageFormat only when the record has both a message and
        // parameters; for example "Loaded {0}" with ["Users"] becomes "Loaded Users".
        if (record.getParameters() != null && message != null) {
            message = java.text.MessageFormat.format(message, record.getParameters());
        }
        int level = record.getLevel().intValue();
        if (level >= Level.SEVERE.intValue()) {
            log.error(message, record.getThrown());
        } else if (level >= Level.WARNING.intValue()) {
            log.warn(message, record.getThrown());
        } else {
            log.info(message, record.getThrown());
        }
    }

    public void flush() {
    }

    public void close() {
    }
}
