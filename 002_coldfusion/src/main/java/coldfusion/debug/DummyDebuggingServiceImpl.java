/*
 * Stands in for the debugging service when debugging cannot run. Every query answers off, zero,
 * empty or null, and setters accept only the off value. Anything that needs a running debugger
 * throws ServiceNotAvailableException. No Debugger is ever handed out, so callers must handle null
 * from getDebugger. Reset, stop and session calls are accepted and ignored, so cleanup paths do
 * not fail.
 */
package coldfusion.debug;

import coldfusion.debug.buildersession.CFBuilderSession;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import java.util.Collections;
import java.util.Map;

/**
 * The debugging service of the command line (tools.CLI): debugging is off, no debugging event is
 * recorded, and the line debugger is not available.
 */
public class DummyDebuggingServiceImpl extends ServiceBase implements DebuggingService {

    /**
     * Null means there is no event sink, and a caller that records events must check for it first.
     */
    public Debugger getDebugger() {
        return null;
    }

    public void reset(int debuggerID) {
    }

    public void reset() {
    }

    /**
     * Zero, because no debugger is ever started.
     */
    public long getDebuggerStartTime() {
        return 0;
    }

    /**
     * This is the shared immutable empty map, so reading it works, but any put throws
     * UnsupportedOperationException.
     */
    public Map getSettings() {
        return Collections.EMPTY_MAP;
    }

    public String getDebugTemplate() {
        return null;
    }

    public String getXMLTemplate() {
        return null;
    }

    public Map getIplist() {
        return Collections.EMPTY_MAP;
    }

    public boolean getShowdebug() {
        return false;
    }

    public void setShowdebug(boolean showdebug) {
        // Passing false succeeds silently because debug output is already off; passing true
        // throws.
        unavailableIf(showdebug);
    }

    public boolean isAjaxDebugEnabled() {
        return false;
    }

    public void setAjaxDebugEnabled(boolean enableAjaxDebug) {
        unavailableIf(enableAjaxDebug);
    }

    public boolean isEnabled() {
        return false;
    }

    public void setEnabled(boolean b) {
        unavailableIf(b);
    }

    public boolean isRobustEnabled() {
        return false;
    }

    public boolean isRobustEnabledInAdministrator() {
        return false;
    }

    public void setRobustEnabled(boolean b) {
        unavailableIf(b);
    }

    public boolean check(String key) {
        return false;
    }

    public boolean check(int groupID) {
        return false;
    }

    public boolean isValidIP(String ipAddress) {
        return false;
    }

    public Boolean isValidIPInAppSetting(String ipAddress) {
        return null;
    }

    public boolean isTimerEnabled() {
        return false;
    }

    public boolean isFlashFormCompileErrorsEnabled() {
        return false;
    }

    public boolean isLineDebuggerEnabled() {
        return false;
    }

    public void setLineDebuggerEnabled(boolean enabled) throws ServiceException {
        unavailableIf(enabled);
    }

    /**
     * Unlike the boolean getters, asking for the port throws instead of returning a default,
     * because there is no port to report.
     */
    public int getLineDebuggerPort() throws ServiceException {
        throw new ServiceFactory.ServiceNotAvailableException("Debugging");
    }

    public void setLineDebuggerPort(int port) throws ServiceException {
        throw new ServiceFactory.ServiceNotAvailableException("Debugging");
    }

    public int getMaxDebuggingSessions() {
        return 0;
    }

    /**
     * This throws even for 0, unlike the boolean setters, which accept the off value.
     */
    public void setMaxDebuggingSessions(int sessions) {
        throw new ServiceFactory.ServiceNotAvailableException("Debugging");
    }

    /**
     * Stopping is a no-op, because a line debugger is never running, which matches
     * isLineDebuggerRunning.
     */
    public void stopLineDebugger() {
    }

    public boolean isLineDebuggerRunning() {
        return false;
    }

    /**
     * Starting and restarting always fail because this service has no debugger to run.
     */
    public void startDebugger() throws ServiceException {
        throw new ServiceFactory.ServiceNotAvailableException("Debugging");
    }

    public void restartDebugger() throws ServiceException {
        throw new ServiceFactory.ServiceNotAvailableException("Debugging");
    }

    public Map getLineDebugSettings() {
        return Collections.EMPTY_MAP;
    }

    public Map getRemoteInspectionSettings() {
        return Collections.EMPTY_MAP;
    }

    public boolean getShowAjaxDebug() {
        return false;
    }

    /**
     * Storing the inspection UI does nothing and does not throw.
     */
    public void storeRemoteInspectionUI() throws ServiceException {
    }

    public boolean isPresentinListOfFilesForDebug(String filePath) {
        return false;
    }

    public String getDebugJettyServerIpForFile(String filePath) {
        return null;
    }

    /**
     * Builder sessions are neither stored nor removed, so calling addCFBuilderSession and then
     * removeCFBuilderSession leaves everything unchanged.
     */
    public void addCFBuilderSession(String loginID, CFBuilderSession cfbSession) {
    }

    public void removeCFBuilderSession(String loginID) {
    }

    /**
     * Turning a debugging option on can't be done here; turning it off is what it already is.
     */
    private static void unavailableIf(boolean on) {
        if (on) {
            throw new ServiceFactory.ServiceNotAvailableException("Debugging");
        }
    }
}
