/*
 * Describes the column layout of the availability query: which named columns exist depends on
 * which of the attendee-availability and suggestion collections are present. Every column is typed
 * JAVA_OBJECT. The constructor picks the names and types, then stores them in the inherited column
 * fields that UserAvailabilityQuery.populate reads back through getColumnCount and
 * getColumnLabels.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.webservice.AttendeeAvailability;
import coldfusion.exchange.webservice.CFUserAvailability;
import coldfusion.exchange.webservice.Suggestion;
import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;
import java.util.Collection;

class UserAvailabilityQueryMetaData extends QueryTableMetaData
implements CalendarConstants
{

    public UserAvailabilityQueryMetaData(CFUserAvailability userAvailability)
    {
        // A missing availability yields an empty single-column layout
        Collection<AttendeeAvailability> attendeesAvailability = null != userAvailability ? userAvailability.getAttendeesAvailability() : null;
        Collection<Suggestion> suggestions = null != userAvailability ? userAvailability.getSuggestions() : null;
        // When both are present there are two columns, AttendeeAvailability then Suggestions, and
        // populate fills cells 0 and 1 in that same order.
        if ((null != attendeesAvailability) && (null != suggestions))
        {
            colNames = (new String[] {
                "AttendeeAvailability", "Suggestions"
            });
            // The cells hold Java lists.
            colTypes = (new int[] {
                Types.JAVA_OBJECT, Types.JAVA_OBJECT
            });
            colTypeNames = (new String[] {
                "JAVA_OBJECT", "JAVA_OBJECT"
            });
        } else
        if (null != attendeesAvailability)
        {
            colNames = (new String[] {
                "AttendeeAvailability"
            });
            colTypes = (new int[] {
                Types.JAVA_OBJECT
            });
            colTypeNames = (new String[] {
                "JAVA_OBJECT"
            });
        } else
        {
            colNames = (new String[] {
                "Suggestions"
            });
            colTypes = (new int[] {
                Types.JAVA_OBJECT
            });
            colTypeNames = (new String[] {
                "JAVA_OBJECT"
            });
        }
        // The count follows the chosen name array, so it is one or two; the label and type arrays
        // are assigned by reference, not copied.
        column_count = colNames.length;
        column_label = colNames;
        column_type = colTypes;
        // Every column is marked not case-sensitive, which agrees with isCaseSensitive returning
        // false for any index.
        column_case = new boolean[column_count];
        for (int i = 0; i < column_count; i++)
            column_case[i] = false;

        column_type_names = colTypeNames;
    }

    @Override
    public boolean isCaseSensitive(int i)
    {
        return false;
    }

    /**
     * These initializers run before the constructor body, so they do not overwrite the arrays the
     * constructor assigns.
     */
    private String colNames[] = null;
    private int colTypes[] = null;
    private String colTypeNames[] = null;

}
