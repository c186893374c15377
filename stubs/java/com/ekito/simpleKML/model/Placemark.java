// Stand-in for the simpleKML library (com.ekito.simpleKML), which Maven Central does not serve:
// only the members the app calls, written from its callers.
package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML Placemark. Its geometries (the members of a MultiGeometry included) are in document
 * order.
 */
public class Placemark extends Feature {

    private List<Geometry> geometryList = new ArrayList<>();

    public List<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(List<Geometry> geometryList) {
        this.geometryList = geometryList;
    }
}
