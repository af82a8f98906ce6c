/*
 * Wraps one open file for the CFML file functions over a RandomAccessFile, which holds the current
 * position shared by read, readLine, write, seek and skip. The constructor checks the mode and
 * opens the file. It truncates the file for write and moves to its end for append; a virtual file
 * is first copied to a local temporary file. Every operation goes through open, so after close
 * each call fails with FileClosedException. close is the only point where a written virtual file
 * is copied back.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.vfs.VFSFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The file object of the CFML file functions (FileOpen, FileRead, FileReadLine, FileWrite,
 * FileSeek, FileSkipBytes, FileIsEOF, FileClose). mode is "read", "readbinary", "write" or
 * "append"; a seekable stream may be read and positioned freely.
 */
public class FileStreamWrapper {
    private final String filepath;
    private final String mode;
    private final String charset;
    private final boolean seekable;
    private RandomAccessFile file;
    /**
     * Temporary copy of a virtual file, or null for a plain file; it is deleted on close.
     */
    private File local;

    public FileStreamWrapper(String filepath, String mode, String charset, boolean seekable) {
        this.filepath = filepath;
        // Stored in lower case, so READ and Read are accepted; a null mode means read.
        this.mode = mode == null ? "read" : mode.toLowerCase();
        this.charset = charset == null ? FileUtils.DEFAULT_CHARSET : charset;
        this.seekable = seekable;
        if (!this.mode.equals("read") && !this.mode.equals("readbinary") && !this.mode.equals("write")
                && !this.mode.equals("append"))
            throw new InvalidFileModeException(mode);
        try {
            boolean reading = this.mode.startsWith("read");
            String path = filepath;
            if (VFSFileFactory.checkIfVFile(filepath)) {
                // a virtual file (s3://, ram://) is worked on in a local copy, written back on close
                local = File.createTempFile("cffile", null);
                // When writing, a virtual file's current content is copied only if it exists;
                // append needs it, and write truncates it just after.
                if (reading || VFSFileFactory.getFileObject(filepath).exists())
                    try (InputStream in = VFSFileFactory.getInputStream(filepath)) {
                        Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                path = local.getPath();
            }
            // Read modes open with r, so the file must exist; the others open with rw, which
            // creates a plain file if it is missing.
            file = new RandomAccessFile(path, reading ? "r" : "rw");
            if (this.mode.equals("write"))
                file.setLength(0);
            else if (this.mode.equals("append"))
                file.seek(file.length());
        } catch (IOException e) {
            throw new FileStreamException(filepath, e);
        }
    }

    public String getFilepath() {
        return filepath;
    }

    public String getMode() {
        return mode;
    }

    /** Up to bufferSize bytes from the current position: text in read mode, bytes in readbinary. */
    public Object read(int bufferSize) {
        byte[] buf = new byte[bufferSize];
        try {
            int n = open().read(buf);
            // At end of file the underlying read gives -1, which becomes an empty string or an
            // empty byte array.
            if (n < 0)
                n = 0;
            byte[] data = new byte[n];
            System.arraycopy(buf, 0, data, 0, n);
            // Example: a buffer of 4 over a 10-byte file returns bytes 0 to 3, then 4 to 7, then
            // the last 2.
            return mode.equals("readbinary") ? (Object) data : new String(data, Charset.forName(charset));
        } catch (IOException e) {
            throw new FileStreamException(filepath, e);
        }
    }

    /** The next line without its line break ("\n", "\r\n" or "\r"). */
    public String readLine() {
        try {
            RandomAccessFile f = open();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            // Bytes are collected and decoded only at the end, so the break is found on raw byte
            // values.
            while ((c = f.read()) >= 0 && c != '\n') {
                if (c == '\r') {
                    long p = f.getFilePointer();
                    // After a carriage return one byte is peeked: a line feed is consumed as part
                    // of the break, and anything else is put back by seeking. At end of file the
                    // method returns an empty string.
                    if (f.read() != '\n')
                        f.seek(p);
                    break;
                }
                line.write(c);
            }
            return new String(line.toByteArray(), Charset.forName(charset));
        } catch (IOException e) {
            throw new FileStreamException(filepath, e);
        }
    }

    public void write(Object content) {
        // Read modes refuse writing before any conversion.
        if (mode.startsWith("read"))
            throw new InvalidFileModeException(mode);
        try {
            // Bytes are written as they are; any other value is cast to a string and encoded with
            // the charset.
            byte[] data = content instanceof byte[] ? (byte[]) content
                    : Cast._String(content).getBytes(Charset.forName(charset));
            open().write(data);
        } catch (IOException e) {
            throw new FileStreamException(filepath, e);
        }
    }

    public boolean isEndOfFile() {
        try {
            RandomAccessFile f = open();
            return f.getFilePointer() >= f.length();
        } catch (IOException e) {
            throw new FileStreamException(filepath, e);
        }
    }

    public void seek(long pos) {
        // Only seek checks seekable; skip moves forward in any mode.
        if (!seekable)
            throw new FileNotSeekableException(filepath);
        try {
            open().seek(pos);
        } catch (IOException e) {
            throw new FileStreamException(filepath, e);
        }
    }

    public void skip(int bytes) {
        try {
            open().skipBytes(bytes);
        } catch (IOException e) {
            throw new FileStreamException(filepath, e);
        }
    }

    public void close() {
        try {
            if (file != null)
                file.close();
            // The copy back to a virtual file comes after closing, so the local copy is complete
            // when it is copied; read modes never copy back.
            if (file != null && local != null && !mode.startsWith("read"))
                try (OutputStream out = VFSFileFactory.getOutputStream(filepath)) {
                    Files.copy(local.toPath(), out);
                }
        } catch (IOException e) {
            throw new FileStreamException(filepath, e);
        } finally {
            // The finally marks the wrapper closed and removes the temporary copy even when
            // closing or copying fails.
            file = null;
            if (local != null)
                local.delete();
        }
    }

    public boolean isClosed() {
        return file == null;
    }

    public String toString() {
        return filepath;
    }

    private RandomAccessFile open() {
        if (file == null)
            throw new FileClosedException(filepath);
        return file;
    }

    public static class FileStreamException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String filepath;

        public FileStreamException(String filepath, Throwable cause) {
            super(cause);
            this.filepath = filepath;
        }
    }

    public static class FileClosedException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String filepath;

        public FileClosedException(String filepath) {
            this.filepath = filepath;
        }
    }

    public static class FileNotSeekableException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String filepath;

        public FileNotSeekableException(String filepath) {
            this.filepath = filepath;
        }
    }

    public static class InvalidFileModeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String mode;

        public InvalidFileModeException(String mode) {
            this.mode = mode;
        }
    }
}
