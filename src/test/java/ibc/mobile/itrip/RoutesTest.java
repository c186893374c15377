/*
 * Drives the app's main activity under Robolectric to check that a route drawn from three
 * map-centre points is stored with its length and per-point bearings. It also checks that the
 * route is navigated forward and in reverse with the expected cross-track and time figures, is
 * exported, uploaded, shared and restored, and is managed from the routes list, and that a POI can
 * be navigated to. Each test begins with start, which resets the app, sets the info grid fields,
 * points the app at either a StandInServer or a loopback URL, marks the network validated and
 * waits until the app has asked for location updates. Positions come from
 * ShadowLocationServices.fix, and results are read back through the map's SelectablePolyline
 * layers, the info grid text, the bound LocationService and direct SQL on the app database. Each
 * asynchronous UI step is followed by waitFor, which polls a condition with a timeout.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.workers.InitializationWorker;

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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Routes: draw and save on the map, export and upload, the routes list, and navigation along a route or to a waypoint. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /**
     * The account the activity is launched with; the saved route's set_name and the exported and
     * uploaded set's file name both use this address.
     */
    private static final String EMAIL = "skipper@mail.example";
    /**
     * Earth radius in metres for the expected distances: a degree of latitude is EARTH ×
     * toRadians(1), about 111195 m, and a degree of longitude is that times the cosine of the
     * latitude.
     */
    private static final double EARTH = 6371000.0;
    // The route drawn in the tests: 0.02 degree north, then 0.02 degree east
    private static final LatLong A = new LatLong(-34.52, -58.25);
    private static final LatLong B = new LatLong(-34.50, -58.25);
    /**
     * B to C runs along latitude -34.50, so its length is the A to B length times cos 34.50°,
     * about 0.824.
     */
    private static final LatLong C = new LatLong(-34.50, -58.23);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by server(); it stays null in tests that start without a server, which stopServer
     * checks.
     */
    private StandInServer server;
    /**
     * Root of the server's files; uploaded route sets appear under downloads/routes/ in it.
     */
    private Path data;

    @Test
    public void routeToolAddsTheMapCentreAndSavesTheNamedRoute() throws Exception {
        // start(null) gives the app a loopback URL on closedPort()'s port rather than a server,
        // which is enough for drawing and saving locally.
        ITripActivity activity = start(null);
        // The route tool opens with a default name and the first point label, both awaited because
        // the bottom sheet fills them in after the click.
        activity.findViewById(R.id.routeToolView).performClick();
        waitFor(() -> "Route 1".equals(text(activity, R.id.routeNameView)) && "RP 1".equals(text(activity, R.id.routePointView)), 10000);
        // Each added point moves the label on by one, so after three points it reads RP 4, the
        // label the next point would get.
        for (LatLong point : new LatLong[]{A, B, C}) addPoint(activity, point);
        assertEquals("RP 4", text(activity, R.id.routePointView));

        ((EditText) activity.findViewById(R.id.routeNameView)).setText("");
        // A blank name must not save anything.
        activity.findViewById(R.id.saveRouteButton).performClick();
        waitFor(() -> true, 300);
        // Zero rows shows the blank-name save was refused; the drawn points stay in the tool and
        // are reused by the named save below.
        assertEquals("0", sql("SELECT COUNT(*) FROM route"));

        ((EditText) activity.findViewById(R.id.routeNameView)).setText("Canal");
        activity.findViewById(R.id.saveRouteButton).performClick();
        // The saved route appears as a SelectablePolyline layer with one vertex per drawn point.
        waitFor(() -> routeLine(activity) != null, 10000);
        assertEquals(3, routeLine(activity).getLatLongs().size());
        // First leg A to B is 0.02° of latitude: 6371000 × 0.000349 ≈ 2224 m.
        double ab = EARTH * Math.toRadians(0.02);
        // Second leg B to C is 0.02° of longitude at 34.50° S: 2224 × cos 34.50° ≈ 1833 m, so the
        // stored integer length is about 4057.
        double bc = EARTH * Math.toRadians(0.02) * Math.cos(Math.toRadians(34.50));
        // Expected row: the name, the account as set_name, custom and showing both 1, the integer
        // length, and the labels of the first and last points.
        assertEquals("Canal|" + EMAIL + "|1|1|" + Math.round(ab + bc) + "|RP 1|RP 3",
                sql("SELECT name || '|' || set_name || '|' || custom || '|' || showing || '|' || CAST(length AS INTEGER) || '|' || point_ini || '|' || point_end FROM route"));
        // bearing_prev, bearing_next and distance_next of each point
        double[][] expected = {{-1, 0, ab}, {0, 90, bc}, {90, -1, bc}};
        // Points are read in insertion order; -1 marks a missing bearing, so A has no bearing_prev
        // and C no bearing_next, A heads 0° (north) to B and B heads 90° (east) to C.
        try (Cursor c = IbcDatabaseHelper.getInstance(context()).getReadableDatabase()
                .rawQuery("SELECT bearing_prev, bearing_next, distance_next FROM routepoint ORDER BY _id", null)) {
            for (double[] row : expected) {
                assertTrue(c.moveToNext());
                // Each value must match within 0.5, in degrees for bearings and in metres for
                // distances.
                assertArrayEquals(row, new double[]{c.getDouble(0), c.getDouble(1), c.getDouble(2)}, 0.5);
            }
            // No fourth row: only the three drawn points are stored.
            assertFalse(c.moveToNext());
        }
    }

    @Test
    public void routeLongPressedOnTheMapIsNavigatedForwardAndStoppedFromTheList() throws Exception {
        ITripActivity activity = start(null);
        drawRoute(activity, "Canal");
        // The point -34.51, -58.25 lies midway along the A to B leg, so the long press lands on
        // the route line.
        longPressMap(activity.findViewById(R.id.mapView), new LatLong(-34.51, -58.25));
        Spinner routes = activity.findViewById(R.id.routesSpinner);
        // The long press fills the routes spinner; the test waits for its two entries, and picking
        // the second opens the navigation dialog awaited below.
        waitFor(() -> routes.getAdapter() != null && routes.getAdapter().getCount() == 2, 10000);
        routes.setSelection(1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ascView) != null, 10000);
        // ascView starts navigation forward, which the next point being RP 2 and then RP 3
        // confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.ascView).performClick();
        LocationService service = boundService();
        // The service is queried directly for the navigation figures once routing is on.
        waitFor(service::isRouting, 10000);

        // On the first leg, 0.005 degree short of RP 2 and 0.0005 degree west of the leg
        ShadowLocationServices.fix(-34.505, -58.2505, 5f, 0f);
        // Cross-track distance is 0.0005° of longitude at 34.505°: 55.6 × 0.824 ≈ 45.8 m.
        double xtk = EARTH * Math.toRadians(0.0005) * Math.cos(Math.toRadians(34.505));
        // Distance to RP 2 combines 0.005° of latitude (≈556 m) with that offset: about 557.9 m.
        double toNext = Math.hypot(EARTH * Math.toRadians(0.005), xtk);
        // The remaining total adds the whole B to C leg: 557.9 + 1833 ≈ 2391 m.
        double total = toNext + EARTH * Math.toRadians(0.02) * Math.cos(Math.toRadians(34.50));
        waitFor(() -> grid(activity).contains("RP 2"), 10000);
        assertEquals(xtk, service.getGoalXtk(), 0.5);
        // At the fix's 5 m/s a metre takes 1/18000 h, so the ETEs are in hours, here 557.9 / 18000
        // ≈ 0.031 h, checked to within half a second.
        assertEquals(toNext / 18000, service.getNextEte(), 0.5 / 3600);
        assertEquals(total / 18000, service.getTotalEte(), 0.5 / 3600);
        // The ETA is now plus 557.9 / 5 ≈ 111.6 s, in milliseconds, with 2 s allowed for the time
        // the test takes.
        assertEquals(System.currentTimeMillis() + toNext / 5 * 1000, service.getNextEta().getTime(), 2000);
        // The grid shows the fields set in start: the next point label, the rounded xtk (46) and
        // the ETE formatted by hms (00:01:51); the whole grid text serves as the failure message.
        assertTrue(grid(activity), grid(activity).contains("RP 2\n") && grid(activity).contains(Math.round(xtk) + "\n")
                && grid(activity).contains(hms(toNext / 5)));
        // The cross-track bar reads 100 minus the rounded xtk: 100 − 46 = 54.
        assertEquals(100 - Math.round(xtk), ((SeekBar) activity.findViewById(R.id.xtkBar)).getProgress());
        // While routing, the route's stroke is expected to take this colour.
        waitFor(() -> routeLine(activity) != null && routeLine(activity).getPaintStroke().getColor() == 0xFFFF8000, 10000);

        // Past RP 2 (beyond its next leg's start and its buffer behind): RP 3 is next
        ShadowLocationServices.fix(-34.4995, -58.2495, 5f, 45f);
        waitFor(() -> grid(activity).contains("RP 3"), 10000);
        // Route indices count from 0 in drawn order, so index 2 is RP 3.
        assertEquals(Integer.valueOf(2), service.getRouteIndex());

        // endNavView in the routes list's navigation dialog stops routing.
        navigateFromList(activity, R.id.endNavView);
        // After the stop the line's stroke changes to another colour.
        waitFor(() -> !service.isRouting() && routeLine(activity).getPaintStroke().getColor() == 0x80FF00FF, 10000);
    }

    @Test
    public void routeNavigatedInReverseFromTheListAimsAtThePreviousPoint() throws Exception {
        ITripActivity activity = start(null);
        drawRoute(activity, "Canal");
        // Choosing iniNavDescView sends the route backwards, so from a fix near RP 3 the next
        // point is RP 2.
        navigateFromList(activity, R.id.iniNavDescView);
        LocationService service = boundService();
        waitFor(service::isRouting, 10000);

        // On the last leg sailed backwards, 0.005 degree from RP 3 and 0.0005 degree north of it
        ShadowLocationServices.fix(-34.4995, -58.235, 5f, 270f);
        waitFor(() -> grid(activity).contains("RP 2"), 10000);
        // Sailing west along the B to C leg, a point 0.0005° north lies on the negative side:
        // about −55.6 m.
        double xtk = -EARTH * Math.toRadians(0.0005);
        // Distance to RP 2 from -58.235 combines 0.015° of longitude at latitude 34.49975°
        // (≈0.01236°) with 0.0005° of latitude: about 1376 m.
        double toNext = EARTH * Math.toRadians(Math.hypot(0.0005, 0.015 * Math.cos(Math.toRadians(34.49975))));
        // Index 1 is RP 2, the point before RP 3 in drawn order.
        assertEquals(Integer.valueOf(1), service.getRouteIndex());
        assertEquals(xtk, service.getGoalXtk(), 0.5);
        assertEquals(toNext / 18000, service.getNextEte(), 0.5 / 3600);
        // A negative xtk takes the expected value above 100: 100 − (−56) = 156.
        assertEquals(100 - Math.round(xtk), ((SeekBar) activity.findViewById(R.id.xtkBar)).getProgress());
    }

    @Test
    public void savedSetIsExportedUploadedSharedAndReadBackOnANewDevice() throws Exception {
        ITripActivity activity = start(server());
        drawRoute(activity, "Canal");
        // The server stores the upload under the account's file name, and the app keeps the same
        // file under its Routes folder.
        Path uploaded = data.resolve("downloads/routes/" + EMAIL + ".geojson");
        File exported = new File(activity.getFilesDir(), "Routes/" + EMAIL + ".geojson");
        // Saving leads to export and upload; the long wait covers the upload, which depends on the
        // validated network set in start.
        waitFor(() -> Files.exists(uploaded), 15000);
        String geojson = new String(Files.readAllBytes(uploaded), StandardCharsets.UTF_8);
        // The uploaded text must equal the local export exactly, both decoded as UTF-8.
        assertEquals(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8), geojson);
        // The GeoJSON carries the route name, the last point's label and C's longitude.
        assertTrue(geojson, geojson.contains("\"Canal\"") && geojson.contains("\"RP 3\"") && geojson.contains("-58.23"));

        // Share on the route's row launches a chooser whose EXTRA_INTENT is the ACTION_SEND intent
        // checked below.
        rowMenu(activity, "Canal", activity.getString(R.string.button_share));
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ibc.mobile.itrip.provider", uri.getAuthority());
        // The stream URI reaches the exported file through the app's provider; substring(1) drops
        // the path's leading slash.
        assertEquals("routes/" + EMAIL + ".geojson", uri.getPath().substring(1));

        // Another device of the user: no local routes, the set comes back from the server at start
        String uuid = sql("SELECT uuid FROM route");
        // Route points are deleted before routes, and the exported file is removed, so nothing
        // local remains.
        activity.getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, null, null);
        activity.getContentResolver().delete(IbcProvider.ROUTE_URI, null, null);
        assertTrue(exported.delete());
        // Running InitializationWorker must download the set and rebuild both tables.
        WorkManager.getInstance(activity).enqueue(OneTimeWorkRequest.from(InitializationWorker.class));
        // Waits until all three points are back and the route row has its point_end filled in.
        waitFor(() -> "3".equals(sql("SELECT COUNT(*) FROM routepoint")) && sql("SELECT point_end FROM route") != null, 20000);
        // The restored route keeps its name, uuid, custom flag and first and last point labels.
        assertEquals("Canal|" + uuid + "|1|RP 1|RP 3", sql("SELECT name || '|' || uuid || '|' || custom || '|' || point_ini || '|' || point_end FROM route"));
    }

    @Test
    public void routesListShowsHidesRenamesAndDeletesRoutes() throws Exception {
        ITripActivity activity = start(server());
        drawRoute(activity, "Canal");
        drawRoute(activity, "Paso");
        // Drawer item 2 opens the routes list under the tag fragment_routes.
        Fragment routes = TracksTest.openDrawerItem(activity, 2, "fragment_routes");
        RecyclerView list = routes.getView().findViewById(R.id.recycler_view_list);
        // One row per saved route.
        waitFor(() -> list.getChildCount() == 2, 10000);

        // Both hidden, then one shown and hidden again
        ((CheckBox) row(list, "Canal").findViewById(R.id.showCheckBox)).setChecked(false);
        // Unchecking Canal removes only its line, leaving Paso's.
        waitFor(() -> routeLines(activity) == 1, 15000);
        ((CheckBox) row(list, "Paso").findViewById(R.id.showCheckBox)).setChecked(false);
        // With both unchecked no line remains and every route's showing column is 0.
        waitFor(() -> routeLines(activity) == 0 && "0".equals(sql("SELECT MAX(showing) FROM route")), 15000);
        ((CheckBox) row(list, "Canal").findViewById(R.id.showCheckBox)).setChecked(true);
        // Showing can be turned back on: rechecking adds Canal's line back, and unchecking removes
        // it again.
        waitFor(() -> routeLines(activity) == 1, 15000);
        ((CheckBox) row(list, "Canal").findViewById(R.id.showCheckBox)).setChecked(false);
        waitFor(() -> routeLines(activity) == 0, 15000);

        // Rename opens a name dialog fragment as a child of the routes list.
        rowMenu(activity, "Paso", activity.getString(R.string.action_rename));
        waitFor(() -> routes.getChildFragmentManager().findFragmentByTag("fragment_dialog_route_name") != null, 10000);
        AlertDialog rename = (AlertDialog) ((DialogFragment) routes.getChildFragmentManager()
                .findFragmentByTag("fragment_dialog_route_name")).getDialog();
        ((EditText) rename.findViewById(R.id.nameView)).setText("Paso sur");
        // The positive button saves the name typed into nameView.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(list).contains("Paso sur"), 10000);

        rowMenu(activity, "Canal", activity.getString(R.string.action_delete));
        // Deleting Canal removes its row and its three points, leaving only Paso's three.
        waitFor(() -> list.getChildCount() == 1 && "3".equals(sql("SELECT COUNT(*) FROM routepoint")), 10000);
        // The set is exported and uploaded again without it
        Path uploaded = data.resolve("downloads/routes/" + EMAIL + ".geojson");
        // The file may be absent or incomplete at first, so read errors count as not done yet and
        // the polling goes on.
        waitFor(() -> {
            try {
                String set = new String(Files.readAllBytes(uploaded), StandardCharsets.UTF_8);
                return set.contains("Paso sur") && !set.contains("\"Canal\"");
            } catch (java.io.IOException e) {
                return false;
            }
        }, 15000);
    }

    @Test
    public void poiListRowStartsNavigationToTheWaypointAndThenOffersTheStop() throws Exception {
        ITripActivity activity = start(null);
        // The POI sits on B; insertPoi returns its row id, which the service later reports as the
        // waypoint.
        int boya = PoisTest.insertPoi("Boya", B.latitude, B.longitude, null, EMAIL, 0);
        View start = navPointDialog(activity, "Boya");
        // Nothing is being navigated yet, so the dialog offers only the start.
        assertEquals(View.GONE, start.findViewById(R.id.endNavView).getVisibility());
        start.findViewById(R.id.iniNavView).performClick();
        LocationService service = boundService();
        // Navigating to a single waypoint also turns routing on.
        waitFor(() -> Integer.valueOf(boya).equals(service.getWptId()) && service.isRouting(), 10000);

        // The waypoint being navigated to offers the stop only
        View stop = navPointDialog(activity, "Boya");
        assertEquals(View.GONE, stop.findViewById(R.id.iniNavView).getVisibility());
        stop.findViewById(R.id.endNavView).performClick();
        // Stopping from the dialog ends routing.
        waitFor(() -> !service.isRouting(), 10000);
    }

    /** The navigation dialog that the POI list row's Navigate item opens. */
    static View navPointDialog(ITripActivity activity, String poi) {
        // Page 0 of the POI screen is the local list, which must hold exactly the one inserted
        // POI.
        Fragment local = PoisTest.page(PoisTest.openPois(activity), 0);
        RecyclerView list = local.getView().findViewById(R.id.recycler_view_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        // The long press opens the row's popup menu, where the navigation item is picked.
        PoisTest.row(list, poi).performLongClick();
        clickPopupItem(activity.getString(R.string.title_navigation));
        // Waits until the dialog fragment exists and has its view, which is then returned.
        waitFor(() -> local.getChildFragmentManager().findFragmentByTag("fragment_dialog_nav_point") != null
                && ((DialogFragment) local.getChildFragmentManager().findFragmentByTag("fragment_dialog_nav_point")).getView() != null, 5000);
        return ((DialogFragment) local.getChildFragmentManager().findFragmentByTag("fragment_dialog_nav_point")).getView();
    }

    /**
     * Each test begins here: the app is reset, the grid fields are set, a server URL is chosen,
     * the network is marked usable, and the main activity is launched for EMAIL.
     */
    static ITripActivity start(String server) throws Exception {
        freshApp();
        sameAppFolders();
        // Sets the info grid to the fields wptnext, xtk and nextete, whose values the navigation
        // tests look for through grid().
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("informacion_set", "[\"wptnext\", \"xtk\", \"nextete\"]").commit();
        // Without a server the URL uses the port from closedPort() on the loopback address.
        useServer(server != null ? server : "http://127.0.0.1:" + closedPort());
        // The device's network is up and validated (the route upload waits for it)
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        // Capabilities with INTERNET and VALIDATED are attached to the active network so that the
        // app sees a working connection.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ITripActivity activity = launchMain(EMAIL);
        // Returns only once the app has registered its location callback, so later fix calls reach
        // it.
        waitFor(ShadowLocationServices::listening, 10000);
        return activity;
    }

    /** Pans the map to the point and adds the centre with the bottom sheet's add button. */
    static void addPoint(ITripActivity activity, LatLong point) {
        MapView mapView = activity.findViewById(R.id.mapView);
        // The add button adds the map centre, so moving the centre chooses the point.
        mapView.getModel().mapViewPosition.setCenter(point);
        // The label before the click lets the wait detect the add, for example RP 2 becoming RP 3.
        String before = text(activity, R.id.routePointView);
        activity.findViewById(R.id.addPointButton).performClick();
        waitFor(() -> !before.equals(text(activity, R.id.routePointView)), 10000);
    }

    static String text(ITripActivity activity, int id) {
        View view = activity.findViewById(id);
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /** The drawn route's line on the map. */
    static Polyline routeLine(ITripActivity activity) {
        MapView mapView = activity.findViewById(R.id.mapView);
        // Returns the first SelectablePolyline in the layer list, or null if there is none; with
        // several routes shown it is simply the first one listed.
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof ibc.mobile.itrip.overlay.SelectablePolyline) return (Polyline) layer;
        }
        return null;
    }

    static String sql(String query) {
        try (Cursor c = IbcDatabaseHelper.getInstance(context()).getReadableDatabase().rawQuery(query, null)) {
            // Returns the first row's first column as text, or null when there is no row; the try
            // closes the cursor.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String server() throws Exception {
        // data must be set here, because the upload checks resolve paths against it.
        data = tmp.getRoot().toPath();
        // Asks for port 0 and builds the URL from the port the server reports.
        server = StandInServer.start(0, data);
        return "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        // Tests that started with null never created a server.
        if (server != null) server.stop();
    }
    /** Draws A, B, C with the map's route tool and saves them under this name. */
    static void drawRoute(ITripActivity activity, String name) {
        // Opening the tool again starts a new route at RP 1, so drawRoute can be called more than
        // once on one activity.
        activity.findViewById(R.id.routeToolView).performClick();
        waitFor(() -> text(activity, R.id.routePointView).equals("RP 1"), 10000);
        for (LatLong point : new LatLong[]{A, B, C}) addPoint(activity, point);
        ((EditText) activity.findViewById(R.id.routeNameView)).setText(name);
        // Counting lines before saving lets the wait confirm that this route's line was added,
        // whatever was already shown.
        int lines = routeLines(activity);
        activity.findViewById(R.id.saveRouteButton).performClick();
        waitFor(() -> routeLines(activity) == lines + 1, 30000);
    }

    /** The routes list's navigate item on its first row, then this choice in the navigation dialog. */
    static void navigateFromList(ITripActivity activity, int choice) {
        Fragment list = TracksTest.openDrawerItem(activity, 2, "fragment_routes");
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view_list);
        waitFor(() -> rows.getChildCount() > 0, 10000);
        // Always uses the first row, so callers rely on the route they want being listed first.
        rows.getChildAt(0).performLongClick();
        clickPopupItem(activity.getString(R.string.title_navigation));
        // Waits for the dialog's view, where the choice id is looked up.
        waitFor(() -> list.getChildFragmentManager().findFragmentByTag("fragment_dialog_navigation") != null
                && ((DialogFragment) list.getChildFragmentManager().findFragmentByTag("fragment_dialog_navigation")).getView() != null, 10000);
        ((DialogFragment) list.getChildFragmentManager().findFragmentByTag("fragment_dialog_navigation")).getView()
                .findViewById(choice).performClick();
        // Starting goes back to the map; ending leaves the list open
        waitFor(() -> !list.isAdded() || list.getChildFragmentManager().findFragmentByTag("fragment_dialog_navigation") == null, 10000);
    }

    static String grid(ITripActivity activity) {
        // All the text in the info grid as one string, searched by the navigation tests.
        return texts(activity.findViewById(R.id.infoGrid));
    }

    static String hms(double seconds) {
        // Truncates to whole seconds, so 111.6 s gives 00:01:51; Locale.US keeps the digits ASCII.
        long s = (long) seconds;
        return String.format(java.util.Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
    static int routeLines(ITripActivity activity) {
        MapView mapView = activity.findViewById(R.id.mapView);
        int n = 0;
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            // Counts every SelectablePolyline layer, one for each route shown on the map.
            if (layer instanceof ibc.mobile.itrip.overlay.SelectablePolyline) n++;
        }
        return n;
    }

    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the name followed by a newline so that a shorter name does not hit a longer
            // one: Paso does not match a row reading Paso sur.
            if (texts(list.getChildAt(i)).startsWith(name + "\n")) return list.getChildAt(i);
        }
        // Fails the test and shows the whole list's text.
        throw new AssertionError("no row " + name + " in " + texts(list));
    }

    /** Long-presses the routes list's row of this route and picks the item in its menu. */
    static void rowMenu(ITripActivity activity, String route, String item) {
        // Reuses the routes list if it is already open with a view, and otherwise opens it from
        // the drawer.
        Fragment routes = activity.getSupportFragmentManager().findFragmentByTag("fragment_routes");
        if (routes == null || routes.getView() == null) routes = TracksTest.openDrawerItem(activity, 2, "fragment_routes");
        RecyclerView list = routes.getView().findViewById(R.id.recycler_view_list);
        // Waits for the route's name to appear before looking up its row.
        waitFor(() -> texts(list).contains(route), 10000);
        row(list, route).performLongClick();
        clickPopupItem(item);
    }
}
