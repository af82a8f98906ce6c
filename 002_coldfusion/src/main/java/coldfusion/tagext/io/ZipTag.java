/*
 * Runs the cfzip tag. doStartTag checks and resolves the archive, source and destination paths,
 * the body's cfzipparam tags append ZipParam entries through addZipParams, and doEndTag builds one
 * ZipParam from the tag's own attributes when none came in, then dispatches on action. Every
 * action works on a zip4j ZipFile opened by archive: zip writes entries through add, while unzip,
 * list and delete pick entries through entries, which keeps any entry some parameter's ZipFilter
 * accepts. ZipException and IOException end as ZipFailedException with the archive path, and
 * release resets every attribute.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * cfzip: action zip (files, folders or content into the archive named by file), unzip (into
 * destination), list (a query of the entries in name), read and readbinary (one entry into
 * variable) and delete (entries). The cfzipparam tags in the body each name a source; without
 * them the tag's own attributes are the one source.
 */
public class ZipTag extends GenericTag {
    private static final long serialVersionUID = 1L;
    /**
     * One permission object shared by all instances and handed out by getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfzip");

    private String action = "zip";
    private String file;
    private String source;
    private String destination;
    private String filter;
    private String entrypath;
    private String prefix;
    private boolean recurse = true;
    private boolean overwrite;
    /**
     * storepath true keeps folder paths in entry names on zip and recreates them on unzip; false
     * reduces both to bare file names.
     */
    private boolean storepath = true;
    private String name;
    private String variable;
    /**
     * Encodes entry names in the archive and decodes the text of read.
     */
    private String charset = FileUtils.DEFAULT_CHARSET;
    private String password;
    private String encryptionAlgorithm;
    private boolean namesOnly;
    /**
     * Filled by cfzipparam tags while the body runs and read by every action; it is cleared at
     * start and in release, so parameters never carry over between uses.
     */
    private final List<ZipParam> params = new ArrayList<ZipParam>();

    protected Permission getPermission() {
        return tp;
    }

    public void setAction(String action) {
        this.action = action.trim();
    }

    public String getAction() {
        return action;
    }

    public void setFile(String file) {
        this.file = file.trim();
    }

    public void setSource(String source) {
        this.source = source.trim();
    }

    public String getSource() {
        return source;
    }

    public void setDestination(String destination) {
        this.destination = destination.trim();
    }

    public void setFilter(String filter) {
        this.filter = filter.trim();
    }

    public String getFilter() {
        return filter;
    }

    public void setEntrypath(String entrypath) {
        this.entrypath = entrypath.trim();
    }

    public String getEntrypath() {
        return entrypath;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix.trim();
    }

