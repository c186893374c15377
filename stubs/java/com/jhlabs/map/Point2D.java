// Stand-in for the Java Map Projection Library (com.jhlabs.map, not served by Maven Central):
// only the members the app uses.
package com.jhlabs.map;

/**
 * A point with double coordinates.
 */
public abstract class Point2D {

    public static class Double extends Point2D {
        public double x;
        public double y;

        public Double(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "Point2D.Double[" + x + ", " + y + "]";
        }
    }
}
