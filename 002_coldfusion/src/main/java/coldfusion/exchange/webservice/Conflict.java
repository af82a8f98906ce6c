/*
 * Plain data holder that summarises a scheduling conflict: a conflict type, a free/busy status and
 * four member counts. Its setters store values as given, so nothing checks that the available,
 * conflicting and no-data counts add up to numberOfMembers or are non-negative.
 */
package coldfusion.exchange.webservice;

public class Conflict {

    private String conflictType;
    /**
     * Total members; the three counts below are kept independently of this one, and unset counts
     * stay 0.
     */
    private int numberOfMembers;
    private int numberOfMembersAvailable;
    private int numberOfMembersWithConflict;
    private int numberOfMembersWithNoData;
    private String freeBusyStatus;
    
    public String getConflictType() {
        return conflictType;
    }
    public int getNumberOfMembers() {
        return numberOfMembers;
    }
    public int getNumberOfMembersAvailable() {
        return numberOfMembersAvailable;
    }
    public int getNumberOfMembersWithConflict() {
        return numberOfMembersWithConflict;
    }
    public int getNumberOfMembersWithNoData() {
        return numberOfMembersWithNoData;
    }
    public String getFreeBusyStatus() {
        return freeBusyStatus;
    }
    public void setConflictType(String conflictType) {
        this.conflictType = conflictType;
    }
    public void setNumberOfMembers(int numberOfMembers) {
        this.numberOfMembers = numberOfMembers;
    }
    public void setNumberOfMembersAvailable(int numberOfMembersAvailable) {
        this.numberOfMembersAvailable = numberOfMembersAvailable;
    }
    public void setNumberOfMembersWithConflict(int numberOfMembersWithConflict) {
        this.numberOfMembersWithConflict = numberOfMembersWithConflict;
    }
    public void setNumberOfMembersWithNoData(int numberOfMembersWithNoData) {
        this.numberOfMembersWithNoData = numberOfMembersWithNoData;
    }
    public void setFreeBusyStatus(String freeBusyStatus) {
        this.freeBusyStatus = freeBusyStatus;
    }
}
