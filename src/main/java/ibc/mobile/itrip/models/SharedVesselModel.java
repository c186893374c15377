/*
 * Plain record of another vessel's shared position, with a timestamp, name, speed and course. The
 * constructor overwrites the 91/181 defaults, and token stays null until it is assigned directly.
 */
package ibc.mobile.itrip.models;

import java.util.Date;

public class SharedVesselModel {

    public String token;
    public Double latitude = 91.0;
    public Double longitude = 181.0;
    public Date stamp;
    public String name;
    public Double speed;
    public Double cog;

    public SharedVesselModel(Date stamp, String name, Double latitude, Double longitude, Double speed, Double cog) {
        this.stamp = stamp;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.cog = cog;
    }
}
