/*
 * Runs the actions of an FTP tag against a server, using Apache Commons Net, and reports each
 * outcome to the page. getConnection either reuses a client stored under the tag's connection name
 * or opens, configures and logs in a new one, then stores it back under that name.
 * createConnection must run before any action method, because they all use the shared mConnection
 * field without a null check. Each action records a result struct through setFtpTagResult, or goes
 * through checkError, which throws when stoponerror is set and otherwise records a failure.
 * Transfers run under an FTPTimer thread that disconnects the client once the tag's timeout has
 * passed.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.DateUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.PrivilegedActionException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.commons.net.io.CopyStreamException;

/**
 *
 * @exclude
 */
public class FtpHandler implements FtpInterface {

	/**
	 * Replaceable through setFtptag; every option, the result variable name and the stoponerror
	 * switch are read from it at the time of each call.
	 */
	private FtpTag ftpTag;
	private PageContext pageContext = null;
	/**
	 * Set only by createConnection; shared by every action method and by the FTPTimer thread,
	 * which disconnects it on timeout.
	 */
	private FTPClientWrapper mConnection;

	
	/**
	 * @exclude
	 */
	public FtpHandler(FtpTag ftptagObj, PageContext pageContextObj) {
		ftpTag = ftptagObj;
		pageContext = pageContextObj;
	}


	/**
	 * @exclude
	 */
	public void createConnection(){
		// The timeouts and passive mode are applied only when connect and login left the client
		// connected; otherwise the failure has already been recorded or thrown.
		mConnection = getConnection();
		if(mConnection.isConnected()){
			setConnectionProperty(mConnection);
		}
	}
	
	
	/**
	 * @exclude
	 */	
	public void closeConnection(){
		try{
        	if (mConnection != null) { close(mConnection); }	
        } catch(IOException se) { checkError(new FtpOperationException("CLOSE", se)); }
	}
	
	
	/**
	 * @exclude
	 */
	public void setConnectionResult(){
		// Records success only when connected; a failed open has already written its own result.
		if(mConnection.isConnected()){
			setFtpTagResult(true,mConnection);
		}
	}
	
