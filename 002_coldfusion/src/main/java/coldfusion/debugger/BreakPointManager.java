/*
 * Places JDI breakpoints in the debugged VM for lines of CFML templates by mapping each template
 * to its compiled class name. If that class is not loaded yet, the line is recorded in the
 * breakpoints map, and setBreakpointsOnClassPrepare applies it once the class prepares.
 * currCFClasses remembers which ClassType to use when several loaded classes share a name.
 * Separate from per-line breakpoints, it also manages a single non-suspending breakpoint in the
 * dummy request handler and one exception request on the debugger's exception wrapper class.
 */
package coldfusion.debugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ExceptionRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BreakPointManager {
	
	CFJVMDebugManager debugManager = null;
	/**
	 * Maps a class name to an Object[2]: index 0 is the CFML path and index 1 is an ArrayList of
	 * Integer line numbers. Code that reads or changes that list synchronizes on it.
	 */
	private HashMap breakpoints = new HashMap();
	public static final String DUMMY_DEBUG_HANDLER = "coldfusion.debug.DummyDeubgRequestHandler";
	/**
	 * Maps a class name to the ClassType chosen for it. Entries are added when exactly one class
	 * with that name is loaded or when a class prepares.
	 */
	private HashMap currCFClasses = new HashMap();
	private BreakpointRequest dummyBPRequest = null;
	private static final int DUMMY_BP_LINE_NUMBER = 30;
	/**
	 * Shared by every call that sorts a class's line locations before choosing one.
	 */
	private static LineLocationComparator locationComparator = new LineLocationComparator();
	private ExceptionRequest exceptionBPRequest = null;
	
	/**
	 * The exception breakpoint is set only when the manager asks for it. Failures are only logged,
	 * so construction never throws.
	 */
	public BreakPointManager(CFJVMDebugManager mgr)
	{
		debugManager = mgr;
		try{
			if(debugManager.isBreakOnException())
				setBreakpointOnException(); 
		}catch(Throwable t){
			CFDebuggerLogger.log(t);
		}
	}
	
	/**
	 * Returns 1 when the breakpoint is live or already set for this session, and -1 when the class
	 * is not loaded and the line is left pending. Returns 0 when setting failed; in that case an
	 * exception event is sent and the line is still kept as pending. Throws if the session is
	 * unknown or another session already owns the line.
	 */
	public int setBreakPoint(String sessionId, String cfmlPath, int lineNum) throws Throwable {
		
		ClientDebugSession session = debugManager.getDebugSession(sessionId);
		if (session == null){
			CFDebuggerExceptions.throwDebugSessionNotFound(sessionId);
		}

		// Remote sessions are canonicalized the same way in removeBreakpoint, so that the stored
		// key and the key used for removal match.
		if(session.isRemoteSession())
			cfmlPath = getCanonicalPathOfTemplate(cfmlPath);
		
		if(session.isBreakpointSet(cfmlPath, lineNum))
			return 1;
		
		// The caller's own id is excluded, so only a different session holding the same path and
		// line blocks this call.
		String bpOwningSession = getClientSessionForBreakpoint(cfmlPath, lineNum, session.getSessionId());
		if(bpOwningSession != null)
			CFDebuggerExceptions.throwBreakpointSetByAnotherSessionException(cfmlPath, lineNum);

		int ret = 0;
		try {
			ret = setBreakPoint(cfmlPath, lineNum, true);
		} catch (Throwable e) {
			Exception bpe = CFDebuggerExceptions.createUnresolvedBreakpointLocationException(cfmlPath, lineNum, -1);
			session.createExceptionEvent(bpe);
			session.addPendingBreakpoint(cfmlPath, lineNum);
			// Recording the failed line under its class name lets setBreakpointsOnClassPrepare try
			// it again when that class prepares.
			String className = CFDebuggerUtils.getClassName(new File(cfmlPath));
			saveBreakpointInfo(className, cfmlPath, lineNum);
			ret = 0;
		}
		if (ret == 1) {
			session.addBreakpoint(cfmlPath, lineNum);
			session.sendBreakpointSetEvent(cfmlPath, lineNum,-1);
		}
		else if(ret == -1){
			session.addPendingBreakpoint(cfmlPath, lineNum);
		}
		
		return ret;
	}
	
	/**
	 * The path is stored only when a class gets its first entry. Later calls for the same class
	 * add line numbers and keep the first path.
	 */
	private void saveBreakpointInfo(String classFileName, String cfmlPath, int lineNum)
	{

		Object info = breakpoints.get(classFileName);		

		//There is no breakpoint set for the class containing the line, so create a new entry.
		if(info == null)
		{
			Object[] infoArray = new Object[2];
			infoArray[0] = cfmlPath;
			infoArray[1] = new ArrayList();
			info = infoArray;			
			breakpoints.put(classFileName, info);
		}
		
		Object[] bpInfo = (Object[])info;

		ArrayList lineNums = (ArrayList)bpInfo[1];
		/*
		 * There is a chance that we have same breakpoint coming in here. As all the breakpoints set on a line are return 
		 * in by breakpointRequests() function of eventRequestManager, if we put a breakpoint in the middle of
		 * a loop, it matches each breakpoint in the iteration and returns the same breakpoint for all.
		 * As it is just for book keeping, below check ensures that there are no duplicates in the list.
		 */
		Integer lineNumObj = new Integer(lineNum);
		synchronized(lineNums)
		{
			if(lineNums.indexOf(lineNumObj) == -1 )
				lineNums.add(lineNumObj);
		}
	}
	
	/**
	 * For a nested class name such as "A$B", breakpoints are looked up under "A". The subclass
	 * flag is passed as checkBPExists, so breakpoints already present are checked only for nested
	 * classes. For every recorded line, the owning session is found. A line with no owning session
	 * is dropped from the list, and a line that fails is marked failed on its session while the
	 * loop goes on.
	 */
	public void setBreakpointsOnClassPrepare(String className, ClassType cfmClass)
	{
		int index = -1;
		String mainClassName = className;
		boolean isSubClass = false;
 
		/*
		 * To make a distinction between the CF template class and intermediate classes
		*/
		if((index = className.indexOf('$')) != -1)
		{
			mainClassName = className.substring(0, index);
			isSubClass = true;
		}

		Object[] bpInfo = getBreakpointsInfo(mainClassName);		
		if(bpInfo == null)
			return;
		
		// The class is cached only when some breakpoint is recorded for its main name.
		currCFClasses.put(className, cfmClass);
		
		String cfmlPath = null;
		int lineNum = -1;
		ClientDebugSession session = null;
		
		cfmlPath = bpInfo[0].toString();

		ArrayList lineNums = (ArrayList)bpInfo[1];
		ArrayList bpsToBeRemoved = new ArrayList();
		synchronized(bpInfo[1])
		{
			Iterator it = lineNums.iterator(); 
			while(it.hasNext()){
				Integer intLineNum = null;
				try {
					intLineNum = (Integer)it.next();
					lineNum = intLineNum.intValue();
					session = debugManager.getClientSession(cfmlPath, lineNum, null, true);
					if(session == null)
					{
						bpsToBeRemoved.add(intLineNum);
						continue;
					}
					
					int ret = setJavaBreakPoint(mainClassName, cfmlPath, lineNum, true, isSubClass);			    	
				    CFDebuggerLogger.log("Set BP at - "+ cfmlPath + ":" + lineNum + ", returnValue = " +ret);
				    if (ret == 1){
		    			session.addBreakpoint(cfmlPath, lineNum);
		    			session.onBPSuccessfullySet(cfmlPath, lineNum);
		    			session.sendBreakpointSetEvent(cfmlPath, lineNum,-1);	    			
				    }
				} catch (Throwable e1) {
					if(session != null){
						session.markFailedBP(cfmlPath, lineNum);
				    	CFDebuggerLogger.log("Set BP Failed at - "+ cfmlPath + ":" + lineNum + ", Reason = " +e1.getMessage());
					}
				}
				
			}
			
			// Removal happens after the loop because removing from lineNums while its iterator is
			// open would throw ConcurrentModificationException.
			Iterator it1 = bpsToBeRemoved.iterator();
			while(it1.hasNext()){
				lineNums.remove(it1.next());
			}
			bpsToBeRemoved.removeAll(bpsToBeRemoved);
		}
	}
	
	private Object[] getBreakpointsInfo(String className)
	{
		Object info = breakpoints.get(className);
		
		if(info == null)
			return null;
		else
			return (Object[])info;
	}
	
	/**
	 * Returns the id of a session other than excludeSession that claims this path and line, or
	 * null when there is none.
	 */
	private String getClientSessionForBreakpoint(String cfmlPath, int lineNum, String excludeSession)
	{
		ClientDebugSession session = debugManager.getClientSession(cfmlPath, lineNum, excludeSession, true);
		
		return session == null ? null : session.getSessionId();
	}	
	
	/**
	 * Throws when no class name can be derived from the template. Otherwise returns 1 or -1 from
	 * setJavaBreakPoint, with the existence check turned on.
	 */
	private int setBreakPoint(String cfmlPath, int lineNum, boolean addToPendingList) throws Throwable
	{
		String className = CFDebuggerUtils.getClassName(new File(cfmlPath));
		
		if(className == null)
		{
			CFDebuggerExceptions.throwCFMLTemplateNotFound(cfmlPath);
		}

		int ret = setJavaBreakPoint(className, cfmlPath, lineNum, addToPendingList, true);//Check here whether the breakpoint is already set
		if(ret == -1)
			return ret;
		
		return ret;
	}	
	
	/**
	 * If the dummy request handler class is not loaded, return false.
	 */
	public boolean setDummpyRequestEndBP() throws Throwable {
		if(dummyBPRequest != null){
			return true;
		}
		try{
			List classes = debugManager.getVm().classesByName(DUMMY_DEBUG_HANDLER);
			if (classes==null || classes.size() == 0){
				return false;
			}
			ClassType theClass = null;
			theClass = (ClassType) classes.get(0);
			List lineLocations = null;
			try {
				lineLocations = theClass.allLineLocations();
			} catch (AbsentInformationException e) {
				CFDebuggerExceptions.throwBreakPointSetFailedException(DUMMY_DEBUG_HANDLER, 1);
			}

			Iterator it = lineLocations.iterator();
			while(it.hasNext()) {
				Location location = (Location)it.next();
				if(location.lineNumber()<DUMMY_BP_LINE_NUMBER) {
					continue;
				}
				dummyBPRequest = debugManager.getVm().eventRequestManager().createBreakpointRequest(location);
				// SUSPEND_NONE reports the event without stopping any thread.
				dummyBPRequest.setSuspendPolicy(EventRequest.SUSPEND_NONE);
				if(dummyBPRequest == null) {
					CFDebuggerExceptions.throwBreakPointSetFailedException(DUMMY_DEBUG_HANDLER, 1);
				}
				dummyBPRequest.enable();
				break;
			}
		}catch(Throwable t){
			CFDebuggerExceptions.throwBreakPointSetFailedException(DUMMY_DEBUG_HANDLER, 1);
		}

		return true;
	}

	/**
	 * Returns -1 and records the line as pending when no class with this name is loaded. Otherwise
	 * returns 1 after placing the breakpoint and recording it. A single loaded class is cached.
	 * With several loaded classes, the cached one is used if present; if not, every class is tried
	 * from last to first. In that case the first error is rethrown only after all of them have
	 * been tried.
	 */
	int setJavaBreakPoint(String className, String cfmlPath, int lineNum, boolean addToPendingList, boolean checkBPExists) throws Throwable
	{
		List classes = debugManager.getVm().classesByName(className);
		if (classes==null || classes.size() == 0){
			saveBreakpointInfo(className, cfmlPath, lineNum);			
			return -1;
		}

		ClassType theClass = null;
		
		/*There can be more than one loaded class with the same name.
		  If there is only one loaded class, we remember it in a HashMap to avoid looping on 
		  all loaded classes again. Otherwise we use the remembered class, or set the bp on all same name classes.
		 */
		if(classes.size() == 1)
		{
			theClass = (ClassType)classes.get(0);
			currCFClasses.put(className, theClass);
		}else
		{
			Object obj = currCFClasses.get(className);
			if(obj != null)
				theClass = (ClassType)obj;
		}

		if (theClass != null){
			setJavaBreakPoint(theClass, cfmlPath, lineNum, addToPendingList, checkBPExists);
		}
		else
		{
            Throwable bpSetException =null;
			ArrayList classesArrayList = new ArrayList(classes);
			//From here we can set break point at many places depending on how the class tree looks.
			
			for (int i = classesArrayList.size()-1; i >= 0; --i) 
			{
				ClassType currClass = (ClassType)classesArrayList.get(i);			
                try
                {
                    setJavaBreakPoint(currClass, cfmlPath, lineNum, addToPendingList, checkBPExists);
                }catch(Throwable th)
                {
                    if(bpSetException == null)
                        bpSetException = th;
                }
		    }

            if(bpSetException != null)
                throw bpSetException;

		}

		//At this location we can be sure that BP is set onto one of the class.
		saveBreakpointInfo(className, cfmlPath, lineNum);
		
	    return 1;
	}	

	
	/**
	 * Searches every breakpoint request in the VM for a matching source path and line number. A
	 * null classType matches a breakpoint in any class. Any error while reading a location makes
	 * the method report false.
	 */
	private boolean isJavaBreakpointSet(String cfmlPath, ClassType classType, int lineNum){
		try {
			List bps = debugManager.getVm().eventRequestManager().breakpointRequests();
			Iterator it = bps.iterator();
			while(it.hasNext()){
				Location loc = ((BreakpointRequest)it.next()).location();
				if(loc.sourcePath().equals(cfmlPath) && loc.lineNumber() == lineNum){
					if(classType==null)
						return true;
					ClassType declaringType = (ClassType)loc.declaringType();
					if(declaringType.equals(classType))
						return true;
				}
			}
		} catch (Throwable e) {
		}
		return false;
	}
	
	/**
	 * Walks up the superclass chain and returns true if any ancestor is named
	 * coldfusion.runtime.CFInterface. The chain ends at a null superclass. classType's own name is
	 * not tested.
	 */
	private boolean isCFInterface(ClassType classType) throws Throwable {
	
		ClassType parentType = classType.superclass();
		if(parentType == null)
			return false;
		if(parentType.name().equals("coldfusion.runtime.CFInterface"))
			return true;
		
		if(isCFInterface(parentType))
			return true;
		
		return false;
	}
	
	/**
	 * Logs each location as "sourceName:line", for diagnosing why a line could not be matched.
	 */
	private void printLineLocations(String cfmlPath, List lineLocations) throws Throwable{
		CFDebuggerLogger.log("Printing line locations of " + cfmlPath + " ....");
		Iterator it = lineLocations.iterator();
		while(it.hasNext()){
			Location loc = (Location)it.next();
			CFDebuggerLogger.log(loc.sourceName()+ ":" +loc.lineNumber());
		}
	}
	
	/**
	 * Either returns true or throws. Within this class, at most one request is created per call:
	 * it goes at the first location on lineNum after sorting, and it suspends only the thread that
	 * hits it. If this class has no such location, each nested type is tried in turn by name. For
	 * a nested type, an invalid-location error counts as a miss, while any other error propagates.
	 * A nested type that is not loaded yields -1 and is recorded as pending under its own name,
	 * and the search moves on.
	 */
	private boolean setJavaBreakPoint(ClassType classType, String cfmlPath, int lineNum, boolean addToPendingList, boolean checkBPExists) throws Throwable {
		
		if(checkBPExists && isJavaBreakpointSet(cfmlPath, classType, lineNum)){
			return true;
		}
				
		if(isCFInterface(classType)) {		
			CFDebuggerExceptions.throwBreakpointInInterfaceException(cfmlPath, lineNum);
		}
		
		List lineLocations = null;

		try {
			// When line information is absent, lineLocations stays null and the search goes
			// straight to the nested types.
			lineLocations = classType.allLineLocations();
		} catch (com.sun.jdi.AbsentInformationException e) {
			//no line numbers for this class
		}
		
		ArrayList bprs = new ArrayList();
		if (lineLocations != null) {
			Object[] locs = lineLocations.toArray();
			// The comparator's order decides which location is chosen when several share the same
			// line.
			Arrays.sort(locs,locationComparator);
			for(int i = 0; i < locs.length;i++){
				Location loc = (Location)locs[i];
				if(loc.lineNumber() == lineNum) {
					BreakpointRequest bpr = debugManager.getVm().eventRequestManager().createBreakpointRequest(loc);
					bpr.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
					if(bpr == null) {
						CFDebuggerExceptions.throwBreakPointSetFailedException(cfmlPath, lineNum);					
					}
					bpr.enable();
					bprs.add(bpr);
					break;
				}
			}
		}
		if(bprs.size() > 0)		
			return true;
		
		//The breakpoint was not set, check if its set in inner classes
		List nestedTypes = classType.nestedTypes();

		boolean bpSet = false;
		Iterator it = nestedTypes.iterator();
		while(it.hasNext()){
			String nestedClassName = ((ReferenceType)it.next()).name();

			int ret = 0;
			try
			{
				ret = setJavaBreakPoint(nestedClassName, cfmlPath, lineNum, false, checkBPExists);
			}catch(CFDebuggerExceptions.InvalidBreakpointLocationException e)
			{
				ret = 0;
			}
			if (ret ==  1){
				bpSet = true;
    			break;
			}			
			
		}
		
		if(!bpSet)
			CFDebuggerExceptions.throwInvalidBreakpointLocationException(cfmlPath, lineNum, -1);
		
		return bpSet;
	}
	
	/**
	 * Throws when the session is unknown. The path is canonicalized for remote sessions, and the
	 * actual removal from the VM is done by the session.
	 */
	public void removeBreakpoint(String sessionId, String cfmlPath, int lineNum) throws Throwable{
		
		ClientDebugSession session = debugManager.getDebugSession(sessionId);
		if(session==null){
			CFDebuggerExceptions.throwDebugSessionNotFound(sessionId);
		}
		
		if(session.isRemoteSession())
			cfmlPath = getCanonicalPathOfTemplate(cfmlPath);
		session.removeBreakpoint(cfmlPath, lineNum,debugManager.getVm());
	}
	
	public void removeallBreakpoints(String sessionId) throws Throwable
	{
		ClientDebugSession session = debugManager.getDebugSession(sessionId);
		if(session==null){
			CFDebuggerExceptions.throwDebugSessionNotFound(sessionId);
		}
		session.removeAllBreakpoints(debugManager.getVm());
	}
	
	/**
	 * Converts backslashes to forward slashes before canonicalizing, so "C:\site\a.cfm" becomes
	 * "C:/site/a.cfm" first. If canonicalization throws, the slash-converted path is returned.
	 */
	private String getCanonicalPathOfTemplate(String path)
	{
		try{
			path = path.replace('\\', '/');
			File cfmlFile = new File(path);
			return cfmlFile.getCanonicalPath();
			
		}
		catch(Throwable t){
			return path;
		}
	}

	/**
	 * Does nothing while the wrapper class is not loaded. Once created, the request reports caught
	 * exceptions only (not uncaught ones), and later calls simply enable it again.
	 */
	public void setBreakpointOnException() throws Throwable{
		List classList = debugManager.getVm().classesByName("coldfusion.debug.DebuggerExceptionWrapper");
		if(classList.size() == 0)
			return;
		
		if(exceptionBPRequest == null){
			exceptionBPRequest = debugManager.getVm().eventRequestManager().createExceptionRequest((ReferenceType)(classList.get(0)), true, false);
			exceptionBPRequest.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		}
		exceptionBPRequest.setEnabled(true);
	}
	
	/**
	 * Only disables the request, so setBreakpointOnException can reuse it.
	 */
	public void removeBreakpointOnException() throws Throwable{
		if(exceptionBPRequest != null)
			exceptionBPRequest.setEnabled(false);
	}
}
