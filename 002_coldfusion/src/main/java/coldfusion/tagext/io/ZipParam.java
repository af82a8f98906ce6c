/*
 * Holds the settings for one item to add to or take from a ZIP archive: source, entry path,
 * prefix, filter, inline content with its charset, and the password and encryption algorithm. Most
 * values come from the full constructor, and some can be replaced later through setters.
 */
package coldfusion.tagext.io;

import java.io.File;
import java.io.UnsupportedEncodingException;

class ZipParam
{
	private String source;
	private String entrypath;
	private String prefix;
	private ZipFilter zipFilter;
	private Object content;
	private String charset = null;
	private String password;
	private String encryptionAlgorithm;
	/**
	 * Set only through setFile; neither constructor assigns it.
	 */
	private File file;

	public ZipParam( String source, String entrypath, String prefix, ZipFilter zipFilter, Object content, String charset, String password, String encryptionAlgorithm )
	{
		this.source = source;
		this.entrypath = entrypath;
		this.prefix = prefix;
		this.zipFilter = zipFilter;
		this.content = content;
		this.charset = charset;
		this.password = password;
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public ZipParam()
	{
	}

	public String getSource()
	{
		return source;
	}

	public void setSource( String source )
	{
		this.source = source;
	}

	public String getEntrypath()
	{
		return entrypath;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public ZipFilter getZipFilter()
	{
		return zipFilter;
	}

	public Object getContent()
	{
		return content;
	}

	public String getCharset()
	{
		return charset;
	}

	/**
	 * Null content gives null, and a byte array is returned as the same array. Any other value is
	 * converted with toString and encoded with the stored charset, which throws
	 * UnsupportedEncodingException for an unknown charset name.
	 */
	public byte[] getContentBytes() throws UnsupportedEncodingException
	{
		if( content == null )
			return null;

		if( content instanceof byte[] )
			return (byte[]) content;

		String strContent = content.toString();
		return strContent.getBytes( charset );
	}

	public void setContent( Object content )
	{
		this.content = content;
	}
	
	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}
	
	public String getEncryptionAlgorithm()
	{
		return encryptionAlgorithm;
	}

	public void setEncryptionAlgorithm( String encryptionAlgorithm )
	{
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public File getFile()
	{
		return file;
	}

	public void setFile( File file )
	{
		this.file = file;
	}
}
