package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.fragments.PoisFragment;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.pojo.Group;
import ibc.mobile.itrip.pojo.ProfileModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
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

    private static final String EMAIL = "skipper@mail.example";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void drawerListShowsLocalWaypointsHidesAndSnapsToThem() throws Exception {
        freshApp();
        int faro = insertPoi("Faro Norte", -34.5, -58.2, null, EMAIL, 0);
        int boya = insertPoi("Boya Sur", -34.7, -58.4, null, EMAIL, 0);
        ITripActivity activity = launchMain(EMAIL);
        waitFor(() -> marker(activity, faro) != null && marker(activity, boya) != null, 5000);

        PoisFragment pois = openPois(activity);
        RecyclerView list = page(pois, 0).getView().findViewById(R.id.recycler_view_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2, 5000);
        assertTrue(texts(list).contains("Faro Norte\n"));
        assertTrue(texts(list).contains("Boya Sur\n"));

        ((CheckBox) row(list, "Boya Sur").findViewById(R.id.showCheckBox)).setChecked(false);
        waitFor(() -> marker(activity, boya) == null, 5000);
        assertEquals("0", column(boya, "showing"));

        row(list, "Faro Norte").performClick();
        MapView map = activity.findViewById(R.id.mapView);
        waitFor(() -> map.getModel().mapViewPosition.getCenter().latitude == -34.5, 5000);
        assertEquals(-58.2, map.getModel().mapViewPosition.getCenter().longitude, 1e-9);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_pois"));
    }

    // ---------------------------------------------------------------------------------- helpers

    /** A waypoint shown on the map. */
    static int insertPoi(String name, double lat, double lon, String icon, String owner, int backupId) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("latitude", lat);
        v.put("longitude", lon);
        v.put("icon", icon);
        v.put("stamp", "2026-05-01 10:00:00");
        v.put("showing", 1);
        if (owner != null) v.put("owner", owner);
        v.put("backup_id", backupId);
        Uri uri = context().getContentResolver().insert(IbcProvider.WAYPOINT_URI, v);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    /** A column of a stored waypoint, null when there is no such waypoint. */
    static String column(int poiId, String column) {
        try (Cursor c = context().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId),
                new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The map marker of a waypoint (a waypoint marker carries its id as its mmsi too). */
    static SafeMarker marker(ITripActivity activity, int poiId) {
        MapView map = activity.findViewById(R.id.mapView);
        for (Layer layer : map.getLayerManager().getLayers()) {
            if (layer instanceof SafeMarker && ((SafeMarker) layer).getMmsi() == poiId) return (SafeMarker) layer;
        }
        return null;
    }

    /** Opens the drawer's POIs item, as a tap on it does. */
    static PoisFragment openPois(ITripActivity activity) {
        ListView drawer = activity.findViewById(R.id.rightDrawerListView);
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_pois") != null, 5000);
        return (PoisFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_pois");
    }

    /** The pager's page at position, once it shows (ViewPager2 tags its pages "f" + position). */
    static Fragment page(PoisFragment pois, int position) {
        ViewPager2 pager = pois.getViewPager();
        if (pager.getCurrentItem() != position) pager.setCurrentItem(position, false);
        waitFor(() -> {
            Fragment f = pois.getChildFragmentManager().findFragmentByTag("f" + position);
            return f != null && f.isResumed() && f.getView() != null;
        }, 5000);
        return pois.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /** The row of a list that shows this text. */
    static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text + "\n")) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in\n" + texts(list));
    }
}
