/*
 * Holds a coordinate, a partial distance value and an optional name, which stays empty when the
 * three-argument constructor is used; both constructors take latitude before longitude.
 */
package ibc.mobile.itrip.routing;

public class DistancePoint {
    public double longitude, latitude, partialDist;
    public String name = "";

    public DistancePoint(double lat, double longi, double dist) {
        latitude = lat;
        longitude = longi;
        partialDist = dist;
    }

    public DistancePoint(String name, double lat, double longi, double dist) {
        this.name = name;
        latitude = lat;
        longitude = longi;
        partialDist = dist;
    }
}
