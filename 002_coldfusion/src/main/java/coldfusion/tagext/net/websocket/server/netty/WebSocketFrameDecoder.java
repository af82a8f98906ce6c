/*
 * Returns null until a whole frame is buffered. Netty's FrameDecoder then keeps the bytes and
 * calls again as more arrive. Headers are read with getByte and other get methods, which leave the
 * reader index in place, and the index moves only once a complete frame is present. Frame sizes
 * are checked against maxFrameSize as soon as the length is known, before waiting for the payload.
 */
package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.tagext.net.websocket.server.protocol.RequestPacketReader;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.websocket.DefaultWebSocketFrame;

/**
 * Splits the bytes of an upgraded connection into WebSocket frames. MessageHandler puts it in
 * place of the HTTP decoder once the handshake is answered. A spec version above -1 reads the
 * length-prefixed (hybi / RFC 6455) frames, otherwise the 0x00..0xFF delimited (hixie) frames.
 * The frame is only handed to RequestPacketReader once all of its bytes have arrived.
 */
public class WebSocketFrameDecoder extends FrameDecoder {
	private final int maxFrameSize;
	private final int spec_version;

	public WebSocketFrameDecoder(int maxFrameSize, int spec_version) {
		this.maxFrameSize = maxFrameSize;
		this.spec_version = spec_version;
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		if (!buffer.readable())
			return null;
		// spec_version picks the framing for the connection's whole lifetime.
		if (spec_version > -1)
			return decodeHybi(buffer);
		return decodeHixie(buffer);
	}

	private Object decodeHybi(ChannelBuffer buffer) throws TooLongFrameException {
		int start = buffer.readerIndex();
		int readable = buffer.readableBytes();
		if (readable < 2)
			return null;
		int b2 = buffer.getByte(start + 1) & 0xFF;
		// A set mask bit adds 4 bytes of masking key to the header. For example, b2 = 0x85 gives a
		// 6-byte header and a 5-byte payload, so 11 bytes are needed.
		int headerLength = 2 + ((b2 & 0x80) != 0 ? 4 : 0);
		long length = b2 & 0x7F;
		if (length == 126) {
			headerLength += 2;
			if (readable < 4)
				return null;
			// 126 means a 2-byte length follows. A frame with a 300-byte payload and a mask has a
			// header of 8 bytes.
			length = buffer.getUnsignedShort(start + 2);
		} else if (length == 127) {
			headerLength += 8;
			if (readable < 10)
				return null;
			// 127 means an 8-byte length follows. A value with the top bit set reads as negative
			// and is rejected below.
			length = buffer.getLong(start + 2);
		}
		if (length < 0 || length > maxFrameSize)
			throw new TooLongFrameException();
		// Header plus payload must both be buffered. Until then nothing has been consumed.
		if (readable < headerLength + length)
			return null;
		// Only the first byte is consumed here. RequestPacketReader reads the rest of the frame
		// from the buffer.
		byte b1 = buffer.readByte();
		return RequestPacketReader.readHybi_textFrame(b1, buffer);
	}

	private Object decodeHixie(ChannelBuffer buffer) throws TooLongFrameException {
		int start = buffer.readerIndex();
		int type = buffer.getByte(start) & 0xFF;
		if ((type & 0x80) == 0) {
			buffer.skipBytes(1);
			// readHixie_textFrame gets the bytes after the type byte and returns null while the
			// frame is incomplete.
			Object frame = RequestPacketReader.readHixie_textFrame(type, buffer, buffer.readableBytes());
			if (frame == null)
				buffer.readerIndex(start);
			return frame;
		}
		// binary frame: the length comes as 7-bit groups, the high bit marks a following group
		long length = 0;
		int idx = start + 1;
		int end = start + buffer.readableBytes();
		while (true) {
			if (idx >= end)
				return null;
			int b = buffer.getByte(idx++) & 0xFF;
			// Two groups 0x81 0x05 give (1 << 7) | 5 = 133 bytes.
			length = (length << 7) | (b & 0x7F);
			// Oversize is detected while the length is still being read, so a long length field
			// cannot keep growing.
			if (length > maxFrameSize)
				throw new TooLongFrameException();
			if ((b & 0x80) == 0)
				break;
		}
		// A payload shorter than its declared length waits, and the reader index has not moved.
		if (end - idx < length)
			return null;
		// Only now is the reader index moved past the type and length bytes, before the payload is
		// read.
		buffer.readerIndex(idx);
		return new DefaultWebSocketFrame(type, buffer.readBytes((int) length));
	}
}
