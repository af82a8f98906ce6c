/*
 * populate resets the metadata, then for each ExchangeAttachment picks a target file with target,
 * copies the content there with save and adds a row. The metadata fields are set before the empty
 * check, so null or no attachments still give a zero-row query with the four columns. Elements
 * must be ExchangeAttachment, since each one is cast.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;

/**
 * The query getAttachments returns, one row per attachment of an Exchange item: its file name,
 * the path it was saved to (empty when no attachmentPath was given), MIME type and size. With a
 * directory, each attachment's content is written there; with generateUniqueFilenames a name
 * already taken gets a number before its extension (a.txt, a1.txt, a2.txt, ...).
 */
public class AttachmentQuery extends QueryTable {
    private static final String[] colNames = { "attachmentFilename", "attachmentFilePath", "mimeType", "size" };
    private static final String[] colTypeNames = { "VARCHAR", "VARCHAR", "VARCHAR", "INTEGER" };
    private static final int[] colTypes = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER };

    public void populate(ArrayList attachments, String dirPath, boolean generateUniqueFilenames) {
        meta = new QueryTableMetaData(colNames, colTypeNames, colTypes);
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();
        if (attachments == null || attachments.size() == 0) {
            row_count = 0;
            return;
        }
        ensureCapacity(attachments.size());
        for (Object o : attachments) {
            ExchangeAttachment attachment = (ExchangeAttachment) o;
            String filePath = "";
            // A file is written only when there is both a directory and content. Otherwise the
            // path column stays empty while name, type and size are still reported.
            if (dirPath != null && attachment.getFileContent() != null) {
                File file = target(dirPath, attachment.getFileName(), generateUniqueFilenames);
                save(attachment.getFileContent(), file);
                filePath = file.getPath();
            }
            addRow(new Object[] { attachment.getFileName(), filePath, attachment.getMimeType(),
                    Integer.valueOf(attachment.getFileSize()) });
        }
    }

    private static File target(String dirPath, String fileName, boolean unique) {
        File file = new File(dirPath, fileName);
        if (!unique)
            return file;
        // The number goes before the last dot, so a.tar.gz gives a.tar1.gz. A name without a dot
        // gets it at the end, as readme1.
        int dot = fileName.lastIndexOf('.');
        String base = dot < 0 ? fileName : fileName.substring(0, dot);
        String ext = dot < 0 ? "" : fileName.substring(dot);
        // Numbers count up from 1 until a name is free in the directory at that moment.
        for (int i = 1; file.exists(); i++)
            file = new File(dirPath, base + i + ext);
        return file;
    }

    private static void save(InputStream in, File file) {
        try {
            OutputStream out = VFSFileFactory.getOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                // Copies in 8192-byte chunks. The finally closes both streams, so the attachment's
                // content stream is consumed and closed after one save.
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // An IO failure is handed to ExchangeExceptions with the target path.
            ExchangeExceptions.throwExchangeAttachmentIOException(file.getPath());
        }
    }
}
