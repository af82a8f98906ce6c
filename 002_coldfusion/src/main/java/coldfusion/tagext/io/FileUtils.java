/*
 * Performs file, directory, serialized-object and upload work on full paths, and turns each
 * failure into one of the nested ApplicationException types carrying the offending path or value.
 * Most methods get their File through VFSFileFactory, which serves disk and virtual paths alike
 * and opens their streams, so the same copy, read and write code covers both; setFileAttributes,
 * setUnixModes, setLastModified, loadInstance and upload use java.io.File directly. Directory
 * listings run through collect, filterPattern and sort in that order. Uploads run through save,
 * and checkAccept must pass before anything is written.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.vfs.VFSFileFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.servlet.jsp.PageContext;

import org.apache.tika.Tika;

/**
 * The file and directory work behind the CFML file functions (FileCopy, FileRead, DirectoryList,
 * FileUpload…) and the cfdirectory tag. Paths reach it already resolved to full paths; a path of a
 * virtual file system (ram://, s3://…) goes through VFSFileFactory.
 */
public class FileUtils {
    /**
     * Used wherever a charset argument is null or empty, and as ZipTag's initial charset.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    /** Rejects a missing or empty path before the caller resolves it. */
    public static void verifyFile(String path) {
        // trim makes a path of only spaces count as empty; the exception keeps the raw argument,
        // null included.
        if (path == null || path.trim().length() == 0)
            throw new InvalidFilePathException(path);
    }

    private static File file(String path) {
        return VFSFileFactory.getFileObject(path);
    }

    // ---------------------------------------------------------------- files

