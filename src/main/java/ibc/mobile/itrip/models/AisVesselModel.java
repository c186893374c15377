/*
 * Gathers what is known about one AIS target in public fields: static voyage data, the latest
 * position report, aid-to-navigation details and closest-point-of-approach results. setVesselData,
 * setPositionData and setAidData each overwrite a different subset of fields, and every one of
 * them sets mmsi. A record fed by several message kinds therefore keeps whatever the other setters
 * last wrote. setPositionData stamps lastReceivedPos, which isExpired and
 * getSecondsSinceLastUpdate measure against the clock. updateCPA reads the stored position, course
 * and speed, projects both tracks and stores cpaTime and cpaDistance. The checked, expanded and
 * trackedId state sits behind synchronized accessors.
 */
package ibc.mobile.itrip.models;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import ibc.mobile.itrip.helpers.AisCatalog;
import ibc.mobile.itrip.routing.MeetingPoint;
import ibc.mobile.itrip.utils.CPACalc;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.utils.Point;
import ibc.mobile.itrip.utils.Track;
import ibc.mobile.itrip.utils.Vector;

import org.mapsforge.core.model.LatLong;

public class AisVesselModel {
    public Integer mmsi = -1;
    public Integer to_bow;
    public Integer to_stern;
    public Integer to_starboard;
    public Integer to_port;

    // Static Data
    public Integer ais_version = -1;
    public Integer imo_number = -1;
    public String call_sign = "N/D";
    public String vessel_name = "N/D";
    public Integer ship_type = -1;
    public Integer fix_type = -1;
    public Integer eta_month = -1;
    public Integer eta_day = -1;
    public Integer eta_hour = -1;
    public Integer eta_minute = -1;
    public Double draught = 0.0;
    public String destination = "N/D";
    public Integer terminal_ready = -1;

    //Position Data

    public String sentence_type = "N/D";
    public Integer message_type = 0;
    public Integer nav_status = -1;
    public Double rate_of_turn = 128.0;
    public Double speed = 0.0;
    public Double accuracy = 0.0;
    /**
     * Latitude 91 and longitude 181 lie outside the valid ranges and mark that no position has
     * been received yet; updateCPA returns early while either value is still in place.
     */
    public Double latitude = 91.0;
    public Double longitude = 181.0;
    public Double course = 0.0;
    public Integer heading = 511;
    public Integer time_stamp = -1;
    public Integer maneuver = -1;
    public String spare = "N/D";
    public Integer raim = -1;
    public Integer radio = -1;


    // Aids
    public Integer aid_type = 0;
    public Boolean virtual_aid = false;

    /**
     * These stay at Double.MAX_VALUE until setPositionData supplies values.
     */
    public Double distanceTo = Double.MAX_VALUE;
    public Double bearingTo = Double.MAX_VALUE;

    //CPA
    public Double cpaTime = Double.MAX_VALUE;
    /**
     * cpaTime and cpaDistance stay at MAX_VALUE until updateCPA gets past its early return, and
     * they keep their last values whenever it returns early.
     */
    public Double cpaDistance = Double.MAX_VALUE;


    public int starred = 0;
    public int nearest=0;


    /**
     * checked, expanded and trackedId are accessed only through synchronized methods, so they are
     * guarded by this object's monitor; the public fields are not.
     */
    private boolean checked = false;

    private boolean expanded = false;

    /**
     * A positive value means the vessel is tracked; zero (the default) or a negative value means
     * it is not.
     */
    private int trackedId = 0;

    public long lastReceivedPos = 0;
    public MeetingPoint meetingPoint = null;

    /**
     * Field initializers run before this body, so vessel_name and call_sign end up empty rather
     * than "N/D". The receive time is set to now, so a new record does not count as expired.
     */
    public AisVesselModel()
    {
        this.vessel_name = "";
        this.call_sign = "";
        this.lastReceivedPos = System.currentTimeMillis();
    }

