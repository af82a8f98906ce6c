/*
 * Implements the document operations behind the PDF features on top of the PDF toolkit, with the
 * JPedal decoder used to render pages as images. Covered operations: opening documents from paths,
 * bytes or wrappers; signing and validating signatures; building portfolios; deleting and
 * transforming pages; stamping watermarks, backgrounds, headers and footers; optimisation steps;
 * and text and image extraction. Most page-aware methods turn a page-list string into 1-based page
 * numbers through getPages, then work page by page, skipping zero entries and rejecting numbers
 * above the page count. Methods that save to a path write a temporary file in the target
 * directory, close the document, then move the file into place; the byte-array save also closes
 * the document. Instance state is the lazily created security handler, the removeBackground flag
 * for the next byte-array read, and the dpi factor that turns header and footer margins into page
 * units.
 */
package coldfusion.pdf;

import coldfusion.document.JPedalFontRegistry;
import coldfusion.filter.FusionContext;
import coldfusion.image.Image;
import coldfusion.pdf.customfilters.DCTCustomEncodeFilter;
import coldfusion.pdf.customfilters.JBIG2CustomFilter;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.DirFileUtils;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.ByteBufferByteReader;
import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.io.ChainedInputStream;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.io.LazyRandomAccessFileByteReader;
import com.adobe.internal.io.RandomAccessFileByteWriter;
import com.adobe.internal.pdfm.pagelabeler.PageLabelInfo;
import com.adobe.internal.pdfm.pagelabeler.PageLabelRange;
import com.adobe.internal.pdftoolkit.core.cos.CosDictionary;
import com.adobe.internal.pdftoolkit.core.cos.CosDocument;
import com.adobe.internal.pdftoolkit.core.cos.CosName;
import com.adobe.internal.pdftoolkit.core.cos.CosObject;
import com.adobe.internal.pdftoolkit.core.credentials.CredentialFactory;
import com.adobe.internal.pdftoolkit.core.credentials.Credentials;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFConfigurationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFFontException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSignatureException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnableToCompleteOperationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.core.securityframework.CryptoMode;
import com.adobe.internal.pdftoolkit.core.types.ASDate;
import com.adobe.internal.pdftoolkit.core.types.ASMatrix;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.core.types.ASQuad;
import com.adobe.internal.pdftoolkit.core.types.ASRectangle;
import com.adobe.internal.pdftoolkit.core.types.ASString;
import com.adobe.internal.pdftoolkit.pdf.content.Content;
import com.adobe.internal.pdftoolkit.pdf.content.ContentReader;
import com.adobe.internal.pdftoolkit.pdf.content.Instruction;
import com.adobe.internal.pdftoolkit.pdf.content.OperandStack;
import com.adobe.internal.pdftoolkit.pdf.contentmodify.ContentWriter;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFEmbeddedFile;
import com.adobe.internal.pdftoolkit.pdf.document.PDFEmbeddedFileInfo;
import com.adobe.internal.pdftoolkit.pdf.document.PDFFileSpecification;
import com.adobe.internal.pdftoolkit.pdf.document.PDFNameDictionary;
import com.adobe.internal.pdftoolkit.pdf.document.PDFNamedEmbeddedFiles;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFResources;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFTree;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRectangle;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRotation;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFCIDFont;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFCIDSystemInfo;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFontDescriptor;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFontFactory;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFontSimple;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFontType0;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObject;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImage;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImageWithLocation;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImageWithLocationMap;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectMap;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAction;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFActionJavaScript;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAdditionalActionsField;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFJavaScriptEvent;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationIterator;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationLink;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationWidget;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFFieldNode;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFNamedJavaScripts;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection.PDFCollectionField;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection.PDFCollectionFieldType;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection.PDFCollectionItem;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection.PDFCollectionItemData;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection.PDFCollectionSchema;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection.PDFCollectionSort;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.collection.PDFPortableCollection;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageLabel;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageLabelStyle;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageLabels;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;
import com.adobe.internal.pdftoolkit.services.ap.AppearanceService;
import com.adobe.internal.pdftoolkit.services.ap.TextFormatterImpl;
import com.adobe.internal.pdftoolkit.services.ap.spi.APContext;
import com.adobe.internal.pdftoolkit.services.ap.spi.APResources;
import com.adobe.internal.pdftoolkit.services.ap.spi.TextFormatter;
import com.adobe.internal.pdftoolkit.services.digsig.SignatureFieldFactory;
import com.adobe.internal.pdftoolkit.services.digsig.SignatureFieldInterface;
import com.adobe.internal.pdftoolkit.services.digsig.SignatureManager;
import com.adobe.internal.pdftoolkit.services.digsig.SignatureOptions;
import com.adobe.internal.pdftoolkit.services.digsig.cryptoprovider.CryptoContext;
import com.adobe.internal.pdftoolkit.services.digsig.cryptoprovider.SignatureServiceProvider;
import com.adobe.internal.pdftoolkit.services.digsig.cryptoprovider.impl.CertJNonFIPSProvider;
import com.adobe.internal.pdftoolkit.services.imageconversion.BufferedImageWrapper;
import com.adobe.internal.pdftoolkit.services.imageconversion.ImageManager;
import com.adobe.internal.pdftoolkit.services.javascript.JavaScriptHandler;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMOptions;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMPageTransformations;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMService;
import com.adobe.internal.pdftoolkit.services.permissions.PermissionsManager;
import com.adobe.internal.pdftoolkit.services.rcg.RCGAlignment;
import com.adobe.internal.pdftoolkit.services.rcg.RCGOptions;
import com.adobe.internal.pdftoolkit.services.rcg.RCGOverflowMode;
import com.adobe.internal.pdftoolkit.services.rcg.RCGWrapOption;
import com.adobe.internal.pdftoolkit.services.rcg.RichTextContentGenerator;
import com.adobe.internal.pdftoolkit.services.readingorder.ReadingOrderTextExtractor;
import com.adobe.internal.pdftoolkit.services.textextraction.TextExtractionOptions;
import com.adobe.internal.pdftoolkit.services.textextraction.TextExtractor;
import com.adobe.internal.pdftoolkit.services.textextraction.Word;
import com.adobe.internal.pdftoolkit.services.textextraction.WordsIterator;
import com.adobe.internal.pdftoolkit.services.xfa.XFADOMService;
import com.adobe.internal.pdftoolkit.services.xfa.XFAProcessingOptions;
import com.adobe.internal.pdftoolkit.services.xfa.XFAService;
import com.adobe.internal.pdftoolkit.services.xobjhandler.PageContentXObject;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectApplyOptions;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectContentType;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectUseOptions;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.JAI;
import javax.print.attribute.standard.PageRanges;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jpedal.PdfDecoder;
import org.jpedal.PdfDecoderInt;
import org.jpedal.PdfDecoderServer;
import org.jpedal.constants.JPedalSettings;
import org.jpedal.exception.PdfException;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Each instance carries its own security handler, the one-shot removeBackground flag and the dpi
 * factor, so settings made on one instance do not affect another.
 */
public class PDFDocHandler {

    /**
     * Created on first use by getPdfDocSecurityHandler; every read path that decrypts goes through
     * this one handler.
     */
    private PDFDocSecurityHandler secHandler;

    /**
     * Used as a regular expression: the brackets form a character class, so replaceAll in getPages
     * matches a literal asterisk instead of treating it as a quantifier.
     */
    private String PAGE_END_REPLACE = "[*]";

    /**
     * A page list equal to this selects all pages; a list ending in it has each asterisk replaced
     * by the page count, so "4-*" on a 9-page document becomes "4-9".
     */
    private String PAGE_END_CHECK = "*";

    /**
     * Namespace argument passed to every SAX element and attribute call that builds the
     * extracted-text XML.
     */
    private static final String WORDNS = "";

    /**
     * Root element of the extracted-text XML; extractTextXML opens it first and closes it last,
     * around one of the two wrapper elements below.
     */
    private static final String WORDSELEM = "DocText";

    /**
     * Wrapper element used when quads are not requested; its Page children hold the page's words
     * as space-separated text.
     */
    private static final String TEXTPERPAGEELEM = "TextPerPage";

    /**
     * Wrapper element used when addQuads is true; each word then becomes its own Word element with
     * Quad children.
     */
    private static final String WITHQUADSELEM = "WithQuads";

    /**
     * One element per word in the quad layout, holding the word text followed by its quads.
     */
    private static final String WORDELEM = "Word";

    private static final String PAGEELEM = "Page";

    /**
     * One bounding quad of a word, containing the four corner elements P1 to P4.
     */
    private static final String QUADELEM = "Quad";

    /**
     * P1 to P4 are the four corner points of one quad, each written as an empty element with X and
     * Y attributes.
     */
    private static final String P1ELEM = "P1";

    private static final String P2ELEM = "P2";

    private static final String P3ELEM = "P3";

    private static final String P4ELEM = "P4";

    /**
     * Attribute on each Page element, written as the zero-based page index plus one.
     */
    private static final String PAGENUMATTR = "pageNumber";

    private static final String XATTR = "X";

    private static final String YATTR = "Y";

    /**
     * Keystore type tried first by getKeyStore; PKCS12_TYPE is the fallback when loading with this
     * type fails.
     */
    private static final String JKS_TYPE = "jks";

    private static final String PKCS12_TYPE = "pkcs12";

    /** If true, the page background is removed when a PDF is read from bytes */
    public boolean removeBackground = false; 
    
    /** DPI expressed as int like 72, 150, 200, 600, etc */
    private int dpi = 72;
    

	static {
		// register Bouncy Castle as a security provider
		Security.addProvider(new BouncyCastleProvider());
	}
			
    /**
     * Creates the handler on the first call and returns that same instance on later calls, so all
     * reads through this object share it.
     */
    public PDFDocSecurityHandler getPdfDocSecurityHandler() {
        if (secHandler == null)
            secHandler = new PDFDocSecurityHandler();
        return secHandler;
    }

    /**
     * Resolves every accepted source form to an open document. A wrapper's document is reused
     * after a closed-document check and decryption; a String is read as a path and a byte[] as raw
     * PDF content, both parsed fresh; a PDFDocument whose COS document is null is treated as
     * closed and rejected; any other object is cast to PDFDocument and returned without
     * decryption.
     */
    public PDFDocument readInternal(String password, Object source, boolean absorbError, boolean useRaf) throws PDFException, IOException {
        if (source instanceof PDFDocWrapper) {
            PDFDocWrapper wrapper = ((PDFDocWrapper) source);
            // A null COS document marks a wrapper whose document has already been closed, for
            // example by one of the save methods in this class.
            if (null==wrapper.getDoc().getCosDocument())
                throw new PDFInvalidDocumentVariableException();
            // Decrypts in place with the given password; absorbError is passed straight on to the
            // security handler.
            getPdfDocSecurityHandler().checkNDecrypt(wrapper.getDoc(), password, absorbError);
            return wrapper.getDoc();
        }
        else if (source instanceof String) { 
            return readInternal(password, (String) source, absorbError, useRaf); 
        }
        else if (source instanceof byte[]) {  
            return readInternal(password, (byte[]) source, absorbError); 
        }
        else if ((source instanceof PDFDocument) && (null==((PDFDocument)source).getCosDocument())) {
            throw new PDFInvalidDocumentVariableException();
        }
        else return (PDFDocument) source;
    }

    /**
     * Parses a PDF held in memory, decrypts it and, when removeBackground is set, strips a leading
     * white page background from every page.
     */
    private PDFDocument readInternal(String password, byte[] source, boolean absorbError) throws PDFException, IOException {
        PDFDocument pdfDocument = null;
        try {
            // The bytes are read through a stream reader; the custom filter options register the
            // DCT and JBIG2 filters before parsing.
            InputStreamByteReader byteReader = new InputStreamByteReader(new ByteArrayInputStream(source));
            pdfDocument = PDFDocument.newInstance(byteReader, createCustomFilterOpenOptions());
            getPdfDocSecurityHandler().checkNDecrypt(pdfDocument, password, absorbError);
            
            // One accumulator list is shared by all pages; removeBackground clears it at the start
            // of each page, so nothing carries over between pages.
            if(removeBackground) {
                ArrayList instructionAccumulator = new ArrayList();
                PDFPageTree pages = pdfDocument.requirePages();
                Iterator iter = pages.iterator();
                while (iter.hasNext()) {
                    // Each call takes exactly one page from the iterator, so the loop advances one
                    // page per call.
                    removeBackground(instructionAccumulator, iter, pdfDocument);
                }
            }
            // Cleared after a successful read so the flag applies to one byte-array read only; if
            // anything above throws, this line is skipped and the flag stays set for the next
            // read.
            removeBackground = false;
        }
        catch (Exception e) {
            // A half-opened document is closed before rethrowing; errors during close are
            // swallowed so the original failure is the one reported.
            try { if (pdfDocument != null) {pdfDocument.close();} } catch (Exception e1) {}
            // Known exception types are rethrown with their own type; anything else becomes an
            // IOException that keeps only the original message, not the cause.
            if (e instanceof PDFUnsupportedFeatureException) {
                throw (PDFUnsupportedFeatureException) e;
            }
            else if (e instanceof PDFException) {
                throw (PDFException) e;
            }else if (e instanceof PDFInvalidDocumentVariableException) {
                throw (PDFInvalidDocumentVariableException) e;
            }
            else if (e instanceof IOException) {
                throw (IOException) e;
            }
            else 
                throw new IOException(e.getMessage());
        }
        return pdfDocument;
    }



    /** Removes a leading full-page background rectangle from the next page of the iterator */
    private void removeBackground(final ArrayList instructionAccumulator, final Iterator iter, final PDFDocument pdfDocument) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {

        // Scans the page's content stream once. Instructions that fit the next step of
        // matchSequence are held in instructionAccumulator; a complete match that passes
        // sequenceContraintsSatisfied is dropped, and a broken or rejected match is written back
        // out in its original order. Scanning stops at the first painting instruction outside a
        // candidate match while nothing has been removed yet. The page's contents are replaced
        // only if a match was dropped.
        instructionAccumulator.clear();
        // Index of the last matched step of matchSequence; -1 means no step has matched yet, so
        // the next expected operator is matchSequence[0], the opening rg.
        int currentMatchIndex = -1;
        // Set when a complete, accepted match must be discarded rather than written.
        boolean dropAccumulatedInstructions = false;
        // Set when held instructions must be flushed to the writer, because the sequence broke or
        // because the colour check failed.
        boolean writeAccumulatedInstructions = false;
        // Turns true at the first painting operator and stays true; from then on any instruction
        // outside a candidate match ends the scan unless content was already removed.
        boolean markingInstructionFound = false;
        // True once the background has been dropped; after that no more matching happens and every
        // remaining instruction is copied through unchanged.
        boolean contentRemoved = false;

        PDFPage page = (PDFPage)iter.next();

        // The existing content is read while a new stream is built in parallel; the new stream is
        // attached only at the end, so an abandoned scan leaves the page untouched.
        Content pageContent = Content.newInstance(page);
        ContentReader reader = ContentReader.newInstance(pageContent);
        ContentWriter writer = ContentWriter.newInstance(pdfDocument);

        while (reader.hasNext()) {

            Instruction instr = reader.next();
            boolean instrInAccumulator = false;

            // The f fill inside a candidate match is itself a painting operator, but because that
            // instruction is held in the accumulator it does not end the scan.
            if (markingOperators.contains(instr.getOperator())) {
                // Make sure we don't remove any content beyond this point.
                markingInstructionFound  = true;
            }

            if (!contentRemoved) {

                // Compares with the next expected step; after a full match the index is reset to
                // -1 further down, so currentMatchIndex + 1 stays inside the nine-entry array.
                if (instr.getOperator().equals(matchSequence[currentMatchIndex + 1])) {

                    instructionAccumulator.add(instr);
                    ++currentMatchIndex;
                    instrInAccumulator = true;

                    // All nine steps matched: rg, m, four l, h, f and the closing rg.
                    if (currentMatchIndex == (matchSequence.length - 1)) {

                        // we have a potential match
                        if (sequenceContraintsSatisfied(pdfDocument, page, instructionAccumulator)) {
                            // Accepted: the held rectangle and its colour changes are discarded
                            // instead of written.
                            dropAccumulatedInstructions = true;
                        }
                        else {
                            // The shape matched but the colours did not, so the held instructions
                            // go back into the output unchanged.
                            writeAccumulatedInstructions = true;
                        }
                    }
                }
                else {
                    // A break in the sequence flushes the partial match; the breaking instruction
                    // is not retried as a new start of matchSequence but written as it is.
                    writeAccumulatedInstructions = true;
                }

                // A painting instruction, or any later one outside a match, while nothing has been
                // removed means no background precedes the visible content, so the scan is
                // abandoned; the page keeps its contents because contentRemoved is still false.
                if (markingInstructionFound && !contentRemoved && !instrInAccumulator) {
                    break;
                }
            }

            // The held instructions are flushed before the current one is written, preserving the
            // original order of the content stream.
            if (writeAccumulatedInstructions &&  !instructionAccumulator.isEmpty()) {

                Iterator accumulatorIter = instructionAccumulator.iterator();
                while (accumulatorIter.hasNext()) {

                    Instruction currentMatchInstr = (Instruction)accumulatorIter.next();
                    writer.write(currentMatchInstr);
                }
            }
            // Held instructions are written only when flushed, and never when the match is
            // dropped.
            if (!instrInAccumulator) {
                writer.write(instr);
            }

            if (dropAccumulatedInstructions) {

                // With removeFirstOccurrenceOnly set, the first dropped background ends matching
                // for this page; later content, including similar rectangles, is copied through.
                if (removeFirstOccurrenceOnly) {
                    // Done with the background; no further content is removed.
                    contentRemoved = true;
                }
            }

            // Either outcome completes a candidate, so the accumulator, index and both flags are
            // reset for the next possible start.
            if (dropAccumulatedInstructions || writeAccumulatedInstructions) {

                instructionAccumulator.clear();
                currentMatchIndex      = -1;
                writeAccumulatedInstructions = false;
                dropAccumulatedInstructions  = false;

            }
        } // while

        // Only a page that actually lost its background gets new contents; for other pages the
        // writer's output is discarded.
        if (contentRemoved) {

            Content newContent = writer.close();
            page.setContents(newContent.getContents());
        }
    }

    /*
     *  The sequence must start with a white fill color and end by resetting the fill color to black.
     */
    private static boolean sequenceContraintsSatisfied(PDFDocument doc, PDFPage page, ArrayList instructions) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {

        // first "rg"
        Instruction instr = (Instruction)instructions.get(0);
        // The opening rg must set all three colour components to 1, white; each value is compared
        // after intValue truncation, so 1 and 1.0 both pass.
        OperandStack ops = instr.getOperands();

        // Pops three operands; a non-numeric operand rejects the match instead of throwing.
        for(int i = 0 ; i < 3; i++) {

            if(!ops.peekTypeIsNumber()) return false;
            if(ops.popNumber().intValue() != 1) return false;
        }

        // last "rg"
        instr = (Instruction)instructions.get(8);
        // Index 8 is the closing rg; all three components must be exactly 0.0, black, for the
        // rectangle to count as a removable background.
        ops = instr.getOperands();

        for(int i = 0 ; i < 3; i++) {

            if(!ops.peekTypeIsNumber()) return false;
            if(ops.popNumber().doubleValue() != 0.0) return false;
        }

        // Only the two colours are checked; the rectangle's size and position are not examined.
        return true;
    }

    /**
     * Operators that paint: stroke and fill variants, text showing, shading and XObject drawing.
     * Seeing one means visible page content has started.
     */
    private static final HashSet markingOperators;
    static {
        // Sized for its fifteen entries.
        markingOperators = new HashSet(15);

        markingOperators.add(ASName.k_S);
        markingOperators.add(ASName.k_s);
        markingOperators.add(ASName.k_F);
        markingOperators.add(ASName.k_f);
        markingOperators.add(ASName.k_fStar);
        markingOperators.add(ASName.k_B);
        markingOperators.add(ASName.k_b);
        markingOperators.add(ASName.k_BStar);
        markingOperators.add(ASName.k_bStar);
        markingOperators.add(ASName.k_TJ);
        markingOperators.add(ASName.k_Tj);
        markingOperators.add(ASName.k_SingleQuote);
        markingOperators.add(ASName.k_DoubleQuote);
        markingOperators.add(ASName.k_sh);
        markingOperators.add(ASName.k_Do);
    }

    /**
     * Exact operator order of a filled rectangle path drawn in one colour and followed by a colour
     * reset: set colour, move, four lines, close, fill, set colour. sequenceContraintsSatisfied
     * checks the operands of entries 0 and 8.
     */
    private static final ASName[] matchSequence = new ASName[] { ASName.k_rg,
                                                  ASName.k_m, ASName.k_l, ASName.k_l,
                                                  ASName.k_l, ASName.k_l, ASName.k_h,
                                                  ASName.k_f, ASName.k_rg
                                                };

    /**
     * Name of the hidden numeric field that stores each portfolio entry's 1-based position;
     * setupSort sorts the portfolio on it.
     */
    private static final String strIndexKey = "index_key";

    /**
     * ASName form of strIndexKey, used as the key in the collection schema, in each item's data
     * and in the sort.
     */
    private static final ASName indexKey = ASName.create(strIndexKey);

    private static final boolean matchOnlyIfFirstMarkingOperator = true;

    /**
     * Read in removeBackground: when true, the first accepted match ends matching on that page.
     */
    private static final boolean removeFirstOccurrenceOnly = true;

    private static final double backgroundToPageRectMinRatio = 0.75;

