package coldfusion.exchange;

/**
 * Indicates how an item is deleted. 
 */
public enum DeleteType {

	/**
	 * The item is permanently deleted and is not recoverable.
	 */
	HardDelete,

	/**
	 * The item is deleted but is recoverable.
	 */
	SoftDelete,

	/**
	 * The item is moved to the Deleted Items folder. 
	 */
	MoveToDeletedItems
}
