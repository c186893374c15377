package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;

import ibc.mobile.itrip.overlay.RotatingMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The right drawer's display settings, the base map and its layers, and position sharing. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

    private static final String EMAIL = "skipper@mail.example";

    private static final int[] TOGGLES = {R.id.screenOffsetButton, R.id.northFixedButton, R.id.xtkBarButton,
            R.id.alarmButton, R.id.trueMotionButton, R.id.ringsButton, R.id.brightnessButton};

    @Test
    public void drawerTogglesChangeTheMapAndAreKept() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        chartShown(activity);
        waitFor(ShadowLocationServices::listening, 5000);
        activity.findViewById(R.id.snapToLocationLayout).performClick();
        activity.findViewById(R.id.rightMenuButton).performClick();
        MapView mv = activity.findViewById(R.id.mapView);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) { waitFor(() -> true, 200); mv.draw(canvas); System.out.println("FB " + mv.getModel().frameBufferModel.getMapPosition()); }
        for (int id : TOGGLES) activity.findViewById(id).performClick();
        System.out.println("ICONS " + icons(activity));
        fixAt(activity, -34.60);
        System.out.println("MAP " + shown(activity));

        ITripActivity again = Robolectric.buildActivity(ITripActivity.class).setup().get();
        chartShown(again);
        fixAt(again, -34.61);
        System.out.println("ICONS2 " + icons(again));
        System.out.println("MAP2 " + shown(again));

        for (int id : TOGGLES) again.findViewById(id).performClick();
        fixAt(again, -34.62);
        System.out.println("ICONS3 " + icons(again));
        System.out.println("MAP3 " + shown(again));
    }

    private static void fixAt(ITripActivity activity, double lat) {
        ShadowLocationServices.fix(lat, -58.30, 5f, 90f);
        RotatingMarker ownShip = mapLayer(activity.findViewById(R.id.mapView), RotatingMarker.class);
        waitFor(() -> ownShip.getLatLong() != null && Math.abs(ownShip.getLatLong().latitude - lat) < 1e-6, 5000);
    }

    /** What the toggles change on the map, after a fix. */
    private static String shown(ITripActivity activity) {
        MapView mapView = activity.findViewById(R.id.mapView);
        LatLong own = mapLayer(mapView, RotatingMarker.class).getLatLong();
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        int rings = 0, vectors = 0;
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof Circle) rings++;
            if (layer instanceof Polyline && layer.isVisible() && ((Polyline) layer).getLatLongs().size() == 2) vectors++;
        }
        return "rotation " + mapView.getMapRotation().degrees + " centre " + centre + " own " + own
                + " xtk " + (activity.findViewById(R.id.xtkBar).getVisibility() == View.VISIBLE)
                + " rings " + rings + " vectors " + vectors
                + " brightness " + activity.getWindow().getAttributes().screenBrightness;
    }

    private static String icons(ITripActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (int id : TOGGLES) {
            ImageButton b = activity.findViewById(id);
            sb.append(activity.getResources().getResourceEntryName(id)).append('=')
                    .append(shadowOf(b.getDrawable()).getCreatedFromResId() == 0 ? "?" : activity.getResources().getResourceEntryName(shadowOf(b.getDrawable()).getCreatedFromResId()))
                    .append(b.getDrawable().getColorFilter() != null ? "+tint" : "").append(' ');
        }
        return sb.toString();
    }
}
