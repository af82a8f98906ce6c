package ice.storm;

/**
 * Stand-in for the browser engine's content handler of a viewport (a renderer that no registry
 * serves); it renders nothing, so its printer has no pages.
 */
public class Pilot {
    protected StormBase storm;
    protected Viewport viewport;

    public StormBase getStorm() {
        return storm;
    }

    public StormPrinter createPrinter() {
        return new StormPrinter(new String[0]);
    }
}
