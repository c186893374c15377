package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugT2Test {
    @Test
    public void probe() throws Exception {
        ContentValues v = new ContentValues();
        v.put("name", "Canal"); v.put("set_name", "x"); v.put("showing", 1);
        Uri route = context().getContentResolver().insert(ibc.mobile.itrip.database.IbcProvider.ROUTE_URI, v);
        System.out.println("PROBE route uri " + route);
        for (int i = 0; i < 3; i++) {
            ContentValues p = new ContentValues();
            p.put("name", "W" + i); p.put("latitude", -34.6 + i * 0.01); p.put("longitude", -58.3); p.put("route_id", Integer.parseInt(route.getLastPathSegment()));
            System.out.println("PROBE pt " + context().getContentResolver().insert(ibc.mobile.itrip.database.IbcProvider.ROUTEPOINT_URI, p));
        }
        ITripActivity activity = launchMain("skipper@mail.example");
        MapView mapView = chartShown(activity);
        waitFor(() -> true, 2000);
        android.database.Cursor c = context().getContentResolver().query(ibc.mobile.itrip.database.IbcProvider.ROUTE_URI, null, null, null, null);
        System.out.println("PROBE routes " + (c == null ? null : c.getCount()));
        ITripApplication app = (ITripApplication) activity.getApplication();
        ibc.mobile.itrip.viewmodels.RoutesViewModel rvm = new androidx.lifecycle.ViewModelProvider(app, app.getViewModelFactory()).get(ibc.mobile.itrip.viewmodels.RoutesViewModel.class);
        System.out.println("PROBE show " + rvm.getShowRoutes().getValue());
        for (Layer l : mapView.getLayerManager().getLayers()) System.out.println("PROBE layer " + l.getClass().getName());
    }
}
