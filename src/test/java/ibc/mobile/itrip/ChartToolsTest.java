/*
 * Drives the main screen under Robolectric to check three chart tools on the shipped charts: the
 * length measure, the feature search and the long-press feature info. Each test starts from
 * freshApp() and launchMain with the same account, and waits for chartShown before it touches the
 * map. Positions come in through ShadowLocationServices.fix, and only after the location shadow
 * reports that it is listening. The expected measure texts are computed apart from the app by
 * handCalculation, so any change to the app's rounding, units or text format fails the string
 * comparisons.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.database.IbcProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** The chart's tools on the shipped charts: length measuring, feature search and feature info. */
@RunWith(RobolectricTestRunner.class)
public class ChartToolsTest {

    /**
     * The account every test launches with; the route test also stores it as the route's set_name.
     */
    private static final String EMAIL = "skipper@mail.example";

    @Test
    public void lengthToolMeasuresFromOwnShipToAPointAndBetweenTwoPoints() throws Exception {
        freshApp();
        // Committed before launch so the measure shows kilometres, the unit that handCalculation
        // formats; another unit would make the string comparisons fail.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("measureUnit", "KM").commit();
        ITripActivity activity = launchMain(EMAIL);
        MapView mapView = chartShown(activity);
        MapViewPosition position = mapView.getModel().mapViewPosition;
        TextView info = activity.findViewById(R.id.shortInfoView);
        // Fixes are sent only once the app listens, and the wait on the own-ship marker confirms
        // that the fix reached the map.
        waitFor(ShadowLocationServices::listening, 5000);
        ShadowLocationServices.fix(-34.61, -58.30, 0f, 0f);
        waitFor(() -> new LatLong(-34.61, -58.30).equals(mapLayer(mapView, ibc.mobile.itrip.overlay.RotatingMarker.class).getLatLong()), 5000);
        activity.findViewById(R.id.snapToLocationLayout).performClick();
        // Snapping puts the map centre on the own ship, so the measure starts from the fix.
        assertEquals(new LatLong(-34.61, -58.30), position.getCenter());

        // From the own ship: the tool starts at the map centre, which follows the ship
        activity.findViewById(R.id.lengthToolLayout).performClick();
        // With no pan yet the start and end coincide, so the text shows zero metres rather than
        // handCalculation's km and bearing form.
        assertEquals("0.0m", info.getText().toString());
        dragMap(mapView, -100, 60);
        // The end point is read back from the map position, not derived from the drag's pixel
        // offsets, so the expected text doesn't depend on the zoom.
        LatLong point = position.getCenter();
        assertEquals(handCalculation(new LatLong(-34.61, -58.30), point), info.getText().toString());
        // Without this release, snapping would keep the centre on the ship and the measured end
        // point could move on the next fix.
        assertFalse(activity.snapToLocation); // the pan lets go of the ship

        // The button again puts the tool away
        activity.findViewById(R.id.lengthToolLayout).performClick();
        assertEquals(View.GONE, info.getVisibility());

        // Between two points: from wherever the map is to where it is panned
        activity.findViewById(R.id.lengthToolLayout).performClick();
        // The second measure starts at point, where the first drag left the map, and ends at the
        // new centre.
        dragMap(mapView, 80, -40);
        assertEquals(handCalculation(point, position.getCenter()), info.getText().toString());
    }