	/**
	 * Every setFtpTagResult overload builds a struct with the keys Succeeded, ReturnValue,
	 * ErrorCode and ErrorText and stores it under the tag's result name, replacing any earlier
	 * result. This one uses the server's last reply text for both ReturnValue and ErrorText.
	 */
	private void setFtpTagResult(boolean success, FTPClient conn) {		
		Struct r = new Struct();		
		String ErrorText = conn.getReplyString();
		if (ErrorText == null) ErrorText = "";
		r.put("Succeeded", (success) ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", ErrorText);
		r.put("ErrorCode", new Integer(conn.getReplyCode() ));
		r.put("ErrorText", ErrorText);
		pageContext.setAttribute(ftpTag.getResult(), r);		
	}

	/**
	 * Same as above, but ReturnValue carries a caller-supplied string, such as a working directory
	 * or "True"/"False".
	 */
	private void setFtpTagResult(boolean success, FTPClient conn, String ReturnValue) {		
		Struct r = new Struct();		
		String ErrorText = conn.getReplyString();
		if (ErrorText == null) ErrorText = "";
		r.put("Succeeded", (success) ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", ReturnValue);
		r.put("ErrorCode", new Integer(conn.getReplyCode() ));
		r.put("ErrorText", ErrorText);		
		pageContext.setAttribute(ftpTag.getResult(), r);		
	}	
	
	/**
	 * ReturnValue is a Boolean here, and it can differ from Succeeded.
	 */
	private void setFtpTagResult(boolean success, FTPClient conn, boolean rc) {		
		Struct r = new Struct();		
		String ErrorText = conn.getReplyString();
		if (ErrorText == null) ErrorText = "";
		r.put("Succeeded", (success) ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", new Boolean(rc));
		r.put("ErrorCode", new Integer(conn.getReplyCode() ));
		r.put("ErrorText", ErrorText);
		pageContext.setAttribute(ftpTag.getResult(), r);		
	}

	/**
	 * Used for exceptions, where there is no server reply: ErrorCode is 0 on success and -1 on
	 * failure.
	 */
	private void setFtpTagResult(boolean success, Throwable e) {		
		Struct r = new Struct();
		r.put("Succeeded", (success) ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", (success) ? Boolean.TRUE : Boolean.FALSE);
		r.put("ErrorCode", (success) ? new Integer(0) : new Integer(-1));
		// Falls back to toString when the message is null or empty, so ErrorText always holds some
		// text.
		if(e.getLocalizedMessage() != null && e.getLocalizedMessage().length() > 0){
			r.put("ErrorText", e.getLocalizedMessage());
		}else{
			r.put("ErrorText", e.toString());
		}
		pageContext.setAttribute(ftpTag.getResult(), r);	
	}

	/**
	 * ReturnValue joins code and text, e.g. code 550 with text "No such file" gives "550 No such
	 * file".
	 */
	private void setFtpTagResult(boolean success, int code, String text) {		
		Struct r = new Struct();
		r.put("Succeeded", (success) ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", Integer.toString(code) + " " +text);
		r.put("ErrorCode", new Integer(code));
		r.put("ErrorText", text);
		pageContext.setAttribute(ftpTag.getResult(), r);	
	}

	
	/**
	 * @exclude
	 */	
	public void checkError(RuntimeException ex) {
		// With stoponerror set, the exception reaches the caller and no result struct is written.
		if(ftpTag.isStoponerror()) {
                    throw ex;
		}
		setFtpTagResult(false, ex);
	}

        /**
         * @exclude
         */
        public void checkError(String action, IOException ex) {
            checkError(new FtpOperationException(action, ex));
        }

	/**
	 * Turns a failed server reply into either a thrown FtpOperationException that names the tag's
	 * action or a recorded failure carrying the reply code and text.
	 */
	private void checkError(int FtpStatusCode, String FtpStatusString) {
		if(ftpTag.isStoponerror()) {
			throw new FtpOperationException(ftpTag.getAction(), FtpStatusString);
		}
		setFtpTagResult(false, FtpStatusCode, FtpStatusString);
	}	
	
	/**
	 * Resolves the client for this request; it may return a client that is not connected when the
	 * failure was recorded rather than thrown.
	 */
	private FTPClientWrapper getConnection() {
		FTPClientWrapper conn = null;
		String mConnectionName = ftpTag.getConnection();
		// An empty connection name is rejected outright, while a null name means an unnamed
		// connection that is opened for this request only.
		if(mConnectionName != null && "".equals(mConnectionName)) {
			throw new FtpInvalidConnectionException(mConnectionName);
		} else if(mConnectionName != null) {
			// findAttribute searches the page scopes, so a client stored by an earlier open can be
			// found and reused here.
			Object o = pageContext.findAttribute(mConnectionName);
			if (o instanceof FTPClient)
				conn = (FTPClientWrapper)o;
			else if(o!=null && !"Open".equalsIgnoreCase(ftpTag.getAction()))
				throw new FtpInvalidConnectionException(mConnectionName);
			
			// A stored client that has lost its connection is dropped from the page and replaced
			// by a new one.
			if(conn != null) {
			    if(!conn.isConnected()) {
					pageContext.removeAttribute(mConnectionName);
					conn = null;
			    }
			}
                        // A new named connection needs server, username and password; without them
                        // the name cannot be used.
                        if(conn == null) {
                            if (ftpTag.getServer()==null || ftpTag.getUsername()==null || ftpTag.getPassword()==null) {
                                throw new FtpInvalidConnectionException(mConnectionName);
                            }
                        }
		}
		

		// A new client is created for an unnamed connection, for a named one not yet stored, or
		// for one that was dropped above.
		if(conn == null) {
			conn = new FTPClientWrapper(ftpTag.getSystemType());
			if (ftpTag.getProxyserver() != null) {
				// host[:port] of an HTTP proxy (port 80 by default), as for SFTP
				String[] proxy = ftpTag.getProxyserver().split(":");
				// Example: "host:3128" uses port 3128, while "host" alone uses port 80.
				conn.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy[0], proxy.length > 1 ? Integer.parseInt(proxy[1]) : 80)));
			}
			// Debug mode echoes commands and replies to standard output through
			// PrintCommandListener, with the password masked.
			if (ftpTag.isDebug()) {
				conn.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
			}

			IOException lastException = null;
			try {
				// The default timeout is set before connect, so it also bounds the connect itself.
				conn.setDefaultTimeout((int)ftpTag.getTimeout());
				conn.connect(ftpTag.getServer(), ftpTag.getPort());
				int reply = conn.getReplyCode();
				String replystring = conn.getReplyString();

				// A negative greeting closes the socket and is either thrown or recorded with the
				// server's code and text.
				if(!FTPReply.isPositiveCompletion(reply)) {
					conn.disconnect();
					if(ftpTag.isStoponerror()) {
						throw new FtpConnectionException(new Exception(replystring));
					}
					setFtpTagResult(false, reply, replystring); 
				}
			}catch(IOException e) {
				// A connect failure skips login, because the login block runs only while
				// lastException is null.
				lastException = e;
				if(conn.isConnected()) {
					try {
						conn.disconnect();
					} catch(IOException f) {
					}
				}
				FtpConnectionException fe = new FtpConnectionException(lastException);
				checkError(fe);
			}
			
			// Makes up to retrycount login attempts and stops at the first success; a retry count
			// of 0 makes no attempt at all.
			if(lastException == null) { // try to login only if the connection was successful
                                try {
                                    for (int retries = ftpTag.getRetrycount(); retries-- > 0; ) {
                                        if(!conn.login(ftpTag.getUsername(), ftpTag.getPassword())) {
                                            String tempReplyStr = conn.getReplyString();
                                            int tempReplyCode = conn.getReplyCode();
                                            conn.logout();
                                            if(ftpTag.isStoponerror()) {
                                                throw new FtpConnectionException(new Exception(tempReplyStr));
                                            }
                                            // Each failed attempt is recorded with the server's
                                            // code and text, after logout and before disconnect,
                                            // so the last failure is the one that stays on the
                                            // page.
                                            setFtpTagResult(false, tempReplyCode, tempReplyStr); 
                                            try {
                                                conn.disconnect();
                                            } catch(IOException f) {
                                            }                                  
                                        } else {
                                            break ;
                                        }
                                    } //end for retry loop
                                } catch(Exception e) {
                                    if(conn.isConnected()) {
                                        try {
                                            conn.disconnect();
                                        } catch(IOException f) {
                                        }
                                    }

                                    // Any exception during login, including the one thrown just
                                    // above, ends with the client disconnected before the error is
                                    // rethrown or recorded.
                                    if(ftpTag.isStoponerror()) {
                                        throw new FtpConnectionException(e);
                                    }
                                    setFtpTagResult(false, e);
                                }
			}
		}

		
		// The client is stored under its name even when it failed to connect; a later lookup drops
		// it because it is not connected.
		if(mConnectionName != null && conn != null) {
			pageContext.setAttribute(mConnectionName, conn);
		}

		return conn;
	} 

	
	
	/**
	 * Uses the tag's timeout for both the data connection and the control socket; a socket error
	 * here is thrown whatever stoponerror says.
	 */
	private void setConnectionProperty(FTPClient conn){
		conn.setDataTimeout((int) ftpTag.getTimeout());
		try {
			conn.setSoTimeout((int)ftpTag.getTimeout());
		} catch (SocketException e) {
			throw new FtpConnectionException(e);
		}
		int mode  = conn.getDataConnectionMode();
		// The mode changes only when the passive attribute was given explicitly and differs from
		// the client's current mode.
		if(isPassiveSet()) {
            if(ftpTag.getPassive()  && (mode != FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE)) {
                conn.enterLocalPassiveMode();
            }
            if(!ftpTag.getPassive() && (mode != FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE)) {
                conn.enterLocalActiveMode();
            }
		}
	}
	

	/**
	 * Closes the session and removes the named client from the page, so the next named request has
	 * to open a new connection.
	 */
	private boolean close(FTPClient conn) throws IOException {
		if(conn.isConnected()) {
			// QUIT asks the server to end the session; disconnect then closes the socket.
			conn.quit();
			conn.disconnect();
		}
		if(ftpTag.getConnection() != null) {	
			pageContext.removeAttribute(ftpTag.getConnection());
		}
		setFtpTagResult(true, conn);
		return true;
	}
	
	/**
	 * @exclude
	 */	
	public boolean changeDir(String Directory) throws IOException {
		// changeDir, createDir, removeDir, site, rename and remove share one pattern: the boolean
		// from the library picks a success result or checkError with the server's last reply.
		boolean rc = mConnection.changeWorkingDirectory(Directory);
		if (rc) {
		    setFtpTagResult(true, mConnection);
		} else {
		    checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}
		return rc;		
	}	
	
	
	/**
	 * @exclude
	 */	
	public boolean createDir(String Directory) throws IOException{
		boolean rc = mConnection.makeDirectory(Directory);
		if (rc) {
		    setFtpTagResult(true, mConnection);
		} else {
		    checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}
		return rc;
	}

	
	/**
	 * @exclude
	 */	
	public boolean listDir(String Directory, String Name) throws IOException{
		// Lists the directory, stores the entries as a query under Name, and then judges success
		// by the reply code of the listing.
		boolean rc = false;
		FtpTagTable results = new FtpTagTable();		
		FTPFile [] files = listFiles(Directory);
		Vector FilesVec = new Vector();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Drops null entries and the "." and ".." entries that some servers include.
				if(files[i] != null && files[i].getName().compareTo(".")!=0 && files[i].getName().compareTo("..")!=0) {
					FilesVec.add(files[i]);
				}
			}				
			// The path and URL columns are built from the tag's directory attribute, not from the
			// Directory argument.
			results.populate(FilesVec, ftpTag.getDirectory(), ftpTag.getUsername(), ftpTag.getPassword(), mConnection.getRemoteAddress().getHostName(),  ftpTag.getPort()); 
	            pageContext.setAttribute(Name, results);
	            // The listing can parse and still end in a negative reply, so the final reply code
	            // is checked after the query has been stored.
	            int tempReplyCode = mConnection.getReplyCode();
	            if (!FTPReply.isPositiveCompletion(tempReplyCode)) {
	                checkError(tempReplyCode, mConnection.getReplyString());
	            } else {
			setFtpTagResult(true, mConnection);
	            }
        } else {
		    checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}
		return rc;
	}
	
	
	/**
	 * @exclude
	 */	
	public boolean removeDir(String Directory) throws IOException{
		boolean rc = mConnection.removeDirectory(Directory);
		if (rc) {
		    setFtpTagResult(true, mConnection);
		} else {
		    checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}
		return rc;
	}

	
	
