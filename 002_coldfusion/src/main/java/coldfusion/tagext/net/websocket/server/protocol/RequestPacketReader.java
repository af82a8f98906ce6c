/*
 * Decodes one incoming frame from a buffer, either Hixie text (bytes up to a 0xFF terminator) or
 * Hybi (opcode, length, optional mask). Both paths reject frames above a size limit fixed at class
 * load and wrap the payload in a DefaultWebSocketFrame with the supplied or decoded type.
 */
package coldfusion.tagext.net.websocket.server.protocol;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.websocket.DefaultWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocket.WebSocketFrame;

public class RequestPacketReader {
	
	public static final int DEFAULT_MAX_FRAME_SIZE = 1024 * 1024;
	
	/**
	 * Computed once when the class loads: a configured 512 KB gives 524288 bytes, and a setting of
	 * 0 or less falls back to 1 MiB.
	 */
	private static final int maxFrameSize = ((ServiceFactory.getWebsocketService().getMaxFrameSize() > 0) ? ServiceFactory.getWebsocketService().getMaxFrameSize()*1024 : DEFAULT_MAX_FRAME_SIZE);
	private static Logger logger = Logger.getLogger(RequestPacketReader.class);
	
	public static WebSocketFrame readHixie_textFrame(int type, ChannelBuffer buffer, int readableBytes) throws TooLongFrameException {
		if(readableBytes < 1) {
			CFLogs.WEBSOCKET_LOG.info("RequestPacketReader Hixie specification: data size is zero returning it back as per");
			return null;
		}
		CFLogs.WEBSOCKET_LOG.info("RequestPacketReader: Reading request data as per Hixie specification.");
        int ridx = buffer.readerIndex();
        // Only the caller-given readable range is searched. With no terminator yet, null is
        // returned and nothing is consumed.
        int delimPos = buffer.indexOf(ridx, ridx + readableBytes, (byte) 0xFF);
        if (delimPos == -1)
            return null;
        // With the reader at 10 and 0xFF at 15, five payload bytes are read and the terminator is
        // skipped, leaving the reader at 16.
        int frameSize = delimPos - ridx;
        if (frameSize > maxFrameSize)
            throw new TooLongFrameException();

        ChannelBuffer binaryData = buffer.readBytes(frameSize);
        buffer.skipBytes(1);
        return new DefaultWebSocketFrame(type, binaryData);
	}
	
    public static WebSocketFrame readHybi_textFrame(byte byte_1, ChannelBuffer buffer) throws TooLongFrameException {
    	CFLogs.WEBSOCKET_LOG.info("RequestPacketReader: Reading request data as per Hybi specification.");
        // The low four bits of the first byte are the opcode; for example, 8 is the close frame
        // that MessageHandler watches for.
        int type = byte_1 & 0x0F;

        byte payload = buffer.readByte();
        boolean masked = (payload & 0x80) == 0x80;
        // The top bit of the second byte flags a mask, and the low seven bits give the length; 126
        // and 127 mean a 16-bit or 64-bit length follows.
        long contentLength = payload & 0x7F;
        if (contentLength == 126) {
            contentLength = buffer.readUnsignedShort();        
        } else if (contentLength == 127) {
            contentLength = buffer.readLong();
        }
        int[] maskedKeys = new int[4];
        if (masked) {
            maskedKeys[0] = ((int) buffer.readByte() & 0xFF);
            maskedKeys[1] = ((int) buffer.readByte() & 0xFF);
            maskedKeys[2] = ((int) buffer.readByte() & 0xFF);
            maskedKeys[3] = ((int) buffer.readByte() & 0xFF);
        }
        if(contentLength < 0) {
        	logger.error("Request contentLength is negative. contentLength=" + contentLength);
        }
        // A 64-bit length with the top bit set reads as negative and is rejected along with
        // oversized lengths.
        if (contentLength < 0 || contentLength > maxFrameSize)
            throw new TooLongFrameException();
        ChannelBuffer binaryData = buffer.readBytes((int) contentLength);
        if (masked) {
            byte[] reqData = binaryData.array();
            int j = 0;
            // Each payload byte is XORed with mask key i mod 4, so bytes 0..7 use keys
            // 0,1,2,3,0,1,2,3.
            for (int i = 0; i < reqData.length; i++) {
                reqData[i] = (byte)(reqData[i] ^ maskedKeys[j]);
                j++;
                j &= 0x03;
            }
        }
        return new DefaultWebSocketFrame(type, binaryData);
    }
}