    @Test
    public void lengthBetweenTwoWaypointsOfARouteFollowsTheRoute() throws Exception {
        freshApp();
        // values() turns every value into a string, and the new route's id is read from the last
        // path segment of the returned URI to link the waypoints below.
        Uri route = context().getContentResolver().insert(IbcProvider.ROUTE_URI, values("name", "Canal", "set_name", EMAIL, "showing", 1));
        LatLong[] wpts = {new LatLong(-34.600, -58.310), new LatLong(-34.590, -58.300), new LatLong(-34.600, -58.280)};
        for (int i = 0; i < wpts.length; i++) {
            context().getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, values("name", "W" + (i + 1),
                    "latitude", wpts[i].latitude, "longitude", wpts[i].longitude, "route_id", Integer.parseInt(route.getLastPathSegment())));
        }
        ITripActivity activity = launchMain(EMAIL);
        MapView mapView = chartShown(activity);
        // Zoom 13 centred between the waypoints keeps all three on screen for the press and tap.
        mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(-34.595, -58.295), (byte) 13));
        // The route's polyline layer must exist before the press, or the press would not land on
        // the route.
        waitFor(() -> mapLayer(mapView, ibc.mobile.itrip.overlay.SelectablePolyline.class) != null, 5000);

        longPressMap(mapView, wpts[0]);
        // Straight from W1 to W3 is 0.03° of longitude, about 2.75 km at this latitude, which
        // would read 2.7km. The asserted 3.6km therefore shows the legs through W2 are summed, and
        // each unit is rounded to one decimal.
        tapMap(mapView, wpts[2]);
        // Along the route W1 -> W2 1440 m, W2 -> W3 2142 m (haversine, R 6371 km): 3582 m = 3.6 km = 1.93 NM
        assertEquals("W1 --> W3 = 3.6km | 1.9nm", ((TextView) activity.findViewById(R.id.shortInfoView)).getText().toString());
    }

    @Test
    public void searchFindsANamedFeatureAndCentresTheMapOnIt() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        MapView mapView = chartShown(activity);
        MapViewPosition position = mapView.getModel().mapViewPosition;
        SearchView search = activity.findViewById(R.id.searchButton);
        Spinner results = activity.findViewById(R.id.searchSpinner);

        // Spaces and case do not count
        search.setQuery("banco CHICO", true);
        // Both the spinner's adapter and the results dialog must exist before the list is read.
        waitFor(() -> results.getAdapter() != null && ShadowDialog.getLatestDialog() != null, 5000);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Resultados\nBanco Chico\n", texts(list));
        // Child 0 is the Resultados header, so child 1 is the single match.
        list.getChildAt(1).performClick();
        // The centre is polled because it moves after the click rather than during it. The 1e-5
        // tolerance allows for floating-point error in the position.
        waitFor(() -> Math.abs(position.getCenter().latitude + 34.75) < 1e-5, 5000);
        assertEquals(-57.95, position.getCenter().longitude, 1e-5);

        // No match lists nothing to choose and keeps the map where it is
        LatLong before = position.getCenter();
        search.setQuery("Isla Lobos", true);
        // With no match the spinner holds exactly one entry, the no-results text.
        waitFor(() -> results.getAdapter().getCount() == 1, 5000);
        assertEquals("Sin resultados...", results.getAdapter().getItem(0).toString());
        waitFor(() -> true, 200);
        assertEquals(before, position.getCenter());
    }

    @Test
    public void longPressOnAChartedBuoyShowsItsSeamarkTags() throws Exception {
        freshApp();
        ITripActivity activity = launchMain(EMAIL);
        MapView mapView = chartShown(activity);

        // Beside the buoy lies a sounding: soundings are passed over for the nearest seamark
        longPressMap(mapView, new LatLong(-34.6012, -58.2912));
        waitFor(() -> dialog(activity, "fragment_info_dialog") != null, 5000);
        DialogFragment info = dialog(activity, "fragment_info_dialog");
        waitFor(() -> info.getView() != null, 2000);
        // The title holds the feature type on its first line and the name on its second; the
        // description holds the light character.
        assertEquals("buoy_lateral\nBoya Km 12", ((TextView) info.getView().findViewById(R.id.infoTitleView)).getText().toString());
        assertEquals("Fl G 3s", ((TextView) info.getView().findViewById(R.id.infoDescriptionView)).getText().toString());
        ImageView symbol = info.getView().findViewById(R.id.infoSymbolView);
        // The symbol is identified by the drawable resource it was created from, which
        // Robolectric's shadow records.
        assertEquals(R.drawable.bvc, shadowOf(symbol.getDrawable()).getCreatedFromResId());
        info.dismiss();
        // Waiting until the first dialog is gone keeps the null check below from being fooled by
        // it.
        waitFor(() -> dialog(activity, "fragment_info_dialog") == null, 2000);

        // Farther than 36 dp from it nothing opens
        longPressMap(mapView, new LatLong(-34.600, -58.275));
        waitFor(() -> true, 1500);
        assertNull(dialog(activity, "fragment_info_dialog"));
    }

    /** Distance (haversine, R 6371 km) and initial bearing, as the measure shows them in km. */
    private static String handCalculation(LatLong from, LatLong to) {
        // Haversine. a is the squared sine of half the central angle, and atan2 of √a and √(1−a)
        // gives half that angle. For example, from 0,0 to 0,1 the result is about 111195 m, shown
        // as 111.2km, with bearing 90°.
        double p1 = Math.toRadians(from.latitude), p2 = Math.toRadians(to.latitude);
        double dp = p2 - p1, dl = Math.toRadians(to.longitude - from.longitude);
        double a = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        double metres = 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // atan2 returns −180°..180°. Adding 360 and taking the remainder maps the bearing into
        // 0..360, so −90 becomes 270.
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        // Locale.US forces a dot as the decimal separator whatever the default locale, matching
        // the app's text.
        return String.format(Locale.US, "%.1fkm | %d°", metres / 1000, Math.round((bearing + 360) % 360));
    }

    /**
     * Takes alternating key and value arguments. Every value is stored as its String.valueOf text,
     * so 1 becomes "1". An odd count makes the last key's value lookup overrun the array.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return values;
    }
}
