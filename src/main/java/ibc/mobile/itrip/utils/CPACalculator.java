/*
 * Computes the closest point of approach between own vessel and a target from speeds, courses,
 * target bearing and distance, using static fields shared by every caller. calc stores its inputs
 * and then fills cpaTime and cpaDistance. Every other method reads those stored fields, so its
 * result reflects only the most recent calc call.
 */
package ibc.mobile.itrip.utils;

public abstract class CPACalculator {
    public static Double cpaDistance;
    public static Double cpaTime;

    private static Double speed;
    private static Double course;
    private static Double targetSpeed;
    private static Double targetCourse;
    private static Double targetDistance;
    private static Double targetBearing;

    public static void calc(Double p1_speed, Double p1_course, Double p2_speed, Double p2_course, Double tg_bearing, Double tg_distance) {
        speed = p1_speed;
        course = p1_course;
        targetSpeed = p2_speed;
        targetCourse = p2_course;
        targetDistance = tg_distance;
        targetBearing = tg_bearing;
        cpaTime = timeToCpa();
        cpaDistance = distanceToCpa();
    }

    public static Double angleBetween() {
        double angleDiff = course - targetCourse;
        // Brings the difference into 0 to 360 for courses in that range; for example, course 10
        // and target course 350 give -340, which becomes 20.
        angleDiff = (angleDiff >= 0) ? angleDiff : 360 + angleDiff;
        return angleDiff;
    }

    public static Double A() {
        // atan returns an angle between -90 and 90 degrees.
        double the_a = Math.atan((speed * Math.sin(Math.toRadians(angleBetween()))) / (targetSpeed - (speed * Math.cos(Math.toRadians(angleBetween()))))); // radians
        return  Math.toDegrees(the_a);
    }

    public static Double relativeCourse() {
        return 180 - A() - angleBetween();
    }

    public static Double relativeSpeed() {
        double relSpeed = (speed * Math.sin(Math.toRadians(angleBetween()))) / Math.sin(Math.toRadians(A()));
        return relSpeed;
    }

    public static Double absoluteCourse() {
        return relativeCourse() + course + 180;
    }

    public static Double angleBetweenVC() {
        return 360 - absoluteCourse() - (180 - targetBearing);
    }

    public static Double distanceToCpa() {
        return  targetDistance * Math.sin(Math.toRadians(angleBetweenVC()));
    }

    public static Double targetBearingAtCpa() {
        return 90 - angleBetweenVC() + targetBearing;
    }

    public static Double relativeDistanceToCpa() {
        return targetDistance * Math.cos(Math.toRadians(angleBetweenVC()));
    }

    public static Double timeToCpa() {
        // Divides the relative distance to the CPA by the relative speed, so the time unit follows
        // the distance and speed units passed to calc.
        return relativeDistanceToCpa()/relativeSpeed();
    }
}
