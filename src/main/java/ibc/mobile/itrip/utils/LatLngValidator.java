/*
 * Reports whether latitude is within [-90, 90] and longitude within [-180, 180], with inclusive
 * bounds.
 */
package ibc.mobile.itrip.utils;

public class LatLngValidator {
    public static boolean validate(double latitude, double longitude) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return false;
        }
        return true;
    }
}
