package com.jalvivik.jnbcore.streams;

import com.jalvivik.jnbcore.CompressionManager;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.formatters.binary.BinaryRequestConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Output stream to .NET modelled on the Java DataOutputStream. Numeric values are written low byte first,
 * characters high byte first.
 *
 */
public final class DotNetDataOutputStream implements TcpConstants, PropertiesConstants, BinaryRequestConstants
{
    /**
     * Every write goes straight to this stream. The class keeps no buffer of its own beyond
     * per-call arrays, and flush() only forwards.
     */
    OutputStream os;

    // Reusable buffers for primitive values, allocated on first use
    private byte[] intBytes = null;
    /**
     * These scratch arrays are reused on every call, so one instance must not be written to from
     * several threads at once.
     */
    private byte[] shortBytes = null;
    private byte[] longBytes = null;
    private byte[] charBytes = null;
    /**
     * These static arrays are shared by every instance and handed straight to write, so they must
     * never be changed. fiveBytes marks plain content and fiveBytesCompressed marks deflated
     * content.
     */
    private static byte[] fiveBytes = { JNB_PREAMBLE0, JNB_PREAMBLE1, JNB_PREAMBLE2, JNB_PREAMBLE3, JNB_PREAMBLE4_MAPENUMS };
    private static byte[] fiveBytesCompressed = { JNB_PREAMBLE0, JNB_PREAMBLE1, JNB_PREAMBLE2, JNB_PREAMBLE3, JNB_PREAMBLE4_COMPRESSED_MAPENUMS };

	public DotNetDataOutputStream(OutputStream os)
	{
		// The stream is stored as given, so a null stream fails on the first write rather than
		// here.
		this.os = os;
	}

    public void write(int b) throws IOException {
        os.write(b);
    }

    /**
     * Layout: a 0 marker byte, the char count as a low-first int, then two bytes per char, high
     * byte first. Example: "ab" becomes 00, 02 00 00 00, 00 61 00 62. An empty string writes just
     * the five header bytes. A null str throws only after the marker byte has gone out.
     */
    public void write(String str) throws IOException {
        // A string is written as a 0 byte, the number of characters and then the characters
        os.write(0);
        int length = str.length();
        this.writeInt(length);
        this.write(str.toCharArray());
    }

    /**
     * A helper method used when writing arrays. It writes a an array of bytes that represent a string
     * into the parameter array and returns the next unused byte in the array.
     */
    private int writeStringToArray(byte[] bytes, int posWhereToWrite, String str)
    {
    	// This uses the same layout as write(String), but into bytes at posWhereToWrite, and the
    	// caller must have reserved 5 + 2 * length bytes. It returns the index just past the
    	// string, e.g. "[I" written at 7 returns 7 + 5 + 4 = 16.
    	int length = str.length();

    	// Calculate the output byte array as a forced signed four byte integer,
    	// it takes four bytes
    	// and is sent LSB to MSB, LSB is "left most", MSB is "right most"
    	bytes[posWhereToWrite] = 0;
	    bytes[posWhereToWrite+1] = (byte)((length >> 0) & 0xFF);
	    bytes[posWhereToWrite+2] = (byte)((length >> 8) & 0xFF);
	    bytes[posWhereToWrite+3] = (byte)((length >> 16) & 0xFF);
	    bytes[posWhereToWrite+4] = (byte)((length >> 24) & 0xFF);

		char [] chars = str.toCharArray();
		for (int i=0; i<length; i++)
		{
			bytes[2*i+posWhereToWrite+5] =  (byte)((chars[i] >> 8) & 0xFF);
			bytes[2*i+posWhereToWrite+6] =  (byte)((chars[i] >> 0) & 0xFF);
		}

		return posWhereToWrite + 2*length + 5;
    }

