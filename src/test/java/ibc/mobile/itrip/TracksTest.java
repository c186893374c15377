/*
 * Drives the own-track feature of ITripActivity. Fixes go in through ShadowLocationServices, the
 * record menu item starts and stops recording, and the dialog that the stop opens names, colours,
 * shares, saves or backs up the track. Results are read from the IbcProvider tables, Room, the
 * map's polyline layers, started intents, and the files a local StandInServer keeps. start()
 * resets the app and gives it a server URL. By default that URL is on closedPort(), so backups
 * stay pending; server() starts a real server for the tests that check the cloud side.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.room.entities.TrackPoint;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.viewmodels.TracksViewModel;
import ibc.mobile.itrip.workers.CleanDatabaseWorker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipInputStream;

/** Own track: record from the map menu, name, colour, show and share it, the tracks list and the cloud backup. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    /**
     * The account the main screen is launched with. Cleanup and backups are expected to write it
     * as the owner.
     */
    private static final String EMAIL = "skipper@mail.example";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Path data;
    // 0.001 degree of latitude on the app's sphere (radius 6371 km)
    private static final double M_PER_MILLIDEG = 6371000.0 * Math.toRadians(0.001);

    @Test
    public void recordItemStoresTurningFixesAsTrackPointsUntilStopped() throws Exception {
        ITripActivity activity = start();
        LocationService service = boundService();
        // The first fix shows a course of 90. Starting the recording is expected to store it as
        // point one.
        fixAndWait(activity, -34.500, -58.25, 90f);

        shadowOf(activity).clickMenuItem(R.id.action_track_record);
        // Recording moves the service to the foreground with the track notification text and the
        // location service type.
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null && points(1).size() == 1, 10000);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.service_notif_track_record),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());

        fixAndWait(activity, -34.499, -58.25, 10f);   // turned and 111 m on: stored
        waitFor(() -> points(1).size() == 2, 10000);
        fixAndWait(activity, -34.4987, -58.25, 30f);  // turned but 33 m on: not stored
        fixAndWait(activity, -34.497, -58.25, 10f);   // 222 m from the last stored point, same course: not stored
        fixAndWait(activity, -34.497, -58.25, 40f);   // turned, 222 m from the last stored point: stored
        waitFor(() -> points(1).size() == 3, 10000);

        // Stopping leaves the foreground, opens the recorded dialog and adds a fourth point at the
        // last fix, -34.497.
        shadowOf(activity).clickMenuItem(R.id.action_track_record);
        waitFor(() -> dialog(activity, "fragment_track_recorded_dialog") != null && points(1).size() == 4, 10000);
        assertTrue(shadowOf(service).isForegroundStopped());
        List<double[]> points = points(1);
        // span_length is the distance from the previous stored point. A span of 0.001° is about
        // 111.19 m and 0.002° about 222.39 m, checked to within 1 cm; the stop point repeats the
        // last fix, so its span is 0.
        assertArrayEquals(new double[]{-34.500, 0}, points.get(0), 1e-6);
        assertArrayEquals(new double[]{-34.499, M_PER_MILLIDEG}, points.get(1), 0.01);
        assertArrayEquals(new double[]{-34.497, 2 * M_PER_MILLIDEG}, points.get(2), 0.01);
        assertArrayEquals(new double[]{-34.497, 0}, points.get(3), 1e-6);

        // Room reads the same track tables
        ITripApplication app = (ITripApplication) activity.getApplication();
        // A one-element array lets the observer lambda hand out the list, since a lambda may only
        // capture effectively final locals.
        List<TrackPoint>[] room = new List[1];
        new ViewModelProvider(app, app.getViewModelFactory()).get(TracksViewModel.class)
                .getPointsForTrack(1).observeForever(list -> room[0] = list);
        waitFor(() -> room[0] != null && room[0].size() == 4, 10000);

        // Back closes the dialog for good
        dialog(activity, "fragment_track_recorded_dialog").getDialog().cancel();
        // A 50 ms poll with a condition that is already true runs before the test checks that the
        // cancelled dialog's fragment is gone.
        waitFor(() -> true, 50);
        assertNull(dialog(activity, "fragment_track_recorded_dialog"));
    }

    @Test
    public void emptyNameIsRefusedThenShowDrawsTheTrackInThePickedColour() throws Exception {
        ITripActivity activity = start();
        AlertDialog recorded = recordTrack(activity);
        EditText name = recorded.findViewById(R.id.nameView);
        // An empty name must be refused with a toast while the dialog stays open.
        name.setText("");
        recorded.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Campos Requeridos!", ShadowToast.getTextOfLatestToast());
        assertTrue(recorded.isShowing());

        name.setText("Vuelta al faro");
        ((CheckBox) recorded.findViewById(R.id.backupCheckBox)).setChecked(false);
        // Hue 240 at full saturation and brightness is pure blue, ARGB 0xFF0000FF. It is stored as
        // '#0000FF', and the track line is looked up by that colour.
        pickColour(recorded, 240, 100, 100);
        recorded.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> trackLine(activity, 0xFF0000FF) != null, 10000);
        assertEquals(3, trackLine(activity, 0xFF0000FF).getLatLongs().size());
        try (Cursor c = activity.getContentResolver().query(IbcProvider.TRACK_URI,
                new String[]{"name", "color", "scope", "sync", "showing"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Vuelta al faro|#0000FF|-1|0|1",
                    c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|" + c.getInt(4));
        }
    }

    @Test
    public void shareSendsTheTrackAsKmzThroughTheFileProvider() throws Exception {
        ITripActivity activity = start();
        AlertDialog recorded = recordTrack(activity);
        ((EditText) recorded.findViewById(R.id.nameView)).setText("Regata");
        ((CheckBox) recorded.findViewById(R.id.backupCheckBox)).setChecked(true);
        ((RadioButton) recorded.findViewById(R.id.scopePrivateRadio)).setChecked(true);
        // The negative button shares the track. A chooser wraps an ACTION_SEND whose stream is the
        // KMZ under the provider's temp root.
        recorded.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://ibc.mobile.itrip.provider/temp/Regata.kmz", uri.toString());
        // The provider's "temp" root is files/Temp (res/xml/file_paths)
        String kml = unzip(new java.io.FileInputStream(new java.io.File(activity.getFilesDir(), "Temp/Regata.kmz")));
        // KML writes coordinates as longitude,latitude, so the first two recorded points appear as
        // '-58.25,-34.5' and '-58.25,-34.499'.
        assertTrue(kml, kml.contains("Regata") && kml.contains("-58.25,-34.5") && kml.contains("-58.25,-34.499"));
        // Private scope gives scope 0. With backup checked, sync is expected to stay 1, because no
        // server answers on closedPort().
        try (Cursor c = activity.getContentResolver().query(IbcProvider.TRACK_URI,
                new String[]{"scope", "sync"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("0|1", c.getInt(0) + "|" + c.getInt(1));
        }
    }

    @Test
    public void tracksListShowsHidesRenamesAndDeletesATrack() throws Exception {
        ITripActivity activity = start();
        // No profile stored yet (as before the first profile sync): the track dialogs still open, the recorded one without backup
        context().getSharedPreferences(ITripApplication.PROFILE_PREFS, 0).edit().remove(ITripApplication.PROFILE_JSON).commit();
        AlertDialog recorded = recordTrack(activity);
        // Without a stored profile, the backup box is hidden.
        assertEquals(View.GONE, recorded.findViewById(R.id.backupCheckBox).getVisibility());
        // Without backup: no send rewrites the track (and reloads the list) meanwhile
        ((CheckBox) recorded.findViewById(R.id.backupCheckBox)).setChecked(false);
        // The neutral button saves without sharing.
        recorded.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        RecyclerView list = openDrawerItem(activity, 0, "fragment_tracks").getView().findViewById(R.id.recycler_view_tracks);
        waitFor(() -> list.getChildCount() == 1, 10000);
        // The colour the line is drawn in when no colour was picked.
        int trackColour = activity.getColor(R.color.colorTrack);

        ((CheckBox) list.getChildAt(0).findViewById(R.id.showCheckBox)).setChecked(true);
        // Checking "show" must draw the line, and unchecking it must remove the line again. The
        // longer wait covers the map rebuild.
        waitFor(() -> trackLine(activity, trackColour) != null, 10000);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.showCheckBox)).setChecked(false);
        // The map is rebuilt without it
        waitFor(() -> trackLine(activity, trackColour) == null, 15000);

        // A long press opens a popup, and clickPopupItem picks the item by its localized text.
        list.getChildAt(0).performLongClick();
        clickPopupItem(activity.getString(R.string.action_rename));
        Fragment tracks = activity.getSupportFragmentManager().findFragmentByTag("fragment_tracks");
        // The rename dialog belongs to the tracks fragment's child manager, not to the activity's
        // manager.
        waitFor(() -> tracks.getChildFragmentManager().findFragmentByTag("fragment_dialog_track_name") != null, 10000);
        AlertDialog rename = (AlertDialog) ((DialogFragment) tracks.getChildFragmentManager()
                .findFragmentByTag("fragment_dialog_track_name")).getDialog();
        ((EditText) rename.findViewById(R.id.nameView)).setText("Costa sur");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(list).contains("Costa sur"), 10000);

        list.getChildAt(0).performLongClick();
        clickPopupItem(activity.getString(R.string.action_delete));
        // Deleting must empty the list and remove every point of track 1.
        waitFor(() -> list.getChildCount() == 0 && points(1).isEmpty(), 10000);
    }

    @Test
    public void backedUpTrackIsStoredOnTheServerListedBackAndDeletedThere() throws Exception {
        // This test uses a running server, so the backup can complete.
        ITripActivity activity = start(server());
        AlertDialog recorded = recordTrack(activity);
        ((EditText) recorded.findViewById(R.id.nameView)).setText("Bahia norte");
        ((CheckBox) recorded.findViewById(R.id.backupCheckBox)).setChecked(true);
        ((RadioButton) recorded.findViewById(R.id.scopePrivateRadio)).setChecked(true);
        recorded.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // The backup counts as done when sync drops to 0 and backup_id is 1.
        waitFor(() -> "0|1".equals(track("sync || '|' || backup_id")), 15000);
        // The length is a single 0.001° span, about 111.19 m, which rounds to 111.
        assertEquals(Math.round(M_PER_MILLIDEG), Math.round(Double.parseDouble(track("length"))));
        String stored = new String(Files.readAllBytes(data.resolve("tracks/1.json")), StandardCharsets.UTF_8);
        // The server is expected to store the name with its space turned into '_', along with the
        // owner e-mail and scope 0.
        assertTrue(stored, stored.contains("\"name\":\"Bahia_norte\"") && stored.contains(EMAIL) && stored.contains("\"scope\":0"));
        // The first coordinates block must hold three space-separated points, the first being
        // '-58.25,-34.5,0'.
        String kml = unzip(Files.newInputStream(data.resolve("downloads/tracks/1.kmz")));
        // Every recorded point, the first at -34.5
        assertTrue(kml, kml.contains("<coordinates>-58.25,-34.5,0 ") && kml.split("<coordinates>")[1].split("<")[0].trim().split(" ").length == 3);

        RecyclerView cloud = openDrawerItem(activity, 0, "fragment_tracks").getView().findViewById(R.id.recycler_view_cloud_tracks);
        // The cloud list shows the stored name. Deleting it there must remove the server's JSON
        // for the track.
        waitFor(() -> texts(cloud).contains("Bahia_norte"), 10000);
        cloud.getChildAt(0).performLongClick();
        clickPopupItem(activity.getString(R.string.action_delete));
        waitFor(() -> cloud.getChildCount() == 0, 10000);
        assertFalse(Files.exists(data.resolve("tracks/1.json")));
    }

    @Test
    public void cleanupClaimsAnOwnerlessTrackAndItsBackupWaitsUntilTheServerAnswers() throws Exception {
        ITripActivity activity = start();
        // An ownerless track marked sync 1, with two points 0.001° apart, one minute apart, and
        // spans of 0 and one millidegree.
        ContentValues track = new ContentValues();
        track.put("name", "Antiguo");
        track.put("stamp_ini", "2026-03-01 10:00:00");
        track.put("scope", 0);
        track.put("sync", 1);
        activity.getContentResolver().insert(IbcProvider.TRACK_URI, track);
        for (int i = 0; i < 2; i++) {
            ContentValues point = new ContentValues();
            point.put("track_id", 1);
            point.put("stamp", "2026-03-01 10:0" + i + ":00");
            point.put("latitude", -34.5 + i * 0.001);
            point.put("longitude", -58.25);
            point.put("span_length", i * M_PER_MILLIDEG);
            activity.getContentResolver().insert(IbcProvider.TRACKPOINT_URI, point);
        }

        // The first cleanup runs with no reachable server: the owner is filled in and sync stays
        // 1.
        runCleanup();
        assertEquals(EMAIL + "|1", track("owner || '|' || sync"));

        // The second cleanup runs against a live server. Its backup leaves sync 0 and backup_id 1,
        // stamp_end is taken from the later point, and the KMZ ends up on the server.
        useServer(server());
        runCleanup();
        assertEquals("0|1|2026-03-01 10:01:00", track("sync || '|' || backup_id || '|' || stamp_end"));
        assertTrue(Files.exists(data.resolve("downloads/tracks/1.kmz")));
    }

    /** Runs the start's database cleanup as the licence would leave it, then the track backup it queues. */
    private static void runCleanup() throws Exception {
        // A plain, non-unique request, waited for by its id until it has SUCCEEDED. The wait then
        // moves to the first tracks_send_work entry the cleanup queued, until that entry finishes
        // in any end state.
        WorkManager wm = WorkManager.getInstance(context());
        OneTimeWorkRequest cleanup = OneTimeWorkRequest.from(CleanDatabaseWorker.class);
        wm.enqueue(cleanup);
        waitFor(() -> info(wm.getWorkInfoById(cleanup.getId())).getState() == WorkInfo.State.SUCCEEDED, 10000);
        waitFor(() -> {
            List<WorkInfo> sends = info(wm.getWorkInfosForUniqueWork("tracks_send_work"));
            return !sends.isEmpty() && sends.get(0).getState().isFinished();
        }, 15000);
    }

    /**
     * Blocks on a WorkManager future. Any exception from get() becomes an AssertionError.
     */
    private static <T> T info(com.google.common.util.concurrent.ListenableFuture<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** One value of track 1. */
    private static String track(String expression) {
        // The expression is pasted into the SQL as is, so callers can join columns with '||'.
        // Returns null when track 1 does not exist.
        try (Cursor c = IbcDatabaseHelper.getInstance(context()).getReadableDatabase()
                .rawQuery("SELECT " + expression + " FROM track WHERE _id = 1", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Starts a server on the temporary folder and returns its URL. data is only set here, since
     * only the tests that call this method read the server tree.
     */
    private String server() throws Exception {
        data = tmp.getRoot().toPath();
        server = StandInServer.start(0, data);
        return "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        // server is null when the test never called server().
        if (server != null) server.stop();
    }

    static ITripActivity start() throws Exception {
        return start("http://127.0.0.1:" + closedPort());
    }

    static ITripActivity start(String server) throws Exception {
        // The order is: reset the app, sameAppFolders(), set the server, then commit
        // trackingSeconds = 0 before the launch. The method returns only once
        // ShadowLocationServices reports listening, so the fixes fed afterwards are received.
        freshApp();
        sameAppFolders();
        useServer(server);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("trackingSeconds", 0).commit();
        ITripActivity activity = launchMain(EMAIL);
        waitFor(ShadowLocationServices::listening, 10000);
        return activity;
    }

    /** A fix at 5 m/s, handled once the grid shows it. */
    static void fixAndWait(ITripActivity activity, double lat, double lon, float course) throws InterruptedException {
        ShadowLocationServices.fix(lat, lon, 5f, course);
        // The grid shows the course as the rounded integer plus ',0'; for example 90f gives
        // '90,0'. Locale.US keeps the integer's digits plain.
        String shown = String.format(java.util.Locale.US, "%d,0", Math.round(course));
        waitFor(() -> texts(activity.findViewById(R.id.infoGrid)).contains(shown), 10000);
        // A further 300 ms and a 50 ms poll follow the grid update before the caller checks the
        // stored points.
        Thread.sleep(300);
        waitFor(() -> true, 50);
    }

    /** latitude and span_length of the track's points. */
    static List<double[]> points(int trackId) {
        List<double[]> list = new java.util.ArrayList<>();
        // Rows come ordered by _id, each as {latitude, span_length}.
        try (Cursor c = context().getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"latitude", "span_length"},
                "track_id = ?", new String[]{Integer.toString(trackId)}, "_id")) {
            while (c.moveToNext()) list.add(new double[]{c.getDouble(0), c.getDouble(1)});
        }
        return list;
    }
    /** Records a track of three points (start, one turn, stop) and returns the dialog the stop opens. */
    static AlertDialog recordTrack(ITripActivity activity) throws InterruptedException {
        // Starts from a fix at -34.500 with course 90 and begins recording. A fix 0.001° north
        // with course 10 follows, 80° of turn and about 111 m on, so it is stored as point two.
        // Stopping then adds point three.
        fixAndWait(activity, -34.500, -58.25, 90f);
        shadowOf(activity).clickMenuItem(R.id.action_track_record);
        waitFor(() -> points(1).size() == 1, 10000);
        fixAndWait(activity, -34.499, -58.25, 10f);
        waitFor(() -> points(1).size() == 2, 10000);
        shadowOf(activity).clickMenuItem(R.id.action_track_record);
        waitFor(() -> dialog(activity, "fragment_track_recorded_dialog") != null && points(1).size() == 3, 10000);
        return (AlertDialog) dialog(activity, "fragment_track_recorded_dialog").getDialog();
    }

    /** Opens the colour picker from the dialog's colour view, sets hue, saturation and brightness and accepts. */
    static void pickColour(android.app.Dialog owner, int hue, int saturation, int brightness) {
        owner.findViewById(R.id.colorView).performClick();
        // The picker counts as open once the latest dialog is a different one from the owner.
        waitFor(() -> ShadowDialog.getLatestDialog() != owner, 2000);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new java.util.ArrayList<>();
        collectBars(picker.getWindow().getDecorView(), bars);
        // Relies on the picker's first three SeekBars, in view-tree order, being hue, saturation
        // and brightness.
        bars.get(0).setProgress(hue);
        bars.get(1).setProgress(saturation);
        bars.get(2).setProgress(brightness);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 50);
    }

    private static void collectBars(View view, List<SeekBar> bars) {
        // Walks the view tree depth first and collects SeekBars in child order.
        if (view instanceof SeekBar) bars.add((SeekBar) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectBars(((ViewGroup) view).getChildAt(i), bars);
        }
    }

    /**
     * Returns the first Polyline layer whose stroke colour equals the given ARGB value, or null if
     * there is none; a hidden track shows as null.
     */
    static Polyline trackLine(ITripActivity activity, int colour) {
        MapView mapView = activity.findViewById(R.id.mapView);
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof Polyline && ((Polyline) layer).getPaintStroke().getColor() == colour) return (Polyline) layer;
        }
        return null;
    }

    /**
     * Returns only the first ZIP entry as UTF-8 text, after asserting that the entry exists.
     */
    static String unzip(InputStream in) throws java.io.IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            assertNotNull(zip.getNextEntry());
            return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
    /** Opens the right drawer from the map and picks its item at this position. */
    static Fragment openDrawerItem(ITripActivity activity, int position, String tag) {
        // Opens the right drawer, then fires an item click with the adapter's view for the
        // position, using the position as the id. Returns once the tagged fragment exists and has
        // a view.
        activity.findViewById(R.id.rightMenuButton).performClick();
        ListView items = activity.findViewById(R.id.rightDrawerListView);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null, 10000);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
