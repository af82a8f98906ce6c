package coldfusion.pdf.customfilters;

import coldfusion.util.IOUtils;

import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomDecodeFilter;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomEncodeFilter;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomFilterException;
import com.adobe.internal.pdftoolkit.core.types.ASName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jpedal.jbig2.JBIG2Decoder;
import org.jpedal.jbig2.JBIG2Exception;

/**
 * Supports decoding only: the three-argument encode always throws.
 */
public class JBIG2CustomFilter implements CustomDecodeFilter, CustomEncodeFilter{

	@Override
	public ASName getName() {
		return ASName.create("JBIG2Decode");
	}

	@Override
	public OutputStream encode(OutputStream dstStm, FilterParams filterParams, Object obj) throws CustomFilterException {
		throw new CustomFilterException("Encoding using JBIG2 unsupported");
	}

	@Override
	public FilterParams updateFilterParams(FilterParams params) {
		return params;
	}

	/**
	 * Reads the whole input into memory before decoding. Read and decode failures are both
	 * rethrown with their cause.
	 */
	@Override
	public InputStream decode(InputStream in, FilterParams filterParams) throws CustomFilterException {

		JBIG2Decoder decoder = new JBIG2Decoder();
		try {
		byte[] b = IOUtils.toByteArray(in);
		decoder.decodeJBIG2(b);
		} catch (IOException e) {
			throw new CustomFilterException("Could not decode using custom filter", e);
		} catch (JBIG2Exception e) {
			throw new CustomFilterException("Could not decode using custom filter", e);
		}
		// Only page 0 is returned, so any later pages in the stream are dropped.
		return new ByteArrayInputStream(decoder.getPageAsJBIG2Bitmap(0).getWriteSafeData(true));

	}

	/**
	 * Returns null rather than a stream.
	 */
	@Override
	public OutputStream encode(OutputStream dstStm, FilterParams filterParams) throws CustomFilterException {
		return null;
	}



}
