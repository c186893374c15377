package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.mapsforge.map.android.view.MapView;

@RunWith(RobolectricTestRunner.class)
public class T8ProbeTest {
    @Test
    public void probe() throws Exception {
        freshApp();
        int id = PoisTest.insertPoi("Faro Norte", -34.606, -58.288, "light", "a@b", 0);
        ITripActivity activity = launchMain("a@b");
        MapView map = chartShown(activity);
        waitFor(() -> PoisTest.marker(activity, id) != null, 5000);
        System.out.println("T8P frame " + map.getModel().frameBufferModel.getMapPosition());
        longPressMap(map, PoisTest.marker(activity, id).getLatLong());
        System.out.println("T8P dialog " + dialog(activity, "fragment_marker_dialog"));
    }
}
