/*
 * Tests the AIS list screen end to end: a loopback server socket stands in for the Wi-Fi AIS
 * source that the app connects to, and sentences are written to that connection. The test waits
 * until the vessels are known, then opens the list from the map menu. It checks the rows and
 * flags, the delayed refresh, the keyboard, the back stack and a row's popup menu, which recentres
 * the map. The helpers find rows by the MMSI text among the RecyclerView's attached children, and
 * find the popup's titles by searching the latest popup window. The two socket fields are opened
 * inside the test and closed after it.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AisSourcesTest.*;
import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The AIS list screen the map menu opens (on a screen tall enough for all its rows). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class, qualifiers = "w360dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AisVesselsListTest {

    /** An MMSI whose country (MID 299) the catalogue does not know. */
    static final int NO_FLAG = 299123456;

    /**
     * The listening socket, bound to loopback only; its port is handed to the source chooser.
     */
    private ServerSocket server;
    /**
     * The connection the app opens to the server; the AIS sentences are written to it.
     */
    private Socket receiver;

    /**
     * Runs even when the test fails early, so the null checks cover sockets that were never
     * opened; closing them keeps the port and the connection from outliving the test.
     */
    @After
    public void close() throws Exception {
        if (receiver != null) receiver.close();
        if (server != null) server.close();
    }

    @Test
    public void listShowsRowsWithFlagsHoldsUpdatesAndGoesToAVessel() throws Exception {
        freshApp();
        // Port 0 lets the system pick a free port, and the backlog is 5.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Makes accept() fail after 30 s instead of blocking forever if the app never connects.
        server.setSoTimeout(30000);
        ITripActivity activity = launchMain("skipper@mail.example");
        chooseSource(activity, R.id.aisWifiRadio, "127.0.0.1", server.getLocalPort(), R.id.aisModeShipRadio);
        // Blocks until the app connects, so it must come after the source is chosen.
        receiver = server.accept();
        // The extra report gives NO_FLAG only a position, with no static data, which is why its
        // row later shows the MMSI as the name.
        send(receiver.getOutputStream(), fleet() + AisFeed.type1("AIVDM", NO_FLAG, -34.61, -58.29, 3.0, 300.0, 511));
        // The condition on ARGENTINA's name also waits for its static data, not just its position.
        until(() -> vessel(NO_FLAG) != null && vessel(SPAIN) != null && "VIENTO NORTE".equals(vessel(ARGENTINA).vessel_name), 20000);

        shadowOf(activity).clickMenuItem(R.id.action_ais_list);
        until(() -> activity.findViewById(R.id.recycler_view_ais) != null && row(activity, NO_FLAG) != null, 10000);
        RecyclerView list = activity.findViewById(R.id.recycler_view_ais);
        // The vessels and the buoy
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("PORT BUOY", text(row(activity, BUOY), R.id.nameView));
        assertEquals("MAR AZUL", text(row(activity, SPAIN), R.id.nameView));
        assertEquals("12.3kn / 46°", text(row(activity, SPAIN), R.id.speedCogView));
        assertEquals("EAB1234", text(row(activity, SPAIN), R.id.callSignView));
        assertEquals("VIENTO NORTE", text(row(activity, ARGENTINA), R.id.nameView));
        assertEquals("6.1kn / 270°", text(row(activity, ARGENTINA), R.id.speedCogView));
        // No static data: the MMSI stands for the name
        assertEquals(Integer.toString(NO_FLAG), text(row(activity, NO_FLAG), R.id.nameView));
        // The flag of the MMSI's country is the SVG from the assets, drawn in software; no country, no flag
        until(() -> flag(activity, SPAIN).getDrawable() instanceof PictureDrawable
                && flag(activity, ARGENTINA).getDrawable() instanceof PictureDrawable
                && shadowOf(flag(activity, NO_FLAG).getDrawable()).getCreatedFromResId() == R.drawable.flag_unknown, 10000);
        // The software layer is checked on one flag only, SPAIN's.
        assertEquals(View.LAYER_TYPE_SOFTWARE, flag(activity, SPAIN).getLayerType());
        // The list shows no event column and its rows do not expand
        assertEquals(View.GONE, row(activity, SPAIN).findViewById(R.id.arrowView).getVisibility());
        assertEquals(View.GONE, row(activity, SPAIN).findViewById(R.id.expandableLayout).getVisibility());

        // A new report does not move the rows at once: the list is swapped at most every 10 s
        send(receiver.getOutputStream(), AisFeed.type1("AIVDM", SPAIN, -34.55, -58.25, 14.0, 45.6, 44));
        // Marks the main looper's clock when the new SPAIN report is sent, to show the update
        // arrived before the 10 s swap interval ran out.
        long shownAt = android.os.SystemClock.elapsedRealtime();
        // Each pass advances looper time by 100 ms and sleeps 20 ms of real time so the socket
        // thread can deliver the report; the loop exits once the stored speed becomes exactly
        // 14.0.
        while (vessel(SPAIN).speed != 14.0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(android.os.SystemClock.elapsedRealtime() - shownAt < 10_000);
        // The service already holds 14.0 kn, but the row still shows the old snapshot.
        assertEquals("12.3kn / 46°", text(row(activity, SPAIN), R.id.speedCogView));
        // COG 45.6 is displayed rounded as 46°, the same as before, so only the speed text
        // changes.
        until(() -> "14.0kn / 46°".equals(text(row(activity, SPAIN), R.id.speedCogView)), 10000);

        // The search field and its button put the keyboard away
        View screen = activity.getSupportFragmentManager().findFragmentByTag("fragment_ais_vessels").requireView();
        EditText search = screen.findViewById(R.id.searchEditText);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        search.requestFocus();
        // The keyboard is shown first, so the later assertion proves that the search button hid
        // it.
        keyboard.showSoftInput(search, 0);
        search.setText("MAR");
        screen.findViewById(R.id.searchButton).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // Back from a screen opened over the list (here a second list), the list is shown again at once
        shadowOf(activity).clickMenuItem(R.id.action_ais_list);
        // Two back stack entries: the first list and the second one opened over it.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2, 5000);
        activity.onBackPressed();
        waitFor(() -> true, 50);
        // Checked before waiting for the rows, so the adapter already holds all four items right
        // after going back.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler_view_ais)).getAdapter().getItemCount());
        until(() -> row(activity, ARGENTINA) != null, 10000);

        // A row's menu: no meeting point to go to, recording can start; "go to" centres the map on it
        row(activity, ARGENTINA).performClick();
        // Exactly these two entries, in this order.
        assertEquals(List.of(activity.getString(R.string.action_ais_go_to), activity.getString(R.string.action_rec_start)),
                popupTitles());
        clickPopupItem(activity.getString(R.string.action_ais_go_to));
        until(() -> activity.findViewById(R.id.recycler_view_ais) == null, 5000);
        MapView map = activity.findViewById(R.id.mapView);
        // The expected centre is the position ARGENTINA has in the fleet feed.
        assertEquals(-34.65, map.getModel().mapViewPosition.getCenter().latitude, 1e-6);
        assertEquals(-58.35, map.getModel().mapViewPosition.getCenter().longitude, 1e-6);
    }

    /**
     * Returns null when the list is not showing, or when no attached child's MMSI text matches the
     * decimal MMSI; rows scrolled off screen are not found.
     */
    static View row(ITripActivity activity, int mmsi) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_ais);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Integer.toString(mmsi).equals(text(row, R.id.mmsiView))) return row;
        }
        return null;
    }

    /**
     * Requires the row to be on screen; otherwise row() returns null and this call fails.
     */
    static ImageView flag(ITripActivity activity, int mmsi) {
        return row(activity, mmsi).findViewById(R.id.iconView);
    }

    /**
     * The view with this id must be a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The titles the popup menu shown last offers. */
    static List<String> popupTitles() {
        // The menu shown by a row click is the most recent popup window the application has
        // recorded.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu's ListView sits somewhere inside the popup's content view, so it is searched
        // for.
        ListView items = find(popup.getContentView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The adapter's items are MenuItems; String.valueOf turns a null title into "null"
            // rather than throwing.
            titles.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    /**
     * Searches depth-first in pre-order and returns the first ListView found, or null if there is
     * none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
