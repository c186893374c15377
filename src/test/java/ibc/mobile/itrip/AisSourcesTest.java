package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.overlay.AisMarker;
import ibc.mobile.itrip.viewmodels.DataViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.view.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** AIS from each source the user can choose, through to the vessels on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWifiNetwork.class, ShadowRfcommSocket.class})
public class AisSourcesTest {

    static final int SPAIN = 224123456, ARGENTINA = 701009876, BUOY = 992241001, OWN = 701999999, CUT = 701000001;

    /** Two vessels with their names, a sentence that must be dropped, and a virtual port buoy. */
    static String fleet() {
        return AisFeed.type1("AIVDM", SPAIN, -34.55, -58.25, 12.3, 45.6, 44)
                + AisFeed.type5(SPAIN, "EAB1234", "Mar Azul", 70, 80, 20, 6, 6)
                + AisFeed.truncated(CUT)
                + AisFeed.type18(ARGENTINA, -34.65, -58.35, 6.1, 270.0)
                + AisFeed.type5(ARGENTINA, "LW9876", "Viento Norte", 36, 10, 2, 2, 2)
                + AisFeed.type21(BUOY, 24, "Port Buoy", -34.58, -58.28, true);
    }

    private final List<AutoCloseable> open = new ArrayList<>();

    @After
    public void close() throws Exception {
        for (AutoCloseable c : open) c.close();
    }

    @Test
    public void tcpFeedShowsVesselsOnTheMap() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        freshApp();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(15000);
        open.add(server);
        ITripActivity activity = launchMain("skipper@mail.example");

        chooseSource(activity, R.id.aisWifiRadio, "127.0.0.1", server.getLocalPort(), R.id.aisModeShipRadio);
        Socket client = server.accept();
        open.add(client);
        send(client.getOutputStream(), AisFeed.type1("AIVDO", OWN, -34.60, -58.30, 5.0, 90.0, 90) + fleet());

        assertFleetShown(activity);
        assertEquals(0xFF000000, centrePixel(marker(activity, SPAIN)));
        int[] buoy = buoyRingPixel(activity);
        System.out.println("BUOY " + Integer.toHexString(buoy[0]));
        org.mapsforge.map.android.view.MapView map = activity.findViewById(R.id.mapView);
        showOnMap(map, -34.58, -58.28);
        longPressMap(map, new org.mapsforge.core.model.LatLong(-34.55, -58.25));
        until(() -> ((android.view.ViewGroup) activity.findViewById(R.id.floatingContainer)).getChildCount() > 0, 5000);
        android.view.ViewGroup cards = activity.findViewById(R.id.floatingContainer);
        System.out.println("CARD " + texts(cards.getChildAt(0)));
        cards.getChildAt(0).performClick();
        clickPopupItem(activity.getString(R.string.lst_action_ais_go_to));
        assertEquals(-34.55, map.getModel().mapViewPosition.getCenter().latitude, 1e-6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        until(() -> marker(activity, SPAIN) != null && (centrePixel(marker(activity, SPAIN)) >>> 24) < 0xFF, 10000);
        System.out.println("STALE " + Integer.toHexString(centrePixel(marker(activity, SPAIN))));
    }

