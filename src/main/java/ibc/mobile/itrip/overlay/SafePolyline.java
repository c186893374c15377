package ibc.mobile.itrip.overlay;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.DisplayModel;

/**
 * Polyline that holds its display model from construction, so it can be drawn before a layer
 * manager hands it one. Points may be added through getLatLongs() while the map draws: the
 * list mapsforge keeps is copy-on-write, so a draw walks a snapshot and new points show on the
 * next redraw.
 */
public class SafePolyline extends Polyline {

    public SafePolyline(Paint paintStroke, GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(paintStroke, graphicFactory);
        setDisplayModel(displayModel);
    }
}
