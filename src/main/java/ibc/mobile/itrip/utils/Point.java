package ibc.mobile.itrip.utils;

/**
 * A point of the plane (projected metres), for the CPA calculation in CPACalc.
 */
public class Point {

    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The point moved by the vector: this + v.
     */
    public Point add(Vector v) {
        return new Point(x + v.x, y + v.y);
    }

    /**
     * The vector from p to this point: this - p.
     */
    public Vector subtract(Point p) {
        return new Vector(x - p.x, y - p.y);
    }
}