	/**
	 * @exclude
	 */	
	public boolean site(String param) throws IOException{
		boolean rc = mConnection.sendSiteCommand(param);
		if (rc) {
			setFtpTagResult(true, mConnection);
		} else {
		    	checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}
		return rc;
	}


	/**
	 * @exclude
	 */	
	public boolean quote(String param) throws IOException{
		// Sends a raw command and reports success only for a 2xx completion reply.
		boolean rc = false;
		int tempCommand = -1;
		try{
			tempCommand = Integer.parseInt(param);
		}catch (NumberFormatException nfe){
			tempCommand = -1;
		}
		int tempReplyCode;
		// Text that parses as an integer goes to the int overload, which Commons Net treats as a
		// command constant; "-1" parses to the sentinel, so it is sent as text.
		if (tempCommand != -1){
			tempReplyCode  = mConnection.sendCommand(tempCommand);
		} else{
			tempReplyCode  = mConnection.sendCommand(param);
		}
		if(FTPReply.isPositiveCompletion(tempReplyCode)){
			setFtpTagResult(true, mConnection);
			rc = true;
		} else {
			checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}		
		return rc;
	}	

	
	/**
	 * @exclude
	 */	
	public boolean acct(String param) throws IOException{
		boolean rc = false;
		// acct and allo use the numeric reply code rather than a boolean, so any reply outside 2xx
		// counts as a failure.
		int tempReplyCode = mConnection.acct(param);
		if(FTPReply.isPositiveCompletion(tempReplyCode)){
			setFtpTagResult(true, mConnection);
			rc = true;
		}else{
			checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}

		return rc;		
	}
	

