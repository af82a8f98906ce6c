package com.adobe.internal.pdftoolkit.core.filter.spi;

import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import java.io.OutputStream;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a filter that encodes a stream format the toolkit lacks. */
public interface CustomEncodeFilter {
    ASName getName();

    OutputStream encode(OutputStream out, FilterParams params) throws CustomFilterException;

    OutputStream encode(OutputStream out, FilterParams params, Object extra) throws CustomFilterException;

    FilterParams updateFilterParams(FilterParams params);
}
