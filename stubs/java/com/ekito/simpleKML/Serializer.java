// Stand-in for the simpleKML library (com.ekito.simpleKML), which Maven Central does not serve:
// only the members the app calls, written from its callers.
package com.ekito.simpleKML;

import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.ekito.simpleKML.model.TimeStamp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads a KML document into the model: Document and Folder with their features, Placemark with
 * name, description, styleUrl, TimeStamp and its Point and LineString geometries (also inside a
 * MultiGeometry). Other elements are skipped. Element names are matched without their namespace.
 */
public class Serializer {

    public Serializer() {
    }

    public Kml read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    /**
     * Parses the stream; the stream is not closed. Throws on malformed XML or when the root
     * element is not kml.
     */
    public Kml read(InputStream in) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);

        parser.nextTag();
        if (!"kml".equals(parser.getName())) {
            throw new XmlPullParserException("Root element is not kml: " + parser.getName(), parser, null);
        }
        Kml kml = new Kml();
        while (nextChild(parser)) {
            Feature feature = readFeature(parser);
            if (feature != null && kml.getFeature() == null) {
                kml.setFeature(feature);
            }
        }
        return kml;
    }

    /**
     * Reads the feature at the current START_TAG, or skips the element and returns null when it
     * is not a feature this model knows.
     */
    private Feature readFeature(XmlPullParser parser) throws XmlPullParserException, IOException {
        switch (parser.getName()) {
            case "Document":
                Document document = new Document();
                readContainer(parser, document, document.getFeatureList());
                return document;
            case "Folder":
                Folder folder = new Folder();
                readContainer(parser, folder, folder.getFeatureList());
                return folder;
            case "Placemark":
                return readPlacemark(parser);
            default:
                skip(parser);
                return null;
        }
    }

    private void readContainer(XmlPullParser parser, Feature container, List<Feature> features)
            throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            if (!readCommon(parser, container)) {
                Feature feature = readFeature(parser);
                if (feature != null) {
                    features.add(feature);
                }
            }
        }
    }

    private Placemark readPlacemark(XmlPullParser parser) throws XmlPullParserException, IOException {
        Placemark placemark = new Placemark();
        while (nextChild(parser)) {
            if (!readCommon(parser, placemark)) {
                readGeometry(parser, placemark.getGeometryList());
            }
        }
        return placemark;
    }

    /**
     * Reads name, description, styleUrl and TimeStamp into the feature. Returns false, without
     * moving, for any other element.
     */
    private boolean readCommon(XmlPullParser parser, Feature feature) throws XmlPullParserException, IOException {
        switch (parser.getName()) {
            case "name":
                feature.setName(readText(parser));
                return true;
            case "description":
                feature.setDescription(readText(parser));
                return true;
            case "styleUrl":
                feature.setStyleUrl(readText(parser).trim());
                return true;
            case "TimeStamp":
                TimeStamp timeStamp = new TimeStamp();
                while (nextChild(parser)) {
                    if ("when".equals(parser.getName())) {
                        timeStamp.setWhen(readText(parser).trim());
                    } else {
                        skip(parser);
                    }
                }
                feature.setTimePrimitive(timeStamp);
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds the Point or LineString at the current START_TAG (or those inside a MultiGeometry) to
     * the list; any other element is skipped.
     */
    private void readGeometry(XmlPullParser parser, List<Geometry> geometries) throws XmlPullParserException, IOException {
        switch (parser.getName()) {
            case "Point": {
                Point point = new Point();
                String text = readCoordinatesText(parser);
                if (text != null) {
                    point.setCoordinates(new Coordinate(text));
                }
                geometries.add(point);
                break;
            }
            case "LineString": {
                LineString line = new LineString();
                String text = readCoordinatesText(parser);
                line.setCoordinates(new Coordinates(text != null ? text : ""));
                geometries.add(line);
                break;
            }
            case "MultiGeometry":
                while (nextChild(parser)) {
                    readGeometry(parser, geometries);
                }
                break;
            default:
                skip(parser);
        }
    }

    /**
     * The text of the coordinates child of the current geometry element, or null if it has none.
     */
    private String readCoordinatesText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = null;
        while (nextChild(parser)) {
            if ("coordinates".equals(parser.getName())) {
                text = readText(parser);
            } else {
                skip(parser);
            }
        }
        return text;
    }

    /**
     * All the text inside the current element (nested elements included), ending on its END_TAG.
     */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.TEXT:
                    text.append(parser.getText());
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
        return text.toString();
    }

    /**
     * Moves to the next child element of the current element: true on its START_TAG, false on
     * the current element's END_TAG. Throws at the end of the document.
     */
    private boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    return true;
                case XmlPullParser.END_TAG:
                    return false;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
    }
}