    /**
     * Writes an int to the underlying output stream as four bytes, low byte first.
     *
     * @param i the <code>int</code> to be written.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public void writeInt(int i) throws IOException {
        // The int goes low byte first: 0x01020304 is sent as 04 03 02 01, and -1 as FF FF FF FF.
        if (intBytes == null) intBytes = new byte[4];
        intBytes[0] = (byte) (0xFF & i);
        intBytes[1] = (byte) (0xFF & (i >> 8));
        intBytes[2] = (byte) (0xFF & (i >> 16));
        intBytes[3] = (byte) (0xFF & (i >> 24));
        os.write(intBytes);
    }

   /**
    * Writes every element in the int array to the stream, allocating the number of bytes needed up front.
    *
    * @param intsToWrite
    * @throws IOException
    */
    public void writeIntArray(int[] intsToWrite, int numOfElements) throws IOException {
    	// Record layout: 11, 1, the element count as a low-first int, the element kind, the Java
    	// class name as a string, then for each element its kind byte followed by the value. Only
    	// the first numOfElements entries are written.
    	String fullTypeName = intsToWrite.getClass().getName();
	    int lengthOfFullType = fullTypeName.length() * 2;

	    // Total size of the array should be
	    // 7 bytes (header + num elements + element kind) +
	    // name length + 5 (string marker and name length) +
	    // 5 bytes for each int (type byte + 4 bytes)
	    int totalSize = 7 + lengthOfFullType +
		    			(5 * numOfElements) + 5;
	    // Example: an int[] of 3 has the class name "[I", giving 7 + 4 + 15 + 5 = 31 bytes, with
	    // the elements starting at byte 16.
	    byte []allBytes = new byte[totalSize];

	    // Write Header: record type, then the element count
	    int ptr = 0;
	    // 11 and 1 open every primitive array record. Only the kind byte (1 for int through 8 for
	    // boolean) and the per-element size differ between the array writers.
	    allBytes[ptr++] = 11;
	    allBytes[ptr++] = 1;

	    allBytes[ptr++] = (byte)((numOfElements >> 0) & 0xFF);
	    allBytes[ptr++] = (byte)((numOfElements >> 8) & 0xFF);
	    allBytes[ptr++] = (byte)((numOfElements >> 16) & 0xFF);
	    allBytes[ptr++] = (byte)((numOfElements >> 24) & 0xFF);

	    // Element kind of int[]
	    allBytes[ptr++] = 1;

	    // Now write the type
	    ptr = writeStringToArray(allBytes, ptr, fullTypeName);

	    // Now the elements, each prefixed by its type byte
	    int i = 0;
	    // The loop stops on position rather than on i, so it runs exactly numOfElements times.
	    // numOfElements must not exceed the array length, or the indexing throws. A count of zero
	    // writes only the header and the type name.
	    while (ptr < totalSize)
	    {
	    	// The integer in the array
	    	int val = intsToWrite[i++];

	        // Here's the byte for the record type
	    	allBytes[ptr] = 1;
	    	ptr++;

	    	// Calculate the output byte array as a forced signed four byte integer,
	    	// it takes four bytes
	    	// and is sent LSB to MSB, LSB is "left most", MSB is "right most"
	        allBytes[ptr++] = (byte) (0xFF & ((val >> 0)));
	        allBytes[ptr++] = (byte) (0xFF & ((val >> 8)));
	        allBytes[ptr++] = (byte) (0xFF & ((val >> 16)));
	        allBytes[ptr++] = (byte) (0xFF & ((val >> 24)));
	    }

	    this.os.write(allBytes);
    }

    /**
     * Two bytes, low byte first: (short) -2 is sent as FE FF. The mask drops the sign extension
     * left by the shift.
     */
    public void writeShort(short v) throws IOException {
        if (shortBytes == null) {
            shortBytes = new byte[2];
        }
        // Calculate the output byte array as a forced signed two byte integer,
    	// it takes two bytes
    	// and is sent LSB to MSB, LSB is "left most", MSB is "right most"
        shortBytes[0] =  (byte)(0xFF & (v >> 0));
        shortBytes[1] =  (byte)(0xFF & (v >> 8));
        os.write(shortBytes);
    }