    /** Copies a file; a destination that is a directory receives the file under its own name. */
    public static void copy(String source, String destination) {
        File src = file(source);
        File dest = file(destination);
        // Only a regular file may be copied: a missing source and a directory both raise
        // FileNotFoundException.
        if (!src.isFile())
            throw new FileNotFoundException(source);
        // Example: copying /a/x.txt to the existing directory /b writes /b/x.txt; any other
        // destination is taken as the target file's own path.
        if (dest.isDirectory())
            dest = new File(dest, src.getName());
        // Both streams come from VFSFileFactory, so either end may be disk or virtual;
        // try-with-resources closes both even when transferTo fails, and the I/O error is wrapped
        // with the source path.
        try (InputStream in = VFSFileFactory.getInputStream(src);
             OutputStream out = VFSFileFactory.getOutputStream(dest)) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new FileOperationException(source, e);
        }
    }

    /**
     * Disk-only copy through NIO that replaces an existing destination; unlike copy it passes
     * IOException on, builds the destination with new File rather than VFSFileFactory and doesn't
     * expand a directory destination.
     */
    public static void copyFile(File source, String destination) throws IOException {
        Files.copy(source.toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void move(String source, String destination) {
        File src = file(source);
        File dest = file(destination);
        // Unlike copy, any existing entry passes this check, directories included.
        if (!src.exists())
            throw new FileNotFoundException(source);
        // Same directory-destination rule as copy: the source's name is appended.
        if (dest.isDirectory())
            dest = new File(dest, src.getName());
        // When renameTo fails the move falls back to copy and then delete; copy accepts only
        // regular files, and delete runs only after copy has returned, so a failed copy leaves the
        // source in place.
        if (!src.renameTo(dest)) {
            copy(source, dest.getPath());
            delete(source);
        }
    }

    public static void delete(String path) {
        File f = file(path);
        // Only regular files: a directory or a missing path gives FileNotFoundException, while a
        // false return from delete gives FileOperationException without a cause.
        if (!f.isFile())
            throw new FileNotFoundException(path);
        if (!f.delete())
            throw new FileOperationException(path, null);
    }

    public static byte[] readBinaryFile(String path) {
        // The whole file is read into one array in memory.
        try (InputStream in = VFSFileFactory.getInputStream(path)) {
            return in.readAllBytes();
        } catch (java.io.FileNotFoundException e) {
            throw new FileNotFoundException(path);
        } catch (IOException e) {
            throw new FileOperationException(path, e);
        }
    }

    /** The file as text in the given charset (the default charset when null). */
    public static String readFile(String path, String charset) {
        // The bytes are decoded all at once; an unknown charset name makes Charset.forName throw
        // its unchecked exception before any decoding.
        return new String(readBinaryFile(path), Charset.forName(charset == null || charset.length() == 0
                ? DEFAULT_CHARSET : charset));
    }

    /** Writes text (in charset) or bytes, replacing the file. */
    public static void writeFile(String path, Object content, String charset) {
        write(path, content, charset, false);
    }

    /** Writes text or bytes at the end of the file (append true) or in its place. */
    public static void appendFile(String path, Object content, boolean append, String charset) throws IOException {
        // With append false this replaces the file exactly like writeFile.
        write(path, content, charset, append);
    }

    private static void write(String path, Object content, String charset, boolean append) {
        // byte[] content is written unchanged and charset is ignored; anything else is made a
        // string by Cast._String and encoded in charset, UTF-8 when that is null or empty.
        byte[] data = content instanceof byte[] ? (byte[]) content
                : Cast._String(content).getBytes(Charset.forName(charset == null || charset.length() == 0
                        ? DEFAULT_CHARSET : charset));
        File f = file(path);
        // The parent folder must already exist, because write never creates folders; a missing one
        // gives InvalidDirectoryException with the parent's path, and a bare name with no parent
        // skips the check.
        if (f.getParentFile() != null && !f.getParentFile().exists())
            throw new InvalidDirectoryException(f.getParent());
        try {
            // FileOutputStream can't append to a virtual file, so its old bytes are read and
            // joined with the new ones and the result is written as a replace. Example: 3 old
            // bytes plus 2 new ones make a 5-byte array with the new bytes copied in from index 3.
            if (append && VFSFileFactory.checkIfVFile(path)) {
                byte[] old = f.exists() ? readBinaryFile(path) : new byte[0];
                byte[] all = Arrays.copyOf(old, old.length + data.length);
                System.arraycopy(data, 0, all, old.length, data.length);
                data = all;
                append = false;
            }
            // Only disk files reach the appending FileOutputStream; virtual files and every
            // replace go through VFSFileFactory.
            if (append) {
                try (OutputStream out = new java.io.FileOutputStream(f, true)) {
                    out.write(data);
                }
            } else {
                try (OutputStream out = VFSFileFactory.getOutputStream(f)) {
                    out.write(data);
                }
            }
        } catch (IOException e) {
            throw new FileOperationException(path, e);
        }
    }

    /** The MIME type; strict looks into the content, otherwise the name alone decides. */
    public static String getMimeType(String path, boolean strict) throws Exception {
        File f = file(path);
        String type = null;
        // strict sniffs the first bytes of the content; URLConnection returns null for a stream
        // without mark support, hence the BufferedInputStream. Directories and missing paths skip
        // this step.
        if (strict && f.isFile()) {
            try (InputStream in = new java.io.BufferedInputStream(VFSFileFactory.getInputStream(f))) {
                type = URLConnection.guessContentTypeFromStream(in);
            }
        }
        // Fallback order: content (strict only), then the name's extension, then the platform's
        // probeContentType, then application/octet-stream. Example: with strict false a .pdf path
        // never opens a stream and takes whatever type the name table gives it.
        if (type == null)
            type = URLConnection.guessContentTypeFromName(f.getName());
        // probeContentType is never asked about a directory, so a directory whose name gives no
        // type ends as application/octet-stream.
        if (type == null && !f.isDirectory())
            type = Files.probeContentType(f.toPath());
        return type == null ? "application/octet-stream" : type;
    }

    /** attributes: a comma list of readOnly, hidden, normal (normal clears read-only). */
    public static void setFileAttributes(String path, String attributes) {
        // Each comma item is trimmed and compared without case. readonly clears write permission
        // and normal restores it; hidden, system, archive and empty items are accepted with no
        // effect; anything else throws InvalidAttributeException naming the item. Items apply in
        // order, so readonly,normal ends writable, and the boolean results of setWritable are
        // ignored.
        File f = new File(path);
        for (String a : attributes.split(",")) {
            a = a.trim();
            if (a.equalsIgnoreCase("readonly"))
                f.setWritable(false);
            else if (a.equalsIgnoreCase("normal"))
                f.setWritable(true);
            else if (a.equalsIgnoreCase("hidden") || a.equalsIgnoreCase("system") || a.equalsIgnoreCase("archive")
                    || a.length() == 0)
                continue;
            else
                throw new InvalidAttributeException(a);
        }
    }

    /**
     * Turns the IOException of setUnixModes into FileOperationException with the path, so this
     * method declares no checked exception.
     */
    public static void setUnixAccessMode(String path, int mode) {
        try {
            setUnixModes(path, mode);
        } catch (IOException e) {
            throw new FileOperationException(path, e);
        }
    }

    /** mode as a Unix mode written in octal digits, e.g. 644; ignored where the disk has none. */
    public static void setUnixModes(String path, int mode) throws IOException {
        // The decimal int's digits are read again as octal: 644 becomes the string 644 and then
        // 420, binary 110100100. A digit 8 or 9 makes parseInt throw NumberFormatException.
        int bits = Integer.parseInt(String.valueOf(mode), 8);
        Set<PosixFilePermission> perms = new HashSet<>();
        // order[i] is the permission for bit i, lowest bit first, so for 420 the bits 2, 5, 7 and
        // 8 give others read, group read, owner write and owner read.
        PosixFilePermission[] order = { PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
                PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE,
                PosixFilePermission.GROUP_READ, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_READ };
        for (int i = 0; i < order.length; i++)
            if ((bits & (1 << i)) != 0)
                perms.add(order[i]);
        // The set replaces all POSIX permissions of the path at once, so bits that are off are
        // taken away.
        try {
            Files.setPosixFilePermissions(new File(path).toPath(), perms);
        } catch (UnsupportedOperationException e) {
            // no Unix modes on this file system
        }
    }

    public static void setLastModified(String path, Date date) {
        // setLastModified reports failure by returning false, which becomes FileOperationException
        // without a cause; a null date fails on getTime.
        if (!new File(path).setLastModified(date.getTime()))
            throw new FileOperationException(path, null);
    }

    /** Name, path, parent, size, type, lastModified, canRead, canWrite, isHidden of a file. */
    public static Map getFileMetadata(String path) {
        // Directories pass this check too and are reported with type directory.
        File f = file(path);
        if (!f.exists())
            throw new FileNotFoundException(path);
        Struct info = new Struct();
        info.put("name", f.getName());
        info.put("path", f.getAbsolutePath());
        // getParent is null for a path with no parent part, and that is stored as an empty string.
        info.put("parent", f.getParent() == null ? "" : f.getParent());
        // Numbers are stored as Double, the numeric form used throughout this class.
        info.put("size", Double.valueOf(f.length()));
        info.put("type", f.isDirectory() ? "directory" : "file");
        // OleDateTime is built from the millisecond timestamp that lastModified returns.
        info.put("lastmodified", new OleDateTime(f.lastModified()));
        info.put("canRead", Boolean.valueOf(f.canRead()));
        info.put("canWrite", Boolean.valueOf(f.canWrite()));
        info.put("isHidden", Boolean.valueOf(f.isHidden()));
        return info;
    }

    // ---------------------------------------------------------------- directories

    public static void createDirectory(String path) {
        // An existing path, file or directory, is an error here; mkdirs also creates missing
        // parent folders, and its false return becomes FileOperationException.
        File dir = file(path);
        if (dir.exists())
            throw new DirectoryExistsException(path);
        if (!dir.mkdirs())
            throw new FileOperationException(path, null);
    }

    /** Makes the destination directory of a copy if it isn't there yet. */
    public static void createDestination(String path) {
        // Unlike createDirectory, an existing path is accepted, even an existing file; only a
        // failed mkdirs is an error.
        File dir = file(path);
        if (!dir.exists() && !dir.mkdirs())
            throw new FileOperationException(path, null);
    }

    public static void deleteDirectory(String path, boolean recurse) {
        File dir = file(path);
        if (!dir.isDirectory())
            throw new InvalidDirectoryException(path);
        // listFiles returns null on an I/O error, and null counts here as empty, so it passes even
        // without recurse.
        File[] children = dir.listFiles();
        if (children != null && children.length > 0 && !recurse)
            throw new DirectoryNotEmptyException(path);
        // Reached for an empty directory or with recurse; deleteTree removes the directory itself
        // as well.
        deleteTree(dir);
    }

    private static void deleteTree(File f) {
        // Depth first: children are deleted before their parent because File.delete refuses a
        // non-empty directory. The first failed delete stops the walk with FileOperationException,
        // and whatever was already removed stays removed.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        if (!f.delete())
            throw new FileOperationException(f.getPath(), null);
    }

    public static void renameDirectory(String path, String newPath) {
        File dir = file(path);
        if (!dir.isDirectory())
            throw new InvalidDirectoryException(path);
        // The new path must not exist at all, whether as file or directory; a false return from
        // renameTo gives FileOperationException.
        File target = file(newPath);
        if (target.exists())
            throw new DirectoryExistsException(newPath);
        if (!dir.renameTo(target))
            throw new FileOperationException(path, null);
    }

    /** Copies the files of source (matching filter) into destination; recurse copies subfolders. */
    public static void copyDirectory(boolean recurse, Object filter, String destination, String source) {
        File src = file(source);
        if (!src.isDirectory())
            throw new InvalidDirectoryException(source);
        // Argument order is recurse, filter, destination, source. The filter tests file names
        // only; subdirectories are entered whatever their names.
        Pattern p = filterPattern(filter);
        File[] children = src.listFiles();
        // A null listing copies nothing and raises no error.
        if (children == null)
            return;
        for (File c : children) {
            // the child's path below the source (an s3:// child's name is its whole key)
            File target = VFSFileFactory.getFileObject(file(destination), c.getPath().substring(src.getPath().length()).replaceFirst("^/", ""));
            if (c.isDirectory()) {
                if (recurse) {
                    // Subfolders are created only under recurse; without it, directories are
                    // skipped entirely rather than created empty.
                    target.mkdirs();
                    copyDirectory(true, filter, target.getPath(), c.getPath());
                }
            } else if (p == null || p.matcher(c.getName()).matches()) {
                // Each file goes through copy, so every single file may move between disk and
                // virtual storage.
                copy(c.getPath(), target.getPath());
            }
        }
    }

    /** The entries of a directory as File objects, filtered by name pattern and sorted (cfdirectory). */
    public static File[] listFiles(String path, boolean recurse, String filter, String sort) {
        // cfdirectory's form: always type all, with raw File objects returned instead of an array
        // or query.
        File dir = file(path);
        if (!dir.isDirectory())
            throw new InvalidDirectoryException(path);
        List<File> found = new ArrayList<>();
        collect(dir, recurse, filterPattern(filter), "all", found);
        sort(found, sort);
        return found.toArray(new File[found.size()]);
    }

    public static Object listFiles(String path, boolean recurse, String resultType, Object filter, String sort) {
        // Delegates with type all.
        return listFiles(path, recurse, resultType, filter, sort, "all");
    }

    /**
     * DirectoryList: resultType "path" or "name" gives an array, "query" a query of name,
     * directory, size, type, dateLastModified, attributes, mode; type is file, dir or all.
     */
    public static Object listFiles(String path, boolean recurse, String resultType, Object filter, String sort,
            String type) {
        File dir = file(path);
        if (!dir.isDirectory())
            throw new InvalidDirectoryException(path);
        List<File> found = new ArrayList<>();
        // type is lowercased: dir keeps directories, all keeps everything, and any other value,
        // file included, keeps regular files only. A null filter keeps every name, and a null sort
        // keeps the listing order.
        collect(dir, recurse, filterPattern(filter), type == null ? "all" : type.toLowerCase(), found);
        sort(found, sort);
        // A null resultType counts as path; name gives each entry's bare name and path its
        // absolute path.
        if (resultType == null || resultType.equalsIgnoreCase("path") || resultType.equalsIgnoreCase("name")) {
            boolean names = resultType != null && resultType.equalsIgnoreCase("name");
            Array a = new Array(1);
            for (File f : found)
                a.add(names ? f.getName() : f.getAbsolutePath());
            return a;
        }
        // Any resultType other than path, name or query is rejected, but only after the listing
        // and the sort have run.
        if (!resultType.equalsIgnoreCase("query"))
            throw new InvalidAttributeException(resultType);
        String[] cols = { "name", "directory", "size", "type", "dateLastModified", "attributes", "mode" };
        // QueryTable rows and columns are 1-based, hence i + 1 and c + 1; the table is sized to
        // the number of matches first.
        QueryTable q = new QueryTable(found.size(), cols);
        for (int i = 0; i < found.size(); i++) {
            File f = found.get(i);
            // Values follow cols by position: directories report size 0 and type Dir, attributes
            // is R for an entry that can't be written and empty otherwise, and mode is always
            // empty.
            Object[] row = { f.getName(), f.getParent(), Double.valueOf(f.isDirectory() ? 0 : f.length()),
                    f.isDirectory() ? "Dir" : "File", new OleDateTime(f.lastModified()),
                    f.canWrite() ? "" : "R", "" };
            for (int c = 0; c < row.length; c++)
                q.setField(i + 1, c + 1, row[c]);
        }
        return q;
    }

    private static void collect(File dir, boolean recurse, Pattern filter, String type, List<File> found) {
        // Unlike copyDirectory and deleteDirectory, an unreadable directory is an error here, at
        // any depth of the recursion.
        File[] children = dir.listFiles();
        if (children == null)
            throw new CannotReadDirectoryException(dir.getPath());
        for (File c : children) {
            // Filter and type decide only what is added; recursion still walks every subdirectory,
            // so with recurse and type file a matching file inside a non-matching folder is still
            // found.
            boolean wanted = type.equals("all") || (type.equals("dir") ? c.isDirectory() : c.isFile());
            if (wanted && (filter == null || filter.matcher(c.getName()).matches()))
                found.add(c);
            if (recurse && c.isDirectory())
                collect(c, true, filter, type, found);
        }
    }

    /** "*.txt|*.cfm": wildcards * and ?, alternatives split by "|", matched without case. */
    static Pattern filterPattern(Object filter) {
        // A null, empty or blank filter gives null, which every caller treats as matching all
        // names.
        if (filter == null || filter.toString().trim().length() == 0)
            return null;
        StringBuilder re = new StringBuilder();
        // Example: *.txt|*.cfm becomes two alternatives, each .* followed by the quoted characters
        // of .txt or .cfm, so only * and ? act as wildcards and a dot matches only a dot.
        for (String alt : filter.toString().split("\\|")) {
            if (re.length() > 0)
                re.append('|');
            for (char ch : alt.trim().toCharArray()) {
                if (ch == '*')
                    re.append(".*");
                else if (ch == '?')
                    re.append('.');
                else
                    re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        // Callers use matches(), so the pattern must cover the whole name: a.txt.bak doesn't match
        // *.txt, while CASE_INSENSITIVE lets README.TXT match it.
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
    }

    /** sort: comma list of "column [asc|desc]" over name, size, directory, type, datelastmodified. */
    private static void sort(List<File> files, String sort) {
        // No sort string leaves the collected order untouched.
        if (sort == null || sort.trim().length() == 0)
            return;
        Comparator<File> all = null;
        for (String part : sort.split(",")) {
            // Each part is a column word optionally followed by a direction; the column is
            // lowercased before it is compared.
            String[] words = part.trim().split("\\s+");
            String col = words[0].toLowerCase();
            Comparator<File> c;
            if (col.equals("size"))
                c = Comparator.comparingLong(File::length);
            else if (col.equals("datelastmodified"))
                c = Comparator.comparingLong(File::lastModified);
            else if (col.equals("directory"))
                c = Comparator.comparing(f -> String.valueOf(f.getParent()), String.CASE_INSENSITIVE_ORDER);
            else if (col.equals("type"))
                c = Comparator.comparing(f -> f.isDirectory() ? "Dir" : "File");
            else if (col.equals("name"))
                c = Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
            else
                throw new InvalidAttributeException(part);
            // Only desc reverses the order; any other second word, asc included, keeps it
            // ascending, and an unknown column throws InvalidAttributeException with the part as
            // given.
            if (words.length > 1 && words[1].equalsIgnoreCase("desc"))
                c = c.reversed();
            // Later parts only break ties left by earlier ones. Example: size desc,name puts the
            // largest first and orders equal sizes by name ignoring case, and type ascending lists
            // Dir before File.
            all = all == null ? c : all.thenComparing(c);
        }
        files.sort(all);
    }

    // ---------------------------------------------------------------- objects

    /** Serializes the object; with a path the bytes are also written there. */
    public static byte[] writeObjectToFile(String path, Object instance) {
        // The object is serialized in memory first, so nothing is written when writeObject fails,
        // for example on a NotSerializableException; the error carries the path, which may be
        // null.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(instance);
        } catch (IOException e) {
            throw new FileOperationException(path, e);
        }
        byte[] data = bytes.toByteArray();
        // writeFile with a byte[] ignores the null charset and replaces any existing file.
        if (path != null)
            writeFile(path, data, null);
        return data;
    }

    /** The object from its serialized bytes, or from the file a path names. */
    public static Object loadInstance(Object object, PageContext pageContext) throws IOException {
        byte[] data;
        // A byte[] is taken as the serialized data itself; anything else is cast to a path string
        // and must not be blank.
        if (object instanceof byte[])
            data = (byte[]) object;
        else {
            String path = Cast._String(object);
            verifyFile(path);
            File f = new File(path);
            // A relative path is resolved against the web application root through getRealPath;
            // without a PageContext or servlet context it is read as given.
            if (!f.isAbsolute() && pageContext != null && pageContext.getServletContext() != null)
                path = pageContext.getServletContext().getRealPath(path);
            data = readBinaryFile(path);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            // Classes are looked up through the current thread's context class loader without
            // running their initializers, so types that only the application's loader knows can
            // still be read back.
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
            }
        }) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new FileOperationException(String.valueOf(object), e);
        }
    }

    // ---------------------------------------------------------------- uploads

    /** Saves the uploaded file of the form field (the first file field when null) to destination. */
    public static Struct upload(String destination, String fileField, String accept, String nameConflict,
            PageContext pageContext, boolean strict) throws IOException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        Part part = null;
        try {
            // getParts parses the multipart body; the servlet API throws ServletException when the
            // request isn't multipart/form-data, and that becomes FileUploadException.
            for (Part p : request.getParts()) {
                // Parts with no submitted file name are plain form fields and are skipped; field
                // names match without case, and the first match wins.
                if (p.getSubmittedFileName() != null && (fileField == null || p.getName().equalsIgnoreCase(fileField))) {
                    part = p;
                    break;
                }
            }
        } catch (javax.servlet.ServletException e) {
            throw new FileUploadException(String.valueOf(fileField), e);
        }
        // No matching file part gives FileUploadException with no cause; a null field name shows
        // up as the text null.
        if (part == null)
            throw new FileUploadException(String.valueOf(fileField), null);
        return save(part, destination, accept, nameConflict, strict);
    }

    /** Saves every uploaded file; with continueOnError the failures are skipped (and listed in errors' place). */
    public static Array uploadAll(String destination, String accept, String nameConflict, PageContext pageContext,
            boolean strict, boolean continueOnError, String errors) {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        Array result = new Array(1);
        Array failed = new Array(1);
        Collection<Part> parts;
        try {
            parts = request.getParts();
        } catch (Exception e) {
            // Any failure of getParts, a request that isn't multipart included, ends the whole
            // call whatever continueOnError says.
            throw new FileUploadException("", e);
        }
        for (Part p : parts) {
            if (p.getSubmittedFileName() == null)
                continue;
            try {
                result.add(save(p, destination, accept, nameConflict, strict));
            } catch (RuntimeException | IOException e) {
                // Without continueOnError the first failure ends the loop: runtime errors such as
                // FileExistsException pass on unchanged, and IOException is wrapped with the
                // part's name. Files saved before the failure stay on disk.
                if (!continueOnError)
                    throw e instanceof RuntimeException ? (RuntimeException) e : new FileUploadException(p.getName(), e);
                // With continueOnError each failure adds a struct of clientFile and message, and
                // the loop goes on with the next part.
                Struct err = new Struct();
                err.put("clientFile", p.getSubmittedFileName());
                err.put("message", String.valueOf(e.getMessage()));
                failed.add(err);
            }
        }
        // The failures array goes into the page attribute named by errors even when it is empty;
        // without such a name the failures are dropped.
        if (errors != null && errors.length() > 0 && pageContext != null)
            pageContext.setAttribute(errors, failed);
        return result;
    }

    private static Struct save(Part part, String destination, String accept, String nameConflict, boolean strict)
            throws IOException {
        // Only the last name part of the client's file name is kept, as java.io.File splits it, so
        // a submitted dir/x.png is saved as x.png.
        String clientFile = new File(part.getSubmittedFileName()).getName();
        String contentType = part.getContentType() == null ? "application/octet-stream" : part.getContentType();
        // Tika detection runs only when strict is set and an accept list is given; it reads the
        // part's stream and replaces the type the browser sent, and the write later opens a fresh
        // stream.
        if (strict && accept != null && accept.trim().length() > 0) {
            try (InputStream in = part.getInputStream()) {
                contentType = new Tika().detect(in, clientFile);
            }
        }
        checkAccept(clientFile, contentType, accept);
        File dir = new File(destination);
        String serverName = clientFile;
        // A destination that isn't an existing directory is taken as the full target file path.
        // Example: /up/photo.png, not a directory, gives folder /up and server name photo.png
        // whatever the client called the file.
        if (!dir.isDirectory()) {
            dir = dir.getParentFile();
            serverName = new File(destination).getName();
        }
        // The folder, given or derived, must already exist; nothing is created.
        if (dir == null || !dir.isDirectory())
            throw new InvalidDirectoryException(destination);
        File target = new File(dir, serverName);
        // nameConflict defaults to error and is consulted only when the target already exists.
        String conflict = nameConflict == null ? "error" : nameConflict.toLowerCase();
        boolean existed = target.exists(), saved = true, overwritten = false, renamed = false;
        // attemptedServerFile keeps the name as it was before any makeunique renaming.
        String attempted = target.getName();
        if (existed) {
            if (conflict.equals("error"))
                throw new FileExistsException(target.getPath());
            else if (conflict.equals("skip"))
                saved = false;
            else if (conflict.equals("overwrite"))
                overwritten = true;
            else if (conflict.equals("makeunique")) {
                // makeunique counts up from 1 on the base name until a name is free. Example: with
                // report.txt and report1.txt taken the file is saved as report2.txt; a name with
                // no dot gets no extension.
                String base = baseName(serverName), ext = extension(serverName);
                for (int i = 1; target.exists(); i++)
                    target = new File(dir, base + i + (ext.length() > 0 ? "." + ext : ""));
                renamed = true;
            } else
                throw new InvalidAttributeException(nameConflict);
        }
        // skip writes nothing, yet the struct is still returned, with fileWasSaved false and the
        // times of the file already there.
        if (saved) {
            try (InputStream in = part.getInputStream()) {
                // REPLACE_EXISTING is what lets overwrite work; in every other case the target
                // doesn't exist by this point.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Struct s = new Struct();
        // The content type is split at its first slash. Example: image/png gives contentType image
        // and contentSubType png, while a type with no slash is kept whole with an empty subtype.
        int slash = contentType.indexOf('/');
        s.put("clientDirectory", "");
        s.put("clientFile", clientFile);
        s.put("clientFileName", baseName(clientFile));
        s.put("clientFileExt", extension(clientFile));
        s.put("contentType", slash < 0 ? contentType : contentType.substring(0, slash));
        s.put("contentSubType", slash < 0 ? "" : contentType.substring(slash + 1));
        s.put("serverDirectory", dir.getAbsolutePath());
        s.put("serverFile", target.getName());
        s.put("serverFileName", baseName(target.getName()));
        s.put("serverFileExt", extension(target.getName()));
        s.put("attemptedServerFile", attempted);
        s.put("fileExisted", Boolean.valueOf(existed));
        s.put("fileWasSaved", Boolean.valueOf(saved));
        s.put("fileWasOverwritten", Boolean.valueOf(overwritten));
        s.put("fileWasRenamed", Boolean.valueOf(renamed));
        s.put("fileWasAppended", Boolean.FALSE);
        // fileSize is the size the request reports for the part, as a Double.
        s.put("fileSize", Double.valueOf(part.getSize()));
        // Both times are read from the saved file's lastModified.
        s.put("timeCreated", new OleDateTime(target.lastModified()));
        s.put("timeLastModified", new OleDateTime(target.lastModified()));
        return s;
    }

    /** accept: comma list of MIME types ("image/*") and extensions (".png"); empty accepts all. */
    private static void checkAccept(String fileName, String contentType, String accept) {
        // A blank accept lets every file through.
        if (accept == null || accept.trim().length() == 0)
            return;
        for (String a : accept.split(",")) {
            a = a.trim().toLowerCase();
            if (a.startsWith(".") ? fileName.toLowerCase().endsWith(a)
                    : a.endsWith("/*") ? contentType.toLowerCase().startsWith(a.substring(0, a.length() - 1))
                    : contentType.equalsIgnoreCase(a))
                return;
        }
        // Reached only when no item matched.
        throw new FileTypeNotAcceptedException(fileName, contentType);
    }

    private static String baseName(String name) {
        // Both helpers split at the last dot: archive.tar.gz gives archive.tar and gz, a name
        // without a dot gives itself and an empty extension, and .htaccess gives an empty base
        // name.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    // ---------------------------------------------------------------- errors

    public static class InvalidFilePathException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * The argument exactly as given, possibly null or blank.
         */
        public String path;

        public InvalidFilePathException(String path) {
            this.path = path;
        }
    }

    public static class FileNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * The path as the caller passed it to the method.
         */
        public String path;

        public FileNotFoundException(String path) {
            this.path = path;
        }
    }

    public static class FileExistsException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String path;

        public FileExistsException(String path) {
            this.path = path;
        }
    }

    public static class FileOperationException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * The path being worked on; from loadInstance it is the argument's text, and from
         * writeObjectToFile it may be null.
         */
        public String path;

        /**
         * cause is null where a java.io.File method reported failure by returning false instead of
         * throwing.
         */
        public FileOperationException(String path, Throwable cause) {
            super(cause);
            this.path = path;
        }
    }

    public static class InvalidDirectoryException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * From write this is the missing parent folder, not the file itself.
         */
        public String path;

        public InvalidDirectoryException(String path) {
            this.path = path;
        }
    }

    public static class CannotReadDirectoryException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String path;

        public CannotReadDirectoryException(String path) {
            this.path = path;
        }
    }

    public static class DirectoryExistsException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String path;

        public DirectoryExistsException(String path) {
            this.path = path;
        }
    }

    public static class DirectoryNotEmptyException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String path;

        public DirectoryNotEmptyException(String path) {
            this.path = path;
        }
    }

    public static class InvalidAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * The rejected item: a file attribute name, a resultType, a sort part or a nameConflict
         * value.
         */
        public String value;

        public InvalidAttributeException(String value) {
            this.value = value;
        }
    }

    public static class FileUploadException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * The requested field name, the text null when any field was asked for, empty when
         * getParts itself failed, or the part's name in uploadAll.
         */
        public String field;

        public FileUploadException(String field, Throwable cause) {
            super(cause);
            this.field = field;
        }
    }

    public static class FileTypeNotAcceptedException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * The client's file name and the type it was checked as, which under strict is Tika's
         * detection.
         */
        public String file;
        public String contentType;

        public FileTypeNotAcceptedException(String file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }
    }
}
