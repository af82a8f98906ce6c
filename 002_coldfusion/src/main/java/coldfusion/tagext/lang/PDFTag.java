/*
 * Implements a page tag that runs one PDF operation per use, chosen by its action attribute, on a
 * PDF given as a file path, a comma list of paths, a page variable or bytes. Attribute setters
 * validate and normalize each value on its own. doStartTag then checks rules that span attributes,
 * fills defaults, resolves the source through validateSource and validateAttribute, and lets a
 * body run only for MERGE, REDACT, ADDSTAMP and ADDATTACHMENTS, whose nested tags feed param,
 * paramtags, pdfdoc or the portfolio list. doEndTag dispatches the action to a fresh
 * PDFDocOperation, usually stores the result in page scope under name, and calls release, which
 * resets every attribute field to its declared default.
 */
package coldfusion.tagext.lang;

import coldfusion.document.DocumentFileExistsException;
import coldfusion.document.DocumentInvalidEncryptionPermission;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.image.Image;
import coldfusion.pdf.AttachmentObject;
import coldfusion.pdf.PDFDocException;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.pdf.PDFFileNotFoundException;
import coldfusion.pdf.PDFParamInfo;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.io.FileUtils;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

public class PDFTag extends GenericTag {
    /**
     * Created anew in each doStartTag before validateSource, which writes to its document handler;
     * doEndTag runs every action through it and hands it to each PDFDocWrapper it stores.
     */
    private PDFDocOperation pdfOperation;
    private String          destination;
    private String          action;
    private String          name;
    /**
     * Holds the raw attribute until doStartTag, which replaces it with what validateSource
     * returns. validateAttribute may then swap it for a String[] of resolved MERGE paths or for
     * the THUMBNAIL directory path.
     */
    private Object          source;
    /**
     * Name of the page variable that supplied the source, or null for file sources; WRITE stores
     * its result back under this name when no name attribute is given.
     */
    private String          sourceVar           = null;
    private boolean         overwrite           = false;
    private boolean         CFDocumentParent    = false;
    private DocumentTag     parentDocumentTag;

    /**
     * Document that nested tags can supply through setPdfdoc; MERGE, ADDSTAMP and REDACT accept it
     * in place of source, and REDACT skips marking when it is present.
     */
    private PDFDocument     pdfdoc;

    private String          pages;

    private String          password;

    private Struct          info;

    private File            directory;

    /**
     * Stored upper-cased as NAME or TIME by setOrder; passed with ascending only to the directory
     * form of MERGE.
     */
    private String          order               = "NAME";

    private boolean         ascending;

    private String          encrypt;

    private String          permissions;

    private String          version;

    private String          saveOption;

    private String          copyfrom;

    /**
     * Two integers parsed from "x,y" by setPosition; used by watermark, transform, sign and
     * signature-field actions.
     */
    private int[]           position;

    /**
     * -1 marks "not set"; doStartTag turns it into 3 for ADDWATERMARK and 10 for every other
     * action, while setOpacity accepts only 0 to 10.
     */
    private int             opacity             = -1;

    private int             rotation            = 0;

    /**
     * Holds the raw value from setImage until doStartTag calls convertImage, after which it is an
     * Image and doEndTag casts it as such.
     */
    private Object          image;

    private boolean         foreground;

    private boolean         keepBookmark        = true;

    private boolean         flatten;

    private String          newOwnerPassword;

    private String          newUserPassword;

    private String          ownerPassword;

    private String          userPassword;

    private boolean         showOnPrint;

    private boolean         isBase64            = false;

    private Struct          inputFiles;
    private Struct          outputFiles;
    private String          ddxFile;

    // New attributes for thumbnails

    private boolean         stopOnError         = false;

    /**
     * Attachment entries for ADDATTACHMENTS, exposed through getList and passed whole to
     * attachDoc; release gives it a new list.
     */
    private List<AttachmentObject>           param               = new ArrayList<AttachmentObject>();

    private String          format              = null;

    /**
     * Thumbnail scale, accepted by setScale only from 1 to 100.
     */
    private int             scale               = 25;

    private boolean         transparent         = false;

    /**
     * Set by setResolution ("high" or "low"); distinct from hiRes below, and THUMBNAIL passes both
     * to the operation.
     */
    private boolean         hires               = true;

    private String          imagePrefix         = null;

    private String          richText            = null;

    /**
     * -1 means unset; setHeight and setWidth reject negatives, so a caller can give 0 but never
     * -1.
     */
    private double          height              = -1;

    private double          width               = -1;

    /**
     * A non-null value makes OPTIMIZE downsample images before reducing size; doStartTag rejects
     * it for other actions unless noThumbnails or noBookmarks is set.
     */
    private String algo = null;

    /**
     * Default 0.5 for both scales; OPTIMIZE requires each to lie between 0 and 1, and TRANSFORM
     * passes them unchecked.
     */
    private double vScale = 0.5;

    private double hScale = 0.5;

    private boolean encodeAll = false;
    
    private boolean noJS = false;

    private boolean noThumbnails = false;

    private boolean noBookmarks = false;
    
    private boolean noComments = false;

    private boolean noFonts = false;
    
    private boolean noMetadata = false;

    private boolean noAttachments = false;

    private boolean noLinks = false;

    /**
     * Output kind for EXTRACTTEXT; EXPORT and IMPORT accept only COMMENT or METADATA, so the
     * default XML makes them throw.
     */
    private String type = "XML";

    private boolean addQuads = false;

    private boolean portfolio = false;

    /**
     * Created on first addToPortfolio call and passed to the portfolio form of MERGE in the order
     * documents were added.
     */
    private List pdfsPortfolio = null;

    private String align = "CENTER";

    private String numberFormat = "NUMERIC";

    /**
     * Page margins for headers and footers: ADDHEADER passes topMargin and ADDFOOTER passes
     * bottomMargin, each with the left and right values.
     */
    private double leftMargin = 1;

    private double rightMargin = 1;

    private double topMargin = .5;

    private double bottomMargin = .5;

    private boolean hiRes = false;

    private int maxScale = 0;

    private int maxLength = 0;

    private int maxBreadth = 0;

    private boolean overridePage = false;

    private int jpgDpi = 0;

    private boolean compressTiffs = false;

    private boolean honourSpaces = true;

    private boolean useStructure = true;

    /**
     * Used by EXTRACTTEXT both for extraction and for writing the text file when destination is
     * set.
     */
    private String charset = "UTF-8";

    // digital signature variables
    private String keystore = null;
    private String keyalias = null;
    private String keystorePassword = null;
    private String keyPassword = null;
    private boolean author = false;
    private String signatureFieldName = null;
    
    private boolean unsignall = false;

    private String exportTo;

    private String importFrom;

    /**
     * Passed with nameKeys and encoding only to GETATTACHMENTS.
     */
    private String extract;

    private String nameKeys;

    private String encoding;

    /**
     * ARCHIVE falls back to "1b" when this is null.
     */
    private String standard;
    
    private boolean noDes = false;
    
    // for redact
    private List<PDFParamInfo> paramtags = new ArrayList<PDFParamInfo>();
    
    /**
     * Returns the live list, not a copy; REDACT passes it to markForRedaction.
     */
    public List<PDFParamInfo> getParamtagsInfo() {
        return paramtags;
    }
    
    /**
     * Appends in call order and keeps duplicates; release replaces the list rather than clearing
     * it.
     */
    public void addParamtagsInfo(PDFParamInfo paramtags) {
        this.paramtags.add(paramtags);
    }
    
