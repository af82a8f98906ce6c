/*
 * Peeks at up to four leading bytes through a PushbackInputStream, picks a charset from any byte
 * order mark found there, and puts back the bytes the decoder should see. After that, every read
 * and close is delegated to an InputStreamReader over the same stream.
 */
package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text that may begin with a byte order mark: a UTF-8, UTF-16 or UTF-32 mark decides the
 * charset (and is skipped when skipBOM is set); without one the given charset is used.
 */
public class BOMReader extends Reader {
    private final Reader reader;

    public BOMReader(InputStream in, String defaultCharset, boolean skipBOM) throws IOException {
        // Four bytes of pushback are exactly enough to return everything peeked.
        PushbackInputStream pin = new PushbackInputStream(in, 4);
        byte[] head = new byte[4];
        int n = pin.readNBytes(head, 0, 4);
        // A null default charset means UTF-8.
        String charset = defaultCharset == null ? "UTF-8" : defaultCharset;
        int bom = 0;
        // UTF-32LE is tested before UTF-16LE because its mark FF FE 00 00 begins with the UTF-16LE
        // mark FF FE; n guards each test when the stream is shorter.
        if (n >= 4 && head[0] == 0 && head[1] == 0 && (head[2] & 0xFF) == 0xFE && (head[3] & 0xFF) == 0xFF) {
            charset = "UTF-32BE";
            bom = 4;
        } else if (n >= 4 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE && head[2] == 0 && head[3] == 0) {
            charset = "UTF-32LE";
            bom = 4;
        } else if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            charset = "UTF-8";
            bom = 3;
        } else if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            charset = "UTF-16BE";
            bom = 2;
        } else if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            charset = "UTF-16LE";
            bom = 2;
        }
        // With skipBOM the mark stays consumed and only the rest is put back, so EF BB BF 41
        // unreads just 41; without skipBOM all n bytes are put back and the decoder reads the mark
        // too. An empty stream puts back nothing.
        int keep = skipBOM ? bom : 0;
        if (n > keep)
            pin.unread(head, keep, n - keep);
        reader = new InputStreamReader(pin, charset);
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    public void close() throws IOException {
        reader.close();
    }
}
