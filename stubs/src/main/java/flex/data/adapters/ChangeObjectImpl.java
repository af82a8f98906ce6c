package flex.data.adapters;

/**
 * Stand-in for the change object of the data management services (LiveCycle Data Services, not
 * served by any registry): one change of a managed item with its previous, new and server
 * versions. Only the members the Flash Remoting code calls.
 */
public class ChangeObjectImpl {
    private Object previousVersion;
    private Object newVersion;
    private Object serverVersion;
    private flex.data.messages.DataMessage message;

    public Object getPreviousVersion() {
        return previousVersion;
    }

    public void setPreviousVersion(Object previousVersion) {
        this.previousVersion = previousVersion;
    }

    public Object getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(Object newVersion) {
        this.newVersion = newVersion;
    }

    public Object getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(Object serverVersion) {
        this.serverVersion = serverVersion;
    }

    /** The data message that carried the change. */
    public flex.data.messages.DataMessage getMessage() {
        return message;
    }

    public void setMessage(flex.data.messages.DataMessage message) {
        this.message = message;
    }
}
