package coldfusion.tagext.net.exchange;

/**
 * The cfexchangetask tag. Of it, this build has what the task query uses: the name of a task
 * priority as the tags take and show it.
 */
public class ExchangeTaskTag {

    /** Priority 0, 1 and 2 are "Low", "Normal" and "High"; any other number is "Normal". */
    public static String intPriorityToString(int priority) {
        switch (priority) {
        case 0:
            return "Low";
        case 2:
            return "High";
        default:
            return "Normal";
        }
    }
}
