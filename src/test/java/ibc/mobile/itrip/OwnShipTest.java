/*
 * Robolectric tests of the own-ship position: a phone GPS fix fed through ShadowLocationServices,
 * or NMEA text written into the Bluetooth socket that ShadowRfcommSocket stands for, must move the
 * RotatingMarker on the map and fill the info grid. start resets the app, opens the main screen
 * and waits until the location listener is registered, which every test needs before it sends a
 * fix. Assertions read the marker's LatLong, the grid's joined texts, the drawable name behind the
 * marker bitmap and, through a binding to LocationService, the service's own fields. The last test
 * moves the service's last-fix time back by reflection, because the watchdog measures with the
 * wall clock.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.itrip.overlay.RotatingMarker;
import ibc.mobile.itrip.services.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Own ship: phone GPS, Bluetooth NMEA GPS picked in the source chooser, the info grid and the watchdog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommSocket.class)
public class OwnShipTest {

    @Test
    public void phoneGpsFixMovesOwnShipAndFillsGrid() throws Exception {
        // Opens the main screen and waits until the location listener is registered, so the fix
        // below is not lost.
        ITripActivity activity = start();

        // One fix south and west of zero; the grid shows the latitude 34.5 as 34°30.0'S, since 0.5
        // degree is 30 minutes, and the fourth argument as the course 90,0.
        ShadowLocationServices.fix(-34.5, -58.25, 5f, 90f);

        // Waits for both the marker move and the grid update, since they may come on different
        // passes.
        waitFor(() -> at(ownShip(activity), -34.5, -58.25) && grid(activity).contains("9.7"), 5000);
        assertEquals("Posición\n34°30.0'S 58°15.0'W\nVelocidad\n9.7\nRumbo\n90,0\n", grid(activity));
        // A live fix draws the own ship with the GPS pointer icon, the one the watchdog later
        // replaces.
        assertTrue(icon(activity), icon(activity).contains("gps_pointer"));
    }

    @Test
    public void bluetoothGpsChosenInMenuMovesOwnShipAndSkipsMalformedSentences() throws Exception {
        ITripActivity activity = start();
        // Two bonded devices whose names end with the address's last two digits; the chooser is
        // expected to list them in insertion order.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String address : new String[]{"00:11:22:33:44:01", "00:11:22:33:44:02"}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName("GPS " + address.substring(15));
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        // Without BLUETOOTH_CONNECT granted the app could not read the bonded devices or open a
        // socket.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        shadowOf(activity).clickMenuItem(R.id.action_gps_mode);
        waitFor(() -> dialog(activity, "fragment_gps_mode_dialog") != null, 2000);
        AlertDialog chooser = (AlertDialog) dialog(activity, "fragment_gps_mode_dialog").getDialog();
        ((RadioButton) chooser.findViewById(R.id.gpsBtRadio)).performClick();
        ((Spinner) chooser.findViewById(R.id.btDeviceSpinner)).setSelection(1);
        // Position 1 of the device spinner is the second bonded device, the one the socket must
        // then be connected to.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits until the app has opened the Bluetooth socket, so the feed below has a reader.
        waitFor(() -> ShadowRfcommSocket.connected() != null, 5000);
        ShadowRfcommSocket socket = ShadowRfcommSocket.connected();
        assertEquals("00:11:22:33:44:02", socket.remoteAddress());
        // A fix with speed and course, a sentence with a wrong checksum and a cut one (both would
        // change speed and course), then a GGA, which keeps the speed and course of the last RMC.
        String feed = nmea("GPRMC,123519,A,3430.000,S,05815.000,W,6.5,45.0,230394,,,")
                + "$GPRMC,123520,A,3500.000,S,05900.000,W,12.3,200.0,230394,,,*00\r\n"
                + "$GPRMC,123521,A,3510.000,S\r\n"
                + nmea("GPGGA,123522,3436.000,S,05818.000,W,1,08,0.9,10.0,M,,M,,");
        // ASCII bytes into the socket's input side, as the Bluetooth GPS would send them.
        socket.getInputStreamFeeder().write(feed.getBytes(StandardCharsets.US_ASCII));
        socket.getInputStreamFeeder().flush();

        // The GGA position 3436.000,S 05818.000,W is 34°36' and 58°18', which is -34.6 and -58.3
        // in decimal degrees.
        waitFor(() -> at(ownShip(activity), -34.6, -58.3) && grid(activity).contains("34°36.0'S"), 5000);
        // Speed 6.5 and course 45,0 come from the first RMC, so both skipped sentences left them
        // unchanged.
        assertEquals("Posición\n34°36.0'S 58°18.0'W\nVelocidad\n6.5\nRumbo\n45,0\n", grid(activity));
        // The fix's time of day (UTC) on today's date
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The GGA time 123522 becomes 12:35:22 UTC, joined to today's date since GGA carries no
        // date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + " 12:35:22",
                utc.format(boundService().getDateTime()));
    }

    @Test
    public void draggingAGridBoxSavesTheNewOrder() throws Exception {
        ITripActivity activity = start();
        ShadowLocationServices.fix(-34.5, -58.25, 5f, 90f);
        RecyclerView infoGrid = activity.findViewById(R.id.infoGrid);
        // The grid has three boxes, position, speed and course, once the first fix filled it.
        waitFor(() -> infoGrid.getChildCount() == 3, 5000);

        // Long press on the first box (position), then drag it past the third (course)
        View first = infoGrid.getChildAt(0);
        // The centre of the first box, where the long press starts.
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        infoGrid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of main-looper time with the finger down, which is enough for the long press
        // that starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Moves in steps of box widths, from 0.1 to 2.2 widths, so the box passes the second and
        // third boxes one at a time.
        for (float dx : new float[]{0.1f, 0.6f, 1.1f, 1.6f, 2.1f, 2.2f}) {
            infoGrid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * first.getWidth(), y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        infoGrid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + 2.2f * first.getWidth(), y, 0));
        // Lets the drop and any saving finish before the stored order is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The stored order is a JSON array of keys, with the dragged position box now last.
        assertEquals("[\"speed\",\"course\",\"position\"]",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("informacion_set", null));
        // A new fix redraws the grid, which must follow the saved order.
        ShadowLocationServices.fix(-34.5, -58.25, 5f, 90f);
        waitFor(() -> grid(activity).startsWith("Velocidad"), 5000);
        assertEquals("Velocidad\n9.7\nRumbo\n90,0\nPosición\n34°30.0'S 58°15.0'W\n", grid(activity));
    }

    @Test
    public void ownShipTurnsToQuestionMarkAfter30sWithoutFixAndBackOnNextFix() throws Exception {
        ITripActivity activity = start();
        ShadowLocationServices.fix(-34.5, -58.25, 5f, 90f);
        waitFor(() -> at(ownShip(activity), -34.5, -58.25), 5000);

        // The service times the link with the wall clock (java.util.Date), which Robolectric's
        // clock does not move: the last fix is set 31 s back (again, should the fix's own handling
        // stamp it after), then its 2.5 s check runs.
        java.lang.reflect.Field last = LocationService.class.getDeclaredField("prevTime");
        last.setAccessible(true);
        LocationService service = boundService();
        // Each pass sets the last fix 31 s back and idles 2.5 s of looper time, so the watchdog
        // check runs after the time was set, even if a late fix stamped it again.
        waitFor(() -> {
            try {
                last.set(service, new Date(System.currentTimeMillis() - 31000));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            return icon(activity).contains("question_red");
        }, 5000);

        // A slightly different fix, so the service treats it as new and the icon goes back to the
        // pointer.
        ShadowLocationServices.fix(-34.51, -58.25, 5f, 90f);
        waitFor(() -> icon(activity).contains("gps_pointer"), 5000);
        // After one more watchdog period the icon must still be the pointer, so the fresh fix
        // reset the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(icon(activity).contains("gps_pointer"));
    }

    /**
     * Shared opening of every test: a clean app, the main screen for one account, and the location
     * listener registered.
     */
    private static ITripActivity start() throws Exception {
        freshApp();
        ITripActivity activity = launchMain("skipper@mail.example");
        waitFor(ShadowLocationServices::listening, 5000);
        return activity;
    }

    /**
     * The first RotatingMarker among the map layers, taken as the own ship; null while none has
     * been added.
     */
    private static RotatingMarker ownShip(ITripActivity activity) {
        MapView mapView = activity.findViewById(R.id.mapView);
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof RotatingMarker) return (RotatingMarker) layer;
        }
        return null;
    }

    /**
     * Matches within 1e-4 degree on each axis, and is false while there is no marker or no
     * position.
     */
    private static boolean at(RotatingMarker marker, double lat, double lon) {
        return marker != null && marker.getLatLong() != null
                && Math.abs(marker.getLatLong().latitude - lat) < 1e-4 && Math.abs(marker.getLatLong().longitude - lon) < 1e-4;
    }

    /** What the own-ship icon was drawn from (Robolectric keeps the source drawable's name). */
    private static String icon(ITripActivity activity) {
        // The marker's bitmap is turned back into an Android bitmap so its shadow can report the
        // drawable it came from.
        return shadowOf(AndroidGraphicFactory.getBitmap(ownShip(activity).getBitmap())).getDescription();
    }

    private static String grid(ITripActivity activity) {
        // Texts of the grid boxes, each followed by a newline, in the order they are shown.
        return texts(activity.findViewById(R.id.infoGrid));
    }

    /**
     * Wraps a body into a full NMEA sentence with the standard checksum: the XOR of all body
     * characters as two hex digits, so a body of AB gives 0x41 ^ 0x42 = 0x03 and the sentence
     * $AB*03 plus CR LF.
     */
    private static String nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return "$" + body + "*" + String.format(Locale.US, "%02X", sum) + "\r\n";
    }

    /**
     * Binds to the running LocationService through its local binder and waits up to 2 s for the
     * connection, returning the service object itself.
     */
    private static LocationService boundService() {
        LocationService[] service = new LocationService[1];
        context().bindService(new Intent(context(), LocationService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The local binder hands back the service instance, so the test can read and set
                // its fields directly.
                service[0] = ((LocationService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        waitFor(() -> service[0] != null, 2000);
        return service[0];
    }
}
