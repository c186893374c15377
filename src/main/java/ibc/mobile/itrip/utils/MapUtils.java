package ibc.mobile.itrip.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.ProjectionFactory;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map helpers. Distances and bearings are great-circle values on a sphere of mean earth
 * radius; distances in metres, angles in degrees (bearings 0..360 from true north).
 */
public class MapUtils {

    // Radio medio de la Tierra en metros
    private static final double EARTH_RADIUS = 6371000.0;

    // Share of the hull length taken by the pointed bow of the boat shape
    private static final double BOW_SHARE = 0.2;

    /**
     * Great-circle distance in metres (haversine).
     */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees 0..360.
     */
    public static float bearingBetween(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        return (float) bearing;
    }

    /**
     * Point reached from start after distance metres along the great circle that leaves it on
     * the given bearing (degrees).
     */
    public static LatLong getDestinationPoint(LatLong start, double bearing, double distance) {
        double delta = distance / EARTH_RADIUS;
        double theta = Math.toRadians(bearing);
        double phi1 = Math.toRadians(start.latitude);
        double lambda1 = Math.toRadians(start.longitude);
        double sinPhi2 = Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta);
        double phi2 = Math.asin(sinPhi2);
        double y = Math.sin(theta) * Math.sin(delta) * Math.cos(phi1);
        double x = Math.cos(delta) - Math.sin(phi1) * sinPhi2;
        double lambda2 = lambda1 + Math.atan2(y, x);
        // longitud normalizada a -180..180
        double longitude = ((Math.toDegrees(lambda2) + 540) % 360) - 180;
        return new LatLong(Math.toDegrees(phi2), longitude);
    }

    /**
     * Outline of a boat whose position (the antenna) lies toBow metres behind the bow,
     * toStern ahead of the stern, toPort and toStarboard from each side, turned to heading.
     * The vertices run stern port, stern starboard, starboard shoulder, bow, port shoulder.
     */
    public static List<LatLong> getBoatVertices(LatLong position, double heading, double toBow, double toStarboard,
                                                double toStern, double toPort) {
        double length = toBow + toStern;
        double shoulder = toBow - length * BOW_SHARE;
        double bowX = (toStarboard - toPort) / 2;
        // (x hacia estribor, y hacia proa), en metros desde la antena
        double[][] hull = {
                {-toPort, -toStern},
                {toStarboard, -toStern},
                {toStarboard, shoulder},
                {bowX, toBow},
                {-toPort, shoulder}
        };
        List<LatLong> vertices = new ArrayList<>();
        for (double[] p : hull) {
            double distance = Math.hypot(p[0], p[1]);
            double bearing = heading + Math.toDegrees(Math.atan2(p[0], p[1]));
            vertices.add(getDestinationPoint(position, bearing, distance));
        }
        return vertices;
    }

    /**
     * Opposite course: 30 gives 210, 200 gives 20.
     */
    public static double invertCourse(double course) {
        return ((course + 180) % 360 + 360) % 360;
    }

    /**
     * Most frequent value of the array; on a tie, the one that appears first.
     */
    public static int mode(int[] values) {
        Map<Integer, Integer> counts = new HashMap<>();
        int mode = values[0];
        int maxCount = 0;
        for (int value : values) {
            int count = counts.containsKey(value) ? counts.get(value) + 1 : 1;
            counts.put(value, count);
            if (count > maxCount) {
                maxCount = count;
                mode = value;
            }
        }
        return mode;
    }

    /**
     * Spherical Mercator (EPSG:3857) coordinates, in metres, of a point given in degrees.
     */
    public static Point2D.Double googleProjectedPoint(double latitude, double longitude) {
        return ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857")
                .transform(new Point2D.Double(longitude, latitude), new Point2D.Double(0, 0));
    }

    public static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    /**
     * The color with its alpha multiplied by factor: 0.7 turns alpha 255 into 179.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Draws a view that is not attached to any layout (e.g. a bubble TextView) at its own
     * wrap-content size into a map bitmap.
     */
    public static Bitmap viewToBitmap(Context context, View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        return AndroidGraphicFactory.convertToBitmap(drawable);
    }
}
