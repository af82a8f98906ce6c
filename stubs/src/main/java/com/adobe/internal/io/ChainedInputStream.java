package com.adobe.internal.io;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Stand-in for the PDF toolkit's byte I/O (the maker's own library, which no registry serves).
 * Reads the given streams one after the other.
 */
public class ChainedInputStream extends SequenceInputStream {
    public ChainedInputStream(InputStream[] streams) {
        super(Collections.enumeration(Arrays.asList(streams)));
    }
}
