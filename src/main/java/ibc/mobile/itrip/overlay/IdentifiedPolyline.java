package ibc.mobile.itrip.overlay;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.layer.overlay.Polyline;

/**
 * Polyline tagged with an id (the MMSI of a tracked vessel), so that the line of one vessel can
 * be found in a list of lines.
 */
public class IdentifiedPolyline extends Polyline {
    private final Integer id;

    public IdentifiedPolyline(Integer id, Paint paintStroke, GraphicFactory graphicFactory) {
        super(paintStroke, graphicFactory);
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
