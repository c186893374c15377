/*
 * Stands in for Google Play services' fused location provider: getFusedLocationProviderClient
 * returns a dynamic proxy that records the callback and looper passed to requestLocationUpdates,
 * and fix builds a Location and posts it to that callback. The callback, the looper and the last
 * fix are static, so they are shared by every client the app obtains and by the test code, and
 * reset clears them between tests. A test must wait until listening() is true before calling fix;
 * otherwise the fix is only kept as the last location.
 */
package ibc.mobile.itrip;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * The device's side of the fused location provider in the tests (Google Play services is not
 * here): the app's location requests are kept, and {@link #fix} delivers a GPS fix to them.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    /**
     * Only one callback is kept, so a later request replaces an earlier one.
     */
    private static LocationCallback callback;
    private static Looper looper;
    private static Location last;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "requestLocationUpdates":
                            for (Object a : args) {
                                if (a instanceof LocationCallback) callback = (LocationCallback) a;
                                if (a instanceof Looper) looper = (Looper) a;
                            }
                            // Returns a completed Task, so listeners the app attaches to the
                            // result can run at once.
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            // Clears only when the callback being removed is the recorded one.
                            if (args[0] == callback) callback = null;
                            return Tasks.forResult(null);
                        case "getLastLocation":
                            return Tasks.forResult(last);
                        // hashCode and equals go by identity so that the proxy behaves
                        // consistently in comparisons and as a map key.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return Tasks.forResult(null);
                    }
                });
    }

    /** A GPS fix at lat/lon with speed (m/s) and bearing (degrees), as the device delivers it. */
    public static void fix(double lat, double lon, float speed, float bearing) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        last = location;
        // Read once, so the posted delivery uses the callback recorded at fix time even if it is
        // removed before the handler runs.
        LocationCallback target = callback;
        if (target != null) {
            new Handler(looper != null ? looper : Looper.getMainLooper())
                    .post(() -> target.onLocationResult(LocationResult.create(Collections.singletonList(location))));
        }
    }

    public static boolean listening() {
        return callback != null;
    }

    @org.robolectric.annotation.Resetter
    public static void reset() {
        callback = null;
        looper = null;
        last = null;
    }
}
