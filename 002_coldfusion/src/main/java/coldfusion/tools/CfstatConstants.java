package coldfusion.tools;

/**
 * This is an constants class which stores all fields which required
 * by server and client for communication
 */
public interface CfstatConstants {
	/**
	 * The client and the monitor server share these wire values, so they must match on both sides.
	 */
	public static final int
	// monitor server commands
	COMMAND_PING = 4, COMMAND_SNAPSHOT = 2, COMMAND_METRIC = 3,
	// monitor server status
	STATUS_OK = 1, STATUS_ERROR = -1, DEFAULT_PORT = 7995;
}
