/*
 * Checks that the image tag's resize action writes a scaled copy and that its info action reports
 * that copy's size. The source is a 40×20 PNG written to a temporary directory.
 */
package coldfusion.tagext.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.TagPages;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cfimage resizes an image file into another and reports its size. */
class ImageTagTest {
    @TempDir
    Path dir;

    /**
     * Returns a tag bound to the page with its action and source set. The caller adds the other
     * attributes before doStartTag.
     */
    private ImageTag image(NeoPageContext pc, String action, String source) {
        ImageTag tag = new ImageTag();
        tag.setPageContext(pc);
        tag.setAction(action);
        tag.setSource(source);
        return tag;
    }

    @Test
    void resizeAndInfo() throws Exception {
        NeoPageContext pc = TagPages.page(null);
        String source = dir.resolve("in.png").toString();
        String target = dir.resolve("out.png").toString();
        // A blank RGB image is enough, since only its size is checked.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new java.io.File(source));

        ImageTag resize = image(pc, "resize", source);
        // Width and height are passed as strings, as page attributes are. 20×10 halves both sides.
        resize.setWidth("20");
        resize.setHeight("10");
        resize.setDestination(target);
        resize.doStartTag();

        // info reads the written target, not the source, so the 20×10 result comes from the file
        // itself. The struct is stored in the page under the name "meta".
        ImageTag info = image(pc, "info", target);
        info.setStructname("meta");
        info.doStartTag();
        Map meta = (Map) pc.getAttribute("meta");
        assertEquals(20, ((Number) meta.get("width")).intValue());
        assertEquals(10, ((Number) meta.get("height")).intValue());
        // An unknown action is rejected when the tag runs.
        assertThrows(ImageTag.UnsupportedImageActionException.class, () -> image(pc, "shear", source).doStartTag());
    }
}
