/*
 * Base of messages, appointments, contacts and tasks: holds only the server id, which is set and
 * returned unchanged.
 */
package coldfusion.exchange;

/**
 * An item read from or written to Exchange, named by its server id.
 */
public class ExchangeAbstractObject implements java.io.Serializable {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
