package com.adobe.internal.pdftoolkit.services.rcg;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.services.xobjhandler.XObjectUseOptions;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.pdfbox.pdmodel.PDFormContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/** Stand-in for the maker's PDF toolkit (not served by any registry): lays out rich text as a form XObject with PDFBox. Only the text is kept (tags dropped, <br> and paragraphs break lines), in Courier at the style's point size, aligned by the style's text-align. */
public class RichTextContentGenerator {
    private static final Pattern SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?)pt");
    private static final Pattern ALIGN = Pattern.compile("text-align\\s*:\\s*(left|center|right)");

    public static PDFXObjectForm generateXObject(PDFDocument document, InputStream richText, PDFFontSet fontSet, RCGOptions options,
            XObjectUseOptions useOptions) {
        try {
            String markup = new String(richText.readAllBytes());
            Matcher size = SIZE.matcher(options.defaultStyle);
            float fontSize = size.find() ? Float.parseFloat(size.group(1)) : 10f;
            Matcher align = ALIGN.matcher(options.defaultStyle + ";" + markup);
            String textAlign = align.find() ? align.group(1) : "left";
            PDFont font = new PDType1Font(Standard14Fonts.FontName.COURIER);
            List<String> lines = new ArrayList<>();
            for (String line : markup.split("(?i)<br\\s*/?>|</p>"))
                if (!text(line).isEmpty() || lines.isEmpty())
                    lines.add(encodable(font, text(line)));
            float available = (float) (options.width - options.paddingLeft - options.paddingRight);
            float widest = 0;
            for (String line : lines)
                widest = Math.max(widest, font.getStringWidth(line) / 1000);
            if (options.overflow == RCGOverflowMode.ShrinkToFit && widest > 0)
                fontSize = Math.min(fontSize, Math.min(available / widest, (float) options.height / (lines.size() * 1.2f)));
            float leading = fontSize * 1.2f, textHeight = leading * lines.size();
            float top;
            if (options.verticalAlignment == RCGAlignment.Middle)
                top = (float) (options.height + textHeight) / 2;
            else if (options.verticalAlignment == RCGAlignment.Bottom)
                top = textHeight;
            else
                top = (float) options.height;
            PDFormXObject form = new PDFormXObject(document.getPDDocument());
            form.setBBox(new PDRectangle((float) options.width, (float) options.height));
            form.setResources(new PDResources());
            try (PDFormContentStream out = new PDFormContentStream(form)) {
                for (int i = 0; i < lines.size(); i++) {
                    float lineWidth = font.getStringWidth(lines.get(i)) / 1000 * fontSize;
                    float x = (float) options.paddingLeft;
                    if ("center".equals(textAlign))
                        x += (available - lineWidth) / 2;
                    else if ("right".equals(textAlign))
                        x += available - lineWidth;
                    out.beginText();
                    out.setFont(font, fontSize);
                    out.newLineAtOffset(x, top - leading * (i + 1) + (leading - fontSize));
                    out.showText(lines.get(i));
                    out.endText();
                }
            }
            return new PDFXObjectForm(document, form.getCOSObject());
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    private static String text(String markup) {
        return markup.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&nbsp;", " ").replace("&amp;", "&").trim();
    }

    /** Characters the font cannot show become '?'. */
    private static String encodable(PDFont font, String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            try {
                font.encode(c);
                out.append(c);
            } catch (IllegalArgumentException | IOException e) {
                out.append('?');
            }
        }
        return out.toString();
    }
}
