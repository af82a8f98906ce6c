/*
 * A serializable bean pairing a time zone id with its display name; both start null and change
 * only through the setters.
 */
package coldfusion.exchange.webservice;

/**
 * A time zone as the server names it.
 */
public class CFTimeZone implements java.io.Serializable {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
