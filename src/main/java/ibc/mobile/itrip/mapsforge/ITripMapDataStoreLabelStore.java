package ibc.mobile.itrip.mapsforge;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.labels.MapDataStoreLabelStore;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

/**
 * Label store reading the labels of a map file (names, soundings) for a LabelLayer drawn
 * above the tiles.
 */
public class ITripMapDataStoreLabelStore extends MapDataStoreLabelStore {

    public ITripMapDataStoreLabelStore(MapDataStore mapDataStore, RenderThemeFuture renderThemeFuture, float textScale,
                                       DisplayModel displayModel, GraphicFactory graphicFactory) {
        super(mapDataStore, renderThemeFuture, textScale, displayModel, graphicFactory);
    }
}
