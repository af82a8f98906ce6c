package com.jalvivik.jnbcore.streams;

/**
 * Preamble bytes and compression settings. The first four preamble bytes are fixed and the fifth
 * differs per variant. DotNetDataOutputStream writes only the MAPENUMS and COMPRESSED_MAPENUMS
 * variants.
 */
public interface TcpConstants
{
	public static final byte JNB_PREAMBLE0 = 0x4A; // 'J'
    public static final byte JNB_PREAMBLE1 = 0x4E; // 'N'
    public static final byte JNB_PREAMBLE2 = 0x42; // 'B'
    public static final byte JNB_PREAMBLE3 = 0x37;
    public static final byte JNB_PREAMBLE4_MAPENUMS = 0x30; // '0'
    public static final byte JNB_PREAMBLE4_COMPRESSED_MAPENUMS = 0x31;
    public static final byte JNB_PREAMBLE4_DONTCOMPRESSRESPONSE_MAPENUMS = 0x32;
    public static final byte JNB_PREAMBLE4_NOMAPENUMS = 0x33; // '3'
    public static final byte JNB_PREAMBLE4_COMPRESSED_NOMAPENUMS = 0x34;
    public static final byte JNB_PREAMBLE4_DONTCOMPRESSRESPONSE_NOMAPENUMS = 0x35;

	// If raw size of the response is at least this number, compression will be turned on
	public static final int COMPRESSION_THRESHOLD = 100000;

	// Compression level used for the deflater
	public static final int DEFLATE_LEVEL = 5;

	// Extra bytes allocated beyond the content size for the compressed output buffer
	public static final int OVERHEAD_BYTES = 50;
}
