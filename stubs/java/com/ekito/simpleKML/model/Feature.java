// Stand-in for the simpleKML library (com.ekito.simpleKML), which Maven Central does not serve:
// only the members the app calls, written from its callers.
package com.ekito.simpleKML.model;

/**
 * A KML feature: a Document, a Folder or a Placemark.
 */
public abstract class Feature {

    private String name;
    private String description;
    private String styleUrl;
    private TimeStamp timePrimitive;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    /**
     * The feature's TimeStamp, or null when it has none.
     */
    public TimeStamp getTimePrimitive() {
        return timePrimitive;
    }

    public void setTimePrimitive(TimeStamp timePrimitive) {
        this.timePrimitive = timePrimitive;
    }
}
