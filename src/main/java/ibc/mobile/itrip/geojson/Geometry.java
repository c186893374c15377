/*
 * Holds a GeoJSON geometry as a type string and a list of coordinate numbers, both set once by the
 * constructor and only read afterwards.
 */
package ibc.mobile.itrip.geojson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * GeoJSON geometry. A Point has the coordinates [longitude, latitude].
 */
public class Geometry {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("coordinates")
    @Expose
    private List<Double> coordinates;

    public Geometry(String type, List<Double> coordinates) {
        this.type = type;
        // The list itself is kept, not a copy, so later changes to it show here.
        this.coordinates = coordinates;
    }

    public String getType() {
        return type;
    }

    public List<Double> getCoordinates() {
        return coordinates;
    }
}