    /**
     * Full static-data update that replaces every listed field, storing nulls where nulls are
     * passed, and leaves the position fields and receive time untouched.
     */
    public void setVesselData(
            Integer mmsi,
            Integer ais_version,
            Integer imo_number,
            String call_sign,
            String vessel_name,
            Integer ship_type,
            Integer to_bow,
            Integer to_port,
            Integer to_starboard,
            Integer to_stern,
            Integer fix_type,
            Integer eta_month,
            Integer eta_day,
            Integer eta_hour,
            Integer eta_minute,
            Double draught,
            String destination,
            Integer terminal_ready
    ) {
        this.mmsi = mmsi;
        this.ais_version = ais_version;
        this.imo_number = imo_number;
        this.call_sign = call_sign;
        this.vessel_name = vessel_name;
        this.ship_type = ship_type;
        this.to_bow = to_bow;
        this.to_port = to_port;
        this.to_starboard = to_starboard;
        this.to_stern = to_stern;
        this.fix_type = fix_type;
        this.eta_month = eta_month;
        this.eta_day = eta_day;
        this.eta_hour = eta_hour;
        this.eta_minute = eta_minute;
        this.draught = draught;
        this.destination = destination;
        this.terminal_ready = terminal_ready;
    }


    /**
     * Shorter static-data update that replaces only identity, type and dimensions, leaving IMO,
     * ETA, draught, destination and the other static fields as they were.
     */
    public void setVesselData(
            Integer mmsi,
            String call_sign,
            String vessel_name,
            Integer ship_type,
            Integer to_bow,
            Integer to_port,
            Integer to_starboard,
            Integer to_stern
    ) {
        this.mmsi = mmsi;
        this.call_sign = call_sign;
        this.vessel_name = vessel_name;
        this.ship_type = ship_type;
        this.to_bow = to_bow;
        this.to_port = to_port;
        this.to_starboard = to_starboard;
        this.to_stern = to_stern;
    }


    /**
     * Copies the position report over the current values and restamps lastReceivedPos with the
     * current time, which restarts the expiry countdown.
     */
    public void setPositionData(
            Integer mmsi,
            String sentence_type,
            Integer nav_status,
            Double rate_of_turn,
            Double speed,
            Double accuracy,
            Double latitude,
            Double longitude,
            Double course,
            Integer heading,
            Integer time_stamp,
            Integer maneuver,
            String spare,
            Integer raim,
            Integer radio,
            Double distanceTo,
            Double bearingTo,
            double sog,
            double cog) {
        this.mmsi = mmsi;
        this.sentence_type = sentence_type;
        this.nav_status = nav_status;
        this.rate_of_turn = rate_of_turn;
        this.speed = speed;
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        this.heading = heading;
        this.time_stamp = time_stamp;
        this.maneuver = maneuver;
        this.spare = spare;
        this.raim = raim;
        this.radio = radio;
        this.distanceTo = distanceTo;
        this.bearingTo = bearingTo;
        this.lastReceivedPos=System.currentTimeMillis();
    }

    /**
     * Aid-to-navigation update that stores the name in vessel_name. Unlike setPositionData, it
     * leaves lastReceivedPos alone, so an aid's age counts from creation or from the last position
     * report.
     */
    public void setAidData(
            Integer mmsi,
            Integer message_type,
            Integer aid_type,
            Double latitude,
            Double longitude,
            String name,
            Integer to_bow,
            Integer to_port,
            Integer to_starboard,
            Integer to_stern,
            Boolean virtual_aid) {
        this.mmsi = mmsi;
        this.message_type = message_type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.aid_type = aid_type;
        this.to_bow = to_bow;
        this.to_port = to_port;
        this.to_starboard = to_starboard;
        this.to_stern = to_stern;
        this.virtual_aid = virtual_aid;
        this.vessel_name = name;
    }

