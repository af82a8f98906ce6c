package com.jalvivik.jnbcore;

/**
 * Runtime exception wrapping an inner exception.
 */
public class JalviVikInternalError extends RuntimeException implements MessageKeys {
	
	private Throwable m_innerException;
	
    /**
     * The constructor.
     * @param aInnerException the caught exception
     */
	public JalviVikInternalError(Throwable aInnerException) {
		m_innerException = aInnerException;
	}
	
	public Throwable getInnerException() {
		return m_innerException;
	}
	
	public String toString() {
		// m_innerException must be non-null here, or toString throws NullPointerException.
		return super.toString() +
		       "\n" + (Messages.getString("JNBRIDGEINTERNALERROR_TOSTRING")) +
		       "\n" + m_innerException.toString();
	}
}
