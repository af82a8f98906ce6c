/*
 * Runs a blocking accept loop that hands each incoming connection to an HttpWorker taken from a
 * pool. The constructor reads settings from the properties, preferring each javaSide.-prefixed key
 * over its short form. start launches the pool threads, opens a plain or SSL server socket and
 * loops until stopped, blocking its caller for the lifetime of the server. The threads Vector is
 * the shared pool: start removes a worker before giving it a socket, and when the pool is empty it
 * either creates an extra worker or waits on the Vector. stop sets a flag and closes the socket,
 * which makes the loop stop every pooled worker and return.
 */
package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.server.Server;
import com.jalvivik.jnbcore.server.ServerException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

/** This class implements the HTTP server.
 */
public final class HttpServer implements Server,PropertiesConstants,DebugConstants, MessageKeys {
    /** The collection of HTTP worker threads used by this server. */
    Vector threads=new Vector();
    /** The timeout in milliseconds read from the properties. The server
     * socket itself always uses a fixed accept timeout.
     */
    int timeout=5000;
    /** If the property javaSide.workers is set, it is used as the number of 
     * workers for this server to allocate based on the properties file, and gives the number
     * of indpendent threads for the server to use in serving clients.
     */
    int workers=5;
    /** The port number on which to listen.
     */
    int port=8085;
    /** The maximum backlog of outstanding connections to queue up before rejecting them.
     */
    int backlog=50;
    /** Whether to disable buffering of outgoing data. Setting to true by default may 
     * improve performance depending on the speed of the computer.
     */
    boolean noDelay=true;
    /** Counts how many additional workers have been allocated. */
    private int awNumber=0;
    /** The address to which the server is bound. If null, use all addresses. */
    InetAddress hostIP=null;
    /** Whether to allocate additional workers dynamically, beyond the number
     * specified at startup.
     */
    boolean allocateAdditional=true;
    /** Whether to use SSL/TLS to secure communications between the hosts. */
    boolean useSSL=false;
    
    /** Set to true by stop(); checked when a call to accept() times out.
     */
    private boolean isStopped = false;
    
    /** This variable is the server socket listening for new connections. */
    private ServerSocket ss = null;

    /** Constructor.
     * @param properties A Properties object containing property values for
     * the HttpServer.
     * @throws ServerException Thrown if an error is encountered while
     * parsing the property values.
     */
    public HttpServer(JavaSideProperties properties) throws ServerException{
        // Each setting looks up the prefixed key first and falls back to the short key. When
        // neither is present, the field keeps its default.
        String s=properties.getProperty("javaSide.timeout");
        if(s==null)
            s=properties.getProperty("timeout");
        if(s!=null){
            try {
                // A value that is not an integer aborts construction with a ServerException rather
                // than keeping the default.
                timeout=Integer.parseInt(s);
            } catch(NumberFormatException e) {
                throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_1"));
            }
        }
        s=properties.getProperty("javaSide.workers");
        if(s==null)
            s=properties.getProperty("workers");
        if(s!=null){
            try {
                workers=Integer.parseInt(s);
            } catch(NumberFormatException e) {
                throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_2"));
            }
        }
        s=properties.getProperty("javaSide.port");
        if(s==null)
            s=properties.getProperty("port");
        if(s!=null){
            try {
                port=Integer.parseInt(s);
            } catch(NumberFormatException e) {
                throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_2"));
            }
        }
        s=properties.getProperty("javaSide.backlog");
        // The fallback key for the backlog is jbacklog, not backlog.
        if(s==null)
            s=properties.getProperty("jbacklog");
        if(s!=null){
            try {
                backlog=Integer.parseInt(s);
            } catch(NumberFormatException e) {
                throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_3"));
            }
        }
        s=properties.getProperty("javaSide.allocateAdditional");
        if(s==null)
            s=properties.getProperty("allocateAdditional");
        if(s!=null){
            // Only "true" or "false", in any letter case, changes the flag; any other text keeps
            // the current default.
            if(s.equalsIgnoreCase("true"))
                allocateAdditional=true;
            else if(s.equalsIgnoreCase("false"))
                allocateAdditional=false;
        }
        s=properties.getProperty("javaSide.nodelay");
        if(s==null)
            s=properties.getProperty("nodelay");
        if(s!=null){
            if(s.equalsIgnoreCase("true"))
                noDelay=true;
            else if(s.equalsIgnoreCase("false"))
                noDelay=false;
        }
        // hostIP and useSSL have no short-form fallback. A host name is resolved here, so a name
        // that cannot be resolved fails at construction rather than at start.
        s=properties.getProperty("javaSide.hostIP");
        if(s!=null){
            try {
                hostIP=InetAddress.getByName(s);
            } catch(UnknownHostException e) {
                throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_4"));
            }
        }
        s=properties.getProperty("javaSide.useSSL");
        if(s!=null){
            if(s.equalsIgnoreCase("true"))
                useSSL=true;
            else if(s.equalsIgnoreCase("false"))
                useSSL=false;
        }
    }

