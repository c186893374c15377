package ibc.mobile.itrip.helpers;

public class GeometryHelper {

    /**
     * Distance from point (px, py) to the segment (x1, y1)-(x2, y2), in the units of the
     * arguments (screen pixels for the callers). A segment of zero length counts as a point.
     */
    public static double distanceSegmentPoint(double px, double py, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double lengthSquared = dx * dx + dy * dy;
        double t = 0;
        if (lengthSquared > 0) {
            // Proyección del punto sobre la recta, limitada al segmento
            t = ((px - x1) * dx + (py - y1) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
        }
        double nearestX = x1 + t * dx;
        double nearestY = y1 + t * dy;
        return Math.hypot(px - nearestX, py - nearestY);
    }
}
