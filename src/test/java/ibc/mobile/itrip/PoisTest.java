/*
 * Robolectric tests of the drawer's POI screen and of the cloud backup of waypoints. Waypoints are
 * put straight into the app's content provider with insertPoi and read back column by column, and
 * cloud POIs are written as JSON files into the StandInServer data folder with cloudPoi. The tests
 * open the POI screen from the drawer, pick the local or cloud page of its ViewPager2, lay out the
 * RecyclerView to find a row by its text, and follow taps through popup menus. Backups run as
 * unique WorkManager work, so tests wait for that work to finish before they check the retry and
 * backup_id columns.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.fragments.PoisFragment;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.pojo.Group;
import ibc.mobile.itrip.pojo.ProfileModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The POI screen of the drawer (local and cloud tabs) and the cloud backup of waypoints. */
@RunWith(RobolectricTestRunner.class)
public class PoisTest {

    /**
     * The account every test signs in with; waypoints with another owner stand for someone else's
     * data.
     */
    private static final String EMAIL = "skipper@mail.example";

    /**
     * A fresh folder per test, used as the server's data folder that holds the cloud POI files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void drawerListShowsLocalWaypointsHidesAndSnapsToThem() throws Exception {
        freshApp();
        // Both waypoints are stored before the activity starts, so the map loads them as markers
        // when it opens.
        int faro = insertPoi("Faro Norte", -34.5, -58.2, null, EMAIL, 0);
        int boya = insertPoi("Boya Sur", -34.7, -58.4, null, EMAIL, 0);
        ITripActivity activity = launchMain(EMAIL);
        waitFor(() -> marker(activity, faro) != null && marker(activity, boya) != null, 5000);

        PoisFragment pois = openPois(activity);
        RecyclerView list = page(pois, 0).getView().findViewById(R.id.recycler_view_list);
        // The list fills in later than the page appears, so its item count is waited for.
        waitFor(() -> list.getAdapter().getItemCount() == 2, 5000);
        assertTrue(texts(list).contains("Faro Norte\n"));
        assertTrue(texts(list).contains("Boya Sur\n"));

        ((CheckBox) row(list, "Boya Sur").findViewById(R.id.showCheckBox)).setChecked(false);
        waitFor(() -> marker(activity, boya) == null, 5000);
        assertEquals("0", column(boya, "showing"));
        ((CheckBox) row(list, "Boya Sur").findViewById(R.id.showCheckBox)).setChecked(true);
        waitFor(() -> marker(activity, boya) != null, 5000);

        // A tap on a row centres the map on that waypoint and closes the POI screen.
        row(list, "Faro Norte").performClick();
        MapView map = activity.findViewById(R.id.mapView);
        // Exact comparison works because the map is centred on the stored value itself.
        waitFor(() -> map.getModel().mapViewPosition.getCenter().latitude == -34.5, 5000);
        assertEquals(-58.2, map.getModel().mapViewPosition.getCenter().longitude, 1e-9);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_pois"));
    }

    @Test
    public void savedWaypointIsBackedUpUnderOneCloudId() throws Exception {
        freshApp();
        sameAppFolders();
        StandInServer server = StandInServer.start(0, tmp.getRoot().toPath());
        try {
            useServer("http://127.0.0.1:" + server.port());
            // Someone else's waypoint waiting for a backup is not the user's to send
            int muelle = insertPoi("Muelle", -34.8, -58.1, null, "crew@mail.example", 0);
            ContentValues pending = new ContentValues();
            pending.put("retry", 1);
            context().getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + muelle), pending, null, null);
            ITripActivity activity = launchMain(EMAIL);

            // The marker tool is opened from WaypointsTest's helper; saving from it creates a new
            // waypoint that starts a backup.
            View v = WaypointsTest.openMarkerTool(activity).getView();
            ((EditText) v.findViewById(R.id.nameView)).setText("Faro Norte");
            v.findViewById(R.id.saveButton).performClick();
            // The server keeps the first backup as pois/1.json, so 1 is the cloud id the waypoint
            // must get.
            Path sent = tmp.getRoot().toPath().resolve("pois/1.json");
            waitFor(() -> Files.exists(sent), 10000);
            // Waits for the backup work to finish, so its writes to the waypoint row are done
            // before the columns are read.
            backupEnded();
            String json = Files.readString(sent);
            assertTrue(json, json.contains("\"name\":\"Faro Norte\"") && json.contains("\"email\":\"" + EMAIL + "\""));
            // Provider ids are given in order, so the waypoint saved after the other one gets the
            // next id.
            int faro = muelle + 1;
            assertEquals("1", column(faro, "backup_id"));
            assertEquals("0", column(faro, "retry"));
            // The other owner's waypoint still waits for a retry, so it was not sent.
            assertEquals("1", column(muelle, "retry"));

            // An edit is sent again and replaces the cloud copy
            v = WaypointsTest.longPressWaypoint(activity, faro).getView();
            ((EditText) v.findViewById(R.id.nameView)).setText("Faro Sur");
            v.findViewById(R.id.saveButton).performClick();
            // A file read that fails is turned into an AssertionError, so the wait ends with the
            // read error.
            waitFor(() -> readString(sent).contains("Faro Sur"), 10000);
            backupEnded();
            try (java.util.stream.Stream<Path> cloud = Files.list(sent.getParent())) {
                // The edit replaced the cloud copy under the same id instead of adding a second
                // file.
                assertEquals(1, cloud.count());
            }
            assertEquals("0", column(faro, "retry"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cloudTabFindsPoisInstallsOneBackAndDeletesOne() throws Exception {
        freshApp();
        Path data = tmp.getRoot().toPath();
        cloudPoi(data, 1, "Faro Norte", EMAIL, 0);
        cloudPoi(data, 2, "Boya Sur", EMAIL, 0);
        StandInServer server = StandInServer.start(0, data);
        try {
            useServer("http://127.0.0.1:" + server.port());
            // Faro Norte is on the phone, Boya Sur was deleted from it after its backup
            int faro = insertPoi("Faro Norte", -34.5, -58.2, null, EMAIL, 1);
            ITripActivity activity = launchMain(EMAIL);
            // No profile stored yet (as before the first profile sync): the cloud tab opens all the same
            context().getSharedPreferences(ITripApplication.PROFILE_PREFS, 0).edit().remove(ITripApplication.PROFILE_JSON).commit();
            PoisFragment pois = openPois(activity);
            View cloud = page(pois, 1).getView();
            RecyclerView list = cloud.findViewById(R.id.recycler_view_cloud);
            waitFor(() -> list.getAdapter().getItemCount() == 2, 10000);
            // Only the cloud POI linked to a waypoint on the phone shows the installed mark.
            assertEquals(View.VISIBLE, row(list, "Faro Norte").findViewById(R.id.installedView).getVisibility());
            assertEquals(View.GONE, row(list, "Boya Sur").findViewById(R.id.installedView).getVisibility());

            ((EditText) cloud.findViewById(R.id.searchEditText)).setText("boya");
            cloud.findViewById(R.id.searchButton).performClick();
            // Searching for boya leaves only the POI whose name matches, even with another letter
            // case.
            waitFor(() -> list.getAdapter().getItemCount() == 1, 10000);
            row(list, "Boya Sur").performClick();
            clickPopupItem(context().getString(R.string.button_install));
            // Installing switches the pager back to the local page, where the new waypoint is
            // listed.
            waitFor(() -> pois.getViewPager().getCurrentItem() == 0, 10000);
            RecyclerView local = page(pois, 0).getView().findViewById(R.id.recycler_view_list);
            waitFor(() -> local.getAdapter().getItemCount() == 2, 10000);
            // The installed waypoint gets the next provider id, keeps the cloud id and is owned by
            // the signed-in account.
            int boya = faro + 1;
            assertEquals("Boya Sur", column(boya, "name"));
            assertEquals("2", column(boya, "backup_id"));
            assertEquals(EMAIL, column(boya, "owner"));

            // Back to the cloud page, which reloads and lists both POIs again.
            page(pois, 1);
            waitFor(() -> list.getAdapter().getItemCount() == 2, 10000);
            row(list, "Faro Norte").performClick();
            clickPopupItem(context().getString(R.string.action_cloud_poi_delete));
            waitFor(() -> list.getAdapter().getItemCount() == 1, 10000);
            // Deleting from the cloud removes only the server file; the waypoint on the phone
            // keeps its row.
            assertFalse(Files.exists(data.resolve("pois/1.json")));
            assertEquals("Faro Norte", column(faro, "name"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void groupScopeShowsTheGroupsAndOffersNoDeleteOfOthersPois() throws Exception {
        freshApp();
        Path data = tmp.getRoot().toPath();
        cloudPoi(data, 1, "Faro Norte", EMAIL, 0);
        // Scope 1 on another owner's POI makes it a group POI, while scope 0 is the user's own.
        cloudPoi(data, 3, "Muelle", "crew@mail.example", 1);
        StandInServer server = StandInServer.start(0, data);
        try {
            useServer("http://127.0.0.1:" + server.port());
            ITripActivity activity = launchMain(EMAIL);
            // A stored profile with one group, so the groups scope has a group to list.
            ProfileModel profile = new ProfileModel(EMAIL, "Skipper", "");
            profile.setGroups(new ArrayList<>(List.of(new Group("Regata Club", null))));
            context().getSharedPreferences(ITripApplication.PROFILE_PREFS, 0).edit()
                    .putString(ITripApplication.PROFILE_JSON, new com.google.gson.Gson().toJson(profile)).commit();
            View cloud = page(openPois(activity), 1).getView();
            RecyclerView list = cloud.findViewById(R.id.recycler_view_cloud);
            RecyclerView groups = cloud.findViewById(R.id.groupsRecyclerView);
            waitFor(() -> list.getAdapter().getItemCount() == 1, 10000);
            // The default scope lists only the user's own POI and keeps the group list hidden.
            assertEquals(View.GONE, groups.getVisibility());

            cloud.findViewById(R.id.scopeGroupsButton).performClick();
            // The groups scope lists the other owner's group POI and shows the group list.
            waitFor(() -> list.getAdapter().getItemCount() == 1 && texts(list).contains("Muelle\n"), 10000);
            assertEquals(View.VISIBLE, groups.getVisibility());
            assertTrue(texts(groups).contains("Regata Club\n"));
            row(list, "Muelle").performClick();
            List<String> items = popupTitles();
            assertTrue(items.contains(context().getString(R.string.button_install)));
            // For another owner's POI the popup offers install but not delete.
            assertFalse(items.contains(context().getString(R.string.action_cloud_poi_delete)));
        } finally {
            server.stop();
        }
    }

    // ---------------------------------------------------------------------------------- helpers

    /** A POI stored in the cloud (the stand-in's data folder). */
    static void cloudPoi(Path data, int id, String name, String email, int scope) throws Exception {
        // Writes one JSON file per POI, named by its id, in the layout the server reads; the
        // position is the same for all.
        Files.createDirectories(data.resolve("pois"));
        Files.writeString(data.resolve("pois/" + id + ".json"), "{\"backup_id\":" + id + ",\"name\":\"" + name
                + "\",\"notes\":\"\",\"latitude\":\"-34.6\",\"longitude\":\"-58.3\",\"email\":\"" + email
                + "\",\"scope\":" + scope + ",\"stamp\":\"2026-05-01 10:00:00\",\"icon\":\"light\"}");
    }

