/*
 * Unchecked exception for search failures, with or without an underlying cause.
 */
package coldfusion.orm.search;

public class ORMSearchException extends RuntimeException

{

	public ORMSearchException(String msg, Throwable root) {

		super(msg, root);

	}

	public ORMSearchException(String msg) {

		super(msg);

	}

	

}
