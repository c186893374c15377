package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ITripActivityTest {

    @Test
    public void mainScreenStarts() throws Exception {
        ITripActivity activity = launchMain("skipper@mail.example");
        assertNotNull(activity.findViewById(R.id.mapView));
    }
}
