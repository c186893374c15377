/*
 * Wraps one route point as a GeoJSON Feature, pairing a Geometry for its position with
 * RoutePointProperties for its attributes; Gson writes each field under the key its annotation
 * names, and the type string is fixed at "Feature".
 */
package ibc.mobile.itrip.geojson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * GeoJSON Feature: one route point with its geometry and properties.
 */
public class Feature {

    @SerializedName("type")
    @Expose
    private String type = "Feature";
    @SerializedName("geometry")
    @Expose
    private Geometry geometry;
    @SerializedName("properties")
    @Expose
    private RoutePointProperties properties;

    /**
     * Both arguments are stored as given, with no null check.
     */
    public Feature(Geometry geometry, RoutePointProperties properties) {
        this.geometry = geometry;
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public RoutePointProperties getProperties() {
        return properties;
    }
}