	/**
	 * @exclude
	 */	
	public boolean allo(int param) throws IOException{
		boolean rc = false;
		int tempReplyCode = mConnection.allo(param);
		if(FTPReply.isPositiveCompletion(tempReplyCode)){
			setFtpTagResult(true, mConnection);
			rc = true;
		}else{
			checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}
		return rc;		
	}
	

	/**
         * @exclude
         */
	public void setBufferSize(int param) throws IOException {
		// Negative sizes are ignored, and nothing happens before a connection exists.
		if( param > -1 && mConnection != null && mConnection.isConnected() )
			mConnection.setBufferSize(param);
	}	
	
		
	/**
	 * @exclude
	 */	
	
	public boolean getFile() throws IOException { 
         
                // The timer disconnects mConnection once the timeout has passed, which aborts a
                // stalled transfer with an exception handled below.
                FTPTimer timer = new FTPTimer((int)ftpTag.getTimeout());
		File f = VFSFileFactory.getFileObject(Utils.getFileFullPath(ftpTag.getLocalfile(), pageContext));
		// Error code 18 is this method's own code for a local file that already exists; nothing is
		// sent to the server.
		if (f.exists() && ftpTag.isFailifexists()) {
		    checkError(18, RB.getString(FtpTag.class,
			    "FtpTag.LocalfileExists", ftpTag.getLocalfile() ));
				return false;
		} else {
			final OutputStream out = VFSFileFactory.getOutputStream(f);
			timer.start();
			boolean rc = true;
			try {
				mConnection.setFileType(getFileType(f));
				// Under a security manager, the retrieval runs inside doPrivileged, so the socket
				// and file access are checked against this code's permissions rather than the
				// caller's.
				if (System.getSecurityManager() == null) {
					rc = mConnection.retrieveFile(FtpTag.adjustCharset(ftpTag.getRemotefile()), out);
				} else {
				try {						
					rc = ((Boolean) java.security.AccessController.doPrivileged(
						   new java.security.PrivilegedExceptionAction<Object>() {
							   public Object run() throws IOException {
									return new Boolean(mConnection.retrieveFile(FtpTag.adjustCharset(ftpTag.getRemotefile()), out));
								}
							})).booleanValue();									
					} catch (PrivilegedActionException pae) {
		        			throw (IOException)pae.getException();
				    	}
				}
				
				// The stream is closed before the modification time is set, so the write cannot
				// overwrite the new timestamp.
				out.close();
				timer.killthread();
				if (rc) {
					try{
						String lmdReply = mConnection.getModificationTime(FtpTag.adjustCharset(ftpTag.getRemotefile()));
						if (lmdReply != null) {
							// Expects a reply of the form code, space, 14-digit yyyyMMddHHmmss
							// stamp; the stamp is read as UTC and converted to local time before
							// it is set on the local file.
							if ((lmdReply.split(" ")).length==2) {
								String lmd = lmdReply.split(" ")[1];
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
								Date dt = sdf.parse ( lmd );				
								if (dt != null) {
									FileUtils.setLastModified(f.getCanonicalPath(), DateUtils.convertDate("utc2local",dt));					
								}
							}
						}
					}
					catch (ParseException e1) {
						//mConnection successfully retrieved file. Exception is thrown because of parsing error in Date. 
					}
					setFtpTagResult(true, mConnection);					
				} else {
					// A failed retrieval deletes the partial local file before reporting the
					// server's reply.
					f.delete();
					checkError(mConnection.getReplyCode(), mConnection.getReplyString());
				}
			} 
			catch (FTPConnectionClosedException e1) {
				// A closed connection, such as one cut by the timer, is reported as a timeout for
				// this action.
				return checkErrorTimeOut(rc, ftpTag.getAction());
			} 
			catch (NullPointerException e1) {
				return checkErrorTimeOut(rc, ftpTag.getAction());
			} 
			catch (IOException io) { 
				// A stream copy error is reported through its inner IOException when it has one;
				// the exception is still rethrown afterwards.
				if(io instanceof CopyStreamException) {
					if(((CopyStreamException)io).getIOException()!=null)
						checkError(ftpTag.getAction(), ((CopyStreamException)io).getIOException());
						checkError(ftpTag.getAction(), io);
				}
				if (io instanceof SocketTimeoutException) {
					checkErrorTimeOut(rc, ftpTag.getAction());
				}
				throw io;
			}
			finally {
				timer.killthread();
				try{
					out.close();
				} catch (IOException e) {
				}
			}
		return rc;
		}		
	}
	
	
	/**
	 * Throws a timeout exception when stoponerror is set; otherwise it records the timeout and
	 * returns rc unchanged for the caller to pass on.
	 */
	private boolean checkErrorTimeOut(boolean rc, String operation) {
		if(ftpTag.isStoponerror()) {
			throw new FtpOperationTimeoutException(operation);
		}
		setFtpTagResult(false, new FtpOperationTimeoutException(operation) ); 
		return rc;
	}
	 