    private static final boolean assumeBackgroundIsInsetOfPageRect = false;

    /**
     * Builds fresh open options with the DCT encode and JBIG2 custom filters registered; used for
     * documents parsed from files or bytes and for the one-page image holder documents.
     */
    private static PDFOpenOptions createCustomFilterOpenOptions() {
        PDFOpenOptions openOptions = PDFOpenOptions.newInstance();

        ArrayList customFilters = new ArrayList(2);
        customFilters.add(new DCTCustomEncodeFilter());
        customFilters.add(new JBIG2CustomFilter());
        openOptions.registerCustomFilters(customFilters);

        return openOptions;
    }


    /**
     * Parses a PDF from a path, reading it either through a random access file reader or through a
     * stream reader depending on useRaf, then decrypts it and loads the page tree.
     */
    private PDFDocument readInternal(String password, String source, boolean absorbError, boolean useRaf) throws PDFException, IOException {
        PDFDocument pdfDocument = null;
        ByteReader inputFile = null;
        try {
            if(useRaf) inputFile = PDFDocUtil.getRAFByteReader(source);
            else inputFile = PDFDocUtil.getInputStreamByteReader(source);
            pdfDocument = PDFDocument.newInstance(inputFile, createCustomFilterOpenOptions());
            getPdfDocSecurityHandler().checkNDecrypt(pdfDocument, password, absorbError);
            try {
                // Loading the page tree here surfaces a broken page structure at open time,
                // reported as an invalid document, instead of failing later inside an operation.
                pdfDocument.requirePages();
            }catch(Exception ex) {
                throw new PDFInvalidDocumentException(ex);
            }
        }
        catch (Exception e) {
            // Closes both the document and the underlying reader, so a file opened for parsing is
            // released even though the read failed.
            try { if (pdfDocument != null) pdfDocument.close(); if (inputFile != null) inputFile.close();} catch (Exception e1) {}
            if (e instanceof PDFUnsupportedFeatureException) {
                throw (PDFUnsupportedFeatureException) e;
            }
            else if (e instanceof PDFException) {
                throw (PDFException) e;
            }else if (e instanceof PDFInvalidDocumentVariableException) {
                throw (PDFInvalidDocumentVariableException) e;
            }
            else if (e instanceof IOException) {
                throw (IOException) e;
            }
            else 
                throw new IOException(e.getMessage());
        }
        return pdfDocument;
    }


    /**
     * Reports whether the source parses as a PDF; any failure gives false. No password or
     * decryption is applied, and the document and reader are closed in every case.
     */
    public static boolean readFile(String source) {
        PDFDocument pdfDocument = null;
        ByteReader inputFile = null;
        boolean isPdf = false;
        try{ 
            inputFile = PDFDocUtil.getInputStreamByteReader(source);
            pdfDocument = PDFDocument.newInstance(inputFile, createCustomFilterOpenOptions()); 
            isPdf = true; 
        }
        catch(Exception ex){isPdf = false;}
        finally{ try { if (pdfDocument != null) pdfDocument.close(); if (inputFile != null) inputFile.close();} catch (Exception e1) {} }
        return isPdf;
    }