    public String getPrefix() {
        return prefix;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public boolean isRecurse() {
        return recurse;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setStorepath(boolean storepath) {
        this.storepath = storepath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    /** showdirectory is not kept; listinfo="name" lists the entry names only. */
    public void setListinfo(String listinfo) {
        namesOnly = "name".equalsIgnoreCase(listinfo);
    }

    public void setCharset(String charset) {
        // The parameter shadows the field, so the trimmed value is checked before it is assigned;
        // a blank value keeps the current charset.
        charset = charset.trim();
        if (charset.length() > 0) {
            if (!Charset.isSupported(charset))
                throw new InvalidCharsetException(charset);
            this.charset = charset;
        }
    }

    public String getCharset() {
        return charset;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /** standard, aes-128 or aes-256 (aes alone is aes-256). */
    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm.trim();
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /** Called by each cfzipparam in the body. */
    public void addZipParams(ZipParam param) {
        params.add(param);
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // Parameters from any earlier run are dropped before the body adds its own.
        params.clear();
        // file is required for every action and is checked on the raw attribute.
        if (file == null || file.length() == 0)
            throw new MissingAttributeException("file", action);
        // Relative paths are resolved against the page here, before the body runs.
        file = Utils.getFileFullPath(file, pageContext);
        if (source != null)
            source = Utils.getFileFullPath(source, pageContext);
        if (destination != null)
            destination = Utils.getFileFullPath(destination, pageContext);
        // The body is evaluated so nested cfzipparam tags can register with this tag.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        // Without cfzipparam tags the tag's own attributes form the only parameter; prefix
        // normalizes its prefix, and its filter is built from filter, entrypath and recurse.
        if (params.isEmpty())
            params.add(new ZipParam(source, entrypath, prefix(prefix), new ZipFilter(filter, entrypath, recurse), null,
                    charset, password, encryptionAlgorithm));
        try {
            // Action names are compared without case, and read and readbinary share one method.
            if (action.equalsIgnoreCase("zip"))
                zip();
            else if (action.equalsIgnoreCase("unzip"))
                unzip();
            else if (action.equalsIgnoreCase("list"))
                list();
            else if (action.equalsIgnoreCase("read") || action.equalsIgnoreCase("readbinary"))
                read(action.equalsIgnoreCase("readbinary"));
            else if (action.equalsIgnoreCase("delete"))
                delete();
            else
                throw new InvalidActionException(action);
        } catch (ZipException e) {
            // Both zip4j and I/O failures end as ZipFailedException with the archive path;
            // onTagEnd runs only after an action succeeds.
            throw new ZipFailedException(file, e);
        } catch (IOException e) {
            throw new ZipFailedException(file, e);
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    private static String prefix(String prefix) {
        // Example: docs\img becomes docs/img/; a blank prefix gives null, which zip treats as no
        // prefix.
        if (prefix == null || prefix.length() == 0)
            return null;
        prefix = prefix.replace('\\', '/');
        return prefix.endsWith("/") ? prefix : prefix + "/";
    }

    private ZipFile archive(String pw) throws ZipException {
        // charset sets how entry names are encoded and decoded.
        ZipFile zip = new ZipFile(file);
        if (charset != null)
            zip.setFileNameCharset(charset);
        // A password is applied only to an archive that exists and reports encryption; zip passes
        // null here because encryption on write comes from each parameter in add.
        if (pw != null && pw.length() > 0 && zip.getFile().exists() && zip.isEncrypted())
            zip.setPassword(pw);
        return zip;
    }

    private void zip() throws ZipException, IOException {
        File target = new File(file);
        // With overwrite an existing archive is deleted first, so the result holds only this run's
        // entries; otherwise entries are added to the existing archive.
        if (overwrite && target.exists() && !target.delete())
            throw new ZipFailedException(file, null);
        ZipFile zip = archive(null);
        for (ZipParam p : params) {
            String pre = p.getPrefix() == null ? "" : p.getPrefix();
            // Content needs entrypath, since no file supplies a name. Example: prefix docs/ and
            // entrypath a.txt make the entry docs/a.txt.
            if (p.getContent() != null) {
                if (p.getEntrypath() == null)
                    throw new MissingAttributeException("entrypath", "zip");
                add(zip, new ByteArrayInputStream(p.getContentBytes()), pre + p.getEntrypath(), p);
                continue;
            }
            if (p.getSource() == null)
                throw new MissingAttributeException("source", "zip");
            File src = VFSFileFactory.getFileObject(p.getSource());
            if (!src.exists())
                throw new InvalidSourceException(p.getSource());
            if (src.isFile()) {
                // A single file is stored under entrypath when one is given, otherwise under its
                // own name, after the prefix.
                String entry = p.getEntrypath() != null ? p.getEntrypath() : src.getName();
                try (InputStream in = VFSFileFactory.getInputStream(src)) {
                    add(zip, in, pre + entry, p);
                }
            } else {
                // root and dir start out equal, so entry paths are taken relative to the source
                // folder itself.
                addFolder(zip, src, src, pre, p);
            }
        }
    }

    private void addFolder(ZipFile zip, File root, File dir, String pre, ZipParam p) throws ZipException, IOException {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File c : children) {
            // The filter is applied to directories too; a rejected directory is skipped along with
            // its whole subtree.
            if (!p.getZipFilter().accept(c))
                continue;
            if (c.isDirectory()) {
                addFolder(zip, root, c, pre, p);
            } else {
                // Example: root /src and file /src/sub/a.txt give sub/a.txt with storepath and
                // a.txt without it; without storepath, same-named files from different folders
                // share one entry name, and add replaces the earlier with the later.
                String rel = root.toURI().relativize(c.toURI()).getPath();
                try (InputStream in = VFSFileFactory.getInputStream(c)) {
                    add(zip, in, pre + (storepath ? rel : c.getName()), p);
                }
            }
        }
    }

    private void add(ZipFile zip, InputStream in, String entry, ZipParam p) throws ZipException {
        // An entry with the same name is removed first, so adding replaces it; the exists check
        // skips the lookup for an archive not created yet.
        if (zip.getFile().exists() && zip.getFileHeader(entry) != null)
            zip.removeFile(entry);
        ZipParameters zp = new ZipParameters();
        zp.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        zp.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        zp.setFileNameInZip(entry);
        // Stream mode takes the entry name from setFileNameInZip instead of a file on disk.
        zp.setSourceExternalStream(true);
        String pw = p.getPassword();
        if (pw != null && pw.length() > 0) {
            zp.setEncryptFiles(true);
            // No algorithm means aes. standard picks ZIP standard encryption, and every other
            // value uses AES at 256 bits unless it is exactly aes-128.
            String alg = p.getEncryptionAlgorithm() == null ? "aes" : p.getEncryptionAlgorithm().toLowerCase();
            if (alg.equals("standard")) {
                zp.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            } else {
                zp.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                zp.setAesKeyStrength(alg.equals("aes-128") ? Zip4jConstants.AES_STRENGTH_128
                        : Zip4jConstants.AES_STRENGTH_256);
            }
            zp.setPassword(pw);
        }
        zip.addStream(in, zp);
    }

    /** The entries of the archive that some parameter's filter and entry path accept. */
    private List<FileHeader> entries(ZipFile zip) throws ZipException {
        // The reading actions need an existing archive; a missing one gives InvalidSourceException
        // with the archive path.
        if (!zip.getFile().exists())
            throw new InvalidSourceException(file);
        List<FileHeader> found = new ArrayList<FileHeader>();
        for (Object o : zip.getFileHeaders()) {
            FileHeader h = (FileHeader) o;
            // An entry is kept as soon as one parameter accepts it; the break keeps it from being
            // added again when several match.
            for (ZipParam p : params) {
                if (p.getZipFilter().accept(h)) {
                    found.add(h);
                    break;
                }
            }
        }
        return found;
    }

    private void unzip() throws ZipException {
        if (destination == null)
            throw new MissingAttributeException("destination", "unzip");
        // The password is taken from the first parameter only, which is the tag's own when no
        // cfzipparam is used.
        ZipFile zip = archive(params.get(0).getPassword());
        File dest = new File(destination);
        // destination must already be a directory; it is never created.
        if (!dest.isDirectory())
            throw new InvalidSourceException(destination);
        for (FileHeader h : entries(zip)) {
            // Directory entries are skipped, but the files under them are still extracted.
            if (h.isDirectory())
                continue;
            String entry = h.getFileName();
            String target = storepath ? entry : entry.substring(entry.lastIndexOf('/') + 1);
            File out = new File(dest, target);
            if (!out.toPath().toAbsolutePath().normalize().startsWith(dest.toPath().toAbsolutePath().normalize()))
                throw new ZipFailedException(file, null);
            // Files already present are skipped without notice unless overwrite is set.
            if (out.exists() && !overwrite)
                continue;
            // A null new name keeps the entry's path; with storepath off the flattened name is
            // passed instead.
            zip.extractFile(h, dest.getPath(), null, storepath ? null : target);
        }
    }

    private void list() throws ZipException {
        if (name == null)
            throw new MissingAttributeException("name", "list");
        // namesOnly comes from listinfo; the finished table is stored in the page context under
        // name.
        ZipEntryTable table = new ZipEntryTable(namesOnly);
        for (FileHeader h : entries(archive(null)))
            table.addEntry(h);
        pageContext.setAttribute(name, table);
    }

    private void read(boolean binary) throws ZipException, IOException {
        if (variable == null)
            throw new MissingAttributeException("variable", action);
        if (entrypath == null)
            throw new MissingAttributeException("entrypath", action);
        // read uses the tag's own password and entrypath and ignores any cfzipparam.
        ZipFile zip = archive(password);
        // Entry names use forward slashes, so backslashes in entrypath are converted before the
        // lookup; a missing entry gives InvalidSourceException naming the entrypath.
        FileHeader h = zip.getFileHeader(entrypath.replace('\\', '/'));
        if (h == null)
            throw new InvalidSourceException(entrypath);
        byte[] data;
        try (InputStream in = zip.getInputStream(h)) {
            data = in.readAllBytes();
        }
        // readbinary stores the raw bytes; read decodes them with the tag's charset, UTF-8 unless
        // set.
        pageContext.setAttribute(variable,
                binary ? (Object) data : new String(data, charset));
    }

    private void delete() throws ZipException {
        ZipFile zip = archive(null);
        // Every entry that some parameter accepts is removed; with no cfzipparam the tag's own
        // filter and entrypath choose them.
        for (FileHeader h : entries(zip))
            zip.removeFile(h.getFileName());
    }

    public void release() {
        // Each field goes back to its initializer's value, so a reused instance starts out like a
        // new one.
        action = "zip";
        file = source = destination = filter = entrypath = prefix = null;
        recurse = true;
        overwrite = false;
        storepath = true;
        name = variable = password = encryptionAlgorithm = null;
        charset = FileUtils.DEFAULT_CHARSET;
        namesOnly = false;
        params.clear();
        super.release();
    }

    /** A source (or archive) that doesn't exist. */
    public static class InvalidSourceException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * Also thrown for a destination that isn't a directory and for an entrypath the archive
         * doesn't contain.
         */
        public String source;

        public InvalidSourceException(String source) {
            this.source = source;
        }
    }

    public static class MissingAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String attribute;
        public String action;

        public MissingAttributeException(String attribute, String action) {
            this.attribute = attribute;
            this.action = action;
        }
    }

    public static class InvalidActionException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String action;

        public InvalidActionException(String action) {
            this.action = action;
        }
    }

    public static class ZipFailedException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * The archive path; cause is null when the old archive couldn't be deleted or an entry
         * would land outside destination.
         */
        public String file;

        public ZipFailedException(String file, Throwable cause) {
            super(cause);
            this.file = file;
        }
    }
}
