/*
 * Netty-backed connection that writes text WebSocket frames to one channel. The constructor
 * applies the configured timeout, stamps the connect time, derives the id from the remote address
 * and then builds the connection-info Struct.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.runtime.OleDateTime;
import coldfusion.server.ServiceFactory;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocket.DefaultWebSocketFrame;

public class ClientConnection
  extends AbstractClientConnection
{
  private ChannelHandlerContext channelHandlerContext;
  
  public ClientConnection(ChannelHandlerContext aChannelContext, HttpTaskHeader aHeader)
  {
    this.channelHandlerContext = aChannelContext;
    this.requestHeader = aHeader;
    
    // The service reports the timeout in seconds; Netty expects milliseconds, so 30 becomes 30000.
    aChannelContext.getChannel().getConfig().setConnectTimeoutMillis(ServiceFactory.getWebsocketService().getSocketTimeOut() * 1000);
    this.connectionTime = new OleDateTime(System.currentTimeMillis());
    
    // Must run before populateConnectionInfo, which copies the id into the info Struct.
    setConnectionId(aChannelContext);
    populateConnectionInfo();
  }
  
  public void writeData(Object aDataPacket)
  {
    // Writes to a disconnected channel are dropped silently.
    if (this.channelHandlerContext.getChannel().isConnected()) {
      this.channelHandlerContext.getChannel().write(new DefaultWebSocketFrame(aDataPacket.toString()));
    }
  }
  
  public Object writeDataAsync(Object aDataPacket)
  {
    if (this.channelHandlerContext.getChannel().isConnected()) {
      this.channelHandlerContext.getChannel().write(new DefaultWebSocketFrame(aDataPacket.toString()));
    }
    // No handle for the pending write is returned; callers always get null.
    return null;
  }
  
  public void setConnectionId(Object aContext)
  {
    ChannelHandlerContext handleContext = (ChannelHandlerContext)aContext;
    InetSocketAddress address = (InetSocketAddress)handleContext.getChannel().getRemoteAddress();
    // Host name and port are concatenated, then hashed; for example a hash of -12345 becomes the
    // id "12345" after the leading minus is stripped below.
    this.connectionId = (address.getHostName() + address.getPort() + "");
    this.connectionId = (this.connectionId.hashCode() + "");
    if (this.connectionId.charAt(0) == '-') {
      this.connectionId = this.connectionId.substring(1);
    }
  }
}