    /**
     * Loads a keystore of the given type from a file; the input stream is closed even when loading
     * fails, and the exception is left to the caller.
     */
    private KeyStore getKeyStore(String keystoreFile, String keystorePassword, String storeType) throws Exception {
        KeyStore keystore;
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(keystoreFile);
            keystore = KeyStore.getInstance(storeType);
            keystore.load(fis, keystorePassword.toCharArray());
            return keystore;
        }finally{
            if(fis != null)
                fis.close();
        }
    }

    /**
     * Tries the keystore as JKS first and, on any failure that is not an ApplicationException, as
     * PKCS12. ApplicationException passes through unchanged from either attempt; a failure of the
     * PKCS12 attempt is reported as InvalidKeystoreException.
     */
    private KeyStore getKeyStore(String keystoreFile, String keystorePassword) {
        try{
            return getKeyStore(keystoreFile, keystorePassword, JKS_TYPE);
        }
        catch(ApplicationException e){
            throw e;
        }
        catch(Exception e){
            try{
                return getKeyStore(keystoreFile, keystorePassword, PKCS12_TYPE);
            }
            catch(ApplicationException e1){         
                throw e1;
            }
            catch(Throwable t){
                throw new InvalidKeystoreException(t); 
            }
        }
    }

    //returns the first alias of the keystore
    private String getKeyAlias(KeyStore keystore) throws KeyStoreException{
        // Returns the first alias the keystore enumerates, or null for an empty store; which alias
        // comes first depends on the keystore's own enumeration order.
        String keyalias = null;
        Enumeration aliases;
        aliases = keystore.aliases();
        if (aliases.hasMoreElements())
            keyalias = (String)aliases.nextElement();
        return keyalias;
    }

    /**
     * Builds signing credentials from a keystore file. The key password falls back to the keystore
     * password, and a null or blank alias falls back to the first alias in the store. The chosen
     * alias must have a non-empty certificate chain.
     */
    public Credentials getCredentials (String keystoreFile, String keyPassword, String keyalias, String keystorePassword){
        Credentials cred = null;

        //if keystore file name is null or empty or if file doesnt exist, send an error.
        if (keystoreFile == null || keystoreFile.trim().length() == 0 || new File (keystoreFile).exists() == false)
            throw new KeyStoreNotFoundException(keystoreFile); //throws error (key not found) keystore file name invalid
        if (keyPassword == null)
            keyPassword = keystorePassword;
        KeyStore keystore = getKeyStore(keystoreFile, keystorePassword);
        try {
            if (keyalias == null || keyalias.trim().length() == 0)
                keyalias = getKeyAlias(keystore);

            // A null or empty chain means the alias has no key entry with certificates, for
            // example a mistyped alias or a null alias from an empty store.
            Certificate[] chain = keystore.getCertificateChain(keyalias);
            if (chain == null || chain.length == 0)
                throw new KeyNotFoundException(keyalias);

            // A wrong key password surfaces here as UnrecoverableKeyException and is mapped to
            // UnrecoverablePrivateKeyException; other unexpected failures become
            // UnabletoSignPDFUsingGivenKeyStoreException with only the keystore path.
            PrivateKey privateKey = (PrivateKey) keystore.getKey(keyalias, keyPassword.toCharArray());
            X509Certificate cert = (X509Certificate) keystore.getCertificate(keyalias);
            // The private key, the alias's own certificate and the full chain together make up the
            // credentials.
            cred = CredentialFactory.newInstance().createCredentials(privateKey, cert, chain);
        }
        catch (UnrecoverableKeyException e) { throw new UnrecoverablePrivateKeyException(e); }
        catch(ApplicationException a){throw a;}
        catch (Exception e) { throw new UnabletoSignPDFUsingGivenKeyStoreException(keystoreFile); }
        return cred;
    }
    
    /**
     * Builds a portfolio: a one-page cover document whose embedded files are the given wrapped
     * PDFs, plus a collection schema and sort. Entries with a file path are embedded from disk;
     * the others are serialized from their open document, which closes that document.
     */
    public PDFDocument createPortfolio(List pdfs, String destination) throws PDFException, IOException {
        PDFDocument collection = createNewDocument();
        Set keySet = new HashSet();
        // 1-based position of each entry, stored in the hidden index field so the portfolio sorts
        // in input order; the third wrapper gets 3.
        int count = 0;
        for(Object pdf : pdfs){
            PDFDocWrapper wrap = (PDFDocWrapper)pdf;
            // count is incremented in both branches, so every entry gets a distinct index
            // whichever way it is embedded.
            if(wrap.getFilePath() != null) setupFile(collection, (PDFDocWrapper)pdf, keySet, ++count);
            else setupPDFFile(collection, (PDFDocWrapper)pdf, keySet, ++count);
        }
        PDFPortableCollection collectionDict = PDFPortableCollection.newInstance(collection);
        // Defaults the initial document name when no destination is given.
        if(destination == null) destination = "collection";
        collectionDict.setInitialDocumentName(new ASString(destination));
        collection.requireCatalog().setCollection(collectionDict);
        // Schema and sort are built after every entry is set up, because keySet collects the
        // custom field names while the entries are processed.
        collectionDict.setSchema(setupSchema(collection, keySet));
        collectionDict.setSort(setupSort(collection, keySet));
        return collection;
    }
    
    /**
     * New document with one empty 612 by 792 page, 8.5 by 11 inches at 72 units per inch, used as
     * the portfolio's cover page.
     */
    private PDFDocument createNewDocument() throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException{
        PDFDocument collection = PDFDocument.newInstance(PDFOpenOptions.newInstance());
        PDFRectangle mediaBox = PDFRectangle.newInstance(collection, 0,0, 612, 792);
        PDFPage emptyPage = PDFPage.newInstance(collection, mediaBox);
        PDFPageTree.newInstance(collection, emptyPage);
        return collection;
    }
    
    /**
     * Sorts entries on the hidden index field only; the keys set is accepted but not used here.
     */
    private PDFCollectionSort setupSort(PDFDocument collection, Set keys) throws PDFException{
        PDFCollectionSort sort = PDFCollectionSort.newInstance(collection, null);
        sort.setNames(new ASName[]{indexKey});
        return sort;
    }

    /**
     * Defines the portfolio's columns: the hidden numeric index field at order 0, then one text
     * column per collected key, numbered from 1 in the set's iteration order.
     */
    private PDFCollectionSchema setupSchema(PDFDocument collection, Set keys) throws PDFException{
        PDFCollectionSchema schema = PDFCollectionSchema.newInstance(collection);
        
        PDFCollectionField field = PDFCollectionField.newInstance(collection, null,PAGE_END_CHECK);
        field.setName(strIndexKey);
        field.setOrder(0); //first
        // Hidden so the ordering number does not appear as a visible column.
        field.setVisibility(false); //inivisible
        field.setFieldType(PDFCollectionFieldType.number);
        schema.set(indexKey, field);
        
        Iterator itr = keys.iterator();
        int i = 1;
        // A HashSet has no fixed iteration order, so the column order of custom keys is not tied
        // to the order they were supplied.
        while(itr.hasNext()){
            String keyStr = (String)itr.next();
            field = PDFCollectionField.newInstance(collection, null, keyStr);
            field.setName(keyStr);
            field.setOrder(i++);
            field.setFieldType(PDFCollectionFieldType.text);
            schema.set(ASName.create(keyStr), field);
        }
        return schema;
    }
    
    /**
     * Embeds a PDF held in memory. writeDocument closes the wrapped document after serializing it,
     * so the wrapper's document can't be used afterwards.
     */
    private void setupPDFFile(PDFDocument collection, PDFDocWrapper wrap, Set keys, int count) throws PDFException, IOException{
        byte[] attByte = writeDocument(wrap.getDoc(), null);
        ByteReader attByteReader = new ByteBufferByteReader(attByte);
        // The same current time is passed for both dates in the file info.
        ASDate modDate = new ASDate();
        PDFEmbeddedFile embeddedFile = PDFEmbeddedFile.newInstance(collection, PDFEmbeddedFileInfo.newInstance(collection, attByte.length, modDate, modDate), attByteReader);
        // The entry is named by the wrapper's called source, turned into bytes with the platform
        // default charset.
        PDFFileSpecification fileSpec = PDFFileSpecification.newInstance(collection, wrap.getCalledSource().getBytes(), embeddedFile);
        
        PDFCollectionItem colItem = PDFCollectionItem.newInstance(collection);
        Map args = wrap.getArgsPortfolio();
        
        // Every entry carries its index under index_key, even when it has no portfolio arguments.
        PDFCollectionItemData data = PDFCollectionItemData.newInstance(collection, new Integer(count),indexKey);
        colItem.setData(indexKey, data);
        
        // Each argument becomes a text value on this entry and its key is added to keys, so
        // setupSchema creates a column for it; values are cast to String.
        if(args != null){
            for(Object argKey : args.keySet()){
                String key = (String)argKey;
                keys.add(key); //save a list of all keys...
                ASName itemKey = ASName.create(key);
                String value = (String)args.get(key);
                //now data
                data = PDFCollectionItemData.newInstance(collection, value,itemKey);
                colItem.setData(itemKey, data);
            }
        }
        fileSpec.setCollectionItem(colItem);
        
        // procure calls create the names dictionary and the embedded-files tree when missing, so
        // the first entry sets them up and later entries reuse them.
        PDFNameDictionary nameDictionary = collection.requireCatalog().procureNameDictionary();
        PDFNamedEmbeddedFiles namedFiles = nameDictionary.procureNamedEmbeddedFiles();
        
        // Entries are keyed by called source in the name tree; two wrappers with the same source
        // use the same key.
        namedFiles.addEntry(new ASString(wrap.getCalledSource()), fileSpec);
    }
    
    /**
     * Embeds a PDF file straight from disk through a lazily opened random access reader instead of
     * loading it into memory here.
     */
    private void setupFile(PDFDocument collection, PDFDocWrapper wrap, Set keys, int count) throws PDFException, IOException{
        File attFile = new File(wrap.getFilePath());
        ByteReader attByteReader = new LazyRandomAccessFileByteReader(attFile);
        // Uses the file's last-modified time; the other date passed below is the current time.
        ASDate modDate = new ASDate(new java.util.Date(attFile.lastModified()));
        // The length comes from the reader and is cast to int for the file info.
        PDFEmbeddedFile embeddedFile = PDFEmbeddedFile.newInstance(collection, PDFEmbeddedFileInfo.newInstance(collection, (int)attByteReader.length(), new ASDate(), modDate), attByteReader);
        // The entry is named by the file's absolute path, both in the file specification and in
        // the name tree.
        PDFFileSpecification fileSpec = PDFFileSpecification.newInstance(collection, attFile.getAbsolutePath().getBytes(), embeddedFile);
        
        PDFCollectionItem colItem = PDFCollectionItem.newInstance(collection);
        Map args = wrap.getArgsPortfolio();
        
        PDFCollectionItemData data = PDFCollectionItemData.newInstance(collection, new Integer(count),indexKey); 
        colItem.setData(indexKey, data);
        
        if(args != null){
            for(Object argKey : args.keySet()){
                String key = (String)argKey;
                keys.add(key); //save a list of all keys...
                ASName itemKey = ASName.create(key);
                String value = (String)args.get(key);
                //now data
                data = PDFCollectionItemData.newInstance(collection, value,itemKey);
                colItem.setData(itemKey, data);
            }
        }
        fileSpec.setCollectionItem(colItem);
        
        PDFNameDictionary nameDictionary = collection.requireCatalog().procureNameDictionary();
        PDFNamedEmbeddedFiles namedFiles = nameDictionary.procureNamedEmbeddedFiles();
        
        namedFiles.addEntry(new ASString(attFile.getAbsolutePath()), fileSpec);
    }
    
   
	/**
	 * Executes operation on PDF document readSignatureFields
	 * 
	 * @param pdfdoc
	 * @return
	 * @throws PDFInvalidDocumentException
	 * @throws PDFIOException
	 * @throws PDFSecurityException
	 */
    public QueryTable readSignatureFields(PDFDocument pdfdoc) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {

        // One row per signature field with its qualified name and YES/NO flags; column names and
        // types come from PDFDocUtil.
        QueryTable res = new QueryTable(0, PDFDocUtil.SignatureColumnsNames , PDFDocUtil.SignatureColumnTypes); 
        //Getting the instance of the signature manager associated with the PDF
        SignatureManager sigmgr = SignatureManager.newInstance(pdfdoc);
        // The certification field's name, if any, decides which signed field is reported as
        // AUTHORED rather than SIGNED.
        SignatureFieldInterface sfi = sigmgr.getCertifiedSignatureField();
        String sfiname = "";
        if (sfi != null)
            sfiname = sfi.getQualifiedName();
        if (sigmgr.hasSignatureFields()) {
            //Get the iterator of the signatures
            Iterator<SignatureFieldInterface> iter = sigmgr.getDocSignatureFieldIterator();
            while (iter.hasNext()) {
                SignatureFieldInterface sigfield = iter.next();
                QueryFunction.QueryAddRow(res);

                QueryFunction.QuerySetCell(res, "FIELDNAME", sigfield.getQualifiedName());
                //Checking if the signature is signed
                if (sigfield.isSigned()) {
                    //Check if the signature is the certification signature
                    if (sigfield.getQualifiedName().equals(sfiname)) {
                        // A signed certification field is reported as authored and not as signed;
                        // every other signed field is the reverse.
                        QueryFunction.QuerySetCell(res, "AUTHORED", "YES");
                        QueryFunction.QuerySetCell(res, "SIGNED", "NO");
                    } else {
                        QueryFunction.QuerySetCell(res, "SIGNED", "YES");
                        QueryFunction.QuerySetCell(res, "AUTHORED", "NO");
                    }
                } else {
                    QueryFunction.QuerySetCell(res, "SIGNED", "NO");
                    QueryFunction.QuerySetCell(res, "AUTHORED", "NO");    
                }
                // The CAN_BE columns report what the toolkit permits for the field, independent of
                // whether it already carries a signature.
                if (sigfield.isSigningPermitted()) {
                    QueryFunction.QuerySetCell(res, "CAN_BE_SIGNED", "YES");                    
                } else {
                    QueryFunction.QuerySetCell(res, "CAN_BE_SIGNED", "NO");                    
                }
                if (sigfield.isCertifyingPermitted()) {
                    QueryFunction.QuerySetCell(res, "CAN_BE_AUTHORED", "YES");
                } else {
                    QueryFunction.QuerySetCell(res, "CAN_BE_AUTHORED", "NO");
                }
                if (sigfield.isVisible()) {
                    QueryFunction.QuerySetCell(res, "VISIBLE", "YES");
                } else {
                    QueryFunction.QuerySetCell(res, "VISIBLE", "NO");
                }
            }
        }
        return res;
    }
    
    
    //Checking whether the PDF is XFA document. If yes then create an XFA DOM Service.
    public void checkAndCreateXFADomService(PDFDocument pdfdoc) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        // Type detection sits outside the try, so its exceptions propagate; only a failure while
        // building the XFA DOM is ignored.
        PDFDocument.PDFDocumentType type = XFAService.getDocumentType(pdfdoc);
        try{
            // For XFA documents the DOM is built with processing options; the returned DOM is not
            // stored.
            if (type.isXFA())
                XFADOMService.getXFADOM(pdfdoc, new XFAProcessingOptions(true, true));
        }catch (Exception e) {
            
        }
       
    }


	/**
	 * Executes operation on PDF
	 * 
	 * @param pdfdoc
	 * @param field
	 * @return
	 * @throws PDFInvalidDocumentException
	 * @throws PDFIOException
	 * @throws PDFSecurityException
	 * @throws PDFInvalidParameterException
	 */
    public SignatureFieldInterface getSignatureField(PDFDocument pdfdoc, String field) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException{
        // Finds a signature field by qualified name. An exact match wins over a case-insensitive
        // one, so of two fields differing only in case the exact one is returned.
        SignatureManager sigmgr = SignatureManager.newInstance(pdfdoc);
        SignatureFieldInterface sfi = null;
        //check with signature field name
        if (sigmgr.hasSignatureFields()) {
            Iterator<SignatureFieldInterface> iter = sigmgr.getDocSignatureFieldIterator();
            while (iter.hasNext()) {
                SignatureFieldInterface sigfield = iter.next();
                if (sigfield.getQualifiedName().equals(field)) {
                    sfi = sigfield;
                    break;
                }
            }
        }
        if (sfi != null)
            return sfi;
        
        //check with signature field name ignoring case
        if (sigmgr.hasSignatureFields()) {
            // Second pass, reached only when there was no exact match; the first case-insensitive
            // match in iteration order is taken.
            Iterator<SignatureFieldInterface> iter = sigmgr.getDocSignatureFieldIterator();
            while (iter.hasNext()) {
                SignatureFieldInterface sigfield = iter.next();
                if (sigfield.getQualifiedName().equalsIgnoreCase(field)) {
                    sfi = sigfield;
                    break;
                }
            }
        }
        // No match in either pass is an error rather than a null return.
        if(sfi == null)
            throw new SignatureFieldNotFoundException(field, pdfdoc);//signature field name not found
        return sfi;
    }

  
	/**
	 * Executes operation on PDF document getSignatureField
	 * 
	 * @param pageNos
	 * @param position
	 * @param width
	 * @param height
	 * @param pdfdoc
	 * @param fieldName
	 * @return
	 * @throws PDFInvalidDocumentException
	 * @throws PDFIOException
	 * @throws PDFSecurityException
	 * @throws PDFInvalidParameterException
	 */
    public SignatureFieldInterface getSignatureField(String pageNos, int[] position, double width, double height, PDFDocument pdfdoc, String fieldName) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        // Creates a new signature field on one page. With no page value the first page is used;
        // otherwise the single 1-based page from getFirstPage is turned into a zero-based index.
        SignatureFieldInterface sfi = null;
        int pageno;
        if(pageNos == null){
            pageno = 0;
        }
        else {
            pageno = getFirstPage(pageNos,pdfdoc);
            pageno--;
        }
        // Default zero-size rectangle at the origin, used when no position is given.
        double[] coords = {0.0,0.0,0.0,0.0};
        if(position != null){
            try{
                // Turns a corner and a size into a rectangle; position 100,200 with width 150 and
                // height 50 gives 100, 200, 250, 250.
                coords = getCoordinateArray(position, width, height);
            }catch(Exception e){
                // Any failure, including a negative size or a short position array, is reported
                // with the raw inputs and the document attached.
                String input = position[0] + " " + position[1] + " " + width + " " + height;  
                throw new InvalidCoordinateException(input, pdfdoc);//invalid coordinate values
            }
        }
        
        PDFPage page = pdfdoc.requireCatalog().getPages().getPage(pageno);
        PDFRectangle annotRect = PDFRectangle.newInstance(pdfdoc, new ASRectangle(coords));
        // procure returns the existing form or creates one, so a document without a form gets one
        // here.
        PDFInteractiveForm iform = pdfdoc.requireCatalog().procureInteractiveForm();//getting the new or existing form
        // Without a name the factory receives the form; with a name it receives the name instead.
        if(fieldName == null)
            sfi = SignatureFieldFactory.createSignatureField(page, annotRect, iform);
        else
            sfi = SignatureFieldFactory.createSignatureField(page, annotRect, fieldName);
        return sfi;
    }

 
	/**
	 * Executes operation on PDF document
	 * 
	 * @param pdfdoc
	 * @param field
	 * @throws PDFInvalidDocumentException
	 * @throws PDFIOException
	 * @throws PDFSecurityException
	 * @throws PDFInvalidParameterException
	 */
    public void unsignSignature(PDFDocument pdfdoc, String field) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException{
        // Removes the signature from one named field; the field must exist, found exactly or
        // ignoring case, and must be signed.
        SignatureManager sigmgr = SignatureManager.newInstance(pdfdoc);
        SignatureFieldInterface sfi = getSignatureField(pdfdoc, field);
        if (sfi.isSigned()) {
                sigmgr.unsignSignatureField(sfi);
        } else {
            throw new SignatureFieldNotSignedException(pdfdoc);//signature not  signed
        }
    }
    
    /**
     * Executes operation on PDF
     *  unsignAllSignatures
     * 
     * @param pdfdoc
     * @throws PDFInvalidDocumentException
     * @throws PDFIOException
     * @throws PDFSecurityException
     * @throws PDFInvalidParameterException
     */
    public void unsignAllSignatures(PDFDocument pdfdoc) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException{
        // Removes every signature at once; a document with no signed field is an error rather than
        // a no-op.
        SignatureManager sigmgr = SignatureManager.newInstance(pdfdoc);
        
        if (sigmgr.hasSignedSignatureFields()) {
            sigmgr.unsignAllPDFSignatureFields();
        } else {
            throw new NoSignaturesInPDFException(pdfdoc);//signature not found
        }
    }
  
	/**
	 * Executes operation on PDF document
	 * 
	 * @param pdfdoc
	 * @param result
	 * @throws PDFInvalidDocumentException
	 * @throws PDFIOException
	 * @throws PDFSecurityException
	 * @throws PDFInvalidParameterException
	 * @throws PDFConfigurationException
	 * @throws PDFSignatureException
	 */
    public void validateSignatures(PDFDocument pdfdoc, Struct result) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException, PDFConfigurationException, PDFSignatureException {
        // Results are gathered in a case-insensitive map and copied into result at the end.
        Map res = new CaseInsensitiveMap();
        res.put("SUCCESS", true);
        List<String> invalidSignatures = new ArrayList<String>();
              
        SignatureManager sigMgr = SignatureManager.newInstance(pdfdoc);
        // At least one signed field is required; unsigned fields are skipped in the loop.
        if (!sigMgr.hasSignedSignatureFields()){
            throw new NoSignaturesInPDFException(pdfdoc);//no signatures
        }
        Iterator<SignatureFieldInterface> iter = sigMgr.getDocSignatureFieldIterator();
        while (iter.hasNext()) {
            SignatureFieldInterface sigfield = iter.next();
            if (sigfield.isSigned()) {
                // A fresh non-FIPS crypto context and provider are created for each signed field.
                CryptoContext cryptoContext = new CryptoContext(CryptoMode.NON_FIPS_MODE, null, null);
                SignatureServiceProvider defaultCryptoProvider = new CertJNonFIPSProvider(cryptoContext);

                // enable A9 validation with the non-FIPS provider
                SignatureOptions options = SignatureOptions.newInstance();
                options.enableA9Validation();

                // Only overall validity is kept; a failed check adds the field's qualified name to
                // the invalid list.
                boolean valid = SignatureManager.validate(sigfield, options, defaultCryptoProvider).isValid();
                if (valid == false)
                    invalidSignatures.add(sigfield.getQualifiedName());
            }
        }
        // SUCCESS starts true and turns false if any field failed; INVALIDSIGNATURES is set
        // whenever the method returns, empty when every signature is valid.
        if (invalidSignatures.size() > 0)
            res.put("SUCCESS", false);
        res.put("INVALIDSIGNATURES", invalidSignatures);
        result.putAll(res);
    }
 
	/**
	 * Executes operation on PDF document
	 * 
	 * @param outputPDFFileName
	 * @param pdfDocument
	 * @param credentials
	 * @param signaturefield
	 * @param author
	 * @param flatten
	 * @throws PDFInvalidDocumentException
	 * @throws PDFIOException
	 * @throws PDFSecurityException
	 * @throws PDFUnableToCompleteOperationException
	 * @throws IOException
	 * @throws PDFFontException
	 * @throws PDFConfigurationException
	 * @throws PDFInvalidParameterException
	 */
    public void signAndWriteDocument(String outputPDFFileName, PDFDocument pdfDocument, Credentials credentials, SignatureFieldInterface signaturefield, boolean author, boolean flatten) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFUnableToCompleteOperationException, IOException, PDFFontException, PDFConfigurationException, PDFInvalidParameterException{
        // Signs or certifies the document into a temporary file in the output's own directory,
        // then replaces the output with it. The source document is closed whether or not signing
        // succeeds.
        File outputFile = VFSFileFactory.getFileObject(outputPDFFileName);
        File parentDir = outputFile.getParentFile();
        // The target directory must exist and be a directory; the document is closed before
        // throwing so it is not left open.
        if(parentDir == null || !parentDir.exists() || parentDir.isFile()) {
            pdfDocument.close();
            throw new PDFNoDirectoryException(outputPDFFileName);
        }
        // A read-only output can't be replaced, so the call fails before any signing work.
        if(DirFileUtils.isReadOnly(outputFile)) {
            pdfDocument.close();
            throw new DirFileIsReadOnlyException(outputFile.getAbsolutePath(), "delete", "source");
        }
        ByteWriter outputPDF = null;
        File tempoutputFile = null;
        File resultFile = null;
        // Set once signing has written the temporary file; while it stays false, finally deletes
        // the temporary file.
        boolean tempfileDeleteFlag = false;
        try {
            // Created next to the target, so the final renameTo moves it within one directory.
            tempoutputFile = File.createTempFile("cfm", ".tmp", parentDir);
            if(DirFileUtils.isReadOnly(tempoutputFile)) {
                pdfDocument.close();
                throw new DirFileIsReadOnlyException(outputFile.getAbsolutePath(), "delete", "source");
            }
            RandomAccessFile outputPDFFile = new RandomAccessFile(tempoutputFile, "rw");
            outputPDF = new RandomAccessFileByteWriter(outputPDFFile);
            SignatureManager sigmgr = SignatureManager.newInstance(pdfDocument);
            // Certifying requires a document with neither a certification signature nor any signed
            // field.
            if (author) {
                if (sigmgr.getCertificationSignature() != null)
                    throw new DocumentAlreadyCertifiedException(pdfDocument);//document already certified
                if (sigmgr.hasSignedSignatureFields())
                    throw new SignaturesAlreadyExistException(pdfDocument);//signatures exist
                try{
                    sigmgr.certify(signaturefield, credentials, outputPDF);
                    tempfileDeleteFlag = true;
                }catch (Exception e) {
                    // Any certify failure is reported as UnableToCertifyDocumentException without
                    // its cause.
                    throw new UnableToCertifyDocumentException(pdfDocument);
                }
            } else {
                sigmgr.sign(signaturefield, credentials, outputPDF);
                tempfileDeleteFlag = true;
            }
            // Flattening is requested after the signing call, on the same field.
            if (flatten)
                sigmgr.flattenSignatureField(signaturefield);
            // Reached only without an exception; otherwise the exception propagates and the
            // replacement below is never attempted.
            resultFile = tempoutputFile;
        } finally {
            // Writer and document are closed on every path, so the document can't be reused after
            // this call.
            if (outputPDF != null)
                outputPDF.close();
            if (pdfDocument != null)
                pdfDocument.close();
            if(!tempfileDeleteFlag) try { tempoutputFile.delete(); } catch (Exception e) {}
        }
        // An existing output is deleted before the rename; if that fails the new file is removed
        // and the call fails, leaving no stray temporary file.
        if (outputFile.exists() && !outputFile.delete()){
            resultFile.delete();
            throw new CouldNotDeleteFileException(outputPDFFileName);
        }
        // A failed rename here is not retried with a copy; the new file is removed and the call
        // fails.
        if (!resultFile.renameTo(outputFile)) {
            resultFile.delete();
            throw new CouldNotDeleteFileException(outputPDFFileName);
        }
    }
    
	/**
	 * Saves without forced compression.
	 */
	public void writeDocument(String outputPDFFileName, PDFDocument pdfDocument, PDFSaveOptions saveOption) throws IOException, PDFException {
		writeDocument(outputPDFFileName, pdfDocument, saveOption,false);
	}

    /**
     * Saves the document to a path by writing a temporary file in the target directory and moving
     * it into place. The document is closed by the save, and also before the early directory
     * errors.
     */
    public void writeDocument(String outputPDFFileName, PDFDocument pdfDocument, PDFSaveOptions saveOption, boolean encodeAll) throws IOException, PDFException {
    	File outputFile = VFSFileFactory.getFileObject(outputPDFFileName);
    	File parentDir = outputFile.getParentFile();
    	if(parentDir == null || !parentDir.exists() || parentDir.isFile()) {
            pdfDocument.close();
    		throw new PDFNoDirectoryException(outputPDFFileName);
    	}
    	if(DirFileUtils.isReadOnly(outputFile)) {
    		pdfDocument.close();
    		throw new DirFileIsReadOnlyException(outputFile.getAbsolutePath(), "delete", "source");
    	}
    	// The private overload creates the temporary file, saves into it and closes the document.
    	File resultFile = writeDocument(parentDir, pdfDocument, saveOption, encodeAll);
        if (outputFile.exists() && !outputFile.delete()){
            resultFile.delete();
            throw new CouldNotDeleteFileException(outputPDFFileName);
        }
        // If renameTo fails the content is copied to the target instead, and the temporary file is
        // deleted either way.
        if (!resultFile.renameTo(outputFile)) {
            // failed to rename try FileUtils.copyFile 
            try {
            	FileUtils.copyFile(resultFile, outputFile.getAbsolutePath());
            }
            catch (IOException e) {
                // A failed copy is reported the same way as a failed delete of the target.
                throw new CouldNotDeleteFileException(outputPDFFileName);
            }
            finally {
                resultFile.delete();
            }
        }
    }

    /**
     * Creates a cfm*.tmp file in directory, saves into it and returns it for the caller to move.
     * The document is closed in finally, also when saving fails.
     */
    private File writeDocument(File directory, PDFDocument pdfDocument, PDFSaveOptions saveOption, boolean encodeAll) throws IOException, PDFException {
        ByteWriter outputPDF = null;
        try {
            File outputFile = File.createTempFile("cfm", ".tmp", directory);
            if(DirFileUtils.isReadOnly(outputFile)) {
                pdfDocument.close();
                throw new DirFileIsReadOnlyException(outputFile.getAbsolutePath(), "delete", "source");
            }
            RandomAccessFile outputPDFFile = new RandomAccessFile(outputFile, "rw");
            
            outputPDF = new RandomAccessFileByteWriter(outputPDFFile);
 
            // A null option means a full save; encodeAll sets forced compression in both branches.
            if (saveOption == null){
                saveOption = PDFSaveFullOptions.newInstance();
                saveOption.setForceCompress(encodeAll);
                pdfDocument.save(outputPDF, saveOption);
            }else{
                saveOption.setForceCompress(encodeAll);
                pdfDocument.save(outputPDF, saveOption);
            }
            return outputFile;
        }
        finally {
            if (outputPDF != null)
                outputPDF.close();
            if (pdfDocument!=null)
            	pdfDocument.close();
        }
    }
    
    /**
     * Serializes the document into a byte array, with a full save when no option is given. Any
     * failure is wrapped in PDFDocException, and the document is closed afterwards in every case.
     */
    public byte[] writeDocument(PDFDocument pdfDocument, PDFSaveOptions saveOption) throws IOException, PDFException{
        ByteWriter outputPDF = null;
        try{
            outputPDF = new ByteArrayByteWriter();
            if(saveOption == null)
                saveOption = PDFSaveFullOptions.newInstance();
            pdfDocument.save(outputPDF, saveOption);
            return ((ByteArrayByteWriter)outputPDF).toByteArray();
        }catch (Exception e) {
            throw new PDFDocException(e, pdfDocument);
        }
        finally {
            if (outputPDF != null)
                outputPDF.close();
            if (pdfDocument!=null)
                pdfDocument.close();
        } 
    }

	/**
	 * Executes the operation on PDF document getJavascriptEventForFormField
	 * 
	 * @param doc
	 * @throws Exception
	 */
    public void getJavascriptEventForFormField(PDFDocument doc) throws Exception {
        // Runs the document's form scripts: document-level scripts first, then every field's
        // calculate and format actions, then regenerates appearances for formatted values. A
        // handler already registered for the document is reused; otherwise one is created with the
        // bundled form scripts.
        JavaScriptHandler jsHandler = JavaScriptHandler.getRegisteredInstance(doc);
        if (jsHandler == null) {
            // Scripts run with the permissions the security policy grants to the current request
            // URL.
            ProtectionDomain domains = createProtectionDomain();
            ChainedInputStream chain = getAcroScripts();
            // Without the bundled scripts no handler is created and nothing is executed.
            if (chain == null)
                return;
            jsHandler = JavaScriptHandler.getInstance(doc, chain,domains, PermissionsManager.newInstance(doc), true);
        }
        // The nocache named script is removed before the document-level scripts run.
        removeNoCache(doc);
        try{
            // Errors in document-level scripts are ignored so field events still run.
            jsHandler.executeDocumentScript();
        }catch(PDFException e){}
        
        executeCalculateEvents(doc, jsHandler);
    }
    
    /**
     * Removes the named script nocache if present; any failure, such as a document without a names
     * dictionary or named scripts, is ignored.
     */
    private void removeNoCache(PDFDocument pdfDocument) {
        try{
            PDFNameDictionary pdfNameDictionary = pdfDocument.requireCatalog().getNameDictionary();  
            PDFNamedJavaScripts namedScripts = pdfNameDictionary.getNamedJavaScripts();
            namedScripts.removeEntry(new ASString("nocache")); 
        } catch (Exception e) {}
    }

    /**
     * Chains the two bundled script resources, AForm.js then Annots.js, into one stream for the
     * handler; an IOException while opening them gives null.
     */
    private ChainedInputStream getAcroScripts() {
        URL resource1 = Thread.currentThread().getContextClassLoader().getResource("coldfusion/pdf/scripts/AForm.js");
        URL resource2 = Thread.currentThread().getContextClassLoader().getResource("coldfusion/pdf/scripts/Annots.js");
        ChainedInputStream chain = null;

        try {
            InputStream[] streamArray = { resource1.openStream(), resource2.openStream() };
            chain = new ChainedInputStream(streamArray);
        } catch (IOException e) {

        }
        return chain;
    }
    

    /**
     * Runs only calculate and format events. Actions come from the field itself when it has
     * additional actions, otherwise from each of its widget annotations; every action found is
     * cast to a JavaScript action.
     */
    private void executeCalculateEvents(PDFDocument doc, JavaScriptHandler jsHandler) throws Exception {
        //Validate and execute format and calculate event on form field
        PDFInteractiveForm acroForm = doc.getInteractiveForm();
        if(acroForm == null)
            return;
        Iterator fieldIterator = acroForm.iterator(true);
        PDFField pdfField = null;
        while (fieldIterator.hasNext()) {                                                          
            pdfField = (PDFField)fieldIterator.next();                                         
            PDFAdditionalActionsField aas = (PDFAdditionalActionsField) pdfField.getAdditionalActions();
            if (aas != null) {                                                                 
                Set aasMap = aas.keySet();                                                                                                                                                                     
                for (Object anAasMap : aasMap) {                      
                    ASName actName = (ASName) anAasMap;
                    PDFAction additionalAction = aas.getAction(actName);
                    PDFJavaScriptEvent event = new PDFJavaScriptEvent(pdfField, (PDFActionJavaScript) additionalAction, actName.asString());
                    // Event names are compared ignoring case; any other event name is skipped.
                    if(event.getEventName().equalsIgnoreCase("calculate") || event.getEventName().equalsIgnoreCase("format")){
                        jsHandler.execute(event);
                    }
                }
            }
            else{
                PDFAnnotationIterator annotIter = pdfField.getAnnotationsIterator();
                while(annotIter != null && annotIter.hasNext()){
                    PDFAnnotation annot = annotIter.next();
                    aas = (PDFAdditionalActionsField) annot.getAdditionalActions();
                    if(aas != null){
                        Set aasMap = aas.keySet();   
                        for (Object anAasMap : aasMap) {                      
                            ASName actName = (ASName) anAasMap;
                            PDFAction additionalAction = aas.getAction(actName);
                            PDFJavaScriptEvent event = new PDFJavaScriptEvent(pdfField, (PDFActionJavaScript) additionalAction, actName.asString());
                            if(event.getEventName().equalsIgnoreCase("calculate") || event.getEventName().equalsIgnoreCase("format")){
                                jsHandler.execute(event);
                            }
                        }
                    }
                }
            }
        }
        // Formatted values produced by the format events are then written into the appearances.
        setFormattedValues(doc, jsHandler);  
    }
    
    /**
     * Writes formatted display values into appearance streams without changing field values: each
     * field's value is swapped for its formatted text, appearances are generated, and the old
     * values are put back.
     */
    private void setFormattedValues(PDFDocument doc, JavaScriptHandler jsHandler) throws PDFException {
        //set always values on formatted fields in AP
        PDFInteractiveForm acroForm = doc.getInteractiveForm();
        if(acroForm == null)
            return;
        if (jsHandler.getFormattedFieldValueMap() != null) {
            // NeedAppearances is cleared so viewers show the generated appearances instead of
            // rebuilding them from the restored raw values.
            doc.getInteractiveForm().setNeedAppearances(false);
            HashMap oldValueMap = new HashMap();
            HashMap map = jsHandler.getFormattedFieldValueMap();
            for (Object mapKey : map.keySet()) {
                String fieldName = (String)mapKey;
                // Each key of the formatted map is looked up as a field known to the handler.
                PDFFieldNode field = jsHandler.getField(fieldName).getNode();
                Object value = map.get(fieldName);
                List val = field.getValueList();
                // A multi-valued (or empty) list is kept whole as the old value; a single value is
                // kept as its string.
                Object oldVal = null;
                if (val != null) {
                    if (val.size() != 1) {
                        oldVal = val;
                    }
                    else {
                        oldVal = val.get(0).toString();
                    }
                }
                // Keyed by field node, so each original value can be restored after appearance
                // generation.
                oldValueMap.put(field, oldVal);
                field.setStringValue(value.toString());
            }
            // Appearances use the document's own font set and locale.
            APResources apResources = new APResources(doc.getCosDocument().getOptions().getFontSet(), doc.getCosDocument().getOptions().getDocLocale(), null);
            APContext apContext = new APContext(apResources, true, null);
            TextFormatter textFormatter = new TextFormatterImpl(doc);
            AppearanceService.generateAppearances(doc, apContext, textFormatter);
            // Restoring must follow generateAppearances; restoring earlier would render the raw
            // values instead of the formatted ones.
            setOldValuesBackOnField(doc, oldValueMap);
        }
    }

    
    /**
     * Puts the saved values back: lists through setValueList, anything else, including null,
     * through setStringValue.
     */
    private void setOldValuesBackOnField(PDFDocument doc, HashMap map) throws PDFException {
        PDFInteractiveForm acroForm = doc.getInteractiveForm();
        if(acroForm == null)
            return;
        for (Object field : map.keySet()) {
            Object value = map.get(field);
            if (value instanceof List)
                ((PDFFieldNode) field).setValueList((List) value);
            else
                ((PDFFieldNode) field).setStringValue((String) value);
        }
    }

    /**
     * Builds a protection domain whose code source is the current request URL with no
     * certificates; its permissions are whatever the installed Policy grants that URL.
     */
    private ProtectionDomain createProtectionDomain() throws MalformedURLException {
        String requestURL = FusionContext.getCurrent().getRequest().getRequestURL().toString();
        CodeSource cs = new CodeSource(new URL(requestURL), (Certificate[]) null);
        PermissionCollection pc = Policy.getPolicy().getPermissions(cs);
        return new ProtectionDomain( cs, pc);
    }


	/**
	 * Executes operation on PDF document
	 * 
	 * @param pdfDocument
	 * @param page
	 * @return
	 * @throws PDFException
	 */
    public PDFDocument deletePagesInternal(PDFDocument pdfDocument, String page) throws PDFException {
        // Deletes the listed pages. A page number above the count is an error, and so is a list
        // that would delete every page.
        PDFPageTree tempPages = pdfDocument.requirePages();
        int totalPagenumber = tempPages.getNumPages();
        int[] pages = new int[tempPages.getNumPages()];
        // pagecount is how many numbers getPages wrote; zero entries are skipped below.
        int pagecount = getPages(page, pages);
        PDFPage[] curPdfPage = new PDFPage[pagecount];
        int pageDelCount = 0;
        for (int i = 0; i < pagecount; i++) {
            if (pages[i] == 0)
                continue;
            if (pages[i] > totalPagenumber) {
                throw new PDFDeleteInvalidPageException("DELETEPAGES", page, pdfDocument);
            }
            // Pages are resolved to objects before any deletion, so removing one does not shift
            // the numbers of those still to be removed.
            curPdfPage[pageDelCount++] = tempPages.getPage(pages[i] - 1);
        }
        // At least one page must remain; for a 3-page document "1-3" or "*" is rejected.
        if (pageDelCount >= totalPagenumber) {
            throw new PDFDeleteInvalidPageException("DELETEPAGES", page, pdfDocument);
        }
        PMMService pmmService = new PMMService(pdfDocument);
        for (int j = 0; j < pageDelCount; j++) {
            // Deletes one page per call, starting from each stored page object.
            pmmService.deletePages(curPdfPage[j], 1);
        }
        return pdfDocument;
    }
    
    /**
     * Resolves a page list to page objects in list order, reporting out-of-range numbers with the
     * caller's action name.
     */
    public PDFPage[] getPagesInternal(PDFDocument pdfDocument, String page, String action) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDFPageTree tempPages = pdfDocument.requirePages();
        int totalPagenumber = tempPages.getNumPages();
        int[] pages = new int[tempPages.getNumPages()];
        int pagecount = getPages(page, pages);
        PDFPage[] curPdfPage = new PDFPage[pagecount];
        int pageDelCount = 0;
        for (int i = 0; i < pagecount; i++) {
            if (pages[i] == 0)
                continue;
            if (pages[i] > totalPagenumber) {
                throw new PDFInvalidPageNumberException(action,page, pdfDocument);
            }
            curPdfPage[pageDelCount++] = tempPages.getPage(pages[i] - 1);
        }
        if (pageDelCount > totalPagenumber) {
            throw new PDFInvalidPageNumberException(action, page, pdfDocument);
        }
        
        // Copied into an exactly sized array because zero entries may have been skipped.
        PDFPage[] result = new PDFPage[pageDelCount];
        for (int j = 0; j < pageDelCount; j++) {
            result[j] = curPdfPage[j];
        }
        return result;
    }
    
    /**
     * Same resolution as the three-argument version, but errors are PDFDeleteInvalidPageException
     * with the MERGE action.
     */
    public PDFPage[] getPagesInternal(PDFDocument pdfDocument, String page) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDFPageTree tempPages = pdfDocument.requirePages();
        int totalPagenumber = tempPages.getNumPages();
        int[] pages = new int[tempPages.getNumPages()];
        int pagecount = getPages(page, pages);
        PDFPage[] curPdfPage = new PDFPage[pagecount];
        int pageDelCount = 0;
        for (int i = 0; i < pagecount; i++) {
            if (pages[i] == 0)
                continue;
            if (pages[i] > totalPagenumber) {
                throw new PDFDeleteInvalidPageException("MERGE", page, pdfDocument);
            }
            curPdfPage[pageDelCount++] = tempPages.getPage(pages[i] - 1);
        }
        if (pageDelCount > totalPagenumber) {
            throw new PDFDeleteInvalidPageException("MERGE", page, pdfDocument);
        }
        
        PDFPage[] result = new PDFPage[pageDelCount];
        for (int j = 0; j < pageDelCount; j++) {
            result[j] = curPdfPage[j];
        }
        return result;
    }
    
    /**
     * Turns a lower-left corner plus size into llx, lly, urx, ury. Negative sizes are rejected; a
     * position array shorter than two gives InvalidCoordinatesException.
     */
    public double[] getCoordinateArray(int[] position, double width, double height) {
        if(width < 0 || height < 0)
            throw new InvalidCoordinatesException("Invalid width or height attribute");
            
        double[] result = new double[4];
        try {
            result[0] = position[0]; 
            result[1] = position[1]; 
            result[2] = position[0] + width;
            result[3] = position[1] + height;
        }catch(Exception e) {
            throw new InvalidCoordinatesException(position + " " + width + " " + height);
        }
        return result;
    }
    
    /**
     * Resolves a page attribute that must name a single page and returns it 1-based; a range such
     * as "2-3" counts as two pages and is rejected.
     */
    public int getFirstPage(String pageAttr, PDFDocument pdfDocument) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {  
        PDFPageTree tempPages = pdfDocument.requirePages();
        int[] pages = new int[tempPages.getNumPages()];
        int x = getPages(pageAttr, pages);
        if (x > 1) 
            throw new InvalidPageValueException(pdfDocument);
        // Numbers above the page count are rejected here; null or "*" selects every page, so on a
        // multi-page document it already fails the single-page check above.
        if (pages[0] > tempPages.getNumPages())
            throw new PageNumberOutOfRangeException(pages[0], pdfDocument);
        return pages[0];
    }
    
    /**
     * Expands a page-list string into 1-based page numbers in pages and returns how many were
     * written. Null or "*" selects every page. Otherwise a trailing asterisk becomes the page
     * count and the text is parsed as a print page range; "1-3,5" fills 1, 2, 3, 5 and returns 4.
     * Any parse failure becomes PDFInvalidPageException.
     */
    private int getPages(String pageAttr, int[] pages) throws PDFInvalidPageException {
        String page = pageAttr;
        if (page == null || page.equals(PAGE_END_CHECK)) {
            for (int i = 0; i < pages.length; i++) { // all pages
                pages[i] = i + 1;
            }
            return pages.length;
        }
        if (page.endsWith(PAGE_END_CHECK)) {
            // Replaces every asterisk in the string, not only the trailing one, with the page
            // count.
            page = page.replaceAll(PAGE_END_REPLACE, "" + pages.length);
        }
        try {
            // Parsing is done by javax.print PageRanges, whose members come back as lower and
            // upper bound pairs.
            PageRanges pageRanges = new PageRanges(page);
            int[][] ranges = pageRanges.getMembers();
            int size = 0;
            for (int i = 0; i < ranges.length; i++) {
                int min = ranges[i][0];
                int max = ranges[i][1];
                for (int j = min; j <= max; j++) {
                    // Filling stops once the array is full, so a long range is cut short instead
                    // of overflowing; numbers above the page count can still be written and are
                    // checked by the callers.
                    if (size == pages.length)
                        break;
                    pages[size++] = j;
                }
            }
            return size;
        } catch (Exception e) {
            throw new PDFInvalidPageException("pages", pageAttr);
        }

    }

	/**
	 * Executes operation on PDF document addWaterMark
	 * 
	 * @param pdfDocument
	 * @param page
	 * @param richText
	 * @param foreground
	 * @param opacity
	 * @param position
	 * @param rotation
	 * @param showOnPrint
	 * @param height
	 * @param width
	 * @throws PDFFontException
	 * @throws PDFInvalidParameterException
	 * @throws PDFConfigurationException
	 * @throws PDFInvalidDocumentException
	 * @throws PDFSecurityException
	 * @throws PDFIOException
	 */
    public void addWatermark(PDFDocument pdfDocument, String page, String richText, boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint, double height, double width) throws PDFFontException, PDFInvalidParameterException, PDFConfigurationException, PDFInvalidDocumentException, PDFSecurityException, PDFIOException{
        // Applies one text watermark to all pages or to the listed ones. The form XObject is built
        // once and stamped on each page with the same options.
        PDFPageTree tempPages = pdfDocument.requirePages();
        XObjectUseOptions useOptions = getUseOptions(showOnPrint, foreground);
        XObjectApplyOptions applyOptions = new XObjectApplyOptions();
        // opacity is given out of 10; 7 becomes 0.7.
        applyOptions.setOpacity(opacity/ (double) 10);
        applyOptions.setRotation(rotation);
        // Built from the first page's crop box unless both sizes are given, and reused for every
        // page.
        PDFXObjectForm xobject = getXObjectToWatermark(richText, pdfDocument, useOptions, height, width);
        if (page == null) {//not page specific so do it to all the pages.
            Iterator iter = tempPages.iterator();
            while (iter.hasNext()) {
                PDFPage sourcePage = (PDFPage) iter.next();
                applyWatermark(position, sourcePage, xobject, applyOptions, useOptions, null);
            }
        } else {
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            int totalPagenumber = tempPages.getNumPages();
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber)
                    throw new PDFDeleteInvalidPageException("ADDWATERMARK", page, pdfDocument);
                PDFPage sourcePage = tempPages.getPage(pages[i] - 1);
                applyWatermark(position, sourcePage, xobject, applyOptions, useOptions, null);
            }
        }
    }
    
    private PDFXObjectForm getXObjectToWatermark(String richText, PDFDocument pdfDocument, XObjectUseOptions useOptions, double height, double width) throws PDFInvalidDocumentException, PDFIOException, PDFConfigurationException, PDFFontException, PDFSecurityException, PDFInvalidParameterException {
        // Lays out rich text into a form XObject of width by height; -1 for either takes that
        // dimension from the first page's crop box, or 300 by 150 when the page has no crop box.
        PDFFontSet pdfFontSet = (PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet();
        PDFRectangle cropbox = pdfDocument.requirePages().getPage(0).getCropBox();
        double len = width;
        // A crop box from 0,0 to 612,792 gives a box 612 wide and 792 high.
        if(len == -1)
            len = cropbox != null ? cropbox.getValues()[2] - cropbox.getValues()[0] : 300;
        double wid = height;
        if(wid == -1)
            wid = cropbox != null ? cropbox.getValues()[3] - cropbox.getValues()[1] : 150;
        // Text defaults to 10pt Courier, shrinks to fit, is centred vertically and uses emergency
        // wrapping.
        RCGOptions rcgOptions = new RCGOptions(len,wid);//defaults to the page size
        String defaultStyle = "font: 'Courier' 10pt";
        rcgOptions.setDefaultStyle(defaultStyle);
        rcgOptions.setOverflow(RCGOverflowMode.ShrinkToFit);
        rcgOptions.setVerticalAlignment(RCGAlignment.Middle);
        rcgOptions.setWrap(RCGWrapOption.Emergency);
        // The text is wrapped in body and paragraph markup and inserted as it is, so markup inside
        // it is interpreted.
        richText = new StringBuffer("<body><p>").append(richText).append("</p></body>").toString();
    
        // getBytes uses the platform default charset.
        ByteArrayInputStream richTextStream = new ByteArrayInputStream(richText.getBytes());
        return RichTextContentGenerator.generateXObject(pdfDocument, richTextStream, pdfFontSet, rcgOptions, useOptions);
    }


	/**
	 * Executes operation on PDF document downsampleImage
	 * 
	 * @param pdfDocument
	 * @param password
	 * @param algo
	 * @param vScale
	 * @param hScale
	 * @param page
	 * @throws PDFException
	 */
    public void downsampleImage(PDFDocument pdfDocument, String password, String algo, double vScale, double hScale, String page) throws PDFException{
        // Resamples images on every page or on the listed ones. The public method takes vScale
        // before hScale and the private one hScale before vScale; the calls pass them by name.
        PDFPageTree tempPages = pdfDocument.requirePages();
        if (page == null) {
            Iterator pagesIter = tempPages.iterator();
            while (pagesIter.hasNext()) {
                PDFPage pdfPage = (PDFPage) pagesIter.next();
                downsampleImage(pdfPage, pdfDocument, algo, hScale, vScale);
            }
        } else {
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            int totalPagenumber = tempPages.getNumPages();
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber)
                    throw new PDFDeleteInvalidPageException("OPTIMIZE", page, pdfDocument);
                PDFPage pdfPage = tempPages.getPage(pages[i] - 1);
                downsampleImage(pdfPage, pdfDocument, algo, hScale, vScale);
            }
        }
    }
    
    /**
     * Resamples each image XObject in the page's own resources, skipping JPEG 2000 streams. The
     * algorithm name maps to the toolkit code: NEAREST_NEIGHBOUR to 1, BICUBIC to 2, BILINEAR to
     * 3, any other name to -1.
     */
    private void downsampleImage(PDFPage pdfPage, PDFDocument pdfDocument, String algo, double hScale, double vScale) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        PDFResources pdfResources = pdfPage.getResources();
        int iAlgo = -1;
        if (algo.equalsIgnoreCase("BICUBIC"))
            iAlgo = 2;
        else if (algo.equalsIgnoreCase("BILINEAR"))
            iAlgo = 3;
        else if (algo.equalsIgnoreCase("NEAREST_NEIGHBOUR"))
            iAlgo = 1;
        if (pdfResources != null) {
            PDFXObjectMap xobjMap = pdfResources.getXObjectMap();
            if (xobjMap != null) {
                for (Object mapKey : xobjMap.keySet()) {
                    ASName key = (ASName) mapKey;
                    PDFXObject xobj = xobjMap.get(key);
                    CosDictionary sourceObj = xobj.getCosStream();
                    // Images using the JPXDecode filter are left as they are.
                    boolean isJPX = false; //if filter == JPXDecode
                    if(((String) sourceObj.get(ASName.k_Filter).getValue()).equalsIgnoreCase("JPXDecode"))
                        isJPX = true;
                    if (xobj instanceof PDFXObjectImage && !isJPX) {
                        PDFXObjectImage resampledImage = ImageManager.resampleXObjImage(pdfDocument, (PDFXObjectImage) xobj, hScale, vScale, iAlgo);
                        // The resampled image replaces the original under the same resource name,
                        // so page content that draws it by name still finds it.
                        xobjMap.set(key, resampledImage);
                    }
                }
            }
        }
    }
    
    /**
     * Removes thumbnail images from every page or from the listed pages.
     */
    public void noThumbnails(PDFDocument pdfDocument, String page) throws PDFException {
        PDFPageTree tempPages = pdfDocument.requirePages();
        if(page == null){
            Iterator pagesIter = tempPages.iterator();
            while(pagesIter.hasNext()){
                PDFPage pdfPage = (PDFPage)pagesIter.next();
                pdfPage.removeThumbnail();
            }
        }
        else{
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            int totalPagenumber = tempPages.getNumPages();
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber){
                    throw new PDFDeleteInvalidPageException("OPTIMIZE", page,pdfDocument);
                }
                PDFPage pdfPage = tempPages.getPage(pages[i] - 1);
                pdfPage.removeThumbnail();
            }
        }
    }

    /**
     * Deletes bookmarks for all pages or the listed ones through the page-manipulation service.
     */
    public void noBookmarks(PDFDocument pdfDocument, String page) throws PDFException {
        PDFPageTree tempPages = pdfDocument.requirePages();
        PMMService pmmService = new PMMService(pdfDocument);
        if (page == null) {
            Object[] obj = tempPages.toArray();
            PDFPage[] pdfPages = new PDFPage[obj.length];
            for (int i = 0; i < obj.length; i++) {
                pdfPages[i] = (PDFPage) obj[i];
            }
            pmmService.deleteBookmarks(pdfPages);
        } else {
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            int totalPagenumber = tempPages.getNumPages();
            // Indexed by list position, so slots for skipped zero entries stay null in the array
            // passed on.
            PDFPage[] pdfPages = new PDFPage[pagecount];
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber)
                    throw new PDFDeleteInvalidPageException("OPTIMIZE", page, pdfDocument);
                pdfPages[i] = tempPages.getPage(pages[i] - 1);
            }
            pmmService.deleteBookmarks(pdfPages);
        }
    }
    
    /**
     * Strips JavaScript from each field's additional actions; when a field has none, from its
     * widget annotations' additional actions and from their direct actions. Every additional
     * action found is cast to a JavaScript action.
     */
    public void removeJavaScriptsFromField(PDFDocument doc) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFUnableToCompleteOperationException {
        PDFInteractiveForm acroForm = doc.getInteractiveForm();
        if(acroForm == null)
            return;
        Iterator fieldIterator = acroForm.iterator();
        PDFField pdfField = null;
        while (fieldIterator.hasNext()) {                                                          
            pdfField = (PDFField)fieldIterator.next();
            PDFAdditionalActionsField aas = (PDFAdditionalActionsField) pdfField.getAdditionalActions();
            if (aas != null) {
                Set aasMap = aas.keySet();                                                                                                                                                                     
                for (Object anAasMap : aasMap) {                      
                    ASName actName = (ASName) anAasMap;
                    PDFAction additionalAction = aas.getAction(actName);
                    PDFJavaScriptEvent event = new PDFJavaScriptEvent(pdfField, (PDFActionJavaScript) additionalAction, actName.asString());
                    event.getPdfJSAction().removeJavaScript();
                }
            }
            else{
                PDFAnnotationIterator annotIter = pdfField.getAnnotationsIterator();
                while(annotIter != null && annotIter.hasNext()){
                    PDFAnnotation annot = annotIter.next();
                    aas = (PDFAdditionalActionsField) annot.getAdditionalActions();
                    if(aas != null){
                        Set aasMap = aas.keySet();   
                        for (Object anAasMap : aasMap) {                      
                            ASName actName = (ASName) anAasMap;
                            PDFAction additionalAction = aas.getAction(actName);
                            PDFJavaScriptEvent event = new PDFJavaScriptEvent(pdfField, (PDFActionJavaScript) additionalAction, actName.asString());
                            event.getPdfJSAction().removeJavaScript();
                        }
                    }
                    // The annotation's own activation action is also cleared when it is
                    // JavaScript; this happens only in the annotation branch.
                    PDFAction action = annot.getAction();
                    if(action != null && action instanceof PDFActionJavaScript){
                        ((PDFActionJavaScript)action).removeJavaScript();
                    }
                }
            }
        }
    }
    
    /**
     * Removes comment annotations while keeping form widgets and links, either document-wide
     * through the page tree's annotation iterator or on the listed pages only.
     */
    public void noComments(PDFDocument pdfDocument, String page) throws PDFException {
        if (page == null) {
            PDFAnnotationIterator annotItr = pdfDocument.requireCatalog().getPages().getAnnotationsIterator();
            //Remove Iterator of All the Annotations at Document level
            while (annotItr.hasNext()) {
                PDFAnnotation pdfAnnotation = annotItr.next();
                if (!(pdfAnnotation instanceof PDFAnnotationWidget) && !(pdfAnnotation instanceof PDFAnnotationLink)){
                    // Removed through the iterator so iteration continues over the rest of the
                    // annotations.
                    annotItr.remove();
                }
            }
        } else {    
            PDFPageTree tempPages = pdfDocument.requirePages();
            int totalPagenumber = tempPages.getNumPages();
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber){
                    throw new PDFDeleteInvalidPageException("OPTIMIZE", page,pdfDocument);
                }
                PDFPage pdfPage = tempPages.getPage(pages[i] - 1 );
                PDFAnnotationIterator annotItr = pdfPage.getAnnotationsIterator();
                //Remove the Annotations (present at page level)
                while (annotItr.hasNext()) {
                    PDFAnnotation pdfAnnotation = annotItr.next();
                    if (!(pdfAnnotation instanceof PDFAnnotationWidget) && !(pdfAnnotation instanceof PDFAnnotationLink)){
                        annotItr.remove();
                    }
                }
            }
        }
    }
    

    /**
     * Unembeds fonts: every indirect object number from 0 up to the object count is checked, and
     * each Font dictionary with a name Subtype goes to processFont. Objects the font factory can't
     * turn into a PDFFont are skipped.
     */
    public void removeFonts(PDFDocument pdfDoc) throws Exception {
        CosDocument cosDoc = pdfDoc.getCosDocument();
        for(int i=0; i<cosDoc.getNumObjects(); i++) {
            CosObject cosObj= cosDoc.getIndirectObjectByNumber(i);
            if(cosObj instanceof CosDictionary) {
                CosDictionary cosDict= (CosDictionary)cosObj;
                CosObject cosType= cosDict.get(ASName.k_Type);
                if(cosType instanceof CosName && ((CosName)cosType).nameValue() == ASName.k_Font) {
                    CosObject cosSubtype= cosDict.get(ASName.k_Subtype);
                    if(cosSubtype instanceof CosName) {
                        Object pdfFontObj;
                        try {
                            pdfFontObj = PDFFontFactory.getInstance(cosDict);
                        }
                        catch (Exception e) {
                            pdfFontObj= null;
                        } 
                        if(pdfFontObj instanceof PDFFont) {
                            processFont((PDFFont)pdfFontObj);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the embedded font program from one font and strips a subset tag from its names, so
     * the font is referred to by base name only. Fonts without a descriptor or without any
     * embedded font file are left alone.
     */
    private void processFont(PDFFont pdfFont) throws Exception{
        if(pdfFont == null)
            return;
        
        PDFFontDescriptor fontDesc= pdfFont.getFontDescriptor();
        if(fontDesc == null)
            return;
        
        if(fontDesc.getFontFile() == null && fontDesc.getFontFile2() == null && fontDesc.getFontFile3() == null)
            return;
        
        // determine subset name and extract base name.
        String baseName= pdfFont.getBaseFont().asString(true);
        boolean isSubsetName= false;
        // A subset name is six uppercase letters and a plus sign before the real name;
        // "ABCDEF+Helvetica" becomes "Helvetica". The name must be longer than seven characters.
        if(baseName != null && baseName.length() > 7) {
            isSubsetName = true;
            for(int i=0; i<6; i++) {    // check 1st 6 char and then 7th '+'
                char prefixChar= baseName.charAt(i);
                if(prefixChar < 'A' || prefixChar > 'Z')
                    isSubsetName= false;
            }
            if(baseName.charAt(6) != '+')
                isSubsetName= false;
        }
        if(isSubsetName) {
            baseName= baseName.substring(7);
        }

        ASName newName = ASName.create(baseName);
        
        // keep symbolic simple fonts and Identity-ordered CID fonts embedded
        if(pdfFont instanceof PDFFontSimple) {
            // Flag value 4 is the Symbolic bit of the font descriptor flags; symbolic simple fonts
            // keep their embedded program.
            if((fontDesc.getFlags() & 4) != 0)
                return;
        }
        else if(pdfFont instanceof PDFFontType0) {
            PDFCIDFont descendentFont= ((PDFFontType0)pdfFont).getDescendantFont();
            if(descendentFont == null)
                return;
            PDFCIDSystemInfo cidSysInfo= descendentFont.getCIDSystemInfo();
            if(cidSysInfo == null)
                return;
            // CID fonts ordered as Identity keep their embedding; other CID fonts lose the
            // CIDToGIDMap together with the font program.
            if(cidSysInfo.getOrdering().asString().equals("Identity"))
                return;
            if(isSubsetName) {
                descendentFont.setBaseFont(newName);
            }
            descendentFont.getCosDictionary().remove(ASName.k_CIDToGIDMap);
        }
        
        //here is the code to remove the references of the fonts.
        if(isSubsetName) {
            pdfFont.setBaseFont(newName);
            fontDesc.setFontName(newName);
        }
        
        // Removing CharSet and CIDSet together with the three font file keys leaves a descriptor
        // that describes the font without embedding it.
        fontDesc.getPDFCosDescriptor().getCosDictionary().remove(ASName.k_CharSet);
        fontDesc.getPDFCosDescriptor().getCosDictionary().remove(ASName.k_CIDSet);
        fontDesc.getPDFCosDescriptor().getCosDictionary().remove(ASName.k_FontFile);
        fontDesc.getPDFCosDescriptor().getCosDictionary().remove(ASName.k_FontFile2);
        fontDesc.getPDFCosDescriptor().getCosDictionary().remove(ASName.k_FontFile3);
    }
    
    /**
     * Removes link annotations document-wide or on the listed pages only.
     */
    public void noLinks(PDFDocument pdfDocument, String page) throws PDFException {
        if (page == null) {
            PDFAnnotationIterator annotItr = pdfDocument.requireCatalog().getPages().getAnnotationsIterator();
            //Remove Annotation Link at the Document Level
            while (annotItr.hasNext()) {
                PDFAnnotation pdfAnnotation = annotItr.next();
                if (pdfAnnotation instanceof PDFAnnotationLink){
                    annotItr.remove();
                }
            }
        } else {    
            PDFPageTree tempPages = pdfDocument.requirePages();
            int totalPagenumber = tempPages.getNumPages();
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber){
                    throw new PDFDeleteInvalidPageException("OPTIMIZE", page,pdfDocument);
                }
                PDFPage pdfPage = tempPages.getPage(pages[i] - 1 );
                PDFAnnotationIterator annotItr = pdfPage.getAnnotationsIterator();
                // Iterate over the annotation and remove the link if present at page level
                while (annotItr.hasNext()) {
                    PDFAnnotation pdfAnnotation = annotItr.next();
                    if (pdfAnnotation instanceof PDFAnnotationLink){
                        annotItr.remove();
                    }
                }
            }
        }
    }
    
	/**
	 * Executes operation on PDF document
	 * 
	 * @param rect
	 * @param rotationAngle
	 * @param hScale
	 * @param vScale
	 * @param position
	 * @return
	 * @throws PDFInvalidDocumentException
	 * @throws PDFIOException
	 * @throws PDFSecurityException
	 */
    private PDFRectangle transform(PDFRectangle rect, int rotationAngle, double hScale, double vScale, int[] position) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        // Rotates, scales and optionally translates a page rectangle, in that order. The
        // translation divides position[0] by the transformed rectangle's height and position[1] by
        // its width.
        ASRectangle asRect = rect.getRectangle();
        asRect = asRect.transform(getTransformationMatrix(rotationAngle));
        asRect = asRect.transform(getTransformationMatrixScale(hScale, vScale));
        if (position != null) 
            asRect = asRect.transform(getTransformationMatrixTranslate((position[0]/(asRect.top() - asRect.bottom())), (position[1]/(asRect.right() - asRect.left()))));
        return PDFRectangle.newInstance(rect.getPDFDocument(), asRect);
    }

    /**
     * The angle is given in degrees and converted to radians for the matrix.
     */
    private ASMatrix getTransformationMatrix(int rotationAngle) {
        return ASMatrix.createIdentityMatrix().rotate(Math.toRadians(rotationAngle));
    }

    private ASMatrix getTransformationMatrixScale(double hScale, double vScale) {
        return ASMatrix.createIdentityMatrix().scale(hScale, vScale);
    }

    private ASMatrix getTransformationMatrixTranslate(double h, double v) {
        return ASMatrix.createIdentityMatrix().translate(h, v);
    }


	/**
	 * Executes operation on PDF document transform
	 * 
	 * @param pdfDocument
	 * @param password
	 * @param destination
	 * @param rotation
	 * @param position
	 * @param hScale
	 * @param vScale
	 * @param page
	 * @return
	 * @throws PDFException
	 */
    public PDFDocument transform(PDFDocument pdfDocument, String password, String destination, int rotation, int[] position, double hScale, double vScale, String page) throws PDFException {
        // Transforms all pages or the listed ones: crop and media boxes are rotated, scaled and
        // moved, then the page content gets the same scale, rotation and translation. With a page
        // list the result is a new document holding only those pages; otherwise the same document
        // is returned.
        PDFPageTree tempPages = pdfDocument.requirePages();
        PMMPageTransformations pageTransformations = new PMMPageTransformations();
        pageTransformations.scale(hScale, vScale);
        pageTransformations.rotate(PDFRotation.getInstance(rotation));
        if (position != null) 
            pageTransformations.translate(position[0], position[1]);
        if (page == null) {//not page specific
            Iterator pagesIter = tempPages.iterator();
            while (pagesIter.hasNext()) {
                PDFPage pdfPage = (PDFPage) pagesIter.next();
                applyPageRectTransform(pdfPage, rotation, hScale, vScale, position);
                pageTransformations.transform(pdfPage);
            }
        }
        else {//page number specified
            PDFPage[] pageList = getPagesInternal(pdfDocument, page);
            for (int i = 0; i < pageList.length; i++) {
                PDFPage pdfPage = pageList[i];
                applyPageRectTransform(pdfPage, rotation, hScale, vScale, position);
                pageTransformations.transform(pdfPage);
            }
            PMMService pmmService = new PMMService(pdfDocument);
            // Only the listed pages are extracted into the returned document.
            pdfDocument = pmmService.extractPages(pageList, PMMOptions.newInstanceAll(), PDFOpenOptions.newInstance());
        }
        return pdfDocument;
    }

    /**
     * The crop box is transformed only when present; the media box is always transformed.
     */
    private void applyPageRectTransform(PDFPage pdfPage, int rotation, double hScale, double vScale, int[] position) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDFRectangle cropRect = pdfPage.getCropBox();
        if (cropRect != null) {
            cropRect = transform(cropRect, rotation, hScale, vScale, position);
            pdfPage.setCropBox(cropRect);
        }
        PDFRectangle mediaRect = pdfPage.getMediaBox();
        mediaRect = transform(mediaRect, rotation, hScale, vScale, position);
        pdfPage.setMediaBox(mediaRect);
    }

	/**
	 * Executes operation on PDF document addHF
	 * 
	 * @param pdfDocument
	 * @param page
	 * @param opacity
	 * @param showOnPrint
	 * @param type
	 * @param align
	 * @param leftMargin
	 * @param rightMargin
	 * @param horMargin
	 * @param stampPage
	 * @throws PDFException
	 */
    public void addHF(PDFDocument pdfDocument, String page, int opacity, boolean showOnPrint, String type, String align, double leftMargin, double rightMargin, double horMargin, Image stampPage) throws PDFException {
        // Stamps an image header or footer on all pages or on the listed ones, with opacity out of
        // 10 and the stamp always in the foreground.
        PDFPageTree tempPages = pdfDocument.requirePages();
        XObjectApplyOptions applyOptions = new XObjectApplyOptions();
        applyOptions.setOpacity(opacity/ (double) 10);
        XObjectUseOptions useOptions = getUseOptions(showOnPrint, true, type);
        if (page == null) {//not page specific so do it to all the pages.
            Iterator iter = tempPages.iterator();
            while (iter.hasNext()) {
                PDFPage sourcePage = (PDFPage) iter.next();
                applyHF(type, sourcePage, stampPage, applyOptions, useOptions, align, leftMargin, rightMargin, horMargin);
            }
        } 
        else {
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            int totalPagenumber = tempPages.getNumPages();
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber)
                    throw new PDFDeleteInvalidPageException(type, page, pdfDocument);
                PDFPage sourcePage = tempPages.getPage(pages[i]-1);
                applyHF(type, sourcePage, stampPage, applyOptions, useOptions, align, leftMargin, rightMargin, horMargin);
            } 
        }
    }
    
    private void applyHF(String type, PDFPage sourcePage, Image stampPage, XObjectApplyOptions applyOptions, XObjectUseOptions useOptions, String align, double leftMargin, double rightMargin, double horMargin) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        // Any type other than ADDHEADER is placed as a footer.
        boolean isHeader = "ADDHEADER".equalsIgnoreCase(type); 
        PDFRectangle cropbox = sourcePage.getCropBox();
        // Available width is the crop width minus both margins converted to units; with a 612-wide
        // crop box and 1-inch margins, 612 - 2 * 72 = 468.
        double len = cropbox.getValues()[2] - cropbox.getValues()[0] - (rightMargin+leftMargin)*dpi;
        // The image is put in a one-page holder document clamped to that width and to horMargin *
        // dpi in height.
        PDFDocument document = getHFImage(stampPage,len, horMargin*dpi);
                double[] position;
        if(isHeader)
            position = getHeaderPosition(sourcePage, stampPage, align, leftMargin, rightMargin, horMargin);
        else
            position = getFooterPosition(sourcePage, stampPage, align, leftMargin, rightMargin, horMargin);
        double llx = position[0];
        double lly = position[1];
         applyOptions.setPosition(llx, lly);
        // The holder's page is applied as page content at the computed lower-left corner.
        if(document != null)
            PageContentXObject.applyPageContent(sourcePage, document.requirePages().getPage(0), applyOptions, useOptions);
        
    }

    /**
     * Lower-left corner of an image header: y sits horMargin below the top of the crop box, 792 -
     * 0.5 * 72 = 756. x follows align, and an unknown align leaves x at 0. Negative values are
     * clamped to 0.
     */
    private double[] getHeaderPosition(PDFPage sourcePage, Image stampPage, String align, double leftMargin, double rightMargin, double horMargin) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        double[] llxy = new double[2];
        PDFRectangle cropbox = sourcePage.getCropBox();   
        
        llxy[1] = cropbox.getValues()[3] - cropbox.getValues()[1] - horMargin* dpi;
        // Centre and right alignment use the image's own pixel width, not the clamped holder
        // width.
        if("LEFT".equalsIgnoreCase(align))
            llxy[0] = leftMargin * dpi;
        else if("CENTER".equalsIgnoreCase(align))
            llxy[0] = (cropbox.getValues()[2] - cropbox.getValues()[0] - stampPage.getCurrentImage().getWidth())/2;
        else if("RIGHT".equalsIgnoreCase(align))
            llxy[0] = cropbox.getValues()[2] - cropbox.getValues()[0] - stampPage.getCurrentImage().getWidth() - rightMargin * dpi;
    
        if(llxy[1] < 0) llxy[1] = 0;
        if(llxy[0] < 0) llxy[0] = 0;
        
        return llxy;
    }
    
    /**
     * Lower-left corner of an image footer: y is the footer band height minus the image height,
     * 0.5 * 72 - 20 = 16, clamped to 0 when the image is taller than the band.
     */
    private double[] getFooterPosition(PDFPage sourcePage, Image stampPage, String align, double leftMargin, double rightMargin, double horMargin) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        double[] llxy = new double[2];
        PDFRectangle cropbox = sourcePage.getCropBox();

        llxy[1] = horMargin*dpi - stampPage.getCurrentImage().getHeight();
        if("LEFT".equalsIgnoreCase(align))
            llxy[0] = leftMargin * dpi;
        else if("CENTER".equalsIgnoreCase(align))
            llxy[0] = (cropbox.getValues()[2] - cropbox.getValues()[0] - stampPage.getCurrentImage().getWidth())/2;
        else if("RIGHT".equalsIgnoreCase(align))
            llxy[0] = cropbox.getValues()[2] - cropbox.getValues()[0] - stampPage.getCurrentImage().getWidth() - rightMargin * dpi;

        if(llxy[1] < 0) llxy[1] = 0;
        if(llxy[0] < 0) llxy[0] = 0;
        
        return llxy;
    }

	/**
	 * Executes operation on PDF document addHF
	 * 
	 * @param pdfDocument
	 * @param page
	 * @param opacity
	 * @param showOnPrint
	 * @param richText
	 * @param type
	 * @param align
	 * @param numberFormat
	 * @param leftMargin
	 * @param rightMargin
	 * @param horMargin
	 * @throws PDFException
	 */
    public void addHF(PDFDocument pdfDocument, String page, int opacity, boolean showOnPrint, String richText, String type, String align, String numberFormat, double leftMargin, double rightMargin, double horMargin) throws PDFException {
        // Stamps a text header or footer. The built-in keys in the text decide whether one XObject
        // is built for every page or a new one per page with that page's numbers.
        PDFPageTree tempPages = pdfDocument.requirePages();
        XObjectUseOptions useOptions = getUseOptions(showOnPrint, true, type);
        XObjectApplyOptions applyOptions = new XObjectApplyOptions();
        applyOptions.setOpacity(opacity/ (double) 10);
        boolean isHeader = "ADDHEADER".equalsIgnoreCase(type);
        // The keys found decide how much per-page work is done. With _PAGELABEL the whole label
        // map is built. With _PAGENUMBER or only last-page keys, a one-entry map holds the last
        // page's range.
        int builtinKeyType = findBuiltinKeys(richText);
        Map pageLabelMap = null;
        //Keys:
        // -1 None
        // 0  _LASTPAGELABEL or _LASTPAGENUMBER
        // 1  _PAGENUMBER
        // 2  _PAGELABEL
        if (builtinKeyType == 2)
            pageLabelMap = getPageLabelsAsMap(pdfDocument);
        else if (builtinKeyType == 0 || builtinKeyType == 1){
            pageLabelMap = new LinkedHashMap();
            // Keyed by the last page's zero-based index, 9 in a 10-page document, holding the last
            // label range or null when there are no labels.
            pageLabelMap.put(new Integer(tempPages.getNumPages() - 1), getLastPageLabel(pdfDocument));  
        }
        // Text with no key or only last-page keys renders the same on every page, so it is built
        // once using page 0.
        boolean cached = builtinKeyType < 1;
        PDFXObjectForm xobject = null;
        if (cached) {
            xobject = getXObjectToHF(richText, pdfDocument, useOptions, align, leftMargin, rightMargin, horMargin, isHeader, applyOptions, 0, numberFormat, pageLabelMap, -1);
        }
        if (page == null) {//not page specific so do it to all the pages.
            Iterator iter = tempPages.iterator();
            while (iter.hasNext()) {
                PDFPage sourcePage = (PDFPage) iter.next();
                // Built per page with -1 as insertPageNum, so _PAGENUMBER shows each page's own
                // number.
                if (!cached)
                    xobject = getXObjectToHF(richText, pdfDocument, useOptions, align, leftMargin, rightMargin, horMargin, isHeader, applyOptions, sourcePage.getPageNumber(), numberFormat, pageLabelMap, -1);
                applyOptions.applyXObjectForm(sourcePage, xobject, useOptions);
            }
        } 
        else {
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            int totalPagenumber = tempPages.getNumPages();
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber)
                    throw new PDFDeleteInvalidPageException(type, page, pdfDocument);
                PDFPage sourcePage = tempPages.getPage(pages[i]-1);
                // Here the list position i is passed, so _PAGENUMBER counts the stamped pages: for
                // "3,5", page 3 shows 1 and page 5 shows 2.
                if (!cached)
                    xobject = getXObjectToHF(richText, pdfDocument, useOptions, align, leftMargin, rightMargin, horMargin, isHeader, applyOptions, sourcePage.getPageNumber(), numberFormat, pageLabelMap, i);
                applyOptions.applyXObjectForm(sourcePage, xobject, useOptions);
            } 
        }        
    }
    

    /**
     * Document-level variant that ignores any page list; an image takes precedence over rich text.
     */
    public void addHFForDocument(PDFDocument pdfDocument, int opacity, boolean showOnPrint, String richText, Image imagePage, String type, String numberFormat, String align, double leftMargin, double rightMargin, double horMargin) throws PDFException {
        //Add header text or image to the PDF and ignore field page attribute
        if (imagePage != null)
            addHF(pdfDocument, null, opacity, showOnPrint, type, align, leftMargin, rightMargin, horMargin, imagePage);
        else
            addHF(pdfDocument, null, opacity, showOnPrint, richText, type, align, numberFormat, leftMargin, rightMargin, horMargin);            
    }
    

    /**
     * Builds the header or footer XObject for the page at zero-based currPageNum and, as a side
     * effect, sets the position in applyOptions: a header at horMargin below the top of the crop
     * box, a footer at the origin. The box spans the page width and horMargin * dpi in height.
     */
    private PDFXObjectForm getXObjectToHF(String richText, PDFDocument pdfDocument, XObjectUseOptions useOptions, String align, double leftMargin, double rightMargin, double horMargin, boolean isHeader, XObjectApplyOptions applyOptions, int currPageNum, String style, Map pageLabels, int insertPageNum) throws PDFException {
        PDFFontSet pdfFontSet = (PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet();
        // The page is fetched with a zero-based index.
        PDFRectangle cropbox = ((PDFPage) pdfDocument.requirePages().get(currPageNum)).getCropBox();
        if(isHeader)
            applyOptions.setPosition(0, cropbox.getValues()[3] - cropbox.getValues()[1] - horMargin* dpi);
        else
            applyOptions.setPosition(0, 0);// footer starts at the page origin
        // Falls back to 8.5 inches, 612 units at the default dpi.
        double wid = cropbox != null ? cropbox.getValues()[2] - cropbox.getValues()[0] : 8.5 * dpi;
        String defaultStyle = "font: 'Courier' 10pt";
        RCGOptions rcgOptions = new RCGOptions(wid, horMargin*dpi);
        rcgOptions.setWrap(RCGWrapOption.NoWrap);
        rcgOptions.setOverflow(RCGOverflowMode.Auto);
        // Text sits on the body side of the band: a header at its bottom, a footer at its top.
        if(isHeader)
            rcgOptions.setVerticalAlignment(RCGAlignment.Bottom);
        else
            rcgOptions.setVerticalAlignment(RCGAlignment.Top);
        rcgOptions.setPaddingLeft(leftMargin* dpi);
        rcgOptions.setPaddingRight(rightMargin* dpi); 
        // CENTER and LEFT are recognised; any other value right-aligns.
        if("CENTER".equalsIgnoreCase(align))
            rcgOptions.setDefaultStyle("text-align:center;" + defaultStyle);
        else if("LEFT".equalsIgnoreCase(align))
            rcgOptions.setDefaultStyle("text-align:left;" + defaultStyle);
        else
            rcgOptions.setDefaultStyle("text-align:right;" + defaultStyle);
        StringBuffer textBuffer = new StringBuffer("<body><p>").append(richText).append("</p></body>");
        
        // Keys are resolved in the markup before layout, with the page count passed as the last
        // page number.
        resolvePageNumbers(textBuffer, currPageNum, pdfDocument.requirePages().getNumPages(), pageLabels, style, insertPageNum);
        
        ByteArrayInputStream richTextStream = new ByteArrayInputStream(textBuffer.toString().getBytes());
        return RichTextContentGenerator.generateXObject(pdfDocument, richTextStream, pdfFontSet, rcgOptions, useOptions);

    }
    
    //Function to scan the text and identify which of the builtin keys are present in the text. 
    //This scan is done to optimize PDF processing.
    private int findBuiltinKeys(String text) {
    //Keys:
    // -1 None
    // 0  _LASTPAGELABEL or _LASTPAGENUMBER
    // 1  _PAGENUMBER
    // 2  _PAGELABEL
    text = text.toUpperCase();
    
    // Checked from the broadest effect down. Matching is by substring, so _LASTPAGELABEL also
    // contains _PAGELABEL and returns 2, and _LASTPAGENUMBER contains _PAGENUMBER and returns 1.
    if (text.indexOf("_PAGELABEL") != -1)
        return 2;
    
    if (text.indexOf("_PAGENUMBER") != -1 || text.indexOf("_CURRENTPAGENUMBER") != -1)
        return 1;
    
    if (text.indexOf("_LASTPAGELABEL") != -1 || text.indexOf("_LASTPAGENUMBER") != -1)
        return 0;
    
    return -1;
    }
    
    //Function that interpolates built-in keys used in the header/footer text
    //TagType   Meaning
    //_PAGENUMBER or _CURRENTPAGENUMBER     the current page number, as an integer
    //_PAGELABEL    the current page's label (for example, 1, ii, iii, etc.)
    //_TOTALPAGECOUNT or _LASTPAGENUMBER    the total page count of the document, as an integer
    //_LASTPAGELABEL the last page's label (for example, 1, ii, iii, etc.)
    private void resolvePageNumbers(StringBuffer inoutBuffer, int currentPageNumber, int lastPageNumber, Map pageLabelMap, String style, int insertPageNum){
        // currentPageNumber is zero-based here and indexes pageLabelMap directly; _LASTPAGELABEL
        // uses lastPageNumber - 1 for the same reason.
        replaceBuiltinKeys(inoutBuffer, "_PAGELABEL", generatePageLabelString(currentPageNumber, pageLabelMap, style));

        replaceBuiltinKeys(inoutBuffer, "_LASTPAGELABEL", generatePageLabelString(lastPageNumber -1, pageLabelMap, style));

        // -1 means all-pages mode, where the page's own index plus one is shown; otherwise the
        // position in the stamped list plus one.
        if(insertPageNum == -1){
            currentPageNumber = currentPageNumber + 1;  //we expect it to be 1 based, keep 1+
            replaceBuiltinKeys(inoutBuffer, "_PAGENUMBER", generatePageNumberString(currentPageNumber, style));
            replaceBuiltinKeys(inoutBuffer, "_CURRENTPAGENUMBER", generatePageNumberString(currentPageNumber, style));
        }else{
            insertPageNum = insertPageNum + 1;
            replaceBuiltinKeys(inoutBuffer, "_PAGENUMBER", generatePageNumberString(insertPageNum, style));
            replaceBuiltinKeys(inoutBuffer, "_CURRENTPAGENUMBER", generatePageNumberString(insertPageNum, style));    
        }
        
        // _LASTPAGENUMBER and _TOTALPAGECOUNT both become the page count, formatted in the same
        // style.
        replaceBuiltinKeys(inoutBuffer, "_LASTPAGENUMBER", generatePageNumberString(lastPageNumber, style));
        
        replaceBuiltinKeys(inoutBuffer, "_TOTALPAGECOUNT", generatePageNumberString(lastPageNumber, style));
    }
    
    //Function to replace buffer string with key to replace. The index is maintained so that only one pass
    //of the target 'inoutBuffer' is required. The index moves along for every replaced string.
    private void replaceBuiltinKeys(StringBuffer inoutBuffer, String keyToReplace, String replaceString){
        // Replaces every occurrence from left to right. After each replacement the search restarts
        // past the inserted text, so a replacement containing the key is not replaced again. The
        // buffers passed here begin with the body and paragraph markup, so a key is not found at
        // index 0.
        int foundIndex = 0;

        while((foundIndex = inoutBuffer.indexOf(keyToReplace, foundIndex)) != -1){
            if (foundIndex > 0){      //make sure keyToReplace is not at 0
                inoutBuffer.replace(foundIndex, foundIndex + keyToReplace.length(), replaceString);
                foundIndex += replaceString.length();
            }
        }
    }
    
    /**
     * Formats the label of a zero-based page. Without a map the number plus one is shown in style;
     * with a map the page's range supplies prefix, style and start number. The result is escaped
     * for use inside the rich-text markup.
     */
    private String generatePageLabelString(int pageNumber, Map pageLabelMap, String style) {
        //Page labels could have a text prefix; markup characters in the result are escaped below.
        StringBuffer pageLabel = new StringBuffer();
    
        if (pageLabelMap == null){
            pageLabel = new StringBuffer(generatePageNumberString(pageNumber + 1, style)); //5 will be '6' 
        }else{
            PageLabelRange pageLabelInfo = (PageLabelRange) pageLabelMap.get(new Integer(pageNumber));
            if(pageLabelInfo != null){
                PDFPageLabelStyle pageLabelStyle = pageLabelInfo.labelInfo().getStyle();
                int pageLabelNumber = pageLabelInfo.labelInfo().getPageLabelNumber();
                String prefix = pageLabelInfo.labelInfo().getPrefix(); 
                int pageRangeStart = pageLabelInfo.getPageRange().getStartPage();
                if(prefix == null)
                    prefix = "";
                // Start number plus the pages since the range began: for a range from page 3
                // starting at 1, zero-based page 4 gives 1 + 5 - 3 = 3, shown as "iii" in
                // lowercase roman.
                pageLabelNumber += pageNumber + 1 - pageRangeStart;
                // A range with no style shows only its prefix.
                if(pageLabelStyle != null){
                    if (pageLabelStyle.equals(PDFPageLabelStyle.Decimal)) {
                        pageLabel.append(prefix);
                        pageLabel.append(pageLabelNumber);
                    }
                    else if (pageLabelStyle.equals(PDFPageLabelStyle.UppercaseRoman)) {
                        pageLabel.append(prefix);
                        pageLabel.append(PDFDocUtil.romanNumeral(pageLabelNumber).toUpperCase());
                    }
                    else if (pageLabelStyle.equals(PDFPageLabelStyle.LowercaseRoman)) {
                        pageLabel.append(prefix);
                        pageLabel.append(PDFDocUtil.romanNumeral(pageLabelNumber));
                    }
                    else if (pageLabelStyle.equals(PDFPageLabelStyle.UppercaseLetter)) {
                        pageLabel.append(prefix);
                        pageLabel.append(PDFDocUtil.generateLCAlphaNumeralPDF(pageLabelNumber - 1).toUpperCase());
                    } 
                    else if (pageLabelStyle.equals(PDFPageLabelStyle.LowercaseLetter)) { 
                        pageLabel.append(prefix);
                        pageLabel.append(PDFDocUtil.generateLCAlphaNumeralPDF(pageLabelNumber));
                    }
                }
                else{
                    pageLabel.append(prefix);
                }
            }else{
                // Pages with no range in the map fall back to the plain number.
                pageLabel = new StringBuffer(generatePageNumberString(pageNumber + 1, style));
            }
        }
         // Markup characters become numeric character references; i += 5 plus the loop increment
         // moves past the six-character reference so it is not scanned again.
         for (int i = 0; i < pageLabel.length(); i++) {
            if (pageLabel.charAt(i) == '&') {
                pageLabel.replace(i, i + 1, "&#x26;");
                i += 5;
            }
            if (pageLabel.charAt(i) == '<') {
                pageLabel.replace(i, i + 1, "&#x3c;");
                i += 5;
            }
            if (pageLabel.charAt(i) == '>') {
                pageLabel.replace(i, i + 1, "&#x3e;");
                i += 5;
            }
            if (pageLabel.charAt(i) == '\'') {
                pageLabel.replace(i, i + 1, "&#x27;");
                i += 5;
            }
            if (pageLabel.charAt(i) == '\"') {
                pageLabel.replace(i, i + 1, "&#x22;");
                i += 5;
            }
        }
        return pageLabel.toString();
    }
    
    /**
     * Formats a 1-based number as NUMERIC, UPPERCASEROMAN or LOWERCASEROMAN, compared ignoring
     * case; any other style gives an empty string.
     */
    private String generatePageNumberString(int pageNumber, String style) {
        if (style.equalsIgnoreCase("NUMERIC")) {
            return Integer.toString(pageNumber);
        }
        else if (style.equalsIgnoreCase("UPPERCASEROMAN")) {
            return PDFDocUtil.romanNumeral(pageNumber).toUpperCase();
        }
        else if (style.equalsIgnoreCase("LOWERCASEROMAN")) {
            return PDFDocUtil.romanNumeral(pageNumber);
        }
        return "";
    }
    
    /**
     * Maps each zero-based page index to the page-label range covering it. Label tree keys are
     * zero-based start pages; each range runs 1-based from key + 1 to the next key, and the last
     * range runs to the page count.
     */
    public Map getPageLabelsAsMap(PDFDocument pdfDocument) throws PDFException {
        int totalPages = pdfDocument.requirePages().getNumPages();
        Map resultMap = new LinkedHashMap(totalPages);
        List result = new LinkedList();
        try {
            PDFPageLabels pageLabels = pdfDocument.requireCatalog().getPageLabels();
            if (pageLabels != null) {
                Iterator i = pageLabels.iterator();
                PDFTree.Entry prevLabel = null;
                PDFTree.Entry thisLabel = null;
                while (i.hasNext()) {
                    thisLabel = (PDFTree.Entry) i.next();
                    if (prevLabel != null) {
                        PageLabelInfo info = new PageLabelInfo(((PDFPageLabel) prevLabel.getValue()).getStartingNumber(), ((PDFPageLabel) prevLabel.getValue()).getPageLabelStyle(), ((PDFPageLabel) prevLabel.getValue()).getPrefix());
                        // Keys 0 and 3 in a 6-page document give ranges 1-3 and 4-6.
                        PageLabelRange range = new PageLabelRange(info, ((Integer) prevLabel.getKey()).intValue() + 1, (Integer) thisLabel.getKey());
                        result.add(range);
                    }
                    prevLabel = thisLabel;
                }
                // The last entry has no successor, so its range ends at the page count.
                if (prevLabel != null) {
                    PageLabelInfo info = new PageLabelInfo(((PDFPageLabel)prevLabel.getValue()).getStartingNumber(), ((PDFPageLabel)prevLabel.getValue()).getPageLabelStyle(), ((PDFPageLabel) prevLabel.getValue()).getPrefix());
                    PageLabelRange range = new PageLabelRange(info, ((Integer)prevLabel.getKey()).intValue() + 1, pdfDocument.requireCatalog().getPages().getNumPages());
                    result.add(range);
                }
            }
            Iterator itr = result.iterator();
            PageLabelRange next = itr.hasNext() ? (PageLabelRange) itr.next() : null;
            // Walks pages and ranges together: a page inside the current range maps to it,
            // otherwise the next range is tried. With no ranges every page maps to null.
            for (int count = 0; count < totalPages; count++) {
                //range is from start value to end value. 
                if (next != null) {
                    // count is zero-based and the range 1-based, hence getStartPage() - 1; range
                    // 1-3 covers counts 0, 1 and 2.
                    if (count < next.getPageRange().getEndPage() && count >= next.getPageRange().getStartPage() - 1) {
                        resultMap.put(new Integer(count), next);
                    }
                    else if (itr.hasNext()) {
                        next = (PageLabelRange) itr.next();
                        if (count < next.getPageRange().getEndPage() && count >= next.getPageRange().getStartPage() - 1) {
                            resultMap.put(new Integer(count), next);
                        }
                    }
                    else {
                        next = null;
                    }
                }
                else {
                    resultMap.put(new Integer(count), null);
                }
            }            
            return resultMap;
        }catch (Exception e) {
            throw new PDFDocException(e);
        }
    }
    
    /**
     * Returns the range of the last label entry, from its start page to the end of the document,
     * or null when the document has no labels.
     */
    public PageLabelRange getLastPageLabel(PDFDocument pdfDocument) throws PDFException {
        PageLabelRange result = null;
        try {
            PDFPageLabels pageLabels = pdfDocument.requireCatalog().getPageLabels();
            if (pageLabels != null) {
                Iterator i = pageLabels.iterator();
                PDFTree.Entry prevLabel = null;
                while (i.hasNext()) {
                    prevLabel = (PDFTree.Entry) i.next();
                }
                if (prevLabel != null) {
                    PageLabelInfo info = new PageLabelInfo(((PDFPageLabel) prevLabel.getValue()).getStartingNumber(), ((PDFPageLabel) prevLabel.getValue()).getPageLabelStyle(), ((PDFPageLabel) prevLabel.getValue()).getPrefix());
                    result = new PageLabelRange(info, ((Integer)prevLabel.getKey()).intValue() + 1, pdfDocument.requireCatalog().getPages().getNumPages());
                }
            }
            return result;
        }catch (Exception e) {
            throw new PDFDocException(e);
        }
    }
    
    /**
     * Turns the stamp into a form XObject: a page's content, an image converted to sRGB ARGB, or a
     * form used as it is; any other object gives null.
     */
    private PDFXObjectForm getWatermarkXObject(Object stampPage, PDFDocument inDoc, XObjectUseOptions useOptions) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        PDFXObjectForm xObjectToApply = null;
        if (stampPage instanceof PDFPage) 
            xObjectToApply = PageContentXObject.generateContentXObject(inDoc, (PDFPage) stampPage, useOptions);
        else if (stampPage instanceof Image) {
            BufferedImage bimage = ((Image) stampPage).getCurrentImage();
            BufferedImage bufImage = _convertImageToSupportedType(bimage);
            xObjectToApply = ImageManager.getXObjPDFImage(inDoc, bufImage, useOptions);
        }
        else if (stampPage instanceof PDFXObjectForm) 
            xObjectToApply = (PDFXObjectForm) stampPage;
        return xObjectToApply;

    }
    
    /**
     * Same as getWatermarkXObject except that an image's buffered image is passed on without
     * colour conversion.
     */
    private PDFXObjectForm getWatermarkXObjectForDocumentTag(Object stampPage, PDFDocument inDoc, XObjectUseOptions useOptions) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        PDFXObjectForm xObjectToApply = null;
        if (stampPage instanceof PDFPage) 
            xObjectToApply = PageContentXObject.generateContentXObject(inDoc, (PDFPage) stampPage, useOptions);
        else if (stampPage instanceof Image) {
            BufferedImage bimage = ((Image) stampPage).getCurrentImage();
            xObjectToApply = ImageManager.getXObjPDFImage(inDoc, bimage, useOptions);
        }
        else if (stampPage instanceof PDFXObjectForm) 
            xObjectToApply = (PDFXObjectForm) stampPage;
        return xObjectToApply;
    }

    /**
     * Converts from the image's colour space to sRGB into a new ARGB image of the same size.
     */
    private BufferedImage _convertImageToSupportedType(BufferedImage bimage) {
        ColorConvertOp convertOp = new ColorConvertOp(bimage.getColorModel().getColorSpace(), ColorSpace.getInstance(ColorSpace.CS_sRGB), null);
        BufferedImage bufImage = new BufferedImage(bimage.getWidth(), bimage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        convertOp.filter(bimage, bufImage);
        return bufImage;
    }


    /**
     * Stamps a background on every page from an XObject built once; stampPage must be non-null.
     */
    public void addBackgroundForDocument(PDFDocument pdfDocument, Object stampPage, boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint) throws IOException, PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        PDFPageTree tempPages = pdfDocument.requirePages();
        XObjectApplyOptions applyOptions = new XObjectApplyOptions();
        applyOptions.setOpacity(opacity/ (double) 10);
        applyOptions.setRotation(rotation);
        // Background content type; foreground decides whether it is drawn above or below the page
        // content.
        XObjectUseOptions useOptions = getUseOptions(showOnPrint, foreground, "background");
        PDFXObjectForm xObjectToApply = getWatermarkXObjectForDocumentTag(stampPage, pdfDocument, useOptions);
        //it is assumed that stampPage is not null. Caller needs to make sure if stampPage is WrappedPage
        Iterator iter = tempPages.iterator();
        while (iter.hasNext()) {
            PDFPage sourcePage = (PDFPage) iter.next();
            applyWatermark(position, sourcePage, stampPage, applyOptions, useOptions, xObjectToApply);
        }        
    }
    
    /**
     * Executes operation on PDF document
     * 
     * @param pdfDocument
     * @param page
     * @param stampPage
     * @param foreground
     * @param opacity
     * @param position
     * @param rotation
     * @param showOnPrint
     * @throws IOException
     * @throws PDFInvalidDocumentException
     * @throws PDFIOException
     * @throws PDFSecurityException
     * @throws PDFInvalidParameterException
     */
    public void addWatermark(PDFDocument pdfDocument, String page, Object stampPage, boolean foreground, int opacity, int[] position, int rotation, boolean showOnPrint) throws IOException, PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        // Stamps a page, image or form on all pages or on the listed ones; the XObject is built
        // once and reused for each page.
        PDFPageTree tempPages = pdfDocument.requirePages();
        XObjectApplyOptions applyOptions = new XObjectApplyOptions();
        applyOptions.setOpacity(opacity/ (double) 10);
        applyOptions.setRotation(rotation);
        XObjectUseOptions useOptions = getUseOptions(showOnPrint, foreground);
        PDFXObjectForm xObjectToApply = getWatermarkXObject(stampPage, pdfDocument, useOptions);
        //it is assumed that stampPage is not null. Caller needs to make sure if stampPage is WrappedPage
        if (page == null) {//not page specific so do it to all the pages.
            Iterator iter = tempPages.iterator();
            while (iter.hasNext()) {
                PDFPage sourcePage = (PDFPage) iter.next();
                applyWatermark(position, sourcePage, stampPage, applyOptions, useOptions, xObjectToApply);
            }
        } else {
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            int totalPagenumber = tempPages.getNumPages();
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber)
                    throw new PDFDeleteInvalidPageException("ADDWATERMARK", page, pdfDocument);
                PDFPage sourcePage = tempPages.getPage(pages[i]-1);
                applyWatermark(position, sourcePage, stampPage, applyOptions, useOptions, xObjectToApply);
            }
        }
    }

    /**
     * Passes no recognised type, so the watermark branch of the three-argument version applies.
     */
    private XObjectUseOptions getUseOptions(boolean showOnPrint, boolean foreground) {
        return getUseOptions(showOnPrint, foreground, "");
    }
    
    /**
     * Headers and footers are always foreground; backgrounds and watermarks follow the flag. Every
     * stamp is visible on screen, and printing follows showOnPrint.
     */
    private XObjectUseOptions getUseOptions(boolean showOnPrint, boolean foreground, String type) {
        XObjectUseOptions useOptions = new XObjectUseOptions();
        if("ADDHEADER".equalsIgnoreCase(type)){
            useOptions.setContentType(XObjectContentType.Header);
            useOptions.makeForeground();
        }
        else if("ADDFOOTER".equalsIgnoreCase(type)){
            useOptions.setContentType(XObjectContentType.Footer);
            useOptions.makeForeground();
        }
        else if("background".equalsIgnoreCase(type)){
            useOptions.setContentType(XObjectContentType.Background);
            if (foreground) 
                useOptions.makeForeground();
            else 
                useOptions.makeBackground();
        }
        else{
            useOptions.setContentType(XObjectContentType.Watermark);
            if(foreground)
                useOptions.makeForeground();
            else
                useOptions.makeBackground();
        }
        useOptions.setPrintOn(showOnPrint);
        useOptions.setViewOn(true);
        return useOptions;
    }

    /**
     * Builds a one-page document the size of the image in pixels, one pixel per unit, with the
     * sRGB-converted image drawn over the whole page.
     */
    private PDFDocument getWatermarkImage(Object stampPage) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDFDocument document = PDFDocument.newInstance(createCustomFilterOpenOptions());
        BufferedImage bimage = ((Image) stampPage).getCurrentImage();
        PDFPage newPage = PDFPage.newInstance(document, PDFRectangle.newInstance(document, 0, 0, bimage.getWidth(), bimage.getHeight()));
        PDFPageTree.newInstance(document, newPage);
        BufferedImage bufImage = _convertImageToSupportedType(bimage);

        PDFXObjectImage objectImage = ImageManager.getPDFImage(bufImage, document);
        // The matrix scales the image's unit square to width by height at the origin, so the image
        // fills the page.
        ImageManager.insertImageInPDF(objectImage, newPage, PDFExtGState.newInstance(document), new ASMatrix(bimage.getWidth(), 0, 0, bimage.getHeight(), 0, 0));
        return document;
    }
    
    /**
     * Like getWatermarkImage but clamps the page to len by ht; the image is scaled into the
     * clamped size, not cropped.
     */
    private PDFDocument getHFImage(Object stampPage, double len, double ht) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDFDocument document = PDFDocument.newInstance(createCustomFilterOpenOptions());
        BufferedImage bimage = ((Image) stampPage).getCurrentImage();
        double width = bimage.getWidth(); //max width of page at 600 dpi gives us 5100 pixels.
        double height = bimage.getHeight();//max height of page at 600 dpi gives us 6600 pixels.
        if(width > len)
            width = len;
        if(height > ht)
            height = ht;
        PDFPage newPage = PDFPage.newInstance(document, PDFRectangle.newInstance(document, 0, 0, width, height));
        PDFPageTree.newInstance(document, newPage);
        BufferedImage bufImage = _convertImageToSupportedType(bimage);

        PDFXObjectImage objectImage = ImageManager.getPDFImage(bufImage, document);
        ImageManager.insertImageInPDF(objectImage, newPage, PDFExtGState.newInstance(document), new ASMatrix(width, 0, 0, height, 0, 0));
        return document;
    }
    
    /**
     * Positions a stamp at the given lower-left corner or centres it, then applies the prebuilt
     * XObject, or stampPage itself when it is a form; otherwise nothing is drawn.
     */
    private void applyWatermark(int[] position, PDFPage sourcePage, Object stampPage, XObjectApplyOptions applyOptions, XObjectUseOptions useOptions, PDFXObjectForm xObjectToApply) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        double llx, lly;
        if (position != null) {//getting the required coordinates to be applied on the watermark.
            llx = position[0];
            lly = position[1];
        }else {
            double[] centerPosition = getCenterPosition(sourcePage, stampPage);
            llx = centerPosition[0];
            lly = centerPosition[1];
        }
        applyOptions.setPosition(llx, lly);
        if(xObjectToApply != null) 
            applyOptions.applyXObjectForm(sourcePage, xObjectToApply, useOptions);
        else if (stampPage instanceof PDFXObjectForm) 
            applyOptions.applyXObjectForm(sourcePage, (PDFXObjectForm) stampPage, useOptions);
        
    }

    /**
     * Lower-left corner that centres the stamp on the crop box; a 612 by 792 crop box and a 200 by
     * 100 image give 206, 346. Without a crop box centring starts from 0, 0.
     */
    private double[] getCenterPosition(PDFPage sourcePage, Object stampPage) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        double[] llxy = new double[2];
        PDFRectangle cropbox = sourcePage.getCropBox();
        if (cropbox != null) {
            llxy[0] = (cropbox.getValues()[2] - cropbox.getValues()[0])/2;
            llxy[1] = (cropbox.getValues()[3] - cropbox.getValues()[1])/2;
        }
        if (stampPage instanceof Image) {
            // Image sizes are ints, so half of an odd width or height is rounded down.
            llxy[0] -= ((Image)stampPage).getCurrentImage().getWidth()/2;
            llxy[1] -= ((Image)stampPage).getCurrentImage().getHeight()/2;
        }
        else if (stampPage instanceof PDFPage) {
            PDFRectangle copyFromCropbox = ((PDFPage) stampPage).getCropBox();
            if (copyFromCropbox != null) {
                // Page and form stamps are offset by the centre of their own box, which also
                // accounts for a box not starting at 0.
                llxy[0] -= (copyFromCropbox.getValues()[0] + copyFromCropbox.getValues()[2])/2;
                llxy[1] -= (copyFromCropbox.getValues()[1] + copyFromCropbox.getValues()[3])/2;
            }
        }
        else if (stampPage instanceof PDFXObjectForm) {
            PDFRectangle stampBBox = ((PDFXObjectForm)stampPage).getBBox();
            if (stampBBox != null) {
                llxy[0] -= (stampBBox.getValues()[0] + stampBBox.getValues()[2])/2;
                llxy[1] -= (stampBBox.getValues()[1] + stampBBox.getValues()[3])/2;
            }
            else {
                // A form without a BBox is placed at the crop box origin instead of centred.
                llxy[0] = cropbox !=null ? cropbox.getValues()[0] : 0;
                llxy[1] = cropbox !=null ? cropbox.getValues()[1] : 0;
            }
        }
        return llxy;
    }

    /**
     * REMOVEWATERMARK removes watermark content; REMOVEHEADERFOOTER removes headers then footers,
     * using marked-content removal in all-pages mode; any other type does nothing.
     */
    public void removeHFW(PDFDocument pdfDocument, String page, boolean stopOnError, String type) throws PDFException {
        if("REMOVEWATERMARK".equalsIgnoreCase(type)){
            removeObjectType(pdfDocument, page, XObjectContentType.Watermark, stopOnError, type, false);
        }
        else if("REMOVEHEADERFOOTER".equalsIgnoreCase(type)){
            removeObjectType(pdfDocument, page, XObjectContentType.Header, stopOnError, type, true);
            removeObjectType(pdfDocument, page, XObjectContentType.Footer, stopOnError, type, true);
        }
    }
    
    /**
     * Removes applied content of one type. In all-pages mode a failure with stopOnError closes the
     * document and reports the zero-based index; in list mode the 1-based page is reported, the
     * document stays open and markedContent is not passed.
     */
    private void removeObjectType(PDFDocument pdfDocument, String page, XObjectContentType xObjConType, boolean stopOnError, String type, boolean markedContent) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFUnableToCompleteOperationException {
        PDFPageTree tempPages = pdfDocument.requirePages();
        int totalPagenumber = tempPages.getNumPages();
        if(page == null){//do it for all the pages.
            for (int i=0; i<totalPagenumber; i++) {
                if (!PageContentXObject.removeAppliedContent(tempPages.getPage(i), xObjConType, markedContent)){
                    if(stopOnError){
                        pdfDocument.close();
                        throw new RemoveInvalidPageException("" + i, pdfDocument);
                    }
                }
            }
        }
        else{
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            for(int i = 0; i < pagecount; i++){
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber)
                    throw new PDFDeleteInvalidPageException(type, page, pdfDocument);
                if (!PageContentXObject.removeAppliedContent(tempPages.getPage(pages[i]-1),xObjConType)){
                    if(stopOnError) {
                        throw new RemoveInvalidPageException("" + pages[i], pdfDocument);
                    }
                }
            }
        }
    }
    
    //depending on the type specified calls the correct type of text extraction method
    public String extractText(PDFDocument pdfDocument, String page, String type, boolean addQuads, boolean honourSpaces, boolean useStructure, String charset) throws PDFException, IOException{
        // Dispatches on type: XML, ignoring case, gives the XML layout; anything else gives plain
        // text.
        String result = null;
        try {
            if (type.equalsIgnoreCase("XML")) 
                result = extractTextXML(pdfDocument, page, addQuads, honourSpaces, useStructure, charset);
            else
                result = extractTextString(pdfDocument, page, honourSpaces, useStructure);
            return result;
        }
        catch (NullPointerException e) {
            // A NullPointerException while using structure is retried once with structure off;
            // without structure it is wrapped in PDFDocException.
            if (useStructure)
                return extractText(pdfDocument, page, type, addQuads, honourSpaces, false, charset);
            throw new PDFDocException(e, pdfDocument);
        }
    }
    
    //returns normal text (not xml)
    public String extractTextString(PDFDocument pdfDocument, String page, boolean honourSpaces, boolean useStructure) throws PDFException, IOException{
        // Joins extracted words with single spaces, optionally only from the listed pages.
        // honourSpaces picks the configurable extractor, otherwise the reading-order extractor is
        // used.
        PDFPageTree tempPages = pdfDocument.requirePages();
        int totalPagenumber = tempPages.getNumPages();
        StringBuilder unicodeOut = new StringBuilder();
        
        Object extractor = null;
        if (honourSpaces) {
            TextExtractionOptions txtExtOptns = TextExtractionOptions.newInstance();
            txtExtOptns.setHonourSpaces(honourSpaces);
            txtExtOptns.setUseStructure(useStructure);
            extractor = TextExtractor.newInstance(pdfDocument, (PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet(), txtExtOptns);
        } else
            extractor = ReadingOrderTextExtractor.newInstance(pdfDocument, (PDFFontSet)ServiceFactory.getDocumentService().getAssemblerFontSet(), useStructure);
        WordsIterator wordsIter;
        if (extractor instanceof ReadingOrderTextExtractor)
            wordsIter = ((ReadingOrderTextExtractor)extractor).getWordsIterator();
        else
            wordsIter = ((TextExtractor) extractor).getWordsIterator();

        int lastPageNo = -1;
        int[] pages = null;
        int pagecount = 0;
        // Position in pages of the page being collected; -1 means no list was given, so every word
        // is kept.
        int countPages = -1;
        if (page != null) {
            pages = new int[tempPages.getNumPages()];
            pagecount = getPages(page, pages);
            countPages = 0;
        }
        boolean firstWord = true;
        while (wordsIter.hasNext()) {
            Word word = wordsIter.next();
            int currentPageNo = word.getPageNumber();
            // On each page change the list position advances if the page just finished was the
            // current target; once the position passes pagecount the loop stops, which depends on
            // the list being in ascending order.
            if (currentPageNo != lastPageNo) {
                if (countPages != -1 && pages[countPages] == lastPageNo)
                    countPages++;
                if (countPages >= pagecount)
                    break;
                if (countPages != -1 && pages[countPages] > totalPagenumber)
                    throw new PDFDeleteInvalidPageException("EXTRACTTEXT", page, pdfDocument);
                lastPageNo = currentPageNo;
            }
            // Words from pages other than the current target are skipped.
            if (countPages != -1 && (pages[countPages] == 0 || pages[countPages] != currentPageNo))
                    continue;
            if (firstWord)
                firstWord = false;
            else
                unicodeOut.append(" ");
            unicodeOut.append(word.toString());
         }
        return unicodeOut.toString();
    }

	/**
	 * Writes extracted words as indented XML in the given encoding: DocText, then WithQuads or
	 * TextPerPage, then a Page element for each selected page that has words.
	 */
	public String extractTextXML(PDFDocument pdfDocument, String page, boolean addQuads, boolean honourSpaces,
			boolean useStructure, String charset) throws PDFException, IOException {
		try {
			PDFPageTree pageTree = pdfDocument.requirePages();
			// A transformer handler serializes the SAX events straight into the StringWriter.
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler handler = tf.newTransformerHandler();
			Transformer serializer = handler.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, charset);
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			Writer writer = new StringWriter();
			StreamResult streamResult = new StreamResult(writer);
			handler.setResult(streamResult);
			handler.startDocument();
			AttributesImpl attrs = new AttributesImpl();
			attrs.clear();
			handler.startElement(WORDNS, WORDSELEM, WORDSELEM, attrs);

			Object extractor = null;
			if (honourSpaces) {
				TextExtractionOptions txtExtOptns = TextExtractionOptions.newInstance();
				// accounting space in text extractor
				txtExtOptns.setHonourSpaces(honourSpaces);
				txtExtOptns.setUseStructure(useStructure);
				extractor = TextExtractor.newInstance(pdfDocument,
						(PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet(), txtExtOptns);

			} else
				extractor = ReadingOrderTextExtractor.newInstance(pdfDocument,
						(PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet(), useStructure);

			if (addQuads == true) {
				attrs.clear();
				handler.startElement(WORDNS, WITHQUADSELEM, WITHQUADSELEM, attrs);

				if (page == null) {
					// All pages are visited by zero-based index; the Page element shows index + 1.
					for (int i = 0; i < pageTree.size(); i++)
						textXMLPerPageQuads(extractor, pageTree, i, attrs, handler);
				} else {

					int totalPagenumber = pageTree.getNumPages();
					int[] pages = new int[totalPagenumber];
					int pagecount = getPages(page, pages);
					for (int i = 0; i < pagecount; i++) {
						if (pages[i] == 0)
							continue;
						if (pages[i] > totalPagenumber) {
							throw new PDFDeleteInvalidPageException("EXTRACTTEXT", page, pdfDocument);
						}
						textXMLPerPageQuads(extractor, pageTree, pages[i] - 1, attrs, handler);

					}
				}
				handler.endElement(WORDNS, WITHQUADSELEM, WITHQUADSELEM);
			} else {
				attrs.clear();
				handler.startElement(WORDNS, TEXTPERPAGEELEM, TEXTPERPAGEELEM, attrs);
				if (page == null)
					for (int i = 0; i < pageTree.size(); i++)
						textXMLPerPage(extractor, pageTree, i, attrs, handler);
				else {
					int totalPagenumber = pageTree.getNumPages();
					int[] pages = new int[totalPagenumber];
					int pagecount = getPages(page, pages);
					for (int i = 0; i < pagecount; i++) {
						if (pages[i] == 0)
							continue;
						if (pages[i] > totalPagenumber) {
							throw new PDFDeleteInvalidPageException("EXTRACTTEXT", page, pdfDocument);
						}
						textXMLPerPage(extractor, pageTree, pages[i] - 1, attrs, handler);

					}
				}
				handler.endElement(WORDNS, TEXTPERPAGEELEM, TEXTPERPAGEELEM);
			}
			handler.endElement(WORDNS, WORDSELEM, WORDSELEM);
			handler.endDocument();
			return writer.toString();
		} catch (SAXException e) {
			// Serializer failures of either kind are wrapped with the document attached.
			throw new PDFDocException(e, pdfDocument);
		} catch (TransformerException e) {
			throw new PDFDocException(e, pdfDocument);
		}
	}

	/**
	 * Writes one page's words with geometry: each Word holds its text and one Quad per bounding
	 * quad, with corners P1 to P4 as X and Y attributes. The Page element is opened at the first
	 * word, so a page without words produces nothing.
	 */
	private void textXMLPerPageQuads(Object extractor, PDFPageTree pageTree, int i, AttributesImpl attrs,  TransformerHandler handler) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFFontException, SAXException {
	    WordsIterator wordIterator;
	    if (extractor instanceof ReadingOrderTextExtractor)
	        wordIterator = ((ReadingOrderTextExtractor)extractor).getWordsIterator(pageTree.getPage(i),i);
	    else
	        wordIterator = ((TextExtractor)extractor).getWordsIterator(pageTree.getPage(i),i);
	    boolean firstWord = true;
	    while(wordIterator.hasNext()) {
	      if (firstWord){// write page number for every page
	          firstWord = false;
	          attrs.clear();
	          attrs.addAttribute(WORDNS, PAGENUMATTR, PAGENUMATTR, "Integer", Integer.toString(i +1));
	          handler.startElement(WORDNS, PAGEELEM, PAGEELEM, attrs);
	         
	      }
	      Word word = wordIterator.next();
	      attrs.clear();
	      handler.startElement(WORDNS, WORDELEM, WORDELEM, attrs);
	      char[] chars = word.toString().toCharArray();
	      handler.characters(chars, 0, chars.length);
	      List quads = word.getBoundingQuads();
	      if(quads != null){
	          for(Object quadObj : word.getBoundingQuads()) {
	              ASQuad q = (ASQuad)quadObj;
	              attrs.clear();
	              handler.startElement(WORDNS, QUADELEM, QUADELEM, attrs);
	              //p1
	              attrs.clear();
	              attrs.addAttribute(WORDNS, XATTR, XATTR, "Double", Double.toString(q.p1().x()));
	              attrs.addAttribute(WORDNS, YATTR, YATTR, "Double", Double.toString(q.p1().y()));
	              handler.startElement(WORDNS, P1ELEM, P1ELEM, attrs);
	              handler.endElement(WORDNS, P1ELEM, P1ELEM);
	              //p2
	              attrs.clear();
	              attrs.addAttribute(WORDNS, XATTR, XATTR, "Double", Double.toString(q.p2().x()));
	              attrs.addAttribute(WORDNS, YATTR, YATTR, "Double", Double.toString(q.p2().y()));
	              handler.startElement(WORDNS, P2ELEM, P2ELEM, attrs);
	              handler.endElement(WORDNS, P2ELEM, P2ELEM);
	              //p3
	              attrs.clear();
	              attrs.addAttribute(WORDNS, XATTR, XATTR, "Double", Double.toString(q.p3().x()));
	              attrs.addAttribute(WORDNS, YATTR, YATTR, "Double", Double.toString(q.p3().y()));
	              handler.startElement(WORDNS, P3ELEM, P3ELEM, attrs);
	              handler.endElement(WORDNS, P3ELEM, P3ELEM);
	              //p4
	              attrs.clear();
	              attrs.addAttribute(WORDNS, XATTR, XATTR, "Double", Double.toString(q.p4().x()));
	              attrs.addAttribute(WORDNS, YATTR, YATTR, "Double", Double.toString(q.p4().y()));
	              handler.startElement(WORDNS, P4ELEM, P4ELEM, attrs);
	              handler.endElement(WORDNS, P4ELEM, P4ELEM);
	              handler.endElement(WORDNS, QUADELEM, QUADELEM);
	          }
	      }
	      handler.endElement(WORDNS, WORDELEM, WORDELEM);
	    }
	    // The Page element is closed only if one was opened.
	    if (!firstWord)
	        handler.endElement(WORDNS, PAGEELEM, PAGEELEM);
	}

	/**
	 * Writes one page's words as the text of a single Page element, separated by one space; a page
	 * without words produces no element.
	 */
	private void textXMLPerPage(Object extractor, PDFPageTree pageTree, int i, AttributesImpl attrs,  TransformerHandler handler) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFFontException, SAXException {
	    WordsIterator wordIterator;
	    if (extractor instanceof ReadingOrderTextExtractor)
	        wordIterator = ((ReadingOrderTextExtractor)extractor).getWordsIterator(pageTree.getPage(i),i);
	    else
	        wordIterator = ((TextExtractor)extractor).getWordsIterator(pageTree.getPage(i),i);
	    boolean firstWord = true;
	    while(wordIterator.hasNext()) {
	        if (firstWord){// write page number for every page
	            firstWord = false;
	            attrs.clear();
	            attrs.addAttribute(WORDNS, PAGENUMATTR, PAGENUMATTR, "Integer", Integer.toString(i +1));
	            handler.startElement(WORDNS, PAGEELEM, PAGEELEM, attrs);
	        }
	        else
	            handler.characters(" ".toCharArray(), 0, 1);
	        Word word = wordIterator.next();
	        char[] chars = word.toString().toCharArray();
	        handler.characters(chars, 0, chars.length);
	    }
	    if (!firstWord)
	        handler.endElement(WORDNS, PAGEELEM, PAGEELEM);
	}

    /**
     * Saves embedded images, document-wide with imagePrefix, or per listed page with the prefix
     * plus "page" and the list position, such as "imgpage1". A null format is decided from the
     * first image and reused for the rest.
     */
    public void extractImage(PDFDocument pdfDocument, String destination, String imagePrefix, String format, String page) throws PDFException, IOException {
        if(page == null){
            PDFXObjectImageWithLocationMap pdfXObjectMap = ImageManager.getPDFXObjectMap(pdfDocument);
            for(Object mapKey :  pdfXObjectMap.keySet()){
                // The returned format is carried to the next image; a null return for a missing
                // entry sets it back to null so the next image decides again.
                format = extractEachImage(mapKey, pdfXObjectMap, format, destination, imagePrefix);
            }
        }
        else {
            PDFPageTree tempPages = pdfDocument.requirePages();
            int[] pages = new int[tempPages.getNumPages()];
            int pagecount = getPages(page, pages);
            int totalPagenumber = tempPages.getNumPages();
            for (int i = 0; i < pagecount; i++) {
                if (pages[i] == 0)
                    continue;
                if (pages[i] > totalPagenumber) {
                    throw new PDFDeleteInvalidPageException("EXTRACTIMAGE", page, pdfDocument);
                }
                PDFPage sourcePage = tempPages.getPage(pages[i] - 1 );
                PDFXObjectImageWithLocationMap pdfXObjectMap = ImageManager.getPDFXObjectMap(sourcePage);
                for(Object mapKey : pdfXObjectMap.keySet()){
                    format = extractEachImage(mapKey, pdfXObjectMap, format, destination, new StringBuilder(imagePrefix).append("page").append(i+1).toString());
                }
            }
        }
    }

    /**
     * Decodes one image XObject and writes it to destination. When format is null it is chosen
     * from the image's predictor: 1 gives jpg, 2 tiff, 10 to 15 png, any other value jpg.
     */
    private String extractEachImage(Object keyObject, PDFXObjectImageWithLocationMap pdfXObjectMap, String format, String destination, String imagePrefix) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException, IOException, PDFUnableToCompleteOperationException {
        ASName key = (ASName) keyObject;
        PDFXObjectImageWithLocation imageWithLocation = pdfXObjectMap.get(key);
        if (imageWithLocation == null)
            return null;
        PDFXObjectImage xImage = imageWithLocation.getXImage();
        
        if(format == null){
            int predict = xImage.getPredictor();
            switch(predict){
                case 1 : format = "jpg"; break;
                case 2 : format = "tiff"; break;
                case 10 : case 11 : case 12 : case 13 : case 14 : case 15 : format = "png" ; break;//PNG predictors
                default : format = "jpg" ;
            }
        }
        ByteArrayByteWriter babw = new ByteArrayByteWriter();
        BufferedImageWrapper bImage = ImageManager.toBufferedImage(xImage, babw);
        saveImageToOutputFolder(bImage, key.asString(), destination, imagePrefix, format);
        bImage.close();
        return format;
    }

	/**
	 * Executes operation on PDF document saveImageToOutputFolder
	 * 
	 * @param image
	 * @param name
	 * @param destination
	 * @param imagePrefix
	 * @param format
	 * @throws IOException
	 */
    private void saveImageToOutputFolder(BufferedImageWrapper image, String name, String destination, String imagePrefix, String format) throws IOException {
        
        BufferedImage bImage = image.getBufferedImage(); 
        
        File destinationDir = VFSFileFactory.getFileObject(destination);
        // The file name is prefix + resource name + extension; prefix "img", image "Im0" and
        // format png give imgIm0.png.
        File imageFile = VFSFileFactory.getFileObject(destinationDir, imagePrefix + name + "." + format);
        // The resolved file must stay inside the destination, so a prefix or name with path
        // segments that lead out of it is rejected.
        if (!isWithinDirectory(destinationDir, imageFile))
            throw new PDFDocException();
        
        // An existing file is replaced, and missing parent directories are created.
        if (imageFile.exists())
            imageFile.delete();
        imageFile.getParentFile().mkdirs();
        imageFile.createNewFile();

        Iterator writers = ImageIO.getImageWritersByFormatName(format);
        ImageWriter writer = null;
        // Prefers a writer whose class is under com.sun.imageio; if none is, the last writer
        // offered is used.
        while (writers.hasNext()) {
            writer = (ImageWriter) writers.next();
            if (writer.getClass().getName().startsWith("com.sun.imageio"))
                break;
        }
        if (writer == null) 
            throw new PDFDocException();
        // Output goes through VFSFileFactory, like the file lookups above.
        OutputStream outputStream = VFSFileFactory.getOutputStream(imageFile);
        ImageOutputStream stream = ImageIO.createImageOutputStream(outputStream);
        writer.setOutput(stream);
        writer.write(bImage);
        stream.flush();
        writer.dispose();
        stream.close();
        outputStream.close();
    }
    
    /**
     * Compares canonical paths, so .. segments and links are resolved first. The trailing
     * separator stops a sibling with a shared prefix from passing: with base /out, /outside/a.png
     * is refused while /out/a.png is accepted.
     */
    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

	/**
	 * Executes the pdf document.
	 * 
	 * @param source
	 * @param password
	 * @param destination
	 * @param imagePrefix
	 * @param format
	 * @param pages
	 * @param scale
	 * @param transparent
	 * @param isHighResolution
	 * @param hiRes
	 * @param hScale
	 * @param hLength
	 * @param hBreadth
	 * @param overridePage
	 * @param jpgFlag
	 * @param compressTiffs
	 * @param stopOnError
	 * @throws PDFDocException
	 */
	public final void extractImages(final Object source, final String password, final String destination, final String imagePrefix, final String format, final String pages, final int scale, final boolean transparent, final boolean isHighResolution, final boolean hiRes, final int hScale, final int hLength, final int hBreadth, final boolean overridePage, final int jpgFlag,
			final boolean compressTiffs, final boolean stopOnError) throws PDFDocException {
		// With no security manager the work runs directly; otherwise it runs through doPrivileged
		// so access is checked against this code's permissions instead of its callers'.
		if (System.getSecurityManager() == null) {
			_extractImages(source, password, destination, imagePrefix, format, pages, scale, transparent, isHighResolution, hiRes, hScale, hLength, hBreadth, overridePage, jpgFlag, compressTiffs, stopOnError);
		} else {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					@Override
					public Object run() throws PDFDocException {
						_extractImages(source, password, destination, imagePrefix, format, pages, scale, transparent, isHighResolution, hiRes, hScale, hLength, hBreadth, overridePage, jpgFlag, compressTiffs, stopOnError);
						return null;
					}
				});
			} catch (PrivilegedActionException e) {
				// run declares only PDFDocException, so the wrapped exception is cast back and
				// rethrown.
				throw (PDFDocException) e.getException();
			}
		}
	}

	/**
	 * Executes the pdf document in privilege mode.
	 * 
	 * @param source
	 * @param password
	 * @param destination
	 * @param imagePrefix
	 * @param format
	 * @param pages
	 * @param scale
	 * @param transparent
	 * @param isHighResolution
	 * @param hiRes
	 * @param hScale
	 * @param hLength
	 * @param hBreadth
	 * @param overridePage
	 * @param jpgFlag
	 * @param compressTiffs
	 * @param stopOnError
	 * @throws PDFDocException
	 */
	private void _extractImages(Object source, String password, String destination, String imagePrefix, String format, String pages, int scale, boolean transparent, boolean isHighResolution, boolean hiRes, int hScale, int hLength, int hBreadth, boolean overridePage, int jpgFlag, boolean compressTiffs, boolean stopOnError) throws PDFDocException {

		// Renders pages to image files with the JPedal decoder, from a byte array, from one PDF
		// file or from every .pdf file in a directory. Options that change rendering size or
		// quality switch rendering to hi-res.
		File outputDirFile = VFSFileFactory.getFileObject(destination);
		File imageFile = null;
		try {
			boolean imgAsHiRes = false;
			Map map = new HashMap();
			// Passed to the decoder unchanged as part of its settings map.
			map.put(JPedalSettings.IGNORE_FORMS_ON_PRINT, new int[] { 1061176672, 607471684 });
			// hiRes, a positive hScale, a positive hLength and overridePage each switch rendering
			// to getPageAsHiRes.
			if (hiRes) {
				map.put(JPedalSettings.IMAGE_HIRES, Boolean.TRUE);
				imgAsHiRes = true;
			}
			if (hScale > 0) {
				map.put(JPedalSettings.EXTRACT_AT_BEST_QUALITY_MAXSCALING, new Integer(100));
				imgAsHiRes = true;
			}
			if (hLength > 0) {
				imgAsHiRes = true;
				// hLength and hBreadth are passed as strings giving the page size used for
				// extraction.
				map.put(JPedalSettings.EXTRACT_AT_PAGE_SIZE, new String[] { String.valueOf(hLength), String.valueOf(hBreadth) });
			}
			if (overridePage) {
				map.put(JPedalSettings.PAGE_SIZE_OVERRIDES_IMAGE, Boolean.FALSE);
				imgAsHiRes = true;
			} else {
				map.put(JPedalSettings.PAGE_SIZE_OVERRIDES_IMAGE, Boolean.TRUE);
			}

			// One decoder serves every file of a directory run; _extractSinglePDFImages closes its
			// file after each PDF.
			PdfDecoderInt decode_pdf = new PdfDecoderServer(true);
			// The settings map is applied through a call on the PdfDecoder class, not on
			// decode_pdf.
			PdfDecoder.modifyJPedalParameters(map);

			File srcPdfFile = null;
			if (source instanceof byte[]) {
				_extractSinglePDFImages(password, source, pages, outputDirFile, imagePrefix, format, imgAsHiRes, transparent, scale, compressTiffs, jpgFlag, isHighResolution, null, decode_pdf);
			} else if (source instanceof String) {
				srcPdfFile = VFSFileFactory.getFileObject((String) source);
				if (srcPdfFile.isFile()) {
					_extractSinglePDFImages(password, srcPdfFile.getPath(), pages, outputDirFile, imagePrefix, format, imgAsHiRes, transparent, scale, compressTiffs, jpgFlag, isHighResolution, null, decode_pdf);
				} else {
					// Directory mode handles only names ending in .pdf in any case; other files
					// are ignored.
					String[] files = srcPdfFile.list();
					for (String pdfFile : files) {
						if (pdfFile.toLowerCase().endsWith(".pdf")) {
							try {
								File listFile = VFSFileFactory.getFileObject(srcPdfFile, pdfFile);
								_extractSinglePDFImages(password, listFile.getPath(), pages, outputDirFile, imagePrefix, format, imgAsHiRes, transparent, scale, compressTiffs, jpgFlag, isHighResolution, listFile, decode_pdf);

							} catch (Exception e) {
								// Without stopOnError a failing file is skipped and the remaining
								// files are still processed.
								if (stopOnError)
									throw e;
							}
						}
					}
				}
			} else {
				// Sources other than byte arrays and strings are rejected.
				throw new PDFDocException();
			}

		} catch (FileNotFoundException fne) {
			if (imageFile != null && DirFileUtils.isReadOnly(imageFile))
				throw new DirFileIsReadOnlyException(imageFile.getAbsolutePath(), "THUMBNAIL", "image name");
			else if (imageFile != null && !(imageFile.canWrite())) {
				throw new PDFNoDirectoryException(imageFile.getAbsolutePath());
			} else {
				throw new PDFDocException(fne);
			}
		} catch (PDFDocException docEx) {
			// Already the right type, so it is rethrown untouched; any other failure is wrapped.
			throw docEx;
		} catch (Exception jpedalEx) {
			throw new PDFDocException(jpedalEx);
		}
	}

	/**
	 * Executes the pdf document.
	 * 
	 * @param password
	 * @param source
	 * @param pages
	 * @param outputDirFile
	 * @param imagePrefix
	 * @param format
	 * @param imgAsHiRes
	 * @param transparent
	 * @param scale
	 * @param compressTiffs
	 * @param jpgFlag
	 * @param isHighResolution
	 * @param fileName
	 * @param decode_pdf
	 * @throws PdfException
	 * @throws IOException
	 */
    private void _extractSinglePDFImages(String password, Object source, String pages, File outputDirFile, String imagePrefix, String format, boolean imgAsHiRes, boolean transparent, int scale, boolean compressTiffs, int jpgFlag, boolean isHighResolution, File fileName, PdfDecoderInt decode_pdf) throws PdfException, IOException {
        // Renders each selected page of one PDF and writes it to a file named
        // prefix_page_N.format, where N is the 1-based page. Pages outside 1 to the page count are
        // rejected, and the decoder's file is closed in finally.
        FileOutputStream os = null;
        try {
            if(source instanceof byte[]) decode_pdf.openPdfArray((byte[]) source);
            else if(source instanceof String) decode_pdf.openPdfFile((String)source);
            decode_pdf.useHiResScreenDisplay(isHighResolution);
            // The extraction mode values are passed straight to the decoder.
            decode_pdf.setExtractionMode(0, 1.33f);

            //register the default font mappings
            JPedalFontRegistry.init(decode_pdf);
            // The password is set before the permission check, so an encrypted file can be opened
            // with it.
            if (password !=null) decode_pdf.setEncryptionPassword(password); 
            // An encrypted file must allow both viewing and extraction, otherwise the call fails
            // as unauthorised.
            if (decode_pdf.isEncrypted() && (!decode_pdf.isFileViewable() || !decode_pdf.isExtractionAllowed()))  {
                    throw new PDFDocOperation.PDFUnAuthorisedOperationException("THUMBNAIL");
            }
            int pageCount = decode_pdf.getPageCount();
            int[] docPageArray = new int[pageCount];
            int pageCountToThumbnail = getPages(pages, docPageArray);
            for (int idx = 0; idx < pageCountToThumbnail; idx++) {
                int page = docPageArray[idx];
                if (page == 0 || page > pageCount) 
                    throw new PDFDeleteInvalidPageException("THUMBNAIL", pages,null);
                
                // In directory mode the PDF's name without its last four characters, the .pdf
                // extension, is appended; prefix "img" with report.pdf gives imgreport_page_3.png.
                String prefix = fileName == null ? imagePrefix : imagePrefix + fileName.getName().substring(0, fileName.getName().length() - 4);
                File imageFile = VFSFileFactory.getFileObject(outputDirFile, prefix + "_page_" + page + "." + format);
                
                BufferedImage imageToSave = null;
                
                if(imgAsHiRes)
                    imageToSave = decode_pdf.getPageAsHiRes(page, transparent);
                else if(transparent) {
                    imageToSave = decode_pdf.getPageAsTransparentImage(page);
                    // JPEG has no alpha channel, so a transparent render is flattened onto white
                    // in an RGB image for names starting with jp.
                    if(format.toLowerCase().startsWith("jp")){
                        BufferedImage rawVersion = imageToSave;
                        int w = rawVersion.getWidth();
                        int h = rawVersion.getHeight();
                        imageToSave = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                        Graphics2D g2 = imageToSave.createGraphics();
                        g2.setPaint(Color.WHITE);
                        g2.fillRect(0, 0, w, h);
                        g2.drawImage(rawVersion, 0, 0, null);
                    }
                }
                else imageToSave= decode_pdf.getPageAsImage(page);
    
                boolean failed = false;
                if (imageToSave != null) {
                    // If the decoder's page info lists only the two colour-space ids checked
                    // below, the image is redrawn as 8-bit grayscale; a null iterator leaves it in
                    // colour.
                    Iterator colorspacesUsed = decode_pdf.getPageInfo(1);
                    boolean isGrayOnly = colorspacesUsed != null;
                    while (colorspacesUsed != null && colorspacesUsed.hasNext()) {
                        int nextID = (Integer) colorspacesUsed.next();
                        if (nextID != 1568372915 && nextID != 391471749)
                            isGrayOnly = false;
                    }
                    if (isGrayOnly) {
                        BufferedImage image_to_save2 = new BufferedImage(imageToSave.getWidth(), imageToSave.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                        image_to_save2.getGraphics().drawImage(imageToSave, 0, 0, null);
                        imageToSave = image_to_save2;
                    }
                
                    if (scale != 100) {
                        // Scale is a percentage of the width, and -1 keeps the height in
                        // proportion; 1000 pixels at 50 gives 500.
                        int newWidth = (imageToSave.getWidth() * scale) / 100;
                        java.awt.Image scaledImage = imageToSave.getScaledInstance(newWidth, -1, java.awt.Image.SCALE_SMOOTH);
                        // jp formats get RGB, others ARGB so transparency survives the scaling.
                        if (format.toLowerCase().startsWith("jp"))
                            imageToSave = new BufferedImage(scaledImage.getWidth(null), scaledImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
                        else
                            imageToSave = new BufferedImage(scaledImage.getWidth(null), scaledImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                        java.awt.Graphics2D g2 = imageToSave.createGraphics();
                        g2.drawImage(scaledImage, 0, 0, null);
                    }
                    // With compressTiffs the file is TIFF-encoded through JAI whatever format the
                    // file name carries.
                    if (compressTiffs) {
                        TIFFEncodeParam params = null;
                            params = new TIFFEncodeParam();
                            params.setCompression(32946);
                            os = new FileOutputStream(imageFile);
                            JAI.create("encode", imageToSave, os, "TIFF", params);
                            os.close();
                    }
                    else if (jpgFlag > 0 && format.startsWith("jp")) {
                        // A positive jpgFlag with a jp format writes a JPEG whose density is
                        // jpgFlag dots per inch in both directions.
                        os = new FileOutputStream(imageFile);
                        JPEGImageEncoder jpegEncoder = JPEGCodec.createJPEGEncoder(os);
                        JPEGEncodeParam jpegEncodeParam = jpegEncoder.getDefaultJPEGEncodeParam(imageToSave);
                        jpegEncodeParam.setDensityUnit(JPEGEncodeParam.DENSITY_UNIT_DOTS_INCH);
                        jpegEncodeParam.setXDensity(jpgFlag);
                        jpegEncodeParam.setYDensity(jpgFlag);
                        jpegEncoder.encode(imageToSave, jpegEncodeParam);
                        os.close();
                    }
                    else {
                        saveImage(format, imageFile, imageToSave);
                    }
                }
                // Releases decoder object state between pages.
                decode_pdf.flushObjectValues(true);
                
                // A page that rendered to null fails the whole file with PDFExportImageException.
                if (imageToSave == null || failed) {
                    if (failed) {
                        if (DirFileUtils.isReadOnly(imageFile))
                            throw new DirFileIsReadOnlyException(imageFile.getAbsolutePath(), "THUMBNAIL", "image name");
                        else if(imageFile != null && !(imageFile.canWrite())) {
                            throw new PDFNoDirectoryException(imageFile.getAbsolutePath());
                        }
                    }
                    throw new PDFExportImageException(fileName); 
                }
            }
        } finally {
            // Closes any stream left open by a failed encode, then the decoder's file.
            if(os != null)
                os.close();
            if(decode_pdf != null) 
                decode_pdf.closePdfFile();
        }
    }

	/**
	 * Function to write the images into folder
	 * 
	 * @param format
	 * @param imageFile
	 * @param imageToSave
	 * @throws IOException
	 */
	private void saveImage(String format, File imageFile, BufferedImage imageToSave) throws IOException {
		// Writes an image with the same writer preference as saveImageToOutputFolder; the stream
		// is flushed and closed in finally with errors ignored.
		ImageOutputStream stream = null;
		try {
			Iterator writers = ImageIO.getImageWritersByFormatName(format);
			ImageWriter writer = null;
			while (writers.hasNext()) {
				writer = (ImageWriter) writers.next();
				if (writer.getClass().getName().startsWith("com.sun.imageio")) {
					break;
				}
			}
			if (writer == null) {
				throw new PDFDocException();
			}
			stream = ImageIO.createImageOutputStream(imageFile);
			writer.setOutput(stream);
			writer.write(imageToSave);
			writer.dispose();
		} finally {
			if (stream != null) {
				try {
					stream.flush();
					stream.close();
				} catch (Exception ioE) {
				}

			}
		}
	}


    /**
     * Thrown by getPages when a page list can't be parsed, holding the attribute name and its raw
     * value. As an inner class it needs an enclosing PDFDocHandler instance.
     */
    public class PDFInvalidPageException extends PDFDocException {
        public String attrName;
        public String attrValue;
        
        PDFInvalidPageException(String attr, String value) {
            attrName = attr;
            attrValue = value;
        }
    }
    
    /**
     * Reports out-of-range pages for many operations, not only deletion; Action names the
     * operation, such as OPTIMIZE or EXTRACTTEXT, and Page holds the raw list.
     */
    public class PDFDeleteInvalidPageException extends PDFDocException {
        public String Action;
        public String Page;
        
        PDFDeleteInvalidPageException(String action,String page, PDFDocument pdfDocument){
            super(pdfDocument);
            Action = action;
            Page = page;
        }
    }
    
    /**
     * Used by getPagesInternal with the caller's action name and the raw page list.
     */
    public class PDFInvalidPageNumberException extends PDFDocException {
        public String Page;
        public String attr = "page";
        public String Action;
        
        PDFInvalidPageNumberException(String page){
            Page = page;
        }
        
        PDFInvalidPageNumberException(String action, String page, PDFDocument pdfDocument){
            super(pdfDocument);
            Action = action;
            Page = page;
        }
    }
    
    public class PDFInvalidPageFromToException extends PDFDocException {
        public String attrName;
        public String attrValue;
        
        PDFInvalidPageFromToException(String attr, String value) {
            attrName = attr;
            attrValue = value;
        }
    }
    
    public class PDFInvalidPageDuplicatesException extends PDFDocException {
        public String attrName;
        public String attrValue;
        public int intA;
        
        PDFInvalidPageDuplicatesException(String attr, String value, int intValue) {
            attrName = attr;
            attrValue = value;
            intA = intValue;
        }
    }
    
    /**
     * page is a string: a zero-based index in all-pages mode, a 1-based number in list mode.
     */
    public class RemoveInvalidPageException extends PDFDocException {
        public String page = null;
        
        public RemoveInvalidPageException(String page, PDFDocument pdfDocument){
            super(pdfDocument);
            this.page = page;
        }
    }
    
    
    
    /**
     * Carries the file path plus the action and method words passed at each throw site.
     */
    public class DirFileIsReadOnlyException extends PDFDocException {
	public String file; 
        public String action;
	public String method;
	
	public DirFileIsReadOnlyException(String file, String action, String method) {
	    this.file = file;
            this.action = action;
	    this.method = method;
	}
    }
    
    /**
     * Used both when the old output can't be deleted and when the new file can't be moved or
     * copied into place.
     */
    public class CouldNotDeleteFileException extends PDFDocException {
    	public String file; 
		
		public CouldNotDeleteFileException(String file) {
		    this.file = file;
		}
    }
    
    public class PDFPageZeroException extends PDFDocException {
        public String attrdest = "pages";
        public String attrVal = null;
        
        public PDFPageZeroException(String page){
            attrVal = page;
        }
    }
   
        /**
         * Holds the path whose directory is missing or not writable.
         */
        public class PDFNoDirectoryException extends PDFDocException {
                public String file;

                public PDFNoDirectoryException(String file) {
                        this.file = file;
                }
        }
        
    /**
     * src is the PDF in directory mode; it is null for single-file and byte-array sources.
     */
    public class PDFExportImageException extends PDFDocException {
       public File src;
        public PDFExportImageException(File src) {
              this.src = src; 
        }
   }
    
    /**
     * Raised before any loading when the keystore path is null, blank or missing.
     */
    public static class KeyStoreNotFoundException extends ApplicationException{
        public String filename;
        public KeyStoreNotFoundException(String filename)  {
            this.filename = filename;
        }
    }
    
    /**
     * Reported for any unexpected credential failure; only the keystore path is kept, not the
     * cause.
     */
    public static class UnabletoSignPDFUsingGivenKeyStoreException extends ApplicationException{
        public String filename;
        public UnabletoSignPDFUsingGivenKeyStoreException(String filename)  {
            this.filename = filename;
        }
    }
    
    /**
     * Thrown inside getCredentials' try block; as an ApplicationException it is rethrown there
     * instead of becoming UnabletoSignPDFUsingGivenKeyStoreException.
     */
    public static class KeyNotFoundException extends ApplicationException{
        private static final long serialVersionUID = 1L;
        public String keyalias;
        public KeyNotFoundException(String keyalias)  {
            this.keyalias = keyalias;
        }
    }
    
    /**
     * Keeps the UnrecoverableKeyException as its cause.
     */
    public static class UnrecoverablePrivateKeyException extends ApplicationException  {
        private static final long serialVersionUID = 1L;
        
        public UnrecoverablePrivateKeyException(Throwable e)
        {
            super(e);
        }
    }
    
    /**
     * Thrown by getCoordinateArray; getSignatureField turns it into InvalidCoordinateException
     * with the document attached.
     */
    public static class InvalidCoordinatesException extends PDFDocException{
        public String coordinates;
        public InvalidCoordinatesException(String coordinate){
            this.coordinates = coordinate;
        }
    }
    
    public static class InvalidCoordinateException extends PDFDocException{
        public String coordinates;
        public InvalidCoordinateException(String coordinate, PDFDocument pdfdoc){
            super(pdfdoc);
            this.coordinates = coordinate;
        }
    }
    
    public static class UnableToCertifyDocumentException extends PDFDocException{
    	public UnableToCertifyDocumentException(PDFDocument pdfdoc){
            super(pdfdoc);
        }
    }

    public static class SignatureFieldNotFoundException extends PDFDocException{
        public String field;
        public SignatureFieldNotFoundException(String field, PDFDocument pdfdoc){
            super(pdfdoc);
            this.field = field;
        }
    }
    
    public static class DocumentAlreadyCertifiedException extends PDFDocException{
        public DocumentAlreadyCertifiedException(PDFDocument pdfdoc){
            super(pdfdoc);
        }
    }
    
    public static class SignaturesAlreadyExistException extends PDFDocException{
        public SignaturesAlreadyExistException(PDFDocument pdfdoc){
            super(pdfdoc);
        }
    }
    
    /**
     * page is the 1-based number that exceeded the page count.
     */
    public static class PageNumberOutOfRangeException extends PDFDocException{
        public int page;
        public PageNumberOutOfRangeException(int page, PDFDocument pdfdoc){
            super(pdfdoc);
            this.page = page;
        }
    }
    
    public static class InvalidPageValueException extends PDFDocException{
        public InvalidPageValueException(PDFDocument pdfdoc){
            super(pdfdoc);
        }
    }
    
    public static class NoSignaturesInPDFException extends PDFDocException{
        public NoSignaturesInPDFException(PDFDocument pdfdoc){
            super(pdfdoc);
        }
    }
    
    public static class SignatureFieldNotSignedException extends PDFDocException{
        public SignatureFieldNotSignedException(PDFDocument pdfdoc){
            super(pdfdoc);
        }
    }
    
    /**
     * Wraps the failure of the PKCS12 attempt after the JKS attempt also failed.
     */
    public static class InvalidKeystoreException extends ApplicationException  {
        private static final long serialVersionUID = 1L;
        
        public InvalidKeystoreException(Throwable e)
        {
            super(e);
        }
    }
}
