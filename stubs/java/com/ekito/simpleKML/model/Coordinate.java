// Stand-in for the simpleKML library (com.ekito.simpleKML), which Maven Central does not serve:
// only the members the app calls, written from its callers.
package com.ekito.simpleKML.model;

/**
 * One KML coordinate tuple "longitude,latitude[,altitude]".
 */
public class Coordinate {

    private Double longitude;
    private Double latitude;
    private Double altitude;

    /**
     * Parses a tuple such as "-56.2,-34.9,0". Throws NumberFormatException or
     * ArrayIndexOutOfBoundsException when the tuple has no valid longitude and latitude.
     */
    public Coordinate(String tuple) {
        String[] parts = tuple.trim().split(",");
        longitude = Double.parseDouble(parts[0].trim());
        latitude = Double.parseDouble(parts[1].trim());
        if (parts.length > 2 && !parts[2].trim().isEmpty()) {
            altitude = Double.parseDouble(parts[2].trim());
        }
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getAltitude() {
        return altitude;
    }
}