    /**
     * Writes every element in the array to the stream, allocating the number of bytes needed up front.
     *
     * @param shortsToWrite
     * @throws IOException
     */
     public void writeShortArray(short[] shortsToWrite, int numOfElements) throws IOException {
     	// This is the same record as writeIntArray, with kind 2 and three bytes per element.
     	// Example: a short[] of 2 named "[S" needs 7 + 4 + 6 + 5 = 22 bytes.
     	String fullTypeName = shortsToWrite.getClass().getName();
 	    int lengthOfFullType = fullTypeName.length() * 2;

 	    // Total size of the array should be
 	    // 7 bytes (header + num elements + element kind) +
 	    // name length + 5 (string marker and name length) +
 	    // 3 bytes for each short (type byte + 2 bytes)
 	    int totalSize = 7 + lengthOfFullType +
 		    			(3 * numOfElements) + 5;
 	    byte []allBytes = new byte[totalSize];

 	    // Write Header: record type, then the element count
 	    int ptr = 0;
 	    allBytes[ptr++] = 11;
 	    allBytes[ptr++] = 1;

 	    allBytes[ptr++] = (byte)((numOfElements >> 0) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 8) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 16) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 24) & 0xFF);

 	    // Element kind of short[]
 	    allBytes[ptr++] = 2;

 	    // Now write the type
 	    ptr = writeStringToArray(allBytes, ptr, fullTypeName);

 	    // Now the elements, each prefixed by its type byte
 	    int i = 0;
 	    while (ptr < totalSize)
 	    {
 	    	short v = shortsToWrite[i++];
 	        // Here's the byte for the record type
 	    	allBytes[ptr] = 2;
 	    	ptr++;

 	    	// Calculate the output byte array as a forced signed 2 byte short,
 	    	// it takes two bytes
 	    	// and is sent LSB to MSB, LSB is "left most", MSB is "right most"
 	        allBytes[ptr++] =  (byte)(0xFF & (v >> 0));
 	        allBytes[ptr++] =  (byte)(0xFF & (v >> 8));
 	    }

 	    this.os.write(allBytes);
     }

    /**
     * Eight bytes, low byte first: 1L is sent as 01 followed by seven 00 bytes.
     */
    public void writeLong(long v) throws IOException {
        if (longBytes == null) {
            longBytes = new byte[8];
        }
        longBytes[0] =  (byte)(0xFF & (v >> 0));
        longBytes[1] =  (byte)(0xFF & (v >> 8));
        longBytes[2] =  (byte)(0xFF & (v >> 16));
        longBytes[3] =  (byte)(0xFF & (v >> 24));
        longBytes[4] =  (byte)(0xFF & (v >> 32));
        longBytes[5] =  (byte)(0xFF & (v >> 40));
        longBytes[6] =  (byte)(0xFF & (v >> 48));
        longBytes[7] =  (byte)(0xFF & (v >> 56));
        os.write(longBytes);
    }

    /**
     * Writes every element in the array to the stream, allocating the number of bytes needed up front.
     *
     * @param longsToWrite
     * @throws IOException
     */
     public void writeLongArray(long[] longsToWrite, int numOfElements) throws IOException {
     	// Kind 3, nine bytes per element: a long[] of 1 needs 7 + 4 + 9 + 5 = 25 bytes.
     	String fullTypeName = longsToWrite.getClass().getName();
 	    int lengthOfFullType = fullTypeName.length() * 2;

 	    // Total size of the array should be
 	    // 7 bytes (header + num elements + element kind) +
 	    // name length + 5 (string marker and name length) +
 	    // 9 =  1 byte for data delimiter and 8 bytes for the long
 	    int totalSize = 7 + lengthOfFullType +
 		    			(9 * numOfElements) + 5;
 	    byte []allBytes = new byte[totalSize];

 	    // Write Header: record type, then the element count
 	    int ptr = 0;
 	    allBytes[ptr++] = 11;
 	    allBytes[ptr++] = 1;

 	    allBytes[ptr++] = (byte)((numOfElements >> 0) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 8) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 16) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 24) & 0xFF);

 	    // Element kind of long[]
 	    allBytes[ptr++] = 3;

 	    // Now write the type
 	    ptr = writeStringToArray(allBytes, ptr, fullTypeName);

 	    // Now the elements, each prefixed by its type byte
 	    int i = 0;
 	    while (ptr < totalSize)
 	    {
 	    	// The long in the array
 	    	long l = longsToWrite[i++];

 	        // Here's the byte for the record type
 	    	allBytes[ptr] = 3;
 	    	ptr++;

 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 0));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 8));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 16));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 24));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 32));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 40));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 48));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 56));
 	    }

 	    this.os.write(allBytes);
     }

    /**
     * Writes a float to the underlying output stream as a 4-byte quantity,
     * low byte first.
     *
     * @param x a <code>float</code> value to be written.
     * @exception java.io.IOException if an I/O error occurs.
     */
    public void writeFloat(float x) throws IOException {
        // The IEEE bit pattern goes through writeInt, so a float uses the same low-first order as
        // an int. floatToIntBits collapses all NaNs to one pattern.
        writeInt(Float.floatToIntBits(x));
    }

    /**
     * Writes every element in the array to the stream, allocating the number of bytes needed up front.
     *
     * @param floatsToWrite
     * @throws IOException
     */
     public void writeFloatArray(float[] floatsToWrite, int numOfElements) throws IOException {
     	// Kind 4. The elements are float bit patterns, five bytes each, matching writeFloat.
     	String fullTypeName = floatsToWrite.getClass().getName();
 	    int lengthOfFullType = fullTypeName.length() * 2;

 	    // Total size of the array should be
 	    // 7 bytes (header + num elements + element kind) +
 	    // name length + 5 (string marker and name length) +
 	    // 5 bytes for each float (type byte + 4 bytes)
 	    int totalSize = 7 + lengthOfFullType +
 		    			(5 * numOfElements) + 5;
 	    byte []allBytes = new byte[totalSize];

 	    // Write Header: record type, then the element count
 	    int ptr = 0;
 	    allBytes[ptr++] = 11;
 	    allBytes[ptr++] = 1;

 	    allBytes[ptr++] = (byte)((numOfElements >> 0) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 8) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 16) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 24) & 0xFF);

 	    // Element kind of float[]
 	    allBytes[ptr++] = 4;

 	    // Now write the type
 	    ptr = writeStringToArray(allBytes, ptr, fullTypeName);

 	    // Now the elements, each prefixed by its type byte
 	    int i = 0;
 	    while (ptr < totalSize)
 	    {
 	    	// The bits of the float in the array
 	    	int val = Float.floatToIntBits(floatsToWrite[i++]);

 	        // Here's the byte for the record type
 	    	allBytes[ptr] = 4;
 	    	ptr++;

 	    	// Calculate the output byte array as a forced signed four byte integer,
 	    	// it takes four bytes
 	    	// and is sent LSB to MSB, LSB is "left most", MSB is "right most"
 	        allBytes[ptr++] = (byte) (0xFF & ((val >> 0)));
 	        allBytes[ptr++] = (byte) (0xFF & ((val >> 8)));
 	        allBytes[ptr++] = (byte) (0xFF & ((val >> 16)));
 	        allBytes[ptr++] = (byte) (0xFF & ((val >> 24)));
 	    }

 	    this.os.write(allBytes);
     }

    /**
     * Writes a double to the underlying output stream as an 8-byte quantity,
     * low byte first.
     *
     * @param x a <code>double</code> value to be written.
     * @exception java.io.IOException if an I/O error occurs.
     */
    public void writeDouble(double x) throws IOException {
        // The bit pattern goes through writeLong, eight bytes low first. doubleToLongBits
        // collapses all NaNs to one pattern.
        writeLong(Double.doubleToLongBits(x));
    }

    /**
     * Writes every element in the array to the stream, allocating the number of bytes needed up front.
     *
     * @param doublesToWrite
     * @throws IOException
     */
     public void writeDoubleArray(double[] doublesToWrite, int numOfElements) throws IOException {
     	// Kind 5. The elements are written as in writeDouble, nine bytes each.
     	String fullTypeName = doublesToWrite.getClass().getName();
 	    int lengthOfFullType = fullTypeName.length() * 2;

 	    // Total size of the array should be
 	    // 7 bytes (header + num elements + element kind) +
 	    // name length + 5 (string marker and name length) +
 	    // 9 =  1 byte for data delimiter and 8 bytes for the double
 	    int totalSize = 7 + lengthOfFullType +
 		    			(9 * numOfElements) + 5;
 	    byte []allBytes = new byte[totalSize];

 	    // Write Header: record type, then the element count
 	    int ptr = 0;
 	    allBytes[ptr++] = 11;
 	    allBytes[ptr++] = 1;

 	    allBytes[ptr++] = (byte)((numOfElements >> 0) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 8) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 16) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 24) & 0xFF);

 	    // Element kind of double[]
 	    allBytes[ptr++] = 5;

 	    // Now write the type
 	    ptr = writeStringToArray(allBytes, ptr, fullTypeName);

 	    // Now the elements, each prefixed by its type byte
 	    int i = 0;
 	    while (ptr < totalSize)
 	    {
 	    	// The bits of the double in the array
 	    	long l = Double.doubleToLongBits(doublesToWrite[i++]);

 	        // Here's the byte for the record type
 	    	allBytes[ptr] = 5;
 	    	ptr++;

 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 0));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 8));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 16));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 24));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 32));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 40));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 48));
 	        allBytes[ptr++] =  (byte)(0xFF & (l >> 56));
 	    }

 	    this.os.write(allBytes);
     }

    /**
     * Writes a char to the underlying output stream as a 2-byte value,
     * high byte first.
     *
     * @param c a <code>char</code> value to be written.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public void writeChar(char c) throws IOException {
        // Unlike the numeric writers, a char goes high byte first: 'A' is sent as 00 41.
        if (charBytes == null) {
            charBytes = new byte[2];
        }
        // Two bytes, high byte first
        charBytes[0] =  (byte)(0xFF & (c >> 8));
        charBytes[1] =  (byte)(0xFF & (c >> 0));

        os.write(charBytes);
    }

    /**
     * Writes every element in the array to the stream, allocating the number of bytes needed up front.
     *
     * @param charsToWrite
     * @throws IOException
     */
     public void writeCharArray(char[] charsToWrite, int numOfElements) throws IOException {
     	// Kind 6, four bytes per element: the kind byte, a 0 byte, then the char high byte first,
     	// so 'A' becomes 06 00 00 41.
     	String fullTypeName = charsToWrite.getClass().getName();
 	    int lengthOfFullType = fullTypeName.length() * 2;

 	    // Total size of the array should be
 	    // 7 bytes (header + num elements + element kind) +
 	    // name length + 5 (string marker and name length) +
 	    // 4 bytes for each char (type byte, a 0 byte and 2 bytes for the char)
 	    int totalSize = 7 + lengthOfFullType +
 		    			(4 * numOfElements) + 5;
 	    byte []allBytes = new byte[totalSize];

 	    // Write Header: record type, then the element count
 	    int ptr = 0;
 	    allBytes[ptr++] = 11;
 	    allBytes[ptr++] = 1;

 	    allBytes[ptr++] = (byte)((numOfElements >> 0) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 8) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 16) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 24) & 0xFF);

 	    // Element kind of char[]
 	    allBytes[ptr++] = 6;

 	    // Now write the type
 	    ptr = writeStringToArray(allBytes, ptr, fullTypeName);

 	    // Now the elements, each prefixed by its type byte
 	    int i = 0;
 	    while (ptr < totalSize)
 	    {
 	    	char c = charsToWrite[i++];

 	        // Here's the byte for the record type
 	    	allBytes[ptr] = 6;
 	    	ptr++;

 	        // This 0 byte pads each char element to four bytes, and totalSize counts it, so the
 	        // two must change together.
 	        allBytes[ptr++] =  0;
 	        allBytes[ptr++] =  (byte)(0xFF & (c >> 8));
 	        allBytes[ptr++] =  (byte)(0xFF & (c >> 0));
 	    }

 	    this.os.write(allBytes);
     }

    /**
     * Writes a <code>byte</code> to the underlying output stream as
     * a 1-byte value.
     *
     * @param b a <code>byte</code> value to be written.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public void writeByte(byte b) throws IOException {
        // Only the low eight bits reach the stream, as with OutputStream.write(int).
        os.write(b);
    }

    /**
     * Writes every element in the array to the stream, allocating the number of bytes needed up front.
     *
     * @param bytesToWrite
     * @throws IOException
     */
     public void writeByteArray(byte[] bytesToWrite, int numOfElements) throws IOException {
     	// Kind 7, two bytes per element. Masking after the zero shift leaves the byte value
     	// unchanged.
     	String fullTypeName = bytesToWrite.getClass().getName();
 	    int lengthOfFullType = fullTypeName.length() * 2;

 	    // Total size of the array should be
 	    // 7 bytes (header + num elements + element kind) +
 	    // name length + 5 (string marker and name length) +
 	    // 2 (1 byte for the delimiter and the data)
 	    int totalSize = 7 + lengthOfFullType +
 		    			(2 * numOfElements) + 5;
 	    byte []allBytes = new byte[totalSize];

 	    // Write Header: record type, then the element count
 	    int ptr = 0;
 	    allBytes[ptr++] = 11;
 	    allBytes[ptr++] = 1;

 	    allBytes[ptr++] = (byte)((numOfElements >> 0) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 8) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 16) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 24) & 0xFF);

 	    // Element kind of byte[]
 	    allBytes[ptr++] = 7;

 	    // Now write the type
 	    ptr = writeStringToArray(allBytes, ptr, fullTypeName);

 	    // Now the elements, each prefixed by its type byte
 	    int i = 0;
 	    while (ptr < totalSize)
 	    {
 	    	byte b = bytesToWrite[i++];
 	    	allBytes[ptr] = 7;
 	    	ptr++;

 	    	allBytes[ptr++] = (byte)(0xFF & (b >> 0));
 	    }

 	    this.os.write(allBytes);
     }

    /**
     * Writes a <code>boolean</code> to the underlying output stream as
     * a 1-byte value. A "true" value is written as the value 1, while
     * a "false" value is written as the value 0.
     *
     * @param v a <code>boolean</code> value to be written
     * @throws java.io.IOException if an I/O error occurs.
     */
    public void writeBoolean(boolean v) throws IOException {
    	// One byte, 1 or 0, with no kind byte and no length.
    	if (v == true)
    	{
    		this.os.write(1);
    	}
    	else
    	{
    		this.os.write(0);
    	}
    }

    /**
     * Writes every element in the array to the stream, allocating the number of bytes needed up front.
     *
     * @param boolsToWrite
     * @throws IOException
     */
     public void writeBooleanArray(boolean[] boolsToWrite, int numOfElements) throws IOException {
     	// Kind 8, two bytes per element: the kind byte, then 1 for true or 0 for false.
     	String fullTypeName = boolsToWrite.getClass().getName();
 	    int lengthOfFullType = fullTypeName.length() * 2;

 	    // Total size of the array should be
 	    // 7 bytes (header + num elements + element kind) +
 	    // name length + 5 (string marker and name length) +
 	    // 2 (1 byte for the delimiter and the data)
 	    int totalSize = 7 + lengthOfFullType +
 		    			(2 * numOfElements) + 5;
 	    byte []allBytes = new byte[totalSize];

 	    // Write Header: record type, then the element count
 	    int ptr = 0;
 	    allBytes[ptr++] = 11;
 	    allBytes[ptr++] = 1;

 	    allBytes[ptr++] = (byte)((numOfElements >> 0) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 8) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 16) & 0xFF);
 	    allBytes[ptr++] = (byte)((numOfElements >> 24) & 0xFF);

 	    // Element kind of boolean[]
 	    allBytes[ptr++] = 8;

 	    // Now write the type
 	    ptr = writeStringToArray(allBytes, ptr, fullTypeName);

 	    // Now the elements, each prefixed by its type byte
 	    int i = 0;
 	    while (ptr < totalSize)
 	    {
 	    	allBytes[ptr] = 8;
 	    	ptr++;

 	    	boolean b = boolsToWrite[i++];
 	    	if (b == true)
 	    		allBytes[ptr++] = 1;
 	    	else
 	    		allBytes[ptr++] = 0;
 	    }

 	    this.os.write(allBytes);
     }


    /*
     * Following routines are NOT directly inherited from DataOutput interface
     */

    public void write(byte[] b) throws IOException {
        os.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        os.write(b, off, len);
    }

    /**
     * The chars go high byte first, with no marker or count; write(String) adds those. An empty
     * array writes nothing.
     */
    public void write(char cbuf[]) throws IOException {
        byte[] allBytes = new byte[cbuf.length * 2];
		for (int i = 0; i < cbuf.length; i++)
		{
		    allBytes[2*i] = (byte) ((cbuf[i] >>> 8) & 0xFF);
		    allBytes[2*i+1] = (byte) ((cbuf[i] >>> 0) & 0xFF);
		}
	    this.os.write(allBytes);
    }

    public void flush() throws IOException {
        os.flush();
    }

    // Following routine copies the given byte array output stream to this
    // output stream, compressing it if necessary
    public void copyByteArrayStream(ByteArrayOutputStream baos, boolean overrideCompression ) throws IOException {
        // Get the current content - before writing it anywhere
        byte [] contentBuf = baos.toByteArray();

        // The current size of the content buffer
        int numContentBytes = contentBuf.length;

        // Write preamble to this stream, depending on the compression mode
        boolean shouldCompressResponse = (!CompressionManager.getInstance().NoCompression() && !overrideCompression && (numContentBytes >= COMPRESSION_THRESHOLD));
		// The preamble goes out before any length. Its last byte is what tells the reader whether
		// one length (plain) or two lengths (compressed size, then original size) come next.
		// Content under COMPRESSION_THRESHOLD, e.g. 99999 bytes, is always sent plain. Content of
		// 100000 bytes or more is compressed unless compression is off or overrideCompression is
		// set.
		this.writePreamble(shouldCompressResponse);

		if (shouldCompressResponse) {
			// Raw deflate without zlib header
			Deflater deflator = new Deflater(DEFLATE_LEVEL, true);

			// finish() before deflate() tells the Deflater no more input follows, so one deflate
			// call yields a complete raw stream.
			deflator.setInput(contentBuf);
           	deflator.finish();
           	byte [] deflatedContent = new byte[numContentBytes +OVERHEAD_BYTES];
           	// The return value is the number of compressed bytes placed in deflatedContent. That
           	// count is sent first, then the original size, so the reader can size both buffers.
           	int bytesCompressed = deflator.deflate(deflatedContent);
           	deflator.end();

    		// Write the size of the compressed content
    		writeInt(bytesCompressed);

    		// Write the original size
    		writeInt(numContentBytes);

    		// Write content
    		write(deflatedContent, 0, bytesCompressed);

    	}
    	else {

    		// First write length of content buffer
    		writeInt(numContentBytes);

			// Write content buffer
    		write(contentBuf);
    	}
    }

    /**
     * This is always exactly five bytes. Readers use the last one to tell whether the length block
     * that follows has the compressed two-int form.
     */
    public void writePreamble(boolean compressResponse) throws IOException
    {
    	if (compressResponse == true)
    		this.write(fiveBytesCompressed);
    	else
    		this.write(fiveBytes);
    }
}
