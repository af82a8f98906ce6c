package coldfusion.pdf.customfilters;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.pdftoolkit.core.cos.CosObject;
import com.adobe.internal.pdftoolkit.core.cos.CosStream;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomEncodeFilter;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomFilterException;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImage;
import com.adobe.internal.pdftoolkit.pdf.inlineimage.InlineImage;
import com.adobe.internal.pdftoolkit.services.imageconversion.BufferedImageWrapper;
import com.adobe.internal.pdftoolkit.services.imageconversion.ImageManager;

import java.awt.image.BufferedImage;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes an image object as JPEG through ImageIO. The bytes the toolkit writes into the returned
 * stream are never copied; the whole image is encoded instead.
 */
public class DCTCustomEncodeFilter implements CustomEncodeFilter {

	/**
	 * Discards whatever bytes it is given. The first write of any form encodes bImage to the
	 * wrapped stream, and later writes do nothing.
	 */
	public class DCTDecodeOutputStream extends FilterOutputStream {

		OutputStream outStm = null;
		BufferedImage bImage = null;
		ImageWriter m_writer = null;

		public DCTDecodeOutputStream(OutputStream out, BufferedImage image, ImageWriter writer) {
			super(out);
			outStm = out;
			bImage = image;
			m_writer = writer;
		}

		@Override
		public void write(int b) throws IOException {
			write();
		}

		@Override
		public void write(byte b[]) throws IOException {
			write();
		}

		/**
		 * Runs at most once because bImage is cleared at the end. The writer is disposed here, so
		 * each instance needs its own ImageWriter.
		 */
		private void write() throws IOException {

			if (bImage != null) {

				ImageOutputStream stream = null;
				try {
					stream = ImageIO.createImageOutputStream(outStm);
				} catch (IOException e) {
					throw new IIOException("Can't create output stream!", e);
				}
				m_writer.setOutput(stream);
				m_writer.write(bImage);
				// Flush before closing so the encoded bytes reach outStm.
				stream.flush();
				m_writer.dispose();
				stream.close();
				bImage = null;
			}
		}

		@Override
		public void write(byte b[], int off, int len) throws IOException {
			write();
		}

	}


	/**
	 * Prefers a JPEG writer whose class name starts with com.sun.imageio. If none matches, the
	 * last writer listed is returned. Returns null when no JPEG writer is registered.
	 */
	private ImageWriter JPEGImageWriter() {

		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
		ImageWriter writer = null;
		while (writers.hasNext()) {
			writer = (ImageWriter) writers.next();
			if (writer.getClass().getName()
					.startsWith("com.sun.imageio")) {
				break;
			}
		}

		return writer;
	}

	public ASName getName() {
		return ASName.create("DCTDecode");
	}

	public FilterParams updateFilterParams(FilterParams fParams) {
		return null;
	}

	/**
	 * The image source depends on obj: an InlineImage or a CosStream. Any other type throws.
	 * Toolkit exceptions are rethrown as CustomFilterException without their cause.
	 */
	public OutputStream encode(OutputStream dstStm, FilterParams filterParams, Object obj) throws CustomFilterException {

		// Checked before any image conversion, so an unsupported setup fails without reading the
		// image.
		ImageWriter writer = JPEGImageWriter();
		BufferedImage image = null;
		if (writer == null) {
			throw new CustomFilterException("Encoding using DCT is not supported");
		}
		try {
			if (obj instanceof InlineImage) {
				InlineImage iImage = (InlineImage) obj;
				ByteArrayByteWriter babw = new ByteArrayByteWriter();
				BufferedImageWrapper biw = ImageManager.toBufferedImage(iImage, babw);
				image = biw.getBufferedImage();
				return new DCTDecodeOutputStream(dstStm, image, writer);

			} else if (obj instanceof CosStream) {
				CosObject cosObj = (CosObject) obj;
				PDFXObjectImage xImage = null;
				xImage = PDFXObjectImage.getInstance(cosObj);
				ByteArrayByteWriter babw = new ByteArrayByteWriter();
				BufferedImageWrapper biw = ImageManager.toBufferedImage(xImage, babw);
				image = biw.getBufferedImage();
				return new DCTDecodeOutputStream(dstStm, image, writer);

			} else {
				throw new CustomFilterException("Unknown object presented to DCT Custom Encode Filter");
			}

		} catch (PDFIOException e) {
			throw new CustomFilterException("IO Exception in DCT Custom Encode Filter");
		} catch (PDFSecurityException e) {
			throw new CustomFilterException("PDFSecurityException in DCT Custom Encode Filter");
		} catch (PDFInvalidDocumentException e) {

			throw new CustomFilterException("PDFInvalidDocumentException in DCT Custom Encode Filter");
		} catch (PDFInvalidParameterException e) {

			throw new CustomFilterException("PDFInvalidParameterException in DCT Custom Encode Filter");
		}


	}

	/**
	 * Returns dstStm unchanged, so this overload writes data without DCT encoding.
	 */
	public OutputStream encode(OutputStream dstStm, FilterParams filterParams) throws CustomFilterException {

		return dstStm;
	}

}
