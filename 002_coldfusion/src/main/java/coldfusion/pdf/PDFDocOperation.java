/*
 * Carries out the PDF operations behind the platform's PDF features, among them reading, merging,
 * protecting, saving, stamping, redacting, sanitizing, signing, archiving, watermarking and
 * reporting document properties. Many public methods follow one path: open the source through the
 * lazily created PDFDocHandler with a password, check a permission with its security handler,
 * change the document with the PDF toolkit, then either save to the output path or return the
 * document, sometimes reopened from its saved bytes. Attachment, comment and metadata import and
 * export instead build a DDX script and run it through processDDX, which validates the script,
 * binds symbolic names to files, executes it and records each output's outcome in a result struct.
 * Toolkit and IO failures are rethrown as the nested PDFDocException subclasses, each tagged with
 * an action name.
 */
package coldfusion.pdf;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.image.Image;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.xml.XmlIOException;
import coldfusion.xml.XmlProcessor;

import com.adobe.internal.ddxm.Executive;
import com.adobe.internal.ddxm.ValidationException;
import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.pdfm.io.BytesStore;
import com.adobe.internal.pdfm.io.FileStore;
import com.adobe.internal.pdfm.io.Store;
import com.adobe.internal.pdftoolkit.core.cos.PDFCore;
import com.adobe.internal.pdftoolkit.core.credentials.Credentials;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFConfigurationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFFontException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFParseException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityAuthorizationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnableToCompleteOperationException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.core.types.ASDate;
import com.adobe.internal.pdftoolkit.core.types.ASQuad;
import com.adobe.internal.pdftoolkit.pdf.document.PDFCatalog;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocumentInfo;
import com.adobe.internal.pdftoolkit.pdf.document.PDFEncryptionType;
import com.adobe.internal.pdftoolkit.pdf.document.PDFNameDictionary;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveIncrementalOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveLinearOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFVersion;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRectangle;
import com.adobe.internal.pdftoolkit.pdf.interactive.PDFViewerPreferences;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationRedaction;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationStamp;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.services.ap.AppearanceService;
import com.adobe.internal.pdftoolkit.services.ap.TextFormatterImpl;
import com.adobe.internal.pdftoolkit.services.ap.spi.APContext;
import com.adobe.internal.pdftoolkit.services.ap.spi.APResources;
import com.adobe.internal.pdftoolkit.services.ap.spi.TextFormatter;
import com.adobe.internal.pdftoolkit.services.digsig.SignatureFieldInterface;
import com.adobe.internal.pdftoolkit.services.digsig.SignatureManager;
import com.adobe.internal.pdftoolkit.services.formflattener.FormFlattener;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMOptions;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMService;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAConformanceLevel;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAConversionOptions;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAService;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConformanceLevel;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionOptions;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2Service;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ValidationOptions;
import com.adobe.internal.pdftoolkit.services.pdfa3.PDFA3Service;
import com.adobe.internal.pdftoolkit.services.permissions.PermissionsManager;
import com.adobe.internal.pdftoolkit.services.redaction.RedactionOptions;
import com.adobe.internal.pdftoolkit.services.redaction.impl.RedactionProcessor;
import com.adobe.internal.pdftoolkit.services.sanitization.SanitizationOptions;
import com.adobe.internal.pdftoolkit.services.sanitization.SanitizationService;
import com.adobe.internal.pdftoolkit.services.security.SecurityKeyPassword;
import com.adobe.internal.pdftoolkit.services.security.StandardEncryptionPermissions;
import com.adobe.internal.pdftoolkit.services.textextraction.TextExtractor;
import com.adobe.internal.pdftoolkit.services.textextraction.Word;
import com.adobe.internal.pdftoolkit.services.textextraction.WordsIterator;
import com.adobe.internal.pdftoolkit.services.xmp.Metadata;
import com.adobe.internal.pdftoolkit.services.xmp.XMPService;
import com.adobe.service.ddxm.client.Environment;
import com.adobe.service.ddxm.client.Output;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.jsp.PageContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jpedal.exception.PdfException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Within each operation the catch blocks run from specific toolkit exceptions down to PDFException
 * and IOException, so the first matching mapping wins and a more specific exception type is
 * reported when it applies.
 */
public class PDFDocOperation {

    /**
     * Stays null until the first call to getPdfDocHandler, then is reused by every later operation
     * on this instance; code here always reads it through that method.
     */
    private PDFDocHandler pdfDoc;

    private static long ddxHash = 2780866939L;
    /**
     * Expected checksum of the bundled standard DDX schema resource; validateDDX compares it with
     * Utils.getByteArrayCheckSum of that resource and throws PDFInvalidXSDException on any
     * difference, so changing the schema file requires changing this value too.
     */
    private static long ddxstandardhash = 416732017L;
    /**
     * Only its debug flag is read, in _executeDDXOperation, to choose the log level of the DDX
     * engine.
     */
    private Logger logger = CFLogs.APPLICATION_LOG;

    /**
     * Shared by all instances; processDDX hands it every completed DDX Output after populateResult
     * has recorded the outcomes.
     */
    static final AssemblerLogCleanerThread logCleanerThread = new AssemblerLogCleanerThread();

    /**
     * Symbolic name used both inside the generated DDX and as a key of the input or output struct
     * given to processDDX; the two uses must agree, since getDDXMap and getOutputMap bind each key
     * to its file and getInputSource rewrites the DDX text to the key's spelling.
     */
    private static String INPUTFILE = "In1";
    private static String OUTPUTFILE = "Out1";
    /**
     * Second input name: the comments source in importComment, but the target PDF itself in
     * importMetadata.
     */
    private static String EXTRAFILE = "In2";

    static {
        // Runs once when the class loads, before any method here: creates a tmpPdf folder under
        // the runtime temp cache directory, with mkdirs so missing parents are made too, and
        // points the com.adobe.service.pdfm.tmpdir system property at it.
        String logDir = ServiceFactory.getRuntimeService().getTempCacheDirectory() + File.separatorChar + "tmpPdf";
        File file = new File(logDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        System.setProperty("com.adobe.service.pdfm.tmpdir", logDir);
    }

    /**
     * Lazy creation means the handler exists only after the first operation on this instance needs
     * it.
     */
    public PDFDocHandler getPdfDocHandler() {
        if (pdfDoc == null) {
            pdfDoc = new PDFDocHandler();
        }
        return pdfDoc;
    }

    /**
     * Opens the source with the password and returns it unchanged, with both readInternal flags
     * false. An invalid document is reported by file name when the source is a path string, a
     * security authorization failure becomes PDFIncorrectPasswordException, and any other toolkit
     * or IO failure becomes PDFOperationException, all tagged READ.
     */
    public PDFDocument read(String password, Object source) {
        try {
            return getPdfDocHandler().readInternal(password, source, false, false);
        } catch (PDFInvalidDocumentException e) {
            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException("READ", e, (String) source);
            }
            throw new PDFInvallidDocumentException("READ", e);
        } catch (PDFSecurityAuthorizationException pdfSex) {
            throw new PDFIncorrectPasswordException("READ", pdfSex);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("READ", pdfEx);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("READ", pdfEx);
        }
    }

    /**
     * Deletes the pages chosen by the page string and, when outputPDFFileName is set, saves a full
     * copy there; the document is returned in both cases. readInternal's last flag is true only
     * when the source is a path equal to the output path, compared ignoring case, the same rule
     * several operations below use.
     */
    public PDFDocument deletePage(String outputPDFFileName, Object source, String page, String password) {
        PDFDocument pdfDocument = null;
        try {
            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(outputPDFFileName)) {
                useRaf = true;
            }
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);

