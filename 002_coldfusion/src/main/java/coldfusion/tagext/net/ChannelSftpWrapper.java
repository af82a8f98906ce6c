/*
 * Extends ChannelSftp, but every method it overrides goes to a separate inner channel that connect
 * opens on the session given with setSession. setSession must come before connect, and the file
 * operations need connect to have run first. connect reuses the inner channel while it is open and
 * opens a new one on the same session once it has closed.
 */
package coldfusion.tagext.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

/**
 * The SFTP channel of one cfftp connection, as stored in the page under the connection name.
 * connect() opens an "sftp" channel on the session given with setSession and every file
 * operation goes to that channel.
 */
public class ChannelSftpWrapper extends ChannelSftp {
    /**
     * Set from outside with setSession; connect opens the channel on it.
     */
    private Session session;
    /**
     * Null until the first connect; every overridden file operation goes here.
     */
    private ChannelSftp channel;

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Returns the session given with setSession, or null if none was set.
     */
    public Session getSession() throws JSchException {
        return session;
    }

    public void connect() throws JSchException {
        // A channel is opened on the first connect and again after the previous one closed; one
        // that is still open is reused.
        if (channel == null || channel.isClosed())
            channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect();
    }

    public boolean isConnected() {
        // False before the first connect; the session isn't touched.
        return channel != null && channel.isConnected();
    }

    public void quit() {
        // quit and disconnect do nothing before the first connect.
        if (channel != null)
            channel.quit();
    }

    public void disconnect() {
        if (channel != null)
            channel.disconnect();
    }

    public void cd(String path) throws SftpException {
        channel.cd(path);
    }

    public String pwd() throws SftpException {
        return channel.pwd();
    }

    public void mkdir(String path) throws SftpException {
        channel.mkdir(path);
    }

    public void rmdir(String path) throws SftpException {
        channel.rmdir(path);
    }

    public void rm(String path) throws SftpException {
        channel.rm(path);
    }

    public void rename(String oldPath, String newPath) throws SftpException {
        channel.rename(oldPath, newPath);
    }

    public Vector ls(String path) throws SftpException {
        return channel.ls(path);
    }

    public void get(String src, OutputStream dst, SftpProgressMonitor monitor) throws SftpException {
        channel.get(src, dst, monitor);
    }

    public void put(InputStream src, String dst, SftpProgressMonitor monitor, int mode) throws SftpException {
        channel.put(src, dst, monitor, mode);
    }
}
