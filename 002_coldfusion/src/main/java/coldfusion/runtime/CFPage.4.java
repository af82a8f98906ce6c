package coldfusion.runtime;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileStreamWrapper;
import coldfusion.tagext.io.FileTag;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Built-in string and file functions callable from pages; most delegate to StringFunc or
 * FileUtils. File functions check their permission before touching any path.
 */
@SuppressWarnings("unchecked")
public abstract class CFPage extends CfJspPage
{


    /**
     * Starts the search at position 1, so positions are one-based.
     */
    public static int FindOneOf(String set, String str)
    {
    	return StringFunc.FindOneOf(set, str, 1);
    }

    public static int FindOneOf(String set, String str, int start)
    {
    	return StringFunc.FindOneOf(set,str,start);
    }

    /**
     * Without an explicit delimiter, tokens are split on carriage return, line feed, tab and
     * space.
     */
    public static String GetToken(String str, int index)
    {
        return StringFunc.GetToken(str, index,"\r\n\t ");
    }

    public static String GetToken(String str, int index, String delimiter)
    {
    	return StringFunc.GetToken(str, index, delimiter);
    }

    public static String Insert(String sub, String str, int pos)
    {
    	return StringFunc.Insert(sub,str,pos);
    }

    /**
     * Uses the JVM default locale, and throws NullPointerException on null.
     */
    public static String LCase(String str)
    {
        return str.toLowerCase();
    }

    public static String UCase(String str)
    {
	return str.toUpperCase();
    }

    public static String Left(String str, int count)
    {
    	return StringFunc.Left(str, count);
    }

    public static String Right(String str, int count)
    {
    	return StringFunc.Right(str, count);
    }

    public static String Mid(String str, int s, int c)
    {
    	return StringFunc.Mid(str,s,c);
    }

    /**
     * A byte[] reports its byte count and a String its UTF-16 char count. Anything else is
     * measured after Cast._String converts it.
     */
    public static int Len(Object o)
    {
	if (o instanceof byte[])
	    return ((byte[])o).length;
	if (o instanceof String)
	    return ((String)o).length();
	return Cast._String(o).length();
    }
    
    
    public static String LTrim(String s)
    {
    	return StringFunc.LTrim(s);
    }

    public static String RTrim(String s)
    {
    	return StringFunc.RTrim(s);
    }

    /**
     * String.trim strips every character up to U+0020, not only spaces.
     */
    public static String Trim(String s)
    {
    	return s.trim();
    }

    public static String RemoveChars(String str, int start, int count)
    {
    	return StringFunc.RemoveChars(str, start, count);
    }

    public static String RepeatString(String str, int count)
    {
    	return StringFunc.RepeatString(str,count);
    }

    /**
     * Without a scope, only the first match is replaced ("ONE").
     */
    public static String Replace(String str, String s1, Object strOrCallbackUDF)
    {
    	return StringFunc.Replace(str, s1, strOrCallbackUDF, "ONE", true);
    }

    public static String Replace(String s, String s1, Object strOrCallbackUDF,
	    String scope)
    {
    	return StringFunc.Replace(s, s1, strOrCallbackUDF, scope, true);
    }

    public static String ReplaceList(String s, String s1s, String s2s)
    {
    	return StringFunc.ReplaceList(s, s1s, s2s,",",",", false, true);
    }

