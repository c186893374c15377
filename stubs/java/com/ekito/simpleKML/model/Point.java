// Stand-in for the simpleKML library (com.ekito.simpleKML), which Maven Central does not serve:
// only the members the app calls, written from its callers.
package com.ekito.simpleKML.model;

/**
 * A KML Point.
 */
public class Point extends Geometry {

    private Coordinate coordinates;

    public Coordinate getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinate coordinates) {
        this.coordinates = coordinates;
    }
}
