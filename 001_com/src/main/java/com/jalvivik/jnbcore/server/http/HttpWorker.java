/*
 * Serves SOAP-over-HTTP calls on one pooled worker thread. setSocket hands the worker a connection
 * and wakes run, which calls handleClient and then puts the worker back on the server's idle list.
 * handleClient loops over requests on the same connection: it reads each header, answers an Expect
 * 100-continue, reads exactly Content-Length bytes and decodes the call with the SOAP formatter.
 * It then either answers poll and close itself or passes the call to the dispatcher. Each reply,
 * whether a result or a serialized exception, is built in a byte buffer so sendResponse can state
 * its exact length.
 */
package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.JNBDispatchMap;
import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.JNBDispatcherConstants;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.formatters.soap.SOAPException;
import com.jalvivik.jnbcore.formatters.soap.SOAPFormatter;
import com.jalvivik.jnbcore.server.ServerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

final class HttpWorker implements HttpConstants, JNBDispatcherConstants, DebugConstants, Runnable, MessageKeys {
  static final byte[] EOL = {(byte) '\r', (byte) '\n' };
  
  /**
   * The connection being served; null means the worker is idle. setSocket writes it and run clears
   * it, both under this object's monitor.
   */
  private Socket s;
  private Formatter soapFormatter;
  /**
   * Set by stopWorker; run checks it after each wake-up and returns before touching a socket.
   */
  private boolean isStopped = false;
  
  HttpServer httpServer;
  
  HttpWorker(HttpServer httpServer) throws SerializationException {
    this.httpServer = httpServer;
    this.soapFormatter = new SOAPFormatter();
    s=null;
  }
  
  /**
   * Stores the connection, applies the server's TCP_NODELAY setting and wakes run. If setting the
   * option fails, a ServerException is thrown before notify, with the socket already stored.
   */
  synchronized void setSocket(Socket s) throws ServerException {
    this.s=s;
        
    try {
      s.setTcpNoDelay(httpServer.noDelay);
    }
    catch (SocketException se) {
      throw new ServerException("SocketException: " + se.getMessage());
    }
    notify();
  }

  synchronized void stopWorker() {
    isStopped = true;
    notify();
  }

  /**
   * Holds the monitor for its whole life, and wait releases it so setSocket and stopWorker can
   * enter. After each connection the worker rejoins httpServer.threads and notifies a waiter
   * there, unless the list already holds httpServer.workers entries. With workers 4 and four idle
   * entries, for example, this thread returns instead of rejoining.
   */
  public synchronized void run(){
    while(true){
      if(s==null){
        /* Nothing to do */
        try{
          wait();
        }catch(InterruptedException e){
          // An interrupt goes back to the top and rechecks s rather than ending the thread.
          continue;
        }
      }
      if(isStopped)
        // We were asked to die.
        return;
      
      /* Access the Socket */
      try {
        // Any failure is printed, and the worker still goes back to the pool afterwards.
        handleClient();
      } catch (Exception e) {
        System.out.println(Messages.getString("HTTPWORKER_RUN_1"));
        System.out.println(Messages.getString("HTTPWORKER_RUN_2"));
        System.out.println();
        e.printStackTrace();
      }
      // Cleared before rejoining so that the next pass waits for a new socket.
      s=null;
      Vector threads = httpServer.threads;
      synchronized(threads){
        if(threads.size() >= httpServer.workers)
          return;
        threads.addElement(this);
        threads.notify();
      }
    }
  }

