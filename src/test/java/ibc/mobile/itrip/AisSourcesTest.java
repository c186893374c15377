/*
 * Each test starts a fresh app, opens the main activity and picks a source in the GPS mode dialog
 * through chooseSource. It then writes AisFeed sentences into the matching channel: a loopback TCP
 * server the app connects to, UDP datagrams on a local port, a shadowed Bluetooth RFCOMM socket, a
 * USB serial device backed by a pipe, or JSON files returned by a local HTTP server. Results are
 * read back from LocationService, the DataViewModel's AIS list and the map's marker layers,
 * polling with until while the main looper runs. Sockets, servers and pipes a test opens go into
 * open and are closed after it.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;

import com.hoho.android.usbserial.driver.UsbSerialProber;

import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.overlay.AisMarker;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.viewmodels.DataViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * AIS from each source the user can pick in the map menu's source chooser, through LocationService
 * to the AIS data and the vessels on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWifiNetwork.class, ShadowRfcommSocket.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AisSourcesTest {

    // SPAIN and ARGENTINA are the two vessels, BUOY is the aid to navigation, OWN is the
    // receiver's own ship, and CUT is the cut sentence, which must never reach the data.
    static final int SPAIN = 224123456, ARGENTINA = 701009876, BUOY = 992241001, OWN = 701999999, CUT = 701000001;

    /**
     * Two vessels, each with its position (class A type 1, class B type 18) and its static data
     * (type 5, two fragments), a sentence with a sound checksum but a cut payload, and a virtual
     * port-hand buoy (type 21).
     */
    static String fleet() {
        // The cut sentence sits between the two vessels, so decoding has to carry on after a bad
        // payload for ARGENTINA to appear.
        return AisFeed.type1("AIVDM", SPAIN, -34.55, -58.25, 12.3, 45.6, 44)
                + AisFeed.type5(SPAIN, "EAB1234", "Mar Azul", 70, 80, 20, 6, 6)
                + AisFeed.truncated(CUT)
                + AisFeed.type18(ARGENTINA, -34.65, -58.35, 6.1, 270.0)
                + AisFeed.type5(ARGENTINA, "LW9876", "Viento Norte", 36, 10, 2, 2, 2)
                + AisFeed.type21(BUOY, 24, "Port Buoy", -34.58, -58.28, true);
    }

    // Everything a test opens is closed after it, in the order it was opened.
    private final List<AutoCloseable> open = new ArrayList<>();

    @After
    public void close() throws Exception {
        for (AutoCloseable c : open) c.close();
        // The registered USB stream devices are held statically, so they are cleared here to keep
        // them out of the next test.
        UsbSerialProber.clearStreamDevices();
    }

    @Test
    public void tcpShipAisDrawsVesselsBuoyAndStaleTargets() throws Exception {
        freshApp();
        // The server listens before the source is chosen, so the app's connection waits in its
        // backlog until accept takes it.
        ServerSocket server = tcpServer();
        ITripActivity activity = launchMain("skipper@mail.example");

        // Wi-Fi source in ship mode, aimed at the loopback server's port.
        chooseSource(activity, R.id.aisWifiRadio, "127.0.0.1", server.getLocalPort(), R.id.aisModeShipRadio);
        Socket receiver = accept(server);
        // The own-ship VDO report goes first, then the fleet, all in one write.
        send(receiver.getOutputStream(), AisFeed.type1("AIVDO", OWN, -34.60, -58.30, 5.0, 90.0, 90) + fleet());

        assertFleetShown(activity);
        // Ship AIS: the receiver's own report (VDO) is the own ship, not a target
        assertEquals(-34.60, boundService().getLatitude(), 1e-4);
        assertEquals(OWN, LocationService.getMmsi());
        assertNull(vessel(OWN));
        // By day the vessels are black, and the virtual port-hand buoy is the red one
        assertEquals(0xFF000000, centrePixel(marker(activity, SPAIN)));
        Marker buoy = buoy(activity);
        android.graphics.Bitmap buoyIcon = AndroidGraphicFactory.getBitmap(buoy.getBitmap());
        // The buoy's red is read four pixels below the top, in the middle column of its icon.
        assertEquals(0xFFD32F2F, buoyIcon.getPixel(buoyIcon.getWidth() / 2, 4));

        // Holding a vessel on the map shows its card; its menu centres the map on it
        MapView map = activity.findViewById(R.id.mapView);
        // The map is centred near the vessels at zoom 12 so that the long press at SPAIN's
        // position lands on its marker.
        map.getModel().mapViewPosition.setMapPosition(new org.mapsforge.core.model.MapPosition(new LatLong(-34.58, -58.28), (byte) 12));
        longPressMap(map, new LatLong(-34.55, -58.25));
        ViewGroup cards = activity.findViewById(R.id.floatingContainer);
        // One card is expected in the floating container, for the vessel held.
        until(() -> cards.getChildCount() == 1, 5000);
        assertTrue(texts(cards).contains("MAR AZUL"));
        // Clicking the card opens its popup menu.
        cards.getChildAt(0).performClick();
        clickPopupItem(activity.getString(R.string.action_ais_go_to));
        assertEquals(-34.55, map.getModel().mapViewPosition.getCenter().latitude, 1e-6);

        // Heard 6 minutes ago: drawn at half alpha; 13 minutes ago: gone from the data and the map
        vessel(SPAIN).setLastReceivedPos(System.currentTimeMillis() - 6 * 60_000);
        vessel(ARGENTINA).setLastReceivedPos(System.currentTimeMillis() - 13 * 60_000);
        // SPAIN, 6 minutes old, must be drawn at alpha 0x7F (127 of 255) over black, while
        // ARGENTINA, 13 minutes old, must be gone from both the data and the map.
        until(() -> vessel(ARGENTINA) == null && marker(activity, ARGENTINA) == null
                && centrePixel(marker(activity, SPAIN)) == 0x7F000000, 10000);
    }

    @Test
    public void tcpDeviceAisTakesOwnShipFromNmeaAndGpsInFromThePhone() throws Exception {
        freshApp();
        ServerSocket server = tcpServer();
        ITripActivity activity = launchMain("skipper@mail.example");
        LocationService service = boundService();

        // Device AIS: the receiver's VDO is dropped and its NMEA position is the own ship
        chooseSource(activity, R.id.aisWifiRadio, "127.0.0.1", server.getLocalPort(), R.id.aisModeDeviceRadio);
        Socket receiver = accept(server);
        // The RMC at -34.62 comes before the VDO at -34.60, and the own ship must end up at the
        // RMC's position.
        send(receiver.getOutputStream(), AisFeed.rmc(-34.62, -58.32, 4.0, 180.0)
                + AisFeed.type1("AIVDO", OWN, -34.60, -58.30, 5.0, 90.0, 90) + fleet());
        assertFleetShown(activity);
        // A latitude of -34.62 makes this sum close to zero.
        until(() -> Math.abs(service.getLatitude() + 34.62) < 1e-4, 5000);
        assertEquals(-58.32, service.getLongitude(), 1e-4);
        // The VDO's MMSI must not be taken as the own ship's.
        assertTrue(LocationService.getMmsi() != OWN);
        assertNull(vessel(OWN));

        // Device AIS with GPS in: neither VDO nor NMEA move the own ship, the phone's GPS does
        chooseSource(activity, R.id.aisWifiRadio, "127.0.0.1", server.getLocalPort(), R.id.aisModeDeviceGpsRadio);
        Socket second = accept(server);
        // A phone fix is injected only after the shadowed location services report that the app is
        // listening.
        until(ShadowLocationServices::listening, 5000);
        // The phone puts the own ship at -34.70, -58.40. The VDO at -34.60 and the RMC at -34.62,
        // sent next, must not move it.
        ShadowLocationServices.fix(-34.70, -58.40, 2f, 0f);
        send(second.getOutputStream(), AisFeed.type1("AIVDO", OWN, -34.60, -58.30, 5.0, 90.0, 90)
                + AisFeed.rmc(-34.62, -58.32, 4.0, 180.0) + AisFeed.type1("AIVDM", SPAIN, -34.56, -58.26, 11.0, 50.0, 50));
        // SPAIN's new speed of 11.0 comes last in the same write, so once it is seen, the VDO and
        // RMC before it have been read too.
        until(() -> vessel(SPAIN) != null && vessel(SPAIN).speed == 11.0, 10000);
        assertEquals(-34.70, service.getLatitude(), 1e-4);
        assertEquals(-58.40, service.getLongitude(), 1e-4);
        assertNull(vessel(OWN));
    }

    @Test
    public void udpDatagramsOnTheLocalPortShowVesselsOnceThePortIsFree() throws Exception {
        freshApp();
        // Another program holds the port when the source is chosen
        DatagramSocket other = new DatagramSocket(0);
        int port = other.getLocalPort();
        ITripActivity activity = launchMain("skipper@mail.example");
        LocationService service = boundService();

        chooseSource(activity, R.id.aisUdpRadio, null, port, R.id.aisModeDeviceRadio);
        // One second for the app to find the port busy before it is freed.
        Thread.sleep(1000);
        other.close();
        DatagramSocket sender = new DatagramSocket();
        open.add(sender);
        String feed = AisFeed.rmc(-34.62, -58.32, 4.0, 180.0) + AisFeed.type1("AIVDO", OWN, -34.60, -58.30, 5.0, 90.0, 90) + fleet();
        // One sentence a datagram, as receivers send them, until the app listens (it retries every 2.5 s)
        until(() -> {
            // The lookbehind split keeps each CRLF with its sentence, giving one sentence per
            // datagram.
            for (String line : feed.split("(?<=\r\n)")) {
                byte[] bytes = line.getBytes(StandardCharsets.US_ASCII);
                try {
                    sender.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
                } catch (java.io.IOException e) {
                    // BooleanSupplier allows no checked exception, so a failed send is rethrown as
                    // an assertion.
                    throw new AssertionError(e);
                }
            }
            // The whole feed is sent again on every pass until ARGENTINA's position report has
            // been decoded.
            return vessel(ARGENTINA) != null;
        }, 20000);
        assertFleetShown(activity);
        // Device AIS: the own ship is the NMEA position, the VDO is dropped
        until(() -> Math.abs(service.getLatitude() + 34.62) < 1e-4, 5000);
        assertTrue(LocationService.getMmsi() != OWN);
        assertNull(vessel(OWN));

        // Once the phone's GPS is chosen the port stays free for another program
        chooseSource(activity, R.id.gpsIntRadio, null, 0, R.id.aisModeShipRadio);
        Thread.sleep(4000);
        // Binding the port works only if the app has closed its socket; otherwise this throws and
        // the test fails. The 4 s wait is longer than the 2.5 s retry period.
        new DatagramSocket(port).close();
    }

    @Test
    public void bluetoothReceiverShowsVesselsInWhiteAtNight() throws Exception {
        freshApp();
        // The night setting is stored before launch so the map draws its vessels in night colours.
        context().getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE).edit()
                .putInt("night_mode", AppCompatDelegate.MODE_NIGHT_YES).commit();
        ITripActivity activity = launchMain("skipper@mail.example");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String address : new String[]{"00:11:22:33:44:01", "00:11:22:33:44:02"}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            // The names come from the address endings: substring(15) of "00:11:22:33:44:01" is
            // "01", giving "AIS 01".
            shadowOf(device).setName("AIS " + address.substring(15));
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        // Without this permission the bonded devices could not be listed or connected.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        shadowOf(activity).clickMenuItem(R.id.action_gps_mode);
        waitFor(() -> dialog(activity, "fragment_gps_mode_dialog") != null, 5000);
        AlertDialog chooser = (AlertDialog) dialog(activity, "fragment_gps_mode_dialog").getDialog();
        ((RadioGroup) chooser.findViewById(R.id.gpsModeRadio)).check(R.id.aisBtRadio);
        ((Spinner) chooser.findViewById(R.id.btDeviceSpinner)).setSelection(1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> ShadowRfcommSocket.connected() != null, 10000);
        assertEquals("00:11:22:33:44:02", ShadowRfcommSocket.connected().remoteAddress());
        // Whatever is written to the feeder is what the app reads from the Bluetooth socket.
        send(ShadowRfcommSocket.connected().getInputStreamFeeder(), fleet());

        assertFleetShown(activity);
        // At night the centre of a vessel icon is opaque white instead of black.
        assertEquals(0xFFFFFFFF, centrePixel(marker(activity, SPAIN)));
    }

    @Test
    public void usbReceiverShowsVessels() throws Exception {
        freshApp();
        ITripActivity activity = launchMain("skipper@mail.example");
        // A USB serial AIS receiver plugged in, the app allowed to use it
        android.hardware.usb.IUsbSerialReader serial = new android.hardware.usb.IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "A1";
            }
        };
        // UsbDevice is built through its hidden constructor, with the arguments passed by
        // reflection in that constructor's order.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x0403),
                ClassParameter.from(int.class, 0x6001), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "AIS"), ClassParameter.from(String.class, "Receiver"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(android.hardware.usb.UsbConfiguration[].class, new android.hardware.usb.UsbConfiguration[0]),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, serial), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        // The device is added to the USB manager as attached, with permission already granted
        // (true).
        shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        PipedOutputStream wire = new PipedOutputStream();
        // Bytes written to wire reach the app as the device's serial stream; the 64 KB pipe buffer
        // holds the whole feed, so send does not block.
        UsbSerialProber.registerStreamDevice(device, new PipedInputStream(wire, 65536));
        open.add(wire);

        chooseSource(activity, R.id.aisUsbRadio, null, 0, R.id.aisModeShipRadio);
        send(wire, AisFeed.type1("AIVDO", OWN, -34.60, -58.30, 5.0, 90.0, 90) + fleet());

        assertFleetShown(activity);
        // In ship mode the receiver's VDO sets the own ship's position.
        assertEquals(-34.60, boundService().getLatitude(), 1e-4);
        assertNull(vessel(OWN));
    }

    @Test
    public void onlineAisShowsTheVesselsAroundTheOwnShip() throws Exception {
        freshApp();
        // Under ais/ there is one JSON file per MMSI, each with an ais_position block and, for the
        // two vessels, an ais_static block.
        Path data = Files.createTempDirectory("standin");
        Files.createDirectories(data.resolve("ais"));
        // Numeric fields such as sog, latitude, longitude and cog are written as strings.
        Files.writeString(data.resolve("ais/" + SPAIN + ".json"), "{\"ais_position\":{\"mmsi\":" + SPAIN + ",\"message_type\":1,"
                + "\"nav_status\":0,\"rot\":\"0\",\"sog\":\"12.3\",\"accuracy\":1,\"latitude\":\"-34.55\",\"longitude\":\"-58.25\","
                + "\"cog\":\"45.6\",\"hdg\":\"44\",\"timestamp\":30},\"ais_static\":{\"mmsi\":" + SPAIN + ",\"imo_num\":9000001,"
                + "\"callsign\":\"EAB1234\",\"name\":\"MAR AZUL\",\"ship_type\":70,\"to_bow\":80,\"to_port\":6,\"to_starboard\":6,"
                + "\"to_stern\":20,\"fix_type\":1,\"eta_month\":6,\"eta_day\":15,\"eta_hour\":12,\"eta_minute\":30,\"draught\":\"4.2\","
                + "\"destination\":\"VALENCIA\"}}");
        Files.writeString(data.resolve("ais/" + ARGENTINA + ".json"), "{\"ais_position\":{\"mmsi\":" + ARGENTINA + ",\"message_type\":18,"
                + "\"sog\":\"6.1\",\"accuracy\":1,\"latitude\":\"-34.65\",\"longitude\":\"-58.35\",\"cog\":\"270\",\"hdg\":\"511\","
                + "\"timestamp\":30},\"ais_static\":{\"mmsi\":" + ARGENTINA + ",\"callsign\":\"LW9876\",\"name\":\"VIENTO NORTE\","
                + "\"ship_type\":36,\"to_bow\":10,\"to_port\":2,\"to_starboard\":2,\"to_stern\":2,\"draught\":\"1.5\"}}");
        // A report whose speed is no number is dropped
        Files.writeString(data.resolve("ais/" + CUT + ".json"), "{\"ais_position\":{\"mmsi\":" + CUT + ",\"message_type\":1,"
                + "\"sog\":\"fast\",\"accuracy\":1,\"latitude\":\"-34.57\",\"longitude\":\"-58.27\",\"cog\":\"10\",\"hdg\":\"10\",\"timestamp\":30}}");
        // Started on port 0 to get a free port, and stopped after the test through open.
        standin.StandInServer server = standin.StandInServer.start(0, data);
        open.add(server::stop);
        useServer("http://127.0.0.1:" + server.port());
        ITripActivity activity = launchMain("skipper@mail.example");

        chooseSource(activity, R.id.aisOnlineRadio, null, 0, R.id.aisModeShipRadio);
        // The service is asked for what is around the own ship, which the phone's GPS gives
        until(ShadowLocationServices::listening, 5000);
        ShadowLocationServices.fix(-34.60, -58.30, 2f, 90f);

        // No buoy is expected, because the served data holds only vessels.
        assertFleetShown(activity, false);
    }

    // ------------------------------------------------------------------ helpers

    static DataViewModel dataViewModel() {
        // Taken from the application's own store and factory, as the app's workers do, so the test
        // reads the same AIS list the app updates.
        ITripApplication app = (ITripApplication) context();
        return new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
    }

    ServerSocket tcpServer() throws java.io.IOException {
        // Port 0, a backlog of 5, bound to loopback only. The timeout makes accept give up after
        // 30 s rather than hang the test.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(30000);
        open.add(server);
        return server;
    }

    Socket accept(ServerSocket server) throws java.io.IOException {
        Socket socket = server.accept();
        open.add(socket);
        return socket;
    }

    /** Picks a source in the chooser the map menu opens, as a user does. */
    static void chooseSource(ITripActivity activity, int sourceRadio, String address, int port, int aisModeRadio) {
        shadowOf(activity).clickMenuItem(R.id.action_gps_mode);
        waitFor(() -> dialog(activity, "fragment_gps_mode_dialog") != null, 5000);
        AlertDialog d = (AlertDialog) dialog(activity, "fragment_gps_mode_dialog").getDialog();
        ((RadioGroup) d.findViewById(R.id.gpsModeRadio)).check(sourceRadio);
        // Address and port are typed only when given (non-null, or above zero); otherwise the
        // dialog's values stay.
        if (address != null) ((EditText) d.findViewById(R.id.aisAddressView)).setText(address);
        if (port > 0) ((EditText) d.findViewById(R.id.aisPortView)).setText(Integer.toString(port));
        ((RadioGroup) d.findViewById(R.id.aisModeRadio)).check(aisModeRadio);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's closing shows that the choice was accepted.
        waitFor(() -> dialog(activity, "fragment_gps_mode_dialog") == null, 5000);
    }

    static void send(OutputStream out, String lines) throws java.io.IOException {
        // Written as US-ASCII, as the sentences are plain ASCII, and flushed so the reader gets
        // them at once.
        out.write(lines.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Runs the main looper, its clock included (the AIS data is refreshed every 2 s), until the condition holds. */
    static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Each pass moves the looper's clock 500 ms on, so timed refreshes fire. Since a pass
            // takes far less real time, a 5000 ms timeout can advance that clock well past 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The condition is checked before the deadline, so it gets one last look after the
            // final pass.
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
        // Reads the LiveData's current value; while it is null no vessel is found.
        List<AisVesselModel> data = dataViewModel().getAisData().getValue();
        if (data != null) for (AisVesselModel v : data) if (v.mmsi == mmsi) return v;
        return null;
    }

    static AisMarker marker(ITripActivity activity, int mmsi) {
        MapView map = activity.findViewById(R.id.mapView);
        // Returns the first AisMarker layer with that MMSI, or null.
        for (Layer layer : map.getLayerManager().getLayers()) {
            if (layer instanceof AisMarker && ((AisMarker) layer).getMmsi() == mmsi) return (AisMarker) layer;
        }
        return null;
    }

    static Marker buoy(ITripActivity activity) {
        MapView map = activity.findViewById(R.id.mapView);
        for (Layer layer : map.getLayerManager().getLayers()) {
            // The buoy is drawn as a SafeMarker carrying BUOY's MMSI, not as an AisMarker.
            if (layer instanceof SafeMarker && ((SafeMarker) layer).getMmsi() == BUOY) return (Marker) layer;
        }
        return null;
    }

    static int centrePixel(Marker marker) {
        android.graphics.Bitmap icon = AndroidGraphicFactory.getBitmap(marker.getBitmap());
        // The centre pixel of the icon as a packed ARGB int.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    /**
     * The fleet of {@link #fleet()} in the AIS data with its decoded names, speeds and courses,
     * without the cut sentence, and drawn on the map (vessels as their markers, the buoy as one).
     */
    static void assertFleetShown(ITripActivity activity) {
        assertFleetShown(activity, true);
    }

    // withBuoy is false for the online source, whose data holds no buoy.
    static void assertFleetShown(ITripActivity activity, boolean withBuoy) {
        // Names are awaited too, because a vessel can be in the data before its two type 5
        // fragments are joined.
        until(() -> vessel(SPAIN) != null && vessel(ARGENTINA) != null && "VIENTO NORTE".equals(vessel(ARGENTINA).vessel_name)
                && "MAR AZUL".equals(vessel(SPAIN).vessel_name) && marker(activity, ARGENTINA) != null
                && (!withBuoy || buoy(activity) != null), 20000);
        AisVesselModel spain = vessel(SPAIN), argentina = vessel(ARGENTINA);
        assertEquals("EAB1234", spain.call_sign);
        // Values match AisFeed's inputs to within its encoding: speed and course in tenths,
        // positions in 1/600000 of a degree.
        assertEquals(12.3, spain.speed, 1e-6);
        assertEquals(45.6, spain.course, 1e-6);
        assertEquals(-34.55, spain.latitude, 1e-4);
        assertEquals(-58.25, spain.longitude, 1e-4);
        assertEquals(6.1, argentina.speed, 1e-6);
        assertEquals(270.0, argentina.course, 1e-6);
        // CUT's sentence has a sound checksum but no position fields, so it must never become a
        // vessel.
        assertNull(vessel(CUT));
        assertNotNull(marker(activity, SPAIN));
    }
}
