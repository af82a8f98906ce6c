/*
 * Decodes primitive values and arrays from a DataInputStream in the byte layout the other side
 * writes. Single scalars are little-endian and are read into scratch arrays that are allocated
 * lazily and reused by later calls. Each array element carries extra leading bytes that are
 * skipped: one for most types, two for chars. readChar and read(char[]) instead take two bytes
 * high byte first. readPreamble checks a message's five-byte header and records two flags, read
 * back through DontCompressResponse and MapEnums, which stay set on this instance for later
 * messages.
 */
package com.jalvivik.jnbcore.streams;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.server.binary.BinaryException;

import java.io.DataInputStream;
import java.io.IOException;

public final class DotNetDataInputStream implements TcpConstants, MessageKeys
{
	DataInputStream is;
	/**
	 * Scratch buffers, each allocated on first use. Every read overwrites them, so one instance
	 * serves one reader at a time.
	 */
	private byte[] intBytes = null;
	private byte[] longBytes = null;
        private byte[] shortBytes = null;
        private byte[] floatBytes = null;
        private byte[] doubleBytes = null;
        private byte[] charBytes = null;
        /**
         * Only readPreamble changes these two flags, and only ever away from their defaults.
         */
        private boolean dontCompressResponse = false;
        private boolean mapEnums = true;
        /**
         * Holds the last preamble read; it is reused on every call.
         */
        byte[] fiveBytes = new byte[5];

	public DotNetDataInputStream(DataInputStream is)
	{
		this.is = is;
	}

	public long skip(long bytesToSkip) throws IOException
	{
		return is.skip(bytesToSkip);
	}

	public int read() throws IOException
	{
		return is.read();
	}

	/**
	 * Assembles the int low byte first: bytes 01 02 00 00 give 0x0201, i.e. 513. readFully throws
	 * EOFException if fewer than four bytes remain.
	 */
	public int readInt() throws IOException
	{
		if (intBytes == null) {
			intBytes = new byte[4];
		}
		is.readFully(intBytes);
		return (intBytes[3]&0x0000000FF)<<24 | 
		       (intBytes[2]&0x0000000FF)<<16 | 
		       (intBytes[1]&0x0000000FF)<<8  | 
		       (intBytes[0]&0x0000000FF);
	}

        /**
         * Each element takes five bytes: a leading byte that is ignored, then four little-endian
         * value bytes. For size 2 it reads ten bytes and takes the values from bytes 1-4 and 6-9.
         * A negative size fails when the byte array is allocated.
         */
        public int[] readIntArray(int size) throws IOException
        {
          int byteSize = size * 5;
          byte[] theseBytes = new byte[byteSize];
	  is.readFully(theseBytes);
          int[] theseInts = new int[size];
          int bytePos = 0, intPos = 0;

          while (bytePos<byteSize) {
            theseInts[intPos++]=(theseBytes[bytePos+4]&0x0000000FF)<<24 | 
		                (theseBytes[bytePos+3]&0x0000000FF)<<16 | 
		                (theseBytes[bytePos+2]&0x0000000FF)<<8  | 
		                (theseBytes[bytePos+1]&0x0000000FF);
            bytePos+=5;
          }

          return theseInts;
        }

	/**
	 * Uses the same layout as readInt over eight bytes. Each byte is widened to long before
	 * shifting, because an int shift by 32 or more would wrap its count.
	 */
	public long readLong() throws IOException
	{
		if (longBytes == null) {
			longBytes = new byte[8];
		}
		is.readFully(longBytes);

		return ( (long)(longBytes[7]&0x000000FF)<<56 | 
		         (long)(longBytes[6]&0x000000FF)<<48 | 
		         (long)(longBytes[5]&0x000000FF)<<40 | 
		         (long)(longBytes[4]&0x000000FF)<<32 | 
		         (long)(longBytes[3]&0x000000FF)<<24 | 
		         (long)(longBytes[2]&0x000000FF)<<16 | 
		         (long)(longBytes[1]&0x000000FF)<<8  | 
		         (long)(longBytes[0]&0x000000FF) );
	}

        /**
         * Nine bytes per element, with the first ignored: element k's value is bytes 9k+1 to 9k+8,
         * low byte first.
         */
        public long[] readLongArray(int size) throws IOException
        {
          int byteSize = size * 9;
          byte[] theseBytes = new byte[byteSize];
	  is.readFully(theseBytes);
          long[] theseLongs = new long[size];
          int bytePos = 0, longPos = 0;

          while (bytePos<byteSize) {
            theseLongs[longPos++]=( (long)(theseBytes[bytePos+8]&0x000000FF)<<56 | 
                          (long)(theseBytes[bytePos+7]&0x000000FF)<<48 | 
                          (long)(theseBytes[bytePos+6]&0x000000FF)<<40 | 
                          (long)(theseBytes[bytePos+5]&0x000000FF)<<32 | 
                          (long)(theseBytes[bytePos+4]&0x000000FF)<<24 | 
                          (long)(theseBytes[bytePos+3]&0x000000FF)<<16 | 
                          (long)(theseBytes[bytePos+2]&0x000000FF)<<8  | 
                          (long)(theseBytes[bytePos+1]&0x000000FF) );
            bytePos+=9;
          }

          return theseLongs;
        }

