package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ibc.mobile.itrip.database.IbcDatabaseHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import java.nio.file.Path;

/** Routes: draw and save on the map, export and upload, the routes list, and navigation along a route or to a waypoint. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    private static final String EMAIL = "skipper@mail.example";
    private static final double EARTH = 6371000.0;
    // The route drawn in the tests: 0.02 degree north, then 0.02 degree east
    private static final LatLong A = new LatLong(-34.52, -58.25);
    private static final LatLong B = new LatLong(-34.50, -58.25);
    private static final LatLong C = new LatLong(-34.50, -58.23);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Path data;

    @Test
    public void routeToolAddsTheMapCentreAndSavesTheNamedRoute() throws Exception {
        ITripActivity activity = start(null);
        activity.findViewById(R.id.routeToolView).performClick();
        waitFor(() -> "Route 1".equals(text(activity, R.id.routeNameView)) && "RP 1".equals(text(activity, R.id.routePointView)), 5000);
        for (LatLong point : new LatLong[]{A, B, C}) addPoint(activity, point);
        assertEquals("RP 4", text(activity, R.id.routePointView));

        ((EditText) activity.findViewById(R.id.routeNameView)).setText("");
        activity.findViewById(R.id.saveRouteButton).performClick();
        waitFor(() -> true, 300);
        assertEquals("0", sql("SELECT COUNT(*) FROM route"));

        ((EditText) activity.findViewById(R.id.routeNameView)).setText("Canal");
        activity.findViewById(R.id.saveRouteButton).performClick();
        waitFor(() -> routeLine(activity) != null, 5000);
        assertEquals(3, routeLine(activity).getLatLongs().size());
        double ab = EARTH * Math.toRadians(0.02);
        double bc = EARTH * Math.toRadians(0.02) * Math.cos(Math.toRadians(34.50));
        assertEquals("Canal|" + EMAIL + "|1|1|" + Math.round(ab + bc) + "|RP 1|RP 3",
                sql("SELECT name || '|' || set_name || '|' || custom || '|' || showing || '|' || CAST(length AS INTEGER) || '|' || point_ini || '|' || point_end FROM route"));
        // bearing_prev, bearing_next and distance_next of each point
        double[][] expected = {{-1, 0, ab}, {0, 90, bc}, {90, -1, bc}};
        try (Cursor c = IbcDatabaseHelper.getInstance(context()).getReadableDatabase()
                .rawQuery("SELECT bearing_prev, bearing_next, distance_next FROM routepoint ORDER BY _id", null)) {
            for (double[] row : expected) {
                assertTrue(c.moveToNext());
                assertArrayEquals(row, new double[]{c.getDouble(0), c.getDouble(1), c.getDouble(2)}, 0.5);
            }
            assertFalse(c.moveToNext());
        }
    }

    static ITripActivity start(String server) throws Exception {
        freshApp();
        useServer(server != null ? server : "http://127.0.0.1:" + closedPort());
        ITripActivity activity = launchMain(EMAIL);
        waitFor(ShadowLocationServices::listening, 5000);
        return activity;
    }

    /** Pans the map to the point and adds the centre with the bottom sheet's add button. */
    static void addPoint(ITripActivity activity, LatLong point) {
        MapView mapView = activity.findViewById(R.id.mapView);
        mapView.getModel().mapViewPosition.setCenter(point);
        String before = text(activity, R.id.routePointView);
        activity.findViewById(R.id.addPointButton).performClick();
        waitFor(() -> !before.equals(text(activity, R.id.routePointView)), 5000);
    }

    static String text(ITripActivity activity, int id) {
        View view = activity.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The drawn route's line on the map. */
    static Polyline routeLine(ITripActivity activity) {
        MapView mapView = activity.findViewById(R.id.mapView);
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof ibc.mobile.itrip.overlay.SelectablePolyline) return (Polyline) layer;
        }
        return null;
    }

    static String sql(String query) {
        try (Cursor c = IbcDatabaseHelper.getInstance(context()).getReadableDatabase().rawQuery(query, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String server() throws Exception {
        data = tmp.getRoot().toPath();
        server = StandInServer.start(0, data);
        return "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }
}
