// Stand-in for the simpleKML library (com.ekito.simpleKML), which Maven Central does not serve:
// only the members the app calls, written from its callers.
package com.ekito.simpleKML.model;

/**
 * A KML geometry: a Point or a LineString.
 */
public abstract class Geometry {
}