	/**
	 * @exclude
	 */	
	public boolean putFile() throws IOException {
                // Mirrors getFile for uploads: the timer, the file type chosen by extension, and a
                // doPrivileged store when a security manager is present.
                FTPTimer timer = new FTPTimer((int)ftpTag.getTimeout());
		boolean rc = false; 
	    File f = VFSFileFactory.getFileObject(Utils.getFileFullPath(ftpTag.getLocalfile(), pageContext));
		final InputStream in = VFSFileFactory.getInputStream(f);
		timer.start();
		try{
			mConnection.setFileType(getFileType(f));
			if (System.getSecurityManager() == null) {	
				rc = mConnection.storeFile(FtpTag.adjustCharset(ftpTag.getRemotefile()), in);
			} else {
				try {
					Object obj;
					obj = java.security.AccessController.doPrivileged
						(new java.security.PrivilegedExceptionAction() {
							public Object run() throws IOException {
								return new Boolean(mConnection.storeFile(FtpTag.adjustCharset(ftpTag.getRemotefile()), in));
 							}
				    	});
					rc = ((Boolean) obj).booleanValue();
				} catch (PrivilegedActionException pae) {
					throw (IOException)pae.getException();
				}
			}
			timer.killthread();
			if (rc) {
			    setFtpTagResult(true, mConnection);
			} else {
			    checkError(mConnection.getReplyCode(), mConnection.getReplyString());
			}
		} 
		catch (FTPConnectionClosedException e1) {
			// Closed connections, stream copy errors and null pointers during the upload are all
			// reported as a timeout of the tag's action.
			return checkErrorTimeOut(rc, ftpTag.getAction());
		} 
		catch (CopyStreamException e1) {
			return checkErrorTimeOut(rc, ftpTag.getAction());
		} 
		catch (NullPointerException e1) {
			return checkErrorTimeOut(rc, ftpTag.getAction());
		} 
		catch (IOException io) {
			// A socket timeout becomes a thrown timeout exception whatever stoponerror says; any
			// other I/O error is rethrown as it is.
			if (io instanceof CopyStreamException || io instanceof SocketTimeoutException) {
					throw new FtpOperationTimeoutException(ftpTag.getAction());
				} else {
					throw io;
			  	}
		}

		finally {	
			timer.killthread();	
			try{
				in.close();
			} catch (IOException e) { }
		}
		return rc;
	}


