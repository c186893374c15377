package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.services.LocationService;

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
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import java.nio.file.Path;
import java.time.Duration;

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

    @Test
    public void routeLongPressedOnTheMapIsNavigatedForwardAndStoppedFromTheList() throws Exception {
        ITripActivity activity = start(null);
        drawRoute(activity, "Canal");
        longPress(activity, new LatLong(-34.51, -58.25));
        Spinner routes = activity.findViewById(R.id.routesSpinner);
        waitFor(() -> routes.getAdapter() != null && routes.getAdapter().getCount() == 2, 5000);
        routes.setSelection(1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ascView) != null, 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.ascView).performClick();
        LocationService service = boundService();
        waitFor(service::isRouting, 5000);

        // On the first leg, 0.005 degree short of RP 2 and 0.0005 degree west of the leg
        ShadowLocationServices.fix(-34.505, -58.2505, 5f, 0f);
        double xtk = EARTH * Math.toRadians(0.0005) * Math.cos(Math.toRadians(34.505));
        double toNext = Math.hypot(EARTH * Math.toRadians(0.005), xtk);
        double total = toNext + EARTH * Math.toRadians(0.02) * Math.cos(Math.toRadians(34.50));
        waitFor(() -> grid(activity).contains("RP 2"), 5000);
        assertEquals(xtk, service.getGoalXtk(), 0.5);
        assertEquals(toNext / 18000, service.getNextEte(), 0.5 / 3600);
        assertEquals(total / 18000, service.getTotalEte(), 0.5 / 3600);
        assertTrue(grid(activity), grid(activity).contains("RP 2\n") && grid(activity).contains(Math.round(xtk) + "\n")
                && grid(activity).contains(hms(toNext / 5)));
        assertEquals(100 - Math.round(xtk), ((SeekBar) activity.findViewById(R.id.xtkBar)).getProgress());
        waitFor(() -> routeLine(activity) != null && routeLine(activity).getPaintStroke().getColor() == 0xFFFF8000, 5000);

        // Past RP 2 (beyond its next leg's start and its buffer behind): RP 3 is next
        ShadowLocationServices.fix(-34.4995, -58.2495, 5f, 45f);
        waitFor(() -> grid(activity).contains("RP 3"), 5000);
        assertEquals(Integer.valueOf(2), service.getRouteIndex());

        navigateFromList(activity, R.id.endNavView);
        waitFor(() -> !service.isRouting(), 5000);
    }

    @Test
    public void routeNavigatedInReverseFromTheListAimsAtThePreviousPoint() throws Exception {
        ITripActivity activity = start(null);
        drawRoute(activity, "Canal");
        navigateFromList(activity, R.id.iniNavDescView);
        LocationService service = boundService();
        waitFor(service::isRouting, 5000);

        // On the last leg sailed backwards, 0.005 degree from RP 3 and 0.0005 degree north of it
        ShadowLocationServices.fix(-34.4995, -58.235, 5f, 270f);
        waitFor(() -> grid(activity).contains("RP 2"), 5000);
        double xtk = -EARTH * Math.toRadians(0.0005);
        double toNext = EARTH * Math.toRadians(Math.hypot(0.0005, 0.015 * Math.cos(Math.toRadians(34.49975))));
        assertEquals(Integer.valueOf(1), service.getRouteIndex());
        assertEquals(xtk, service.getGoalXtk(), 0.5);
        assertEquals(toNext / 18000, service.getNextEte(), 0.5 / 3600);
        assertEquals(100 - Math.round(xtk), ((SeekBar) activity.findViewById(R.id.xtkBar)).getProgress());
    }

    static ITripActivity start(String server) throws Exception {
        freshApp();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("informacion_set", "[\"wptnext\", \"xtk\", \"nextete\"]").commit();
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
    /** Draws A, B, C with the map's route tool and saves them under this name. */
    static void drawRoute(ITripActivity activity, String name) {
        activity.findViewById(R.id.routeToolView).performClick();
        waitFor(() -> text(activity, R.id.routePointView).equals("RP 1"), 5000);
        for (LatLong point : new LatLong[]{A, B, C}) addPoint(activity, point);
        ((EditText) activity.findViewById(R.id.routeNameView)).setText(name);
        activity.findViewById(R.id.saveRouteButton).performClick();
        waitFor(() -> routeLine(activity) != null, 5000);
    }

    /** A finger held on the map at this position. */
    static void longPress(ITripActivity activity, LatLong at) {
        MapView mapView = activity.findViewById(R.id.mapView);
        org.mapsforge.core.model.Point p = mapView.getMapViewProjection().toPixels(at);
        System.out.println("DBG press " + p + " size " + mapView.getWidth() + "x" + mapView.getHeight() + " zoom " + mapView.getModel().mapViewPosition.getZoomLevel() + " layers " + mapView.getLayerManager().getLayers().size() + " clickable " + mapView.isClickable());
        for (Layer l : mapView.getLayerManager().getLayers()) System.out.println("DBG layer " + l.getClass().getName());
        mapView.getLayerManager().getLayers().add(new Layer() {
            @Override public void draw(org.mapsforge.core.model.BoundingBox b, byte z, org.mapsforge.core.graphics.Canvas c, org.mapsforge.core.model.Point t, org.mapsforge.core.model.Rotation r) {}
            @Override public boolean onLongPress(LatLong ll, org.mapsforge.core.model.Point a, org.mapsforge.core.model.Point b) { System.out.println("DBG probe long " + ll + " " + b); return false; }
        });
        mapView.setGestureDetector(new android.view.GestureDetector(activity, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { System.out.println("DBG ext down"); return false; }
            @Override public void onLongPress(MotionEvent e) { System.out.println("DBG ext long"); }
        }));
        mapView.setOnTouchListener((v, e) -> { System.out.println("DBG touch " + e); return false; });
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) p.x, (float) p.y, 0));
        waitFor(() -> true, 300);
        try {
            java.lang.reflect.Field f = MapView.class.getDeclaredField("touchGestureHandler");
            f.setAccessible(true);
            Object h = f.get(mapView);
            for (String n : new String[]{"isInScale", "isInDoubleTap", "isInRotation"}) {
                java.lang.reflect.Field g = h.getClass().getDeclaredField(n);
                g.setAccessible(true);
                System.out.println("DBG " + n + " " + g.get(h));
            }
            ((org.mapsforge.map.android.input.TouchGestureHandler) h).onLongPress(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The routes list's navigate item on its first row, then this choice in the navigation dialog. */
    static void navigateFromList(ITripActivity activity, int choice) {
        Fragment list = TracksTest.openDrawerItem(activity, 2, "fragment_routes");
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view_list);
        waitFor(() -> rows.getChildCount() > 0, 5000);
        rows.getChildAt(0).performLongClick();
        clickPopupItem(activity.getString(R.string.dlg_title_navigation));
        waitFor(() -> list.getChildFragmentManager().findFragmentByTag("fragment_dialog_navigation") != null
                && ((DialogFragment) list.getChildFragmentManager().findFragmentByTag("fragment_dialog_navigation")).getView() != null, 5000);
        ((DialogFragment) list.getChildFragmentManager().findFragmentByTag("fragment_dialog_navigation")).getView()
                .findViewById(choice).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_routes") == null, 5000);
    }

    static String grid(ITripActivity activity) {
        return texts(activity.findViewById(R.id.infoGrid));
    }

    static String hms(double seconds) {
        long s = (long) seconds;
        return String.format(java.util.Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}
