/*
 * Holds one attachment's file name, MIME type, size as an int, and content as an InputStream, each
 * stored and returned as given.
 */
package coldfusion.exchange;

/**
 * An attachment read from an item: its name, type, size and content.
 */
public class ExchangeAttachment implements java.io.Serializable {

    private String fileName;
    private String mimeType;
    private int fileSize;
    /**
     * The getter returns the same stream object every time, so the bytes one reader consumes are
     * gone for the next reader.
     */
    private java.io.InputStream fileContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public java.io.InputStream getFileContent() {
        return fileContent;
    }

    public void setFileContent(java.io.InputStream fileContent) {
        this.fileContent = fileContent;
    }
}
