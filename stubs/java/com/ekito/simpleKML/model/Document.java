// Stand-in for the simpleKML library (com.ekito.simpleKML), which Maven Central does not serve:
// only the members the app calls, written from its callers.
package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML Document: a container of features, in document order.
 */
public class Document extends Feature {

    private List<Feature> featureList = new ArrayList<>();

    public List<Feature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<Feature> featureList) {
        this.featureList = featureList;
    }
}
