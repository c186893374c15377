/*
 * A named map position with an image reference, held in public fields that the constructor sets.
 */
package ibc.mobile.itrip.utils;

public class BuoyItem {
    public double latitude;
    public double longitude;
    public String name;
    public String imagen;

    public BuoyItem(double lat, double lon, String nam, String img) {

        latitude  = lat;
        longitude = lon;
        name      = nam;
        imagen    = img;
    }
}
