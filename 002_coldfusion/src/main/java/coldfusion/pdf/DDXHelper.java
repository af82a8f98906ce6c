/*
 * Acts as both the entity resolver and the error handler for parsing DDX against its schema.
 * resolveEntity serves known schema system IDs from files bundled on the classpath. For the DDX
 * schema, a feature check picks between the enterprise and the standard file. The error callbacks
 * record failure in ParseStatus and errorMesssage, which callers read after the parse. Nothing
 * sets ParseStatus back to true, so one instance reports on one parse.
 */
package coldfusion.pdf;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DDXHelper implements EntityResolver, ErrorHandler {

    private final static String DDX_SCHEMA_LOCATION = "coldfusion_ddx.xsd";
    private final static String XML_SCHEMA_LOCATION = "xml.xsd";

    /**
     * Thrown from resolveEntity when a bundled schema resource exists but cannot be opened;
     * attrValue names the schema involved.
     */
    public static class PDFInvalidXSDException extends
            PDFDocException {

        public PDFInvalidXSDException(String value, Exception ex) {
            super(ex);
            attrValue = value;
        }
        public String attrValue = null;
    }

    private boolean ParseStatus = true;

    public boolean isParseStatus() {
        return ParseStatus;
    }

    public String errorMesssage = null;

    private Logger logger;

    public DDXHelper() {
        super();
        logger = CFLogs.APPLICATION_LOG;
    }

    /**
     * {@inheritDoc}
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        // Matching is by suffix, so any system ID ending in coldfusion_ddx.xsd is answered from
        // the classpath, whatever its path or host.
        if (systemId.endsWith(DDX_SCHEMA_LOCATION)) {
            URL resource;

            // See if we are an Enterprise or Standard build
            boolean isEnterpriseDDX = FeatureRouter.getInstance().isFeatureAllowed(EFRConstants.restricted_ddx);
            // Both branches answer the same requested name; only the file that is loaded differs.
            if (isEnterpriseDDX) {
                resource = getClass().getClassLoader().getResource("coldfusion/pdf/" + DDX_SCHEMA_LOCATION);
            } else {
                resource = getClass().getClassLoader().getResource("coldfusion/pdf/coldfusion_standard_ddx.xsd");
            }

            if (resource != null) {
                try {
                    final InputStream is = resource.openStream();
                    // The stream is passed to the parser to read and is not closed here.
                    return (new InputSource(is));
                } catch (final IOException io) {
                    throw (new PDFInvalidXSDException(DDX_SCHEMA_LOCATION, io));
                }
            }
        } else if (systemId.endsWith(XML_SCHEMA_LOCATION)) {
            // Always use the bundled version
            final URL resource = getClass().getClassLoader().getResource("coldfusion/pdf/" + XML_SCHEMA_LOCATION);
            if (resource != null) {
                try {
                    final InputStream is = resource.openStream();
                    return (new InputSource(is));
                } catch (final IOException io) {
                    throw (new PDFInvalidXSDException(XML_SCHEMA_LOCATION, io));
                }
            }
        }
        // Returning null leaves the parser to resolve the entity itself. This is also reached when
        // a bundled resource cannot be found.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void error(SAXParseException ex) {
        // A recoverable error still marks the parse as failed. A later error overwrites
        // errorMesssage, so only the last message is kept.
        ParseStatus = false;
        errorMesssage = ex.getLocalizedMessage();
        logger.info(ex);
    }

    /**
     * {@inheritDoc}
     */
    public void warning(SAXParseException ex) {

        // Warnings are only logged and leave ParseStatus and errorMesssage untouched.
        logger.info(ex);
    }

    /**
     * {@inheritDoc}
     */
    public void fatalError(SAXParseException ex)
            throws SAXException {
        // The failure is recorded without rethrowing, so whether parsing goes on after a fatal
        // error is left to the parser.
        ParseStatus = false;
        errorMesssage = ex.getLocalizedMessage();
        logger.info(ex);
    }

}
