/*
 * Application exception that only wraps a given cause and adds no fields of its own.
 */
package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

public class DocumentProtectionException extends ApplicationException {
	private static final long serialVersionUID = 1L;

	public DocumentProtectionException(Throwable th) {
		super(th);
	}
}
