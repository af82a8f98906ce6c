package coldfusion.wddx;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.xml.XmlNodeList;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 *	WddxOutputStream extends java.io.OutputStream and implements java.io.ObjectOutput.
 */
public class WddxOutputStream extends OutputStream implements ObjectOutput {
	protected WddxSerializer m_serializer;
	protected PrintWriter m_out;

	protected SpecialCharInfo[] m_UTF8CharTable;
	protected SpecialCharInfo[] m_UTF8AttrCharTable;
        /**
         * Dates carry timezone info unless disableTimezoneInfo() turns it off for this stream.
         */
        private boolean usingTimezone = true;
        
	/**
	 *	Constructor is not public
	 */
	WddxOutputStream(WddxSerializer serializer, PrintWriter out) {
		m_serializer = serializer;
		m_out = out;
		init();
	}

	/**
	 *	Initialize UTF-8 character table.
	 */
	protected void init() {
		m_UTF8CharTable = UTF8Converter.getCharInfo();
		m_UTF8AttrCharTable = UTF8Converter.getAttrCharInfo();
	}

	/**
	 *  Flush the stream
	 */
	public void flush() {
		m_out.flush();
	}

	/**
	 *  Close the stream
	 */
	public void close() {
		m_out.close();
	}

	/**
	 *  Write characters to the stream without any formatting. This is used
	 *  internally to write WDDX element tags, which contain unusual XML
	 *  characters.
	 *
	 *  @param  s   The string to write to the stream.
	 */
	void writeUnformattedChars(String s) throws IOException {
		m_out.write(s);
	}

	/**
	 *  Start writing a struct to the stream.
	 */
	void writeStructBegin() throws IOException {
		writeUnformattedChars("<struct>");
	}

	/**
	 *  Start writing a struct to the stream.
	 *
	 *  @param  type    the WDDX type ("type" attribute)
	 */
	void writeStructBegin(String type) throws IOException {
		writeUnformattedChars("<struct type='");
		// String.valueOf turns a null type into the text "null".
		writeAttribChars(String.valueOf(type).toCharArray());
		writeUnformattedChars("'>");
	}

	/**
	 *  End writing a struct to the stream.
	 */
	void writeStructEnd() throws IOException {
		writeUnformattedChars("</struct>");
	}

	/**
	 *  Start writing a <code>var</code> element to the stream
	 *
	 * @param   name    the "name" attribute
	 */
	void writeVarBegin(String name) throws IOException {
		writeUnformattedChars("<var name='");
		// name must not be null.
		writeAttribChars(name.toCharArray());
		writeUnformattedChars("'>");
	}

	/**
	 *  End writing a <code>var</code> element to the stream
	 */
	void writeVarEnd() throws IOException {
		writeUnformattedChars("</var>");
	}

	/**
	 *  Start writing an <code>array</code> element to the stream
	 *
	 * @param   len    the "length" attribute
	 */
	void writeArrayBegin(int len) throws IOException {
		writeUnformattedChars("<array length='");
		writeUnformattedChars(String.valueOf(len));
		writeUnformattedChars("'>");
	}

	/**
	 *  End writing a <code>array</code> element to the stream
	 */
	void writeArrayEnd() throws IOException {
		writeUnformattedChars("</array>");
	}

	/**
	 *  Start writing a <code>recordset</code> element to the stream
	 *
	 * @param   rowCount    the "rowCount" attribute
         *
	 * @param   fields      the "fieldNames" attribute
         *
	 * @param   type       the recordset's type information
	 */
	void writeRecordSetBegin(int rowCount, String[] fields, String type) throws IOException {
		writeUnformattedChars("<recordset rowCount='");
		writeUnformattedChars(String.valueOf(rowCount));
		writeUnformattedChars("' fieldNames='");
		// Field names are joined with commas, each escaped with the attribute table.
		for(int i = 0; i < fields.length; i++) {
			if(i > 0)
				writeUnformattedChars(",");
			writeAttribChars(fields[i].toCharArray());
		}
		writeUnformattedChars("' type='");
		writeAttribChars(String.valueOf(type).toCharArray());
		writeUnformattedChars("'>");
	}

	/**
	 *  End writing a <code>recordset</code> element to the stream
	 */
	void writeRecordSetEnd() throws IOException {
		writeUnformattedChars("</recordset>");
	}

