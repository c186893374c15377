package ibc.mobile.itrip.overlay;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.model.DisplayModel;

/**
 * Polygon that holds its display model from construction, so it can be drawn before a layer
 * manager hands it one. Vertices may be added through getLatLongs() while the map draws: the
 * list mapsforge keeps is copy-on-write, so a draw walks a snapshot and new vertices show on the
 * next redraw.
 */
public class SafePolygon extends Polygon {

    public SafePolygon(Paint paintFill, Paint paintStroke, GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(paintFill, paintStroke, graphicFactory);
        setDisplayModel(displayModel);
    }
}
