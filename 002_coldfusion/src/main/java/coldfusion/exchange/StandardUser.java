/*
 * Lists the two standard users that UserIdInfo can hold instead of a mailbox user.
 */
package coldfusion.exchange;

public enum StandardUser {
    Anonymous, Default
}
