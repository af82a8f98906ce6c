package coldfusion.tagext.net.websocket.messaging;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This is the generic exception class used by the messaging framework.
 * The exceptions are converted into this in order to encapsulate the underlying
 * errors inside this
 */
public class ChannelException extends RuntimeException {
	/** The message. */
	private String message;
	
	/** The root cause. */
	private Throwable rootCause;

	/**
	 * Instantiates a new channel exception.
	 *
	 * @param ex the ex
	 */
	public ChannelException(Throwable ex) {
		super(ex);
		// The cause is kept separately so the printStackTrace overrides can delegate to it.
		rootCause = ex;
	}
	
	/**
	 * Instantiates a new channel exception.
	 *
	 * @param message the message
	 * @param ex the ex
	 */
	public ChannelException(String message,Throwable ex) {
		this(ex);
		// With the one-argument constructor the message stays null, so getMessage and toString
		// return null.
		this.message = message;
	}
	

	/**
	 * Prints the stack trace.
	 *
	 * @param out the out
	 */
	public void printStackTrace(PrintStream out) {
		// Only the cause's trace is printed. A null cause makes this throw NullPointerException.
		rootCause.printStackTrace(out);
	}
	
	/**
	 * Prints the stack trace.
	 *
	 * @param out the out
	 */
	public void printStackTrace(PrintWriter out) {
		rootCause.printStackTrace(out);
	}
	
	
	/**
	 * Prints the stack trace.
	 */
	public void printStackTrace() {
		rootCause.printStackTrace();
	}
	
	/**
	 * To string.
	 *
	 * @return the string
	 */
	public String toString() {
    	// Only the message is returned, without the class name.
    	return this.message;
    }
	
	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public String getMessage() {
		return this.message;
	}
	
}