  /**
   * Reads requests one after another on the same connection. The loop ends on a SocketException,
   * an early end of body, an invalid length, or an exception that propagates out. The finally
   * block always flushes and closes the socket.
   */
  void handleClient() throws SerializationException,IOException {
    InputStream is = new BufferedInputStream(s.getInputStream());
    OutputStream os = new BufferedOutputStream(s.getOutputStream());

    ByteArrayOutputStream formatterResponseBuffer = new ByteArrayOutputStream();

    try {
      s.setTcpNoDelay(httpServer.noDelay);

      do {
        // The one response buffer is reused for every request, so it has to be emptied first.
        formatterResponseBuffer.reset();

        HttpRequestHeader hrh = new HttpRequestHeader(is);
        hrh.verifyHeader();

        String expectHeader = hrh.getHeaderValue("Expect");
        // The client waits for this interim 100 reply before sending the body, so it is flushed at
        // once and sent without a body.
        if (expectHeader!=null && expectHeader.equals("100-continue")) {
          sendResponse(os, 100, null);
          os.flush();
        }
        
        String lenStr = hrh.getHeaderValue("Content-Length");
        int len, curOffset;
        int responseCode = 200;
        // A missing or non-numeric header makes parseInt throw, and a negative value is turned
        // into the same error. Either way a SOAP fault goes out with status 500, and returning
        // closes the connection.
        try {
          len = Integer.parseInt(lenStr);
          if (len < 0) {
            throw new NumberFormatException(lenStr);
          }
        } catch (Exception e) {
          soapFormatter.serializeException(formatterResponseBuffer, new SOAPException(Messages.getString("HTTPWORKER_HANDLECLIENT")));
          sendResponse(os, 500, formatterResponseBuffer);
          os.flush();
          return;
        }

        try {
          // Reads exactly len bytes in chunks of at most 8192, so for len 20000 the reads ask for
          // 8192, 8192 and 3616 bytes. The initial capacity is capped so that a large declared
          // length does not allocate that much up front.
          ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream(Math.min(len, 8192));
          byte[] chunk = new byte[8192];
          curOffset=0;

          while (curOffset<len) {
            int n = is.read(chunk, 0, Math.min(chunk.length, len-curOffset));
            if (n < 0) {
              // The stream ended before the declared body arrived; returning closes the connection
              // without a reply.
              return;
            }
            requestBuffer.write(chunk, 0, n);
            curOffset += n;
          }

          ByteArrayInputStream bais = new ByteArrayInputStream(requestBuffer.toByteArray());
          CallArgs callArgs = soapFormatter.deserializeCall(bais);

          int targetMethodID = ((Integer) callArgs.getArg("targetMethodID")).intValue();
          // The target object is taken from the request path, and writing it into callArgs
          // replaces whatever the call carried.
          Integer r = JNBDispatchMap.getTargetID(hrh.getPath());

          int targetObjectID = r.intValue();
          callArgs.setArg("targetObjectID", r);

          boolean isThreadTrue = ((Boolean) (callArgs.getArg("isThreadTrue"))).booleanValue();
          
          byte threadID[] = (byte []) callArgs.getArg("threadID");
          
          // Poll and close are answered here with a void result. Close also stops the server, and
          // the buffered reply is still written below once stop returns.
          if (targetMethodID==JNBD_POLL_ID) {
            soapFormatter.serializeResult(formatterResponseBuffer, targetObjectID, targetMethodID, new JNBVoidResult(), true);
          }
          else if (targetMethodID==JNBD_CLOSE_ID) {
            soapFormatter.serializeResult(formatterResponseBuffer, targetObjectID, targetMethodID, new JNBVoidResult(), true);
            httpServer.stop();
          }
          else {
            Object result = JNBDispatcher.getInstance().call(targetMethodID, callArgs, isThreadTrue, threadID, true);
            soapFormatter.serializeResult(formatterResponseBuffer, targetObjectID, targetMethodID, result, true);
          }

        } catch (InvocationTargetException ite) {
          // An exception thrown by the invoked target becomes a SOAP fault with status 500, like
          // any other failure below.
          responseCode = 500;
          soapFormatter.serializeException(formatterResponseBuffer, ite);
        } catch (SocketException se) {
          // "catch-and-throw" because after this catch, we have
          // another general catch
          throw(se);
        } catch (Exception e) {
          responseCode = 500;
          soapFormatter.serializeException(formatterResponseBuffer, e);
        }
        
        // Every request that gets this far receives exactly one reply, and the loop then waits for
        // the next header on the same streams.
        sendResponse(os, responseCode, formatterResponseBuffer);
        os.flush();
        
      } while (true);
    } 
    catch (SocketException se) {} 
    
    finally {
      try {
        os.flush();
        s.close();
      } catch (IOException e) {        
      }
    }
  }  
  //<br>
  //<h2>Send Response Method</h2>
  //The sendResponse method sends the given response buffer on the given output
  //stream.  Note that the Content-length property of the response is set to the
  //number of bytes in the buffer, so that the client knows when to stop
  //reading.  If the buffer is null, only the header is sent.
  //<BR><BR>
  //Inputs  : (OutputStream) os - the output stream to send the response to
  //<BR>(int) code - the response code to send to the client
  //<BR>(ByteArrayOutputStream) responseBuffer - the body of the response, or null
  //<BR>
  void sendResponse(OutputStream os, int code, ByteArrayOutputStream responseBuffer)
  throws IOException {
    PrintStream ps = new PrintStream(os);
    HttpResponseHeader resHead = new HttpResponseHeader(code);

    if (responseBuffer != null) {
      resHead.setProperty("Content-Type", "text/xml; charset=\"utf-8\"");
      resHead.setProperty("Content-Length", String.valueOf(responseBuffer.size()));
    }
    resHead.printToStream(ps);
    if (responseBuffer != null) {
        // The body goes through the PrintStream wrapped around os; callers flush os afterwards.
        responseBuffer.writeTo(ps);
    }
  }
}
