/*
 * Holds a Point and a Vector together in public mutable fields.
 */
package ibc.mobile.itrip.utils;

public class Track {

    public Point p;
    public Vector v;

    public Track(Point p, Vector v) {
        this.p = p;
        this.v = v;
    }
}
