/*
 * Runs a chain of asynchronous reads on one proxy connection. Each completed read decodes the new
 * bytes, parses whole frames with ProxyMessageProcessor, offers the batch to
 * WSProxyServer.receivedBuffers for WSProxyMessageHandler, and starts the next read. Text of a
 * frame cut off at the end of a read is kept and prepended to the next read.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.log.CFLogs;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;

public class WSProxyMessageReader
{
	/**
	 * Incoming bytes are decoded with the platform default charset, each reader with its own
	 * decoder.
	 */
	static Charset charset = Charset.defaultCharset(); 
    CharsetDecoder decoder = charset.newDecoder();
    ProxyConnection conn;
    ByteBuffer readBuffer;
    int readBufferSize;
    /**
     * Only this reader's completion callbacks touch this field, and they run one at a time because
     * each read is issued after the previous one completes.
     */
    private String incompletePreviousMessage;
    
	public WSProxyMessageReader(ProxyConnection conn, int readBufferSize)
	{
		this.conn = conn;
		this.readBufferSize = readBufferSize;
		readBuffer = ByteBuffer.allocateDirect(readBufferSize);
	}
	
	public void doRead()
	{
		WebSocketProxyReadCompletionHandler handler = new WebSocketProxyReadCompletionHandler();
		conn.read(readBuffer, handler);
	}

	private class WebSocketProxyReadCompletionHandler implements CompletionHandler<Integer, AsynchronousSocketChannel>
	{
		@Override
		public void completed(Integer result, AsynchronousSocketChannel attachment)
		{			
			// A result of -1 means the proxy closed the connection: it leaves the pool, and no
			// further read is issued.
			if(result == -1)
			{
				WSProxyConnectionManager.getInstance().resetClientIds(conn);
				WSProxyConnectionManager.getInstance().removeClientConnection(conn);
				conn.shutdown();
				return;
			}
			else
			{
				CharBuffer charBuffer = null;
				try
				{
					// flip exposes only the bytes just read; compact afterwards keeps the bytes of
					// a character split across reads for the next read.
					readBuffer.flip();
					charBuffer = CharBuffer.allocate(readBuffer.remaining());
					// Passing false for end of input lets the decoder stop before a partial
					// multi-byte character instead of failing on it.
					CoderResult coded = decoder.decode(readBuffer, charBuffer, false);
					if(coded.isError())
						coded.throwException();
					charBuffer.flip();
					
					if(charBuffer.length() != 0)
					{
						ArrayList<ProxyMessage> msgs = parseReceivedMessage(charBuffer.toString());
						synchronized(WSProxyServer.receivedBuffers)
						{
							// offer returns false without blocking when the queue is full, and
							// then this batch is not delivered.
							WSProxyServer.receivedBuffers.offer(msgs);
						}
					}					
					readBuffer.compact();
				}
				catch (CharacterCodingException e)
				{
					// Undecodable bytes are discarded together with the rest of the buffer, and
					// reading continues.
					readBuffer.clear();
				}			
			}
			doRead();
		}

		private ArrayList<ProxyMessage> parseReceivedMessage(String msg)
		{
			if(incompletePreviousMessage != null)
			{
				CFLogs.WEBSOCKETPROXY_LOG.info("Incomplete Message before merge " + incompletePreviousMessage);
				msg = incompletePreviousMessage + msg;
				incompletePreviousMessage = null;
			}
			
			Object[] result = ProxyMessageProcessor.processProxyMessages(msg);
			
			if(result == null)
			{
				incompletePreviousMessage = null;
				return null;
			}
			else
			{
				// The leftover is replaced on every read and becomes null once a read ends on a
				// frame boundary.
				incompletePreviousMessage = (String)result[0];					
				return (ArrayList<ProxyMessage>)result[1];
			}
		}

		@Override
		public void failed(Throwable exc, AsynchronousSocketChannel attachment)
		{
			// No new read is issued here, so the read chain on this connection stops, and the
			// channel is not closed.
			WSProxyConnectionManager.getInstance().removeClientConnection(conn);
		}
	}	
}
