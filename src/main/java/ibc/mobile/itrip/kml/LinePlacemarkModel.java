package ibc.mobile.itrip.kml;

import ibc.mobile.itrip.utils.LineBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML Placemark holding one LineString: a title, a time stamp and the line's points.
 */
public class LinePlacemarkModel {

    private String title;
    private String timestamp;
    private final List<double[]> points = new ArrayList<>();

    public LinePlacemarkModel() {
    }

    /**
     * The time of the placemark, in the form yyyy-MM-ddTHH:mm:ssZ.
     */
    public void addTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void addTitle(String title) {
        this.title = title;
    }

    public void addPoint(double latitude, double longitude) {
        points.add(new double[]{latitude, longitude});
    }

    /**
     * The Placemark element. KML coordinates are written longitude,latitude,altitude.
     */
    @Override
    public String toString() {
        LineBuilder kml = new LineBuilder();
        kml.addLine("<Placemark>");
        if (title != null) {
            kml.addLine("<name>" + KmlModel.escape(title) + "</name>");
        }
        if (timestamp != null) {
            kml.addLine("<TimeStamp><when>" + KmlModel.escape(timestamp) + "</when></TimeStamp>");
        }
        kml.addLine("<LineString>");
        kml.addLine("<tessellate>1</tessellate>");
        kml.append("<coordinates>");
        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            kml.append((i > 0 ? " " : "") + point[1] + "," + point[0] + ",0");
        }
        kml.addLine("</coordinates>");
        kml.addLine("</LineString>");
        kml.addLine("</Placemark>");
        return kml.toString();
    }
}
