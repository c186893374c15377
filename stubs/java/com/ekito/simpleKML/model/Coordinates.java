// Stand-in for the simpleKML library (com.ekito.simpleKML), which Maven Central does not serve:
// only the members the app calls, written from its callers.
package com.ekito.simpleKML.model;

import java.util.ArrayList;

/**
 * The coordinate tuples of a KML coordinates element, separated by white space.
 */
public class Coordinates {

    private ArrayList<Coordinate> list = new ArrayList<>();

    /**
     * Parses the text of a coordinates element. White space around the commas inside a tuple is
     * allowed.
     */
    public Coordinates(String text) {
        String normalized = text.trim().replaceAll("\\s*,\\s*", ",");
        if (normalized.isEmpty()) {
            return;
        }
        for (String tuple : normalized.split("\\s+")) {
            list.add(new Coordinate(tuple));
        }
    }

    public ArrayList<Coordinate> getList() {
        return list;
    }
}
