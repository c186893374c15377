package ibc.mobile.itrip.utils;

public class GeoUtils {

    // Radio medio de la Tierra en metros (same sphere as MapUtils)
    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * Cross-track error in metres, on a sphere: the distance from the boat to the great circle
     * that reaches the goal on the given course.
     *
     * @param distanceToGoal distance from the boat to the goal, in metres
     * @param course         course of the leg towards the goal, in degrees
     * @param bearingToGoal  bearing from the boat to the goal, in degrees
     * @return positive when the goal lies to the right of the course (the boat is left of the
     *         leg), negative when it lies to the left
     */
    public static double xtk(double distanceToGoal, double course, double bearingToGoal) {
        double angularDistance = distanceToGoal / EARTH_RADIUS;
        double angle = Math.toRadians(bearingToGoal - course);
        return Math.asin(Math.sin(angularDistance) * Math.sin(angle)) * EARTH_RADIUS;
    }
}