    /**
     * One permission object shared by every instance of the tag, returned by getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfpdf");

    protected java.security.Permission getPermission() {
        return tp;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setUseStructure(boolean useStructure) {
        this.useStructure = useStructure;
    }

    public void setHonourSpaces(boolean honourSpaces) {
        this.honourSpaces = honourSpaces;
    }

    public void setCompressTiffs(boolean compressTiffs) {
        this.compressTiffs = compressTiffs;
    }

    public void setJpgDpi(int jpgDpi) {
        this.jpgDpi = jpgDpi;
    }

    public void setOverridePage(boolean overridePage) {
        this.overridePage = overridePage;
    }

    public void setMaxBreadth(int maxBreadth) {
        this.maxBreadth = maxBreadth;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMaxScale(int maxScale) {
        this.maxScale = maxScale;
    }

    public void setHiRes(boolean hiRes) {
        this.hiRes = hiRes;
    }

    public boolean isPortfolio() {
        return portfolio;
    }

    public void setBottomMargin(double bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public void setTopMargin(double topMargin) {
        this.topMargin = topMargin;
    }

    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    /**
     * Compares case-insensitively against the three allowed values but stores the text as given,
     * so "lowercaseRoman" is kept with that casing.
     */
    public void setNumberFormat(String numberFormat) {
        if ("".equals(numberFormat)
                || !("NUMERIC".equalsIgnoreCase(numberFormat) || "LOWERCASEROMAN".equalsIgnoreCase(numberFormat) || "UPPERCASEROMAN"
                        .equalsIgnoreCase(numberFormat)))
            throw new InvalidValueException("numberformat", numberFormat, "NUMERIC" + "," + "LOWERCASEROMAN" + "," + "UPPERCASEROMAN");

        this.numberFormat = numberFormat;
    }

    /**
     * Same pattern as numberFormat: checked case-insensitively, stored unchanged; default CENTER.
     */
    public void setAlign(String align) {
        if ("".equals(align) || !("CENTER".equalsIgnoreCase(align) || "LEFT".equalsIgnoreCase(align) || "RIGHT".equalsIgnoreCase(align)))
            throw new InvalidValueException("align", align, "CENTER" + "," + "LEFT" + "," + "RIGHT");

        this.align = align;
    }

    /**
     * The attribute name differs from the field; when true, MERGE combines pdfsPortfolio and
     * ignores source, directory and pdfdoc.
     */
    public void setPackage(boolean portfolio) {
        this.portfolio = portfolio;
    }

    /**
     * Lazily creates the list so a tag without portfolio children keeps pdfsPortfolio null.
     */
    public void addToPortfolio(PDFDocWrapper pdf) {
        if (pdfsPortfolio == null)
            pdfsPortfolio = new ArrayList<PDFDocWrapper>();
        pdfsPortfolio.add(pdf);
    }

    public void setAddQuads(boolean addQuads) {
        this.addQuads = addQuads;
    }

    /**
     * Accepts STRING, XML, COMMENT or METADATA in any case; empty text is rejected before the list
     * check.
     */
    public void setType(String type) {
        if ("".equals(type) || !("STRING".equalsIgnoreCase(type) || "XML".equalsIgnoreCase(type) || "COMMENT".equalsIgnoreCase(type) || "METADATA"
                .equalsIgnoreCase(type)))
            throw new InvalidValueException("type", type, "STRING" + "," + "XML");

        this.type = type;
    }

    /**
     * Rejects null or whitespace-only text but stores the value untrimmed; doStartTag checks this
     * path for an existing file when action is EXPORT.
     */
    public void setExportTo(String exportTo) {
        if (exportTo == null || "".equals(exportTo.trim()))
            throw new EmptyAttributeException("EXPORTTO");

        this.exportTo = exportTo;
    }

    /**
     * Same emptiness rule as exportTo; the path is handed to importComment or importMetadata
     * untrimmed.
     */
    public void setImportFrom(String importFrom) {
        if (importFrom == null || importFrom.trim().length() == 0)
            throw new EmptyAttributeException("IMPORTFROM");

        this.importFrom = importFrom;
    }

