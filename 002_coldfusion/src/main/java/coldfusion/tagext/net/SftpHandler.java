/*
 * Carries out the SFTP side of an FTP-style tag through the JSch library. Each action method runs
 * one remote command on the shared channel in mConnection and writes the outcome as a struct into
 * the page context under the tag's result name. createConnection must run before any action,
 * because every action uses mConnection. getConnection either reuses a live channel stored in the
 * page under the tag's connection name or opens a new session and stores it there. Failures go
 * through the checkError overloads, which either throw, when the tag asks to stop on error, or
 * write a failed result struct.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

public
class SftpHandler implements FtpInterface
{
	private FtpTag ftpTag = null;
	private PageContext pageContext = null;
	private ChannelSftpWrapper mConnection = null;
	/**
	 * Opens every session this handler makes and computes host key fingerprints, both after
	 * connect and inside SftpUserInfo.promptYesNo.
	 */
	private final JSch jsch = new JSch();


	/**
	 * The quoted pattern text puts the date inside a literal of the form {ts 'yyyy-MM-dd
	 * HH:mm:ss'}, which is used for the listing's modification column; being static, one formatter
	 * is shared by every handler.
	 */
	private static SimpleDateFormat fmtDate = new SimpleDateFormat("{'ts '''yyyy-MM-dd HH:mm:ss''}");

	// Success
	private static final int SSH_FX_OK = 0;
	/**
	 * SFTP status codes: 0 marks success in result structs, and 4 is both the default ErrorCode of
	 * SftpOperationException and the code that turns it into a bad path exception.
	 */
	private static final int SSH_FX_FAILURE = 4;

	/**
	 * SSH protocol message numbers reused as result ErrorCodes: 81 after a close, 82 for JSch
	 * errors not about credentials, 52 after a good connect, and 51 for credential errors and
	 * fingerprint mismatches.
	 */
	private static final int SSH_MSG_REQUEST_SUCCESS = 81;
	private static final int SSH_MSG_REQUEST_FAILURE = 82;
	private static final int SSH_MSG_USERAUTH_SUCCESS = 52;
	private static final int SSH_MSG_USERAUTH_FAILURE = 51;

	/**
	 * Only stores the tag and page; no connection is opened until createConnection.
	 */
	public SftpHandler(FtpTag ftptagObj, PageContext pageContextObj)
	{
		ftpTag = ftptagObj;
		pageContext = pageContextObj;
	}

	/**
	 * When errors are not fatal, a failed connect still leaves a channel object here that is not
	 * connected, and its failure is already in the result struct.
	 */
	public void createConnection()
	{
		mConnection = this.getConnection();
	}

	/**
	 * A JSch error while closing is wrapped as a CLOSE operation failure and then thrown or
	 * recorded by the RuntimeException overload.
	 */
	public void closeConnection()
	{
	    try
	    {
	        if(mConnection != null)
	        {
	            this.close(mConnection);
	        }
	    }
	    catch(JSchException se)
	    {
	        this.checkError(new SftpOperationException("CLOSE", se));
	    }
	}

	/**
	 * Writes the success struct only for a live channel, so after a non-fatal connect failure the
	 * failure struct from checkError stays in place.
	 */
	public void setConnectionResult()
	{
	    if(mConnection.isConnected())
	        setSftpTagResult(true, SSH_MSG_USERAUTH_SUCCESS, RB.getString(FtpTag.class, "FtpTag.sftpuserauth"));
	}

	/**
	 * Used where the answer is a string: the directory from pwd, the built URL, or "True"/"False"
	 * from existsFile.
	 */
	private void setSftpTagResult(String ReturnValue)
	{
		Struct r = new Struct();
		r.put("Succeeded", Boolean.TRUE);
		r.put("ReturnValue", ReturnValue);
		r.put("ErrorCode", new Integer(SSH_FX_OK));
		r.put("ErrorText", RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
		pageContext.setAttribute(ftpTag.getResult(), r);
	}

	private void setSftpTagResult(boolean rc)
	{
		Struct r = new Struct();
		r.put("Succeeded", Boolean.TRUE);
		r.put("ReturnValue", new Boolean(rc));
		r.put("ErrorCode", new Integer(SSH_FX_OK));
		r.put("ErrorText", RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
		pageContext.setAttribute(ftpTag.getResult(), r);
	}

	/**
	 * Failure structs carry ErrorCode -1; when the exception has no message or an empty one, its
	 * toString text is used instead.
	 */
	private void setSftpTagResult(boolean success, Throwable e)
	{
		Struct r = new Struct();
        r.put("Succeeded", (success) ? Boolean.TRUE : Boolean.FALSE);
        r.put("ReturnValue", (success) ? Boolean.TRUE : Boolean.FALSE);
        r.put("ErrorCode", (success) ? new Integer(SSH_FX_OK) : new Integer(-1));
        if(e.getLocalizedMessage() != null && e.getLocalizedMessage().length() > 0)
        	r.put("ErrorText", e.getLocalizedMessage());
        else
            r.put("ErrorText", e.toString());
		pageContext.setAttribute(ftpTag.getResult(), r);
	}

    /**
     * ReturnValue joins code and text with a space, so code 82 with text "timeout" gives "82
     * timeout".
     */
    private void setSftpTagResult(boolean success, int code, String str)
	{
		Struct r = new Struct();
        r.put("Succeeded", (success) ? Boolean.TRUE : Boolean.FALSE);
        r.put("ReturnValue", Integer.toString(code) + " " + str);
        r.put("ErrorCode", new Integer(code));
        r.put("ErrorText", str);
		
		pageContext.setAttribute(ftpTag.getResult(), r);
	}

	/**
	 * Classifies a JSch error by its message alone: text containing AUTHENTICATION or PRIVATEKEY,
	 * in any case, gets 51 and anything else gets 82; "Auth fail", for example, uppercases to
	 * "AUTH FAIL", which contains neither, so it gets 82.
	 */
	private void checkError(JSchException jex)
	{
	    int FtpStatusCode = -1;

	    // Appending "" turns a null message into the text "null", so toUpperCase cannot fail.
	    String FtpStatusString = jex.getMessage() + "";
	    String msg = FtpStatusString.toUpperCase();
	    if(msg.indexOf("AUTHENTICATION") != -1 || msg.indexOf("PRIVATEKEY") != -1)
	        FtpStatusCode = SSH_MSG_USERAUTH_FAILURE;
	    else
	        FtpStatusCode = SSH_MSG_REQUEST_FAILURE;

	    // With stop on error the JSch exception is wrapped and thrown, and no result struct is
	    // written.
	    if(ftpTag.isStoponerror())
		    throw new SftpConnectionException(jex);
		setSftpTagResult(false, FtpStatusCode, FtpStatusString);
    }

    public void checkError(RuntimeException ex)
	{
	    // This is the common place where we will decide whether the error is fatal or not
	    // based on the "stoponerror" attribute of the tag.
	    if(ftpTag.isStoponerror())
            throw ex;
        // Not fatal: the failure is recorded with ErrorCode -1 and the caller continues.
        setSftpTagResult(false, ex);
    }

	/**
	 * The IOException is wrapped with the action label and handed to the RuntimeException
	 * overload, which decides whether to throw.
	 */
	public void checkError(String action, IOException ex)
	{
		this.checkError(new SftpOperationException(action, ex));
	}

	/**
	 * Throwing here builds an SftpOperationException, whose constructor itself throws the bad path
	 * exception for code 4 and the file-not-found exception for code 2.
	 */
	private void checkError(int FtpStatusCode, String FtpStatusString)
	{
		// This is the common place where we will decide whether the error is fatal or not
		// based on the "StopOnError" attribute of the tag.
		if(ftpTag.isStoponerror())
			throw new SftpOperationException(ftpTag.getAction(), FtpStatusCode, FtpStatusString);
		setSftpTagResult(false, FtpStatusCode, FtpStatusString);
	}

	private ChannelSftpWrapper getConnection()
			throws SftpOperationException
	{

		ChannelSftpWrapper connSftp = null;

		String mConnectionName = ftpTag.getConnection();
		// A null name means no named connection; an empty name is rejected outright.
		if(mConnectionName != null && "".equals(mConnectionName))
			throw new SftpInvalidConnectionException(mConnectionName);

		if(mConnectionName != null)
		{
			// findAttribute searches the page, request, session and application scopes, so a
			// connection stored by an earlier tag can be found here.
			Object o = pageContext.findAttribute(mConnectionName);
			if(o instanceof ChannelSftpWrapper)
				connSftp = (ChannelSftpWrapper)o;
			else if(o == null || "Open".equalsIgnoreCase(ftpTag.getAction()))
			{
                // nothing stored yet, or a new connection is being opened under this name
            }
			else
				throw new SftpInvalidConnectionException(mConnectionName);

			// A stored channel that has dropped is removed from the page so a new one can take its
			// name.
			if(connSftp != null && connSftp.isConnected() == false)
			{
				pageContext.removeAttribute(mConnectionName);
				connSftp = null;
			}

			/* If a connection was specified but doesn't exist anywhere, then we've run
			   into one of two cases: The user is intending to reuse a connection that
			   they didn't create with this tag so we imply that they are wanting a new
			   connection with their supplied name but we need all the correct params to create
			   the connection.  Otherwise, we need to throw an exception if the user specified
			   params but not connectioname.
			 */
			if(connSftp == null &&
					(
							(ftpTag.getServer() == null ||
									ftpTag.getUsername() == null ||
		                            (ftpTag.getPassword() == null && ftpTag.getKey() == null)
							)
					)
				)
			{
				// Rebuilding a named connection needs server, username, and either password or
				// key.
				throw new SftpInvalidConnectionException(mConnectionName);
			}
		}

		if(connSftp == null)
		{

			connSftp = new ChannelSftpWrapper();
			Exception lastException = null;

			try
			{
				String fingerPrint = null;
				// A fresh session is built from the tag's username, server and port for every new
				// connection.
				Session session = jsch.getSession(ftpTag.getUsername(), ftpTag.getServer(), ftpTag.getPort());
				if(ftpTag.getProxyserver() != null)
					session.setProxy(new ProxyHTTP(ftpTag.getProxyserver()));

    		    SftpUserInfo ui = new SftpUserInfo();

				// Use private key authentication if keyfile is specified
				if(ftpTag.getKey() != null) {
									
				    // With a key file, the identity is loaded with the passphrase and the
				    // passphrase is also given to the prompt object.
				    jsch.addIdentity(ftpTag.getKey(), ftpTag.getPassphrase());				    
	                ui.setPassphrase(ftpTag.getPassphrase());
				}
				
	            // The password is set even when it is null in key-only logins.
	            ui.setPassword(ftpTag.getPassword());
	            ui.setSession(session);

				session.setUserInfo(ui);

				// The tag's timeout becomes the session's socket timeout and later the transfer
				// deadline in getFile and putFile.
				session.setTimeout((int)ftpTag.getTimeout());

				// Connecting runs host key checking, which may call SftpUserInfo.promptYesNo, and
				// authentication through the same prompt object.
				session.connect();

				//Carry out fingerprint validation, if required
				if(ftpTag.getFingerPrint() != null && ftpTag.getFingerPrint().length() > 0)
				{
			        // The tag value is lowercased and compared for exact equality with JSch's
			        // fingerprint string, so it must be written in the same form; only its letter
			        // case is free.
			        fingerPrint = session.getHostKey().getFingerPrint(jsch);
					if(!ftpTag.getFingerPrint().toLowerCase().equals(fingerPrint))
					{
					    // The session is closed before throwing so a rejected host leaves nothing
					    // open.
					    session.disconnect();
                        // This is not a JSchException, so the catch below does not take it, and it
                        // leaves the method whatever the stop-on-error setting.
                        throw new SftpOperationException(ftpTag.getAction(), SSH_MSG_USERAUTH_FAILURE,
                                                             RB.getString(FtpTag.class, "FtpTag.FingerprintMismatch"));
				    }
				}
				
				connSftp.setSession(session);
				session.openChannel("sftp");
				connSftp.connect();
			}
			catch(JSchException e)
			{
				// Recording the failure skips the retry step below.
				lastException = e;
                if(connSftp.isConnected())
				    connSftp.disconnect();
                checkError(e);
			}

			if(lastException == null)
			{
				try
				{
					// Each pass reconnects only while the channel is down and stops at the first
					// pass that finds it up; a count of 0 or less runs no passes.
					int retries = ftpTag.getRetrycount();
					while(retries-- > 0 && connSftp != null)
					{
						if(!connSftp.isConnected())
							connSftp.connect();
						else
							break;
					}
				}
				catch(Exception e)
				{
					if(connSftp.isConnected())
						connSftp.disconnect();
					// Errors during retries are wrapped as connection exceptions when fatal, or
					// else written with ErrorCode -1.
					if(ftpTag.isStoponerror())
						throw new SftpConnectionException(e);
					setSftpTagResult(false, e);
				}
			}
		}

		// Storing the channel lets later tags with the same connection name reuse it.
		if(mConnectionName != null && connSftp != null)
			pageContext.setAttribute(mConnectionName, connSftp);

		return(connSftp);
	}

	/**
	 * Quits and disconnects the channel, then the session, ignoring session errors. The stored
	 * attribute is removed and a success struct with code 81 is written even when the channel was
	 * already down.
	 */
	private boolean close(ChannelSftp connSftp)
			throws JSchException
	{
		if(connSftp.isConnected())
		{
			Session session = connSftp.getSession();
			connSftp.quit();
			connSftp.disconnect();
			if(session != null)
			{
				try
				{
					session.disconnect();
				}
				catch(Exception e)
				{
                }
			}
		}
		if(ftpTag.getConnection() != null)
		{
			pageContext.removeAttribute(ftpTag.getConnection());
		}
			
		setSftpTagResult(true, SSH_MSG_REQUEST_SUCCESS, RB.getString(FtpTag.class, "FtpTag.sftpcloseconn"));

		return(true);
	}

	/**
	 * The id of an SftpException is the SFTP status code, so checkError can map 4 to a bad path
	 * and 2 to a missing file; the other directory and rename actions below follow the same
	 * pattern.
	 */
	public boolean changeDir(String Directory)
			throws IOException
	{
		boolean rc = true;

		try
		{
			mConnection.cd(Directory);
			setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
		}
		catch(SftpException se)
		{
			rc = false;
            checkError(se.id, se.getMessage());
		}
		return(rc);
	}


	public boolean createDir(String Directory)
			throws IOException
	{
		boolean rc = true;

		try
		{
			mConnection.mkdir(Directory);
			setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		}
		return(rc);
	}


	/**
	 * The listing of the given directory is stored under Name as a query table, but the path
	 * columns are built from the tag's directory attribute. Getting the session for the host name
	 * can throw JSchException.
	 */
	public boolean listDir(String Directory, String Name)
			throws IOException
	{
		boolean rc = true;

		try
		{
			Vector zin = this.listFiles(Directory);
			SftpTagTable results = new SftpTagTable();
			results.populate(zin, ftpTag.getDirectory(), ftpTag.getUsername(), ftpTag.getPassword(), mConnection.getSession().getHost(), ftpTag.getPort());
			pageContext.setAttribute(Name, results);
			setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		}
		catch(JSchException se)
		{
		    rc = false;
		    checkError(se);
		}
		return(rc);
	}

	public boolean removeDir(String directory)
			throws IOException
	{
		boolean rc = true;

		try
		{
			mConnection.rmdir(directory);
			setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		}
		return(rc);
	}


	public boolean getFile()
			throws IOException
	{
		boolean rc = true;

		SftpTagProgressMonitor mon = new SftpTagProgressMonitor();

		// The local path is resolved against the page before the VFS file object is made.
		String localFilePath = Utils.getFileFullPath(ftpTag.getLocalfile(), pageContext);
		File f= VFSFileFactory.getFileObject( localFilePath ) ;

		// With failifexists set and the local file present, nothing is transferred and code 18 is
		// recorded or thrown.
		if (f.exists() && ftpTag.isFailifexists())
		{
			checkError(18, RB.getString(FtpTag.class, "FtpTag.LocalfileExists", ftpTag.getLocalfile()));
			return false;
		}

		// Opened before the try, so a failure to open the output stream propagates directly as
		// IOException.
		OutputStream out = VFSFileFactory.getOutputStream(f);

		try
		{
			// A deadline is set only for a positive session timeout; for example, 30000 makes the
			// monitor stop the transfer once a progress call comes more than 30 seconds after this
			// point. Otherwise the monitor keeps its endless default.
			if(mConnection.getSession().getTimeout() > 0)
				mon.setTimeOut(System.currentTimeMillis() + mConnection.getSession().getTimeout());
			mConnection.get(FtpTag.adjustCharset(ftpTag.getRemotefile().trim()), out, mon);
			setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		}
		catch(JSchException se)
		{
		    rc = false;
		    checkError(se);
		}
		finally
		{
			// The stream is closed first so that a partial local file can be deleted when the
			// transfer failed.
			out.close();
			if (!rc && f.exists())
				f.delete();
			// The timeout is reported as an IOException only after the cleanup above.
			if (mon.timedOut)
				throw new IOException("getFile operation exceeded TIMEOUT");
		}
		return(rc);
	}


	public boolean putFile()
			throws IOException
	{
		boolean rc = false;
				
        SftpTagProgressMonitor mon = new SftpTagProgressMonitor();
		
        File f= VFSFileFactory.getFileObject( Utils.getFileFullPath(ftpTag.getLocalfile(), pageContext) ) ;		
		InputStream in = VFSFileFactory.getInputStream(f);

		try
		{
            if(mConnection.getSession().getTimeout() > 0)
                mon.setTimeOut(System.currentTimeMillis() + mConnection.getSession().getTimeout());
            
		    // OVERWRITE mode replaces any existing remote file.
		    mConnection.put(in, FtpTag.adjustCharset(ftpTag.getRemotefile().trim()), mon, ChannelSftp.OVERWRITE);
			setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		}
		catch(JSchException se)
		{
		    rc = false;
		    checkError(se);
		}
		finally
		{	   
	           try
				{
					// Close errors are ignored so that the timeout check still runs.
					in.close();
				}
				catch (IOException ignore)
				{
				}				
				if (mon.timedOut)
					throw new IOException("putFile operation exceeded TIMEOUT");
		}
		return(rc);
	}


	public boolean rename(String ExistingName, String NewName)
			throws IOException
	{
		boolean rc = true;

		try
		{
			mConnection.rename(ExistingName, NewName);
			setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		}
		return(rc);
	}


	public boolean remove(String item)
			throws IOException
	{
		boolean rc = true;

		try
		{
			mConnection.rm(item);
			setSftpTagResult(true, SSH_FX_OK, RB.getString(FtpTag.class, "FtpTag.sftpsuccess"));
  		    return(rc);
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
			// Unlike the other actions, remove also throws an IOException after the error is
			// handled, so the caller sees a failure even when errors are not fatal.
			throw new IOException(se.getMessage());
		}
	}


	public boolean getCurrentDir()
			throws IOException
	{
		boolean rc = true;

		try
		{
			// The working directory text becomes ReturnValue.
			setSftpTagResult(mConnection.pwd());
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		}
		return(rc);
	}


	public boolean getCurrentURL()
			throws IOException
	{
		boolean rc = true;

		String dir = null;
		StringBuffer buf = new StringBuffer("ftp://");
		try
		{
			buf.append(mConnection.getSession().getHost());
			dir = mConnection.pwd();
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		} catch (JSchException se) {
		    rc = false;
		    checkError(se);
        }
		if(dir != null)
		{
			if(!dir.startsWith("/"))
				buf.append("/");
			buf.append(dir);
		}
		setSftpTagResult(buf.toString());
		return(rc);
	}

	public boolean existsDir(String Directory)
			throws IOException
	{
		String currentDir;
		currentDir = null;

		boolean rc = true;

		try
		{
			// Existence is tested by changing into the directory, so the current directory is
			// saved first.
			currentDir = mConnection.pwd();
			mConnection.cd(Directory);
			setSftpTagResult(true);
		}
		catch (SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		}
		finally
		{
			// restore the working directory
			try
			{
				// Restoring is skipped when pwd failed, and errors while restoring are ignored so
				// the probe's own result stands.
				if (currentDir !=null)
					mConnection.cd(currentDir);
			}
			catch (SftpException sftpex)
			{  
			}			
		}
		return(rc);
	}

	public boolean existsFile(String RemoteFile)
			throws IOException
	{
		boolean rc = true;

		String ReturnValue = "False";
		Vector files = null;

		try
		{
			files = this.listFiles(RemoteFile);
		}
		catch(SftpException se)
		{
			rc = false;
			checkError(se.id, se.getMessage());
		}

		// Any non-empty listing counts as existing; a failed listing leaves files null, so the
		// answer is "False".
		if(files != null && files.size() > 0)
			ReturnValue = "True";

		setSftpTagResult(ReturnValue);

		return(rc);
	}

	private Vector listFiles(String RemoteFile)
			throws SftpException
	{
		// ls returns a Vector of ChannelSftp.LsEntry, which SftpTagTable.populate casts each
		// element to.
		return(mConnection.ls(RemoteFile));
	}

	public void setFtptag(FtpTag tag)
	{
		ftpTag = tag;
	}

	/**
	 * Only forwards the tag's setting; without a tag the answer is false.
	 */
	public boolean isPassive()
	{
	    if(ftpTag != null)
	        return ftpTag.getPassive();
		return false;
	}

	public boolean isPassiveSet()
	{
		if(ftpTag != null)
			return ftpTag.isPassiveSet();
		return false;
	}

	/**
	 * SITE, QUOTE, ACCT and ALLO have no SFTP form here, so each throws with the tag's action
	 * name.
	 */
	public boolean site(String param)
			throws IOException
	{
		throw new SftpNotSupportedException(ftpTag.getAction());
	}

	public boolean quote(String param)
			throws IOException
	{
		throw new SftpNotSupportedException(ftpTag.getAction());
	}

	public boolean acct(String param)
			throws IOException
	{
		throw new SftpNotSupportedException(ftpTag.getAction());
	}

	public boolean allo(int param)
			throws IOException
	{
		throw new SftpNotSupportedException(ftpTag.getAction());
	}

	public void setBufferSize(int param)
			throws IOException
	{
		// Throws under a fixed name instead of the tag's action.
		throw new SftpNotSupportedException("setBufferSize");
	}

	public class SftpNotSupportedException extends ApplicationException
	{
	    public String Action;

	    SftpNotSupportedException(String action)
		{
			this.Action = action;
		}
	}


	public class SftpOperationException extends ApplicationException
	{
		public String Action;
		public String Cause;
		/**
		 * Stays 4 for the wrapping constructor, which never sets it.
		 */
		public int ErrorCode = SSH_FX_FAILURE;

		/**
		 * The constructor may throw a different exception instead of finishing: code 4 gives a bad
		 * path exception, code 2 a file-not-found exception, and any other code stores code and
		 * cause.
		 */
		SftpOperationException(String action, int errorCode, String cause)
		{
			this.Action = action;
			switch(errorCode)
			{
				case SSH_FX_FAILURE:
					throw new SftpOperationBadPathException(action, cause);
				case 2:
					String fileName = "";
					// The missing file's name is taken from the tag attribute that fits the
					// action; for example, "Remove" with item "a.txt" reports "a.txt".
					if ("Remove" .equalsIgnoreCase(action))
						fileName = ftpTag.getItem();
					if ("PutFile" .equalsIgnoreCase(action))
						fileName = ftpTag.getRemotefile();
					if ("getFile" .equalsIgnoreCase(action))
						fileName = ftpTag.getRemotefile();
					if ("ExistsFile" .equalsIgnoreCase(action))
						fileName = ftpTag.getRemotefile();
					if ("Rename" .equalsIgnoreCase(action))
						fileName = ftpTag.getExisting();
					// When no action matched, the directory attribute is used; a null attribute
					// stays null, because "" never equals null.
					if ("" .equalsIgnoreCase(fileName))
						fileName = ftpTag.getDirectory();
					throw new SftpOperationFNFException(action, fileName);
				default:
					this.Cause = cause;
					this.ErrorCode = errorCode;
					break;
			}

		}

		SftpOperationException(String action, Throwable ex)
		{
			// Wraps a lower-level failure, keeping its localized message as Cause.
			super(ex);
			this.Action = action;
			this.Cause = ex.getLocalizedMessage();
		}
	}


	public class SftpOperationFNFException extends ApplicationException
	{
		public String Action;
		public String fileName;

		SftpOperationFNFException(String action, String strFileName)
		{
			this.Action = action;
			this.fileName = strFileName;
		}
	}


	public class SftpOperationBadPathException extends ApplicationException
	{
		public String Action;
		public String Cause;

		SftpOperationBadPathException(String action, String cause)
		{
			this.Action = action;
			this.Cause = cause;
		}
	}


	public class SftpConnectionException extends ApplicationException
	{
		public String Cause;

		SftpConnectionException(Throwable ex)
		{
			super(ex);
			this.Cause = ex.getLocalizedMessage();
		}
	}


	public class SftpInvalidConnectionException extends ApplicationException
	{
		public String ConnectionName = null;

		SftpInvalidConnectionException(String connSftp)
		{
			// The name is stored in double quotes, so conn1 becomes "conn1" with quotes.
			this.ConnectionName = "\"" + connSftp + "\"";
		}
	}
	
	
	/**
	 * Supplies JSch's callbacks: the password and passphrase prompts always agree, so JSch uses
	 * the values set on this object, and messages are discarded.
	 */
	class SftpUserInfo implements UserInfo {
	    
	    private String passwd=null;
	    private String passphrase=null;
	    private Session session=null;
	    
        void setPassword(String password) { passwd = password; }
        public String getPassword() { return passwd; };
        void setSession(Session session) { this.session = session; }
      
        // Asked for a host key not known yet: a configured fingerprint is checked here, before
        // any credential is sent, and a mismatch ends the connection as the check after connect does.
        public boolean promptYesNo(String str) {
            if(ftpTag.getFingerPrint() != null && ftpTag.getFingerPrint().length() > 0
                    && !ftpTag.getFingerPrint().toLowerCase().equals(session.getHostKey().getFingerPrint(jsch)))
                throw new SftpOperationException(ftpTag.getAction(), SSH_MSG_USERAUTH_FAILURE,
                                                 RB.getString(FtpTag.class, "FtpTag.FingerprintMismatch"));
            // Without a configured fingerprint, any unknown host key is accepted.
            return true;
        }
        
        public void setPassphrase(String passphrase)
        {
            this.passphrase = passphrase;
        }
        
        public String getPassphrase()
        {
            return passphrase;
        }
        
        public boolean promptPassphrase(String message){ return true; }
        public boolean promptPassword(String message){ return true; }
        public void showMessage(String message){ }

	}
	
	/**
	 * JSch calls count repeatedly during a transfer; returning false asks it to stop, and timedOut
	 * lets getFile and putFile report the timeout afterwards.
	 */
	class SftpTagProgressMonitor implements SftpProgressMonitor {
	    
	    /**
	     * Long.MAX_VALUE means no deadline until setTimeOut is called.
	     */
	    long endTime = Long.MAX_VALUE;	    
	    boolean timedOut = false;
	    
	    public void init(int op, java.lang.String src, java.lang.String dest, long max) {
        }
	    
	    public void setTimeOut(long endTime) { this.endTime = endTime; }
	    
	    public boolean count(long count)  {
	        if(System.currentTimeMillis() > this.endTime) {
	            timedOut = true;
	            return false;
	        }
	        return true;
	    }
	    
	    public void end() {
	    }
	    
	}

	class SftpTagTable extends QueryTable {
		public void populate(Vector zin, String workingDir, String username, String password, String server, int port)
		{
			// The columns come from FtpTagTableMetaData; a null listing yields an empty table with
			// those columns.
			meta = new FtpTagTableMetaData();
			col_count = meta.getColumnCount();
			col_names = meta.getColumnLabels();
			if(zin == null) 
			{
				row_count = 0;
				return;
			}
			// A trailing slash is added so names append cleanly; "/data" becomes "/data/".
			if(!workingDir.endsWith("/"))
				workingDir = workingDir + "/";

			Enumeration entries = zin.elements();
			while(entries.hasMoreElements())
			{

				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry)entries.nextElement();
				SftpATTRS attrs = entry.getAttrs();
				String fn=null;
				try {
					// The name's ISO-8859-1 bytes are decoded again with the platform
					// file.encoding; if that fails, the raw name is kept.
					fn = new String(entry.getFilename().getBytes("ISO-8859-1"),System.getProperty("file.encoding"));
				}
				catch(Exception e) {
					fn = entry.getFilename();
				}

				// The self and parent entries are left out of the table.
				if(fn.equals(".") || fn.equals(".."))
					continue;

				Object[] col_data = new Object[col_count];
				col_data[0] = fn;
				// With server "h", directory "/data/" and name "a.txt", the path is "/data/a.txt"
				// and the next column is "h/data/a.txt".
				col_data[1] = workingDir + fn;
				col_data[2] = server + workingDir + fn;
				// Directories report size 0 instead of their attribute size.
				if(attrs.isDir())
					col_data[3] = new Long(0);
				else
					col_data[3] = new Long(attrs.getSize());
				// MTime is in seconds, so it is widened to long and multiplied by 1000 for Date.
				col_data[4] = fmtDate.format(new Date(((long)attrs.getMTime()) * 1000));
				col_data[5] = "";
				col_data[6] = attrs.isDir() ? "YES" : "NO";
				col_data[7] = "not currently supported";
				addRow(col_data);
			}//while
		}
	}

}
