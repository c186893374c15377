package ibc.mobile.itrip;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import ibc.mobile.itrip.pojo.ProfileModel;
import ibc.mobile.itrip.services.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's start as Android runs it, waiting on async work, reading screens. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points every server the app calls at this machine (the app's `server_url` setting). */
    public static void useServer(String url) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("server_url", url).commit();
    }

    /** A local port that nothing listens on: a server that can't be reached. */
    public static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the activity the manifest's launcher entry names, as the launcher would. */
    public static ActivityController<? extends Activity> launchFromLauncher() throws ClassNotFoundException {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launch).setup();
    }

    /**
     * Runs the start past its two questions as a user answers them: grants the location
     * permission it asks for and picks the account in the Google account picker.
     */
    public static void answerStart(Activity activity, String email) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && next.intent.getAction().endsWith("CHOOSE_ACCOUNT")) picker[0] = next;
            return picker[0] != null;
        }, 10000);
        Intent answer = new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadow.receiveResult(picker[0].intent, Activity.RESULT_OK, answer);
    }

    /**
     * Leaves what a passed licence check leaves (the e-mail, the profile with its groups, the
     * charts copied from the app's assets into files/Nautic, WorkManager ready) and opens the
     * main screen, as the start's Continue button does.
     */
    public static ITripActivity launchMain(String email) throws IOException {
        Context ctx = context();
        ctx.getSharedPreferences(SplashActivity.ITRIP_VALID_PREFS, Context.MODE_PRIVATE).edit()
                .putString(SplashActivity.EMAIL, email).putBoolean("isValid", true).commit();
        ProfileModel profile = new ProfileModel(email, "Skipper", "");
        profile.setGroups(new ArrayList<>());
        ctx.getSharedPreferences(ITripApplication.PROFILE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(ITripApplication.PROFILE_JSON, new Gson().toJson(profile)).commit();
        File nautic = new File(ctx.getFilesDir(), "Nautic");
        nautic.mkdirs();
        new File(ctx.getFilesDir(), "Temp").mkdirs();
        // InitializationWorker makes the route sets' folder at every start
        new File(ctx.getFilesDir(), "Routes").mkdirs();
        for (String name : ctx.getAssets().list("maps")) {
            try (InputStream in = ctx.getAssets().open("maps/" + name)) {
                Files.copy(in, new File(nautic, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        initWorkManager();
        startLocationService();
        ITripActivity activity = Robolectric.buildActivity(ITripActivity.class).setup().get();
        waitFor(() -> true, 100);
        return activity;
    }

    /**
     * Plays the system's part for the app's LocationService: creates and starts it when the app
     * starts it, and hands its binder to whoever binds to it.
     */
    public static LocationService startLocationService() {
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), LocationService.class),
                service.onBind(new Intent(context(), LocationService.class)));
        return service;
    }

    /** WorkManager as the library's start-up provider would set it up (library providers are not merged here). */
    public static void initWorkManager() {
        try {
            WorkManager.getInstance(context());
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(context(), new Configuration.Builder().build());
        }
    }

    /** Runs the main looper until the condition holds (async calls post their results to it). */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f instanceof DialogFragment ? (DialogFragment) f : null;
    }

    /** Every text a view tree shows, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /**
     * Gives this test a fresh app where the shared sandbox keeps the last test's: the Retrofit
     * instances (built once from server_url), the database helper (bound to an earlier test's
     * files), WorkManager (bound to an earlier test's application) and the shared executors. Call it first
     * in a test.
     */
    public static void freshApp() throws ReflectiveOperationException, InterruptedException {
        // Robolectric runs no @Resetter of a shadow named in robolectric.properties: the last test's fix would be the first
        ShadowLocationServices.reset();
        // An earlier test's background tasks and workers would go on against this test's database
        java.lang.reflect.Field executors = ibc.mobile.itrip.AppExecutors.class.getDeclaredField("instance");
        executors.setAccessible(true);
        ibc.mobile.itrip.AppExecutors old = (ibc.mobile.itrip.AppExecutors) executors.get(null);
        if (old != null) {
            stop(old.getDiskIO());
            stop(old.getNetworkIO());
            executors.set(null, null);
        }
        androidx.work.impl.WorkManagerImpl work = androidx.work.impl.WorkManagerImpl.getInstance();
        if (work != null && work.getConfiguration().getExecutor() instanceof java.util.concurrent.ExecutorService) {
            stop((java.util.concurrent.ExecutorService) work.getConfiguration().getExecutor());
        }
        for (Class<?> c : new Class<?>[]{ibc.mobile.itrip.utils.ITripRetrofitInstance.class, ibc.mobile.itrip.utils.MapRetrofitInstance.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("retrofit");
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field db = ibc.mobile.itrip.database.IbcDatabaseHelper.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        java.lang.reflect.Field room = ibc.mobile.itrip.room.IbcRoomDatabase.class.getDeclaredField("instance");
        room.setAccessible(true);
        room.set(null, null);
        org.robolectric.shadows.ShadowApplication.setProcessName(context().getPackageName()); // the app's own process
        Configuration config = new Configuration.Builder().setDefaultProcessName(context().getPackageName()).build();
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(context(), config,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    /** Interrupts an earlier test's tasks and waits (a while) for them to end. */
    private static void stop(java.util.concurrent.ExecutorService executor) throws InterruptedException {
        executor.shutdownNow();
        executor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The running LocationService, as a binding client gets it. */
    public static LocationService boundService() {
        LocationService[] service = new LocationService[1];
        context().bindService(new Intent(context(), LocationService.class), new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, android.os.IBinder binder) {
                service[0] = ((LocationService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        waitFor(() -> service[0] != null, 2000);
        return service[0];
    }

    /** Picks the item with this title in the popup menu shown last (androidx PopupMenu). */
    public static void clickPopupItem(String title) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                waitFor(() -> true, 100);
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // Retrofit delivers its callbacks on the main thread on a device; on a plain JVM it would run
    // them on OkHttp's threads. Its platform is chosen once, from java.vm.name.
    static {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppTestSupport.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * Waits until the map shows the charts: the renderer layer, then the label layers, then the
     * own-ship overlays (added last), and returns the map.
     */
    public static org.mapsforge.map.android.view.MapView chartShown(Activity activity) {
        org.mapsforge.map.android.view.MapView mapView = activity.findViewById(R.id.mapView);
        waitFor(() -> mapLayer(mapView, ibc.mobile.itrip.overlay.RotatingMarker.class) != null, 20000);
        return mapView;
    }

    /** The lowest layer of the map of this type, or null. */
    public static <T> T mapLayer(org.mapsforge.map.android.view.MapView mapView, Class<T> type) {
        for (org.mapsforge.map.layer.Layer layer : mapView.getLayerManager().getLayers()) {
            if (type.isInstance(layer)) return type.cast(layer);
        }
        return null;
    }

    /** A finger dragging the map by dx, dy pixels from its centre, held still before lifting (no fling). */
    public static void dragMap(org.mapsforge.map.android.view.MapView mapView, float dx, float dy) {
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        touch(mapView, t, t, android.view.MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            touch(mapView, t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
        }
        touch(mapView, t, t + 400, android.view.MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(mapView, t, t + 500, android.view.MotionEvent.ACTION_UP, x + dx, y + dy);
        waitFor(() -> true, 50);
    }

    /**
     * Shows the map on the screen as it is now: the map reads a touch against the frame last
     * drawn, which Robolectric does not draw by itself.
     */
    public static void drawMap(org.mapsforge.map.android.view.MapView mapView) {
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            mapView.draw(new android.graphics.Canvas(screen));
            return mapView.getModel().mapViewPosition.getMapPosition().equals(mapView.getModel().frameBufferModel.getMapPosition());
        }, 5000);
    }

    /** A finger held on the map at this position until the long press. */
    public static void longPressMap(org.mapsforge.map.android.view.MapView mapView, org.mapsforge.core.model.LatLong at) {
        drawMap(mapView);
        org.mapsforge.core.model.Point p = mapView.getMapViewProjection().toPixels(at);
        long t = android.os.SystemClock.uptimeMillis();
        touch(mapView, t, t, android.view.MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        touch(mapView, t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, (float) p.x, (float) p.y);
        waitFor(() -> true, 50);
    }

    /** A tap on the map at this position. */
    public static void tapMap(org.mapsforge.map.android.view.MapView mapView, org.mapsforge.core.model.LatLong at) {
        drawMap(mapView);
        org.mapsforge.core.model.Point p = mapView.getMapViewProjection().toPixels(at);
        long t = android.os.SystemClock.uptimeMillis();
        touch(mapView, t, t, android.view.MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y);
        touch(mapView, t, t + 50, android.view.MotionEvent.ACTION_UP, (float) p.x, (float) p.y);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Draws the map as the screen does until its first frame is shown: the map turns a touch into
     * a position only from a shown frame, and Robolectric runs no draw pass by itself.
     */
    public static void mapFrameShown(org.mapsforge.map.android.view.MapView mapView) {
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                mapView.getWidth(), mapView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            mapView.draw(screen);
            return mapView.getModel().frameBufferModel.getMapPosition() != null;
        }, 10000);
    }

    /**
     * Constants keeps the app folders (files/Temp, files/Pictures) of the first test in this JVM,
     * FileProvider the roots of the first test that shared a file: links this test's folders to
     * Constants' and lets FileProvider read its roots again, so that both agree. Call it before
     * launchMain.
     */
    public static void sameAppFolders() throws IOException, ReflectiveOperationException {
        for (String folder : new String[]{ibc.mobile.itrip.utils.Constants.TMP_FOLDER, ibc.mobile.itrip.utils.Constants.PICTURES_FOLDER}) {
            java.io.File kept = new java.io.File(folder);
            kept.mkdirs();
            java.io.File here = new java.io.File(context().getFilesDir(), kept.getName());
            if (!here.getCanonicalFile().equals(kept.getCanonicalFile())) {
                here.delete();
                java.nio.file.Files.createSymbolicLink(here.toPath(), kept.toPath());
            }
        }
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
