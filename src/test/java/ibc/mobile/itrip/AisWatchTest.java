package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.itrip.services.LocationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Watching AIS targets from the main screen: CPA/TCPA, meeting and overtaking points, a target's track. */
@RunWith(RobolectricTestRunner.class)
public class AisWatchTest {

    static final int OWN = 224000001, CROSSING = 224000002, OVERTAKEN = 224000003, PASSED = 224000004, OVERTAKING = 224000005;
    // Metres per degree of latitude (of longitude at the equator; at 60° half of it) and 10 kn in m/s
    static final double M = 6378137 * Math.PI / 180, V10 = 10 * 1852 / 3600.0;

    ServerSocket server;
    Socket source;

    @After
    public void closeSource() throws IOException {
        if (source != null) source.close();
        if (server != null) server.close();
    }

    /**
     * The main screen with its AIS from a TCP source on this machine, chosen as the source chooser
     * does (mode 7, ship AIS: own vessel from !AIVDO). The test host's Wi-Fi network cannot
     * resolve names (a hidden Android API), so the app takes its path for a phone without Wi-Fi.
     */
    ITripActivity mainWithAis() throws Exception {
        return mainWithAis(() -> { });
    }

    /** The same, with what the app has stored before it starts. */
    ITripActivity mainWithAis(Runnable stored) throws Exception {
        freshApp();
        sameAppFolders();
        stored.run();
        ITripActivity activity = launchMain("skipper@mail.example");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(15000);
        activity.onGpsModeSelected(LocationService.GPS_MODE_AIS_WIFI, "127.0.0.1", Integer.toString(server.getLocalPort()), 0);
        source = server.accept();
        return activity;
    }

    void send(String lines) throws IOException {
        source.getOutputStream().write(lines.getBytes(StandardCharsets.US_ASCII));
        source.getOutputStream().flush();
    }

    static String own(double lat, double lon, double sog, double cog) {
        return AisFeed.type1("AIVDO", OWN, lat, lon, sog, cog, 511);
    }

    static String vessel(int mmsi, double lat, double lon, double sog, double cog) {
        return AisFeed.type1("AIVDM", mmsi, lat, lon, sog, cog, 511);
    }