        /**
         * Two bytes, low byte first; the cast keeps the sign, so FF FF gives -1.
         */
        public short readShort() throws IOException {
          if (shortBytes == null) shortBytes = new byte[2];

          is.readFully(shortBytes);
          return (short)((shortBytes[1]&0xFF)<<8 | (shortBytes[0]&0xFF));
        }

        /**
         * Three bytes per element: a skipped leading byte, then the low and high value bytes.
         */
        public short[] readShortArray(int size) throws IOException
        {
          int byteSize = size * 3;
          byte[] theseBytes = new byte[byteSize];
	  is.readFully(theseBytes);
          short[] theseShorts = new short[size];
          int bytePos = 0, shortPos = 0;

          while (bytePos<byteSize) {
            theseShorts[shortPos++]=(short)((theseBytes[bytePos+2]&0x000000FF)<<8 | (theseBytes[bytePos+1]&0x000000FF));
            bytePos+=3;
          }

          return theseShorts;
        }

        /**
         * Builds the same little-endian int as readInt and reinterprets its bits as an IEEE float,
         * so bytes 00 00 80 3F give 1.0f.
         */
        public float readFloat() throws IOException
	{
		if (floatBytes == null) {
			floatBytes = new byte[4];
		}
		is.readFully(floatBytes);
                int theseFloatBits = ((floatBytes[3])&0x000000FF)<<24 | 
		                          ((floatBytes[2])&0x000000FF)<<16 | 
		                          ((floatBytes[1])&0x000000FF)<<8  | 
		                          ((floatBytes[0])&0x000000FF);

		return Float.intBitsToFloat(theseFloatBits);
	}

        /**
         * Five bytes per element with the leading byte skipped; the value bits are decoded as in
         * readFloat.
         */
        public float[] readFloatArray(int size) throws IOException
        {
          int byteSize = size * 5;
          byte[] theseBytes = new byte[byteSize];
	  is.readFully(theseBytes);
          float[] theseFloats = new float[size];
          int bytePos = 0, floatPos = 0;
          int theseFloatBits;

          while (bytePos<byteSize) {
            theseFloatBits=((theseBytes[bytePos+4])&0x000000FF)<<24 | 
                         ((theseBytes[bytePos+3])&0x000000FF)<<16 | 
                         ((theseBytes[bytePos+2])&0x000000FF)<<8  | 
                         ((theseBytes[bytePos+1])&0x000000FF);
            theseFloats[floatPos++]=Float.intBitsToFloat(theseFloatBits);
            bytePos+=5;
          }

          return theseFloats;
        }

        /**
         * Reinterprets the little-endian long bits as a double, so bytes 00 00 00 00 00 00 F0 3F
         * give 1.0.
         */
        public double readDouble() throws IOException
	{
		if (doubleBytes == null) {
			doubleBytes = new byte[8];
		}
		is.readFully(doubleBytes);
                long theseDoubleBits = ( (long)(doubleBytes[7]&0x000000FF)<<56 | 
		                         (long)(doubleBytes[6]&0x000000FF)<<48 | 
		                         (long)(doubleBytes[5]&0x000000FF)<<40 | 
		                         (long)(doubleBytes[4]&0x000000FF)<<32 | 
		                         (long)(doubleBytes[3]&0x000000FF)<<24 | 
		                         (long)(doubleBytes[2]&0x000000FF)<<16 | 
		                         (long)(doubleBytes[1]&0x000000FF)<<8  | 
		                         (long)(doubleBytes[0]&0x000000FF) );

		return Double.longBitsToDouble(theseDoubleBits);
	}

        /**
         * Nine bytes per element with the leading byte skipped; the bits are decoded as in
         * readDouble.
         */
        public double[] readDoubleArray(int size) throws IOException
        {
          int byteSize = size * 9;
          byte[] theseBytes = new byte[byteSize];
	  is.readFully(theseBytes);
          double[] theseDoubles = new double[size];
          int bytePos = 0, doublePos = 0;
          long theseDoubleBits;

          while (bytePos<byteSize) {
            theseDoubleBits = ( (long)(theseBytes[bytePos+8]&0x000000FF)<<56 | 
                          (long)(theseBytes[bytePos+7]&0x000000FF)<<48 | 
                          (long)(theseBytes[bytePos+6]&0x000000FF)<<40 | 
                          (long)(theseBytes[bytePos+5]&0x000000FF)<<32 | 
                          (long)(theseBytes[bytePos+4]&0x000000FF)<<24 | 
                          (long)(theseBytes[bytePos+3]&0x000000FF)<<16 | 
                          (long)(theseBytes[bytePos+2]&0x000000FF)<<8  | 
                          (long)(theseBytes[bytePos+1]&0x000000FF) );
            theseDoubles[doublePos++]=Double.longBitsToDouble(theseDoubleBits);
            bytePos+=9;
          }

          return theseDoubles;
        }

