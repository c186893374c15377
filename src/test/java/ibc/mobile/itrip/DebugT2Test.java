package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugT2Test {
    @Test
    public void probe() throws Exception {
        ITripActivity activity = launchMain("skipper@mail.example");
        MapView mapView = chartShown(activity);
        mapView.getLayerManager().getLayers().add(new Layer() {
            @Override public void draw(org.mapsforge.core.model.BoundingBox b, byte z, org.mapsforge.core.graphics.Canvas c, Point p, org.mapsforge.core.model.Rotation r) {}
            @Override public boolean onLongPress(LatLong l, Point a, Point b) { System.out.println("PROBE longpress " + l + " " + a + " " + b); return false; }
            @Override public boolean onTap(LatLong l, Point a, Point b) { System.out.println("PROBE tap " + l); return false; }
        });
        System.out.println("PROBE size " + mapView.getWidth() + "x" + mapView.getHeight() + " clickable=" + mapView.isClickable() + " px=" + mapView.getMapViewProjection().toPixels(new LatLong(-34.6012, -58.2912)));
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 150f, 190f, 0);
        System.out.println("PROBE lpt=" + android.view.ViewConfiguration.getLongPressTimeout() + " t=" + t + " dispatch=" + mapView.dispatchTouchEvent(down));
        System.out.println("PROBE next=" + org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime() + " now=" + android.os.SystemClock.uptimeMillis());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        System.out.println("PROBE after now=" + android.os.SystemClock.uptimeMillis());
        java.lang.reflect.Field gf = MapView.class.getDeclaredField("gestureDetector"); gf.setAccessible(true);
        android.view.GestureDetector gd = (android.view.GestureDetector) gf.get(mapView);
        java.lang.reflect.Field tf = MapView.class.getDeclaredField("touchGestureHandler"); tf.setAccessible(true);
        Object tgh = tf.get(mapView);
        for (String n : new String[]{"isInDoubleTap", "isInScale", "isInRotation"}) {
            java.lang.reflect.Field f = tgh.getClass().getDeclaredField(n); f.setAccessible(true);
            System.out.println("PROBE tgh." + n + "=" + f.get(tgh));
        }
        System.out.println("PROBE from=" + mapView.getMapViewProjection().fromPixels(150, 190) + " off=" + mapView.getOffsetX() + "," + mapView.getOffsetY() + " rot=" + mapView.getMapRotation());
        for (String n : new String[]{"mInLongPress", "mIsLongpressEnabled", "mStillDown", "mHandler", "mListener", "mCurrentDownEvent"}) {
            java.lang.reflect.Field f = android.view.GestureDetector.class.getDeclaredField(n); f.setAccessible(true);
            System.out.println("PROBE gd." + n + "=" + f.get(gd));
        }
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 150f, 190f, 0));
        tapMap(mapView, new LatLong(-34.6012, -58.2912));
        dragMap(mapView, -100, 60);
        System.out.println("PROBE centre " + mapView.getModel().mapViewPosition.getCenter());
        waitFor(() -> true, 1500);
        System.out.println("PROBE dialog " + dialog(activity, "fragment_info_dialog"));
        android.database.Cursor c = context().getContentResolver().query(ibc.mobile.itrip.database.IbcProvider.ROUTE_URI, null, null, null, null);
        System.out.println("PROBE routes " + (c == null ? null : c.getCount()));
    }
}
