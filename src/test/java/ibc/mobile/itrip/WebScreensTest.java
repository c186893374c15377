/*
 * Tests the main menu's web screens: the AIS station, the draft table and the QR web login. Before
 * each launch, a local StandInServer is started on a free port with the test's temporary folder as
 * its root, and the app is pointed at it; @After stops whatever server is still held. Connectivity
 * is imitated with Robolectric's ConnectivityManager shadow. Screens started from the menu are
 * only recorded intents, so each test builds the activity from that intent with Robolectric before
 * checking its WebView, dialogs and toasts.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.Intents;

import ibc.mobile.itrip.utils.CustomCaptureActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

import standin.StandInServer;

/** The web screens of the main menu: the AIS station console, the draft table and the QR web login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class WebScreensTest {

    private static final String EMAIL = "skipper@mail.example";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startServer; stays null in tests that use no server.
     */
    private StandInServer server;

    @After
    public void stop() {
        // The QR test stops and clears the server itself, so null means nothing is left to stop.
        if (server != null) server.stop();
    }

    private String startServer() throws Exception {
        // Port 0 lets the server pick a free port; files it writes go under the temporary folder.
        server = StandInServer.start(0, tmp.getRoot().toPath());
        String url = "http://127.0.0.1:" + server.port();
        useServer(url);
        return url;
    }

    @Test
    public void aisStationAsksToTurnOffMobileDataThenLoadsTheStationPageOfThisMachine() throws Exception {
        freshApp();
        String url = startServer();
        ITripActivity activity = launchMain(EMAIL);
        // On the station's Wi-Fi with mobile data on
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow starts with default networks, so they are cleared and exactly Wi-Fi (id 1)
        // and mobile (id 2) are added.
        shadowOf(cm).clearAllNetworks();
        addNetwork(cm, 1, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        addNetwork(cm, 2, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);

        shadowOf(activity).clickMenuItem(R.id.action_ais_station);
        // Clicking the menu item only records the intent, so the activity is built from it below.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ITripAISActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ITripAISActivity> controller = Robolectric.buildActivity(ITripAISActivity.class, started).setup();
        ITripAISActivity station = controller.get();
        WebView webView = station.findViewById(R.id.webView);

        // The station asks to turn mobile data off and loads nothing
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        // The first dialog shown is the request to turn mobile data off; its positive button leads
        // to the settings screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 50);
        // The settings screen opened is the data-roaming one.
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(station).getNextStartedActivity().getAction());
        // Nothing is loaded while mobile data is still on.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        // Back from the settings with mobile data off
        shadowOf(cm).removeNetwork(ShadowNetwork.newInstance(2));
        // Pausing and resuming stands in for returning from settings, so the station checks the
        // networks again, now with only Wi-Fi.
        controller.pause().resume();

        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
        // The station page is the server's root with the day theme.
        assertEquals(url + "/?theme=day", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aisStationWaitingPageAsksNothingOnceTheUserHasGoneBack() throws Exception {
        freshApp();
        // With no networks at all, the station shows its waiting page instead of the station page.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        ActivityController<ITripAISActivity> controller = Robolectric.buildActivity(ITripAISActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);

        // The station's waiting page has loaded; the user goes back before its Wi-Fi hint is due
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://192.168.100.1:8082/espera-ap");
        // The user leaves before the hint is due, and the activity is then destroyed.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Four seconds of main-looper time let any delayed hint come due; none may show once the
        // activity is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Registers a connected network of the given legacy type, with the given transport and
     * internet capability, under a shadow network id.
     */
    private static void addNetwork(ConnectivityManager cm, int netId, int type, int transport) {
        Network network = ShadowNetwork.newInstance(netId);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    @Test
    public void draftTableOpensFromMenuAndLoadsItsPage() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        shadowOf(activity).clickMenuItem(R.id.action_draft_table);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeterminantesActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its WebView has been asked
        // to load.
        DeterminantesActivity table = Robolectric.buildActivity(DeterminantesActivity.class, started).setup().get();
        WebView webView = table.findViewById(R.id.webView);
        // Robolectric's WebView fetches nothing: only the address it was asked to load is checked
        assertEquals("https://www.argentina.gob.ar/puertos-vias-navegables-y-marina-mercante/planilla-de-determinantes",
                shadowOf(webView).getLastLoadedUrl());
        // A WebView client is set, so links stay inside the screen.
        assertNotNull(shadowOf(webView).getWebViewClient());
    }

    @Test
    public void qrWebLoginSendsTheScannedCodeWithTheUsersEmailAndShowsTheAnswer() throws Exception {
        freshApp();
        startServer();
        ITripActivity activity = launchMain(EMAIL);

        // The code comes back as the scanner's result, which the app sends to the server with the
        // user's email.
        scan(activity, "qr-token-42");

        waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(activity.getString(R.string.msg_web_login_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("qr-token-42", Files.readString(tmp.getRoot().toPath().resolve("weblogin").resolve(EMAIL + ".txt")));

        // The server gone: the user is told there is no connection
        server.stop();
        // Cleared so that stop() in @After does not stop the server a second time.
        server = null;
        // Resetting makes the next toast the only one, so the wait below sees the new message.
        ShadowToast.reset();
        scan(activity, "qr-token-43");
        waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(activity.getString(R.string.msg_web_login_no_connection), ShadowToast.getTextOfLatestToast());
    }

    /** The scanner screen the menu item opens, answering with a scanned code. */
    private static void scan(ITripActivity activity, String code) {
        shadowOf(activity).clickMenuItem(R.id.action_web_login);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The web-login item starts the app's own capture activity for a result.
        assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The answer carries the code under the ZXing result extra, as the scanner returns it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
    }
}