            // The PAGE_DELETE permission is checked on the opened document before anything is
            // removed, so a refused document is left unchanged.
            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_DELETE)) {
                throw new PDFUnAuthorisedOperationException("DELETEPAGES", pdfDocument);
            }

            getPdfDocHandler().deletePagesInternal(pdfDocument, page);
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
            }
            return pdfDocument;
        } catch (PDFInvalidDocumentException e) {
            // A path source is reported by name; the document travels with the exception and is
            // null when reading itself failed.
            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException("DELETEPAGES", e, (String) source, pdfDocument);
            }
            throw new PDFInvallidDocumentException("DELETEPAGES", e, pdfDocument);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("DELETEPAGES", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("DELETEPAGES", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("DELETEPAGES", pdfEx, pdfDocument);
        }
    }

    /**
     * Secures the document with new passwords, an encryption method and a permission string. A
     * null password is replaced by the current one read back with SecurityKeyPassword, and a null
     * owner password also sets ignorePerm for encrypt. With an output path the file is written and
     * null returned; without one the secured bytes are reopened so the returned document carries
     * the new security.
     */
    public PDFDocument protect(String outputPDFFileName, Object source, String password, String permission,
            String newOwnerPWDStr, String newUserPWDStr, String encryptionMethod) {
        PDFDocument pdfDocument = null;
        try {
            boolean ignorePerm = false;
            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(outputPDFFileName)) {
                useRaf = true;
            }
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
            // Usage rights found in the document are removed before the DOC_SECURE check and the
            // encryption.
            SignatureManager sigMgr = SignatureManager.newInstance(pdfDocument);
            if (sigMgr.hasUsageRights()) {
                sigMgr.removeUsageRights();
            }

            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.DOC_SECURE)) {
                throw new PDFUnAuthorisedOperationException("PROTECT", pdfDocument);
            }
            if (newOwnerPWDStr == null) {
                // A failure while reading the current owner password is ignored, leaving
                // newOwnerPWDStr null while ignorePerm stays true.
                try {
                    ignorePerm = true;
                    newOwnerPWDStr = new String(SecurityKeyPassword.newInstance(pdfDocument).getOwnerPassword());
                } catch (Exception e) {
                }
            }
            if (newUserPWDStr == null) {
                // Same fallback for the user password; if reading it fails, it stays null.
                try {
                    newUserPWDStr = new String(SecurityKeyPassword.newInstance(pdfDocument).getUserPassword());
                } catch (Exception e) {
                }
            }
            SecurityLock securityLock = getPdfDocHandler().getPdfDocSecurityHandler().encrypt(pdfDocument, newOwnerPWDStr,
                    newUserPWDStr, encryptionMethod, permission, ignorePerm);
            // When encrypt returns null the plain full-save options are used, so the document is
            // saved without a security lock.
            PDFSaveFullOptions saveFullOptions = (securityLock != null) ? PDFSaveFullOptions.newInstance(securityLock)
                    : PDFSaveFullOptions.newInstance();
            if (outputPDFFileName != null) {

                getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, saveFullOptions);
                return null;

            } else { // re-read the saved bytes with the new password
                byte[] savedBytes = getPdfDocHandler().writeDocument(pdfDocument, saveFullOptions);
                // The document is reopened with the owner password when there is one, otherwise
                // with the user password; with both null it is read with a null password.
                String newOpenPass = null;
                if (newOwnerPWDStr != null) {
                    newOpenPass = newOwnerPWDStr;
                } else {
                    newOpenPass = newUserPWDStr;
                }
                pdfDocument = getPdfDocHandler().readInternal(newOpenPass, savedBytes, false, false);
            }
            return pdfDocument;
        } catch (PDFInvalidDocumentException e) {
            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException("PROTECT", e, (String) source, pdfDocument);
            }
            throw new PDFInvallidDocumentException("PROTECT", e, pdfDocument);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("PROTECT", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("PROTECT", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("PROTECT", pdfEx, pdfDocument);
        }
    }

    /**
     * Saves the source with optional flattening, PDF version and save mode. Without an output path
     * the saved bytes are reopened by readPDFfromByteArray and that document is returned; with one
     * the file is written and null is returned. encodeAll becomes the force-compress flag on the
     * byte path and is passed to writeDocument on the file path.
     */
    public PDFDocument write(String outputPDFFileName, Object source, String password, String saveOption, String version,
            boolean flatten, boolean encodeAll, boolean execJS) {
        try {
            boolean useRaf = true;
            // The flag is set the other way from other operations here: true for any non-path
            // source and for a path that is also written out, false only for a path with no
            // output.
            if ((source instanceof String) && outputPDFFileName == null) {
                useRaf = false;
            }

            PDFDocument pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
            SignatureManager sigMgr = SignatureManager.newInstance(pdfDocument);
            if (flatten) {
                if (sigMgr.hasUsageRights()) {
                    sigMgr.removeUsageRights();
                }
                // Flattening needs an interactive form; without one the document is closed and
                // PDFWriteFlattenException("flatten", "WRITE") is thrown.
                PDFInteractiveForm pdfinteractiveform = pdfDocument.getInteractiveForm();
                if (pdfinteractiveform == null) {
                    pdfDocument.close();
                    throw new PDFWriteFlattenException("flatten", "WRITE");
                }
                int formType = PDFForm.determineFormType(pdfDocument);
                // A static XFA form rebuilds the field values and appearances from the existing data
                // XML instead of running the field JavaScript.
                if (formType == PDFForm.STATIC_XFA) {
                    pdfinteractiveform.setNeedAppearances(true);
                    // These four calls must run in this order: the current data XML is parsed into
                    // a struct, turned into a field parameter list, stored in the form parameter
                    // map, and only then written into the field appearances.
                    XFADataXMLGenerator pdfDataObject = new XFADataXMLGenerator(pdfDocument);
                    Map dataStruct = XFAXMLtoCFStruct.parseXMLtoCF(pdfDataObject.getOldDataXML());
                    pdfDataObject.buildFormParamsListFromDataFileStruct(dataStruct, new Vector());
                    pdfDataObject.storeInFormParamsMap();
                    pdfDataObject.setAllPDFFieldAppearance();

                } else if (execJS) {
                    {
                        try {
                            // Runs the form fields' JavaScript events before flattening. If that
                            // throws, the document is closed and write starts over with execJS
                            // false, which skips this branch, so the retry happens at most once.
                            getPdfDocHandler().getJavascriptEventForFormField(pdfDocument);
                        } catch (Exception e) {
                            try {
                                if (pdfDocument != null)
                                    pdfDocument.close();
                            } catch (Exception e1) {
                            }
                            return write(outputPDFFileName, source, password, saveOption, version, flatten, encodeAll, false);
                        }
                    }
                }

                // Appearances are generated first and FormFlattener then runs with the same
                // APContext, built from the assembler font set, the root locale and no further
                // resources.
                APResources apResources = new APResources((PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet(),
                        Locale.ROOT, null);
                APContext apContext = new APContext(apResources, true, null);
                TextFormatter textFormatter = new TextFormatterImpl(pdfDocument);

                AppearanceService.generateAppearances(pdfDocument, apContext, textFormatter);
                FormFlattener.flattenDocument(apContext, pdfDocument, null);
            }

            if (version != null) {
                // version is resolved through PDFVersion.getSupportedInstance and only sets the
                // version the document is saved as.
                pdfDocument.setToSaveVersion(PDFVersion.getSupportedInstance(version));
            }

            PDFSaveOptions options = null;

            // With no saveOption, a document with usage rights or signed signature fields is saved
            // linearized and any other document is saved in full; FULL, LINEAR and INCREMENTAL are
            // matched ignoring case.
            if (saveOption == null) {
                if (sigMgr.hasUsageRights() || sigMgr.hasSignedSignatureFields()) {
                    options = PDFSaveLinearOptions.newInstance();
                } else {
                    options = PDFSaveFullOptions.newInstance();
                }
            } else if ("FULL".equalsIgnoreCase(saveOption)) {
                options = PDFSaveFullOptions.newInstance();
            } else if ("LINEAR".equalsIgnoreCase(saveOption)) {
                options = PDFSaveLinearOptions.newInstance();
            } else if ("INCREMENTAL".equalsIgnoreCase(saveOption)) {
                options = PDFSaveIncrementalOptions.newInstance();
            }

            // On the byte path force-compress is set on the options directly, before the document
            // is saved to memory.
            if (outputPDFFileName == null) { // re-read the saved bytes into a new document
                options.setForceCompress(encodeAll);
                byte[] srcPdfBytes = getPdfDocHandler().writeDocument(pdfDocument, options);
                // The returned document is a new one parsed from the saved bytes and opened
                // without a password.
                return readPDFfromByteArray(srcPdfBytes);
            } else {
                getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, options, encodeAll);
            }
            return null;
        } catch (PDFInvalidDocumentException e) {
            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException("WRITE", e, (String) source);
            }
            throw new PDFInvallidDocumentException("WRITE", e);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("WRITE", pdfSex);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("WRITE", pdfEx);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("WRITE", pdfEx);
        }
    }

    /**
     * Parses an in-memory PDF with default open options and no password. The stream and reader are
     * closed in finally; any error while closing, including a null reader when construction
     * failed, is ignored.
     */
    private PDFDocument readPDFfromByteArray(byte[] srcPdfBytes) throws PDFInvalidDocumentException, PDFSecurityException,
            PDFIOException, IOException {
        ByteArrayInputStream byteArrayInputStream = null;
        InputStreamByteReader byteReader = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(srcPdfBytes);
            byteReader = new InputStreamByteReader(byteArrayInputStream);
            return PDFDocument.newInstance(byteReader, PDFOpenOptions.newInstance());
        } finally {
            try {
                byteArrayInputStream.close();
                byteReader.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Adds one source to mainPDF and returns the main document that results; a null source returns
     * mainPDF untouched. keepBookmark picks PMMOptions that keep everything or nothing. With
     * stopOnError false an invalid source is skipped and mainPDF returned as it was; security,
     * other toolkit and IO failures are always thrown.
     */
    public PDFDocument merge(PDFDocument mainPDF, Object source, String password, String page, boolean keepBookmark,
            boolean stopOnError) {
        if (source == null) {
            return mainPDF;
        }
        PDFDocument pdfDocument = null;
        PMMOptions pmmOptions;
        if (keepBookmark) {
            pmmOptions = PMMOptions.newInstanceAll();
        } else {
            pmmOptions = PMMOptions.newInstanceNone();
        }
        try {
            if (mainPDF != null) {
                pdfDocument = getPdfDocHandler().readInternal(password, source, false, false);
                // The roles swap only when the source has a form and no page string is given: the
                // result is then the source document itself, keeping its interactive form, with
                // mainPDF's pages inserted by insertPages.
                if (pdfDocument.getInteractiveForm() != null && page == null) {
                    // The source has a form: insert the main document's pages into it instead of appending.
                    PMMService pmmServiceMain = new PMMService(pdfDocument);
                    pmmServiceMain.insertPages(mainPDF, null, null, pmmOptions);
                    mainPDF = pdfDocument;
                } else {
                    PMMService pmmServiceMain = new PMMService(mainPDF);
                    if (page == null) {
                        pmmServiceMain.appendPages(pdfDocument, null, pmmOptions);
                    } else {
                        // With a page string only the selected pages are extracted by PMMService
                        // into a new document, and that document is appended to mainPDF.
                        PDFPage pageList[] = getPdfDocHandler().getPagesInternal(pdfDocument, page);
                        PMMService pmmService = new PMMService(pdfDocument);
                        pmmServiceMain.appendPages(pmmService.extractPages(pageList, pmmOptions, PDFOpenOptions.newInstance()), null,
                                pmmOptions);
                    }
                }
            } else {
                // With no main document yet, the source, or a document extracted from its selected
                // pages, becomes mainPDF.
                pdfDocument = getPdfDocHandler().readInternal(password, source, false, false);
                if (page != null) {
                    PDFPage pageList[] = getPdfDocHandler().getPagesInternal(pdfDocument, page);
                    PMMService pmmService = new PMMService(pdfDocument);
                    mainPDF = pmmService.extractPages(pageList, pmmOptions, PDFOpenOptions.newInstance());
                } else {
                    mainPDF = pdfDocument;
                }
            }
        } catch (PDFInvalidDocumentException e) {
            if (stopOnError) {
                if (source instanceof String) {
                    throw new PDFInvallidDocumentNameException("MERGE", e, (String) source, pdfDocument);
                }
                throw new PDFInvallidDocumentException("MERGE", e, pdfDocument);
            }
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("MERGE", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("MERGE", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("MERGE", pdfEx, pdfDocument);
        }
        return mainPDF;
    }

    /**
     * Adds one stamp annotation per coordinate row to each selected page, then saves incrementally
     * to destination through a random-access writer. Each of the first coordinateLength rows
     * supplies the four setRect values in order. opacity counts tenths: 5 becomes 0.5 and 10
     * becomes 1.0.
     */
    public void addStamp(String destination, Object source, String password, String pages, int coordinate[][], String iconName,
            String content, int coordinateLength, int rotation, int opacity) {
        PDFDocument pdfDocument = null;
        ByteWriter writer = null;
        try {
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, false);
            PDFPage pageList[] = getPdfDocHandler().getPagesInternal(pdfDocument, pages);
            for (int i = 0; i < pageList.length; i++) {
                PDFPage page = pageList[i];
                for (int j = 0; j < coordinateLength; j++) {
                    PDFAnnotationStamp stampAnnot = PDFAnnotationStamp.newInstance(pdfDocument);
                    stampAnnot.setContents(content);
                    stampAnnot.setIconName(iconName);
                    stampAnnot.setOpacity(opacity / 10.0);
                    stampAnnot.setRotation(rotation);
                    stampAnnot.setRect(coordinate[j][0], coordinate[j][1], coordinate[j][2], coordinate[j][3]);
                    page.addAnnotation(stampAnnot);
                }
            }
            writer = PDFDocUtil.getRAFByteWriter(destination);
            // The incremental save appends the new annotations after the existing bytes; the
            // writer is closed in finally even when the save fails.
            pdfDocument.save(writer, PDFSaveIncrementalOptions.newInstance());
        } catch (PDFException e) {
            throw new PDFOperationException("ADDSTAMP", e, pdfDocument);
        } catch (IOException e) {
            throw new PDFOperationException("ADDSTAMP", e, pdfDocument);
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Adds redaction annotations for each PDFParamInfo and returns the document without saving it.
     * On every page chosen by the info's page string, resolved in the REDACT context, each of the
     * first getPosCoordinate() rows becomes one black box, and a non-empty word list adds one more
     * annotation over the matching words.
     */
    public PDFDocument markForRedaction(String destination, Object source, String password, List<PDFParamInfo> paramInfos) {
        PDFDocument pdfDocument = null;
        double[] quadPoints = new double[4];
        try {
            PDFOpenOptions openOptions = PDFOpenOptions.newInstance();
            openOptions.setFontSet((PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet());
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, false);

            for (PDFParamInfo paramInfo : paramInfos) {
                int coordinate[][] = paramInfo.getCoordinate();
                List words = paramInfo.getWordstoredact();
                boolean ignorecase = paramInfo.isIgnorecase();

                PDFPage pageList[] = getPdfDocHandler().getPagesInternal(pdfDocument, paramInfo.getPages(), "REDACT");
                for (int i = 0; i < pageList.length; i++) {
                    PDFPage pageRef = pageList[i];
                    for (int j = 0; j < paramInfo.getPosCoordinate(); j++) {
                        // The quadPoints buffer is shared by all rows; all four entries are
                        // overwritten for each row, so nothing from an earlier row carries over.
                        for (int k = 0; k < 4; k++) {
                            quadPoints[k] = coordinate[j][k];
                        }
                        PDFAnnotationRedaction pdfRedact = PDFAnnotationRedaction.newInstance(pdfDocument);

                        // A row x1, y1, x2, y2 becomes the quad (x1,y1) (x2,y1) (x1,y2) (x2,y2);
                        // for example, 10, 20, 110, 40 gives 10,20 110,20 10,40 110,40, the four
                        // corners of the box.
                        pdfRedact.setQuadPoints(new double[] { quadPoints[0], quadPoints[1], quadPoints[2], quadPoints[1],
                                quadPoints[0], quadPoints[3], quadPoints[2], quadPoints[3] });
                        // The fill colour is black and the rectangle is all zeros; the marked area
                        // is described only by the quad points.
                        pdfRedact.setInteriorColor(0.0D, 0.0D, 0.0D);
                        pdfRedact.setRect(0.0D, 0.0D, 0.0D, 0.0D);
                        pageRef.addAnnotation(pdfRedact);
                    }

                    if (words != null && !words.isEmpty()) {
                        addRedactAnnotation(pageRef, pdfDocument, words, ignorecase);
                    }
                }
            }

            return pdfDocument;
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("REDACT", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("REDACT", pdfEx, pdfDocument);
        }
    }

    /**
     * Single-range variant: marks the coordinate boxes and matched words on the pages in page,
     * then saves incrementally to destination and returns the document. With a null page nothing
     * is marked, but the document is still saved. The boxes here are given no interior colour or
     * rectangle, unlike the list variant.
     */
    public PDFDocument markForRedaction(String destination, Object source, String password, String page, int coordinate[][],
            boolean stopOnError, int coordinateLength, List words, boolean ignorecase) {
        PDFDocument pdfDocument = null;
        ByteWriter writer = null;
        double[] quadPoints = new double[4];

        try {
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, false);
            if (page != null) {
                PDFOpenOptions openOptions = PDFOpenOptions.newInstance();
                openOptions.setFontSet((PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet());
                PDFPage pageList[] = getPdfDocHandler().getPagesInternal(pdfDocument, page, "REDACT");
                for (int i = 0; i < pageList.length; i++) {
                    PDFPage pageRef = pageList[i];
                    for (int j = 0; j < coordinateLength; j++) {
                        for (int k = 0; k < 4; k++) {
                            quadPoints[k] = coordinate[j][k];
                        }
                        PDFAnnotationRedaction pdfRedact = PDFAnnotationRedaction.newInstance(pdfDocument);

                        pdfRedact.setQuadPoints(new double[] { quadPoints[0], quadPoints[1], quadPoints[2], quadPoints[1],
                                quadPoints[0], quadPoints[3], quadPoints[2], quadPoints[3] });
                        pageRef.addAnnotation(pdfRedact);
                    }

                    if (words != null && !words.isEmpty()) {
                        addRedactAnnotation(pageRef, pdfDocument, words, ignorecase);
                    }
                }
            }
            writer = PDFDocUtil.getRAFByteWriter(destination);
            pdfDocument.save(writer, PDFSaveIncrementalOptions.newInstance());

            return pdfDocument;
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("REDACT", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("REDACT", pdfEx, pdfDocument);
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Extracts the page's words with the assembler font set and keeps the first bounding quad of
     * every word found in the list, matched exactly or ignoring case as asked; all matches on the
     * page go into one redaction annotation. Whole words are compared, so "pay" in the list does
     * not match "payment".
     */
    private void addRedactAnnotation(PDFPage pageRef, PDFDocument pdfDocument, List<String> wordsToRemove, boolean ignorecase)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFFontException {
        PDFFontSet fontSet = (PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet();
        TextExtractor textExtractor = TextExtractor.newInstance(pdfDocument, fontSet);
        PDFPage currPage = pageRef;
        WordsIterator wordsIter = textExtractor.getWordsIterator(currPage, currPage.getIndex());
        List<ASQuad> quadsOfWordsToBeRemoved = new ArrayList<ASQuad>();
        while (wordsIter.hasNext()) {
            Word currWord = wordsIter.next();
            // Only the first bounding quad of a matched word is kept.
            if (!ignorecase && wordsToRemove.contains(currWord.toString())) {
                quadsOfWordsToBeRemoved.add(currWord.getBoundingQuads().get(0));

            } else if (ignorecase) {
                if (wordsToRemove.stream().filter(s -> (s.equalsIgnoreCase(currWord.toString()))).findFirst().isPresent()) {
                    quadsOfWordsToBeRemoved.add(currWord.getBoundingQuads().get(0));
                }
            }
        }
        addRedactionAnnotationsForWords(currPage, quadsOfWordsToBeRemoved);
    }

    /**
     * Creates one black redaction annotation with a zero rectangle from all the collected quads,
     * after getQuadArray narrows them, and adds it to the page.
     */
    private void addRedactionAnnotationsForWords(PDFPage page, List<ASQuad> quadList) throws PDFInvalidDocumentException,
            PDFIOException, PDFSecurityException {

        PDFAnnotationRedaction redactAnnot = PDFAnnotationRedaction.newInstance(page.getPDFDocument());
        redactAnnot.setInteriorColor(0.0D, 0.0D, 0.0D);
        redactAnnot.setQuadPoints(getQuadArray(quadList));
        redactAnnot.setRect(0.0D, 0.0D, 0.0D, 0.0D);

        page.addAnnotation(redactAnnot);
    }

    /**
     * Flattens quads into eight doubles each, ordered p1, p2, p4, p3, and moves both horizontal
     * edges inward by 30% of the height p4.y - p1.y while keeping x. Example: p1.y 100 and p4.y
     * 110 give a height of 10, so the p1/p2 edge moves to 103 and the p4/p3 edge to 107. An empty
     * list gives an empty array.
     */
    public static double[] getQuadArray(List<ASQuad> quadList) {
        double[] quadArray = new double[quadList.size() * 8];
        double valy = 0;
        for (int i = 0; i < quadList.size(); i++) {
            ASQuad currQuad = quadList.get(i);
            int index = i * 8;
            // valy is signed: if p4 lies below p1, say 100 against 110, valy is -10 and both edges
            // still move toward each other, to 107 and 103.
            valy = (currQuad.p4().y() - currQuad.p1().y());

            quadArray[index] = currQuad.p1().x();
            quadArray[index + 1] = currQuad.p1().y() + valy * 0.3;
            quadArray[index + 2] = currQuad.p2().x();
            quadArray[index + 3] = currQuad.p2().y() + valy * 0.3;
            quadArray[index + 4] = currQuad.p4().x();
            quadArray[index + 5] = currQuad.p4().y() - valy * 0.3;
            quadArray[index + 6] = currQuad.p3().x();
            quadArray[index + 7] = currQuad.p3().y() - valy * 0.3;

        }
        return quadArray;
    }

    /**
     * Merges one source, or each path of a String[] in array order, into mainPDF with stopOnError
     * true, so an invalid source is thrown instead of skipped. A result without an info dictionary
     * gets one with creation and modification dates of now before the optional full save.
     */
    public PDFDocument merge(String outputPDFFileName, PDFDocument mainPDF, Object source, String password, String page,
            boolean keepBookmark) {
        if (source instanceof String[]) {
            String[] sourceArray = (String[]) source;
            for (int i = 0; i < sourceArray.length; i++) {
                mainPDF = merge(mainPDF, sourceArray[i], password, page, keepBookmark, true);
            }
        } else {
            mainPDF = merge(mainPDF, source, password, page, keepBookmark, true);
        }
        try {
            PDFDocumentInfo documentInfo = mainPDF.getDocumentInfo();
            if (documentInfo == null) {
                documentInfo = PDFDocumentInfo.newInstance(mainPDF);
                documentInfo.setCreationDate(new ASDate());
                documentInfo.setModificationDate(new ASDate());
                mainPDF.setDocumentInfo(documentInfo);
            }
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, mainPDF, PDFSaveFullOptions.newInstance());
            }
            return mainPDF;
        } catch (PDFInvalidDocumentException e) {
            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException("MERGE", e, (String) source, mainPDF);
            }
            throw new PDFInvallidDocumentException("MERGE", e, mainPDF);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("MERGE", pdfSex, mainPDF);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("MERGE", pdfEx, mainPDF);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("MERGE", pdfEx, mainPDF);
        }
    }

    /**
     * Applies the redaction annotations already on mainPDF, using RedactionOptions built with
     * null. With an output path the file is written and mainPDF returned; otherwise the saved
     * bytes are reopened with password and that new document is returned.
     */
    public PDFDocument redactDoc(String outputPDFFileName, PDFDocument mainPDF, String password, boolean flag) {
        RedactionOptions redactionOptions = new RedactionOptions(null);
        try {
            RedactionProcessor redactionImpl = new RedactionProcessor(mainPDF, redactionOptions);
            redactionImpl.redactDocument();
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, mainPDF, PDFSaveFullOptions.newInstance());
                return mainPDF;
            } else {
                byte[] savedBytes = getPdfDocHandler().writeDocument(mainPDF, PDFSaveFullOptions.newInstance());
                return getPdfDocHandler().readInternal(password, savedBytes, false, false);
            }
        } catch (IOException pdfEx) {
            throw new PDFOperationException("REDACT", pdfEx, mainPDF);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("REDACT", pdfEx, mainPDF);
        }
    }

    /**
     * Adds file attachments through a generated DDX script: In1 is the source, Out1 the result,
     * and each AttachmentObject becomes a FileAttachments element with its own key attach0,
     * attach1 and so on. Without a destination the result goes to a temp file that readFile loads
     * and deletes, and that document is returned; with one, null is returned.
     */
    public PDFDocument attachDoc(String outputPDFFileName, Object source, String password, List<AttachmentObject> params,
            PageContext pageContext, boolean flag) {
        File outtempFile = null;
        try {
            boolean noDes = false;
            if (outputPDFFileName == null) {
                File tempFile = File.createTempFile("tmp", ".pdf");
                outputPDFFileName = tempFile.getAbsolutePath();
                noDes = true;
            }
            String sourcename;
            // The DDX inputs are file paths, so an in-memory document is deep-copied and written
            // to a temp file first; that file is deleted in finally.
            if (source instanceof PDFDocWrapper) {
                outtempFile = File.createTempFile("outtmp", ".pdf");
                sourcename = outtempFile.getAbsolutePath();
                PDFDocWrapper deepCopypdfdoc = PDFDocWrapper.deepCopy((PDFDocWrapper) source, password);
                getPdfDocHandler().writeDocument(sourcename, deepCopypdfdoc.getDoc(), null);
            } else
                sourcename = source.toString();
            int counter = 0;
            Struct InputFilesPath = new Struct();
            InputFilesPath.put(INPUTFILE, sourcename);
            String ddx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                    + "<DDX xmlns=\"http://ns.adobe.com/DDX/1.0/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://ns.adobe.com/DDX/1.0/ coldfusion_ddx.xsd\">\r\n";

            StringBuilder ddxString = new StringBuilder(ddx);
            ddxString.append("<PDF result=\"");
            ddxString.append(OUTPUTFILE);
            ddxString.append("\">\r\n");

            // counter makes each attachment key unique, and the same key goes into InputFilesPath
            // so that the DDX source attribute resolves to that attachment's path.
            for (AttachmentObject object : params) {
                String attachfile = "attach" + counter;

                ddxString.append("<FileAttachments source=\"");
                ddxString.append(attachfile);
                ddxString.append("\" >\r\n");

                ddxString.append("<File filename=\"");
                String filename;
                // Without an explicit filename the last element of the source path is used, so
                // docs/report.txt is attached as report.txt.
                if (object.getFilename() == null) {
                    File f = new File(object.getSource());
                    filename = f.getName();
                } else
                    filename = object.getFilename();
                // Every caller value put into the DDX goes through escapeXml, so quotes and angle
                // brackets stay inside their attribute or text.
                ddxString.append(escapeXml(filename));
                ddxString.append("\" mimetype=\"");
                ddxString.append(escapeXml(object.getMimetype()));
                ddxString.append("\"/>\r\n");

                ddxString.append("<FilenameEncoding encoding=\"");
                ddxString.append(escapeXml(object.getEncoding()));
                ddxString.append("\"/>\r\n");

                ddxString.append("<Description>");
                ddxString.append(escapeXml(object.getDescription()));
                ddxString.append("</Description>\r\n");

                ddxString.append("</FileAttachments>\r\n");

                InputFilesPath.put(attachfile, object.getSource());
                counter++;
            }

            // The source PDF is listed after the attachments and opened through the profile named
            // deptA; the access value must match the PasswordAccessProfile name written below.
            ddxString.append("<PDF source=\"");
            ddxString.append(INPUTFILE);
            ddxString.append("\" access=\"deptA\"/>\r\n");
            ddxString.append("</PDF>\r\n");

            ddxString.append("<PasswordAccessProfile name=\"deptA\">\r\n<Password>");
            ddxString.append(escapeXml(password));
            ddxString.append("</Password>\r\n</PasswordAccessProfile>\r\n</DDX>");

            Struct OutputFiles = new Struct();
            OutputFiles.put(OUTPUTFILE, outputPDFFileName);

            Struct result = processDDX(ddxString.toString(), InputFilesPath, OutputFiles, pageContext);
            // The engine records failures in the result struct instead of throwing; an Out1 value
            // containing PDFM_S00011 is turned into PDFIncorrectPasswordException.
            if (result.containsKey(OUTPUTFILE)) {
                String value = result.get(OUTPUTFILE).toString();
                if (value.contains("PDFM_S00011")) {
                    throw new PDFIncorrectPasswordException("ADDATTACHMENTS", null);
                }
            }
            // Opens the produced file with the password; the document itself is not kept, but a
            // failure to open it reaches the catch blocks below.
            getPdfDocHandler().readInternal(password, outputPDFFileName, false, false);
            if (noDes) {
                return readFile(outputPDFFileName, password);
            }
            return null;
        } catch (IOException pdfEx) {
            throw new PDFOperationException("ADDATTACHMENTS", pdfEx);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("ADDATTACHMENTS", pdfEx);
        } finally {
            if (outtempFile != null)
                outtempFile.delete();
        }
    }

    /**
     * Opens fileName and validates it as PDF/A-2b or PDF/A-3b with the sample validation handler,
     * returning true only when no errors are found. Any other standard, 1b included, returns
     * false, as do invalid documents and other toolkit failures.
     */
    public static boolean validateArchive(String fileName, String standard) {
        try {
            ByteReader reader = PDFDocUtil.getRAFByteReader(fileName);
            PDFDocument doc = PDFDocument.newInstance(reader, PDFOpenOptions.newInstance());

            if ("2b".equalsIgnoreCase(standard)) {
                SamplePDFA2ValidationHandler validationHandler = new SamplePDFA2ValidationHandler();
                PDFA2Service.validate(doc, PDFA2ConformanceLevel.Level_2b, new PDFA2ValidationOptions(), validationHandler);
                // The condition is equivalent to validationHandler.errorsFound(), since negating
                // and then comparing with false cancel out; any error found returns false.
                if (!validationHandler.errorsFound() == false)
                    return false;

                return true;
            }

            else if ("3b".equalsIgnoreCase(standard)) {
                SamplePDFA2ValidationHandler handler = new SamplePDFA2ValidationHandler();
                PDFA3Service.validate(doc, PDFA2ConformanceLevel.Level_3b, new PDFA2ValidationOptions(), handler);
                if (handler.errorsFound()) {
                    return false;

                }
                return true;
            } else
                return false;
        } catch (PDFInvalidDocumentException e) {
            return false;
        } catch (PDFException e) {
            return false;
        }
    }

    /**
     * Merges the comments of importFrom into the source through DDX: In1 is the target PDF opened
     * through deptA, In2 the comment source and Out1 the result. FileNotFoundException,
     * IOException and PDFException all return null instead of propagating. Without
     * outputPDFFileName the result is read back from a temp file that readFile deletes.
     */
    public PDFDocument importComment(Object source, String importFrom, String outputPDFFileName, String password,
            boolean stopOnError, PageContext pageContext) {
        File outtempFile = null;
        try {
            boolean noDest = false;
            if (outputPDFFileName == null) {
                File tempFile = File.createTempFile("tmp", ".pdf");
                outputPDFFileName = tempFile.getAbsolutePath();
                noDest = true;
            }
            String sourcename;
            if (source instanceof PDFDocWrapper) {
                outtempFile = File.createTempFile("outtmp", ".pdf");
                sourcename = outtempFile.getAbsolutePath();
                PDFDocWrapper deepCopypdfdoc = PDFDocWrapper.deepCopy((PDFDocWrapper) source, password);
                getPdfDocHandler().writeDocument(sourcename, deepCopypdfdoc.getDoc(), null);
            } else
                sourcename = source.toString();

            String ddx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                    + "<DDX xmlns=\"http://ns.adobe.com/DDX/1.0/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://ns.adobe.com/DDX/1.0/ coldfusion_ddx.xsd\">\r\n";

            StringBuilder ddxString = new StringBuilder(ddx);
            ddxString.append("<PDF result=\"");
            ddxString.append(OUTPUTFILE);
            ddxString.append("\">\r\n");
            ddxString.append("<PDF source=\"");
            ddxString.append(INPUTFILE);
            ddxString.append("\" access=\"deptA\"/>\r\n");
            ddxString.append("<Comments source=\"");
            ddxString.append(EXTRAFILE);
            ddxString.append("\"/>\r\n");
            ddxString.append("</PDF>\r\n");

            ddxString.append("<PasswordAccessProfile name=\"deptA\">\r\n");
            ddxString.append("<Password>");
            ddxString.append(escapeXml(password));
            ddxString.append("</Password>\r\n</PasswordAccessProfile>\r\n");

            // The same password is also written into an encryption profile named userprotect as
            // its open password.
            ddxString.append("<PasswordEncryptionProfile name=\"userprotect\">\r\n");
            ddxString.append("<OpenPassword>");
            ddxString.append(escapeXml(password));
            ddxString.append("</OpenPassword>\r\n</PasswordEncryptionProfile>\r\n</DDX>");

            Struct InputFilesPath = new Struct();
            InputFilesPath.put(INPUTFILE, sourcename);
            InputFilesPath.put(EXTRAFILE, importFrom);

            Struct OutputFiles = new Struct();
            OutputFiles.put(OUTPUTFILE, outputPDFFileName);

            Struct result = processDDX(ddxString.toString(), InputFilesPath, OutputFiles, pageContext);
            if (result.containsKey(OUTPUTFILE)) {
                String value = result.get(OUTPUTFILE).toString();
                if (value.contains("PDFM_S00011")) {
                    throw new PDFIncorrectPasswordException("IMPORT", null);
                }
            }

            if (noDest) {
                return readFile(outputPDFFileName, password);
            }
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (PDFException e) {
            return null;
        } finally {
            if (outtempFile != null)
                outtempFile.delete();
        }
    }

    /**
     * Reads the whole file into memory, deletes it, then parses the bytes with password, so the
     * returned document no longer depends on the file. Callers here pass only temp output files.
     */
    public PDFDocument readFile(String outputPDFFileName, String password) throws FileNotFoundException, IOException,
            PDFException {
        File del = new File(outputPDFFileName);
        byte[] savedBytes = new byte[(int) del.length()];
        FileInputStream stream = new FileInputStream(del);
        stream.read(savedBytes);
        stream.close();
        del.delete();
        return getPdfDocHandler().readInternal(password, savedBytes, false, false);
    }

    // Escapes a value for use as DDX text or attribute content; null stays "null".
    private static String escapeXml(Object value) {
        // The ampersand is replaced first; otherwise the ampersand of each entity created by the
        // later replacements would be escaped a second time. Example: a<b & "c" becomes a&lt;b
        // &amp; &quot;c&quot;.
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Produces a result whose metadata comes from importFrom, through DDX. The roles are the
     * reverse of importComment: In1 is importFrom, read by the Metadata element, and In2 is the
     * target PDF opened through deptA. Caught failures return null; without a destination the
     * result document is read back from a temp file.
     */
    public PDFDocument importMetadata(Object source, String importFrom, String outputPDFFileName, String password,
            boolean stopOnError, PageContext pageContext) {
        File outtempFile = null;
        try {
            boolean noDest = false;
            if (outputPDFFileName == null) {
                File tempFile = File.createTempFile("tmp", ".pdf");
                outputPDFFileName = tempFile.getAbsolutePath();
                noDest = true;
            }
            String sourcename;
            if (source instanceof PDFDocWrapper) {
                outtempFile = File.createTempFile("outtmp", ".pdf");
                sourcename = outtempFile.getAbsolutePath();
                PDFDocWrapper deepCopypdfdoc = PDFDocWrapper.deepCopy((PDFDocWrapper) source, password);
                getPdfDocHandler().writeDocument(sourcename, deepCopypdfdoc.getDoc(), null);
            } else
                sourcename = source.toString();

            String ddx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                    + "<DDX xmlns=\"http://ns.adobe.com/DDX/1.0/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://ns.adobe.com/DDX/1.0/ coldfusion_ddx.xsd\">\r\n";

            StringBuilder ddxString = new StringBuilder(ddx);
            ddxString.append("<PDF result=\"");
            ddxString.append(OUTPUTFILE);
            ddxString.append("\">\r\n");
            ddxString.append("<Metadata source=\"");
            ddxString.append(INPUTFILE);
            ddxString.append("\"/>\r\n");
            ddxString.append("<PDF source=\"");
            ddxString.append(EXTRAFILE);
            ddxString.append("\" access=\"deptA\"/>\r\n");
            ddxString.append("</PDF>\r\n");

            ddxString.append("<PasswordAccessProfile name=\"deptA\">\r\n");
            ddxString.append("<Password>");
            ddxString.append(escapeXml(password));
            ddxString.append("</Password>\r\n</PasswordAccessProfile>\r\n</DDX>");

            Struct InputFilesPath = new Struct();
            InputFilesPath.put(INPUTFILE, importFrom);
            InputFilesPath.put(EXTRAFILE, sourcename);

            Struct OutputFiles = new Struct();
            OutputFiles.put(OUTPUTFILE, outputPDFFileName);

            Struct result = processDDX(ddxString.toString(), InputFilesPath, OutputFiles, pageContext);
            if (result.containsKey(OUTPUTFILE)) {
                String value = result.get(OUTPUTFILE).toString();
                if (value.contains("PDFM_S00011")) {
                    throw new PDFIncorrectPasswordException("IMPORT", null);
                }
            }
            if (noDest) {
                return readFile(outputPDFFileName, password);
            }
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (PDFException e) {
            return null;
        } finally {
            if (outtempFile != null)
                outtempFile.delete();
        }
    }

    /**
     * Writes the source's comments to exportTo as XFDF through a DDX Comments result, with In1 the
     * source opened through deptA. It returns null on success, and caught failures return null as
     * well.
     */
    public PDFDocument exportComment(Object source, String exportTo, String password, boolean stopOnError, PageContext pageContext) {
        File outtempFile = null;
        try {
            String sourcename;
            if (source instanceof PDFDocWrapper) {
                outtempFile = File.createTempFile("outtmp", ".pdf");
                sourcename = outtempFile.getAbsolutePath();
                PDFDocWrapper deepCopypdfdoc = PDFDocWrapper.deepCopy((PDFDocWrapper) source, password);
                getPdfDocHandler().writeDocument(sourcename, deepCopypdfdoc.getDoc(), null);
            } else
                sourcename = source.toString();

            String ddx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                    + "<DDX xmlns=\"http://ns.adobe.com/DDX/1.0/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://ns.adobe.com/DDX/1.0/ coldfusion_ddx.xsd\">\r\n";
            StringBuilder ddxString = new StringBuilder(ddx);
            ddxString.append("<Comments result=\"");
            ddxString.append(OUTPUTFILE);
            ddxString.append("\" format=\"XFDF\">\r\n");
            ddxString.append("<PDF source=\"");
            ddxString.append(INPUTFILE);
            ddxString.append("\" access=\"deptA\"/>\r\n");
            ddxString.append("</Comments>\r\n");
            ddxString.append("<PasswordAccessProfile name=\"deptA\">\r\n");
            ddxString.append("<Password>");
            ddxString.append(escapeXml(password));
            ddxString.append("</Password>\r\n</PasswordAccessProfile>\r\n</DDX>");

            Struct InputFilesPath = new Struct();
            InputFilesPath.put(INPUTFILE, sourcename);

            Struct OutputFiles = new Struct();
            OutputFiles.put(OUTPUTFILE, exportTo);

            Struct result = processDDX(ddxString.toString(), InputFilesPath, OutputFiles, pageContext);

            if (result.containsKey(OUTPUTFILE)) {
                String value = result.get(OUTPUTFILE).toString();
                if (value.contains("PDFM_S00011")) {
                    throw new PDFIncorrectPasswordException("EXPORT", null);
                }
            }
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (PDFException e) {
            return null;
        } finally {
            if (outtempFile != null)
                outtempFile.delete();
        }
    }

    /**
     * Writes the source's metadata to exportTo through a DDX Metadata result, following the same
     * steps as exportComment and likewise always returning null.
     */
    public PDFDocument exportMetadata(Object source, String exportTo, String password, boolean stopOnError, PageContext pageContext) {
        File outtempFile = null;
        try {
            String sourcename;
            if (source instanceof PDFDocWrapper) {
                outtempFile = File.createTempFile("outtmp", ".pdf");
                sourcename = outtempFile.getAbsolutePath();
                PDFDocWrapper deepCopypdfdoc = PDFDocWrapper.deepCopy((PDFDocWrapper) source, password);
                getPdfDocHandler().writeDocument(sourcename, deepCopypdfdoc.getDoc(), null);
            } else
                sourcename = source.toString();

            String ddx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                    + "<DDX xmlns=\"http://ns.adobe.com/DDX/1.0/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://ns.adobe.com/DDX/1.0/ coldfusion_ddx.xsd\">\r\n";
            StringBuilder ddxString = new StringBuilder(ddx);
            ddxString.append("<Metadata result=\"");
            ddxString.append(OUTPUTFILE);
            ddxString.append("\">\r\n");
            ddxString.append("<PDF source=\"");
            ddxString.append(INPUTFILE);
            ddxString.append("\" access=\"deptA\"/>\r\n");
            ddxString.append("</Metadata>\r\n");
            ddxString.append("<PasswordAccessProfile name=\"deptA\">\r\n");
            ddxString.append("<Password>");
            ddxString.append(escapeXml(password));
            ddxString.append("</Password>\r\n</PasswordAccessProfile>\r\n</DDX>");

            Struct InputFilesPath = new Struct();
            InputFilesPath.put(INPUTFILE, sourcename);

            Struct OutputFiles = new Struct();
            OutputFiles.put(OUTPUTFILE, exportTo);

            Struct result = processDDX(ddxString.toString(), InputFilesPath, OutputFiles, pageContext);

            if (result.containsKey(OUTPUTFILE)) {
                String value = result.get(OUTPUTFILE).toString();
                if (value.contains("PDFM_S00011")) {
                    throw new PDFIncorrectPasswordException("EXPORT", null);
                }
            }
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (PDFException e) {
            return null;
        } finally {
            if (outtempFile != null)
                outtempFile.delete();
        }
    }

    /**
     * Runs a DDX FileAttachments job that writes an XML listing of the source's attachments,
     * optionally extracting them as extract asks, to destination. Every UTF-16 occurrence in that
     * XML is replaced by UTF-8 so the encoding named in the text agrees with the UTF-8 used to
     * read and rewrite it; the file is then parsed and the names are collected. Any exception
     * stops the work, and the struct built so far is returned.
     */
    public Struct getAttachments(Object source, String destination, String nameKeys, String extract, String encoding,
            PageContext pageContext) {
        Struct fileNameList = new Struct();
        try {
            String ddx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                    + "<DDX xmlns=\"http://ns.adobe.com/DDX/1.0/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://ns.adobe.com/DDX/1.0/ coldfusion_ddx.xsd\">\r\n"
                    + "<FileAttachments result=\"Out1\" nameKeys=\"" + escapeXml(nameKeys) + "\" extract=\"" + escapeXml(extract) + "\">\r\n"
                    + "<PDF source=\"In1\"/>\r\n" + "<FilenameEncoding encoding=\"" + escapeXml(encoding) + "\"/>\r\n" + "</FileAttachments>\r\n"
                    + "</DDX>";
            Struct InputFilesPath = new Struct();
            InputFilesPath.put("In1", source.toString());

            Struct OutputFiles = new Struct();
            OutputFiles.put("Out1", destination);

            processDDX(ddx, InputFilesPath, OutputFiles, pageContext);
            Path path = Paths.get(destination);
            Charset charset = StandardCharsets.UTF_8;

            String content = new String(Files.readAllBytes(path), charset);
            content = content.replaceAll("UTF-16", "UTF-8");
            Files.write(path, content.getBytes(charset));

            File res = new File(destination);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // external entities and DTDs resolve to nothing
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = builder.parse(res);
            document.getDocumentElement().normalize();
            NodeList nList = document.getElementsByTagName("Attachment");
            NodeList fileList = document.getElementsByTagName("File");
            // Attachment and File elements are paired by position, and each File's first Filename
            // text is stored as filename0, filename1 and so on.
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node node = nList.item(temp);
                Node nodeFile = fileList.item(temp);
                if (node.getNodeType() == Node.ELEMENT_NODE && nodeFile.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) node;
                    Element eFile = (Element) nodeFile;
                    fileNameList.put("filename" + temp, eFile.getElementsByTagName("Filename").item(0).getTextContent());
                }
            }
        } catch (Exception e) {
        }
        return fileNameList;

    }

    /**
     * Sanitizes the document into outputPDFFileName, or into a temp file reloaded by readFile when
     * none is given. Portfolios, signed documents, documents with usage rights and XFA forms are
     * refused with PDFSanitizeException. The output is saved linearized with forced compression.
     */
    public PDFDocument sanitize(String outputPDFFileName, Object source, String password, boolean stopOnError) {
        PDFDocument pdfDocument = null;
        ByteWriter writer = null;
        try {
            boolean noDes = false;
            if (outputPDFFileName == null) {
                File tempFile = File.createTempFile("tmp", ".pdf");
                outputPDFFileName = tempFile.getAbsolutePath();
                noDes = true;
            }
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, false);

            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.DOC_OPEN)) {
                throw new PDFUnAuthorisedOperationException("SANITIZE", pdfDocument);
            }
            // A non-null collection marks a portfolio, which is refused with the reason code
            // collections.
            if (pdfDocument.requireCatalog().getCollection() != null) {
                throw new PDFSanitizeException("collections");
            }

            checkDigitalSignature(pdfDocument);

            // open a byte writer to write the output stream
            writer = PDFDocUtil.getRAFByteWriter(outputPDFFileName);

            // This check runs after the writer is opened; if it throws, the finally block still
            // closes the writer.
            checkXFAContent(pdfDocument);

            PDFSaveOptions saveOptions = PDFSaveLinearOptions.newInstance();
            saveOptions.setForceCompress(true);
            SanitizationOptions options = setOptions(saveOptions);

            SanitizationService.sanitizeDocument(pdfDocument, options, writer);
            if (noDes) {
                return readFile(outputPDFFileName, password);
            }
            return pdfDocument;
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("SANITIZE", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("SANITIZE", pdfEx, pdfDocument);
        } finally {
            try {
                // The writer and the document are both closed in finally, on success and on
                // failure; errors while closing are only printed.
                if (writer != null)
                    writer.close();
                if (pdfDocument != null)
                    pdfDocument.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PDFInvalidDocumentException e) {
                e.printStackTrace();
            } catch (PDFIOException e) {
                e.printStackTrace();
            } catch (PDFSecurityException e) {
                e.printStackTrace();
            } catch (PDFUnableToCompleteOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sanitization uses the assembler font set and the save options prepared by sanitize.
     */
    private SanitizationOptions setOptions(PDFSaveOptions saveOptions) throws PDFFontException {
        SanitizationOptions options = new SanitizationOptions();
        options.setPDFFontSet((PDFFontSet) ServiceFactory.getDocumentService().getAssemblerFontSet());
        options.setSaveOptions(saveOptions);
        return options;
    }

    /**
     * Refuses XFA forms; when a form asks viewers to build field appearances, they are generated
     * now, with null context and formatter.
     */
    private void checkXFAContent(PDFDocument pdfDocument) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException,
            PDFFontException, PDFConfigurationException, PDFInvalidParameterException {
        PDFInteractiveForm acroform = pdfDocument.requireCatalog().getInteractiveForm();
        if (acroform != null) {
            if (acroform.hasXFA()) {
                throw new PDFSanitizeException("XFA");
            }
            if (acroform.getNeedAppearances()) {
                AppearanceService.generateAppearances(pdfDocument, null, null);
            }
        }
    }

    /**
     * Throws when the document has signed signature fields or usage rights; the empty statement is
     * the branch for neither, where nothing happens.
     */
    private void checkDigitalSignature(PDFDocument pdfDocument) throws PDFInvalidDocumentException, PDFIOException,
            PDFSecurityException {
        SignatureManager sigMgr = SignatureManager.newInstance(pdfDocument);
        if (!sigMgr.hasSignedSignatureFields() && !sigMgr.hasUsageRights())
            ;

        else
            throw new PDFSanitizeException("digital");
    }

    /**
     * Merges the regular files in directory, in the order sortFile gives, into mainPDF. An empty
     * directory throws PDFEmptyDirectoryException, and PDFInvallidDocumentException is thrown if
     * mainPDF is still null after the loop.
     */
    public PDFDocument merge(String outputPDFFileName, PDFDocument mainPDF, File directory, String order, boolean ascending,
            String password, boolean keepBookmark, boolean stopOnError, String page) {
        File fileList[] = directory.listFiles();
        if (fileList.length == 0) {
            throw new PDFEmptyDirectoryException(directory.getAbsolutePath());
        }
        sortFile(order, fileList, ascending);
        for (int i = 0; i < fileList.length; i++) {
            // Subdirectories are skipped without error.
            if (fileList[i].isFile()) {
                mainPDF = merge(mainPDF, fileList[i].getPath(), password, page, keepBookmark, stopOnError);
            }
        }
        try {
            // mainPDF stays null when none was passed in and nothing merged, such as when there
            // are only folders or, with stopOnError false, only invalid files.
            if (mainPDF == null) {
                throw new PDFInvallidDocumentException("MERGE", mainPDF);
            }
            PDFDocumentInfo documentInfo = mainPDF.getDocumentInfo();
            if (documentInfo == null) {
                documentInfo = PDFDocumentInfo.newInstance(mainPDF);
                documentInfo.setCreationDate(new ASDate());
                documentInfo.setModificationDate(new ASDate());
                mainPDF.setDocumentInfo(documentInfo);
            }
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, mainPDF, PDFSaveFullOptions.newInstance());
            }
            return mainPDF;
        } catch (PDFInvalidDocumentException e) {
            throw new PDFInvallidDocumentException("MERGE", e, mainPDF);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("MERGE", pdfSex, mainPDF);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("MERGE", pdfEx, mainPDF);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("MERGE", pdfEx, mainPDF);
        }
    }

    /**
     * Builds a portfolio from the list through the handler and saves it in full when an output
     * path is given; a null list throws PDFNoSourceException.
     */
    public PDFDocument merge(List pdfs, String outputPDFFileName) {
        PDFDocument collection = null;
        try {
            if (pdfs == null) {
                throw new PDFNoSourceException("MERGE");
            }
            collection = getPdfDocHandler().createPortfolio(pdfs, outputPDFFileName);
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, collection, PDFSaveFullOptions.newInstance());
            }
            return collection;
        } catch (PDFInvalidDocumentException e) {
            throw new PDFInvallidDocumentException("MERGE", e, collection);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("MERGE", pdfSex, collection);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("MERGE", pdfEx, collection);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("MERGE", pdfEx, collection);
        }
    }

    /**
     * TIME orders files by last-modified time with a pairwise swap sort, in which position i ends
     * up holding the oldest remaining file when ascending or the newest when descending. Any other
     * order uses File's natural path order, reversed in place for descending because Arrays.asList
     * is backed by the array. Example: a.pdf, c.pdf, b.pdf descending becomes c.pdf, b.pdf, a.pdf.
     */
    private void sortFile(String order, File fileList[], boolean ascending) {
        if ("TIME".equalsIgnoreCase(order)) {
            for (int i = 0; i < fileList.length; i++) {
                for (int j = i + 1; j < fileList.length; j++) {
                    if (ascending) {
                        if (fileList[j].lastModified() < fileList[i].lastModified()) {
                            File tempFile = fileList[j];
                            fileList[j] = fileList[i];
                            fileList[i] = tempFile;
                        }
                    } else {
                        if (fileList[j].lastModified() > fileList[i].lastModified()) {
                            File tempFile = fileList[j];
                            fileList[j] = fileList[i];
                            fileList[i] = tempFile;
                        }
                    }
                }
            }
        } else {
            Arrays.sort(fileList);
            if (!ascending) {
                Collections.reverse(Arrays.asList(fileList));
            }
        }
    }

    /**
     * Returns a struct of document properties: info dictionary fields, viewer preferences,
     * encryption type and permissions, language, page layout, and each page's size and rotation.
     * Missing values become empty strings, not nulls. The document is closed afterwards only when
     * the source is a path and fromWrapper is false.
     */
    public Struct getInfo(Object source, String password, boolean fromWrapper) {
        PDFDocument pdfDocument = null;
        try {
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, true);
            Struct result = new Struct();
            PDFDocumentInfo documentInfo = pdfDocument.getDocumentInfo();
            PDFCatalog catalog = pdfDocument.requireCatalog();
            PDFViewerPreferences pref = pdfDocument.getViewerPreferences();
            // An unencrypted document reports every permission as allowed; an encrypted one reads
            // them from its Security permission provider.
            StandardEncryptionPermissions encryptPerms = (pdfDocument.isEncrypted()) ? StandardEncryptionPermissions.newInstance(PermissionsManager
                    .newInstance(pdfDocument).getPermissionProvider("Security"))
                    : StandardEncryptionPermissions.newInstanceAll();

            if (source instanceof String) {
                result.put("FilePath", source);
            } else {
                result.put("FilePath", "");
            }
            boolean nullDocInfo = false;
            if (documentInfo == null) {
                nullDocInfo = true;
            }
            result.put("Title", (nullDocInfo == false && documentInfo.getTitle() != null) ? (documentInfo.getTitle()) : (""));
            result.put("Author", (nullDocInfo == false && documentInfo.getAuthor() != null) ? (documentInfo.getAuthor()) : (""));
            result.put("Subject", (nullDocInfo == false && documentInfo.getSubject() != null) ? (documentInfo.getSubject()) : (""));
            result.put("Keywords", (nullDocInfo == false && documentInfo.getKeywords() != null) ? (documentInfo.getKeywords()) : (""));

            result.put("Created", (nullDocInfo == false && documentInfo.getCreationDate() != null) ? (documentInfo.getCreationDate()
                    .toString()) : (""));
            result.put("Modified",
                    (nullDocInfo == false && documentInfo.getModificationDate() != null) ? (documentInfo.getModificationDate()
                            .toString()) : (""));
            result.put("Application", (nullDocInfo == false && documentInfo.getCreator() != null) ? (documentInfo.getCreator()) : (""));
            result.put("Producer", (nullDocInfo == false && documentInfo.getProducer() != null) ? (documentInfo.getProducer()) : (""));
            result.put("Properties", (nullDocInfo == false && documentInfo.getCustomProperties() != null) ? (documentInfo
                    .getCustomProperties().toString()) : (""));
            result.put("Trapped", (nullDocInfo == false && documentInfo.getTrapped() != null) ? (documentInfo.getTrapped()) : (""));

            result.put("Version", (pdfDocument.getOriginalVersion() == null) ? ("") : (pdfDocument.getOriginalVersion().toString()));

            if (pref != null) {
                result.put("ShowDocumentsOption", pref.getPageMode().toString());
                result.put("FitToWindow", pref.getFitWindow() ? "yes" : "no");
                result.put("HideMenubar", pref.getHideMenubar() ? "yes" : "no");
                result.put("HideToolbar", pref.getHideToolbar() ? "yes" : "no");
                result.put("HideWindowUI", pref.getHideWindowUI() ? "yes" : "no");
                result.put("ShowWindowsOption", pref.getDisplayDocTitle()? "Docuent Title": "File Name");
                result.put("CenterWindowOnScreen", pref.getCenterWindow() ? "yes" : "no");
            } else {
                result.put("ShowDocumentsOption", "");
                result.put("FitToWindow", "");
                result.put("HideMenubar", "");
                result.put("HideToolbar", "");
                result.put("HideWindowUI", "");
                result.put("ShowWindowsOption", "");
                result.put("CenterWindowOnScreen", "");
            }
            result.put("TotalPages", new Integer(pdfDocument.requirePages().getNumPages()));

            PDFEncryptionType encryption = pdfDocument.getEncryptionType();
            String strEncryptType = "No Security";

            // Any type not matched here, including no encryption, keeps the label No Security;
            // PDFEncryptionType.Other has its own label.
            if (encryption == PDFEncryptionType.Password) {
                strEncryptType = "Password Security";
            } else if (encryption == PDFEncryptionType.PKI) {
                strEncryptType = "Certificate Security";
            } else if (encryption == PDFEncryptionType.Other) {
                strEncryptType = "Adobe Policy Server";
            }
            result.put("Encryption", strEncryptType);
            result.put("Printing", encryptPerms.mayPrintLow() ? "Allowed" : "Not Allowed");
            result.put("ChangingDocument", encryptPerms.mayModify() ? "Allowed" : "Not Allowed");
            result.put("DocumentAssembly", encryptPerms.mayAssemble() ? "Allowed" : "Not Allowed");
            result.put("CopyContent", encryptPerms.mayCopy() ? "Allowed" : "Not Allowed");
            result.put("ContentExtraction", encryptPerms.mayExtract() ? "Allowed" : "Not Allowed");
            result.put("Commenting", encryptPerms.mayAdd() ? "Allowed" : "Not Allowed");
            result.put("FillingForm", encryptPerms.mayFill() ? "Allowed" : "Not Allowed");
            result.put("Secure", encryptPerms.maySecure() ? "Allowed" : "Not Allowed");
            // Signing is judged by the security handler's SIGNATURE_FILLIN check, not by the
            // encryption permissions used above.
            result.put("Signing", getPdfDocHandler().getPdfDocSecurityHandler()
                    .isActionAllowed(pdfDocument, ObjectOperations.SIGNATURE_FILLIN) ? "Allowed" : "Not Allowed");
            result.put("Language", (catalog.getLang() == null) ? ("") : (catalog.getLang()));
            result.put("PageLayout", (catalog.getPageLayout() == null) ? ("") : (catalog.getPageLayout().getName().asString()));
            ArrayList pagesizeList = new ArrayList();
            ArrayList rotationList = new ArrayList();
            PDFPage sourcePage;
            Iterator iter = pdfDocument.requirePages().iterator();
            while (iter.hasNext()) {
                sourcePage = (PDFPage) iter.next();
                PDFRectangle cropbox = sourcePage.getCropBox();
                Struct pageSize = new Struct();
                // Sizes are absolute differences of the crop box values, so 0, 0, 612, 792 gives
                // width 612 and height 792 whatever the corner order.
                pageSize.put("height", Math.abs(cropbox.getValues()[3] - cropbox.getValues()[1]));
                pageSize.put("width", Math.abs(cropbox.getValues()[2] - cropbox.getValues()[0]));
                pagesizeList.add(pageSize);
                rotationList.add(sourcePage.getRotation().getValue());
            }
            result.put("PageSizes", pagesizeList);
            result.put("PageRotations", rotationList);

            return result;
        } catch (PDFParseException pdfEx) {
            throw new PDFOperationException("GETINFO", pdfEx);
        } catch (PDFInvalidDocumentException e) {
            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException("GETINFO", e, (String) source);
            }
            throw new PDFInvallidDocumentException("GETINFO", e);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("GETINFO", pdfSex);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("GETINFO", pdfEx);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("GETINFO", pdfEx);
        } finally {
            if (source instanceof String && pdfDocument != null && !fromWrapper) {
                try {
                    pdfDocument.close();
                } catch (Exception e) {
                    /* ignore, we just want to clean up */}
            }
        }
    }

    /**
     * After a DOC_MODIFY check, copies Title, Author, Subject, Keywords, Created, Modified and
     * Trapped from infoStruct into the document's XMP metadata. Null or empty values leave the
     * existing entry as it is, so no property can be cleared here. Any PDFParseException becomes
     * PDFSetInfoInvalidModException.
     */
    public PDFDocument setInfo(String outputPDFFileName, Object source, String password, Struct infoStruct) {
        PDFDocument pdfDocument = null;

        try {

            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(outputPDFFileName)) {
                useRaf = true;
            }
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);

            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.DOC_MODIFY)) {
                throw new PDFUnAuthorisedOperationException("SETINFO", pdfDocument);
            }
            PDFDocumentInfo documentInfo = pdfDocument.getDocumentInfo();
            if (documentInfo == null) {
                documentInfo = PDFDocumentInfo.newInstance(pdfDocument);
            }

            String title = (String) infoStruct.get("Title");
            String author = (String) infoStruct.get("Author");
            String subject = (String) infoStruct.get("Subject");
            String keywords = (String) infoStruct.get("Keywords");
            String created = (String) infoStruct.get("Created");
            String modified = (String) infoStruct.get("Modified");
            String trapped = (String) infoStruct.get("Trapped");

            Metadata md = XMPService.getDocumentMetadata(pdfDocument);

            if (title != null && !"".equals(title)) {
                md.setTitle(title);
            }
            if (author != null && !"".equals(author)) {
                md.setAuthor(author);
            }
            if (subject != null && !"".equals(subject)) {
                md.setSubject(subject);
            }
            if (keywords != null && !"".equals(keywords)) {
                md.setKeywords(keywords);
            }
            if (created != null && !"".equals(created)) {
                md.setCreationDate(new ASDate(created));
            }
            if (modified != null && !"".equals(modified)) {
                md.setModificationDate(new ASDate(modified));
            }
            if (trapped != null && !"".equals(trapped)) {
                md.setTrapped(trapped);
            }

            // 'Application' (read from the Creator entry) is not set here.

            md.commit();

            // The metadata has been committed before either save path runs. With an output path
            // null is returned; otherwise the saved bytes are reopened.
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
                return null;
            } else {
                byte[] savedBytes = getPdfDocHandler().writeDocument(pdfDocument, PDFSaveFullOptions.newInstance());
                return getPdfDocHandler().readInternal(password, savedBytes, false, false);
            }

        } catch (PDFParseException cpe) {
            throw new PDFSetInfoInvalidModException("SETINFO", cpe, pdfDocument);

        } catch (PDFInvalidDocumentException e) {
            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException("SETINFO", e, (String) source, pdfDocument);
            }
            throw new PDFInvallidDocumentException("SETINFO", e, pdfDocument);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("SETINFO", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("SETINFO", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("SETINFO", pdfEx, pdfDocument);
        }

    }

    /**
     * After a DOC_EXPORT check, passes the page selection, output type, flags and charset to the
     * handler and returns its text unchanged.
     */
    public String extractText(Object source, String password, String page, String type, boolean addQuads, boolean honourSpaces,
            boolean useStructure, String charset) {
        PDFDocument pdfDocument = null;
        try {
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, false);

            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.DOC_EXPORT)) {
                throw new PDFUnAuthorisedOperationException("EXTRACTTEXT", pdfDocument);
            }
            return getPdfDocHandler().extractText(pdfDocument, page, type, addQuads, honourSpaces, useStructure, charset);
        } catch (PDFInvalidDocumentException e) {
            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException("EXTRACTTEXT", e, (String) source, pdfDocument);
            }
            throw new PDFInvallidDocumentException("EXTRACTTEXT", e, pdfDocument);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("EXTRACTTEXT", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("EXTRACTTEXT", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("EXTRACTTEXT", pdfEx, pdfDocument);
        }
    }

    /**
     * After a PAGE_MODIFY check, runs the handler's removeHFW on the selected pages; type is
     * passed to it and is also the action name of every exception thrown.
     */
    public PDFDocument removeHFW(String outputPDFFileName, Object source, String password, String page, boolean stopOnError,
            String type) {
        PDFDocument pdfDocument = null;
        try {
            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(outputPDFFileName)) {
                useRaf = true;
            }
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_MODIFY)) {
                throw new PDFUnAuthorisedOperationException(type, pdfDocument);
            }
            getPdfDocHandler().removeHFW(pdfDocument, page, stopOnError, type);
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
            }
            return pdfDocument;
        } catch (PDFInvalidDocumentException e) {
            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException(type, e, (String) source, pdfDocument);
            }
            throw new PDFInvallidDocumentException(type, e, pdfDocument);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException(type, pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException(type, pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException(type, pdfEx, pdfDocument);
        }

    }

    /**
     * Resolves the argument to a DDX file path or inline DDX text. When the restricted_ddx feature
     * is not allowed, the bundled standard schema must match its stored checksum. The DDX is then
     * schema-validated, and any message collected by DDXHelper is thrown as
     * PDFInvalidDDXException. Returns the resolved DDX.
     */
    public static String validateDDX(String ddxFile, PageContext pageContext) {
        ddxFile = getDDXFile(ddxFile, pageContext);
        boolean isEnterpriseDDX = FeatureRouter.getInstance().isFeatureAllowed(EFRConstants.restricted_ddx);
        if (!isEnterpriseDDX) {
            URL resource = Thread.currentThread().getContextClassLoader()
                    .getResource("coldfusion/pdf/coldfusion_standard_ddx.xsd");
            byte[] tempFile = null;

            try {
                // The buffer is sized from the resource's content length and filled in a loop,
                // because one read may return fewer bytes. An IOException is ignored; a null
                // buffer leaves hashcode at -1, which does not match.
                tempFile = new byte[resource.openConnection().getContentLength()];
                InputStream is = resource.openStream();
                int offset = 0;
                int numRead = 0;
                while (offset < tempFile.length && (numRead = is.read(tempFile, offset, tempFile.length - offset)) >= 0) {
                    offset += numRead;
                }

                is.close();
            } catch (IOException e) {
            }

            long hashcode = -1L;
            if (tempFile != null)
                hashcode = Utils.getByteArrayCheckSum(tempFile);
            if (ddxstandardhash != hashcode) {
                throw new PDFInvalidXSDException();
            }
        }
        String errorMsg = validate(ddxFile);
        if (errorMsg != null)
            throw new PDFInvalidDDXException(errorMsg);
        return ddxFile;
    }

    /**
     * Parses the DDX with a validating Xerces SAX parser with schema and full schema checking
     * turned on. DDXHelper resolves entities and collects errors; a SAXException just ends
     * parsing, and the helper's errorMesssage is returned, which validateDDX treats as success
     * when null. IO failures become XmlIOException.
     */
    private static String validate(String ddx) {
        DDXHelper helper = new DDXHelper();
        InputSource input = XmlProcessor.getInputSource(ddx);

        try {
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            parser.setEntityResolver(helper);
            parser.setErrorHandler(helper);
            parser.setFeature("http://xml.org/sax/features/validation", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);

            parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);

            parser.parse(input);
        } catch (SAXException e) {
        } catch (IOException ie) {
            throw new XmlIOException(ie);
        }
        return helper.errorMesssage;
    }

    /**
     * Resolves each path value against the page and wraps it as a VFS file. The order matches
     * getKeys because both walk the entries of the same unchanged struct, and getDDXMap and
     * getOutputMap pair the two arrays by index.
     */
    private File[] getFiles(Struct filePath, PageContext pageContext) {
        int size = filePath.size();
        File files[] = new File[size];
        Iterator itr = filePath.entrySet().iterator();
        int count = 0;
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            files[count++] = VFSFileFactory.getFileObject(Utils.getFileFullPath((String) entry.getValue(), pageContext, true));
        }
        return files;
    }

    private String[] getKeys(Struct filePath) {
        int size = filePath.size();
        String[] keys = new String[size];
        Iterator itr = filePath.entrySet().iterator();
        int count = 0;
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            keys[count++] = (String) entry.getKey();
        }
        return keys;
    }

    /**
     * Every output key starts as failed, and populateResult replaces only the ones it writes, so
     * an output the engine never produced still reports failed.
     */
    private Struct initResult(Struct filePath) {
        Struct result = new Struct();
        Iterator itr = filePath.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            result.put(entry.getKey(), "failed");
        }
        return result;
    }

    /**
     * Each input file is wrapped as a pdfm Document named by its key; this map is the input the
     * DDX engine receives.
     */
    private Map getDDXMap(String keys[], File files[]) {
        Map map = new HashMap();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], new com.adobe.internal.pdfm.Document(keys[i], files[i]));
        }
        return map;
    }

    /**
     * Output keys map directly to target files, which populateResult looks up by document name.
     */
    private Map getOutputMap(String keys[], File files[]) {
        Map map = new HashMap();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], files[i]);
        }
        return map;
    }

    /**
     * Normalises the spelling of every key in the DDX text: on each line, case-insensitive matches
     * of each input and output key are replaced by the key as written, so in1 or IN1 becomes In1.
     * The lines are joined with no separator.
     */
    private InputSource getInputSource(Reader ddxStream, String[] inputKeys, String[] outputKeys) {
        try {
            BufferedReader brDDX = new BufferedReader(ddxStream);
            String strLine;
            StringBuffer tempApp = new StringBuffer();
            while ((strLine = brDDX.readLine()) != null) {
                for (int i = 0; i < inputKeys.length; i++) {
                    strLine = strLine.replaceAll("(?i)" + inputKeys[i], inputKeys[i]);
                }
                for (int i = 0; i < outputKeys.length; i++) {
                    strLine = strLine.replaceAll("(?i)" + outputKeys[i], outputKeys[i]);
                }
                tempApp.append(strLine);
            }
            StringReader inStr = new StringReader(tempApp.toString());
            return new InputSource(inStr);

        } catch (IOException ioe) {
            throw new PDFOperationException("PROCESSDDX", ioe);
        }
    }

    /**
     * For each produced document, finds its target file by display name, then upper-cased display
     * name, then map key and its upper case; found documents are copied from memory or from their
     * file store into the target and marked successful. Each Document entry is deleted afterwards,
     * copied or not. The job log file is then deleted in a privileged block, and every engine
     * throwable overwrites its key with failed: and its message.
     */
    private void populateResult(final Struct result, final Output output, final Map outputKeyMap) {
        OutputStream os = null;
        Map outputMap = output.getDocuments();
        Iterator i = outputMap.entrySet().iterator();
        try {
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                Object obj = entry.getValue();
                if (obj instanceof com.adobe.internal.pdfm.Document) {
                    String strName = ((com.adobe.internal.pdfm.Document) obj).getDisplayName();
                    File tempStore = (File) outputKeyMap.get(strName);
                    if (tempStore == null)
                        tempStore = (File) outputKeyMap.get(strName.toUpperCase());
                    if (tempStore == null) {
                        strName = (String) entry.getKey();
                        tempStore = (File) outputKeyMap.get(strName);
                        if (tempStore == null)
                            tempStore = (File) outputKeyMap.get(strName.toUpperCase());
                    }
                    if (tempStore != null) {
                        os = VFSFileFactory.getOutputStream(tempStore.getAbsolutePath());
                        com.adobe.internal.pdfm.Document out = (com.adobe.internal.pdfm.Document) outputMap.get(strName);
                        result.put(strName, "successful");
                        if (out.getStore() instanceof BytesStore) {
                            os.write(((BytesStore) out.getStore()).getBytes());
                        } else {
                            InputStream is = VFSFileFactory
                                    .getInputStream(((FileStore) out.getStore()).getFile().getAbsolutePath());
                            try {
                                int count;
                                // Copies 1000 bytes at a time until read returns -1.
                                byte[] buffer = new byte[1000];
                                count = is.read(buffer);
                                while (count != -1) {
                                    os.write(buffer, 0, count);
                                    count = is.read(buffer);
                                }
                            } finally {
                                is.close();
                            }

                        }
                        os.close();
                        // The stream is cleared after closing, so the finally block closes only a
                        // stream left open by an exception.
                        os = null;
                    }
                }
                ((com.adobe.internal.pdfm.Document) obj).delete();
            }
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Store store = output.getJobLog().getStore();
                    if (store != null && store instanceof FileStore) {
                        ((FileStore) store).getFile().delete();
                    }
                    return null;
                }
            });
            if (output.getThrowables().size() != 0) {
                Iterator itr = output.getThrowables().entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    result.put(entry.getKey(), "failed: " + ((Exception) entry.getValue()).getLocalizedMessage());
                }
            }
        } catch (IOException ioe) {
            throw new PDFOperationException("PROCESSDDX", ioe);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * An existing regular file is returned as its resolved path; a directory, or a missing path
     * whose text lacks the quoted DDX namespace, throws PDFFileNotFoundException. Text that
     * contains the namespace is returned unchanged as inline DDX.
     */
    public static String getDDXFile(String ddxFile, PageContext pageContext) {
        String tempStr = Utils.getFileFullPath(ddxFile, pageContext, true);
        if (new File(tempStr).exists()) {
            File tempFile = new File(tempStr);
            if (tempFile.isDirectory())
                throw new PDFFileNotFoundException("ddxfile", ddxFile);
            else
                return tempStr;
        } else if (ddxFile.indexOf("\"http://ns.adobe.com/DDX/1.0/\"") == -1)
            throw new PDFFileNotFoundException("ddxfile", ddxFile);
        else
            return ddxFile;
    }

    /**
     * Validates the DDX, builds the input and output maps from the two structs, reads the DDX from
     * the file or the string, runs it, and returns one entry per output key: successful, failed,
     * or failed: with a message. Setup and engine failures become PDFStructFNFException,
     * PDFInvalidDDXException or PDFOperationException.
     */
    public Struct processDDX(String ddxFile, Struct inputFilesPath, Struct outputFilesPath, PageContext pageContext) {
        ddxFile = validateDDX(ddxFile, pageContext);
        Reader ddxStream = null;
        Struct result = null;
        try {
            File inputFiles[] = getFiles(inputFilesPath, pageContext);
            File outputFiles[] = getFiles(outputFilesPath, pageContext);
            String[] inputKeys = getKeys(inputFilesPath);
            String[] outputKeys = getKeys(outputFilesPath);
            Map inputMap = getDDXMap(inputKeys, inputFiles);
            Map outputKeyMap = getOutputMap(outputKeys, outputFiles);
            result = initResult(outputFilesPath);
            InputSource is;
            // This uses the same namespace test as getDDXFile, so after validateDDX the string is
            // either a resolved file path or DDX content.
            if (ddxFile.indexOf("\"http://ns.adobe.com/DDX/1.0/\"") == -1) { // a file
                ddxStream = new FileReader(new File(ddxFile));

                is = getInputSource(ddxStream, inputKeys, outputKeys);
            } else {
                ddxStream = new StringReader(ddxFile);
                is = getInputSource(ddxStream, inputKeys, outputKeys);
            }

            Output output = executeDDXOperation(is, inputMap, outputKeyMap, result);
            logCleanerThread.addOutput(output);
        } catch (FileNotFoundException e) {
            throw new PDFStructFNFException(e);
        } catch (JAXBException e) {
            throw new PDFInvalidDDXException(ddxFile);
        } catch (ValidationException e) {
            throw new PDFInvalidDDXException(ddxFile);
        } catch (IOException e) {
            throw new PDFOperationException("PROCESSDDX", e);
        } catch (Exception ex) {
            throw new PDFInvalidDDXException(ddxFile, ex);
        } finally {
            try {
                // ddxStream is still null if setup failed before it was opened; that case and any
                // close error are ignored.
                ddxStream.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Without a security manager the engine runs directly. With one it runs inside doPrivileged,
     * and the wrapped exception is unwrapped and rethrown as itself, so processDDX still sees
     * JAXBException or ValidationException.
     */
    private Output executeDDXOperation(final InputSource is, final Map inputMap, final Map outputKeyMap, final Struct result)
            throws Exception {
        if (System.getSecurityManager() == null) {
            return _executeDDXOperation(is, inputMap, outputKeyMap, result);
        }

        try {
            return ((Output) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return _executeDDXOperation(is, inputMap, outputKeyMap, result);
                }
            }));
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    private Output _executeDDXOperation(InputSource is, Map inputMap, Map outputKeyMap, Struct result) throws JAXBException,
            ValidationException {
        Environment env = new Environment();
        // With failOnError false the engine keeps going and reports per-document errors in
        // getThrowables, which populateResult records in the result.
        env.setFailOnError(false);
        if (logger.isDebugEnabled())
            env.setLogLevel(Level.FINER);
        else
            env.setLogLevel(Level.SEVERE);
        Executive exec = new Executive();
        Output output = exec.execute(is, inputMap, env);
        populateResult(result, output, outputKeyMap);
        return output;
    }

    /**
     * Watermarks the selected pages with the first page of the copyFrom PDF. The inner try reports
     * an invalid source under the source's name, and the outer catch names copyFrom for any later
     * invalid-document error. The stamp document is closed in finally, while the watermarked
     * document is returned open and saved in full only when an output path is given.
     */
    public PDFDocument addWatermark(String outputPDFFileName, Object source, String password, String page, String copyFrom,
            boolean foreground, int opacity, int position[], int rotation, boolean showOnPrint) {
        PDFDocument pdfDocument = null;
        PDFDocument stampDocument = null;
        try {

            try {
                boolean useRaf = false;
                if (source instanceof String && ((String) source).equalsIgnoreCase(outputPDFFileName)) {
                    useRaf = true;
                }
                pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
                if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_MODIFY)) {
                    throw new PDFUnAuthorisedOperationException("ADDWATERMARK", pdfDocument);
                }
            } catch (PDFInvalidDocumentException e) {
                if (source instanceof String) {
                    throw new PDFInvallidDocumentNameException("ADDWATERMARK", e, (String) source, pdfDocument);
                }
                throw new PDFInvallidDocumentException("ADDWATERMARK", e, pdfDocument);
            }
            // The copyFrom document is opened with the same password as the source and with
            // readInternal's last flag true.
            stampDocument = getPdfDocHandler().readInternal(password, copyFrom, false, true);
            // A copyFrom document with no pages has nothing to stamp; both documents are closed
            // before PDFCopyFromNoPageException is thrown.
            if (stampDocument.requirePages().getNumPages() < 1) {
                stampDocument.close();
                pdfDocument.close();
                throw new PDFCopyFromNoPageException("ADDWATERMARK", "copyfrom", copyFrom);
            }
            getPdfDocHandler().addWatermark(pdfDocument, page, stampDocument.requirePages().getPage(0), foreground, opacity,
                    position, rotation, showOnPrint);
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
            }
            return pdfDocument;
        } catch (PDFInvalidDocumentException e) {
            throw new PDFInvallidDocumentNameException("ADDWATERMARK", e, copyFrom, pdfDocument);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("ADDWATERMARK", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("ADDWATERMARK", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("ADDWATERMARK", pdfEx, pdfDocument);
        } finally {
            try {
                if (stampDocument != null) {
                    stampDocument.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the source with readInternal's last flag false and returns the handler's table of
     * signature fields.
     */
    public QueryTable readSignatures(Object source, String Password) {
        PDFDocument pdfdoc = null;
        try {
            boolean useRaf = false;
            pdfdoc = getPdfDocHandler().readInternal(Password, source, false, useRaf);
            return getPdfDocHandler().readSignatureFields(pdfdoc);
        } catch (PDFException e) {
            throw new PDFOperationException("READSIGNATUREFIELDS", e, pdfdoc);
        } catch (IOException e) {
            throw new PDFOperationException("READSIGNATUREFIELDS", e, pdfdoc);
        }
    }

    /**
     * After a SIGNATURE_FILLIN check, clears every signature or only the one named fieldname, then
     * saves incrementally to destination when given, appending the changes after the existing
     * bytes.
     */
    public PDFDocument unsignDocument(Object source, String destination, String password, boolean unsignall, String fieldname) {
        PDFDocument pdfdoc = null;
        try {
            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(destination)) {
                useRaf = true;
            }
            pdfdoc = getPdfDocHandler().readInternal(password, source, false, useRaf);
            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfdoc, ObjectOperations.SIGNATURE_FILLIN)) {
                throw new PDFSignatureFieldUnsignNotAllowedException(pdfdoc);
            }
            if (unsignall) {
                getPdfDocHandler().unsignAllSignatures(pdfdoc);
            } else {
                getPdfDocHandler().unsignSignature(pdfdoc, fieldname);
            }
            if (destination != null) {
                getPdfDocHandler().writeDocument(destination, pdfdoc, PDFSaveIncrementalOptions.newInstance());

            }
            return pdfdoc;
        } catch (PDFException e) {
            throw new PDFOperationException("UNSIGN", e, pdfdoc);
        } catch (IOException e) {
            throw new PDFOperationException("UNSIGN", e, pdfdoc);
        }
    }

    /**
     * Returns a new struct that the handler fills with its signature validation results.
     */
    public Struct validateSignatures(Object source, String Password) {
        Struct result = new Struct();
        PDFDocument pdfdoc = null;
        try {
            pdfdoc = getPdfDocHandler().readInternal(Password, source, false, false);
            getPdfDocHandler().validateSignatures(pdfdoc, result);
            return result;
        } catch (PDFException e) {
            throw new PDFOperationException("VALIDATESIGNATURE", e, pdfdoc);
        } catch (IOException e) {
            throw new PDFOperationException("VALIDATESIGNATURE", e, pdfdoc);
        }
    }

    /**
     * Adds a signature field of the given size and position on pagenos. For an encrypted document
     * the save options carry the lock returned by the handler's encrypt call with method none and
     * ignorePerm true. The XFA DOM service is prepared before the SIGNATURE_CREATE check, and the
     * document is saved with object compression mode 1 only when destination is given.
     */
    public PDFDocument createSignatureField(Object source, String destination, String Password, String fieldName, int[] position,
            double width, double height, String pagenos) {
        PDFDocument pdfdoc = null;
        try {

            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(destination)) {
                useRaf = true;
            }
            pdfdoc = getPdfDocHandler().readInternal(Password, source, false, useRaf);
            PDFSaveFullOptions pdfsfo;
            if (pdfdoc.isEncrypted()) {
                SecurityLock seclock = getPdfDocHandler().getPdfDocSecurityHandler().encrypt(pdfdoc, null, null, "none", null, true);
                pdfsfo = PDFSaveFullOptions.newInstance(seclock);
            } else {
                pdfsfo = PDFSaveFullOptions.newInstance();
            }
            SignatureFieldInterface sigField = null;
            getPdfDocHandler().checkAndCreateXFADomService(pdfdoc);
            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfdoc, ObjectOperations.SIGNATURE_CREATE)) {
                throw new PDFSignatureFieldCreationNotPermittedExcception(pdfdoc);
            }
            sigField = getPdfDocHandler().getSignatureField(pagenos, position, width, height, pdfdoc, fieldName);

            if (destination != null) {
                pdfsfo.setObjectCompressionMode(1);
                getPdfDocHandler().writeDocument(destination, pdfdoc, pdfsfo);
            }
            return pdfdoc;
        } catch (PDFException e) {
            throw new PDFOperationException("ADDSIGNATUREFIELD", e, pdfdoc);
        } catch (IOException e) {
            throw new PDFOperationException("ADDSIGNATUREFIELD", e, pdfdoc);
        }
    }

    /**
     * Signs the source with a key from the keystore. Credentials are loaded before the source is
     * opened, so keystore problems fail before any document work. A named field is filled and
     * needs SIGNATURE_FILLIN; without one a new field is built from pageNos, position and size and
     * needs SIGNATURE_CREATE. Writing to destination is left to signAndWriteDocument.
     */
    public PDFDocument signDocument(Object source, String destination, String Password, String keystoreFile, String keyalias,
            String keyPassword, String keystorePassword, String pageNos, int[] position, double width, double height, boolean author,
            String field, boolean flatten) {
        PDFDocument pdfdoc = null;
        try {
            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(destination)) {
                useRaf = true;
            }
            Credentials cred = getPdfDocHandler().getCredentials(keystoreFile, keyPassword, keyalias, keystorePassword);

            pdfdoc = getPdfDocHandler().readInternal(Password, source, false, useRaf);
            SignatureFieldInterface sigField = null;
            getPdfDocHandler().checkAndCreateXFADomService(pdfdoc);
            if (field != null) {
                if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfdoc, ObjectOperations.SIGNATURE_FILLIN)) {
                    throw new PDFSignatureFieldFillingOperationNotPermittedExcception(field, pdfdoc);
                }
                sigField = getPdfDocHandler().getSignatureField(pdfdoc, field);
            } else {
                if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfdoc, ObjectOperations.SIGNATURE_CREATE)) {
                    throw new PDFSignatureFieldCreationNotPermittedExcception(pdfdoc);
                }
                sigField = getPdfDocHandler().getSignatureField(pageNos, position, width, height, pdfdoc, null);
            }

            getPdfDocHandler().signAndWriteDocument(destination, pdfdoc, cred, sigField, author, flatten);
            return pdfdoc;
        } catch (PDFException e) {
            throw new PDFOperationException("SIGN", e, pdfdoc);
        } catch (IOException e) {
            throw new PDFOperationException("SIGN", e, pdfdoc);
        }
    }

    /**
     * Converts the source to PDF/A-1b, 2b or 3b; any other standard throws PDFStandardException
     * before anything is read. After signature fields are removed, the matching conversion runs
     * and writeArchiveLog records the report, then either saves or throws. The 2b and 3b paths use
     * the PDF/A-2 options and handler, while 1b uses the PDF/A-1 ones.
     */
    public PDFDocument generateArchive(Object source, String destination, String password, Boolean overwrite, String standard) {
        PDFDocument pdfdoc = null;
        if (!"2b".equalsIgnoreCase(standard) && !"1b".equalsIgnoreCase(standard) && !"3b".equalsIgnoreCase(standard)) {
            throw new PDFStandardException();
        }
        try {
            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(destination)) {
                useRaf = true;
            }
            pdfdoc = getPdfDocHandler().readInternal(password, source, false, useRaf);
            PDFSaveFullOptions pdfsfo;
            if (pdfdoc.isEncrypted()) {
                SecurityLock seclock = getPdfDocHandler().getPdfDocSecurityHandler().encrypt(pdfdoc, null, null, "none", null, true);
                pdfsfo = PDFSaveFullOptions.newInstance(seclock);
            } else {
                pdfsfo = PDFSaveFullOptions.newInstance();
            }
            SignatureManager smgr = SignatureManager.newInstance(pdfdoc);
            // Signature fields are removed from the document whatever the standard, before
            // conversion.
            smgr.removeAllSignatureFields();
            if ("2b".equalsIgnoreCase(standard)) {

                PDFA2ConversionOptions options = PDFArchiveOptions.createPDFConversionOption2(pdfdoc);
                PDFA2BasicConversionHandler handler = new PDFA2BasicConversionHandler();
                PDFA2Service.convert(pdfdoc, PDFA2ConformanceLevel.Level_2b, options, handler);
                Logger pdflog = CFLogs.PDFA2_ARCHIVE_LOG;

                Map<String, ArrayList<String>> map = handler.getArchiveErrorReport();

                writeArchiveLog(source, destination, pdfdoc, pdfsfo, pdflog, map, handler.hasErrors(),
                        handler.getArchiveErrorReport());
            } else if ("3b".equalsIgnoreCase(standard)) {

                PDFA2ConversionOptions options = PDFArchiveOptions.createPDFConversionOption2(pdfdoc);
                PDFA2BasicConversionHandler handler = new PDFA2BasicConversionHandler();
                PDFA3Service.convert(pdfdoc, PDFA2ConformanceLevel.Level_3b, options, handler);
                Logger pdflog = CFLogs.PDFA2_ARCHIVE_LOG;

                Map<String, ArrayList<String>> map = handler.getArchiveErrorReport();

                writeArchiveLog(source, destination, pdfdoc, pdfsfo, pdflog, map, handler.hasErrors(),
                        handler.getArchiveErrorReport());
            } else {

                PDFAConversionOptions options = PDFArchiveOptions.createPDFConversionOption(pdfdoc);
                PDFABasicConversionHandler handler = new PDFABasicConversionHandler();
                PDFAService.convert(pdfdoc, PDFAConformanceLevel.Level_1b, options, handler);
                Logger pdflog = CFLogs.PDFA2_ARCHIVE_LOG;

                Map<String, ArrayList<String>> map = handler.getArchiveErrorReport();

                writeArchiveLog(source, destination, pdfdoc, pdfsfo, pdflog, map, handler.hasErrors(),
                        handler.getArchiveErrorReport());
            }
            return pdfdoc;
        } catch (IOException e) {
            throw new PDFOperationException("ARCHIVE", e, pdfdoc);
        } catch (PDFException e) {
            throw new PDFOperationException("ARCHIVE", e, pdfdoc);
        }
    }

    /**
     * Inside one block synchronized on the logger, so its lines do not interleave with other calls
     * here that share the logger, writes a header, a success line when there were no errors, and
     * each report key as an error line. With errors the document is closed and
     * PDFArchiveUnsuccessfulException is thrown, carrying the error map only when the
     * coldfusion.logpdfarchive system property is set and an empty list otherwise. Without errors
     * the document is saved to destination, if given, with object compression mode 1.
     */
    private void writeArchiveLog(Object source, String destination, PDFDocument pdfdoc, PDFSaveFullOptions pdfsfo, Logger pdflog,
            Map<String, ArrayList<String>> map, boolean errors, Map<String, ArrayList<String>> archiveErrorReport) {
        try {
            synchronized (pdflog) {
                pdflog.info("********PDFA Archive Conversion details for " + source + ". *********");
                if (!errors) {
                    pdflog.info("Archive successful for " + source);
                }
                for (String s : map.keySet()) {
                    pdflog.error(s);
                }
            }

            if (errors) {
                ArrayList<Object> res = new ArrayList<Object>();
                if (System.getProperty("coldfusion.logpdfarchive") != null) {

                    res.add(archiveErrorReport);
                }
                pdfdoc.close();
                throw new PDFArchiveUnsuccessfulException(res);
            } else {
                if (destination != null) {
                    pdfsfo.setObjectCompressionMode(1);
                    getPdfDocHandler().writeDocument(destination, pdfdoc, pdfsfo);
                }
            }
        } catch (IOException e) {
            throw new PDFOperationException("ARCHIVE", e, pdfdoc);
        } catch (PDFException e) {
            throw new PDFOperationException("ARCHIVE", e, pdfdoc);
        }
    }

    /**
     * After a PAGE_MODIFY check, watermarks the selected pages with the image, or with rich text
     * of the given height and width when richText is set; the text wins when both are given. It
     * saves in full only when an output path is given.
     */
    public PDFDocument addWatermark(String outputPDFFileName, Object source, String password, String page, Image image,
            boolean foreground, int opacity, int position[], int rotation, boolean showOnPrint, String richText, double height,
            double width) {
        PDFDocument pdfDocument = null;
        try {
            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(outputPDFFileName)) {
                useRaf = true;
            }
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_MODIFY)) {
                throw new PDFUnAuthorisedOperationException("ADDWATERMARK", pdfDocument);
            }
            if (richText == null) {

                getPdfDocHandler().addWatermark(pdfDocument, page, image, foreground, opacity, position, rotation, showOnPrint);
            } else {
                getPdfDocHandler().addWatermark(pdfDocument, page, richText, foreground, opacity, position, rotation, showOnPrint,
                        height, width);
            }
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
            }
            return pdfDocument;
        } catch (PDFInvalidDocumentException e) {

            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException("ADDWATERMARK", e, (String) source, pdfDocument);
            }
            throw new PDFInvallidDocumentException("ADDWATERMARK", e, pdfDocument);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("ADDWATERMARK", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("ADDWATERMARK", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("ADDWATERMARK", pdfEx, pdfDocument);
        }
    }

    /**
     * After a PAGE_MODIFY check, passes rich text and numberFormat to the handler when image is
     * null and the image otherwise, along with alignment and margins; type is also the action name
     * of every exception.
     */
    public PDFDocument addWHF(String outputPDFFileName, Object source, String password, String page, Image image, int opacity,
            boolean showOnPrint, String richText, String type, String align, String numberFormat, double leftMargin,
            double rightMargin, double horMargin) {
        PDFDocument pdfDocument = null;
        try {
            boolean useRaf = false;
            if (source instanceof String && ((String) source).equalsIgnoreCase(outputPDFFileName)) {
                useRaf = true;
            }
            pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);

            if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_MODIFY)) {
                throw new PDFUnAuthorisedOperationException(type, pdfDocument);
            }
            if (image == null) {

                getPdfDocHandler().addHF(pdfDocument, page, opacity, showOnPrint, richText, type, align, numberFormat, leftMargin,
                        rightMargin, horMargin);
            } else {
                getPdfDocHandler().addHF(pdfDocument, page, opacity, showOnPrint, type, align, leftMargin, rightMargin, horMargin,
                        image);
            }
            if (outputPDFFileName != null) {
                getPdfDocHandler().writeDocument(outputPDFFileName, pdfDocument, PDFSaveFullOptions.newInstance());
            }
            return pdfDocument;
        } catch (PDFInvalidDocumentException e) {

            if (source instanceof String) {
                throw new PDFInvallidDocumentNameException(type, e, (String) source, pdfDocument);
            }
            throw new PDFInvallidDocumentException(type, e, pdfDocument);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException(type, pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException(type, pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException(type, pdfEx, pdfDocument);
        }
    }

    /**
     * After a PAGE_MODIFY check, the handler resamples images on the selected pages using algo and
     * the two scale factors; the document is returned unsaved, and destination only decides
     * readInternal's last flag.
     */
    public PDFDocument downsampleImage(Object source, String password, String destination, String algo, double vScale, double hScale,
            String pages) throws PDFDocException {
        PDFDocument pdfDocument = null;
        try {
            try {
                boolean useRaf = false;
                if (source instanceof String && ((String) source).equalsIgnoreCase(destination)) {
                    useRaf = true;
                }
                pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
                if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_MODIFY)) {
                    throw new PDFUnAuthorisedOperationException("OPTIMIZE", pdfDocument);
                }
            } catch (PDFInvalidDocumentException e) {
                if (source instanceof String) {
                    throw new PDFInvallidDocumentNameException("OPTIMIZE", e, (String) source, pdfDocument);
                }
                throw new PDFInvallidDocumentException("OPTIMIZE", e, pdfDocument);
            }

            getPdfDocHandler().downsampleImage(pdfDocument, password, algo, vScale, hScale, pages);
            return pdfDocument;
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("OPTIMIZE", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("OPTIMIZE", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("OPTIMIZE", pdfEx, pdfDocument);
        }

    }

    /**
     * Strips the requested parts from an already open document and saves it in full when
     * destination is given. JavaScript removal clears named scripts, the open action and field
     * scripts; metadata removal drops the info dictionary and the catalog metadata, ignoring
     * errors from the latter; attachment removal clears named embedded files. Bookmarks,
     * thumbnails, comments and links are passed the pages string, and font-removal errors are
     * ignored.
     */
    public PDFDocument reduceSize(PDFDocument source, String destination, boolean noJS, boolean noThumbnails, boolean noBookmarks,
            boolean noComments, boolean noMetadata, boolean noAttachments, boolean noLinks, String pages, boolean noFonts)
            throws PDFDocException {
        try {
            if (noJS) {
                PDFNameDictionary nameDictionary = source.requireCatalog().getNameDictionary();
                if (nameDictionary != null) {
                    nameDictionary.removeNamedJavaScripts();
                }
                source.requireCatalog().setOpenAction(null);
                getPdfDocHandler().removeJavaScriptsFromField(source);
            }
            if (noMetadata) {
                source.setDocumentInfo(null);
                try {
                    source.requireCatalog().setMetadata(null);
                } catch (PDFException e) {
                }
            }
            if (noAttachments) {

                PDFNameDictionary nameDictionary = source.requireCatalog().getNameDictionary();
                if (nameDictionary != null) {
                    nameDictionary.removeNamedEmbeddedFiles();
                }
            }
            if (noBookmarks) {
                getPdfDocHandler().noBookmarks(source, pages);
            }
            if (noThumbnails) {
                getPdfDocHandler().noThumbnails(source, pages);
            }
            if (noComments) {
                getPdfDocHandler().noComments(source, pages);
            }
            if (noLinks) {
                getPdfDocHandler().noLinks(source, pages);
            }
            if (noFonts) {
                try {
                    getPdfDocHandler().removeFonts(source);
                } catch (Exception e) {
                }

            }

            if (destination != null) {
                getPdfDocHandler().writeDocument(destination, source, PDFSaveFullOptions.newInstance());
            }
            return source;
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("OPTIMIZE", pdfSex, source);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("OPTIMIZE", pdfEx, source);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("OPTIMIZE", pdfEx, source);
        }
    }

    /**
     * After a PAGE_MODIFY check, the handler applies rotation, position and scaling to the
     * selected pages and returns a document that replaces pdfDocument before the optional full
     * save.
     */
    public PDFDocument transform(Object source, String password, String destination, int rotation, int position[], double hScale,
            double vScale, String pages) throws PDFDocException {
        PDFDocument pdfDocument = null;
        try {
            try {
                boolean useRaf = false;
                if (source instanceof String && ((String) source).equalsIgnoreCase(destination)) {
                    useRaf = true;
                }
                pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
                if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_MODIFY)) {
                    throw new PDFUnAuthorisedOperationException("TRANSFORM", pdfDocument);
                }
            } catch (PDFInvalidDocumentException e) {
                if (source instanceof String) {
                    throw new PDFInvallidDocumentNameException("TRANSFORM", e, (String) source, pdfDocument);
                }
                throw new PDFInvallidDocumentException("TRANSFORM", e, pdfDocument);
            }
            pdfDocument = getPdfDocHandler().transform(pdfDocument, password, destination, rotation, position, hScale, vScale, pages);
            if (destination != null) {
                getPdfDocHandler().writeDocument(destination, pdfDocument, PDFSaveFullOptions.newInstance());
            }
            return pdfDocument;
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("TRANSFORM", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("TRANSFORM", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("TRANSFORM", pdfEx, pdfDocument);
        }
    }

    /**
     * After a PAGE_EXPORT check, the handler writes the images of the selected pages to
     * destination using the prefix and format; nothing is returned.
     */
    public void extractImage(Object source, String password, String destination, String imagePrefix, String format, String pages)
            throws PDFDocException {
        PDFDocument pdfDocument = null;
        try {
            try {
                boolean useRaf = false;
                if (source instanceof String && ((String) source).equalsIgnoreCase(destination)) {
                    useRaf = true;
                }
                pdfDocument = getPdfDocHandler().readInternal(password, source, false, useRaf);
                if (!getPdfDocHandler().getPdfDocSecurityHandler().isActionAllowed(pdfDocument, ObjectOperations.PAGE_EXPORT)) {
                    throw new PDFUnAuthorisedOperationException("EXTRACTIMAGE", pdfDocument);
                }
            } catch (PDFInvalidDocumentException e) {
                if (source instanceof String) {
                    throw new PDFInvallidDocumentNameException("EXTRACTIMAGE", e, (String) source, pdfDocument);
                }
                throw new PDFInvallidDocumentException("EXTRACTIMAGE", e, pdfDocument);
            }

            getPdfDocHandler().extractImage(pdfDocument, destination, imagePrefix, format, pages);
        } catch (PDFSecurityException pdfSex) {
            throw new PDFUnAuthorisedOperationException("EXTRACTIMAGE", pdfSex, pdfDocument);
        } catch (PDFException pdfEx) {
            throw new PDFOperationException("EXTRACTIMAGE", pdfEx, pdfDocument);
        } catch (IOException pdfEx) {
            throw new PDFOperationException("EXTRACTIMAGE", pdfEx, pdfDocument);
        }
    }

    /**
     * Renders page images after getSourceAsByte turns an in-memory source into bytes.
     * PDFUnAuthorisedOperationException, a PDFDocException subclass, must be caught first so that
     * it is rethrown as it is. Another PDFDocException whose cause is a jpedal PdfException
     * becomes PDFInvallidDocumentException for THUMBNAIL, and any other exception becomes
     * PDFOperationException.
     */
    public void thumbnail(Object source, String password, String destination, String imagePrefix, String format, String pages,
            int scaling, boolean transparent, boolean isHighResolution, PageContext pageContext, boolean hiRes, int hScale,
            int hLength, int hBreadth, boolean overridePage, int jpgFlag, boolean compressTiffs, boolean stopOnError)
            throws PDFDocException {
        try {
            source = getSourceAsByte(source, password);
            getPdfDocHandler().extractImages(source, password, destination, imagePrefix, format, pages, scaling, transparent,
                    isHighResolution, hiRes, hScale, hLength, hBreadth, overridePage, jpgFlag, compressTiffs, stopOnError);
            return;
        } catch (PDFUnAuthorisedOperationException e) {
            throw e;
        } catch (PDFDocException e) {
            if (e.getCause() instanceof PdfException) {
                throw new PDFInvallidDocumentException("THUMBNAIL", e);
            }
            throw e;

        } catch (Exception e) {
            throw new PDFOperationException("THUMBNAIL", e);
        }
    }

    /**
     * Only PDFDocWrapper and PDFCore sources are converted, by opening them and saving to a byte
     * array with null save options; any other source is returned unchanged.
     */
    public Object getSourceAsByte(Object source, String password) throws PDFException, IOException {
        if (source instanceof PDFDocWrapper || source instanceof PDFCore) {
            PDFDocument pdfDocument = getPdfDocHandler().readInternal(password, source, false, true);
            source = getPdfDocHandler().writeDocument(pdfDocument, null);
        }
        return source;
    }

    /**
     * General failure of an action; Cause keeps the localized message of the wrapped exception,
     * and the two-argument form carries no document. As a non-static inner class it can be created
     * only with an instance of this class.
     */
    public class PDFOperationException extends PDFDocException {
        public String Action;
        public String Cause;

        PDFOperationException(String action, Throwable ex, PDFDocument pdfDocument) {
            super(ex, pdfDocument);
            Action = action;
            Cause = ex.getLocalizedMessage();
        }

        PDFOperationException(String action, Throwable ex) {
            Action = action;
            Cause = ex.getLocalizedMessage();
        }

    }

    /**
     * Wrong password for an action; the DDX operations create it with a null cause.
     */
    public class PDFIncorrectPasswordException extends PDFDocException {
        public String Action;

        PDFIncorrectPasswordException(String action, Throwable ex) {
            super(ex);
            Action = action;
        }

    }

    /**
     * Invalid or unreadable document; the constructors carry the cause, the document, or both.
     */
    public class PDFInvallidDocumentException extends PDFDocException {
        public String Action;

        PDFInvallidDocumentException(String action, Throwable ex, PDFDocument pdfDocument) {
            super(ex, pdfDocument);
            Action = action;
        }

        PDFInvallidDocumentException(String action, Throwable ex) {
            super(ex);
            Action = action;
        }

        PDFInvallidDocumentException(String action, PDFDocument pdfDocument) {
            super(pdfDocument);
            Action = action;
        }
    }

    /**
     * Thrown when an operation has no source, as the list merge does for a null list.
     */
    public class PDFNoSourceException extends PDFDocException {
        public String Action;

        PDFNoSourceException(String action) {
            Action = action;
        }

    }

    /**
     * Thrown by setInfo when a PDFParseException occurs.
     */
    public class PDFSetInfoInvalidModException extends PDFDocException {
        public String Action;

        PDFSetInfoInvalidModException(String action, Throwable ex, PDFDocument pdfDocument) {
            super(ex, pdfDocument);
            Action = action;
        }
    }

    /**
     * Same role as PDFInvallidDocumentException, and also records the source path in file.
     */
    public class PDFInvallidDocumentNameException extends PDFDocException {
        public String Action;
        public String file;

        PDFInvallidDocumentNameException(String action, Throwable ex, String name, PDFDocument pdfDocument) {
            super(ex, pdfDocument);
            Action = action;
            file = name;
        }

        PDFInvallidDocumentNameException(String action, Throwable ex, String name) {
            super(ex);
            Action = action;
            file = name;
        }
    }

    /**
     * Static, unlike most nested exceptions here, so it needs no instance of this class; raised
     * for refused permission checks and mapped security exceptions.
     */
    public static class PDFUnAuthorisedOperationException extends PDFDocException {
        public String Action;

        PDFUnAuthorisedOperationException(String action, Throwable ex, PDFDocument pdfDocument) {
            super(ex, pdfDocument);
            Action = action;
        }

        PDFUnAuthorisedOperationException(String action, Throwable ex) {
            super(ex);
            Action = action;
        }

        PDFUnAuthorisedOperationException(String action) {
            Action = action;
        }

        PDFUnAuthorisedOperationException(String action, PDFDocument pdfDocument) {
            super(pdfDocument);
            Action = action;
        }

    }

    /**
     * Names the attribute and action that could not be applied, as write does for flatten on a
     * document without a form.
     */
    public class PDFWriteFlattenException extends PDFDocException {
        public String attrName = null;
        public String actionName = null;

        public PDFWriteFlattenException(String attrName, String actionName) {
            this.attrName = attrName;
            this.actionName = actionName;
        }
    }

    /**
     * Raised when the copyfrom document has no pages; attrValue is the copyFrom argument.
     */
    public class PDFCopyFromNoPageException extends PDFDocException {
        public String attrName = null;
        public String actionName = null;
        public String attrValue = null;

        public PDFCopyFromNoPageException(String attrName, String actionName, String attrValue) {
            this.attrName = attrName;
            this.actionName = actionName;
            this.attrValue = attrValue;
        }
    }

    /**
     * Turns the reason code, matched ignoring case, into the text stored in error: collections,
     * XFA content or digitally signed; any other code leaves error null.
     */
    public class PDFSanitizeException extends PDFDocException {
        public String error = null;

        public PDFSanitizeException(String error) {

            if (error.equalsIgnoreCase("collections"))
                this.error = "collections";
            if (error.equalsIgnoreCase("XFA"))
                this.error = "XFA content";
            if (error.equalsIgnoreCase("digital"))
                this.error = "digitally signed";

        }
    }

    /**
     * Uses fixed attribute and action names; attrValue is the absolute path of the empty
     * directory.
     */
    public class PDFEmptyDirectoryException extends PDFDocException {
        public String attrName = "directory";
        public String actionName = "merge";
        public String attrValue = null;

        public PDFEmptyDirectoryException(String attrValue) {

            this.attrValue = attrValue;
        }
    }

    /**
     * Static so that the static validateDDX can throw it; attrValue holds the validation message
     * there and the DDX argument in processDDX.
     */
    public static class PDFInvalidDDXException extends PDFDocException {
        public String attrValue = null;

        public PDFInvalidDDXException(String attrValue) {
            this.attrValue = attrValue;
        }

        public PDFInvalidDDXException(String attrValue, Throwable t) {
            super(t);
            this.attrValue = attrValue;
        }
    }

    /**
     * Wraps the FileNotFoundException from processDDX; the constructor leaves attrValue null.
     */
    public class PDFStructFNFException extends PDFDocException {
        public String attrValue = null;

        public PDFStructFNFException(Exception ex) {
            super(ex);
        }

    }

    /**
     * report is the list built in writeArchiveLog, either empty or holding the error map.
     */
    public class PDFArchiveUnsuccessfulException extends PDFDocException {
        public Object report;

        public PDFArchiveUnsuccessfulException(Object obj) {
            this.report = obj;
        }
    }

    /**
     * Thrown by generateArchive for a standard other than 1b, 2b or 3b.
     */
    public class PDFStandardException extends PDFDocException {
    }

    /**
     * Static so that the static validateDDX can throw it when the bundled schema's checksum does
     * not match.
     */
    public static class PDFInvalidXSDException extends PDFDocException {
        public PDFInvalidXSDException() {
        }

    }

    /**
     * Filling an existing signature field was refused; field names that field.
     */
    public static class PDFSignatureFieldFillingOperationNotPermittedExcception extends PDFDocException {
        public String field;

        public PDFSignatureFieldFillingOperationNotPermittedExcception(String field, PDFDocument pdfdoc) {
            super(pdfdoc);
            this.field = field;
        }
    }

    /**
     * Creating a signature field was refused by the SIGNATURE_CREATE check.
     */
    public static class PDFSignatureFieldCreationNotPermittedExcception extends PDFDocException {

        public PDFSignatureFieldCreationNotPermittedExcception(PDFDocument pdfdoc) {
            super(pdfdoc);
        }

    }

    /**
     * Unsigning was refused by the SIGNATURE_FILLIN check.
     */
    public static class PDFSignatureFieldUnsignNotAllowedException extends PDFDocException {

        public PDFSignatureFieldUnsignNotAllowedException(PDFDocument pdfdoc) {
            super(pdfdoc);
        }

    }

}
