/*
 * Serializes outgoing frames into wire bytes for WebSocketFrameEncoder: Hybi text frames with a
 * length header, Hixie text frames with a type byte and 0xFF terminator, and Hixie binary frames
 * with a 7-bit-group length prefix. Each writer allocates one buffer sized for header plus payload
 * from the channel's buffer factory and copies the readable payload without moving its reader
 * index.
 */
package coldfusion.tagext.net.websocket.server.protocol;

import coldfusion.log.CFLogs;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.websocket.WebSocketFrame;

public class ResponsePacketWriter {
	
	public static Object writeHybi_text(Channel channel, WebSocketFrame dataFrame) {
		CFLogs.WEBSOCKET_LOG.info("ResponsePacketWriter: writting response data as per Hybi specification.");
        byte[] headerBytes = new byte[2];
        // 0x81 marks a final text frame.
        headerBytes[0] = (byte)(0x1 | 0x80);
        ChannelBuffer buffer = dataFrame.getBinaryData();
        int payLoadLength = buffer.readableBytes();
        
        if (payLoadLength < 126) {
            headerBytes[1] = (byte) payLoadLength;
        } else if (payLoadLength < 0x7FFF) {
            headerBytes[1] = (byte)126;
            int buffSize = headerBytes.length;
            headerBytes = arrayCopy(headerBytes, buffSize+2);
            headerBytes[2] = (byte)(payLoadLength >> 8 & 0xFF);
            headerBytes[3] = (byte)(payLoadLength & 0xFF);
            
        } else {
            // Larger payloads get 127 followed by the length as eight big-endian bytes, giving a
            // 10-byte header.
            headerBytes[1] = (byte)127;
            long length = payLoadLength;
            int buffSize = headerBytes.length;
            headerBytes = arrayCopy(headerBytes, buffSize+8);
            headerBytes[buffSize] = (byte) (length >>> 56);
            headerBytes[buffSize+1] = (byte) (length >>> 48);
            headerBytes[buffSize+2] = (byte) (length >>> 40);
            headerBytes[buffSize+3] = (byte) (length >>> 32);
            headerBytes[buffSize+4] = (byte) (length >>> 24);
            headerBytes[buffSize+5] = (byte) (length >>> 16);
            headerBytes[buffSize+6] = (byte) (length >>> 8);
            headerBytes[buffSize+7] = (byte) (length);
        }
        
        
        // The buffer uses the payload's byte order and exactly fits header plus payload.
        ChannelBuffer encoded = channel.getConfig().getBufferFactory().getBuffer(buffer.order(), buffer.readableBytes() + headerBytes.length);
        encoded.writeBytes(headerBytes);
        encoded.writeBytes(buffer, buffer.readerIndex(), buffer.readableBytes());
        return encoded;
	}
	
    public static Object writeHixie_text(Channel channel, WebSocketFrame dataFrame) {
        ChannelBuffer data = dataFrame.getBinaryData();
        int type = dataFrame.getType();

        // Two extra bytes hold the leading type byte and the trailing 0xFF terminator.
        ChannelBuffer encoded = channel.getConfig().getBufferFactory().getBuffer(data.order(), data.readableBytes() + 2);
        encoded.writeByte((byte) type);
        encoded.writeBytes(data, data.readerIndex(), data.readableBytes());
        encoded.writeByte(0xFF);

        return encoded;
    }
    
    public static Object writeHixie_binary(Channel channel, WebSocketFrame dataFrame) {
    	CFLogs.WEBSOCKET_LOG.info("ResponsePacketWriter: writting response data as per Hixie specification.");
		ChannelBuffer data = dataFrame.getBinaryData();
		int type = dataFrame.getType();

		int dataLen = data.readableBytes();

		ChannelBuffer encoded = channel.getConfig().getBufferFactory().getBuffer(data.order(), dataLen + 5);
		encoded.writeByte((byte) type);

		// length as 7-bit groups, continuation bit set on all but the last
		int b1 = (dataLen >>> 21) & 0x7F;
		int b2 = (dataLen >>> 14) & 0x7F;
		int b3 = (dataLen >>> 7) & 0x7F;
		int b4 = dataLen & 0x7F;

		if (b1 == 0) {
			if (b2 == 0) {
				if (b3 == 0) {
					encoded.writeByte(b4);
				} else {
					encoded.writeByte(b3 | 0x80);
					encoded.writeByte(b4);
				}
			} else {
				encoded.writeByte(b2 | 0x80);
				encoded.writeByte(b3 | 0x80);
				encoded.writeByte(b4);
			}
		} else {
			encoded.writeByte(b1 | 0x80);
			encoded.writeByte(b2 | 0x80);
			encoded.writeByte(b3 | 0x80);
			encoded.writeByte(b4);
		}

		encoded.writeBytes(data, data.readerIndex(), dataLen);
		return encoded;
	}
	
	/**
	 * Returns a zero-filled array of newLength that starts with src, which leaves room for the
	 * extended length bytes.
	 */
	private static byte[] arrayCopy(byte[] src, int newLength) {
        byte[] lCopy = new byte[newLength];
        System.arraycopy(src, 0, lCopy, 0, Math.min(src.length, newLength));
        return lCopy;
    }

}