	/**
	 *  Start writing a <code>field</code> element to the stream
	 *
	 * @param   name    the "name" attribute
	 */
	void writeFieldBegin(String name) throws IOException {
		writeUnformattedChars("<field name='");
		writeAttribChars(name.toCharArray());
		writeUnformattedChars("'>");
	}

	/**
	 *  End writing a <code>field</code> element to the stream
	 */
	void writeFieldEnd() throws IOException {
		writeUnformattedChars("</field>");
	}

	////////////////////////////////////////////////////////////////////////////
	// java.io.ObjectOutput implementation
	//

	/**
	 *  Write a UTF string -- cannot be called.
	 *
	 *  @exception  IOException:   Cannot be called.
	 */
	public void writeUTF(String s) throws IOException {
		throw(new IOException("writeUTF() cannot be called"));
	}

	/**
	 *  Writing shorts is not supported in the WDDX wire protocol, so this
	 *      is synonymous with <code>writeLong()</code>.
	 *  @see coldfusion.wddx.WddxOutputStream#writeLong
	 *
	 *  @param   v   the number to write 
	 */
	public void writeShort(int v) throws IOException {
		writeLong(v);
	}

	/**
	 *  Write an object to the stream. This is the main entry point for serialization.
	 */
	public void writeObject(Object obj) throws IOException {
		if(obj != null) {
			// Unwrapped first so the serializer is chosen for the wrapped object's type.
			if ( obj instanceof JavaProxy ) {
				obj = ((JavaProxy)obj).getObject();
			}
			if ( obj instanceof XmlNodeList ) {
				throw new ObjectNotSupportedException(XmlNodeList.class.getName());
			}
			WddxObjectSerializer os = m_serializer.getSerializerFactory().getSerializer(obj);
			if(os == null) {
				throw(new IOException("cannot serialize object type " + obj.toString()));
			}
			os.writeObject(this, obj);
		} else
			writeNull();
	}

	/**
	 *  Write a long to the stream
	 *
	 *  @param   v   the long to write 
	 */
	public void writeLong(long v) throws IOException {
		writeUnformattedChars("<number>");
		writeUnformattedChars(String.valueOf(v));
		writeUnformattedChars("</number>");
	}

	/**
	 *  Write a int to the stream.
	 *  @see coldfusion.wddx.WddxOutputStream#writeLong
	 *
	 *  @param   v   the number to write 
	 */
	public void writeInt(int v) throws IOException {
		writeLong(v);
	}

	/**
	 *  Write a float to the stream.
	 *  @see coldfusion.wddx.WddxOutputStream#writeDouble
	 *
	 *  @param   v   the number to write 
	 */
	public void writeFloat(float v) throws IOException {
		// Widened before writing, so 0.1f is written as 0.10000000149011612.
		writeDouble((double) v);
	}

	/**
	 *  Write a double to the stream.
	 *
	 *  @param   v   the number to write 
	 */
	public void writeDouble(double v) throws IOException {
		writeUnformattedChars("<number>");
		// Uses Java's double text form: 1.0 gives "1.0", 1e20 gives "1.0E20", NaN gives "NaN".
		writeUnformattedChars(String.valueOf(v));
		writeUnformattedChars("</number>");
	}

	/**
	 *  Write a String to the stream.
	 *
	 *  @param   s    the string to write 
	 */
	public void writeChars(String s) throws IOException {
		if(s != null) {
			// A null string writes <null/>, not an empty <string>.
			writeUnformattedChars("<string>");
			char[] data = s.toCharArray();
			writeChars(data);
			writeUnformattedChars("</string>");
		} else
			writeNull();
	}
     
        /**
         *   Writes an array of byte to the stream (WDDX Binary type)
         *
         *   @param b   The binary data
         */ 
        public void writeByteArray(byte[] b) throws IOException {
                // length is the raw byte count, not the encoded length. b must not be null.
                writeUnformattedChars("<binary length='" + b.length + "'>");
                writeUnformattedChars(Base64Encoder.encode(b));
                writeUnformattedChars("</binary>");
        }

	/**
	 *  Write a char to the stream - cannot be called.
	 *
	 *  @exception   IOException:    Cannot be called.
	 */
	public void writeChar(int v) throws IOException {
		throw(new IOException("writeChar() cannot be called"));
	}