    /**
     * Moves each position forward by one second's travel along its direction, turns start and end
     * points into planar vectors, and hands both tracks to CPACalc. selfBearing is the own ship's
     * direction and selfSpeed its speed in knots.
     */
    public void updateCPA(double selfLat, double selfLon, float selfBearing, double selfSpeed) {

        // If either position is still at its 91/181 sentinel, there is no fix to work from, and
        // returning keeps the previous CPA values.
        if (selfLat == 91.0 || selfLon == 181.0  || latitude == 91.0 || longitude == 181.0) {
            return;
        }
        // For example, 10 knots becomes 10 × 1852 / 3600 ≈ 5.14 metres per second.
        LatLong selfDestLatLong = MapUtils.getDestinationPoint(
                new LatLong(selfLat, selfLon),
                selfBearing,
                selfSpeed*1852/60/60 // knots to m/s
        );

        // A null target speed counts as 0, which gives a zero vector, so the target is treated as
        // stationary.
        LatLong vesselDestLatLong = MapUtils.getDestinationPoint(
                new LatLong(latitude, longitude),
                course,
                (speed != null? speed : 0)*1852/60/60 // knots to m/s
        );



        // Web Mercator gives planar metres for the vector math. Its distances are stretched by
        // 1/cos(latitude), so the distance is scaled back to ground metres at the own latitude.
        Projection p = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857");
        // PROJ4 points take x as longitude and y as latitude, so the coordinates are swapped
        // relative to LatLong.
        Point2D.Double vesselPoint = p.transform(new Point2D.Double(longitude, latitude), new Point2D.Double(0.0, 0.0));
        Point2D.Double vesselDestPoint = p.transform(new Point2D.Double(vesselDestLatLong.longitude, vesselDestLatLong.latitude), new Point2D.Double(0.0, 0.0));
        Point2D.Double selfPoint = p.transform(new Point2D.Double(selfLon, selfLat), new Point2D.Double(0.0, 0.0));
        Point2D.Double selfDestPoint = p.transform(new Point2D.Double(selfDestLatLong.longitude, selfDestLatLong.latitude), new Point2D.Double(0.0, 0.0));


        // Each vector is destination minus start in projected units, narrowed to float for the
        // Point, Vector and Track classes.
        Vector selfV = new Vector((float)(selfDestPoint.x-selfPoint.x), (float)(selfDestPoint.y-selfPoint.y));
        Vector vesselV = new Vector((float)(vesselDestPoint.x-vesselPoint.x), (float)(vesselDestPoint.y-vesselPoint.y));
        Track selfTrack = new Track(new Point((float)selfPoint.x, (float)selfPoint.y), selfV);
        Track vesselTrack = new Track(new Point((float)vesselPoint.x, (float)vesselPoint.y), vesselV);

        // Time gets no latitude correction because both tracks are stretched by nearly the same
        // factor, which cancels out in the ratio of separation to closing speed.
        this.cpaTime = (double) CPACalc.cpa_time(selfTrack,vesselTrack);
        // Multiplying by cos(selfLat) removes the Mercator stretch: at 60° latitude the cosine is
        // 0.5, so 2000 projected metres become 1000 ground metres.
        this.cpaDistance = CPACalc.cpa_distance(selfTrack,vesselTrack) * Math.cos(Math.toRadians(selfLat));

    }



    public long getLastReceivedPos() {
        return lastReceivedPos;
    }

    public void setLastReceivedPos(long lastReceivedPos) {
        this.lastReceivedPos = lastReceivedPos;
    }

    /**
     * A stamp of 0 always counts as expired. With minutes = 10 the limit is 10 × 60 × 1000 =
     * 600000 ms, and the L suffix makes that last multiplication long.
     */
    public boolean isExpired(int minutes) {
        if ( this.lastReceivedPos == 0 ) return true;
        long diff = System.currentTimeMillis() - this.lastReceivedPos;
        return diff > minutes*60*1000L;
    }

    /**
     * Returns whole seconds, truncated, so 2500 ms since the stamp gives 2; a zero stamp yields
     * Long.MAX_VALUE.
     */
    public long getSecondsSinceLastUpdate () {
        if ( this.lastReceivedPos == 0 ) return Long.MAX_VALUE;
        long diff = System.currentTimeMillis() - this.lastReceivedPos;
        return diff/ 1000;
    }

    public synchronized boolean isChecked() {
        return checked;
    }


    public synchronized void setChecked(boolean checked) {
        this.checked = checked;
    }


    public synchronized boolean isExpanded () {
        return expanded;
    }


    public synchronized void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public synchronized boolean isTracked() {
        return this.trackedId > 0;
    }

    public synchronized int getTrackedId() {
        return trackedId;
    }


    public synchronized void setTrackedId(int tracked) {
        this.trackedId = tracked;
    }

    /**
     * The flag asset path is looked up from the MMSI alone through AisCatalog.
     */
    public String getFlagPath() {
        return AisCatalog.getFlagAssetPath(mmsi);
    }
}
