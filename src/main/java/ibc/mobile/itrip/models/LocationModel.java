/*
 * Holds one reading of the own vessel's state as plain mutable fields. The no-argument constructor
 * leaves numbers at 0 and references at null, and each value is set by its own setter, so a model
 * read before all setters have run holds partly default values.
 */
package ibc.mobile.itrip.models;

import java.util.Date;

/**
 * Snapshot of the own vessel's position data published by LocationService for the UI.
 * estHdgRot is -99999 when no heading rotation is known. avgbng is the course the projected
 * positions start from.
 */
public class LocationModel {

    /**
     * Latitude and longitude are doubles while bearing, accuracy and the estimates are floats, so
     * the position keeps more precision than the angles.
     */
    private double latitude;
    private double longitude;
    private String latH;
    private String lonH;
    private float bearing;
    private int heading;
    private float accuracy;
    private double speed;
    private double rot;
    private float estCogRot;
    /**
     * A float holds -99999 exactly, so the unknown marker survives the setter and can be compared
     * with ==.
     */
    private float estHdgRot;
    private float avgbng;
    private int mmsi;
    private Date dateTime;
    /**
     * The array has no fixed length here, and getDimensions returns the stored array itself, so
     * changes a caller makes to it show in the model.
     */
    private double[] dimensions;

    public LocationModel() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatH(String latH) {
        this.latH = latH;
    }

    public void setLonH(String lonH) {
        this.lonH = lonH;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setRot(double rot) {
        this.rot = rot;
    }

    public float getEstCogRot() {
        return estCogRot;
    }

    public void setEstCogRot(float estCogRot) {
        this.estCogRot = estCogRot;
    }

    public float getEstHdgRot() {
        return estHdgRot;
    }

    public void setEstHdgRot(float estHdgRot) {
        this.estHdgRot = estHdgRot;
    }

    public float getAvgbng() {
        return avgbng;
    }

    public void setAvgbng(float avgbng) {
        this.avgbng = avgbng;
    }

    public void setMmsi(int mmsi) {
        this.mmsi = mmsi;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public double[] getDimensions() {
        return dimensions;
    }

    public void setDimensions(double[] dimensions) {
        this.dimensions = dimensions;
    }
}
