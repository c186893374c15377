package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

@RunWith(RobolectricTestRunner.class)
public class T8ProbeTest {
    @Test
    public void probe() throws Exception {
        freshApp();
        System.out.println("T8P files " + context().getFilesDir() + " tmp " + ibc.mobile.itrip.utils.Constants.TMP_FOLDER);
        int id = PoisTest.insertPoi("Faro Norte", -34.606, -58.288, "light", "a@b", 0);
        ITripActivity activity = launchMain("a@b");
        waitFor(() -> PoisTest.marker(activity, id) != null, 5000);
        MapView map = activity.findViewById(R.id.mapView);
        ibc.mobile.itrip.overlay.SafeMarker m = PoisTest.marker(activity, id);
        org.mapsforge.core.model.Point p = map.getMapViewProjection().toPixels(m.getLatLong());
        System.out.println("T8P map " + map.getWidth() + "x" + map.getHeight() + " clickable " + map.isClickable() + " p " + p + " bmp " + m.getBitmap().getWidth() + "x" + m.getBitmap().getHeight() + " off " + m.getHorizontalOffset() + "," + m.getVerticalOffset());
        int i = 0;
        for (Layer l : map.getLayerManager().getLayers()) System.out.println("T8P layer " + (i++) + " " + l.getClass().getName() + " " + l.isVisible());
        map.getLayerManager().getLayers().add(new Layer() {
            @Override public void draw(org.mapsforge.core.model.BoundingBox b, byte z, org.mapsforge.core.graphics.Canvas c, org.mapsforge.core.model.Point t, org.mapsforge.core.model.Rotation r) {}
            @Override public boolean onLongPress(org.mapsforge.core.model.LatLong ll, org.mapsforge.core.model.Point a, org.mapsforge.core.model.Point b) { System.out.println("T8P LONGPRESS " + ll + " " + a + " " + b); return false; }
        });
        long down = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 160f, 221f, 0));
        java.lang.reflect.Field gf = org.mapsforge.map.android.view.MapView.class.getDeclaredField("gestureDetector"); gf.setAccessible(true);
        Object g = gf.get(map);
        for (String n : new String[]{"mIsLongpressEnabled", "mCurrentDownEvent", "mStillDown", "mInLongPress", "mHandler", "mAlwaysInTapRegion"}) {
            java.lang.reflect.Field x = android.view.GestureDetector.class.getDeclaredField(n); x.setAccessible(true);
            System.out.println("T8P gd " + n + " = " + x.get(g));
        }
        java.lang.reflect.Field hx = android.view.GestureDetector.class.getDeclaredField("mHandler"); hx.setAccessible(true);
        System.out.println("T8P gd looper " + ((android.os.Handler) hx.get(g)).getLooper() + " haslp " + ((android.os.Handler) hx.get(g)).hasMessages(2));
        System.out.println("T8P after down, queued " + org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle() + " next " + org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        System.out.println("T8P now " + android.os.SystemClock.uptimeMillis() + " down " + down + " lpt " + android.view.ViewConfiguration.getLongPressTimeout());
        android.view.GestureDetector gd = new android.view.GestureDetector(activity, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override public void onLongPress(android.view.MotionEvent e) { System.out.println("T8P OWN LONGPRESS"); }
        });
        long d2 = android.os.SystemClock.uptimeMillis();
        gd.onTouchEvent(android.view.MotionEvent.obtain(d2, d2, android.view.MotionEvent.ACTION_DOWN, 160f, 221f, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        java.lang.reflect.Field f = org.mapsforge.map.android.view.MapView.class.getDeclaredField("gestureDetectorExternal"); f.setAccessible(true);
        System.out.println("T8P external " + f.get(map));
        java.lang.reflect.Field il = android.view.GestureDetector.class.getDeclaredField("mInLongPress"); il.setAccessible(true);
        System.out.println("T8P gd inLongPress after " + il.get(g));
        java.lang.reflect.Field tf = org.mapsforge.map.android.view.MapView.class.getDeclaredField("touchGestureHandler"); tf.setAccessible(true);
        Object tg = tf.get(map);
        for (String n : new String[]{"isInScale", "isInDoubleTap", "isInRotation"}) {
            java.lang.reflect.Field x = tg.getClass().getDeclaredField(n); x.setAccessible(true);
            System.out.println("T8P tg " + n + " = " + x.get(tg));
        }
        System.out.println("T8P fromPixels " + map.getMapViewProjection().fromPixels(160 - map.getOffsetX(), 221 - map.getOffsetY()) + " rot " + map.getMapRotation());
        System.out.println("T8P after idle " + dialog(activity, "fragment_marker_dialog"));
        System.out.println("T8P contains " + m.contains(p, new org.mapsforge.core.model.Point(p.x, p.y + 14), map));
    }
}