	/**
	 *  Write a string as bytes to the stream - cannot be called.
	 *
	 *  @exception   IOException:    Cannot be called.
	 */
	public void writeBytes(String s) throws IOException {
		throw(new IOException("writeBytes() cannot be called"));
	}

	/**
	 *  Write a specified byte to the stream.
	 *      This is synonymous with <code>writeLong()</code> since there is no
	 *      native byte type in WDDX.
	 *  @see coldfusion.wddx.WddxOutputStream#writeLong
	 *
	 *  @param   v   the number to write 
	 */
	public void writeByte(int v) throws IOException {
		writeLong(v);
	}

	/**
	 *  Write a boolean to the stream.
	 *
	 *  @param   v   the boolean to write 
	 */
	public void writeBoolean(boolean v) throws IOException {
		if(v)
			writeUnformattedChars("<boolean value='true'/>");
		else
			writeUnformattedChars("<boolean value='false'/>");
	}

	/**
	 *  Write a byte array to the stream: cannot be called.
	 *
	 *  @exception   IOException:    Cannot be called.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		throw(new IOException("write(byte b[], int off, int len) cannot be called"));
	}

	/**
	 *  Write a byte array to the stream: cannot be called.
	 *
	 *  @exception   IOException:    Cannot be called.
	 */
	public void write(byte[] b) throws IOException {
		throw(new IOException("write(byte b[]) cannot be called"));
	}

	/**
	 *  Write a single byte to the stream: cannot be called.
	 *
	 *  @exception   IOException:    Cannot be called.
	 */
	public void write(int b) throws IOException {
		throw(new IOException("write(int b) cannot be called"));
	}

	////////////////////////////////////////////////////////////////////////////
	// Methods for writing WDDX specific types.
	//

	/**
	 *  Write a dictionary to the stream
	 *
	 *  @param   d   dictionary to write
	 */
	public void writeDictionary(Dictionary d) throws IOException {
		if(d != null) {
			String type = null;
			try {
			    // A non-String value raises ClassCastException, which is dropped; the class name
			    // is then used as the type.
			    type = (String) d.get("_wddx_structAttributes_type");
			} catch(Exception ex) {
			}
			if(type == null)
			    type = d.getClass().getName();

			writeStructBegin(type);
			Enumeration keys = d.keys();
			Enumeration values = d.elements();
			// Keys and values are read in parallel, which requires both enumerations of d to share
			// one order.
			while(keys.hasMoreElements() && values.hasMoreElements()) {
				try {
					Object value  = values.nextElement();
					String name = keys.nextElement().toString();
					// Identity comparison skips the entry holding the type string itself, so it
					// appears only as the struct attribute; any other entry sharing that same
					// instance is skipped too.
					if ( value == type ) continue;
					writeVarBegin(name);
					writeObject(value);
					writeVarEnd();
				} catch(NoSuchElementException ex) {
					throw(new IOException("Mismatched enumerations"));
				}
			}
			writeStructEnd();
		} else
			writeNull();
	}

	/**
	 *  Write a record set to the stream
	 *
	 *  @param   rs  record set to write
	 */
	public void writeRecordSet(RecordSet rs) throws IOException {
		if(rs != null) {
			int rowCount = rs.getRowCount();
			int columnCount = rs.getColumnCount();
			// columnNames must have at least columnCount entries.
			String[] columnNames = rs.getColumnNames();
			String type = rs.getRecordsetType();
			try {
				writeRecordSetBegin(rowCount, columnNames, type);
				// Column-major: each field holds every row's value. getField is 1-based, so 2 rows
				// by 3 columns gives 3 fields of 2 values, reading (1,1),(2,1),(1,2) and so on.
				for (int column=0; column < columnCount; column++) {
					writeFieldBegin(columnNames[column]);
					for (int row=0; row < rowCount; row++)
						writeObject(rs.getField(row+1, column+1));
					writeFieldEnd();
				}
				writeRecordSetEnd();
			}
			catch(RecordSetException ex) {
				throw(new IOException("Recordset exception"));
			}
		} else
			writeNull();
	}

