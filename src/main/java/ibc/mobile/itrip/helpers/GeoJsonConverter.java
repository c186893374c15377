/*
 * Serialises a FeatureCollection to pretty-printed GeoJSON text with Gson, and can write that text
 * to a file.
 */
package ibc.mobile.itrip.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ibc.mobile.itrip.geojson.FeatureCollection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class GeoJsonConverter {

    public static String toGeoJson(FeatureCollection featureCollection) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(featureCollection);
    }

    public static void saveToFile(FeatureCollection featureCollection, File file) throws IOException {
        String geoJson = toGeoJson(featureCollection);
        // FileWriter overwrites an existing file rather than appending to it. Try-with-resources
        // closes the writer even when write throws, and the IOException still reaches the caller.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(geoJson);
        }
    }
}
