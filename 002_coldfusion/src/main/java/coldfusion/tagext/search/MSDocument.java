/*
 * Static readers, one per Office format, that differ only in the mime type they record; all share
 * read, which lets POI's ExtractorFactory pick an extractor from the file and collects its text
 * and metadata into a map. The mime value comes from the method called, not from the file's
 * content.
 */
package coldfusion.tagext.search;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ooxml.extractor.POIXMLTextExtractor;
import org.apache.poi.extractor.POIOLE2TextExtractor;

/**
 * The text and document properties of Word, Excel and PowerPoint files for the index, as a map of
 * content, title, author, subject ("Subject"), keywords ("Keywords") and mime.
 */
public class MSDocument {

    public static Map<String, String> readDoc(File f) throws IOException {
        return read(f, "application/msword");
    }

    public static Map<String, String> readDocx(File f) throws IOException {
        return read(f, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    }

    public static Map<String, String> readXLS(File f) throws IOException {
        return read(f, "application/vnd.ms-excel");
    }

    public static Map<String, String> readXLSX(File f) throws IOException {
        return read(f, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    public static Map<String, String> readPPT(File f) throws IOException {
        return read(f, "application/vnd.ms-powerpoint");
    }

    public static Map<String, String> readPPTX(File f) throws IOException {
        return read(f, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    private static Map<String, String> read(File f, String mime) throws IOException {
        // Keys not set below are absent from the map, and property values may be null when the
        // file leaves them empty.
        Map<String, String> data = new HashMap<String, String>();
        data.put("mime", mime);
        // try-with-resources closes the extractor even when reading fails; an IOException from POI
        // propagates to the caller.
        try (POITextExtractor extractor = ExtractorFactory.createExtractor(f)) {
            data.put("content", extractor.getText());
            // Old binary formats carry an optional SummaryInformation stream, hence the null
            // check; without it only content and mime are returned.
            if (extractor instanceof POIOLE2TextExtractor) {
                SummaryInformation info = ((POIOLE2TextExtractor) extractor).getSummaryInformation();
                if (info != null) {
                    data.put("title", info.getTitle());
                    data.put("author", info.getAuthor());
                    data.put("Subject", info.getSubject());
                    data.put("Keywords", info.getKeywords());
                }
            } else if (extractor instanceof POIXMLTextExtractor) {
                // OOXML files expose core properties, and their creator property is stored as
                // author.
                POIXMLProperties.CoreProperties info = ((POIXMLTextExtractor) extractor).getCoreProperties();
                data.put("title", info.getTitle());
                data.put("author", info.getCreator());
                data.put("Subject", info.getSubject());
                data.put("Keywords", info.getKeywords());
            }
        }
        return data;
    }
}
