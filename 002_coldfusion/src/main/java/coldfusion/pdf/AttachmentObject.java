/*
 * Holds the filename, MIME type, encoding, description and source of one attachment, set once in
 * the constructor and only read afterwards.
 */
package coldfusion.pdf;

public class AttachmentObject {
    private String filename;
    private String mimetype;
    private String encoding;
    private String description;
    private String source;

    /**
     * Values are stored as given, with no null check or validation, so any getter may return null.
     */
    public AttachmentObject(String filename, String mimetype, String encoding, String description, String source) {
        this.filename = filename;
        this.mimetype = mimetype;
        this.encoding = encoding;
        this.description = description;
        this.source = source;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getDescription() {
        return description;
    }

    public String getSource() {
        return source;
    }
}