	/**
	 *  Write a section of an array of objects to the stream
	 *  @see coldfusion.wddx.WddxOutputStream#writeObject
	 *
	 *  @param   objects  objects to write
	 *  @param   start    starting point for array (0 based)
	 *  @param   len      number elements of the array to write
	 */
	public void writeObjectArray(Object[] objects, int start, int len) throws IOException {
		writeArrayBegin(len);
		// Writes indexes start to start+len-1; the caller keeps them inside the array. The length
		// attribute is len, not objects.length.
		for(int i = start; i < (start + len); i++) {
			writeObject(objects[i]);
		}
		writeArrayEnd();
	}

	/**
	 *  Write an array of objects to the stream
	 *  @see coldfusion.wddx.WddxOutputStream#writeObject
	 *
	 *  @param   objects  objects to write
	 */
	public void writeObjectArray(Object[] objects) throws IOException {
		writeObjectArray(objects, 0, objects.length);
	}

	/**
	 *  Write a vector
	 *
	 *  @param   v  vector to write
	 */
	public void writeVector(Vector v) throws IOException {
		if(v != null) {
			int size = v.size();
			writeArrayBegin(size);
			for(int i = 0; i < size; i++) {
				writeObject(v.elementAt(i));
			}
			writeArrayEnd();
		} else
			writeNull();
	}

	/**
	 *  Write a date
	 *
	 *  @param   d  date to write
	 */
	public void writeDate(Date d) throws IOException {
		if(d != null) {
			writeUnformattedChars("<dateTime>");
			writeUnformattedChars(ISO8601.stringValueOf(d, this.usingTimezone));
			writeUnformattedChars("</dateTime>");
		} else
			writeNull();
	}

	/**
	 *  Write a null
	 */
	public void writeNull() throws IOException {
		writeUnformattedChars("<null/>");
	}
          
        /**
         *  Turns off the writing of the timezone info  
         */
        public void disableTimezoneInfo() {
            this.usingTimezone = false;            
        }

	/**
	 *  Write character data to the stream
	 *
	 *  @param  data  unicode character data to write
	 */
	protected void writeChars(char[] data, SpecialCharInfo[] charTable) throws IOException {
		// Copies runs of ordinary characters in one write and replaces each special one. charTable
		// must have 256 entries, since every char below 256 indexes it. An empty array writes
		// nothing.
		int beg = 0;
		int end = 0;
		while(data.length > 0 && end < data.length) {
			//look for a special character
			char c = data[end];
			end++;
			boolean isDone = (end == data.length);
			// Stops on the first special or non-Latin-1 char; end is then one past it.
			while(!isDone && c < 256 && !charTable[c].isSpecialChar) {
				c = data[end];
				end++;
				isDone = (end >= data.length);
			}
			// The run reached the end with an ordinary last char, so the whole rest is flushed at
			// once.
			if(isDone && c < 256 && !charTable[c].isSpecialChar) {
				m_out.write(data, beg, (end - beg));
				break;
			}
			//otherwise, write out the buffer and found special character
			if(end > (beg + 1)) {
				// end - beg - 1 leaves out the special char just read.
				m_out.write(data, beg, (end - beg - 1));
			}
			if(c < 256)
				m_out.write(charTable[c].encoding);
			else {
				// Chars from 256 up become lowercase hex references, e.g. U+20AC gives "&#x20ac;";
				// a surrogate pair becomes two references.
				m_out.write("&#x");
				m_out.write(Integer.toHexString(c));
				m_out.write(";");
			}
			beg = end;
		}
	}

	/**
	 *  Encode and write character data to the stream
	 *
	 *  @param  data  unicode character data to write
	 */
	public void writeChars(char[] data) throws IOException  {
		writeChars(data, m_UTF8CharTable);
	}

	/**
	 *  Encode and write attribute character data to the stream
	 *
	 *  @param  data  unicode character data to write
	 */
	void writeAttribChars(char[] data) throws IOException  {
		writeChars(data, m_UTF8AttrCharTable);
	}
     /**
      * Carries the class name of the rejected object.
      */
     public static class ObjectNotSupportedException extends ApplicationException
     {   
         private static final long serialVersionUID = 1L;

         private String objType;

        public ObjectNotSupportedException(String objType) {
           this.objType = objType;
         }
          public String getObjType() {
            return objType;
        }
     }
}
