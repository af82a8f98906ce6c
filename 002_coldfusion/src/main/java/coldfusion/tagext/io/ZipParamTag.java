package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.ChildTag;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.nio.charset.Charset;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * A subclass of ChildTag that is used to specify attributes for
 * the zip and zipparam tags.
 */
public class ZipParamTag extends ChildTag
{
	private String                   source;
	private String                   entrypath;
	private String                   filter;
	private String                   prefix;
	private boolean                  recurse = true;
	/**
	 * This records an explicit recurse attribute, so doStartTag can tell a deliberate true from
	 * the default and inherit the parent's value only when the attribute was not set.
	 */
	private boolean                  recurseSet = false;
	private ZipTag                parent;
	private ZipFilter zipFilter;
	private Object content;
	private String charset = null;
	private String password;
	private String encryptionAlgorithm;

	public ZipParamTag()
	{
		super(ZipTag.class);
	}

	protected void setAncestor( Tag ancestor )
	{
		parent = (ZipTag) ancestor;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource( String source )
	{
		this.source = source.trim();
	}

	public String getEntrypath()
	{
		return entrypath;
	}

	public void setEntrypath( String entrypath )
	{
		this.entrypath = entrypath.trim();
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter( String filter )
	{
		this.filter = filter.trim();
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix( String prefix )
	{
		this.prefix = prefix.trim();
	}

	public boolean isRecurse()
	{
		return recurse;
	}

	public void setRecurse( boolean recurse )
	{
		this.recurse = recurse;
		this.recurseSet = true;
	}

	public Object getContent()
	{
		return content;
	}

	public void setContent( Object content )
	{
		this.content = content;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset( String charset )
	{
		charset = charset.trim();
		// A blank charset is ignored and the field stays null, so the parent's charset is
		// inherited. An unknown name raises InvalidCharsetException.
		if (charset.length() > 0)
		{
			try //check whether charset is valid or not
			{
				Charset.forName(charset);
			}
			catch (Exception e)
			{
				throw new InvalidCharsetException( charset );
			}

			this.charset = charset;
		}
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password.trim();
	}
	
	public String getEncryptionAlgorithm()
	{
		return encryptionAlgorithm;
	}

	public void setEncryptionAlgorithm( String encryptionAlgorithm )
	{
		this.encryptionAlgorithm = encryptionAlgorithm.trim();
	}
	
	public int doStartTag() throws JspException
	{
			/*
			 cannot specify a filter when the filter has already
			 been specified by the parent zip tag
			 */
		if ( filter != null && parent.getFilter() != null )
			throw new IllegalFilterException();

			// if no filter specified, copy the parent tag's filter
		if ( filter == null )
			filter = parent.getFilter();

			/*
			 cannot specify an entrypath when an entrypath has already
			 been specified by the parent zip tag
			 */
		if ( entrypath != null && parent.getEntrypath() != null )
			throw new IllegalPathException();

			// if no entrypath specified, copy the parent's entrypath
		if ( entrypath == null )
			entrypath = parent.getEntrypath();

		// Filter and entrypath must be resolved first, because validateSource reads entrypath and
		// may rewrite both entrypath and prefix. Prefix normalization runs afterwards so that a
		// prefix taken from a directory source also gets '/' separators and a trailing '/'. For
		// example, "a\b" becomes "a/b/".
		validateSource();

			// if no prefix specified, copy the parent's prefix
		if ( prefix == null || prefix.length() == 0 )
			prefix = parent.getPrefix();

			// Change the separator to be '/' instead of '\'
		if ( prefix != null && prefix.length() > 0 )
			prefix = prefix.replace( '\\', '/' );

			// if there is a prefix, make sure that it ends with '/'
		if ( prefix != null && prefix.length() > 0 &&
						prefix.charAt( prefix.length() - 1 ) != '/' )
			prefix = prefix + "/";

			// if no recurse specified, copy the parent's recurse attribute
		if ( !recurseSet )
			recurse = parent.isRecurse();

		// Only a null charset is inherited. setCharset leaves a blank value as null.
		if( charset == null )
			charset = parent.getCharset();

		// If no password specified, copy from the parent
		if( password == null )
			password = parent.getPassword();
		
		// If no encryptionAlgorithm specified, copy from the parent
		if( encryptionAlgorithm == null )
			encryptionAlgorithm = parent.getEncryptionAlgorithm();

			// set the ZipParam attribute with the local and parent's values
		zipFilter = new ZipFilter( filter, entrypath, recurse );

		// The ZipFilter is built from the inherited filter, entrypath and recurse values, so it
		// must be created after they are resolved.
		parent.addZipParams( new ZipParam( source, entrypath, prefix, zipFilter, content, charset, password, encryptionAlgorithm ));

		// The tag body is never evaluated.
		return SKIP_BODY;
	}

	private void validateSource()
	{
		// Source checks apply only to action "zip".
		if ( !parent.getAction().equalsIgnoreCase( "zip" ))
			return;

		if ( source == null || source.length() == 0 )
		{
			// Source and content are mutually exclusive. With neither, the parent's source is
			// used. With content only, source stays empty.
			if ( content == null )
			{
				if ( parent.getSource() == null || parent.getSource().length() == 0 )
					throw new NoSourceSpecifiedException();

				source = parent.getSource();
			}
			return;
		}

		if ( content != null )
			throw new IllegalStateException();

		if ( parent.getSource() != null )
		{
			// When the parent has a source, this source must be relative, because it is resolved
			// against the parent's source.
			if ( new File( source ).isAbsolute() )
				throw new IllegalSourceException();

			File srcFile = VFSFileFactory.getFileObject(parent.getSource(), source);

			// A directory source is appended to the prefix. Prefix "p" with source "img" gives
			// "p/img". A prefix set here also stops the parent's prefix from being inherited
			// later.
			if ( srcFile.isDirectory() )
				prefix = (prefix == null) ? source : prefix + "/" + source;
			else if ( entrypath == null )
				entrypath = source;

			// Get the absolute path for the source/destination file
			source = srcFile.getAbsolutePath();
		}

		// Existence is checked on the final path, after any resolution against the parent's
		// source.
		if ( !VFSFileFactory.getFileObject(source).exists() )
			throw new ZipTag.InvalidSourceException( source );
	}

	/**
	 * Get the zipFilter object created from the zipparam tag attributes
	 */
	public ZipFilter getZipFilter()
	{
		return zipFilter;
	}

	public void release()
	{
		// Every field returns to its initial value, with recurse back to true and recurseSet to
		// false, so a reused instance starts from the same defaults.
		source = null;
		entrypath = null;
		filter = null;
		prefix = null;
		recurse = true;
		recurseSet = false;
		parent = null;
		zipFilter = null;
		content = null;
		charset = null;
		// Release Encryption Param
		password = null;
		encryptionAlgorithm = null;

		super.release();
	}

	public static class IllegalFilterException     extends ApplicationException
	{
	}
	public static class IllegalPathException       extends ApplicationException
	{
	}
	public static class IllegalSourceException    extends ApplicationException
	{
	}
	public static class NoSourceSpecifiedException extends ApplicationException
	{
	}
}
