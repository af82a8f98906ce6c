/*
 * Outbound encoder that turns WebSocketFrame objects into wire bytes for the protocol version
 * fixed at construction. Text frames are delegated to ResponsePacketWriter, Hybi binary frames are
 * framed locally, and all other messages pass through untouched.
 */
package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.tagext.net.websocket.server.protocol.ResponsePacketWriter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocket.WebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

@ChannelHandler.Sharable
public class WebSocketFrameEncoder extends OneToOneEncoder {
	/**
	 * The value -1 selects the Hixie formats; any other value selects the Hybi formats.
	 */
	private int webSocket_spec_version;

	public WebSocketFrameEncoder(int spec_version) {
		this.webSocket_spec_version = spec_version;
	}

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg)
			throws Exception {
		if (msg instanceof WebSocketFrame) {
			WebSocketFrame frame = (WebSocketFrame) msg;
			if (frame.isText()) {
				if (this.webSocket_spec_version > -1) {
					return ResponsePacketWriter.writeHybi_text(channel, frame);
				} else {
					return ResponsePacketWriter.writeHixie_text(channel, frame);
				}
			} else if (this.webSocket_spec_version > -1) {
				return writeHybiBinary(frame);
			} else
				return ResponsePacketWriter.writeHixie_binary(channel, frame);
		}
		// Non-frame messages, such as already encoded buffers, are returned unchanged.
		return msg;
	}

	/**
	 * Header byte 0x82 marks a final binary frame, followed by a 7-bit, 16-bit or 64-bit length.
	 * For 200 bytes the header is 0x82, 126, 0x00, 0xC8; for 100 bytes it is just 0x82, 100.
	 */
	private static Object writeHybiBinary(WebSocketFrame frame) {
		ChannelBuffer data = frame.getBinaryData();
		int len = data.readableBytes();
		ChannelBuffer header;
		if (len < 126) {
			header = ChannelBuffers.buffer(2);
			header.writeByte(0x82);
			header.writeByte(len);
		} else if (len <= 0xFFFF) {
			header = ChannelBuffers.buffer(4);
			header.writeByte(0x82);
			header.writeByte(126);
			header.writeShort(len);
		} else {
			header = ChannelBuffers.buffer(10);
			header.writeByte(0x82);
			header.writeByte(127);
			header.writeLong(len);
		}
		return ChannelBuffers.wrappedBuffer(header, data);
	}
}