    /** Runs the main looper with its clock (the AIS data is pushed every 2 s) until the condition holds. */
    static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The row (list) or card (map) showing this MMSI among the children of the group. */
    static View item(ViewGroup group, int mmsi) {
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView mmsiView = group.getChildAt(i).findViewById(R.id.mmsiView);
            if (mmsiView != null && mmsiView.getText().toString().equals(Integer.toString(mmsi))) return group.getChildAt(i);
        }
        return null;
    }

    static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** Whether the item shows a computed CPA (before any, it shows the largest value). */
    static boolean computed(View item) {
        return item != null && text(item, R.id.cpaView).matches("\\d{1,6}m");
    }

    static double seconds(String hms) {
        String[] p = hms.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    static double metres(String m) {
        return Double.parseDouble(m.replace("m", ""));
    }

    /** CPA and TCPA as the hand calculation gives them, within 0.5 %, for the row or card. */
    static void assertCpa(View item, double cpaMetres, double tcpaSeconds) {
        assertEquals(true, item.findViewById(R.id.cpaView).isShown() && item.findViewById(R.id.tcpaView).isShown());
        assertEquals(cpaMetres, metres(text(item, R.id.cpaView)), cpaMetres * 0.005);
        assertEquals(tcpaSeconds, seconds(text(item, R.id.tcpaView)), tcpaSeconds * 0.005);
    }

    /** A route shown on the map, P0 0°N → P1 0.1°N → P2 0.2°N along the meridian, as an import stores it. */
    static int routeId;

    static void routeNorth() {
        android.content.ContentValues route = new android.content.ContentValues();
        route.put("name", "Meridiano");
        route.put("set_name", "Pruebas");
        route.put("showing", 1);
        int id = routeId = Integer.parseInt(context().getContentResolver().insert(ibc.mobile.itrip.database.IbcProvider.ROUTE_URI, route).getLastPathSegment());
        for (int i = 0; i < 3; i++) {
            android.content.ContentValues point = new android.content.ContentValues();
            point.put("name", "P" + i);
            point.put("latitude", 0.1 * i);
            point.put("longitude", 0.0);
            point.put("bearing_prev", i == 0 ? -1.0 : 0.0);
            point.put("bearing_next", i == 2 ? -1.0 : 0.0);
            point.put("distance_next", i == 2 ? -1.0 : 11119.5);
            point.put("route_id", id);
            context().getContentResolver().insert(ibc.mobile.itrip.database.IbcProvider.ROUTEPOINT_URI, point);
        }
    }

    static org.mapsforge.map.layer.overlay.Marker marker(org.mapsforge.map.android.view.MapView map, java.util.function.Predicate<org.mapsforge.map.layer.overlay.Marker> which) {
        for (org.mapsforge.map.layer.Layer layer : map.getLayerManager().getLayers()) {
            if (layer instanceof org.mapsforge.map.layer.overlay.Marker && ((org.mapsforge.map.layer.overlay.Marker) layer).getLatLong() != null
                    && which.test((org.mapsforge.map.layer.overlay.Marker) layer)) {
                return (org.mapsforge.map.layer.overlay.Marker) layer;
            }
        }
        return null;
    }

    static int iconOf(View item) {
        return shadowOf(((android.widget.ImageView) item.findViewById(R.id.eventView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void meetingAndOvertakingPointsOnTheRouteBeingNavigated() throws Exception {
        ITripActivity activity = mainWithAis(AisWatchTest::routeNorth);
        // Own ship on the route's first leg heading north at 10 kn; one target comes the other
        // way on the same leg, another sails ahead of us at 5 kn (steering 355°, along the 000°
        // leg), a third ahead of us at 20 kn.
        final int meeting = CROSSING, overtaken = OVERTAKEN;
        send(own(0.06, 0, 10, 0) + vessel(meeting, 0.08, 0, 10, 180) + vessel(overtaken, 0.07, 0, 5, 355)
                + vessel(OVERTAKING, 0.09, 0, 20, 0));
        org.mapsforge.map.android.view.MapView map = activity.findViewById(R.id.mapView);

        // Navigation of the route, ascending: the call of the direction dialog a long press on the route line opens
        activity.onRouteNavIni(routeId, 0);
        // Both targets are watched: ticked in the AIS list
        shadowOf(activity).clickMenuItem(R.id.action_ais_list);
        until(() -> activity.findViewById(R.id.recycler_view_ais) != null, 5000);
        RecyclerView list = activity.findViewById(R.id.recycler_view_ais);
        until(() -> item(list, meeting) != null && item(list, overtaken) != null && item(list, OVERTAKING) != null, 20000);
        for (int mmsi : new int[]{meeting, overtaken, OVERTAKING}) item(list, mmsi).findViewById(R.id.checkBox).performClick();
        activity.onBackPressed();
        send(own(0.06, 0, 10, 0));

        // Meeting head-on at equal speeds: halfway, 0.01° ahead; overtaking at twice its speed: 0.02° ahead
        ViewGroup cards = activity.findViewById(R.id.floatingContainer);
        java.util.function.Supplier<org.mapsforge.map.layer.overlay.Marker> meetPoint = () -> marker(map, m -> m instanceof ibc.mobile.itrip.overlay.SafeMarker
                && ((ibc.mobile.itrip.overlay.SafeMarker) m).getMmsi() == meeting);
        java.util.function.Supplier<org.mapsforge.map.layer.overlay.Marker> overtakePoint = () -> marker(map, m -> m instanceof ibc.mobile.itrip.overlay.SafeMarker
                && ((ibc.mobile.itrip.overlay.SafeMarker) m).getMmsi() == overtaken);
        until(() -> item(cards, meeting) != null && item(cards, overtaken) != null
                && iconOf(item(cards, meeting)) == R.drawable.meet_icon && iconOf(item(cards, overtaken)) == R.drawable.overtake_icon
                && meetPoint.get() != null && overtakePoint.get() != null
                // until both are worked out from the own ship's last position
                && Math.abs(meetPoint.get().getLatLong().latitude - 0.07) < 0.0005
                && Math.abs(overtakePoint.get().getLatLong().latitude - 0.08) < 0.0005, 20000);
        org.mapsforge.map.layer.overlay.Marker meetMarker = meetPoint.get();
        assertEquals(0.0, meetMarker.getLatLong().longitude, 0.0005);

        // From the list, the meeting point's item centres the map on it and shows its bubble
        shadowOf(activity).clickMenuItem(R.id.action_ais_list);
        until(() -> activity.findViewById(R.id.recycler_view_ais) != null
                && item(activity.findViewById(R.id.recycler_view_ais), meeting) != null, 20000);
        item(activity.findViewById(R.id.recycler_view_ais), meeting).performClick();
        clickPopupItem(activity.getString(R.string.action_ais_meet_point));
        until(() -> marker(map, m -> m.getVerticalOffset() < 0) != null, 5000);
        assertEquals(0.07, map.getModel().mapViewPosition.getCenter().latitude, 0.0005);
        assertEquals(0.07, marker(map, m -> m.getVerticalOffset() < 0).getLatLong().latitude, 0.0005);

        // Past P1, the 20 kn target is one leg behind, 0.03° astern: it overtakes us 0.03° on, before P2
        send(own(0.12, 0, 10, 0));
        until(() -> marker(map, m -> m instanceof ibc.mobile.itrip.overlay.SafeMarker && ((ibc.mobile.itrip.overlay.SafeMarker) m).getMmsi() == OVERTAKING
                && Math.abs(m.getLatLong().latitude - 0.15) < 0.0005) != null, 20000);
        // The target met is astern now: its card shows no meeting point any more
        until(() -> iconOf(item(cards, meeting)) == R.drawable.neutral_icon, 20000);
        assertEquals("", text(item(cards, meeting), R.id.meetingView));

        // Stopped at 0.19°, with the 20 kn target on the first leg at 0.08°: it reaches us where we lie
        send(own(0.19, 0, 0, 0) + vessel(OVERTAKING, 0.08, 0, 20, 0));
        until(() -> marker(map, m -> m instanceof ibc.mobile.itrip.overlay.SafeMarker && ((ibc.mobile.itrip.overlay.SafeMarker) m).getMmsi() == OVERTAKING
                && Math.abs(m.getLatLong().latitude - 0.19) < 0.0005) != null, 20000);
    }

    static int recIcon(View row) {
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.recView)).getDrawable()).getCreatedFromResId();
    }

    static int count(android.net.Uri uri, String where, String... args) {
        try (android.database.Cursor c = context().getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    static boolean trackedLine(org.mapsforge.map.android.view.MapView map, int mmsi) {
        for (org.mapsforge.map.layer.Layer layer : map.getLayerManager().getLayers()) {
            if (layer instanceof ibc.mobile.itrip.overlay.IdentifiedPolyline
                    && Integer.valueOf(mmsi).equals(((ibc.mobile.itrip.overlay.IdentifiedPolyline) layer).getId())) return true;
        }
        return false;
    }

    @Test
    public void recordingATargetsTrackStoresItsPositionsUntilStopped() throws Exception {
        ITripActivity activity = mainWithAis();
        send(own(0, 0, 10, 0) + vessel(CROSSING, 0, 0.01, 10, 0));
        shadowOf(activity).clickMenuItem(R.id.action_ais_list);
        until(() -> activity.findViewById(R.id.recycler_view_ais) != null, 5000);
        RecyclerView list = activity.findViewById(R.id.recycler_view_ais);
        org.mapsforge.map.android.view.MapView map = activity.findViewById(R.id.mapView);
        until(() -> item(list, CROSSING) != null, 20000);

        item(list, CROSSING).performClick();
        clickPopupItem(activity.getString(R.string.action_rec_start));
        android.net.Uri tracks = ibc.mobile.itrip.database.IbcProvider.TRACK_URI, points = ibc.mobile.itrip.database.IbcProvider.TRACKPOINT_URI;
        until(() -> count(tracks, "name LIKE ? AND owner = ?", CROSSING + "_%", "noowner@owner.example") == 1
                && count(points, null) == 1 && recIcon(item(list, CROSSING)) == R.drawable.menu_rec_active, 20000);
        assertEquals(true, trackedLine(map, CROSSING));

        // A point is stored once 10 s and 40 m have passed since the last one (own fix time)
        Thread.sleep(10500);
        send(own(0, 0, 10, 0) + vessel(CROSSING, 0.001, 0.01, 10, 0));
        until(() -> count(points, "latitude > ?", "0.0009") == 1, 10000);
        assertEquals(2, count(points, null));

        item(list, CROSSING).performClick();
        clickPopupItem(activity.getString(R.string.action_rec_stop));
        until(() -> recIcon(item(list, CROSSING)) == R.drawable.menu_rec, 20000);
        assertEquals(false, trackedLine(map, CROSSING));
        Thread.sleep(10500);
        send(own(0, 0, 10, 0) + vessel(CROSSING, 0.002, 0.01, 10, 0));
        until(() -> boundService().getAisMap().get(CROSSING).latitude > 0.0019, 10000);
        until(() -> true, 1000);
        assertEquals(2, count(points, null));
    }

    @Test
    public void cpaAndTcpaOfCrossingAndOvertakenTargetsMatchTheHandCalculation() throws Exception {
        ITripActivity activity = mainWithAis();
        // Own ship at 60°N 0°E heading north at 10 kn. Crossing: 0.1° (0.05 * M) east heading west at 10 kn.
        // Overtaken: 0.05° ahead, 0.01° to starboard, heading north at 5 kn. Passed: astern, heading away.
        send(own(60, 0, 10, 0) + vessel(CROSSING, 60, 0.1, 10, 270) + vessel(OVERTAKEN, 60.05, 0.01, 5, 0)
                + vessel(PASSED, 59.95, 0, 5, 180));

        shadowOf(activity).clickMenuItem(R.id.action_ais_list);
        until(() -> activity.findViewById(R.id.recycler_view_ais) != null, 5000);
        RecyclerView list = activity.findViewById(R.id.recycler_view_ais);
        until(() -> item(list, CROSSING) != null && item(list, OVERTAKEN) != null && item(list, PASSED) != null, 20000);
        for (int mmsi : new int[]{CROSSING, OVERTAKEN, PASSED}) item(list, mmsi).findViewById(R.id.checkBox).performClick();
        // The list takes a new snapshot at most every 10 s
        until(() -> computed(item(list, CROSSING)) && computed(item(list, OVERTAKEN)), 30000);

        String passed = activity.getString(R.string.msg_cpa_already);
        // Crossing at right angles with equal speeds: the gap d closes along the diagonal, so
        // TCPA = d / (2 v) and CPA = d / √2. Overtaking on parallel courses: TCPA = ahead / (v1 - v2), CPA = abeam.
        assertCpa(item(list, CROSSING), 0.05 * M / Math.sqrt(2), 0.05 * M / (2 * V10));
        assertCpa(item(list, OVERTAKEN), 0.005 * M, 0.05 * M / (V10 / 2));
        assertEquals(passed, text(item(list, PASSED), R.id.cpaView));
        assertEquals(passed, text(item(list, PASSED), R.id.tcpaView));

        // Back on the map each checked target has its card; its detail shows the same figures
        activity.onBackPressed();
        ViewGroup cards = activity.findViewById(R.id.floatingContainer);
        until(() -> item(cards, CROSSING) != null && item(cards, PASSED) != null, 10000);
        item(cards, CROSSING).findViewById(R.id.arrowView).performClick();
        item(cards, PASSED).findViewById(R.id.arrowView).performClick();
        until(() -> computed(item(cards, CROSSING)), 10000);
        assertCpa(item(cards, CROSSING), 0.05 * M / Math.sqrt(2), 0.05 * M / (2 * V10));
        assertEquals(passed, text(item(cards, PASSED), R.id.tcpaView));
    }
}
