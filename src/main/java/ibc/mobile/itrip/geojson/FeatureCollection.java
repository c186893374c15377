/*
 * Holds the Feature list that Gson writes as a GeoJSON FeatureCollection, with the type fixed at
 * "FeatureCollection"; features are appended one at a time through addFeature.
 */
package ibc.mobile.itrip.geojson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoJSON FeatureCollection of route points, read and written with Gson.
 */
public class FeatureCollection {

    @SerializedName("type")
    @Expose
    private String type = "FeatureCollection";
    @SerializedName("features")
    @Expose
    private List<Feature> features = new ArrayList<>();

    public FeatureCollection() {
    }

    /**
     * Features keep the order they were added, and neither duplicates nor null are rejected.
     */
    public void addFeature(Feature feature) {
        features.add(feature);
    }

    public String getType() {
        return type;
    }

    public List<Feature> getFeatures() {
        return features;
    }
}
