/*
 * Launches the main screen under Robolectric and checks the map built from the shipped charts, the
 * map controls, the position kept between visits and the right drawer's list. The first test reads
 * the chart at the tile under the map centre, both the ways from the map data store and the items
 * from each label layer's store. It then drives the zoom and snap controls and feeds fixes through
 * ShadowLocationServices. Label stores are reached by reflection because mapsforge keeps them in a
 * protected field, and drawer animation is stepped by hand with the main looper and computeScroll.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import ibc.mobile.itrip.overlay.RotatingMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.mapelements.MapElementContainer;
import org.mapsforge.core.mapelements.PointTextContainer;
import org.mapsforge.core.mapelements.SymbolContainer;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.labels.LabelStore;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen: the chart from the shipped charts with its controls, and the right drawer. */
@RunWith(RobolectricTestRunner.class)
public class ITripActivityTest {

    private static final String EMAIL = "skipper@mail.example";

    @Test
    public void chartShowsTheShippedChartsWithOwnShipZoomSnapAndScaleBar() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        MapView mapView = chartShown(activity);
        MapViewPosition position = mapView.getModel().mapViewPosition;
        // The tile under the centre at the current zoom, the one both the way and label checks
        // read.
        Tile tile = tileAt(position.getCenter(), position.getZoomLevel());

        // The chart of files/Nautic, drawn with its render theme: the coast of world.map
        TileRendererLayer renderer = mapLayer(mapView, TileRendererLayer.class);
        assertNotNull(renderer.getRenderThemeFuture().get());
        List<String> ways = new ArrayList<>();
        // The tags of every way the map data store returns for that tile, joined into text for the
        // contains checks.
        for (Way way : renderer.getMapDataStore().readMapData(tile).ways) ways.add(way.tags.toString());
        assertTrue(ways.toString(), ways.toString().contains("value=coastline") && ways.toString().contains("value=sea")
                && ways.toString().contains("value=land"));
        // Above it the label layers: soundings and the buoy with its symbol and name
        List<String> labels = new ArrayList<>();
        int symbols = 0;
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (!(layer instanceof LabelLayer)) continue;
            // Every label layer must come after the renderer in the layer list, so labels are
            // drawn over the chart.
            assertTrue(mapView.getLayerManager().getLayers().indexOf(layer) > mapView.getLayerManager().getLayers().indexOf(renderer));
            // Passing the same tile as both corners limits the items to that one tile.
            for (MapElementContainer item : labelStore((LabelLayer) layer).getVisibleItems(tile, tile)) {
                if (item instanceof PointTextContainer) labels.add(((PointTextContainer) item).text);
                if (item instanceof SymbolContainer) symbols++;
            }
        }
        assertTrue(labels.toString(), labels.contains("9") && labels.contains("Boya Km 12"));
        // Exactly one symbol is expected on this tile.
        assertEquals(1, symbols);

        // Own ship at the last position the device reports
        waitFor(ShadowLocationServices::listening, 5000);
        RotatingMarker ownShip = mapLayer(mapView, RotatingMarker.class);
        ShadowLocationServices.fix(-34.61, -58.30, 2f, 45f);
        waitFor(() -> new LatLong(-34.61, -58.30).equals(ownShip.getLatLong()), 5000);

        // Zoom in and out
        byte zoom = position.getZoomLevel();
        activity.findViewById(R.id.zoomInLayout).performClick();
        // Each zoom button changes the zoom level by exactly one.
        assertEquals(zoom + 1, position.getZoomLevel());
        activity.findViewById(R.id.zoomOutLayout).performClick();
        assertEquals(zoom, position.getZoomLevel());

        // Snap to location: the map goes to the own ship and follows it until snapping is off
        activity.findViewById(R.id.snapToLocationLayout).performClick();
        assertEquals(new LatLong(-34.61, -58.30), position.getCenter());
        ShadowLocationServices.fix(-34.62, -58.29, 2f, 45f);
        // While snapping is on, each new fix moves the centre with the ship.
        waitFor(() -> new LatLong(-34.62, -58.29).equals(position.getCenter()), 5000);
        activity.findViewById(R.id.snapToLocationLayout).performClick();
        assertFalse(activity.snapToLocation);
        ShadowLocationServices.fix(-34.63, -58.28, 2f, 45f);
        waitFor(() -> new LatLong(-34.63, -58.28).equals(ownShip.getLatLong()), 5000);
        // With snapping off, the marker follows the fix at −34.63 while the centre stays at the
        // previous fix.
        assertEquals(new LatLong(-34.62, -58.29), position.getCenter());

        // The scale bar is drawn
        View scaleBar = activity.findViewById(R.id.mapScaleBarView);
        // A positive size shows the scale bar has been laid out.
        assertTrue(scaleBar.getWidth() > 0 && scaleBar.getHeight() > 0);
    }

    @Test
    public void leavingAndComingBackRestoresCentreAndZoom() throws Exception {
        freshApp();
        launchMain(EMAIL);
        ActivityController<ITripActivity> visit = Robolectric.buildActivity(ITripActivity.class).setup();
        MapView mapView = chartShown(visit.get());
        mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(-34.7, -58.1), (byte) 14));
        // Pausing, stopping and destroying gives the activity the full exit in which it can store
        // the map position.
        visit.pause().stop().destroy();

        ITripActivity back = Robolectric.buildActivity(ITripActivity.class).setup().get();
        MapViewPosition position = ((MapView) back.findViewById(R.id.mapView)).getModel().mapViewPosition;
        assertEquals(new LatLong(-34.7, -58.1), position.getCenter());
        // The new activity takes the stored centre and zoom, not the chart's start position.
        assertEquals(14, position.getZoomLevel());
    }

    @Test
    public void rightDrawerOpensFromTheMapButtonAndListsTracksPoisAndRoutes() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));

        activity.findViewById(R.id.rightMenuButton).performClick();
        // 30 frames of 16 ms; computeScroll advances the drawer's slide, which nothing else drives
        // here.
        for (int frame = 0; frame < 30; frame++) { // the screen's frames, which slide the drawer in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        ListView list = activity.findViewById(R.id.rightDrawerListView);
        // Three entries in this order: tracks, POIs, then routes.
        assertEquals(activity.getString(R.string.title_tracks) + "\n" + activity.getString(R.string.title_pois) + "\n"
                + activity.getString(R.string.title_routes) + "\n", texts(list));
    }

    private static Tile tileAt(LatLong at, byte zoom) {
        // Tile numbers for this point at this zoom, with the 256-pixel tile size.
        return new Tile(MercatorProjection.longitudeToTileX(at.longitude, zoom),
                MercatorProjection.latitudeToTileY(at.latitude, zoom), zoom, 256);
    }

    /** What a label layer draws from (mapsforge keeps it in a protected field). */
    private static LabelStore labelStore(LabelLayer layer) throws ReflectiveOperationException {
        // getDeclaredField finds the field only on LabelLayer itself, and setAccessible lifts the
        // protected access so the store can be read.
        java.lang.reflect.Field store = LabelLayer.class.getDeclaredField("labelStore");
        store.setAccessible(true);
        return (LabelStore) store.get(layer);
    }
}
