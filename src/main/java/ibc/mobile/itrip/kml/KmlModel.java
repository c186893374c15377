/*
 * Builds KML text: toString writes the XML header and the kml and Document elements, then each
 * placemark's own text in the order the placemarks were added. escape is shared with
 * LinePlacemarkModel.
 */
package ibc.mobile.itrip.kml;

import ibc.mobile.itrip.utils.LineBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML document made of line placemarks. toString() gives the document text.
 */
public class KmlModel {

    private final List<LinePlacemarkModel> linePlacemarks = new ArrayList<>();

    public KmlModel() {
    }

    public void addLinePlacemark(LinePlacemarkModel linePlacemark) {
        linePlacemarks.add(linePlacemark);
    }

    public List<LinePlacemarkModel> getLinePlacemarks() {
        return linePlacemarks;
    }

    @Override
    public String toString() {
        LineBuilder kml = new LineBuilder();
        kml.addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        kml.addLine("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
        kml.addLine("<Document>");
        for (LinePlacemarkModel linePlacemark : linePlacemarks) {
            kml.append(linePlacemark.toString());
        }
        kml.addLine("</Document>");
        kml.addLine("</kml>");
        return kml.toString();
    }

    static String escape(String text) {
        // & is replaced first, so the ampersands that the later replacements add are not escaped
        // again; for example "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
