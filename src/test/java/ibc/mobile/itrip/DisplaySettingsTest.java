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

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTabHost;

import ibc.mobile.itrip.overlay.RotatingMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The right drawer's display settings, with the projected-positions dialog and the night mode. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

    private static final String EMAIL = "skipper@mail.example";
    /** The map backgrounds of the day and night render themes (assets/renderthemes). */
    private static final int DAY = 0xFFF2EFE9, NIGHT = 0xFF2B2620;

    private static final int[] TOGGLES = {R.id.screenOffsetButton, R.id.northFixedButton, R.id.xtkBarButton,
            R.id.alarmButton, R.id.trueMotionButton, R.id.ringsButton, R.id.brightnessButton};

    @Test
    public void drawerTogglesChangeTheMapAndAreKept() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        followOwnShip(activity);
        activity.findViewById(R.id.rightMenuButton).performClick();
        for (int id : TOGGLES) activity.findViewById(id).performClick();
        assertEquals("offset_active north_inactive alarm_active tinted tinted tinted", icons(activity));

        // Course up, own ship behind the centre, cross-track bar, three rings, course and heading vectors, dimmed screen
        fixAt(activity, -34.60);
        assertEquals("rotation -90 ahead xtk rings 3 vectors 2 brightness 0.05", shown(activity));

        // The main screen opened again keeps them, with their icons
        ITripActivity again = Robolectric.buildActivity(ITripActivity.class).setup().get();
        assertEquals("offset_active north_inactive alarm_active tinted tinted tinted", icons(again));
        followOwnShip(again);
        fixAt(again, -34.61);
        assertEquals("rotation -90 ahead xtk rings 3 vectors 2 brightness 0.05", shown(again));

        // All off again (the brightness goes on to its next level)
        for (int id : TOGGLES) again.findViewById(id).performClick();
        assertEquals("offset_inactive north_active alarm_inactive plain plain plain", icons(again));
        fixAt(again, -34.62);
        assertEquals("rotation 0 centred rings 0 vectors 0 brightness 0.3", shown(again));
    }

    @Test
    public void projectedPositionsDialogSetsHowManyAndHowFarAheadTheMapDrawsThem() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        MapView mapView = chartShown(activity);
        waitFor(ShadowLocationServices::listening, 5000);
        activity.findViewById(R.id.rightMenuButton).performClick();
        ImageButton proyButton = activity.findViewById(R.id.proyButton);
        proyButton.performClick();
        waitFor(() -> dialog(activity, "fragment_proyected_dialog") != null, 5000);
        View view = dialog(activity, "fragment_proyected_dialog").getView();
        NumberPicker quantity = view.findViewById(R.id.proyQuantityPicker);
        assertEquals(2, quantity.getValue());

        // One more position (a tap below the wheel's middle), two minutes apart
        tap(quantity, quantity.getWidth() / 2f, quantity.getHeight() * 5 / 6f);
        drawFrames(view.getRootView(), 30);
        view.findViewById(R.id.proy120Radio).performClick();
        view.findViewById(R.id.continueButton).performClick();
        waitFor(() -> dialog(activity, "fragment_proyected_dialog") == null, 5000);
        assertEquals("proy_active", icon(proyButton));

        // At 9.7 kn each position lies 120 s (600 m) ahead of the one before, the first ahead of the own hull
        fixAt(activity, -34.60);
        List<Polygon> hulls = layers(mapView, Polygon.class);
        assertEquals(4, hulls.size());
        for (int i = 1; i < hulls.size(); i++) {
            LatLong from = hulls.get(i - 1).getLatLongs().get(0), to = hulls.get(i).getLatLongs().get(0);
            assertEquals(600, from.sphericalDistance(to), 5);
            assertEquals(from.latitude, to.latitude, 1e-6);
        }

        // Off: no dialog, no projections
        proyButton.performClick();
        assertNull(dialog(activity, "fragment_proyected_dialog"));
        fixAt(activity, -34.61);
        assertEquals(1, layers(mapView, Polygon.class).size());
        assertEquals("proy_inactive", icon(proyButton));
    }

    @Test
    public void nightModeCyclesSystemDayNightAndTheMapFollows() throws Exception {
        freshApp();
        ITripActivity[] current = {launchMain(EMAIL)};
        current[0].getApplication().registerActivityLifecycleCallbacks(new Callbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof ITripActivity) current[0] = (ITripActivity) activity;
            }
        });
        SharedPreferences stored = current[0].getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE);
        assertEquals(DAY, background(chartShown(current[0])));

        // Following the system (day here) to day: the map is rebuilt, still day
        ITripActivity first = current[0];
        MapView systemMap = first.findViewById(R.id.mapView);
        first.findViewById(R.id.invertButton).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, stored.getInt("night_mode", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        waitFor(() -> first.findViewById(R.id.mapView) != systemMap, 5000);
        assertEquals(DAY, background(chartShown(first)));
        assertEquals("baseline_light_mode_24", icon(first.findViewById(R.id.invertButton)));

        // Night: the screen is recreated and the map takes the night theme and the white own ship
        first.findViewById(R.id.invertButton).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, stored.getInt("night_mode", 0));
        waitFor(() -> current[0] != first, 5000);
        ITripActivity night = current[0];
        assertEquals(NIGHT, background(chartShown(night)));
        waitFor(ShadowLocationServices::listening, 5000);
        fixAt(night, -34.60);
        assertEquals("gps_pointer_white", ownShipIcon(night));
        assertEquals("baseline_dark_mode_24", icon(night.findViewById(R.id.invertButton)));

        // Following the system again: day
        night.findViewById(R.id.invertButton).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, stored.getInt("night_mode", 0));
        waitFor(() -> current[0] != night, 5000);
        assertEquals(DAY, background(chartShown(current[0])));
        assertEquals("baseline_hdr_auto_24", icon(current[0].findViewById(R.id.invertButton)));
    }

    /** Snapping on, with a first frame of the map drawn (Robolectric draws no screen by itself). */
    private static void followOwnShip(ITripActivity activity) {
        MapView mapView = chartShown(activity);
        waitFor(() -> {
            drawFrames(mapView, 1);
            return mapView.getModel().frameBufferModel.getMapPosition() != null;
        }, 10000);
        waitFor(ShadowLocationServices::listening, 5000);
        activity.findViewById(R.id.snapToLocationLayout).performClick();
    }

    /** A fix at this latitude heading east at 5 m/s, once the map has drawn it. */
    private static void fixAt(ITripActivity activity, double lat) {
        ShadowLocationServices.fix(lat, -58.30, 5f, 90f);
        RotatingMarker ownShip = mapLayer(activity.findViewById(R.id.mapView), RotatingMarker.class);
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
            sb.append(((ImageButton) activity.findViewById(id)).getDrawable().getColorFilter() != null ? "tinted " : "plain ");
        }
        return sb.toString().trim();
    }

    private static String icon(ImageButton button) {
        return button.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static String ownShipIcon(ITripActivity activity) {
        RotatingMarker ownShip = mapLayer(activity.findViewById(R.id.mapView), RotatingMarker.class);
        String description = shadowOf(AndroidGraphicFactory.getBitmap(ownShip.getBitmap())).getDescription();
        return description.substring(description.lastIndexOf('/') + 1).replaceAll("\\..*", "");
    }

    private static int background(MapView mapView) throws Exception {
        return mapLayer(mapView, TileRendererLayer.class).getRenderThemeFuture().get().getMapBackground();
    }

    private static <T> List<T> layers(MapView mapView, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (type.isInstance(layer)) found.add(type.cast(layer));
        }
        return found;
    }

    /** The device drawing the screen for some frames, 16 ms apart (animations advance as they draw). */
    private static void drawFrames(View root, int frames) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
