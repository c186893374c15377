/*
 * Represents one point of a route, with its position, index, name, a course, a previous course,
 * the distance to the next point, favourite and highlighted flags and an optional point id. Every
 * constructor assigns the fields and then calls setConditionCourses, which derives the condition
 * flags and offset courses from the two courses. When the previous course is zero or more, it also
 * places a buffer point behind the position along the reversed previous course. A negative course
 * counts as absent.
 */
package ibc.mobile.itrip.routing;

import ibc.mobile.itrip.utils.MapUtils;

import java.util.Date;

import org.mapsforge.core.model.LatLong;

public class RoutingPoint {
    public LatLong point;
    public int index, condition, condition2;
    public double c1_coumin, c2_coumin, course, prevcourse, distanceNext, farDistance = 0, ete = 0;
    public Date eta = null;
    public String name;
    public LatLong buffPoint;
    public boolean favourite, highlighted;
    public int pointId;
    public static final double DISTANCE_BUFFER = 200;

    public RoutingPoint(int index, String name, LatLong point, double course, double prevcourse, double distanceNext) {
        this.index = index;
        this.name = name;
        this.point = point;
        this.course = course;
        this.prevcourse = prevcourse;
        this.distanceNext = distanceNext;
        this.favourite = false;
        setConditionCourses();
    }

    public RoutingPoint(int index, String name, LatLong point, double course, double prevcourse, double distanceNext, boolean favourite) {
        this.index = index;
        this.name = name;
        this.point = point;
        this.course = course;
        this.prevcourse = prevcourse;
        this.distanceNext = distanceNext;
        this.favourite = favourite;
        setConditionCourses();
    }

    public RoutingPoint(int index, String name, LatLong point, double course, double prevcourse, double distanceNext, boolean favourite, int pointId) {
        this.index = index;
        this.name = name;
        this.point = point;
        this.course = course;
        this.prevcourse = prevcourse;
        this.distanceNext = distanceNext;
        this.favourite = favourite;
        this.pointId = pointId;
        setConditionCourses();
    }

    public RoutingPoint(int index, String name, LatLong point, double course, double prevcourse, double distanceNext, boolean favourite, boolean highlighted, int pointId) {
        this.index = index;
        this.name = name;
        this.point = point;
        this.course = course;
        this.prevcourse = prevcourse;
        this.distanceNext = distanceNext;
        this.favourite = favourite;
        this.highlighted = highlighted;
        this.pointId = pointId;
        setConditionCourses();
    }

    public void setFavourite(boolean fav) {
        this.favourite = fav;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Gives the opposite bearing, e.g. 30 becomes -150 and then 210, while 200 becomes 20.
     */
    private double invertCourse(double course) {
        return normalizeCourse(course - 180);
    }

    /**
     * Adds 360 only once, so -90 becomes 270 but -450 only reaches -90; values of 360 or more are
     * returned unchanged.
     */
    public static double normalizeCourse(double course)
    {
        if (course < 0) return (course + 360);
        else return course;
    }

    /**
     * Moves courses strictly between 180 and 360 to the negative side, e.g. 270 becomes -90; 180
     * and 360 are returned as they are.
     */
    public static double semiCourse(double course)
    {
        if ((course > 180) && (course < 360)) return (course - 360);
        else return course;
    }

    /**
     * When a course is negative, its condition flag is 0, its offset course keeps its default of 0
     * and, for the previous course, buffPoint stays null.
     */
    private void setConditionCourses() {
        if (course>=0) {
            condition = 1;
            // The offset is the course minus 270, normalised, e.g. 90 gives -180 and then 180,
            // while 300 gives 30.
            c1_coumin = normalizeCourse(course - 270);
        }
        else {
            condition = 0;
        }

        if (prevcourse>=0) {
            condition2 = 1;

            // Do the work for condition2
            buffPoint = MapUtils.getDestinationPoint(this.point, invertCourse(prevcourse), DISTANCE_BUFFER);
            c2_coumin = normalizeCourse(prevcourse - 270);
        }
        else {
            condition2 = 0;
        }
    }
}
