/*
 * Checks the zip tag's zip, list, read and unzip actions with zipparam children. Each tag is
 * driven by hand in page order: the parent's doStartTag, each child's doStartTag with the parent
 * set, then the parent's doEndTag. The children add entries to the parent's archive. The test also
 * checks parent validation and charset checking on the params.
 */
package coldfusion.tagext.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cfzip with cfzipparam children, driven the way a page drives them. */
class ZipTagTest {
    @TempDir
    Path dir;

    private NeoPageContext page() throws Exception {
        return coldfusion.tagext.TagPages.page(null);
    }

    /**
     * Returns a tag bound to the page with its action and archive file set.
     */
    private ZipTag zip(NeoPageContext pc, String action, String file) {
        ZipTag tag = new ZipTag();
        tag.setPageContext(pc);
        tag.setAction(action);
        tag.setFile(file);
        return tag;
    }

    @Test
    void zipListReadUnzip() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/sub"));
        Files.writeString(dir.resolve("src/a.txt"), "alpha");
        Files.writeString(dir.resolve("src/b.log"), "beta");
        Files.writeString(src.resolve("c.txt"), "gamma");
        String archive = dir.resolve("out.zip").toString();
        NeoPageContext pc = page();

        ZipTag zip = zip(pc, "zip", archive);
        zip.setSource(dir.resolve("src").toString());
        // The zip tag starts here. Its children below add their entries before doEndTag.
        zip.doStartTag();
        // The "*.txt" filter over the parent's source adds a.txt and sub/c.txt under the "docs"
        // prefix, keeping the subfolder.
        ZipParamTag txt = new ZipParamTag();
        txt.setPageContext(pc);
        txt.setParent(zip);
        txt.setFilter("*.txt");
        txt.setPrefix("docs");
        txt.doStartTag();
        // Adds b.log from the parent's source under a different entry path, so it is stored as a
        // .txt entry even though the filter above left it out.
        ZipParamTag renamed = new ZipParamTag();
        renamed.setPageContext(pc);
        renamed.setParent(zip);
        renamed.setSource("b.log");
        renamed.setEntrypath("logs/b.txt");
        renamed.doStartTag();
        // Adds an entry from a literal string, not from a file.
        ZipParamTag content = new ZipParamTag();
        content.setPageContext(pc);
        content.setParent(zip);
        content.setContent("made here");
        content.setEntrypath("note.txt");
        content.doStartTag();
        // doEndTag writes the archive with everything the children added.
        zip.doEndTag();

        ZipTag list = zip(pc, "list", archive);
        list.setName("entries");
        list.doStartTag();
        list.doEndTag();
        QueryTable q = (QueryTable) pc.getAttribute("entries");
        Set<Object> names = new HashSet<>();
        for (int row = 1; row <= q.getRowCount(); row++)
            names.add(q.getField(row, 1));
        // A set is used because the order of the listed rows is not asserted. Column 1 holds the
        // entry name.
        assertEquals(Set.of("docs/a.txt", "docs/sub/c.txt", "logs/b.txt", "note.txt"), names);

        // Reads one entry's text into the page variable "text".
        ZipTag read = zip(pc, "read", archive);
        read.setEntrypath("note.txt");
        read.setVariable("text");
        read.doStartTag();
        read.doEndTag();
        assertEquals("made here", pc.getAttribute("text"));

        File out = Files.createDirectories(dir.resolve("out")).toFile();
        ZipTag unzip = zip(pc, "unzip", archive);
        unzip.setDestination(out.getPath());
        // With storepath false, entries are flattened into the destination. The "c*" filter
        // matches the entry's file name, so docs/sub/c.txt is written as c.txt, while a.txt is
        // left out.
        unzip.setStorepath(false);
        unzip.setFilter("c*");
        unzip.doStartTag();
        unzip.doEndTag();
        assertEquals("gamma", Files.readString(out.toPath().resolve("c.txt")));
        assertFalse(new File(out, "a.txt").exists());

        // setParent refuses any parent that is not a zip tag, throwing as soon as the parent is
        // set.
        ZipParamTag orphan = new ZipParamTag();
        assertThrows(coldfusion.tagext.ChildTag.ChildTagWithoutParentException.class,
                () -> orphan.setParent(new ZipTagTest.Other()));
        // An unknown charset is refused when it is set.
        assertThrows(InvalidCharsetException.class, () -> txt.setCharset("no-such-charset"));
    }

    /** A tag that is no cfzip. */
    static class Other extends javax.servlet.jsp.tagext.TagSupport {
    }
}
