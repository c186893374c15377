// Stand-in for the Java Map Projection Library (com.jhlabs.map.proj, not served by Maven Central):
// only the members the app uses.
package com.jhlabs.map.proj;

import com.jhlabs.map.Point2D;

/**
 * A map projection from geographic coordinates to projected ones.
 */
public abstract class Projection {

    /**
     * Projects src (x = longitude, y = latitude, in degrees) and stores the result in dst.
     *
     * @return dst
     */
    public abstract Point2D.Double transform(Point2D.Double src, Point2D.Double dst);
}
