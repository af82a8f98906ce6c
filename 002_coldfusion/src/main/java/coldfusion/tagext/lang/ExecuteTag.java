package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * This class represents the cfexecute tag.  This tag allows developers
 * to invoke an external process during the execution of a ColdFusion
 * page.
 *
 */
public class ExecuteTag extends GenericTag{

    /**
     * Shared permission object, named "cfexecute", that getPermission returns.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfexecute");

    protected Permission getPermission(){
        return tp;
    }

	/**
	 * Used to store a String value representing the full file path
	 * and name of the application path to execute.
	 */
	protected String name;
            
	/**
	 * Used to store an Object value representing the arguments
	 * to pass to the application when it executes.
	 */
	protected Object args;

	/**
	* Used to store a String value representing the full file path name of
	* an optional output file created by the process specified by the name
	* attribute.
	*/
	protected String outFile = null;

	/**
	* Used to store a String value representing the full file path and name
	* of an optional output file to which the process specified by the name
	* attribute writes error information.
	*/
	protected String errFile = null;

	/**
	 * Used to store an integer value representing the amount of
	 * time the application specified by the name attribute should
	 * be allowed to execute.
	 */
	protected int timeout = 0;
	protected String sVarName;
	protected String eVarName;

	/**
	 * Constructor - Creates a new <code>ExecuteTag</code> object.
	 */
	public ExecuteTag() {
		super();
	}

	/**
	 * Ensure attributes and other variables are where they ought to be.
	 */
	public void release()
	{
		// Resets every attribute so a reused handler keeps no value from an earlier use.
		name = null;
		args = null;
		outFile = null;
		timeout = 0;
		errFile = null;
		sVarName = null;
		eVarName = null;
		super.release();
	}

	/**
	 * Used to fill the name attribute.
	 * @param n A String value representing the name of the application to be executed.
	 */
	public void setName (String n)
	{
		name = n;
	}

	/**
	 * Used to fetch the name attribute.
	 * @return The name of the application to be executed.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Used to fill the args attribute.
	 * @param a An Object value representing the argument list used when
	 * executing the application specified by the name attribute.
	 */
	public void setArguments(Object a)
	{
		args = a;
	}

	/**
	 * Used to fetch the args attribute.
	 * @return The argument list used when executing the application specified
	 * by the name attribute.
	 */
	public Object getArguments()
	{
		return args;
	}

	/**
	 * Used to fill the outputFile attribute.
	 * @param f A String value representing the full file path and name
	 * of the optional output file created by the process specified by
	 * the name attribute.
	 */
	public void setOutputfile(String f)
	{
		// The path is resolved through pageContext at set time, so pageContext must already be set
		// when this attribute is applied.
		outFile = Utils.getFileFullPath(f, pageContext);
	}

	/**
	 * Used to fetch the outputFile attribute.
	 * @return The output file full pathname.
	 */
	public String getOutputfile()
	{
		return outFile;
	}

	/**
	 * Used to fill the errorFile attribute.
	 * @param f A String value representing the full file path and name of the
	 * optional output file to which the process specified by the name attribute
	 * writes error information.
	 */
	public void setErrorfile(String f)
	{
		errFile = Utils.getFileFullPath(f, pageContext);
	}

	/**
	 * Used to fetch the errorFile attribute.
	 * @return The error file full pathname.
	 */
	public String getErrorfile()
	{
		return errFile;
	}

	/**
	 * Used to fill the timeout attribute.
	 * @param s An int value representing the amount of time the
	 * application specified by the name attribute should be allowed
	 * to execute.
	 * NOTE: The number of seconds passed by a user is converted
	 * into milliseconds for internal use.
	 */
	public void setTimeout(int s)
	{
		// Stored in milliseconds. For example, 30 seconds becomes 30000.
		timeout = s * 1000;
	}

	/**
	 * Used to fetch the timeout attribute.
	 * @return The amount of time the application specified by the name
	 * attribute should be allowed to execute.
	 */
	public int getTimeout()
	{
		return timeout;
	}

	public void setVariable(String varName)
	{
		sVarName = varName;
	}
	
	public String getVariable()
	{
		return sVarName;
	}

	public void setErrorVariable(String varName)
	{
		eVarName = varName;
	}
	
	public String getErrorVariable()
	{
		return eVarName;  
	}