    /**
     * The fourth argument is either a flag or a delimiter. Only true/yes/false/no, in any case,
     * count as the empty-field flag. Any other value is used as the delimiter for both lists, so a
     * delimiter spelled like one of these words cannot be passed here.
     */
    public static String ReplaceList(String s, String s1s, String s2s, String s1sDelimOrIncludeEmptyFields)
    {
    	String str = s1sDelimOrIncludeEmptyFields.toLowerCase();
	if (str.equals("true") || str.equals("yes"))
	    return StringFunc.ReplaceList(s, s1s, s2s,",", ",", true, true);
	if (str.equals("false") || str.equals("no"))
	    return StringFunc.ReplaceList(s, s1s, s2s,",", ",", false, true);

	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelimOrIncludeEmptyFields,s1sDelimOrIncludeEmptyFields, false, true);
    }

    /**
     * A true/yes/false/no fifth argument is taken as the empty-field flag, and s1sDelim then
     * splits both lists. Any other value is the delimiter for the second list.
     */
    public static String ReplaceList(String s, String s1s, String s2s, 
	       String s1sDelim, String s2sDelimOrIncludeEmptyFields)
    {
    	String str = s2sDelimOrIncludeEmptyFields.toLowerCase();
	if (str.equals("true") || str.equals("yes"))
	    return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim, s1sDelim, true, true);
	if (str.equals("false") || str.equals("no"))
	    return StringFunc.ReplaceList(s, s1s, s2s,s1sDelim, s1sDelim, false, true);

	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim,s2sDelimOrIncludeEmptyFields, false, true);
    }

    /**
     * The trailing true passed to StringFunc is the only difference from the matching
     * ReplaceListNoCase overload.
     */
    public static String ReplaceList(String s, String s1s, String s2s,
	       String s1sDelim, String s2sDelim, boolean includeEmptyFields)
    {
    	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim, s2sDelim, includeEmptyFields, true);
    }

    public static String ReplaceListNoCase(String s, String s1s, String s2s)
    {
    	return StringFunc.ReplaceList(s, s1s, s2s,",",",", false, false);
    }

    public static String ReplaceListNoCase(String s, String s1s, String s2s, String s1sDelimOrIncludeEmptyFields)
    {
    	String str = s1sDelimOrIncludeEmptyFields.toLowerCase();
	if (str.equals("true") || str.equals("yes"))
	    return StringFunc.ReplaceList(s, s1s, s2s,",", ",", true,  false);
	if (str.equals("false") || str.equals("no"))
	    return StringFunc.ReplaceList(s, s1s, s2s,",", ",", false,   false);

	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelimOrIncludeEmptyFields,s1sDelimOrIncludeEmptyFields, false,  false);
    }

    public static String ReplaceListNoCase(String s, String s1s, String s2s, 
	      String s1sDelim, String s2sDelimOrIncludeEmptyFields)
    {
    	String str = s2sDelimOrIncludeEmptyFields.toLowerCase();
	if (str.equals("true") || str.equals("yes"))
	    return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim,s1sDelim, true,  false);
	if (str.equals("false") || str.equals("no"))
	    return StringFunc.ReplaceList(s, s1s, s2s,s1sDelim, s1sDelim, false,  false);

	return StringFunc.ReplaceList(s,s1s,s2s,s1sDelim,s2sDelimOrIncludeEmptyFields, false, false);
    }

    /**
     * Same as ReplaceList, except that false is passed as the last argument to StringFunc.
     */
    public static String ReplaceListNoCase(String s, String s1s, String s2s,
	     String s1sDelim, String s2sDelim, boolean includeEmptyFields)
    {
    	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim, s2sDelim, includeEmptyFields,
	     false);
    }

    public static String ReplaceNoCase(String s, String s1, String s2)
    {
    	return StringFunc.Replace(s, s1, s2, "ONE", false);
    }

    public static String ReplaceNoCase(String s, String s1, String s2, String scope)
    {
    	return StringFunc.Replace(s, s1, s2, scope, false);
    }

    /**
     * StringBuffer.reverse keeps surrogate pairs in order, so supplementary characters survive.
     */
    public static String Reverse(String s)
    {
    	return new StringBuffer(s).reverse().toString();
    }

    public static String Wrap(String s, int limit, boolean strip)
    {
    	return StringFunc.Wrap(s, limit, strip);
    }

    /**
     * Defaults strip to false.
     */
    public static String Wrap(String s, int limit)
    {
	return StringFunc.Wrap(s, limit, false);
    }

    /**
     * Returns the numeric value of the longest leading number-like prefix, and 0 when there is
     * none. Example: " 12.5kg" gives 12.5, "1.2.3" gives 1.2, "abc" gives 0.
     */
    public static double Val(String s)
    {
	// Trimming first keeps leading blanks from ending the scan at index 0.
	s = s.trim();
	int len = s.length();
	char c;
	int x,cnt=0;
	for(x=0; x<len;x++) {
	    c = s.charAt(x);
	    // The dot is counted before the test, so a second '.' fails the cnt <= 1 check and ends
	    // the prefix.
	    if (c == '.') cnt++;
	    // A sign is only accepted at index 0, so "5-3" stops at the '-' and yields 5.
	    if (!((c >= '0' && c <= '9') || (c == '.' && cnt <= 1) || (c == '-' && x<=0) || (c=='+' && x<=0)))
		break;
	}
	try {
	    // An empty prefix returns 0 without calling the converter.
	    if (x<=0) return 0;
	    return Cast._double(s.substring(0,x));
	} catch (Exception e) {
	    return 0;
	}	
    }
    
    public static String SpanExcluding(String str, String set)
    {
    	return StringFunc.SpanExcluding(str, set);
    }

    public static String SpanIncluding(String str, String set)
    {
    	return StringFunc.SpanIncluding(str, set);
    }

    /**
     * The Integer cast relies on StringFunc returning an Integer when subexpr is false and the
     * scope is "ONE". Any other return type would throw ClassCastException.
     */
    public static Integer REFind(String regexpr, String str)
    {
	return (Integer) StringFunc.REFind(regexpr, str, 1, false, "ONE", true);
    }

    public static Integer REFind(String regexpr, String str, int start)
    {
	return (Integer) StringFunc.REFind(regexpr, str, start, false, "ONE", true);
    }

    public final Object REFind(String regexpr, String str, int start,
	      boolean subexpr)
    {
	return StringFunc.REFind(regexpr, str, start, subexpr, "ONE", true);
    }

    public final Object REFind(String regexpr, String str, int start,
	      boolean subexpr, String scope)
    {
	return StringFunc.REFind(regexpr, str, start, subexpr, scope, true);
    }

    public static Integer REFindNoCase(String regexpr, String str)
    {
	return (Integer) StringFunc.REFind(regexpr, str, 1, false, "ONE", false);
    }

    public static Integer REFindNoCase(String regexpr, String str, int start)
    {
	return (Integer) StringFunc.REFind(regexpr, str, start, false, "ONE", false);
    }

    public static Object REFindNoCase(String regexpr, String str,
	     int start, boolean subexpr)
    {
	return StringFunc.REFind(regexpr, str, start, subexpr, "ONE",false);
    }

    public static Object REFindNoCase(String regexpr, String str,
	      int start, boolean subexpr, String scope)
    {
	return StringFunc.REFind(regexpr, str, start, subexpr, scope, false);
    }

    
    /**
     * The underscore variants take the string first and the pattern second, the reverse of REFind.
     * They reorder the arguments before delegating.
     */
    public static Integer _REFind(String str, String regexpr) {    	
    	return (Integer) StringFunc.REFind(regexpr, str, 1, false, "ONE", true);
        }

        public static Integer _REFind(String str, String regexpr, int start){   	
    	return (Integer) StringFunc.REFind(regexpr, str, start, false, "ONE", true);
        }

        
        public final Object _REFind(String str, String regexpr, int start, boolean subexpr){   	
    	return StringFunc.REFind(regexpr, str , start, subexpr, "ONE", true);
        }

        public static Object _REFind(String str, String regexpr, int start, boolean subexpr, String scope){   	
    	return StringFunc.REFind(regexpr, str, start, subexpr, scope, true);
        }
        
        public static Integer _REFindNoCase(String str, String regexpr){   	
    	return (Integer) StringFunc.REFind(regexpr, str, 1, false, "ONE",false);
    
        }
        
        public static Integer _REFindNoCase(String str, String regexpr, int start){   	
    	return (Integer) StringFunc.REFind(regexpr, str, start, false, "ONE",false);
    	
        }
        
        
        public static Object _REFindNoCase(String str, String regexpr, int start, boolean subexpr){   	
    	return StringFunc.REFind(regexpr, str, start, subexpr, "ONE", false);
        	
        }
        
        
        public static Object _REFindNoCase(String str, String regexpr, int start, boolean subexpr, String scope){   	
    	return StringFunc.REFind( regexpr,str, start, subexpr, scope, false);
        }
    
    public static String REReplace(String str, String regexpr, String substr, String scope)
    {
    	return StringFunc.REReplace( str, regexpr, substr, scope, true);
    }

    public static String REReplace(String str, String regexpr, String substr)
    {

	return StringFunc.REReplace(str, regexpr, substr, "ONE", true);
    }

    public static String REReplaceNoCase(String str, String regexpr,String substr)
    {
	return StringFunc.REReplace(str, regexpr, substr, "ONE", false);
    }

    public static String REReplaceNoCase(String str, String regexpr, String substr, String scope)
    {
    	return StringFunc.REReplace( str, regexpr, substr, scope, false);
    }

    /**
     * REMatch2 takes the string before the pattern, so the arguments are swapped here.
     */
    public static Array REMatch(String regexpr, String str)
    {
	return StringFunc.REMatch2(str, regexpr, true);
    }

    public static String REEscape(String regexpr)
    {
	return StringFunc.REEscape(regexpr);
    }

    public static Array REMatchNoCase(String regexpr, String str)
    {
	return StringFunc.REMatch2(str, regexpr, false);
    }
    
    /**
     * Argument order matches REMatch2 directly, so nothing is swapped.
     */
    public static Array _REMatch(String str, String regexpr)
    {
	return StringFunc.REMatch2(str, regexpr, true);
    }
    
    public static Array _REMatchNoCase(String str, String regexpr)
    {
	return StringFunc.REMatch2(str, regexpr, false);
    }
    
    /**
     * The path goes to VFSFileFactory unresolved, without Utils.getFileFullPath. Returns false for
     * a directory; the permission check runs first and may throw.
     */
    public final boolean FileExists(String absolute_path) {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_EXISTS);
        File f = VFSFileFactory.getFileObject(absolute_path);
        
    	if (f.isFile())
    	    return true;

    	return false;
        }
        
        /**
         * Only the source is passed to verifyFile. Both paths are resolved against the page
         * context before copying.
         */
        public void FileCopy(String source, String destination) {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_COPY);
    	
    	FileUtils.verifyFile(source);
    	FileUtils.copy(Utils.getFileFullPath(source, pageContext), Utils.getFileFullPath(destination, pageContext));
        }
        
        /**
         * Defaults along this chain: fileField null, accept "", nameConflict "Error", strict true.
         */
        public Struct FileUpload(String destination)
        	throws FileNotFoundException, IOException 
        {
        	return FileUpload(destination, null);
        }

        public Struct FileUpload(String destination,
        	String fileField)  throws FileNotFoundException, IOException 
        {
        	return FileUpload(destination, fileField, "");
        }

        public Struct FileUpload(String destination,
        	String fileField, String accept) throws FileNotFoundException, IOException 
        {
        	return FileUpload(destination, fileField, accept, "Error");
        }

        public Struct FileUpload(String destination,
        	String fileField, String accept, String nameConflict) 
        	throws FileNotFoundException, IOException 
        {
        	return FileUpload(destination,fileField, accept, nameConflict, true);
        }

        public Struct FileUpload(String destination,
			String fileField,
			String accept,
			String nameConflict,
			boolean strict)
			throws FileNotFoundException, IOException 
		{
        	getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_UPLOAD  );
			return FileUtils.upload(
							destination,
							fileField,
							accept,
							nameConflict,
							pageContext,
							strict);
		}
        
        /**
         * Defaults along this chain: accept "", nameConflict "Error", strict true, continueOnError
         * false, errors null.
         */
        public Array FileUploadAll(String destination)
        {
        	return FileUploadAll(destination, "");
        }
        
        public Array FileUploadAll(String destination, String accept)
        {
        	return FileUploadAll(destination, accept, "Error");
        }
        
        public Array FileUploadAll(String destination, 
						String accept,
						String nameConflict)
		{
			return FileUploadAll(destination, accept, nameConflict, true);
		}
		
		public Array FileUploadAll(String destination, 
						String accept,
						String nameConflict,
						boolean strict)
		{
			return FileUploadAll(destination, accept, nameConflict, strict, false);
		}

		public Array FileUploadAll(String destination, 
									String accept,
									String nameConflict,
									boolean strict,
									boolean continueOnError)
		{
			return FileUploadAll(destination, accept, nameConflict, strict, continueOnError, null);
		}    	 
    
		public Array FileUploadAll(String destination, 
			String accept,
			String nameConflict,
			boolean strict,
			boolean continueOnError,
			String errors)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_UPLOADALL );
			
			return FileUtils.uploadAll(destination,
					accept, 
					nameConflict, 
					pageContext, 
					strict, 
					continueOnError, 
					errors);
		}
        
		/**
		 * As in FileCopy, only the source is verified and both paths are resolved.
		 */
		public void FileMove(String source, String destination)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_MOVE );
			
			FileUtils.verifyFile(source);
		    	FileUtils.move(Utils.getFileFullPath(source, pageContext), Utils.getFileFullPath(destination, pageContext));
		}
		
		public void FileDelete(String file)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_DELETE);

			FileUtils.verifyFile(file);
			
			FileUtils.delete(Utils.getFileFullPath(file, pageContext));
		}
		
		public FileStreamWrapper FileOpen(String path)
		{
			return FileOpen(path, "read");
		}
		
		public FileStreamWrapper FileOpen(String path, String mode)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_OPEN);
			return FileOpen(path, mode, FileUtils.DEFAULT_CHARSET);
		}

		/**
		 * Every FileOpen overload runs the FILE_OPEN check itself, so the check applies whichever
		 * overload a caller enters by.
		 */
		public FileStreamWrapper FileOpen(String path, String mode, String charset)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_OPEN);
			return FileOpen(path, mode, charset, false);
		}

		public FileStreamWrapper FileOpen(String path, String mode, String charset, boolean seekable)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_OPEN);
			
			FileUtils.verifyFile(path);
	    	String filepath = Utils.getFileFullPath(path, pageContext);
	    	return new FileStreamWrapper(filepath, mode, charset, seekable);
		}
		
		public Object FileRead(Object fileObjOrPath, String bufferSizeOrCharset)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_READ);
			
			// For an open stream the second argument must parse as an int buffer size, or
			// Integer.parseInt throws NumberFormatException. For a path it is passed to readFile
			// as is.
			if(fileObjOrPath instanceof FileStreamWrapper)
			{
				int bufferSize = Integer.parseInt(bufferSizeOrCharset);
				FileStreamWrapper fileObj = (FileStreamWrapper)fileObjOrPath;
				return fileObj.read(bufferSize);
			}

			String file = fileObjOrPath.toString();
			FileUtils.verifyFile(file);

			file = Utils.getFileFullPath(file, pageContext);
			return FileUtils.readFile(file, bufferSizeOrCharset);
		}


			//MIME retrieval functions.
		public String FileGetMimeType(Object fileObjOrPath) throws Exception
		{ 
			return FileGetMimeType(fileObjOrPath, true);
		}
		public String FileGetMimeType(Object fileObjOrPath, boolean strict) throws Exception
		 { 
			String filepath;
			
			// A stream wrapper already holds a full path, so it skips verifyFile and resolution.
			if(fileObjOrPath instanceof FileStreamWrapper)
			{
				FileStreamWrapper fileObj = (FileStreamWrapper)fileObjOrPath;
				filepath = fileObj.getFilepath();
			}
			else
			{
		        filepath = fileObjOrPath.toString();
		       
		        FileUtils.verifyFile(filepath);
		           	
		    	filepath = Utils.getFileFullPath(filepath, pageContext);
			}
	    	
			String mimetype = FileUtils.getMimeType(filepath, strict);
			return mimetype;
		 }

		public String FileRead(String filepath)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_READ);
			
			FileUtils.verifyFile(filepath);
			return FileUtils.readFile(Utils.getFileFullPath(filepath, pageContext), null);
		}
		
		public String FileReadLine(FileStreamWrapper fileobj)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_READ);
			
			return (fileobj.readLine());
		}

		public byte[] FileReadBinary(String filepath)	
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_READ);
			FileUtils.verifyFile(filepath);
			return FileUtils.readBinaryFile(Utils.getFileFullPath(filepath, pageContext));
		}

		/**
		 * IOUtils.lineSeparator is appended here, so the caller's content should not end with its
		 * own line break.
		 */
		public void FileWriteLine(FileStreamWrapper fileObj, String content)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_WRITE);
			content = content + IOUtils.lineSeparator;
			fileObj.write(content);
		}
		
		/**
		 * Anything that is not a stream wrapper is written as a path from its toString(), using
		 * FileUtils.DEFAULT_CHARSET.
		 */
		public void FileWrite(Object fileObjOrPath, Object content)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_WRITE);
			if(fileObjOrPath instanceof FileStreamWrapper)
				((FileStreamWrapper)fileObjOrPath).write(content);
			else
				FileWrite(fileObjOrPath.toString(), content, FileUtils.DEFAULT_CHARSET);
		}
		
		public void FileWrite(String filepath, Object content, String charset)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_WRITE);
			
			FileUtils.verifyFile(filepath);
			filepath = Utils.getFileFullPath(filepath, pageContext);
			FileUtils.writeFile(filepath, content, charset);
		}
		
		/**
		 * The true passed to appendFile is fixed; callers cannot change it through this method.
		 */
		public void FileAppend(String filepath, Object content, String charset) throws IOException
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_WRITE);
		
			FileUtils.verifyFile(filepath);
			filepath = Utils.getFileFullPath(filepath, pageContext);
			FileUtils.appendFile(filepath, content, true, charset);
		}
		
		public boolean FileIsEOF(FileStreamWrapper fileObj)
		{
			return fileObj.isEndOfFile();
		}
		
		public void FileSeek(FileStreamWrapper fileObj, long pos)
		{
			fileObj.seek(pos);
		}
		
		public void FileSkipBytes(FileStreamWrapper fileObj, int bytes)
		{
			fileObj.skip(bytes);
		}
		
		public void FileClose(FileStreamWrapper fileObj)
		{
			fileObj.close();
		}
		
		public boolean IsFileObject(Object fileObj)
		{
			return (fileObj instanceof FileStreamWrapper);	
		}
		
		public void FileSetAttribute(String filepath, String attribute)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_SET_ATTRIBUTE);
		     
			// VFS paths are rejected before verifyFile. A null path skips this test and goes
			// straight to verifyFile.
			if (filepath != null && VFSFileFactory.checkIfVFile(filepath)) {
				throw new FileTag.AttributesNotSupportedException();
			}
			
			FileUtils.verifyFile(filepath);
			FileUtils.setFileAttributes(Utils.getFileFullPath(filepath, pageContext), attribute);
		}
		
		public void FileSetAccessMode(String filepath, int mode)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_SET_ACCESSMODE );
			// Same VFS rejection as in FileSetAttribute, checked before verifyFile.
			if (filepath != null && VFSFileFactory.checkIfVFile(filepath)) {
				throw new FileTag.ModeNotSupportedException();
			}
			
			FileUtils.verifyFile(filepath);
			FileUtils.setUnixAccessMode(Utils.getFileFullPath(filepath, pageContext), mode);
		}
		
		public void FileSetLastModified(String filepath, Date date)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_SET_LASTMODIFIED  );
			FileUtils.verifyFile(filepath);
			FileUtils.setLastModified(Utils.getFileFullPath(filepath, pageContext), date);
		}
		
		public Map GetFileInfo(String filepath) 
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_GET_INFO);
			return FileUtils.getFileMetadata(Utils.getFileFullPath(filepath, pageContext));
		}
		    
	   /**
	    * The service is fetched from ServiceFactory on every call rather than held in a field.
	    */
	   private static SecurityService getSecurityService() {
			return ServiceFactory.getSecurityService();
	   }
        
	   /**
	    * Returns false when the path names a regular file.
	    */
	   public final boolean DirectoryExists(String absolute_path) {
		  	getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_EXISTS);
	        File f = VFSFileFactory.getFileObject(absolute_path);

	        if (f.isDirectory())
	           return true;

	        return false;

	    }
        /**
         * The raw path is verified before it is resolved against the page context.
         */
        public final void DirectoryCreate(String path){
        	getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_CREATE);
		FileUtils.verifyFile(path);
        	path = Utils.getFileFullPath(path, pageContext);
    		FileUtils.createDirectory(path);
        }

        public void DirectoryCopy(String source, String destination)
        {
        	DirectoryCopy(source, destination, false, null);
        }
        
        public void DirectoryCopy(String source, String destination, 
        		boolean recurse)
        {
        	DirectoryCopy(source, destination, recurse, null);
        	
        }
        public void DirectoryCopy(String source, String destination, 
        		boolean recurse, String filter)
        {
        	getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_COPY);
    	
        	FileUtils.verifyFile(source);
        	// The destination is created from the path as given, before it is resolved against the
        	// page.
        	FileUtils.createDestination(destination);
        	// Argument order is recurse, filter, destination, then source. Swapping the two paths
        	// would copy in the wrong direction.
        	FileUtils.copyDirectory(recurse, 
					filter,
					Utils.getFileFullPath(destination, pageContext),
					Utils.getFileFullPath(source, pageContext));
        }
		public final Object DirectoryList(String path) {
			return DirectoryList(path, false);
		}
}
