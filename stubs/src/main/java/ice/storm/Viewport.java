package ice.storm;

/**
 * Stand-in for a frame of the browser engine (a renderer that no registry serves): its id, the
 * location loaded in it and the content handler showing it. Frames have no child frames here.
 */
public class Viewport {
    private final String id;
    private String location;
    private Pilot pilot;

    public Viewport(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public Pilot getPilot() {
        return pilot;
    }

    void setLoaded(String location, Pilot pilot) {
        this.location = location;
        this.pilot = pilot;
    }

    public Viewport getFirstChild() {
        return null;
    }

    public Viewport getNextSibling() {
        return null;
    }
}
