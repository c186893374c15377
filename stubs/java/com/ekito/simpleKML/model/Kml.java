// Stand-in for the simpleKML library (com.ekito.simpleKML), which Maven Central does not serve:
// only the members the app calls, written from its callers.
package com.ekito.simpleKML.model;

/**
 * The root of a KML document: its top-level feature (usually a Document).
 */
public class Kml {

    private Feature feature;

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }
}