	/**
	 * The process runs to completion, or to timeout, inside doStartTag. Any tag body is always
	 * skipped.
	 */
	public int doStartTag() throws JspException{

		onTagStart();
		String[] cmd = getProcessCommand();

		ProcessExecutor executor = new ProcessExecutor(cmd, outFile, errFile);
		executor.setTimeout(timeout);

		try
		{
			executor.execute();
		}
		catch (ProcessExecutor.ProcessTimedOutException timedOutException)
		{
			// Executor failures map to tag exceptions: timeout to TimeoutException carrying the
			// program name, a missing output file to FileNotFoundException, and I/O or security
			// errors to ProcessException.
			throw new TimeoutException(name);
		}
		catch(ProcessExecutor.OutFileNotFoundException fne)
		{
			throw new FileNotFoundException(fne, fne.getFile());
		}
		catch(IOException e)
		{
			throw new ProcessException(e);
		}
		catch (SecurityException se)
		{
			throw new ProcessException(se);
		}

		String result = executor.getResult();
		// A result variable takes precedence. Without one, output is printed to the page only when
		// no output file was given.
		if (result != null) {
			if (sVarName != null) ((NeoPageContext)pageContext).setArrayAttribute(sVarName, result);
			else if (outFile == null) {
				try {
					pageContext.getOut().print(result);
				} catch (IOException e) {

				}
			}
		}
		// The error variable is set whether or not a result was produced.
		if (eVarName != null) ((NeoPageContext)pageContext).setArrayAttribute(eVarName, executor.getError());

		onTagEnd();

		return Tag.SKIP_BODY;
	}

	/**
	 * Builds the command array. Element 0 is always name, and the arguments follow in order.
	 */
	private String[] getProcessCommand()
	{
		ArrayList<String> al = new ArrayList<String>();

		al.add(name);

		// No arguments runs the program name alone.
		if (args == null)
			;
		else if (args instanceof Vector)
		{
			Vector v = (Vector)args;
			int size = v.size();
			for (int i=0; i<size; ++i) {
				al.add(Cast._String(v.elementAt(i)));
			}
		}
		else if (args instanceof ArrayList) {
			ArrayList a = (ArrayList)args;
			for (int i=0;i<a.size();++i) {
				al.add(Cast._String(a.get(i)));
			}
		} else if (args.getClass().isArray()) {
		    int length = Array.getLength(args);
            for (int i=0; i<length; ++i) {
                al.add(Cast._String(Array.get(args, i)));
            }
		}
		else if (args instanceof String) {
			// Splits on spaces. A double quote opens quoting only at the start of a token and
			// closes it anywhere, so a quote inside a token is kept literally. For example, "a b"
			// c gives [a b, c], and "" gives one empty argument. An unterminated quote keeps the
			// rest of the string as one argument.
			StringBuffer argument = new StringBuffer();
			boolean quoting = false;
			StringBuffer CmdBuffer = new StringBuffer((String)args);
			for (int i=0; i<CmdBuffer.length(); i++)
			{
				char argChar = CmdBuffer.charAt(i);
				if (argChar == '\"' && (argument.length() == 0 || quoting))
				{
					if (quoting) {
						al.add(argument.toString());
						argument = new StringBuffer();
					}
					quoting = !quoting;
				} else
				if (argChar == ' ' && !quoting)
				{
					if (argument.length() > 0)
					{
						al.add(argument.toString());
						argument = new StringBuffer();
					}
				} else
					argument.append(argChar);
			}

			if (argument.length() > 0)
				al.add(argument.toString());
		}
		else
			al.add(Cast._String(args));


		return al.toArray(new String[0]);
	}

	/**
	 * This class represents an Exception that may occur in the cfexecute tag.
	 */
	public class ProcessException extends coldfusion.runtime.ApplicationException
	{
		/**
		 * Constructor - Creates an instance of the <code>ProcessException</code> object.
		 */
		ProcessException(Throwable ex) {
			super(ex);
		}
	}

	/**
	 * This class represents an Exception that may occur in the cfexecute tag.
	 */
	public class TimeoutException extends coldfusion.runtime.ApplicationException
	{
		/**
		 * Stores a string value indicating  the name of the application
		 * that timed out.
		 */
		public String Application=null;

		/**
		 * Constructor - Creates an instance of the <code>TimeoutException</code> object.
		 */
		TimeoutException(String application) {
			Application = application;
		}
	}

	public class FileNotFoundException extends coldfusion.runtime.ApplicationException
	{
		public String outFile;

		public FileNotFoundException(Throwable e, String outFile) {
			super (e);
			this.outFile = getFriendlyPath(outFile);
		}

		private String getFriendlyPath(String path) {
			File f = VFSFileFactory.getFileObject(path);
			return (f instanceof VFile) ? ((VFile) f).getFriendlyName() : path;
		}
	}
}
