package ice.util.unit;

/**
 * Stand-in for the browser engine's length in points (a renderer that no registry serves).
 */
public class PointUnit {
    private final double points;

    public PointUnit(double points) {
        this.points = points;
    }

    public double getPoints() {
        return points;
    }
}