    static String readString(Path file) {
        try {
            // Wraps the checked IOException so the method can be used inside a waitFor condition.
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The items of the popup menu shown last. */
    static List<String> popupTitles() {
        // The popup list sits somewhere in the popup's content view, so it is searched for rather
        // than taken from a fixed place.
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each adapter item of a menu popup is a MenuItem, whose title is what the user sees.
            titles.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    /**
     * Depth-first search for the first ListView; a view that is not a ViewGroup ends the loop at
     * once and null is returned.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A waypoint shown on the map. */
    static int insertPoi(String name, double lat, double lon, String icon, String owner, int backupId) {
        // showing is 1, so the map draws the waypoint as a marker.
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("latitude", lat);
        v.put("longitude", lon);
        v.put("icon", icon);
        v.put("stamp", "2026-05-01 10:00:00");
        v.put("showing", 1);
        // Without an owner the column keeps what the provider puts there by itself.
        if (owner != null) v.put("owner", owner);
        // The cloud id the row is linked to; the tests pass 0 for a waypoint that has no cloud
        // copy.
        v.put("backup_id", backupId);
        Uri uri = context().getContentResolver().insert(IbcProvider.WAYPOINT_URI, v);
        // The provider returns the new row's URI, whose last segment is the row id.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    /** Waits for the backup that a saved waypoint starts to end. */
    static void backupEnded() {
        waitFor(() -> {
            try {
                // Only the first WorkInfo of the unique work is checked; while the list is empty
                // the wait goes on.
                List<WorkInfo> work = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("pois_send_work").get();
                return !work.isEmpty() && work.get(0).getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    /** A number column of a stored waypoint. */
    static double number(int poiId, String column) {
        // The row is queried by its id in the URI, and asserting moveToFirst makes a missing
        // waypoint fail the test.
        try (Cursor c = context().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId),
                new String[]{column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getDouble(0);
        }
    }

    /** A column of a stored waypoint, null when there is no such waypoint. */
    static String column(int poiId, String column) {
        try (Cursor c = context().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId),
                new String[]{column}, null, null, null)) {
            // Values are read as strings, so numbers come back as text such as "1".
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The map marker of a waypoint (a waypoint marker carries its id as its mmsi too). */
    static SafeMarker marker(ITripActivity activity, int poiId) {
        MapView map = activity.findViewById(R.id.mapView);
        for (Layer layer : map.getLayerManager().getLayers()) {
            // A marker matches only if its mmsi equals the waypoint's id, so other SafeMarker
            // layers are skipped.
            if (layer instanceof SafeMarker && ((SafeMarker) layer).getMmsi() == poiId) return (SafeMarker) layer;
        }
        return null;
    }

    /** Opens the drawer's POIs item, as a tap on it does. */
    static PoisFragment openPois(ITripActivity activity) {
        ListView drawer = activity.findViewById(R.id.rightDrawerListView);
        // Drawer position 1 is the POIs item, clicked with the view its adapter builds for that
        // position.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_pois") != null, 5000);
        return (PoisFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_pois");
    }

    /** The pager's page at position, once it shows (ViewPager2 tags its pages "f" + position). */
    static Fragment page(PoisFragment pois, int position) {
        ViewPager2 pager = pois.getViewPager();
        // Moves without animation, so the page shows without waiting for a scroll.
        if (pager.getCurrentItem() != position) pager.setCurrentItem(position, false);
        waitFor(() -> {
            Fragment f = pois.getChildFragmentManager().findFragmentByTag("f" + position);
            // The page counts as shown only once it is resumed and has a view, since only then
            // does it hold its lists.
            return f != null && f.isResumed() && f.getView() != null;
        }, 5000);
        return pois.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /** The row of a list that shows this text. */
    static View row(RecyclerView list, String text) {
        // A fixed 480 by 2000 layout makes the RecyclerView create views for its rows even though
        // no window lays it out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching the text with a newline after it keeps a row whose text only starts with
            // the same words from being picked.
            if (texts(list.getChildAt(i)).contains(text + "\n")) return list.getChildAt(i);
        }
        // The error lists all row texts, so a failed search shows what the list held.
        throw new AssertionError("no row shows " + text + " in\n" + texts(list));
    }
}
