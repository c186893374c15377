/*
 * Holds the map overlay parts for one route: a mapsforge polyline drawn with a shared stroke
 * Paint, and a list of markers. Callers append points and markers. clear starts a new polyline
 * with the same Paint and empties the marker list in place.
 */
package ibc.mobile.itrip.uimodels;

import android.content.Context;
import android.graphics.Color;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.overlay.SafeMarker;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;

public class RouteLayers {

    private Context context;
    private Polyline polyline;
    private List<SafeMarker> markers;
    private Bitmap dotBitmap;
    private Paint style;

    public RouteLayers(Context context) {
        this.context = context;
        this.dotBitmap = AndroidGraphicFactory.convertToBitmap(context.getResources().getDrawable(R.drawable.waypoint));
        style = AndroidGraphicFactory.INSTANCE.createPaint();
        // The colour is in #AARRGGBB form, and alpha 0x80 makes the line about half transparent.
        style.setColor(Color.parseColor("#80FF00FF"));
        float scale = context.getResources().getDisplayMetrics().density;
        // The density is cast to int before the multiplication, so a density of 2.75 gives a width
        // of 8.
        style.setStrokeWidth((int) scale * 4);
        style.setStyle(Style.STROKE);
        this.polyline = new Polyline(style, AndroidGraphicFactory.INSTANCE);
        this.markers = new ArrayList<>();
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public List<SafeMarker> getMarkers() {
        return markers;
    }

    public void setMarkers(List<SafeMarker> markers) {
        this.markers = markers;
    }

    public void addMarker(SafeMarker marker) {
        this.markers.add(marker);
    }

    public void addLatLong(LatLong latLong) {
        this.polyline.addPoint(latLong);
    }

    public void setDotBitmap(Bitmap dotBitmap) {
        this.dotBitmap = dotBitmap;
    }

    /**
     * Changes the shared Paint, so both the current polyline and any polyline made later by clear
     * use the new colour.
     */
    public void setLineColor(String hexaColor) {
        this.style.setColor(Color.parseColor(hexaColor));
    }

    public void clear() {
        // A new Polyline is created instead of emptying the old one, so a polyline obtained
        // earlier from getPolyline keeps its points.
        this.polyline = new Polyline(style, AndroidGraphicFactory.INSTANCE);
        this.markers.clear();
    }

}
