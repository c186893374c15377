package ibc.mobile.itrip.views;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;

/**
 * Scale bar drawn by a MapScaleBarView of the layout rather than over the map: the view takes
 * the bar's bitmap and places it itself.
 */
public class MapScaleBarImpl extends DefaultMapScaleBar {

    public MapScaleBarImpl(MapViewPosition mapViewPosition, MapViewDimension mapViewDimension,
                           GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(mapViewPosition, mapViewDimension, graphicFactory, displayModel);
    }

    /**
     * Redraws the bar when the zoom or latitude changed enough since the last drawing, then
     * returns its bitmap. Null while the bar is hidden.
     */
    public synchronized Bitmap getScaleBarBitmap() {
        if (!isVisible()) {
            return null;
        }
        if (isRedrawNecessary()) {
            redraw(mapScaleCanvas);
            redrawNeeded = false;
        }
        return mapScaleBitmap;
    }
}
