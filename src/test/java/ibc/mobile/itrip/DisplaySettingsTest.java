/*
 * Checks the right drawer's display toggles, the projected-positions dialog, the night-mode
 * button, the base-map screen and the share-position dialog, all by driving ITripActivity under
 * Robolectric. Map state is read back from the MapView's layer list. shown() condenses rotation,
 * centring, cross-track bar, rings, vectors and screen brightness into one string, while icons()
 * and icon() turn drawables back into resource names. Robolectric draws nothing by itself, so
 * tests call drawFrames to advance the main looper and draw the view tree, and they send fixes
 * through fixAt only once the app is listening. Persistence is checked by building a second
 * activity and comparing the same strings.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTabHost;

import ibc.mobile.itrip.fragments.BaseMapFragment;
import ibc.mobile.itrip.models.SharedVesselModel;
import ibc.mobile.itrip.overlay.RotatingMarker;
import ibc.mobile.itrip.utils.Constants;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import standin.StandInServer;

/** The right drawer's display settings (with projected positions and night mode), the base map and position sharing. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

    private static final String EMAIL = "skipper@mail.example";
    /** The map backgrounds of the day and night render themes (assets/renderthemes). */
    private static final int DAY = 0xFFF2EFE9, NIGHT = 0xFF2B2620;

    /**
     * The tests click these in this order; one pass turns each on, and a second pass turns the
     * on-off ones off and moves the brightness to its next level.
     */
    private static final int[] TOGGLES = {R.id.screenOffsetButton, R.id.northFixedButton, R.id.xtkBarButton,
            R.id.alarmButton, R.id.trueMotionButton, R.id.ringsButton, R.id.brightnessButton};

    /**
     * Holds the tile files for the base-map test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by the base-map test, so it is null in the others.
     */
    private StandInServer server;

    @After
    public void stop() {
        // Runs even when a test fails, so the server's port is released before the next test.
        if (server != null) server.stop();
    }

    @Test
    public void drawerTogglesChangeTheMapAndAreKept() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        // Snapping must be on for the screen offset to place the centre relative to the own ship.
        followOwnShip(activity);
        activity.findViewById(R.id.rightMenuButton).performClick();
        for (int id : TOGGLES) activity.findViewById(id).performClick();
        assertEquals("offset_active north_inactive alarm_active tinted tinted tinted", icons(activity));

        // Course up, own ship behind the centre, cross-track bar, three rings, course and heading vectors, dimmed screen
        fixAt(activity, -34.60);
        // The fix heads east at 90°, so course up gives a map rotation of −90. Ahead means the
        // centre is at the ship's latitude and more than 0.01° east of it. The two vectors are the
        // two visible two-point polylines.
        assertEquals("rotation -90 ahead xtk rings 3 vectors 2 brightness 0.05", shown(activity));

        // The main screen opened again keeps them, with their icons
        ITripActivity again = Robolectric.buildActivity(ITripActivity.class).setup().get();
        assertEquals("offset_active north_inactive alarm_active tinted tinted tinted", icons(again));
        followOwnShip(again);
        // Each fix uses a new latitude so that fixAt's wait sees that fix arrive, not an earlier
        // position that already matches.
        fixAt(again, -34.61);
        assertEquals("rotation -90 ahead xtk rings 3 vectors 2 brightness 0.05", shown(again));

        // All off again (the brightness goes on to its next level)
        for (int id : TOGGLES) again.findViewById(id).performClick();
        assertEquals("offset_inactive north_active alarm_inactive plain plain plain", icons(again));
        fixAt(again, -34.62);
        // Brightness does not return to the first level but moves on to 0.3, while every on-off
        // toggle reads plain again.
        assertEquals("rotation 0 centred rings 0 vectors 0 brightness 0.3", shown(again));
    }

    @Test
    public void projectedPositionsDialogSetsHowManyAndHowFarAheadTheMapDrawsThem() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        View view = openProyectedDialog(activity);
        MapView mapView = activity.findViewById(R.id.mapView);
        ImageButton proyButton = activity.findViewById(R.id.proyButton);
        NumberPicker quantity = view.findViewById(R.id.proyQuantityPicker);
        // A fresh install starts with two projected positions.
        assertEquals(2, quantity.getValue());

        // One more position (a tap below the wheel's middle), two minutes apart
        tap(quantity, quantity.getWidth() / 2f, quantity.getHeight() * 5 / 6f);
        // 30 frames of 16 ms, about half a second, let the wheel's scroll animation settle before
        // the dialog is confirmed.
        drawFrames(view.getRootView(), 30);
        view.findViewById(R.id.proy120Radio).performClick();
        view.findViewById(R.id.continueButton).performClick();
        waitFor(() -> dialog(activity, "fragment_proyected_dialog") == null, 5000);
        assertEquals("proy_active", icon(proyButton));

        // The own hull and three projected ones, each 120 s (600 m at 9.7 kn) on along the course (east)
        fixAt(activity, -34.60);
        List<Polygon> hulls = layers(mapView, Polygon.class);
        // One own hull plus three projections gives four polygons.
        assertEquals(4, hulls.size());
        // Starting at 2 compares only consecutive projected hulls (1 with 2, 2 with 3), taking
        // index 0 as the own hull. The due-east course keeps the latitude within 1e-4°, and 5 m of
        // tolerance is allowed on the spacing.
        for (int i = 2; i < hulls.size(); i++) {
            LatLong before = hulls.get(i - 1).getLatLongs().get(0), next = hulls.get(i).getLatLongs().get(0);
            assertEquals(600, before.sphericalDistance(next), 5);
            assertEquals(before.latitude, next.latitude, 1e-4);
            assertTrue(next.longitude > before.longitude);
        }

        // Off: no dialog, no projections
        proyButton.performClick();
        assertNull(dialog(activity, "fragment_proyected_dialog"));
        // A new fix makes the map redraw, which shows whether projections are still drawn.
        fixAt(activity, -34.61);
        assertEquals(1, layers(mapView, Polygon.class).size());
        assertEquals("proy_inactive", icon(proyButton));
    }

    @Test
    public void projectionsOfATurnAcrossNorthBendToStarboard() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        // Confirms the dialog's defaults unchanged, so the first projection lies one minute ahead.
        openProyectedDialog(activity).findViewById(R.id.continueButton).performClick();
        MapView mapView = activity.findViewById(R.id.mapView);

        // Course 356° then 4°: 8° to starboard, over at least the 7.8 s the service's window spans at first
        androidx.lifecycle.LiveData<ibc.mobile.itrip.models.LocationModel> shown = AisSourcesTest.dataViewModel().getLocationData();
        for (float course : new float[]{356f, 4f}) {
            ShadowLocationServices.fix(-34.60, -58.30, 5f, course);
            // Each fix is awaited until its course is the shown bearing, so the service receives
            // 356° before 4°.
            waitFor(() -> shown.getValue() != null && shown.getValue().getBearing() == course, 5000);
        }
        float rate = shown.getValue().getEstCogRot();
        // The turn from 356° to 4° counts as +8°, not −352°, so the rate is positive. 8° over at
        // least 7.8 s is at most about 1.03°/s, under the 1.1 bound.
        assertTrue("rate " + rate, rate > 0 && rate < 1.1);
        // The first projected hull (one minute on) lies to starboard of the own hull
        List<Polygon> hulls = layers(mapView, Polygon.class);
        // Heading roughly north, starboard is east, so the first projection's centre has a greater
        // longitude than the own hull's.
        assertTrue(centre(hulls.get(1)).longitude > centre(hulls.get(0)).longitude);
    }

    /** The projections dialog, opened from the right drawer once the chart is shown and the GPS listened to. */
    private static View openProyectedDialog(ITripActivity activity) {
        chartShown(activity);
        waitFor(ShadowLocationServices::listening, 5000);
        activity.findViewById(R.id.rightMenuButton).performClick();
        activity.findViewById(R.id.proyButton).performClick();
        waitFor(() -> dialog(activity, "fragment_proyected_dialog") != null, 5000);
        // The dialog fragment's view, from which the pickers and radio buttons are found.
        return dialog(activity, "fragment_proyected_dialog").getView();
    }

    private static LatLong centre(Polygon hull) {
        // Each vertex adds its share, divided by the vertex count, so the sums end as the mean
        // latitude and mean longitude of the vertices.
        double lat = 0, lon = 0;
        for (LatLong p : hull.getLatLongs()) {
            lat += p.latitude / hull.getLatLongs().size();
            lon += p.longitude / hull.getLatLongs().size();
        }
        return new LatLong(lat, lon);
    }

    @Test
    public void nightModeCyclesSystemDayNightAndTheMapFollows() throws Exception {
        freshApp();
        // A one-element array lets the lifecycle callback swap in the activity that recreation
        // builds, and lets the lambdas below read the current one.
        ITripActivity[] current = {launchMain(EMAIL)};
        current[0].getApplication().registerActivityLifecycleCallbacks(new Callbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof ITripActivity) current[0] = (ITripActivity) activity;
            }
        });
        SharedPreferences stored = current[0].getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE);
        // A fresh install follows the system, which is day here, so the day background shows.
        assertEquals(DAY, background(chartShown(current[0])));

        // Following the system (day here) to day: the map is rebuilt, still day
        ITripActivity first = current[0];
        // Kept so the wait below can tell that the map view was replaced by a new one.
        MapView systemMap = first.findViewById(R.id.mapView);
        // The button cycles follow system → day → night → follow system, storing each AppCompat
        // mode under night_mode.
        first.findViewById(R.id.invertButton).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, stored.getInt("night_mode", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Day leaves the same activity in place but rebuilds the map view.
        waitFor(() -> first.findViewById(R.id.mapView) != systemMap, 5000);
        assertEquals(DAY, background(chartShown(first)));
        assertEquals("baseline_light_mode_24", icon(first.findViewById(R.id.invertButton)));

        // Night: the screen is recreated and the map takes the night theme and the white own ship
        first.findViewById(R.id.invertButton).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, stored.getInt("night_mode", 0));
        // Night recreates the activity, and the callback above swaps current[0] once the new one
        // is created.
        waitFor(() -> current[0] != first, 5000);
        ITripActivity night = current[0];
        assertEquals(NIGHT, background(chartShown(night)));
        // The recreated activity must listen for locations again before a fix can reach it.
        waitFor(ShadowLocationServices::listening, 5000);
        fixAt(night, -34.60);
        assertEquals("gps_pointer_white", ownShipIcon(night));
        assertEquals("baseline_dark_mode_24", icon(night.findViewById(R.id.invertButton)));

        // Following the system again (AppCompat recreates the screen as the system is; Robolectric
        // keeps the night configuration in the application, so the map is not checked here)
        night.findViewById(R.id.invertButton).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, stored.getInt("night_mode", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals("baseline_hdr_auto_24", icon(night.findViewById(R.id.invertButton)));
    }

    @Test
    public void baseMapChosenInItsScreenReplacesTheChartWithTilesOfThisMachine() throws Exception {
        freshApp();
        Path data = tmp.getRoot().toPath();
        // Tiles around the map's start position (zoom 12)
        int x0 = MercatorProjection.longitudeToTileX(-58.288, (byte) 12), y0 = MercatorProjection.latitudeToTileY(-34.606, (byte) 12);
        // A blank 256 × 256 image, written as JPEG into every tile path of the block.
        BufferedImage sea = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int x = x0 - 2; x <= x0 + 2; x++) {
            for (int y = y0 - 2; y <= y0 + 2; y++) {
                Path tile = data.resolve("tiles/12/" + x + "/" + y + ".jpg");
                Files.createDirectories(tile.getParent());
                ImageIO.write(sea, "jpg", tile.toFile());
            }
        }
        server = StandInServer.start(0, data);
        // The app is pointed at the server's port as read back after start.
        useServer("http://127.0.0.1:" + server.port());
        ITripActivity activity = launchMain(EMAIL);
        chartShown(activity);

        // Its first tab lists the installed charts; the second picks the base map
        BaseMapFragment baseMap = openBaseMap(activity);
        // The installed charts tab lists world.map by file name.
        assertTrue(texts(baseMap.getView()).contains("world.map"));
        baseLayersTab(baseMap);
        assertTrue(((RadioButton) activity.findViewById(R.id.layerWorldRadio)).isChecked());
        activity.findViewById(R.id.layerITripRadio).performClick();
        // Leaving the screen with back applies the chosen base layer.
        activity.onBackPressed();

        // The map comes back with the tiles downloaded from this machine under the overlay theme
        waitFor(() -> mapLayer(activity.findViewById(R.id.mapView), TileDownloadLayer.class) != null, 10000);
        MapView mapView = chartShown(activity);
        // With the tiles the render theme reports a background of 0, unlike the DAY colour of the
        // full theme.
        assertEquals(0, background(mapView));
        // The cached tile file for the start tile proves the tile was fetched and stored.
        File cached = new File(Constants.TILE_CACHE_FOLDER, "12/" + x0 + "/" + y0 + ".tile");
        waitFor(() -> {
            // Frames are drawn on each poll so the map keeps asking for tiles while the wait
            // lasts.
            drawFrames(mapView, 1);
            return cached.isFile();
        }, 20000);

        // The offline world chart again: no tiles, the full theme
        baseLayersTab(openBaseMap(activity));
        assertTrue(((RadioButton) activity.findViewById(R.id.layerITripRadio)).isChecked());
        activity.findViewById(R.id.layerWorldRadio).performClick();
        activity.onBackPressed();
        // Back on the offline chart the download layer is removed and the full theme's day
        // background returns.
        waitFor(() -> mapLayer(activity.findViewById(R.id.mapView), TileDownloadLayer.class) == null, 10000);
        assertEquals(DAY, background(chartShown(activity)));
    }

    @Test
    public void sharePositionChoiceIsStoredAndOfferedAgain() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        AlertDialog dialog = openSharePosition(activity);
        // Sharing starts off on a fresh install.
        assertFalse(((CheckBox) dialog.findViewById(R.id.sharePosCheck)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.sharePosCheck)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.sharedNameView)).setText("Velero Alba");
        // The positive button stores both the checkbox and the name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog(activity, "fragment_share_position_dialog") == null, 5000);

        SharedPreferences stored = activity.getSharedPreferences("sharePosSetting", Context.MODE_PRIVATE);
        assertTrue(stored.getBoolean("sharePos", false));
        assertEquals("Velero Alba", stored.getString("shareName", null));
        AlertDialog again = openSharePosition(activity);
        assertTrue(((CheckBox) again.findViewById(R.id.sharePosCheck)).isChecked());
        assertEquals("Velero Alba", ((EditText) again.findViewById(R.id.sharedNameView)).getText().toString());

        // Sharing off (here by closing the dialog with back) drops the vessels others share
        boundService().sharedMap.put("Otro", new SharedVesselModel(new Date(), "Otro", -34.6, -58.3, 5.0, 90.0));
        ((CheckBox) again.findViewById(R.id.sharePosCheck)).setChecked(false);
        // Closing with back still stores the unchecked choice, and that drops the shared vessels.
        again.onBackPressed();
        waitFor(() -> dialog(activity, "fragment_share_position_dialog") == null, 5000);
        assertFalse(stored.getBoolean("sharePos", true));
        assertTrue(boundService().sharedMap.isEmpty());
    }

    private static BaseMapFragment openBaseMap(ITripActivity activity) {
        // Robolectric's shadow sends the options-menu item to the activity as a user's choice
        // would.
        shadowOf(activity).clickMenuItem(R.id.action_base_map);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_base_map") != null, 5000);
        BaseMapFragment baseMap = (BaseMapFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_base_map");
        // The wait ends once a .map file name shows in the view, meaning the chart list has
        // loaded.
        waitFor(() -> baseMap.getView() != null && texts(baseMap.getView()).contains(".map"), 5000);
        return baseMap;
    }

    /** The second tab, as its tab does when tapped (Robolectric's TabHost keeps no tab views). */
    private static void baseLayersTab(BaseMapFragment baseMap) {
        ((FragmentTabHost) baseMap.getView()).setCurrentTab(1);
        // The radio group exists only after the second tab's fragment has been created.
        waitFor(() -> baseMap.getView().findViewById(R.id.baseLayerRadioGroup) != null, 5000);
    }

    private static AlertDialog openSharePosition(ITripActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_share_position);
        waitFor(() -> dialog(activity, "fragment_share_position_dialog") != null, 5000);
        // The fragment's dialog, cast to the framework AlertDialog so its fields and buttons can
        // be found.
        return (AlertDialog) dialog(activity, "fragment_share_position_dialog").getDialog();
    }

    /** Snapping on, with a first frame of the map drawn (Robolectric draws no screen by itself). */
    private static void followOwnShip(ITripActivity activity) {
        MapView mapView = chartShown(activity);
        waitFor(() -> {
            drawFrames(mapView, 1);
            // The frame buffer holds a map position only after a frame has been drawn, which
            // snapping needs before it can centre.
            return mapView.getModel().frameBufferModel.getMapPosition() != null;
        }, 10000);
        waitFor(ShadowLocationServices::listening, 5000);
        activity.findViewById(R.id.snapToLocationLayout).performClick();
    }

    /** A fix at this latitude heading east at 5 m/s, once the map has drawn it. */
    private static void fixAt(ITripActivity activity, double lat) {
        // 90° is due east, the direction shown() relies on for its ahead check.
        ShadowLocationServices.fix(lat, -58.30, 5f, 90f);
        RotatingMarker ownShip = mapLayer(activity.findViewById(R.id.mapView), RotatingMarker.class);
        // Polls the marker until its latitude is within 1e-6° of this fix.
        waitFor(() -> ownShip.getLatLong() != null && Math.abs(ownShip.getLatLong().latitude - lat) < 1e-6, 5000);
    }

    /** What the toggles change on the map. */
    private static String shown(ITripActivity activity) {
        MapView mapView = activity.findViewById(R.id.mapView);
        LatLong own = mapLayer(mapView, RotatingMarker.class).getLatLong();
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        int vectors = 0;
        for (Polyline line : layers(mapView, Polyline.class)) {
            if (line.isVisible() && line.getLatLongs().size() == 2) vectors++;
        }
        // Anything other than the exact own-ship position or an eastward lead reads elsewhere with
        // the centre's coordinates, which makes a failing comparison show where the map went.
        return "rotation " + Math.round(mapView.getMapRotation().degrees)
                + (centre.equals(own) ? " centred" : Math.abs(centre.latitude - own.latitude) < 1e-3
                && centre.longitude - own.longitude > 0.01 ? " ahead" : " elsewhere " + centre)
                + (activity.findViewById(R.id.xtkBar).getVisibility() == View.VISIBLE ? " xtk" : "")
                + " rings " + layers(mapView, Circle.class).size() + " vectors " + vectors
                + " brightness " + activity.getWindow().getAttributes().screenBrightness;
    }

    /** The icons of the toggles that change icon, then whether the tinted ones are tinted. */
    private static String icons(ITripActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.screenOffsetButton, R.id.northFixedButton, R.id.alarmButton}) {
            sb.append(icon(activity.findViewById(id))).append(' ');
        }
        for (int id : new int[]{R.id.xtkBarButton, R.id.trueMotionButton, R.id.ringsButton}) {
            // A button counts as tinted when its drawable carries a colour filter.
            sb.append(((ImageButton) activity.findViewById(id)).getDrawable().getColorFilter() != null ? "tinted " : "plain ");
        }
        // Trimmed so that no trailing space is left after the last entry.
        return sb.toString().trim();
    }

    private static String icon(ImageButton button) {
        // Maps the drawable back to the name of the resource it was created from, such as
        // proy_active.
        return button.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static String ownShipIcon(ITripActivity activity) {
        RotatingMarker ownShip = mapLayer(activity.findViewById(R.id.mapView), RotatingMarker.class);
        String description = shadowOf(AndroidGraphicFactory.getBitmap(ownShip.getBitmap())).getDescription();
        // Keeps the text after the last slash and drops everything from the first dot, so a
        // description ending in /gps_pointer_white.png gives gps_pointer_white.
        return description.substring(description.lastIndexOf('/') + 1).replaceAll("\\..*", "");
    }

    private static int background(MapView mapView) throws Exception {
        // Blocks until the render theme has been parsed, then reads its background colour.
        return mapLayer(mapView, TileRendererLayer.class).getRenderThemeFuture().get().getMapBackground();
    }

    private static <T> List<T> layers(MapView mapView, Class<T> type) {
        // Layers keep the layer manager's order, so index 0 is the lowest layer drawn.
        List<T> found = new ArrayList<>();
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (type.isInstance(layer)) found.add(type.cast(layer));
        }
        return found;
    }

    /** The device drawing the screen for some frames, 16 ms apart (animations advance as they draw). */
    private static void drawFrames(View root, int frames) {
        // The canvas has the root's current size, so the root must already be laid out; a zero
        // width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            // 16 ms per step is about one frame at 60 fps; the looper advances before each draw so
            // animations move between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart, in the view's own coordinates, which the view
        // reads as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Empty bodies for every callback but onActivityCreated, which stays abstract so that
     * subclasses write only that one.
     */
    private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
