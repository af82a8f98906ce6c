package flex.data.adapters;

import java.util.ArrayList;

/**
 * Stand-in for the list of changes of the data management services (LiveCycle Data Services, not
 * served by any registry): the changes of one synchronization, in order.
 */
public class ChangeObjectList extends ArrayList {
}