    public void setExtract(String extract) {
        this.extract = extract;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public void setNameKeys(String nameKeys) {
        this.nameKeys = nameKeys;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setNoLinks(boolean noLinks) {
        this.noLinks = noLinks;
    }

    public void setNoAttachments(boolean noAttachments) {
        this.noAttachments = noAttachments;
    }

    public void setNoMetadata(boolean noMetadata) {
        this.noMetadata = noMetadata;
    }
    
    public void setNoComments(boolean noComments) {
        this.noComments = noComments;
    }

    public void setNoFonts(boolean noFonts) {
        this.noFonts = noFonts;
    }
    
    public void setNoBookmarks(boolean noBookmarks) {
        this.noBookmarks = noBookmarks;
    }

    public void setNoThumbnails(boolean noThumbnails) {
        this.noThumbnails = noThumbnails;
    }

    public void setNoJavascripts(boolean noJS) {
        this.noJS = noJS;
    }

    public void setEncodeAll(boolean encodeAll) {
        this.encodeAll = encodeAll;
    }

    /**
     * No range check here; doStartTag enforces 0 to 1 for OPTIMIZE only.
     */
    public void setHScale(double hScale) {
        this.hScale = hScale;
    }

    public void setVScale(double vScale) {
        this.vScale = vScale;
    }

    /**
     * Empty text fails the first test, so "" is reported with the same allowed list as an unknown
     * name.
     */
    public void setAlgo(String algo) {
        if ("".equals(algo) || !("BICUBIC".equalsIgnoreCase(algo) || "BILINEAR".equalsIgnoreCase(algo) || "NEAREST_NEIGHBOUR".equalsIgnoreCase(algo)))
            throw new InvalidValueException("algo", algo, "BICUBIC" + "," + "BILINEAR" + "," + "NEAREST_NEIGHBOUR");

        this.algo = algo;
    }

    /**
     * Zero is accepted; any negative value is reported as an empty attribute.
     */
    public void setHeight(double height) {
        if (height < 0)
            throw new EmptyAttributeException("height");
        this.height = height;
    }

    public void setWidth(double width) {
        if (width < 0)
            throw new EmptyAttributeException("width");
        this.width = width;
    }

    /**
     * Only null is rejected; an empty string is stored.
     */
    public void setSignaturefieldname(String signaturefieldname) {
        if (signaturefieldname == null)
            throw new EmptyAttributeException("signaturefieldname");
        this.signatureFieldName = signaturefieldname;
    }
    
    public void setUnsignall(boolean unsignall) {
        this.unsignall = unsignall;
    }
    
    public void setAuthor(boolean author) {
        this.author = author;
    }
    
    /**
     * Trims before the emptiness test, so "   " is rejected and " Draft " is stored as "Draft".
     */
    public void setText(String richText) {
        richText = richText.trim();

        if ("".equals(richText))
            throw new EmptyAttributeException("text");

        this.richText = richText;
    }

    /**
     * An empty struct is rejected here; PROCESSDDX receives the stored struct unchanged.
     */
    public void setInputFiles(Struct inputFiles) {
        if (inputFiles.entrySet().isEmpty())
            throw new PDFEmptyStructException("inputfiles");
        this.inputFiles = inputFiles;
    }

    public void setOutputFiles(Struct outputFiles) {
        if (outputFiles.entrySet().isEmpty())
            throw new PDFEmptyStructException("outputfiles");
        this.outputFiles = outputFiles;
    }

    /**
     * Trimmed and required non-blank; the path is not resolved or checked here.
     */
    public void setDdxFile(String ddxFile) {

        ddxFile = ddxFile.trim();
        if ("".equals(ddxFile))
            throw new EmptyAttributeException("ddxfile");

        this.ddxFile = ddxFile;
    }

    public void setIsBase64(boolean base64) {
        this.isBase64 = base64;
    }

    public void setShowOnPrint(boolean showOnPrint) {
        this.showOnPrint = showOnPrint;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Before doStartTag this is the raw attribute; afterwards it is whatever validateSource and
     * validateAttribute left: a full path, a String[] of merge paths, byte[] or a PDFDocWrapper.
     */
    public Object getSource() {
        return source;
    }

    public String getPassword() {
        return password;
    }

    public boolean isKeepBookmark() {
        return keepBookmark;
    }

    public String getDestination() {
        return destination;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same attachment list that ADDATTACHMENTS later sends to attachDoc, so items
     * added through it take part.
     */
    public List getList() {
        return param;
    }

    public void setInfo(Struct info) {
        this.info = info;
    }

    public void setKeepBookmark(boolean keepBookmark) {
        this.keepBookmark = keepBookmark;
    }

    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public PDFDocument getPdfdoc() {
        return pdfdoc;
    }

    public void setPdfdoc(PDFDocument pdfdoc) {
        this.pdfdoc = pdfdoc;
    }

    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }

    /**
     * Blank text is rejected, but the stored value keeps any surrounding spaces, unlike
     * setPassword which trims.
     */
    public void setNewOwnerPassword(String newOwnerPassword) {
        if ("".equals(newOwnerPassword.trim()))
            throw new EmptyAttributeException("newOwnerPassword");
        this.newOwnerPassword = newOwnerPassword;
    }

    public void setNewUserPassword(String newUserPassword) {
        if ("".equals(newUserPassword.trim()))
            throw new EmptyAttributeException("newUserPassword");
        this.newUserPassword = newUserPassword;
    }

    /**
     * Trimmed and required non-blank; SIGN further requires it to parse as one integer.
     */
    public void setPages(String page) {
        page = page.trim();

        if ("".equals(page))
            throw new EmptyAttributeException("pages");

        this.pages = page;
    }

    /**
     * Trimmed before storing; this value opens the source and is attached to result wrappers.
     */
    public void setPassword(String password) {
        this.password = password.trim();
    }

    /**
     * Resolves the path, then requires that it exist and not be a regular file; the stored File
     * switches MERGE to its directory form and replaces the THUMBNAIL source.
     */
    public void setDirectory(String directory) {
        directory = directory.trim();
        if ("".equals(directory))
            throw new EmptyAttributeException("directory");
        directory = coldfusion.util.Utils.getFileFullPath(directory.trim(), pageContext, true);
        File tempFile = VFSFileFactory.getFileObject(directory);

        if (!fileExists(directory) || tempFile.isFile())
            throw new PDFFileNotFoundException("directory", directory);
        this.directory = tempFile;
       
    }

    /**
     * Trims and upper-cases, so " time " is stored as "TIME".
     */
    public void setOrder(String order) {
        order = order.trim();
        if ("".equals(order) || !("NAME".equalsIgnoreCase(order) || "TIME".equalsIgnoreCase(order)))
            throw new InvalidValueException("order", order, "NAME,TIME");

        this.order = order.toUpperCase();
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Accepts seven scheme names in any case and stores the trimmed text with its casing; "NONE"
     * also lifts the PROTECT password rule in validateAttribute.
     */
    public void setEncrypt(String encrypt) {
        encrypt = encrypt.trim();
        if ("".equals(encrypt)
                || !("RC4_40".equalsIgnoreCase(encrypt) || "RC4_128".equalsIgnoreCase(encrypt) || "RC4_128M".equalsIgnoreCase(encrypt)
                        || "AES_128".equalsIgnoreCase(encrypt) || "NONE".equalsIgnoreCase(encrypt) || "AES_256R5".equalsIgnoreCase(encrypt) || "AES_256R6"
                        .equalsIgnoreCase(encrypt)))
            throw new InvalidValueException("ENCRYPT", encrypt, "RC4_40,RC4_128,RC4_128M,AES_128,AES_256R5,AES_256R6,NONE");

        this.encrypt = encrypt;
    }

    /**
     * Only emptiness is checked here; the permission list goes to protect unchanged.
     */
    public void setPermissions(String permissions) {
        permissions = permissions.trim();
        if ("".equals(permissions))
            throw new DocumentInvalidEncryptionPermission(permissions);

        this.permissions = permissions;
    }

    /**
     * Compares the double exactly against five literals, so 1.4 passes and 1.45 throws; the stored
     * text comes from Double.toString, e.g. 1.7 becomes "1.7".
     */
    public void setVersion(double version) {
        if (version != 1.3 && version != 1.4 && version != 1.5 && version != 1.6  && version != 1.7)
            throw new InvalidVersionException("version", version);

        this.version = new Double(version).toString();
    }

    /**
     * Stores the trimmed value with its casing once it matches FULL, LINEAR or INCREMENTAL
     * case-insensitively.
     */
    public void setSaveOption(String saveoptions) {
        saveoptions = saveoptions.trim();
        if ("".equals(saveoptions) || !("FULL".equalsIgnoreCase(saveoptions) || "LINEAR".equalsIgnoreCase(saveoptions) || "INCREMENTAL"
                .equalsIgnoreCase(saveoptions)))
            throw new InvalidValueException("saveoption", saveoptions, "FULL,LINEAR,INCREMENTAL");
        saveOption = saveoptions;
    }

    /**
     * Upper-cases and trims, which is why doEndTag can test the signature actions with
     * case-sensitive equals.
     */
    public void setAction(String action) {
        this.action = action.toUpperCase().trim();
    }

    /**
     * Resolves the path and requires an existing file that is not a directory; a non-null value
     * makes ADDWATERMARK copy its watermark from that PDF instead of using image or text.
     */
    public void setCopyfrom(String copyfrom) {
        copyfrom = copyfrom.trim();
        if ("".equals(copyfrom))
            throw new EmptyAttributeException("copyfrom");
        copyfrom = coldfusion.util.Utils.getFileFullPath(copyfrom.trim(), pageContext, true);
        File tempFile = VFSFileFactory.getFileObject(copyfrom);

        if (!fileExists(copyfrom) || tempFile.isDirectory())
            throw new PDFFileNotFoundException("copyfrom", copyfrom);

        this.copyfrom = copyfrom;
    }

    /**
     * Requires a comma and at most two parts. "10, 20" gives {10,20}; "10," splits to one part and
     * leaves y at 0; ",20" fails parsing of "" and is reported as an empty attribute.
     */
    public void setPosition(String position) {
        position = position.trim();
        int tempInt[];
        if ("".equals(position) || position.indexOf(",") == -1)
            throw new EmptyAttributeException("position");

        String temp[] = position.split(",");
        tempInt = new int[2];

        if (temp.length > 2)
            throw new EmptyAttributeException("position");

        try {
            for (int i = 0; i < temp.length; i++) {
                tempInt[i] = Integer.parseInt(temp[i].trim());
            }
        } catch (NumberFormatException nfe) {
            throw new EmptyAttributeException("position");
        }

        this.position = tempInt;
    }

    /**
     * Range 0 to 10 inclusive; values outside it are reported with the number as text.
     */
    public void setOpacity(int opacity) {
        if (!(0 <= opacity && 10 >= opacity))
            throw new PDFInvalidOpacityException("" + opacity);
        this.opacity = opacity;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Only screens the type: an Image, non-blank String, any array or byte[] is kept raw until
     * convertImage runs in doStartTag.
     */
    public void setImage(Object image) {
        if (!(image instanceof Image || (image instanceof String && !"".equals(((String) image).trim())) || image.getClass().isArray() || (image instanceof byte[])))
            throw new EmptyAttributeException("IMAGE");

        this.image = image;
    }

    /**
     * Runs in doStartTag, after all setters, so isBase64 is honoured whatever order the attributes
     * came in. An Image is copied through its constructor, and a String is read as Base64 or
     * loaded as a path. An array that is not byte[] fails the cast and is reported as an empty
     * IMAGE attribute.
     */
    private void convertImage(Object image) {
        if (image instanceof Image)
            this.image = new Image((Image) image);
        else {
            try {
                if (image.getClass().isArray() || (image instanceof byte[])) {
                    this.image = new Image((byte[]) image);
                } else if (image instanceof String) {
                    if (isBase64) {
                        Image tempImg = new Image();
                        tempImg.readBase64((String) image);
                        this.image = tempImg;
                    } else {
                        this.image = new Image((String) image, pageContext);
                    }
                } else {
                    throw new EmptyAttributeException("IMAGE");
                }
            } catch (ClassCastException cex) {
                throw new EmptyAttributeException("IMAGE");
            }
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Trimmed, required non-blank and resolved to a full path; existence is checked later in
     * doStartTag against overwrite.
     */
    public void setDestination(String destination) {
        destination = destination.trim();

        if ("".equals(destination))
            throw new EmptyAttributeException("destination");

        destination = coldfusion.util.Utils.getFileFullPath(destination, pageContext, true);
        this.destination = destination;
    }

    /**
     * Normalizes aliases so later code can test prefixes: "JPEG" becomes "jpg" and "TIFF" becomes
     * "tif"; anything else, including "", throws.
     */
    public void setFormat(String format) {
        format = format.trim();
        if (format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg"))
            format = "jpg";
        else if (format.equalsIgnoreCase("png"))
            format = "png";
        else if (format.equalsIgnoreCase("tiff") || format.equalsIgnoreCase("tif"))
            format = "tif";
        else
            throw new PDFInvalidFormatException(format);

        this.format = format;
    }

    /**
     * Maps "high" or "low", in any case, to the hires flag; other text throws.
     */
    public void setResolution(String resolution) {
        resolution = resolution.trim();
        if (resolution.equalsIgnoreCase("high"))
            hires = true;
        else if (resolution.equalsIgnoreCase("low"))
            hires = false;
        else
            throw new InvalidResolutionException(resolution);
    }

    public void setImageprefix(String imagePrefix) {
        imagePrefix = imagePrefix.trim();
        if ("".equals(imagePrefix))
            throw new EmptyAttributeException("imageprefix");
        this.imagePrefix = imagePrefix;
    }

    /**
     * Accepts 1 to 100 inclusive; 0 or 101 throws with the value as text.
     */
    public void setScale(int scale) {
        if (!(1 <= scale && 100 >= scale))
            throw new PDFInvalidScaleException("" + scale);

        this.scale = scale;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public void setName(String name) {
        name = name.trim();
        if ("".equals(name))
            throw new EmptyAttributeException("name");

        this.name = name;
    }

    /**
     * Rejects null, blank text and the string "true" in any case; the value stays raw until
     * validateSource runs.
     */
    public void setSource(Object source) {
        if (source == null || "".equals(source.toString().trim()) || "true".equalsIgnoreCase((source.toString())))
            throw new EmptyAttributeException("source");

        this.source = source;
    }

    /**
     * Looks the text up as a page variable first. Without a variable, a single path is resolved to
     * a full path, and a comma list is returned untouched for validateAttribute to split. A
     * variable holding bytes sets removeBackground on the handler and, when neither name nor
     * destination is given, makes its own name the output name. A PDFDocWrapper is returned as is
     * when name matches the variable or when neither name nor destination is given, and only MERGE
     * and PROTECT then reuse the variable name. In every other case the result of deepCopy is
     * returned.
     */
    private Object validateSource(String source, String password) {
        Object value = pageContext.findAttribute(source);
        if (value == null) {
            if (source.indexOf(",") == -1) {
                source = coldfusion.util.Utils.getFileFullPath(source.trim(), pageContext, true);
            }
            return source;
        } else {
            // Recorded before the type checks, so even a rejected variable leaves sourceVar set
            // until release.
            sourceVar = source;

            if (value instanceof byte[]) {
                pdfOperation.getPdfDocHandler().removeBackground = true;
                if (name == null && destination == null)
                    name = source;
                return value;
            }
            if (!(value instanceof PDFDocWrapper)) {
                // Any variable that is neither bytes nor a PDFDocWrapper, e.g. a struct, is
                // rejected as an empty source.
                throw new EmptyAttributeException("source");
            }
            if (name != null && name.equalsIgnoreCase(source)) {
                return value;
            } else if (name == null && destination == null) {
                if ("MERGE".equalsIgnoreCase(action) || "PROTECT".equalsIgnoreCase(action))
                    name = source;
                return value;
            }

            return PDFDocWrapper.deepCopy((PDFDocWrapper) value, password);
        }
    }

    public String getKeystore() {
        return keystore;
    }

    /**
     * Checks existence with java.io.File directly, not through VFSFileFactory, and throws before
     * storing if the file is absent.
     */
    public void setKeystore(String keystore) {

        if (!(new java.io.File(keystore).exists()))
            throw new KeyStoreNotFoundException(keystore);

        this.keystore = keystore;
    }

    public String getKeyalias() {
        return keyalias;
    }

    public void setKeyalias(String keyalias) {
        this.keyalias = keyalias;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }
    
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }
    
    public boolean isCFDocumentParent() {
        return CFDocumentParent;
    }
    
    public DocumentTag getParentDocumentTag() {
        return this.parentDocumentTag;
    }
    
    String getAction() {
        return action;
    }   

    /**
     * Under a security manager the existence check runs inside doPrivileged, so it is judged by
     * this code's own permissions rather than those of the calling page.
     */
    static boolean fileExists(final String filename) {
        if (System.getSecurityManager() == null) {
            return VFSFileFactory.getFileObject(filename).exists();
        } else {
            Boolean bExists = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return VFSFileFactory.getFileObject(filename).exists();
                }
            });

            return bExists.booleanValue();
        }
    }
    
    /**
     * Restores every attribute field to the value it is declared with, so a reused handler starts
     * from the same defaults. The two lists get new instances, leaving any list already handed out
     * through getList or getParamtagsInfo with its contents.
     */
    public void release() {
        destination = null;
        action = null;
        name = null;
        source = null;
        sourceVar = null;
        pdfOperation = null;
        overwrite = false;
        CFDocumentParent = false;
        parentDocumentTag =null;
        pages = null;
        password = null;
        directory = null;
        order = "NAME";
        ascending = false;
        encrypt = null;
        permissions = null;
        version = null;
        saveOption = null;
        copyfrom = null;
        position = null;
        opacity = -1;
        rotation = 0;
        image = null;
        foreground = false;
        keepBookmark = true;
        newOwnerPassword = null;
        newUserPassword = null;
        info = null;
        isBase64 = false;
        format = null;
        scale = 25;
        transparent = false;
        hires = true;
        imagePrefix = null;
        stopOnError = false;
        richText = null;
        height = -1;
        width = -1;
        pdfdoc = null;
        algo = null;
        type = "XML";
        align = "CENTER";
        numberFormat = "NUMERIC";
        honourSpaces = true;
        useStructure = true;
        charset = "UTF-8";
        param = new ArrayList<AttachmentObject>();
        paramtags = new ArrayList<PDFParamInfo>();
        portfolio = false;
        pdfsPortfolio = null;
        flatten = false;
        ownerPassword = null;
        userPassword = null;
        showOnPrint = false;
        inputFiles = null;
        outputFiles = null;
        ddxFile = null;
        vScale = 0.5;
        hScale = 0.5;
        encodeAll = false;
        noJS = false;
        noThumbnails = false;
        noBookmarks = false;
        noComments = false;
        noFonts = false;
        noMetadata = false;
        noAttachments = false;
        noLinks = false;
        addQuads = false;
        leftMargin = 1;
        rightMargin = 1;
        topMargin = .5;
        bottomMargin = .5;
        hiRes = false;
        maxScale = 0;
        maxLength = 0;
        maxBreadth = 0;
        overridePage = false;
        jpgDpi = 0;
        compressTiffs = false;
        keystore = null;
        keyalias = null;
        keystorePassword = null;
        keyPassword = null;
        author = false;
        signatureFieldName = null;
        unsignall = false;
        exportTo = null;
        importFrom = null;
        extract = null;
        nameKeys = null;
        encoding = null;
        standard = null;
        noDes = false;
        
        super.release();
    }
    
    /**
     * Order matters here: overwrite and name/destination checks use the raw attributes, the image
     * and source are converted next, validateAttribute may change source and destination, and only
     * then are the derived defaults and action-specific ranges checked.
     */
    public int doStartTag() throws javax.servlet.jsp.JspException {
        
        onTagStart();

        // Without overwrite, an existing destination file is an error.
        if (destination != null && !overwrite && !"THUMBNAIL".equalsIgnoreCase(action) && !"EXTRACTIMAGE".equalsIgnoreCase(action)
                && fileExists(destination)) {
            throw new DocumentFileExistsException(destination);
        }

        // EXPORT writes to exportTo rather than destination, so that path gets its own overwrite
        // check.
        if (!overwrite && "EXPORT".equalsIgnoreCase(action) && fileExists(exportTo)) {
            throw new DocumentFileExistsException(exportTo);
        }

        // GETATTACHMENTS is exempt because it uses destination as the extraction folder and name
        // for the returned struct.
        if (destination != null && name != null && !"GETATTACHMENTS".equalsIgnoreCase(action)) {
            throw new PDFDestNameException();
        }

        // Set default value.
        if (opacity == -1) {
            if ("ADDWATERMARK".equalsIgnoreCase(action)) {
                opacity = 3;
            } else {
                opacity = 10;
            }
        }

        // Converted here rather than in setImage so isBase64 is known.
        if (image != null) {
            convertImage(image);
        }

        // Must exist before validateSource, which may set removeBackground on its document
        // handler.
        pdfOperation = new PDFDocOperation();
        if (source != null) {
            // The attribute arrives through setSource as an Object, but this cast treats it as
            // text naming a file, a file list or a page variable.
            source = validateSource((String) source, password);
        }

        // now check that user has entered proper attributes for specified method

        validateAttribute();

        // A file source with no destination and no name is written back to the same path, so the
        // source file itself is the output. EXTRACTTEXT produces text, so it needs name instead.
        if (!(source instanceof PDFDocWrapper) && !(source instanceof byte[]) && destination == null && name == null) {
            if ("EXTRACTTEXT".equalsIgnoreCase(action))
                throw new EmptyAttributeException("name");
            destination = (String) source;
        }

        // A wrapper remembers the password it was opened with, so a tag without a password
        // attribute reuses it for the operation and for result wrappers.
        if (source instanceof PDFDocWrapper && password == null) {
            password = ((PDFDocWrapper) source).getPassword();
        }

        // Example: action="WRITE" with algo="BICUBIC" and neither noThumbnails nor noBookmarks set
        // throws IllegalPageException.
        if (!"OPTIMIZE".equalsIgnoreCase(action) && !noThumbnails && !noBookmarks && algo != null) {
            throw new IllegalPageException();
        }

        // Downsampling scales are fractions: vScale 1.5 throws with scale "vScale" and max "1.0",
        // while 0 and 1 are allowed.
        if ("OPTIMIZE".equalsIgnoreCase(action)) {
            if (vScale > 1 || vScale < 0)
                throw new PDFInvalidScaleException("" + vScale, "vScale");
            if (hScale > 1 || hScale < 0)
                throw new PDFInvalidScaleException("" + hScale, "hScale");
        }

        // Only right-angle rotations pass for TRANSFORM, e.g. 45 throws; other actions take
        // rotation unchecked.
        if ("TRANSFORM".equalsIgnoreCase(action) && rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270)
            throw new InvalidValueException("rotation", rotation + "", "0,90,180 and 270");

        // Only these actions take a body.
        if ("MERGE".equalsIgnoreCase(action) || "REDACT".equalsIgnoreCase(action) 
                || "ADDSTAMP".equalsIgnoreCase(action) || "ADDATTACHMENTS".equalsIgnoreCase(action)) {
            // The feature check runs only for the body-taking actions, before their nested tags
            // are evaluated.
            FeatureRouter.getInstance().allowFeature(EFRConstants.pdf_document_manipulation.intValue(), tagNameFromClass(), null);
            return EVAL_BODY_INCLUDE;
        }

        // Every other action runs entirely in doEndTag without evaluating any body.
        return SKIP_BODY;
    }

    /**
     * Applies the checks that depend on the action and may rewrite source, destination, format and
     * imagePrefix; called once from doStartTag after validateSource.
     */
    private void validateAttribute() {
        // MERGE is skipped because its source may be a comma list, which the MERGE branch checks
        // one entry at a time.
        if (!"MERGE".equalsIgnoreCase(action) && (source != null) && source instanceof String) {
            File tempFile = VFSFileFactory.getFileObject((String) source);

            if (!fileExists((String) source) || tempFile.isDirectory())
                throw new PDFFileNotFoundException("source", (String) source);
        }

        // PROTECT needs at least one new password, and a new owner password equal to the new user
        // password is refused. Example: both set to "abc" throws unless encrypt is NONE, while
        // only newUserPassword set passes.
        if ("PROTECT".equalsIgnoreCase(action)) {
            if ((newOwnerPassword == null && newUserPassword == null)
                    || (newOwnerPassword != null && newOwnerPassword.equals(newUserPassword))) {
                if (!"NONE".equalsIgnoreCase(encrypt))
                    throw new PDFActionValidateException("newownerpassword and newuserpassword", "PROTECT");
            }
        } else if ("MERGE".equalsIgnoreCase(action)) {

            // Each comma entry must be non-blank, resolve to a full path and name an existing file
            // that is not a directory. "a.pdf,,b.pdf" fails on the empty middle entry.
            if (source != null && source instanceof String) {
                String sourceFiles[] = ( (String) source).split(",");
                for (int i = 0; i < sourceFiles.length; i++) {
                    if (sourceFiles[i] == null || "".equals(sourceFiles[i].trim()))
                        throw new InvalidActionAttributeException("source", "MERGE");
                    sourceFiles[i] = coldfusion.util.Utils.getFileFullPath(sourceFiles[i].trim(), pageContext, true);
                    File tempFile = VFSFileFactory.getFileObject(sourceFiles[i]);

                    if (!fileExists(sourceFiles[i]) || tempFile.isDirectory())
                        throw new PDFFileNotFoundException("source", sourceFiles[i]);

                }
                // Several files become a String[] of resolved paths and may not be combined with
                // pages; a single path without a comma must come with pages, so one document's
                // chosen pages are merged.
                if (sourceFiles.length > 1) {
                    if (pages != null)
                        throw new InvalidSourceAttributeException("pages", "MERGE");
                    this.source = sourceFiles;
                } else if (((String) source).indexOf(",") == -1 && this.pages == null) {
                    throw new NoPageException("MERGE");
                }
            }
        } else if ("THUMBNAIL".equalsIgnoreCase(action)) {

            // Without a destination, images go to a "thumbnails" folder under the path
            // getFileFullPath returns for an empty name.
            if (destination == null)
                destination = coldfusion.util.Utils.getFileFullPath("", pageContext, true) + "thumbnails" + File.separator;
            // A directory attribute replaces the source, so the thumbnails come from the directory
            // path.
            if (directory != null) {
                this.source = directory.getAbsolutePath();
            }
            File destFile = VFSFileFactory.getFileObject(destination);

            // An existing destination is accepted only with overwrite and only if it is a
            // directory; a missing one is created with all parent folders, and a failed mkdirs
            // throws.
            if (destFile.exists()) {
                if (!overwrite)
                    throw new PDFDirExistsException("destination", destination);
                if (!destFile.isDirectory())
                    throw new PDFDirNotFoundException("destination", destination);
            } else {
                if (!destFile.mkdirs())
                    throw new PDFDirCreateException("destination", destination);
            }
            if (format == null)
                format = "jpg";
            // The prefix tests rely on setFormat's normalization: "jpg" starts with "jp" and "tif"
            // with "tif"; jpgDpi greater than 0 with png is refused, and compressTiffs likewise
            // outside tif.
            if (jpgDpi > 0 && !format.toLowerCase().startsWith("jp"))
                throw new PDFFormatSpecificException("jpgdpi", "jpg" + "jpeg");
            if (compressTiffs && !format.toLowerCase().startsWith("tif"))
                throw new PDFFormatSpecificException("compresstiffs", "tif" + "," + "tiff");

            // The default prefix is the source file name without its last extension:
            // "report.final.pdf" gives "report.final", and ".hidden" keeps its full name because
            // the dot sits at index 0. Wrapper or byte sources get "thumbnail".
            if (imagePrefix == null) {
                int dotIndex;
                if (source instanceof String) {
                    File srcFile = VFSFileFactory.getFileObject((String) source);
                    dotIndex = srcFile.getName().lastIndexOf('.');
                    imagePrefix = (dotIndex > 0) ? srcFile.getName().substring(0, dotIndex) : srcFile.getName();
                } else
                    imagePrefix = "thumbnail";
            }
        } else if ("SIGN".equalsIgnoreCase(action)) {
            // SIGN accepts pages only as a single integer, e.g. "3"; "1-3" or "1,2" fails parsing
            // and raises InvalidPageValueException.
            try {
                if (pages != null && pages != "") {
                    Integer.parseInt(pages);
                }
            } catch (Exception e) {
                throw new InvalidPageValueException();
            }
        } else if ("EXTRACTIMAGE".equalsIgnoreCase(action)) {
            // Same folder rules as THUMBNAIL, with default folder "images" and default prefix
            // "cf".
            if (destination == null)
                destination = coldfusion.util.Utils.getFileFullPath("", pageContext, true) + "images" + File.separator;
            File destFile = VFSFileFactory.getFileObject(destination);

            if (destFile.exists()) {
                if (!overwrite)
                    throw new PDFDirExistsException("destination", destination);
                if (!destFile.isDirectory())
                    throw new PDFDirNotFoundException("destination", destination);
            } else {
                if (!destFile.mkdirs())
                    throw new PDFDirCreateException("destination", destination);
            }

            if (imagePrefix == null)
                imagePrefix = "cf";
        }
    }

    /**
     * Runs the chosen action and, for most actions, stores the outcome in page scope under name.
     * Results that are documents are wrapped with the password, or with a new password after
     * PROTECT, and with the same pdfOperation.
     */
    public int doEndTag() throws javax.servlet.jsp.JspException {
    	// The four signature actions need the digital-signature feature; the equals tests are
    	// case-sensitive but match because setAction upper-cases.
    	if ( (action != null && ( ("SIGN".equals(action) || "UNSIGN".equals(action))) || "READSIGNATUREFIELDS".equals(action) || 
    			("VALIDATESIGNATURE".equals(action))) ) {
    		boolean isAllowed = FeatureRouter.getInstance().isFeatureAllowed(EFRConstants.pdf_digital_signatures);
    		if(!isAllowed)
    		    throw new FeatureNotAvailableException(EFRConstants.pdf_digital_signatures);    		        		    	
    	}
        // PROCESSDDX and a null action both fall to the else branch, which runs processDDX.
        if (action != null && !"PROCESSDDX".equalsIgnoreCase(action)) {
            if ("READ".equalsIgnoreCase(action)) {
                PDFDocument result = pdfOperation.read(password, source);
                pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
            } else if ("DELETEPAGES".equalsIgnoreCase(action)) {
                PDFDocument result = pdfOperation.deletePage(destination, source, pages, password);
                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("PROTECT".equalsIgnoreCase(action)) {
                // The stored wrapper gets the new owner password when one was set, otherwise the
                // new user password, so the variable can open the protected result.
                PDFDocument result = pdfOperation.protect(destination, source, password, permissions, newOwnerPassword, newUserPassword, encrypt);
                if (name != null && result != null) {
                    String newOpenPass = null;
                    if (newOwnerPassword != null)
                        newOpenPass = newOwnerPassword;
                    else
                        newOpenPass = newUserPassword;
                    pageContext.setAttribute(name, new PDFDocWrapper(result, newOpenPass, pdfOperation));
                }
            } else if ("MERGE".equalsIgnoreCase(action)) {
                PDFDocument result;
                // Three merge inputs: the portfolio list when package is set; the directory with
                // order, ascending and stopOnError; otherwise pdfdoc plus source, which may be a
                // path, a String[] of paths, bytes or a wrapper.
                if (!portfolio) {
                    if (directory == null) {
                        if (this.pdfdoc == null && source == null)
                            throw new PDFMergeSourceDiretoryException();
                        result = pdfOperation.merge(destination, this.pdfdoc, source, password, pages, keepBookmark);
                    } else {
                        result = pdfOperation.merge(destination, this.pdfdoc, directory, order, ascending, password, keepBookmark, stopOnError, pages);
                    }
                } else {
                    result = pdfOperation.merge(pdfsPortfolio, destination);
                }
                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password,pdfOperation));
                }

            } else if ("ADDSTAMP".equalsIgnoreCase(action)) {
                // No stamping call is made in this branch; it requires an input and, when name is
                // given, reads the destination file back into the variable. Read failures are
                // caught and ignored, leaving the variable unset.
                if (this.pdfdoc == null && source == null)
                    throw new PDFAddStampSourceDirectoryException();
                if (name != null) {
                    try {
                        PDFDocument result = pdfOperation.readFile(destination, password);
                        pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                    } catch (java.io.FileNotFoundException e) {
                    } catch (java.io.IOException e) {
                    } catch (PDFException e) {
                    }
                }
            } else if ("SANITIZE".equalsIgnoreCase(action)) {
                PDFDocument result = pdfOperation.sanitize(destination, source, password, true);
                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("EXPORT".equalsIgnoreCase(action)) {
                // Only COMMENT and METADATA are valid here; with the default type XML this branch
                // throws InvalidActionAttributeException.
                if ("COMMENT".equalsIgnoreCase(type)) {
                    pdfOperation.exportComment(source, exportTo, password, true, pageContext);
                } else if ("METADATA".equalsIgnoreCase(type)) {
                    pdfOperation.exportMetadata(source, exportTo, password, true, pageContext);
                } else {
                    throw new InvalidActionAttributeException("TYPE",action );
                }
            } else if ("GETATTACHMENTS".equalsIgnoreCase(action)) {
                // Unlike most actions, the attachment list goes into page scope as a Struct under
                // name, with destination passed to the operation.
                Struct result = pdfOperation.getAttachments(source, destination, nameKeys, extract, encoding, pageContext);
                pageContext.setAttribute(name, result);
            } else if ("IMPORT".equalsIgnoreCase(action)) {
                if ("COMMENT".equalsIgnoreCase(type)) {
                    PDFDocument result = pdfOperation.importComment(source, importFrom, destination, password, true, pageContext);
                    if (name != null) {
                        pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                    }
                } else if ("METADATA".equalsIgnoreCase(type)) {
                    PDFDocument result = pdfOperation.importMetadata(source, importFrom, destination, password, true, pageContext);
                    if (name != null) {
                        pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                    }
                } else {
                    throw new InvalidActionAttributeException("TYPE",action );
                }
            } else if ("REDACT".equalsIgnoreCase(action)) {
                PDFDocument result = null;
                
                if (this.pdfdoc == null && source == null)
                    throw new PDFRedactSourceDirectoryException();
                
                // Without a nested document, the source is first opened to check that the password
                // grants DOC_OPEN. A refused open or a PDFException becomes PDFInvalidPassword,
                // while an IOException is ignored and marking still proceeds.
                if (this.pdfdoc == null) {
                    PDFDocHandler handler = new PDFDocHandler();
                    PDFDocument pdfDocument = null;
                    try {
                        pdfDocument = handler.readInternal(password, source, false, false);
                        if (!(handler.getPdfDocSecurityHandler()).isActionAllowed(pdfDocument, ObjectOperations.DOC_OPEN))
                            throw new PDFInvalidPassword();
                   } catch (PDFException pdfe) {
                       throw new PDFInvalidPassword();
                   } catch (java.io.IOException ioe) {
                   }
                   // Areas collected by nested tags are marked first and then redacted; with a
                   // nested pdfdoc only redactDoc runs on it.
                   List<PDFParamInfo> pdfparamInfos = getParamtagsInfo();
                   PDFDocument document = pdfOperation.markForRedaction(destination, source, password, pdfparamInfos);
                   result = pdfOperation.redactDoc(destination, document, password, true);
                } else {
                    result = pdfOperation.redactDoc(destination, this.pdfdoc, password, true);
                }
                
                if (name != null && result != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("ADDATTACHMENTS".equalsIgnoreCase(action)) {
                // Attaches the entries collected in param during the body.
                PDFDocument result = pdfOperation.attachDoc(destination, source, password, param, pageContext, true);
                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("WRITE".equalsIgnoreCase(action)) {
                PDFDocument result = pdfOperation.write(destination, source, password, saveOption, version, flatten, encodeAll, true);

                // A null result stores nothing; otherwise name wins, and without it the result
                // goes back under the source variable so that variable refers to the written
                // document.
                if (result != null) {
                    if (name != null)
                        pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                    else if (sourceVar != null)
                        pageContext.setAttribute(sourceVar, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("GETINFO".equalsIgnoreCase(action)) {
                // Stores whatever getInfo returns for the source under name.
                pageContext.setAttribute(name, pdfOperation.getInfo(source, password, false));
            } else if ("SETINFO".equalsIgnoreCase(action)) {
                PDFDocument result = pdfOperation.setInfo(destination, source, password, info);
                if (name != null && result != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("EXTRACTTEXT".equalsIgnoreCase(action)) {
                // doStartTag guarantees that a file source has either destination or name here;
                // with destination the text is written to that file in charset, otherwise it goes
                // to the name variable.
                String result = pdfOperation.extractText(source, password, pages, type, addQuads, honourSpaces, useStructure, charset);
                if (destination != null) {
                    FileUtils.writeFile(destination, result, charset);
                } else {
                    pageContext.setAttribute(name, result);
                }

            } else if ("ADDWATERMARK".equalsIgnoreCase(action)) {
                PDFDocument result;
                // A copyfrom PDF takes precedence; the image or text form below is used only when
                // copyfrom is null.
                if (copyfrom != null) {
                    result = pdfOperation.addWatermark(destination, source, password, pages, copyfrom, foreground, opacity, position, rotation, showOnPrint);

                } else {
                    result = pdfOperation.addWatermark(destination, source, password, pages, (Image) image, foreground, opacity, position, rotation, showOnPrint,
                            richText, height, width);

                }

                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("ADDHEADER".equalsIgnoreCase(action)) {
                // Header and footer share addWHF and differ only in the mode string and in passing
                // topMargin or bottomMargin.
                PDFDocument result = pdfOperation.addWHF(destination, source, password, pages, (Image) image, opacity, showOnPrint, richText, "ADDHEADER",
                        align, numberFormat, leftMargin, rightMargin, topMargin);

                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("ADDFOOTER".equalsIgnoreCase(action)) {
                PDFDocument result = pdfOperation.addWHF(destination, source, password, pages, (Image) image, opacity, showOnPrint, richText, "ADDFOOTER",
                        align, numberFormat, leftMargin, rightMargin, bottomMargin);

                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("REMOVEWATERMARK".equalsIgnoreCase(action)) {
                // Watermark and header/footer removal share removeHFW, selected by the mode
                // string.
                PDFDocument result = pdfOperation.removeHFW(destination, source, password, pages, stopOnError, "REMOVEWATERMARK");

                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("REMOVEHEADERFOOTER".equalsIgnoreCase(action)) {
                PDFDocument result = pdfOperation.removeHFW(destination, source, password, pages, stopOnError, "REMOVEHEADERFOOTER");

                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("THUMBNAIL".equalsIgnoreCase(action)) {
                // Writes image files into the destination folder and sets no page variable.
                pdfOperation.thumbnail(source, password, destination, imagePrefix, format, pages, scale, transparent, hires, pageContext, hiRes, maxScale,
                        maxLength, maxBreadth, overridePage, jpgDpi, compressTiffs, stopOnError);
            } else if ("EXTRACTIMAGE".equalsIgnoreCase(action)) {
                pdfOperation.extractImage(source, password, destination, imagePrefix, format, pages);
            } else if ("OPTIMIZE".equalsIgnoreCase(action)) {
                PDFDocument result = null;
                // Downsampling runs only when algo is set; otherwise the document is just read,
                // and reduceSize then applies the no* flags either way.
                if (algo != null) {
                    result = pdfOperation.downsampleImage(source, password, destination, algo, vScale, hScale, pages);
                }else {
                    //take original default output if no down sample attributes are given!
                    result = pdfOperation.read(password, source);    
            
                }
                            
                result = pdfOperation.reduceSize(result, destination, noJS, noThumbnails, noBookmarks, noComments, noMetadata, noAttachments, noLinks, pages, noFonts);

                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }

            } else if ("TRANSFORM".equalsIgnoreCase(action)) {
                PDFDocument result = pdfOperation.transform(source, password, destination, rotation, position, hScale, vScale, pages);
                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(result, password, pdfOperation));
                }
            } else if ("ARCHIVE".equalsIgnoreCase(action)) {
                // Defaults the standard to "1b" when none was given.
                if (standard == null)
                    standard = "1b";
                // This local pdfdoc shadows the field; the nested-tag document is not used by
                // ARCHIVE.
                PDFDocument pdfdoc = pdfOperation.generateArchive(source, destination, password, overwrite, standard);
                
                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(pdfdoc, password, pdfOperation));
                }
            } else if ("SIGN".equalsIgnoreCase(action)) {
                // Passes the keystore, alias, both key passwords, pages, position and size, the
                // author flag, the field name and flatten to signDocument.
                PDFDocument pdfdoc = pdfOperation.signDocument(source, destination, password, keystore, keyalias, keyPassword, keystorePassword, pages,
                    position, width, height, author, signatureFieldName, flatten);
                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(pdfdoc, password, pdfOperation));
                }
            } else if ("CREATESIGNATUREFIELD".equalsIgnoreCase(action)) {
                PDFDocument pdfdoc = pdfOperation.createSignatureField(source, destination, password,
                    signatureFieldName, position, width, height, pages);
                    if (name != null) {
                        pageContext.setAttribute(name, new PDFDocWrapper(pdfdoc, password, pdfOperation));
                    }
            } else if ("UNSIGN".equalsIgnoreCase(action)) {
                PDFDocument pdfdoc = pdfOperation.unsignDocument(source, destination, password, unsignall, signatureFieldName);
                if (name != null) {
                    pageContext.setAttribute(name, new PDFDocWrapper(pdfdoc, password, pdfOperation));
                }
            } else if ("VALIDATESIGNATURE".equalsIgnoreCase(action)) {
                // Validation returns a Struct and the field listing a QueryTable; both are stored
                // under name.
                Struct str = pdfOperation.validateSignatures(source, password);
                pageContext.setAttribute(name, str);
            } else if ("READSIGNATUREFIELDS".equalsIgnoreCase(action)) {
                QueryTable qtb = pdfOperation.readSignatures(source, password);
                pageContext.setAttribute(name, qtb);
         
            }
        } else {

            // Stores whatever processDDX returns under name, built from ddxFile and the two file
            // structs.
            pageContext.setAttribute(name, pdfOperation.processDDX(ddxFile, inputFiles, outputFiles, pageContext));
        }

        // Runs only when every step above succeeds, since an exception skips it; it precedes
        // onTagEnd.
        release();
        onTagEnd();
        // The rest of the page always continues after the tag.
        return EVAL_PAGE;
    }

    /**
     * Non-static inner class, so it is created with an enclosing instance; besides truly empty
     * values it is also raised for malformed ones such as a bad position, a negative height or an
     * unknown source variable.
     */
    public class EmptyAttributeException extends PDFDocException {
        public String attrName = null;

        public String tagname  = "CFPDF";

        public EmptyAttributeException(String attrName) {
            this.attrName = attrName;
        }
    }

    /**
     * Carries the attribute name, the rejected value and the allowed values as one comma-joined
     * string.
     */
    public class InvalidValueException extends PDFDocException {
        public String attrName  = null;

        public String attrValue = null;

        public String valueList = null;

        public InvalidValueException(String name, String value, String list) {
            attrName = name;
            attrValue = value;
            valueList = list;
        }
    }

    /**
     * Keeps the rejected version as a double, not text.
     */
    public class InvalidVersionException extends PDFDocException {
        public String attrName  = null;

        public double attrValue;

        public InvalidVersionException(String name, double value) {
            attrName = name;
            attrValue = value;
        }
    }

    /**
     * Raised for a blank entry in a MERGE list and for an unusable type with EXPORT or IMPORT.
     */
    public class InvalidActionAttributeException extends PDFDocException {
        public String attrName   = null;

        public String actionName = null;

        public InvalidActionAttributeException(String attrName, String actionName) {
            this.attrName = attrName;
            this.actionName = actionName;
        }
    }

    public class PDFAttributeCombDelException extends PDFDocException {
        public String Action;

        PDFAttributeCombDelException(String action) {
            Action = action;
        }
    }

    /**
     * Raised when pages is given with a multi-file MERGE.
     */
    public class InvalidSourceAttributeException extends PDFDocException {
        public String attrName   = null;

        public String actionName = null;

        public InvalidSourceAttributeException(String attrName, String actionName) {
            this.attrName = attrName;
            this.actionName = actionName;
        }
    }

    /**
     * Fields are fixed at "pages" and "optimize"; doStartTag throws it when algo is used outside
     * OPTIMIZE without noThumbnails or noBookmarks.
     */
    public class IllegalPageException extends PDFDocException {
        public String attrName = "pages";

        public String actionName = "optimize";

    }

    /**
     * Raised for a single-file MERGE without pages.
     */
    public class NoPageException extends PDFDocException {
        public String actionName = null;

        public NoPageException(String actionName) {
            this.actionName = actionName;
        }
    }

    /**
     * Raised by the PROTECT password rule in validateAttribute.
     */
    public class PDFActionValidateException extends PDFDocException {
        public String attrName   = null;

        public String actionName = null;

        public PDFActionValidateException(String attrName, String actionName) {
            this.attrName = attrName;
            this.actionName = actionName;
        }
    }

    /**
     * A null file leaves srcPdfFile as the empty string.
     */
    public class PDFSourceNameException extends PDFDocException {
        public String attrsrc   = "source";

        public String srcPdfFile = "";

        public PDFSourceNameException(File srcPdfFile) {
            if (srcPdfFile != null)
                this.srcPdfFile = srcPdfFile.getPath();
        }
    }

    /**
     * Raised when both destination and name are set for an action other than GETATTACHMENTS.
     */
    public class PDFDestNameException extends PDFDocException {
    }

    public class PDFInvalidOpacityException extends PDFDocException {
        public String attrVal = null;

        public PDFInvalidOpacityException(String op) {
            this.attrVal = op;
        }
    }

    /**
     * The one-argument form reports the scale attribute with max "100"; the two-argument form
     * names vScale or hScale and sets max to "1.0".
     */
    public class PDFInvalidScaleException extends PDFDocException {
        public String attrVal = null;

        public String scale   = "scale";

        public String max     = "100";

        public PDFInvalidScaleException(String op) {
            this.attrVal = op;
        }

        public PDFInvalidScaleException(String op, String scale) {
            this.attrVal = op;
            this.scale = scale;
            this.max = "1.0";
        }
    }

    public class PDFInvalidFormatException extends PDFDocException {
        public String attrVal = null;

        public PDFInvalidFormatException(String op) {
            this.attrVal = op;
        }
    }

    public class InvalidResolutionException extends PDFDocException {
        public String attrVal = null;

        public InvalidResolutionException(String op) {
            this.attrVal = op;
        }
    }

    /**
     * Raised when MERGE has no nested document, no source and no directory; the two classes below
     * play the same role for ADDSTAMP and REDACT.
     */
    public class PDFMergeSourceDiretoryException extends PDFDocException {

    }

    public class PDFAddStampSourceDirectoryException extends PDFDocException {

    }

    public class PDFRedactSourceDirectoryException extends PDFDocException {

    }


    /**
     * Carries the name of the struct attribute that was empty.
     */
    public class PDFEmptyStructException extends PDFDocException {
        public String attrdest = null;

        public PDFEmptyStructException(String str) {
            this.attrdest = str;
        }
    }

    /**
     * Raised when an existing destination for THUMBNAIL or EXTRACTIMAGE is a file, not a
     * directory.
     */
    public class PDFDirNotFoundException extends PDFDocException {
        public String attrName;

        public String attrValue;

        public String tagName  = "CFPDF";

        public PDFDirNotFoundException(String attr, String value) {
            this.attrName = attr;
            this.attrValue = value;
        }
    }

    /**
     * Raised when a destination folder already exists and overwrite is false.
     */
    public class PDFDirExistsException extends PDFDocException {
        public String attrName;

        public String attrValue;

        public String tagName  = "CFPDF";

        public PDFDirExistsException(String attr, String value) {
            this.attrName = attr;
            this.attrValue = value;
        }
    }

    /**
     * Raised when mkdirs cannot create a missing destination folder.
     */
    public class PDFDirCreateException extends PDFDocException {
        public String attrName;

        public String attrValue;

        public String tagName  = "CFPDF";

        public PDFDirCreateException(String attr, String value) {
            this.attrName = attr;
            this.attrValue = value;
        }
    }

    /**
     * Names an attribute that is valid only with a certain image format, with that format text.
     */
    public class PDFFormatSpecificException extends PDFDocException {
        public String attrName;

        public String format;

        public PDFFormatSpecificException(String attrName, String format) {
            this.attrName = attrName;
            this.format = format;
        }
    }
    //digital signature exceptions
    public static class KeyStoreNotFoundException extends ApplicationException{
        /**
         * Static nested and based on ApplicationException, unlike the inner PDFDocException
         * classes above; holds the keystore path that did not exist.
         */
        public String filename;
        public KeyStoreNotFoundException(String filename){
            this.filename = filename;
        }
    }
    
    /**
     * Raised by validateAttribute when SIGN's pages is not one integer.
     */
    public static class InvalidPageValueException extends ApplicationException{
    }
    
    /**
     * Raised by REDACT when the source cannot be opened with the given password.
     */
    public static class PDFInvalidPassword extends ApplicationException {
        
    }
}
