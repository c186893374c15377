/*
 * Models where and when two moving objects meet or one overtakes the other. setParameters must run
 * before calcTimeAndDistance, which reads the stored type and speeds.
 */
package ibc.mobile.itrip.routing;

public class MeetingPoint {
    public static final double MEETING_DISTANCE_BUFFER = 1000;    // in metres

    public static final int MEETING = 0;
    public static final int OVERTAKE = 1;

    public double latitude, longitude, distance, time;
    public double baseSpeed, remoteSpeed;
    public int type;

    public DistancePoint basePoint, endPoint;

    public void setParameters(int type, double baseSpeed, double remoteSpeed) {
        this.type = type;
        this.baseSpeed = baseSpeed;
        this.remoteSpeed = remoteSpeed;
    }

    /**
     * Meeting uses the sum of the speeds and overtaking uses their difference. Distance is the
     * part covered at the base speed, e.g. meeting with base 10, remote 5 and distance 27780 gives
     * time 27780 / (15 × 1852) = 1 and stored distance 10 × 1852 × 1 = 18520.
     */
    public void calcTimeAndDistance(double distance) {
        if (this.type == MEETING) {
            time = (distance / ((baseSpeed + remoteSpeed) * 1852));
        }
        else {
            time = (distance / ((baseSpeed - remoteSpeed) * 1852));
        }
        this.distance = (baseSpeed * 1852 * time);
    }

    public void setCoords(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getDistance() {
        return distance;
    }

    public double getTime() {
        return time;
    }

    public int getType() {
        return type;
    }
}