	/**
	 * @exclude
	 */	
	public boolean rename(String ExistingName, String NewName) throws IOException {
		boolean rc = mConnection.rename(ExistingName, NewName);
		if (rc) {
		    	setFtpTagResult(true, mConnection);
		} else {
		    	checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}
		return rc;
	}

	
	/**
	 * @exclude
	 */	
	public boolean remove(String item) throws IOException {
		boolean rc = mConnection.deleteFile(item);
		if (rc) {
                    setFtpTagResult(true, mConnection);
		} else {
                    checkError(mConnection.getReplyCode(), mConnection.getReplyString());
		}
		return rc;
	}

	/**
	 * @exclude
	 */	
	public boolean getCurrentDir() throws IOException {
		// Always reports success, with the working directory as the ReturnValue.
		setFtpTagResult(true, mConnection, mConnection.printWorkingDirectory());
		return true;
	}
	
	
	/**
	 * @exclude
	 */	
	public boolean getCurrentURL() throws IOException {
		boolean rc = true;
		StringBuffer buf = new StringBuffer("ftp://");
		buf.append (mConnection.getRemoteAddress().getHostName());
		String dir = mConnection.printWorkingDirectory();
		if (!dir.startsWith("/")) { buf.append("/"); }
		buf.append(dir);
		setFtpTagResult(true, mConnection, buf.toString()); 
		return rc;
	}

	/**
	 * @exclude
	 */	
	public boolean existsDir(String Directory) throws IOException {
		// Tests for a directory by changing into it, which on success moves the session's working
		// directory.
		String currentDir = mConnection.printWorkingDirectory();
		boolean rc = mConnection.changeWorkingDirectory(Directory);
		// Restores the saved directory so the check leaves the session where it was.
		mConnection.changeWorkingDirectory(currentDir); // go back to the current dir
		setFtpTagResult(rc, mConnection, rc); 
		return rc;
	}
	
	/**
	 * @exclude
	 */	
	public boolean existsFile(String RemoteFile) throws IOException {
		// Succeeded is always true here; whether the file exists is given only by the ReturnValue
		// string "True" or "False".
		boolean rc = true;
		String ReturnValue = "False";
		FTPFile [] files = listFiles(RemoteFile);
                if(files != null && files.length != 0) {
                    ReturnValue = "True";
	        }
		setFtpTagResult(rc, mConnection, ReturnValue) ; 
		return rc;
	}
	
