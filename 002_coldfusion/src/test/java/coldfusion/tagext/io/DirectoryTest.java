/*
 * Checks the directory tag's create, list, delete and rename actions, and the FileUtils and
 * FileStreamWrapper calls it relies on, inside a temporary directory. The list case also shows how
 * the filter, type and sort work together.
 */
package coldfusion.tagext.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.TagPages;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cfdirectory and the file and directory functions behind it. */
class DirectoryTest {
    @TempDir
    Path dir;

    /**
     * Each call makes a fresh tag bound to the shared page context. Extra attributes are set
     * before doStartTag, which performs the action.
     */
    private DirectoryTag tag(NeoPageContext pc, String action, Path directory) {
        DirectoryTag tag = new DirectoryTag();
        tag.setPageContext(pc);
        tag.setAction(action);
        tag.setDirectory(directory.toString());
        return tag;
    }

    @Test
    void directoryTag() throws Exception {
        NeoPageContext pc = TagPages.page(null);
        Path made = dir.resolve("made");
        tag(pc, "create", made).doStartTag();
        Files.writeString(made.resolve("b.txt"), "bb");
        Files.writeString(made.resolve("a.txt"), "a");
        Files.writeString(made.resolve("c.log"), "c");
        Files.createDirectory(made.resolve("sub"));

        // The "*.txt" filter and the file type drop c.log and the sub directory. "size desc" then
        // puts b.txt (2 bytes) before a.txt (1 byte). The query is stored under the name "files".
        DirectoryTag list = tag(pc, "list", made);
        list.setName("files");
        list.setFilter("*.txt");
        list.setSort("size desc");
        list.setType("file");
        list.doStartTag();
        QueryTable q = (QueryTable) pc.getAttribute("files");
        assertEquals(2, q.getRowCount());
        assertEquals("b.txt", q.getField(1, q.findColumn("name")));
        assertEquals("File", q.getField(1, q.findColumn("type")));

        // Deleting a directory that has entries fails unless recurse is set, as the later delete
        // of "moved" shows.
        assertThrows(FileUtils.DirectoryNotEmptyException.class, () -> tag(pc, "delete", made).doStartTag());
        // Rename moves the whole directory, contents included, to newdirectory.
        DirectoryTag rename = tag(pc, "rename", made);
        rename.setNewdirectory(dir.resolve("moved").toString());
        rename.doStartTag();
        DirectoryTag delete = tag(pc, "delete", dir.resolve("moved"));
        delete.setRecurse(true);
        delete.doStartTag();
        assertFalse(dir.resolve("moved").toFile().exists());
        // Type is checked when it is set, not when the tag runs.
        assertThrows(DirectoryTag.InvalidTypeAttributeException.class, () -> list.setType("links"));
    }

    @Test
    void fileFunctions() throws Exception {
        String root = dir.toString();
        FileUtils.writeFile(root + "/one.txt", "line1\r\nline2\n", null);
        FileUtils.appendFile(root + "/one.txt", "line3", true, "UTF-8");
        // readLine splits on both "\r\n" and "\n", so the written text and the appended text read
        // back as three lines. After the last line isEndOfFile is true.
        FileStreamWrapper f = new FileStreamWrapper(root + "/one.txt", "read", null, false);
        assertEquals("line1", f.readLine());
        assertEquals("line2", f.readLine());
        assertEquals("line3", f.readLine());
        assertTrue(f.isEndOfFile());
        f.close();
        // Reading after close throws FileClosedException.
        assertThrows(FileStreamWrapper.FileClosedException.class, f::readLine);

        // createDirectory makes missing parents too, so "d" is created along with "e".
        FileUtils.createDirectory(root + "/d/e");
        FileUtils.copy(root + "/one.txt", root + "/d/e");
        // The destination comes before the source: d is copied recursively into copy, keeping only
        // .txt files, which gives copy/e/one.txt.
        FileUtils.copyDirectory(true, "*.txt", root + "/copy", root + "/d");
        // The "*.TXT" filter matches .txt names without regard to case. "directory desc" orders by
        // parent path, descending: d/e, then copy/e, then the root itself, whose path is a prefix
        // of the others.
        Array paths = (Array) FileUtils.listFiles(root, true, "path", "*.TXT", "directory desc", "file");
        assertEquals(Arrays.asList(new File(root, "d/e/one.txt").getPath(), new File(root, "copy/e/one.txt").getPath(),
                new File(root, "one.txt").getPath()), paths);
        // A blank path is rejected, and creating a directory that already exists throws.
        assertThrows(FileUtils.InvalidFilePathException.class, () -> FileUtils.verifyFile(" "));
        assertThrows(FileUtils.DirectoryExistsException.class, () -> FileUtils.createDirectory(root + "/d"));
    }
}
