package ibc.mobile.itrip.utils;

/**
 * A vector of the plane (projected metres, or metres per second for a velocity), for the CPA
 * calculation in CPACalc.
 */
public class Vector {

    public float x;
    public float y;

    public Vector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * this - v.
     */
    public Vector subtract(Vector v) {
        return new Vector(x - v.x, y - v.y);
    }

    /**
     * This vector scaled by s.
     */
    public Vector multiply(float s) {
        return new Vector(x * s, y * s);
    }
}