	/**
	 * Lists with the tag's parser key. When parser setup fails and no key was given, a server
	 * whose system name contains WIN32 is listed again with the Unix entry parser.
	 */
	private FTPFile[] listFiles(final String RemoteFile) throws IOException {
		FTPFile [] files = null;
		if (System.getSecurityManager() == null) {
			try {
				files = mConnection.listFiles(ftpTag.getSystemType(), RemoteFile);
			} catch (ParserInitializationException e) {
		            String systemType;
		        	// With a key given, or no system name from the server, the parser error
		        	// propagates to the caller.
		        	if (isParserKeyGiven() || (systemType = mConnection.getSystemName()) == null) {
		        			throw e;
					}

					// Any other system name leaves files null, which callers take as a failed or
					// empty listing.
					if(systemType.toUpperCase().indexOf("WIN32")!=-1) {
						files = mConnection.listFiles("org.apache.commons.net.ftp.parser.UnixFTPEntryParser", RemoteFile);
					}
			}
                }
		else {
			try {
					files = (org.apache.commons.net.ftp.FTPFile[]) (java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction<Object>() {
							public Object run() throws IOException {
								try {
									return mConnection.listFiles(ftpTag.getSystemType(), RemoteFile);
							} catch (ParserInitializationException e) {
									String systemType;
									if (isParserKeyGiven() || (systemType = mConnection.getSystemName()) == null ) {
										throw e;
									}
	
									if(systemType.toUpperCase().indexOf("WIN32")!=-1) {
										return mConnection.listFiles("org.apache.commons.net.ftp.parser.UnixFTPEntryParser", RemoteFile);
									} 
									else { return null; }
							}
						}
					})
				);
			} catch (PrivilegedActionException pae) {
					throw (IOException)pae.getException();
            	}
		}
		return files;
	}
    
	/**
	 * True when either the tag or the client carries a system type, which blocks the automatic
	 * fallback to the Unix parser.
	 */
	private boolean isParserKeyGiven() {
		if (ftpTag.getSystemType() == null && mConnection.getsystemType() == null) {
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * @exclude
	 */	
	public void setFtptag(FtpTag tag){
		ftpTag = tag;
	}
        
	/**
	 * @exclude
	 */	
	public boolean isPassive(){
		if (ftpTag != null){
			return ftpTag.getPassive();
		}
		return false;
	}


	/**
	 * @exclude
	 */	
	public boolean isPassiveSet(){
		if (ftpTag != null){
			return ftpTag.isPassiveSet();
		}
		return false;
	}
	

	
	/**
	 * In "auto" mode the file's extension is looked up in the tag's ASCII extension list, e.g.
	 * with list "txt;htm", "a.txt" goes as ASCII and "a.zip" as binary. An unrecognised mode falls
	 * back to ASCII.
	 */
	private int getFileType(File file) {
		String mTransfermode = ftpTag.getTransfermode();
		String mAsciiExtensionList = ftpTag.getAsciiextensionlist();

		if("auto".equalsIgnoreCase(mTransfermode)) {
			if(mAsciiExtensionList.indexOf(getFileExtension(file)) == -1)
				return FTPClient.BINARY_FILE_TYPE;
			else
				return FTPClient.ASCII_FILE_TYPE;
		} else if("binary".equalsIgnoreCase(mTransfermode)) {
			return FTPClient.BINARY_FILE_TYPE;
		} else if("ascii".equalsIgnoreCase(mTransfermode)) {
			return FTPClient.ASCII_FILE_TYPE;
		}

		return FTPClient.ASCII_FILE_TYPE;
	}

	/**
	 * Returns the text after the last dot, e.g. "a.tar.gz" gives "gz"; a name with no dot gives
	 * "".
	 */
	private String getFileExtension(File file) {
		String filename = file.getName();
		int index = filename.lastIndexOf(".");
		if(index == -1)
			return "";
		else
			return filename.substring(index + 1);
	}

	
	/**
	 *
	 * @exclude
	 */
	public class FtpOperationException extends ApplicationException {
		/**
		 * Public fields that hold the failing action and its cause text, next to the base
		 * exception.
		 */
		public String Action, Cause;

		FtpOperationException(String action, String cause) {
			Action = action;
			Cause = cause;
		}

		FtpOperationException(String action, Throwable ex) {
			super(ex);
			Action = action;
			Cause = ex.getLocalizedMessage();
		}

	}

	/**
	 *
	 * @exclude
	 */
	public class FtpOperationTimeoutException extends ApplicationException {
		public String Action, Cause;

		FtpOperationTimeoutException(String action) {
			Action = action;
		}
	}
	
	/**
	 *
	 * @exclude
	 */
	public class FtpConnectionException extends ApplicationException {
		public String Cause;

		FtpConnectionException(Throwable ex) {
			super(ex);
			Cause = ex.getLocalizedMessage();
		}

	}

	/**
	 *
	 * @exclude
	 */
	public class FtpInvalidConnectionException extends ApplicationException {
		/**
		 * The name is wrapped in single quotes, e.g. conn1 becomes "'conn1'".
		 */
		public String ConnectionName = null;

		FtpInvalidConnectionException(String conn) {
			ConnectionName = "'" + conn + "'";
		}
	}	

	/**
	 * Watchdog thread that wakes every m_rate milliseconds, adds that amount to m_elapsed, and
	 * disconnects the shared client once m_elapsed exceeds m_length.
	 */
	class FTPTimer extends Thread{
		//---------------------------------------------------------------
		// LOCAL DATA MEMBERS
		//---------------------------------------------------------------
		// current rate in mill-secs
		protected int m_rate = 100;
		// total time
		private int m_length;
		// 'elapsed' time
		private int m_elapsed;
		
		// cleared to let the timer thread exit
		private boolean runThread = true;



		//---------------------------------------------------------------
		// FUNCTION: Constructor
		//---------------------------------------------------------------
        public FTPTimer(int length)
        {
			super();
			m_length = length;			
		}

		//---------------------------------------------------------------
		// FUNCTION: Reset
		//---------------------------------------------------------------
		public synchronized void reset()
		{
			m_elapsed = 0;
		}

		//---------------------------------------------------------------
		// FUNCTION: Run
		//---------------------------------------------------------------
		public void run()
		{
			// An interrupt skips the tick, so the elapsed time counts only full sleeps.
			while (runThread)
			{
				try
				{
					Thread.sleep(m_rate);
				}
				catch (InterruptedException ioe)
				{
					continue;
				}
				synchronized (this)
				{
					// With a length of 1000, the limit is crossed on the eleventh tick, at 1100,
					// so the disconnect comes about 1.1 seconds after start.
					m_elapsed += m_rate;
					if (m_elapsed > m_length)
						// if we've gone over the limit, then
						// cancel the timer
						timeout();
				}
			}
		}

        //---------------------------------------------------------------
		// FUNCTION: timeout
		//---------------------------------------------------------------
		public void timeout()
		{
			// Disconnecting makes the transfer blocked on this client fail, and the thread then
			// stops; any error from disconnect is ignored.
			try {
				mConnection.disconnect();
				killthread();
			}
			catch ( Exception e ) {
			}
		}
		
		/**
		 * Only clears the flag, so the loop ends after its current sleep, within one tick.
		 */
		public void killthread(){
			runThread = false;
		}
	}
	

	/**
	 * Writes every command and reply to the given writer and flushes after each one, so the trace
	 * keeps in step with the session.
	 */
	class PrintCommandListener implements ProtocolCommandListener {
		private PrintWriter __writer;

		public PrintCommandListener(PrintWriter writer) {
		   __writer = writer;
		}

		/**
		 * The PASS command is printed with a fixed mask instead of its message.
		 */
		public void protocolCommandSent(ProtocolCommandEvent event) {
			// keep the password out of the debug output
			if ("PASS".equalsIgnoreCase(event.getCommand())) {
				__writer.print("PASS *******\r\n");
			} else {
				__writer.print(event.getMessage());
			}
			__writer.flush();
		}

		public void protocolReplyReceived(ProtocolCommandEvent event) {
			__writer.print(event.getMessage());
			__writer.flush();
		}
	}
	
	/**
	 * Query result for a directory listing, with eight columns whose names and count come from
	 * FtpTagTableMetaData.
	 */
	class FtpTagTable extends QueryTable {
		
		public void populate(Vector files, String workingDir, String username, String password, String server, int port)
        {
            // The metadata is set before the null check, so even an empty result keeps its column
            // names.
            meta = new FtpTagTableMetaData();
            col_count = meta.getColumnCount();		
            col_names = meta.getColumnLabels();
			if (files == null) {
				row_count = 0;
				return;
			}
			// A trailing slash is added so that names can be appended, e.g. "/pub" and "a.txt"
			// give "/pub/a.txt".
			if (!workingDir.endsWith("/")) {
				workingDir = workingDir+"/";
			} 

                for (int i = 0; i < files.size(); i++) {

                    Object[] col_data = new Object[col_count];
                    FTPFile file = (FTPFile) files.get(i);
		    String encfilename = null;
                    // Re-decode the name from ISO-8859-1 bytes using the platform encoding
                    try {
                            // The library's name string is turned back into bytes as ISO-8859-1
                            // and decoded with the JVM's file.encoding; if that fails, the name is
                            // used as it came.
                            encfilename = new String(file.getName().getBytes("ISO-8859-1"), System.getProperty("file.encoding"));
                    }catch(Exception e){
                            encfilename = file.getName();
                    }
                    col_data[0] = encfilename;
                    col_data[1] = workingDir + encfilename;
                    col_data[2] = "ftp://" + server + workingDir + encfilename;
                    col_data[3] = new Long(file.getSize());
                    // A missing or unreadable timestamp gives a date at epoch 0 rather than a null
                    // cell.
                    if ( file.getTimestamp() != null )
                    {
                                try {
                                   col_data[4] = file.getTimestamp().getTime();
                                }
                                catch (Exception iae) {
                                   col_data[4] = new java.sql.Date(0);
                                }
                    }
                    else {
                                col_data[4] = new java.sql.Date(0);
                    }
                    col_data[5] = "";
                    // The directory flag is the text "YES" or "NO", not a boolean.
                    col_data[6] = file.isDirectory()? "YES":"NO";
                    col_data[7] = "not currently supported";

                    addRow(col_data);
                }
        }
	}
	
}
