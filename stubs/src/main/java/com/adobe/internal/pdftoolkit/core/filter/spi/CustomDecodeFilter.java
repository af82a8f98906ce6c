package com.adobe.internal.pdftoolkit.core.filter.spi;

import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import java.io.InputStream;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a filter that decodes a stream format the toolkit lacks. */
public interface CustomDecodeFilter {
    ASName getName();

    InputStream decode(InputStream in, FilterParams params) throws CustomFilterException;

    FilterParams updateFilterParams(FilterParams params);
}