        /**
         * Unlike readShort, this reads the high byte first, so 00 41 gives 0x41. The result is a
         * short, so values above 0x7FFF come back negative.
         */
        public short readChar() throws IOException {
          if (charBytes == null) charBytes = new byte[2];

	  is.readFully(charBytes);
          return (short)((charBytes[0]&0xFF)<<8 | (charBytes[1]&0xFF));
        }

        /**
         * Four bytes per element: the first two are skipped and the last two form the char high
         * byte first, so x x 00 41 gives 'A'.
         */
        public char[] readCharArray(int size) throws IOException
        {
          int byteSize = size * 4;
          byte[] theseBytes = new byte[byteSize];
	  is.readFully(theseBytes);
          char[] theseChars = new char[size];
          int bytePos = 0, charPos = 0;
          int theChar;

          while (bytePos<byteSize) {
            theChar = ((theseBytes[bytePos+2]&0x000000FF)<<8 | 
                         (theseBytes[bytePos+3]&0x000000FF) );
            theseChars[charPos++]=(char)theChar;
            bytePos+=4;
          }

          return theseChars;
        }

	/**
	 * Returns the next byte narrowed from read(), without using a scratch buffer.
	 */
	public byte readByte() throws IOException
	{
		return (byte) is.read();
	}

	/**
	 * Two stream bytes per element, and only the second of each pair is kept. For size 3 it reads
	 * six bytes and keeps bytes 1, 3 and 5.
	 */
	public byte[] readByteArray(int size) throws IOException
	{
          int byteSize = size * 2;
          byte[] theseBytesFromStream = new byte[byteSize];
	  is.readFully(theseBytesFromStream);
          byte[] theseBytes = new byte[size];
          int streamPos = 0, actPos = 0;

          while (streamPos<byteSize) {
            theseBytes[actPos++]=theseBytesFromStream[streamPos+1];
            streamPos+=2;
          }

          return theseBytes;
	}

        /**
         * Any nonzero byte is true.
         */
        public boolean readBoolean() throws IOException
	{
	  if (is.read()!=0) {
            return true;
          }

          return false;
	}

        /**
         * Two stream bytes per element; the second of each pair decides the value, with nonzero
         * meaning true.
         */
        public boolean[] readBooleanArray(int size) throws IOException
	{
          int byteSize = size * 2;
          byte[] theseBytesFromStream = new byte[byteSize];
	  is.readFully(theseBytesFromStream);
          boolean[] theseBooleans = new boolean[size];
          int streamPos = 0, actPos = 0;

          while (streamPos<byteSize) {
            if (theseBytesFromStream[streamPos+1]!=0) {
              theseBooleans[actPos++]=true;
            }
            else {
              theseBooleans[actPos++]=false;
            } 
            streamPos+=2;
          }

          return theseBooleans;
	}

	/**
	 * Fills the caller's array in place, two bytes per char with no skipped byte, high byte first.
	 */
	public void read(char[] someChars) throws IOException
	{
          byte[] theseBytes = new byte[someChars.length * 2];
	  is.readFully(theseBytes);

          for (int i=0; i<someChars.length; i++) {
            someChars[i] = (char)((theseBytes[2*i]&0xFF)<<8 | (theseBytes[2*i+1]&0xFF));
          }
	}

	/**
	 * Blocks until the array is full, or throws EOFException if the stream ends first.
	 */
	public void read(byte[] someBytes) throws IOException
	{
		is.readFully(someBytes);
	}

        public boolean DontCompressResponse () {
          return dontCompressResponse;
        }

        public boolean MapEnums () {
          return mapEnums;
        }

        /**
         * Reads five bytes, and the first four must match a fixed marker or a BinaryException is
         * thrown. The fifth byte, a digit from '0' to '5', picks the return value and which flags
         * to change. '2' turns off response compression, '3' and '4' turn off enum mapping, and
         * '5' does both. '1' and '4' return true and the rest return false; any other fifth byte
         * also throws. Flags set here are never reset, so they carry over to later messages on
         * this stream.
         */
        public boolean readPreamble() throws IOException, BinaryException {
          read ( fiveBytes );
          if (fiveBytes[0] != 'J' ||
              fiveBytes[1] != 'N' ||
              fiveBytes[2] != 'B' ||
              fiveBytes[3] != '7') { 
            throw new BinaryException (Messages.getString("DOTNETDATAINPUTSTREAM_READPREAMBLE_1"));
          }
          switch (fiveBytes[4]) {
            case '0' :
              return false;
            case '1' :
              return true;
            case '2':
              dontCompressResponse = true;
              return false;
            case '3':
              mapEnums = false;
              return false;
            case '4':
              mapEnums = false;
              return true;
            case '5':
              mapEnums = false;
              dontCompressResponse = true;
              return false;
            default:
              throw new BinaryException (Messages.getString("DOTNETDATAINPUTSTREAM_READPREAMBLE_1"));
          }
        }
	
}
