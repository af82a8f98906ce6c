/*
 * Wraps a coldfusion.log.Logger so that gateways see only this small interface with one method per
 * level; every method passes its arguments straight through to the same wrapped log, which is
 * fixed at construction.
 */
package coldfusion.eventgateway;

/**
 * The log a gateway writes to, handed out by EventServiceImpl.getLogger.
 */
public class Logger {
    private final coldfusion.log.Logger log;

    public Logger(coldfusion.log.Logger log) {
        this.log = log;
    }

    public void debug(Object msg) {
        log.debug(msg);
    }

    public void debug(Object msg, Throwable t) {
        log.debug(msg, t);
    }

    public void info(Object msg) {
        log.info(msg);
    }

    public void info(Object msg, Throwable t) {
        log.info(msg, t);
    }

    public void warn(Object msg) {
        log.warn(msg);
    }

    public void warn(Object msg, Throwable t) {
        log.warn(msg, t);
    }

    public void error(Object msg) {
        log.error(msg);
    }

    public void error(Object msg, Throwable t) {
        log.error(msg, t);
    }
}
