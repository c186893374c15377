/*
 * Runs the splash start against a local StandInServer whose data folder is a JUnit temporary
 * directory, with the preferences already holding the e-mail, the valid flag and a profile with an
 * empty group list. Each test puts server files under that folder and launches through start(),
 * then polls WorkManager unique work, the app database or its files until the background steps
 * end. One test follows the first-run chart copy and route-set loading up to the continue button.
 * One runs CleanDatabaseWorker directly, and one follows the chart update offer through the
 * downloads to the rebuilt map fragments. A server starts before each test and stops after it.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.fragments.MapFragment;
import ibc.mobile.itrip.pojo.ProfileModel;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.workers.CleanDatabaseWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start's work behind the licence: first-run charts and route sets, housekeeping and chart
 * updates. The test leaves what a passed licence leaves (e-mail, isValid, profile); the stand-in
 * answers the licence call with an error, so the app goes on with the validity it keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBehindLicenceTest {
    /**
     * The account the preferences name. It is also the file name of the user's own route set and
     * the owner the housekeeping is expected to fill in.
     */
    private static final String EMAIL = "skipper@mail.example";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is used to date files back or
     * forward, so that their age compared with the app's copies decides what gets fetched.
     */
    private static final long DAY = 86_400_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Path data;

    @Before
    public void startServer() throws Exception {
        // The order matters. The app is reset first, then the server starts on the temporary
        // folder and its URL goes to useServer, and only then are the preferences written. Each
        // test therefore gets its own empty server tree.
        freshApp();
        data = tmp.getRoot().toPath();
        // Port 0 is passed in, and the URL is built from the port that server.port() reports.
        server = StandInServer.start(0, data);
        useServer("http://127.0.0.1:" + server.port());
        Context ctx = context();
        // commit() writes synchronously, so these values are stored before start() launches the
        // splash screen.
        ctx.getSharedPreferences(SplashActivity.ITRIP_VALID_PREFS, Context.MODE_PRIVATE).edit()
                .putString(SplashActivity.EMAIL, EMAIL).putBoolean("isValid", true).commit();
        // The profile gets an explicit empty group list before Gson turns it into the JSON kept
        // under PROFILE_JSON.
        ProfileModel profile = new ProfileModel(EMAIL, "Skipper", "");
        profile.setGroups(new ArrayList<>());
        ctx.getSharedPreferences(ITripApplication.PROFILE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(ITripApplication.PROFILE_JSON, new com.google.gson.Gson().toJson(profile)).commit();
    }

    @After
    public void stopServer() {
        // JUnit runs this after every test, including failed ones, so the next test can start its
        // own server.
        server.stop();
    }

    private FragmentActivity start() throws Exception {
        write("users/" + EMAIL + ".json", ""); // a damaged account: the licence call gets an error answer
        // The location and notification permissions are granted before the launch. The chart test
        // later reads the notifications that were posted.
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        return (FragmentActivity) launchFromLauncher().get();
    }

    /**
     * Writes UTF-8 text to a path relative to the server's data folder. The byte overload creates
     * any missing parent folders and returns the written path, which callers use to set its
     * modification time.
     */
    private Path write(String path, String text) throws Exception {
        return write(path, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private Path write(String path, byte[] bytes) throws Exception {
        Files.createDirectories(data.resolve(path).getParent());
        return Files.write(data.resolve(path), bytes);
    }

    /**
     * Reads a file bundled in the app's maps assets. It is the reference for the files the app
     * copies or downloads into Nautic.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = context().getAssets().open("maps/" + name)) {
            return in.readAllBytes();
        }
    }

    /** A route set as GeoJSON: one route of points A, B, C... */
    private static String routeSet(String set, int routeId, String uuid, int points) {
        // Feature i gets the coordinates (-58.3 + 0.01·i, -34.6 + 0.01·i), the name 'A' + i and
        // the position i + 1, and every feature shares the route id, uuid and set name. With
        // points = 3 the names are A, B and C, so the route's first and last points are A and C.
        // The text always ends in ']}', which the joined club set relies on.
        StringBuilder sb = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < points; i++) {
            sb.append(i > 0 ? "," : "").append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[")
                    .append(-58.3 + i * 0.01).append(',').append(-34.6 + i * 0.01).append("]},\"properties\":{\"name\":\"")
                    .append((char) ('A' + i)).append("\",\"route\":\"R").append(routeId).append("\",\"position\":").append(i + 1)
                    .append(",\"route_id\":").append(routeId).append(",\"uuid\":\"").append(uuid)
                    .append("\",\"set_name\":\"").append(set).append("\"}}");
        }
        return sb.append("]}").toString();
    }

    /**
     * Returns each result row as its columns joined by '|'. A NULL column comes back from
     * getString as null, and StringBuilder appends it as the text 'null', which is where
     * '900|0|null|null' comes from.
     */
    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = IbcDatabaseHelper.getInstance(context()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }

    /**
     * True only when the unique work has at least one entry and every entry is finished. An empty
     * list gives false, so a poll keeps waiting while the work is not yet enqueued. A failing
     * future becomes an AssertionError.
     */
    private static boolean finished(String uniqueWork) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(context()).getWorkInfosForUniqueWork(uniqueWork).get();
            return !infos.isEmpty() && infos.stream().allMatch(i -> i.getState().isFinished());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstStartCopiesChartsLoadsRouteSetsAndContinues() throws Exception {
        SQLiteDatabase db = IbcDatabaseHelper.getInstance(context()).getWritableDatabase();
        // Routes 600 in set club and 900 in set buoys sit in the table before the start. Later,
        // 600 is expected to be gone because club loads again, while 900 stays because buoys fails
        // to load.
        db.execSQL("INSERT INTO route (_id, uuid, name, set_name, custom) VALUES (600, 'club-old', 'Old', 'club', 0)");
        db.execSQL("INSERT INTO route (_id, uuid, name, set_name, custom) VALUES (900, 'buoys-old', 'Old', 'buoys', 0)");
        File routes = new File(context().getFilesDir(), "Routes");
        routes.mkdirs();
        Files.writeString(new File(routes, "club.geojson").toPath(), "old copy");
        // The local club copy is dated two days back, which makes it older than the server copy
        // written below.
        new File(routes, "club.geojson").setLastModified(System.currentTimeMillis() - 2 * DAY);
        // The local kept copy is written now. Its server copy is dated three days back, so this
        // local text is expected to stay.
        Files.writeString(new File(routes, "kept.geojson").toPath(), "local copy");
        // The own set is named after the e-mail: route 501, uuid own-1, points A, B and C.
        write("downloads/routes/" + EMAIL + ".geojson", routeSet(EMAIL, 501, "own-1", 3));
        // the set in use holds two routes saved without a uuid
        String club = routeSet("club", 601, "", 2), club2 = routeSet("club", 602, "", 2);
        // Cutting the last two characters, ']}', off club leaves it open inside its features
        // array. club2 taken from just after its first '[' starts with its first feature. The join
        // is one FeatureCollection holding routes 601 and 602, with two points each.
        write("downloads/routes/club.geojson", club.substring(0, club.length() - 2) + "," + club2.substring(club2.indexOf('[') + 1));
        // another set in use, whose first point has no position
        write("downloads/routes/buoys.geojson", routeSet("buoys", 901, "buoys-1", 2).replaceFirst("\\{\"type\":\"Point\"[^}]*}", "null"));
        // Route set 701 is expected to land unchanged in the Routes folder but never in the route
        // table.
        write("downloads/routes/other.geojson", routeSet("other", 701, "other-1", 2));
        Files.setLastModifiedTime(write("downloads/routes/kept.geojson", routeSet("kept", 801, "kept-1", 2)),
                FileTime.fromMillis(System.currentTimeMillis() - 3 * DAY));

        // start() first writes an empty account file on the server, then launches.
        FragmentActivity splash = start();
        View continueButton = splash.findViewById(R.id.continueButton);
        // The continue button becoming visible ends the start's foreground work. The progress text
        // is then expected at 100%.
        waitFor(() -> continueButton.getVisibility() == View.VISIBLE, 30000);
        assertEquals("100%", ((android.widget.TextView) splash.findViewById(R.id.progressView)).getText().toString());
        // Each file in the maps assets must be copied byte for byte into files/Nautic.
        for (String name : context().getAssets().list("maps")) {
            assertArrayEquals(name, asset(name), Files.readAllBytes(new File(context().getFilesDir(), "Nautic/" + name).toPath()));
        }

        // Each route set loads as unique work named after the set, and the own set runs under the
        // e-mail. All four names are polled until they finish.
        waitFor(() -> finished(EMAIL) && finished("club") && finished("other") && finished("buoys"), 30000);
        // the user's own set and the sets in use are loaded, but a set that fails to load keeps its
        // routes; another set is only fetched; a set whose local copy is newer stays as it is
        assertEquals(List.of("501|1|A|C", "601|0|A|B", "602|0|A|B", "900|0|null|null"),
                rows("SELECT _id, custom, point_ini, point_end FROM route ORDER BY _id"));
        // Route 501 keeps all three of its points and gets a positive length, stored as a whole
        // number with or without '.0'.
        assertEquals(List.of("3"), rows("SELECT count(*) FROM routepoint WHERE route_id = 501"));
        assertTrue(rows("SELECT length FROM route WHERE _id = 501").get(0).matches("[1-9]\\d*(\\.0)?"));
        // The Routes copy of other equals the server file, while kept still holds its local text.
        assertEquals(routeSet("other", 701, "other-1", 2), Files.readString(new File(routes, "other.geojson").toPath()));
        assertEquals("local copy", Files.readString(new File(routes, "kept.geojson").toPath()));

        // Continue starts ITripActivity and finishes the splash screen.
        continueButton.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ITripActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void housekeepingTrimsTheAisLogAndFillsOwnersAndFlags() throws Exception {
        SQLiteDatabase db = IbcDatabaseHelper.getInstance(context()).getWritableDatabase();
        // A recursive CTE inserts ids 1 to 900010 into aisraw. With the newest id at 900010, the
        // cut is 900010 − 900000 = 10, which leaves ids 10 to 900010: 900001 rows with a minimum
        // of 10.
        db.execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 900010) "
                + "INSERT INTO aisraw (_id, message) SELECT i, '!AIVDM' FROM n");
        // One track, one waypoint and one route with no owner or custom value set, for the worker
        // to fill in.
        db.execSQL("INSERT INTO track (_id, name) VALUES (1, 'old track')");
        db.execSQL("INSERT INTO waypoint (_id, name) VALUES (1, 'old point')");
        db.execSQL("INSERT INTO route (_id, uuid, name) VALUES (1, 'r-1', 'old route')");

        // The work is enqueued under the name cleanWork, the name finished() polls. It gets 60
        // seconds, more than the other waits, for the large table.
        WorkManager.getInstance(context()).enqueueUniqueWork("cleanWork", androidx.work.ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(CleanDatabaseWorker.class).build());
        waitFor(() -> finished("cleanWork"), 60000);

        // rows older than the newest id less 900000 go
        assertEquals(List.of("900001|10"), rows("SELECT count(*), min(_id) FROM aisraw"));
        // The e-mail from the preferences becomes the owner of the existing track and waypoint,
        // and the route's custom flag becomes 0.
        assertEquals(List.of(EMAIL), rows("SELECT owner FROM track"));
        assertEquals(List.of(EMAIL), rows("SELECT owner FROM waypoint"));
        assertEquals(List.of("0"), rows("SELECT custom FROM route"));
        // The worker is expected to leave exactly one tracks_send_work entry and one
        // pois_send_work entry.
        assertTrue(WorkManager.getInstance(context()).getWorkInfosForUniqueWork("tracks_send_work").get().size() == 1);
        assertTrue(WorkManager.getInstance(context()).getWorkInfosForUniqueWork("pois_send_work").get().size() == 1);
    }

    @Test
    public void newerAndMissingChartsAreOfferedDownloadedAndReloadTheMap() throws Exception {
        // Three server charts: world.map dated a day ahead, a three-byte label_itrip_sond.map
        // dated a day back, and extra.map at the current time. Only extra.map and world.map are
        // expected in the offer, so the backdated file is left out.
        long now = System.currentTimeMillis();
        byte[] newWorld = asset("label_itrip_sond.map");
        byte[] extra = asset("nautical_itrip_pois.map");
        Files.setLastModifiedTime(write("downloads/mapfiles38/world.map", newWorld), FileTime.fromMillis(now + DAY));
        Files.setLastModifiedTime(write("downloads/mapfiles38/label_itrip_sond.map", new byte[]{1, 2, 3}), FileTime.fromMillis(now - DAY));
        write("downloads/mapfiles38/extra.map", extra);

        FragmentActivity splash = start();
        // Both the dialog fragment and its dialog must exist before the list can be read.
        waitFor(() -> dialog(splash, "fragment_available_updates_dialog") != null
                && dialog(splash, "fragment_available_updates_dialog").getDialog() != null, 30000);
        AlertDialog offer = (AlertDialog) dialog(splash, "fragment_available_updates_dialog").getDialog();
        ListView list = offer.getListView();
        List<String> offered = new ArrayList<>();
        // The offered names are read in list order, so extra.map must come before world.map.
        for (int i = 0; i < list.getCount(); i++) offered.add(String.valueOf(list.getItemAtPosition(i)));
        assertEquals(List.of("extra.map", "world.map"), offered);

        // Accepting starts one unique work per chart, named after its file. Once finished, the
        // files match the server bytes, and each download has posted a notification whose title is
        // the file name.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File nautic = new File(context().getFilesDir(), "Nautic");
        waitFor(() -> finished("extra.map") && finished("world.map"), 30000);
        assertArrayEquals(newWorld, Files.readAllBytes(new File(nautic, "world.map").toPath()));
        assertArrayEquals(extra, Files.readAllBytes(new File(nautic, "extra.map").toPath()));
        List<String> notified = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            notified.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(notified.toString(), notified.contains("world.map: El archivo se ha descargado correctamente.")
                && notified.contains("extra.map: El archivo se ha descargado correctamente."));

        // Continue opens the main screen, whose map is rebuilt once the downloads are in
        splash.findViewById(R.id.continueButton).performClick();
        startLocationService();
        // The main screen is built from the intent that Continue started. The lifecycle callback
        // records every MapFragment created; with recursive set to false, only fragments of the
        // activity's own manager are counted.
        ActivityController<ITripActivity> main = Robolectric.buildActivity(ITripActivity.class, shadowOf(splash).getNextStartedActivity());
        List<Fragment> maps = new ArrayList<>();
        main.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, android.os.Bundle state) {
                if (f instanceof MapFragment) maps.add(f);
            }
        }, false);
        main.setup();
        // Two MapFragments are expected: the first from setup, and a second from the rebuild once
        // the downloads are in.
        waitFor(() -> maps.size() == 2, 20000);

        // After the screen was left and opened again twice, a later download rebuilds it once
        main.pause().resume().pause().resume();
        // Setting COMPLETED_ONE on the shared DataViewModel reports one more finished download.
        // After two pause-resume cycles the count must land at exactly 3, not one more per resume.
        ITripApplication app = (ITripApplication) main.get().getApplication();
        new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class).setDownloadedState(DataViewModel.DownloadState.COMPLETED_ONE);
        waitFor(() -> maps.size() >= 3, 20000);
        assertEquals(3, maps.size());
    }
}