    /** Create worker threads and launch the server on the created worker threads. */
    public void start() throws ServerException{
        // create the workers
        ss = null;
        try {
            // Workers run as daemon threads, so they do not keep the JVM alive. Each worker is
            // added to the pool after its thread has started.
            for(int i=0;i<workers;i++){
                HttpWorker w=new HttpWorker(this);
                Thread t=new Thread(w,"worker #"+i);
                t.setDaemon(true);
                t.start();
                threads.addElement(w);
            }
            // With hostIP set, the socket binds only that address; otherwise it binds all local
            // addresses. backlog caps the number of queued connections in both cases.
            if(hostIP!=null){
                if(useSSL){
                    SSLServerSocketFactory ssf=(SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
                    ss=ssf.createServerSocket(port,backlog,hostIP);
                }
                else {
                    ss=new ServerSocket(port,backlog,hostIP);
                }
            }
            else {
                if(useSSL){
                    SSLServerSocketFactory ssf=(SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
                    ss=ssf.createServerSocket(port,backlog);
                }
                else {
                    ss=new ServerSocket(port,backlog);
                }
            }
            // accept wakes at least every 5000 ms even when no connection arrives, so isStopped is
            // checked regularly. The timeout property plays no part here.
            ss.setSoTimeout(5000);
            
            while(true){
                Socket s = null;
                // A timeout on accept raises SocketTimeoutException, a subclass of
                // InterruptedIOException, and lands in the first handler. A closed socket raises
                // SocketException and lands in the second.
                try {
                    // wait for an incoming connection
                    s = ss.accept();
                }
                catch (InterruptedIOException iie)
                {
                    // a timeout ocurred on ServerSocket.accept();
                    if (isStopped)
                    {
                        // stop was called on this server:
                        // stop all worker threads
                        while(!threads.isEmpty()){
                            // Each worker is removed before it is stopped, so the loop ends when
                            // the pool is empty. Workers that are serving a connection, and extra
                            // workers, are not in the pool and are not stopped here.
                            HttpWorker w=(HttpWorker)threads.elementAt(0);
                            threads.removeElementAt(0);
                            w.stopWorker();
                        }
                        return;
                    }
                    else
                    {
                        // continue attempting to listen for connections
                        continue;
                    }
                }
                catch (SocketException se)
                {
                    // stop all worker threads
                    while(!threads.isEmpty()){
                        // Closing ss in stop() makes a blocked accept throw SocketException, so
                        // this is the usual shutdown path. It stops the pooled workers the same
                        // way.
                        HttpWorker w=(HttpWorker)threads.elementAt(0);
                        threads.removeElementAt(0);
                        w.stopWorker();
                    }
                    return;
                }
                HttpWorker w=null;
                // Locking the pool makes the empty check, the wait and the removal atomic with
                // respect to other threads that use the Vector as a monitor.
                synchronized(threads){
                    if(threads.isEmpty()){
                        if(allocateAdditional){
                            // An extra worker gets its socket before its thread starts and is not
                            // added to the pool here. awNumber only numbers the thread names.
                            w=new HttpWorker(this);
                            w.setSocket(s);
                            new Thread(w,"additional worker #"+awNumber++).start();
                        }
                        else {
                            while(threads.isEmpty()){
                                // wait releases the lock on threads until another thread notifies
                                // on it. The loop re-checks emptiness after each wake-up, and an
                                // interrupt ends start through the InterruptedException catch
                                // below.
                                threads.wait();
                            }
                            w=(HttpWorker)threads.elementAt(0);
                            threads.removeElementAt(0);
                            w.setSocket(s);
                        }
                    }
                    else {
                        // The worker leaves the pool before setSocket, so this loop cannot hand it
                        // a second connection while it holds one.
                        w=(HttpWorker)threads.elementAt(0);
                        threads.removeElementAt(0);
                        w.setSocket(s);
                    }
                }
            }
        }
        catch (BindException be) {
            // BindException is raised when the port or address cannot be bound, for example when
            // the port is already in use.
            throw new ServerException(Messages.getString("HTTPSERVER_START_1")+"\n"+Messages.getString("HTTPSERVER_START_2"));
        }
        catch (IOException e) {
            throw new ServerException(Messages.getString("HTTPSERVER_START_3")+" "+e.getMessage());
        }
        catch (InterruptedException e){
            // continue
        } 
        catch (SerializationException se) {
            // One of the HttpWorker calls in the try block declares SerializationException, and
            // here it is rethrown as a ServerException.
            throw new ServerException (Messages.getString("HTTPSERVER_START_4"));
        }
        finally {
            try {
                // This runs on every exit, including the normal return after stop, so the port is
                // released; stop may already have closed the socket.
                if (ss != null) ss.close();
            }
            catch (IOException e) {
               // could not close ServerSocket
            }
        }

    }

    /** Stop the workers and disable the server. */
    public void stop() {
        // The start thread reads this flag when accept times out, and closing the socket below
        // usually ends the pending accept sooner.
        this.isStopped = true;
        try {
            if (ss != null) ss.close();
        }
        catch (IOException ie)
        {
            // could not close server socket
        }
    }

}
