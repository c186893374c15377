// Stand-in for the Java Map Projection Library (com.jhlabs.map.proj, not served by Maven Central):
// only the members the app uses.
package com.jhlabs.map.proj;

import com.jhlabs.map.Point2D;

/**
 * Creates projections by name. This stand-in knows only "epsg:3857".
 */
public class ProjectionFactory {

    public static Projection getNamedPROJ4CoordinateSystem(String name) {
        if ("epsg:3857".equalsIgnoreCase(name)) {
            return new SphericalMercatorProjection();
        }
        throw new IllegalArgumentException("Unsupported coordinate system: " + name);
    }

    /**
     * Spherical (web) Mercator, EPSG:3857: metres on a sphere of radius 6378137 m.
     */
    private static class SphericalMercatorProjection extends Projection {
        private static final double RADIUS = 6378137.0;

        @Override
        public Point2D.Double transform(Point2D.Double src, Point2D.Double dst) {
            double lambda = Math.toRadians(src.x);
            double phi = Math.toRadians(src.y);
            dst.x = RADIUS * lambda;
            dst.y = RADIUS * Math.log(Math.tan(Math.PI / 4 + phi / 2));
            return dst;
        }
    }
}