    /** Centres the chart here and waits until it is drawn there (touches are read against the drawn chart). */
    static void showOnMap(org.mapsforge.map.android.view.MapView map, double lat, double lon) {
        org.mapsforge.core.model.LatLong centre = new org.mapsforge.core.model.LatLong(lat, lon);
        map.getModel().mapViewPosition.setMapPosition(new org.mapsforge.core.model.MapPosition(centre, (byte) 12));
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            org.mapsforge.map.layer.LayerManager lm = map.getLayerManager();
            System.out.println("DBG fb " + map.getFrameBuffer().getClass().getName() + " bmp " + map.getFrameBuffer().getDrawingBitmap() + " dim " + map.getModel().mapViewDimension.getDimension()
                + " lm " + lm.getState() + " alive " + lm.isAlive() + " fbpos " + map.getModel().frameBufferModel.getMapPosition());
            for (StackTraceElement e : lm.getStackTrace()) System.out.println("DBG   at " + e);
        }
        until(() -> map.getModel().frameBufferModel.getMapPosition() != null
                && centre.equals(map.getModel().frameBufferModel.getMapPosition().latLong), 10000);
    }

    static int centrePixel(org.mapsforge.map.layer.overlay.Marker marker) {
        android.graphics.Bitmap b = org.mapsforge.map.android.graphics.AndroidGraphicFactory.getBitmap(marker.getBitmap());
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static int[] buoyRingPixel(ITripActivity activity) {
        MapView mapView = activity.findViewById(R.id.mapView);
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof ibc.mobile.itrip.overlay.SafeMarker && ((ibc.mobile.itrip.overlay.SafeMarker) layer).getMmsi() == BUOY) {
                android.graphics.Bitmap b = org.mapsforge.map.android.graphics.AndroidGraphicFactory.getBitmap(((ibc.mobile.itrip.overlay.SafeMarker) layer).getBitmap());
                return new int[]{b.getPixel(b.getWidth() / 2, 4), b.getWidth(), b.getHeight()};
            }
        }
        throw new AssertionError("no buoy on the map");
    }

    /** A finger held on the map where this position is drawn (the chart may be turned and shifted). */
    static void longPress(ITripActivity activity, double lat, double lon) {
        org.mapsforge.map.android.view.MapView mapView = activity.findViewById(R.id.mapView);
        org.mapsforge.core.model.Point p = mapView.getMapViewProjection().toPixels(new org.mapsforge.core.model.LatLong(lat, lon));
        System.out.println("LP proj " + p + " rot " + mapView.getMapRotation() + " off " + mapView.getOffsetX() + "," + mapView.getOffsetY() + " size " + mapView.getWidth() + "x" + mapView.getHeight());
        if (!org.mapsforge.core.model.Rotation.noRotation(mapView.getMapRotation())) p = mapView.getMapRotation().rotate(p, true);
        p = p.offset(mapView.getOffsetX(), mapView.getOffsetY());
        System.out.println("LP tap " + p);
        long down = android.os.SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, (float) p.x, (float) p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ helpers

    static DataViewModel dataViewModel() {
        ITripApplication app = (ITripApplication) context();
        return new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
    }

    /** Picks a source in the source dialog the map menu opens, as a user does. */
    static void chooseSource(ITripActivity activity, int sourceRadio, String address, int port, int aisModeRadio) {
        shadowOf(activity).clickMenuItem(R.id.action_gps_mode);
        waitFor(() -> dialog(activity, "fragment_gps_mode_dialog") != null, 5000);
        AlertDialog d = (AlertDialog) dialog(activity, "fragment_gps_mode_dialog").getDialog();
        ((RadioGroup) d.findViewById(R.id.gpsModeRadio)).check(sourceRadio);
        if (address != null) ((EditText) d.findViewById(R.id.aisAddressView)).setText(address);
        if (port > 0) ((EditText) d.findViewById(R.id.aisPortView)).setText(Integer.toString(port));
        ((RadioGroup) d.findViewById(R.id.aisModeRadio)).check(aisModeRadio);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(OutputStream out, String lines) throws java.io.IOException {
        out.write(lines.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Runs the main looper, its clock included (the AIS list is refreshed every 2 s), until the condition holds. */
    static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AisVesselModel vessel(int mmsi) {
        List<AisVesselModel> data = dataViewModel().getAisData().getValue();
        if (data != null) for (AisVesselModel v : data) if (v.mmsi == mmsi) return v;
        return null;
    }

    static AisMarker marker(ITripActivity activity, int mmsi) {
        MapView mapView = activity.findViewById(R.id.mapView);
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof AisMarker && ((AisMarker) layer).getMmsi() == mmsi) return (AisMarker) layer;
        }
        return null;
    }

    /** The fleet of {@link #fleet()} in the AIS data, with its decoded values, and one marker per vessel. */
    static void assertFleetShown(ITripActivity activity) {
        until(() -> vessel(SPAIN) != null && vessel(ARGENTINA) != null && "VIENTO NORTE".equals(vessel(ARGENTINA).vessel_name)
                && marker(activity, ARGENTINA) != null, 20000);
        AisVesselModel spain = vessel(SPAIN), argentina = vessel(ARGENTINA);
        assertEquals("MAR AZUL", spain.vessel_name);
        assertEquals("EAB1234", spain.call_sign);
        assertEquals(12.3, spain.speed, 0.01);
        assertEquals(45.6, spain.course, 0.01);
        assertEquals(-34.55, spain.latitude, 1e-4);
        assertEquals(6.1, argentina.speed, 0.01);
        assertEquals(270.0, argentina.course, 0.01);
        assertNull(vessel(CUT));
        assertNotNull(marker(activity, SPAIN));
    }
}
