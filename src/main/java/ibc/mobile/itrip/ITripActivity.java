/*
 * Main screen of the app: it holds the map, the right drawer and the list screens that open over
 * the map, and it passes each fragment or dialog callback on to the map fragment, the bound
 * LocationService or the shared view models. Display toggles are read from this activity's
 * preferences before super.onCreate, because fragments restored there ask for them at once; each
 * toggle is written back as soon as it flips. Track and waypoint exports are built as KMZ files on
 * the single disk thread and placed in a view model's share data, which observers set up in
 * onCreate turn into a share chooser on the main thread. Taking a photo goes through
 * pendingPhotoName, the camera permission launcher, the TakePicture launcher and onPhotoTaken,
 * which moves the file and passes its name to the marker dialog. Calls that need the service check
 * mBound first, since the binding arrives asynchronously after onCreate.
 */
package ibc.mobile.itrip;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.dialogs.AisExportDialogFragment;
import ibc.mobile.itrip.dialogs.IconDialogFragment;
import ibc.mobile.itrip.dialogs.MarkerDialogFragment;
import ibc.mobile.itrip.dialogs.NavigationDialogFragment;
import ibc.mobile.itrip.dialogs.ProyectedDialogFragment;
import ibc.mobile.itrip.dialogs.SharePositionDialogFragment;
import ibc.mobile.itrip.dialogs.StartNavPointDialogFragment;
import ibc.mobile.itrip.dialogs.TrackRecordedDialogFragment;
import ibc.mobile.itrip.fragments.AisVesselsFragment;
import ibc.mobile.itrip.fragments.BaseMapFragment;
import ibc.mobile.itrip.fragments.MapFragment;
import ibc.mobile.itrip.fragments.PoisFragment;
import ibc.mobile.itrip.fragments.RoutesFragment;
import ibc.mobile.itrip.fragments.TracksFragment;
import ibc.mobile.itrip.helpers.UIHelper;
import ibc.mobile.itrip.kml.KmlModel;
import ibc.mobile.itrip.kml.LinePlacemarkModel;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.models.ExportedPois;
import ibc.mobile.itrip.models.ExportedTrack;
import ibc.mobile.itrip.pojo.WebLogin;
import ibc.mobile.itrip.routing.MeetingPoint;
import ibc.mobile.itrip.routing.Routing;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.utils.AisUtils;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.CustomCaptureActivity;
import ibc.mobile.itrip.utils.FormatUtils;
import ibc.mobile.itrip.utils.ITripRetrofitInstance;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.PoisViewModel;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;
import ibc.mobile.itrip.viewmodels.TracksViewModel;
import ibc.mobile.itrip.workers.PoisSendWorker;
import ibc.mobile.itrip.workers.TracksSendWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.mapsforge.core.model.LatLong;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen. It hosts MapFragment, the content screens opened over the map (lists, layers) and
 * RightDrawerFragment in the END drawer of a DrawerLayout. It keeps the display state the
 * fragments ask for, binds LocationService and receives the callbacks of the fragments and dialogs
 * it shows, handing each one on to the map, the service or the view models.
 */
public class ITripActivity extends AppCompatActivity implements
        RightDrawerFragment.RightDrawerCallbacks,
        MapFragment.OnMapFragmentListener,
        MarkerDialogFragment.OnMarkerDialogListener,
        NavigationDialogFragment.OnNavigationMenuListener,
        StartNavPointDialogFragment.OnNavigationPointMenuListener,
        TrackRecordedDialogFragment.OnTrackRecordedListener,
        AisExportDialogFragment.OnAisExportListener,
        ProyectedDialogFragment.OnProyectedDialogListener,
        SharePositionDialogFragment.OnSharePositionListener,
        GpsModeDialogFragment.OnGpsModeListener {

    /**
     * Passed to FileProvider.getUriForFile both for shares and for the camera's output file; it
     * has to match the authority under which the app's FileProvider is declared, otherwise
     * getUriForFile throws and the share or photo is abandoned in the catch blocks.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "ibc.mobile.itrip.provider";

    /**
     * getMapFragment looks the map up by this tag, and onMapFragmentRefresh reuses it for the
     * replacement fragment, so later lookups find the new map.
     */
    private static final String MAP_FRAGMENT_TAG = "fragment_map";
    /**
     * getMarkerDialog finds the open marker dialog by this tag to hand it the photo name and to
     * host the icon grid as its child.
     */
    private static final String MARKER_DIALOG_TAG = "fragment_marker_dialog";
    /**
     * Bundle key that carries pendingPhotoName across recreation. Without it, a photo taken while
     * the activity was rebuilt would be ignored by onPhotoTaken.
     */
    private static final String PENDING_PHOTO = "pendingPhoto";

    // Preferences
    private static final String DAYNIGHT_SETTING = "dayNightSetting";
    /**
     * Key inside the DAYNIGHT_SETTING file under which the AppCompatDelegate night-mode constant
     * is stored.
     */
    private static final String NIGHT_MODE = "night_mode";
    /**
     * Preference file that the share-position dialog reads and onChangeSharedName writes. It is
     * separate from statePrefs.
     */
    private static final String SHARE_POS_SETTING = "sharePosSetting";
    private static final String SHARE_POS = "sharePos";
    private static final String SHARE_NAME = "shareName";
    /**
     * Preference file whose "email" entry sendWebLogin sends along with the scanned token.
     */
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";

    // Pantalla: brillo de la ventana, el primero deja el del sistema
    private static final float[] BRIGHTNESS_LEVELS = {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, 0.05f, 0.3f, 1.0f};

    /**
     * Whether the map follows the own position. MapFragment reads and writes it directly.
     */
    public boolean snapToLocation = false;

    // Display state, kept in this activity's preferences
    private SharedPreferences statePrefs;
    /**
     * Holds only the night mode and is kept apart from statePrefs, which getPreferences scopes to
     * this activity.
     */
    private SharedPreferences dayNightPrefs;
    /**
     * An AppCompatDelegate MODE_NIGHT_* value. onCreate applies it before any view is inflated.
     */
    private int nightMode;
    /**
     * When true the map keeps north up. Clearing it in onNorthFixedClick turns the map back to a
     * bearing of 0.
     */
    private boolean northFixed;
    private boolean screenOffset;
    private boolean trueMotionEnabled;
    private boolean ringsEnabled;
    private boolean proyVisible;
    private boolean xtkBarVisible;
    private boolean alarmEnabled;
    /**
     * Index into BRIGHTNESS_LEVELS. onBrightnessClick cycles it, and applyBrightness resets any
     * value outside 0..length-1 to 0, which is the system brightness.
     */
    private int brightnessIndex;
    /**
     * One of the LocationService.GPS_MODE_* constants. It is saved by setCurrentGpsMode and given
     * to the GPS mode dialog as the preselected mode.
     */
    private int currentGpsMode;
    /**
     * Absolute path of the AIS log last replayed by onAisPlay. It is empty when none has been
     * played.
     */
    private String currentAisFileName;

    private DrawerLayout drawerLayout;
    private FrameLayout contentContainer;
    private ProgressBar loadingBar;
    private RightDrawerFragment rightDrawerFragment;
    /**
     * Records whether the base-map screen was on the back stack at the previous change, so the
     * listener can tell the moment it is removed.
     */
    private boolean baseMapShown;

    private DataViewModel dataViewModel;
    private TracksViewModel tracksViewModel;
    private PoisViewModel poisViewModel;
    private RoutesViewModel routesViewModel;

    // Name (without .jpg) of the photo the camera is taking for the marker dialog
    private String pendingPhotoName;

    // LocationService runs for the whole process once started: onStartCommand must run once
    private static boolean locationServiceStarted = false;
    /**
     * Set only by onServiceConnected. It is used only while mBound is true, because it stays set
     * after a disconnect.
     */
    private LocationService mService;
    private boolean mBound = false;

    /**
     * Handles the asynchronous result of bindService in onCreate. Until onServiceConnected runs,
     * mBound is false and isServiceReady turns user actions away.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder works because LocationService runs in this process and
            // returns its own binder.
            mService = ((LocationService.LocalBinder) service).getService();
            mBound = true;
            // The service knows the source in use; while it is still starting it is the phone GPS
            int mode = mService.getGpsMode();
            // Example: if the service reports GPS_MODE_NOGPS, the stored mode becomes
            // GPS_MODE_GPSINT, so the mode dialog always has a real source to preselect.
            setCurrentGpsMode(mode != LocationService.GPS_MODE_NOGPS ? mode : LocationService.GPS_MODE_GPSINT);
            // Redraws the options menu so the record item shows the tracking state of the
            // now-reachable service.
            invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService is left set, but with mBound false isServiceReady, showMarkerDialog and
            // stopNavigation stop calling into it.
            mBound = false;
        }
    };

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED. The Boolean result tells whether the camera
     * saved a picture.
     */
    private final ActivityResultLauncher<Uri> takePictureLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onPhotoTaken);

    /**
     * Asks for the CAMERA permission only when onMarkerPhotoTake finds it missing.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // pendingPhotoName was set before the request, so launchCamera can build the file
                // for it.
                if (granted) {
                    launchCamera();
                } else {
                    // Clearing the name makes a late onPhotoTaken return at once.
                    pendingPhotoName = null;
                    showToastWarning(getString(R.string.msg_camera_denied));
                }
            });

    /**
     * Starts the QR scanner for the web login. A cancelled scan gives null contents, and nothing
     * is sent.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                if (result.getContents() != null) {
                    sendWebLogin(result.getContents());
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set before super.onCreate so that AppCompat inflates the first layout with
        // the chosen day or night resources.
        dayNightPrefs = getSharedPreferences(DAYNIGHT_SETTING, Context.MODE_PRIVATE);
        nightMode = dayNightPrefs.getInt(NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppCompatDelegate.setDefaultNightMode(nightMode);

        // Display state, read before super.onCreate: fragments restored there ask for it
        statePrefs = getPreferences(Context.MODE_PRIVATE);
        // Default false for each toggle: a fresh install starts with every map option off.
        snapToLocation = statePrefs.getBoolean("snapToLocation", false);
        northFixed = statePrefs.getBoolean("northFixed", false);
        screenOffset = statePrefs.getBoolean("screenOffset", false);
        trueMotionEnabled = statePrefs.getBoolean("trueMotion", false);
        ringsEnabled = statePrefs.getBoolean("rings", false);
        proyVisible = statePrefs.getBoolean("proyVisible", false);
        xtkBarVisible = statePrefs.getBoolean("xtkBarVisible", false);
        alarmEnabled = statePrefs.getBoolean("alarmEnabled", false);
        // Default 0 selects BRIGHTNESS_OVERRIDE_NONE, which keeps the system brightness.
        brightnessIndex = statePrefs.getInt("brightness", 0);
        currentGpsMode = statePrefs.getInt("gpsMode", LocationService.GPS_MODE_GPSINT);
        // An empty string means no AIS log has been replayed yet.
        currentAisFileName = statePrefs.getString("aisFileName", "");
        // Restored fragments are created here, and they can already call the getters below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itrip);
        // After recreation the photo being taken is recovered so onPhotoTaken can still match the
        // result.
        if (savedInstanceState != null) {
            pendingPhotoName = savedInstanceState.getString(PENDING_PHOTO);
        }
        // The window exists after setContentView, so the stored brightness level can be applied
        // now.
        applyBrightness();

        // View models shared with the service and the fragments
        ITripApplication app = (ITripApplication) getApplication();
        // The application is the ViewModelStoreOwner, so these instances outlive this activity's
        // recreation and are the same objects the service and fragments get through the app's
        // factory.
        dataViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
        tracksViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(TracksViewModel.class);
        poisViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(PoisViewModel.class);
        routesViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(RoutesViewModel.class);

        // contentContainer is shown only while the back stack has entries; loadingBar is toggled
        // by showLoadingBar and hideLoadingBar.
        drawerLayout = findViewById(R.id.drawerLayout);
        contentContainer = findViewById(R.id.contentContainer);
        loadingBar = findViewById(R.id.loadingBar);

        FragmentManager fm = getSupportFragmentManager();
        // Only on first creation; after recreation the fragment manager has already restored the
        // map and drawer, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            // commitNow instead of commit, so findFragmentById just below already finds the drawer
            // fragment.
            fm.beginTransaction()
                    .add(R.id.mapContainer, MapFragment.newInstance(), MAP_FRAGMENT_TAG)
                    .add(R.id.rightDrawerContainer, new RightDrawerFragment())
                    .commitNow();
        }
        // The drawer fragment is looked up in both paths (new or restored) and always set up with
        // the layout, since setUp wires it to this activity's DrawerLayout.
        rightDrawerFragment = (RightDrawerFragment) fm.findFragmentById(R.id.rightDrawerContainer);
        rightDrawerFragment.setUp(R.id.rightDrawerContainer, drawerLayout);

        // The content screens cover the map while they are on the back stack
        fm.addOnBackStackChangedListener(this::updateContentVisibility);
        // Called once by hand, because the listener fires only on later changes and a restored
        // back stack may already hold screens.
        updateContentVisibility();
        // The map reads the chosen base map when its view is built: it is rebuilt when the
        // base-map screen closes
        fm.addOnBackStackChangedListener(() -> {
            // Looked up by the tag openContentFragment gives the base-map screen.
            boolean shown = fm.findFragmentByTag("fragment_base_map") != null;
            // Example: opening the screen changes baseMapShown from false to true with no refresh;
            // popping it changes it from true to false and rebuilds the map once.
            if (baseMapShown && !shown) onMapFragmentRefresh();
            baseMapShown = shown;
        });

        // The service must be started (not only bound) so that its onStartCommand runs
        Intent locationIntent = new Intent(this, LocationService.class);
        // The static flag lives as long as the process, so recreating the activity binds again but
        // does not start the service a second time.
        if (!locationServiceStarted) {
            startService(locationIntent);
            locationServiceStarted = true;
        }
        // BIND_AUTO_CREATE binds even if the service was started earlier; the binding is released
        // in onDestroy.
        bindService(locationIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Shares prepared on the disk executor
        tracksViewModel.getShareData().observe(this, exported -> {
            // LiveData gives its last value to each new observer, so the value is cleared before
            // sharing; otherwise a recreated activity would open the chooser again.
            if (exported != null) {
                tracksViewModel.setShareData(null);
                // Both tracks and POIs are shared as KMZ files with the Google Earth KMZ MIME
                // type.
                shareFile(new File(exported.getFilePath()), "application/vnd.google-earth.kmz", exported.getName());
            }
        });
        poisViewModel.getShareData().observe(this, exported -> {
            if (exported != null) {
                poisViewModel.setShareData(null);
                shareFile(new File(exported.getFilePath()), "application/vnd.google-earth.kmz", exported.getTitle());
            }
        });
        // A route set is shared as the GeoJSON file RouteExportWorker keeps in files/Routes
        routesViewModel.getShareData().observe(this, setName -> {
            // Only the set name travels through the view model; the file path is built here from
            // getFilesDir.
            if (setName != null) {
                routesViewModel.setShareData(null);
                shareFile(new File(getFilesDir(), "Routes/" + setName + ".geojson"), "application/geo+json", setName);
            }
        });
        // Messages of the background workers
        dataViewModel.getToastData().observe(this, message -> {
            // Cleared first, like the share data, so the toast is not shown again after
            // recreation.
            if (message != null) {
                dataViewModel.setToastData(null);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        });
        // The record item follows the own track recording
        dataViewModel.getTrackingId().observe(this, trackingId -> invalidateOptionsMenu());
    }

    /**
     * The drawer's views exist once the activity has started: its toggles show the kept state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The drawer's toggle buttons are updated from the fields loaded in onCreate, so they show
        // the saved state.
        super.onPostCreate(savedInstanceState);
        rightDrawerFragment.switchNorthFixedButton(northFixed);
        rightDrawerFragment.switchScreenOffsetButton(screenOffset);
        rightDrawerFragment.switchXtkBarButton(xtkBarVisible);
        rightDrawerFragment.switchProyButton(proyVisible);
        rightDrawerFragment.switchAlarmButton(alarmEnabled);
        rightDrawerFragment.switchTrueMotionButton(trueMotionEnabled);
        rightDrawerFragment.switchRingsButton(ringsEnabled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only snapToLocation is saved here, because MapFragment writes that field directly; every
        // other toggle is saved where it flips.
        statePrefs.edit().putBoolean("snapToLocation", snapToLocation).apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May be null when no photo is being taken.
        outState.putString(PENDING_PHOTO, pendingPhotoName);
    }

    @Override
    protected void onDestroy() {
        // Only a successful binding is released; unbinding a connection that is not bound throws
        // IllegalArgumentException.
        super.onDestroy();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the open right drawer first. Otherwise the default handling pops content
        // screens and finally finishes the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            rightDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    // region State the fragments ask for

    public static void hideKeyboardFrom(Context context, View view) {
        // Static so that fragments can call it without an instance of this activity.
        UIHelper.hideKeyboardFrom(context, view);
    }

    public int getNightMode() {
        return nightMode;
    }

    public boolean isNorthFixed() {
        return northFixed;
    }

    public boolean isScreenOffset() {
        return screenOffset;
    }

    public boolean isTrueMotionEnabled() {
        return trueMotionEnabled;
    }

    public boolean isRingsEnabled() {
        return ringsEnabled;
    }

    public boolean isProyVisible() {
        return proyVisible;
    }

    public boolean isXtkBarVisible() {
        return xtkBarVisible;
    }

    public boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public int getCurrentGpsMode() {
        return currentGpsMode;
    }

    public String getCurrentAisFileName() {
        return currentAisFileName;
    }

    public void showLoadingBar() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    public void hideLoadingBar() {
        loadingBar.setVisibility(View.GONE);
    }

    public void showToastWarning(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void openRightDrawer() {
        rightDrawerFragment.openDrawer();
    }

    private MapFragment getMapFragment() {
        return (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
    }

    /**
     * Every mode change goes through here, so the field, the stored preference and the map's AIS
     * bar stay in step.
     */
    private void setCurrentGpsMode(int gpsMode) {
        currentGpsMode = gpsMode;
        statePrefs.edit().putInt("gpsMode", gpsMode).apply();
        MapFragment mapFragment = getMapFragment();
        // The map fragment can exist without a view, for example just after a replace, and
        // updating its bar then would reach views that are not there.
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.updateAisBarVisibility();
        }
    }

    /**
     * Shows a toast when the service is not bound, so callers can simply return on false.
     */
    private boolean isServiceReady() {
        if (!mBound) {
            showToastWarning(getString(R.string.msg_service_not_ready));
        }
        return mBound;
    }

    // endregion

    // region Content screens over the map

    private void openContentFragment(Fragment fragment, String tag) {
        // Each screen replaces the one in contentContainer and becomes its own back-stack entry,
        // so Back returns through the earlier screens and then to the map.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentContainer, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private void updateContentVisibility() {
        // Example: with one list screen open the count is 1 and the container covers the map;
        // after popping it the count is 0 and the map shows again.
        contentContainer.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes every content screen so the map is visible again.
     */
    private void backToMap() {
        // A null name together with POP_BACK_STACK_INCLUSIVE pops every entry; the back-stack
        // listener then hides contentContainer.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // endregion

    // region Options menu (menu_map, inflated by MapFragment)

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item belongs to menu_map, which MapFragment inflates, so it can be missing while
        // that menu is not present.
        MenuItem recordItem = menu.findItem(R.id.action_track_record);
        if (recordItem != null) {
            // The state comes from the shared DataViewModel, not the service, so the item is
            // correct even before binding.
            boolean tracking = dataViewModel.isTracking();
            recordItem.setTitle(tracking ? R.string.action_rec_stop : R.string.action_track_record);
            recordItem.setIcon(tracking ? R.drawable.menu_rec_active : R.drawable.menu_rec);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Dispatches by item id; ids not handled here fall through to the superclass, which
        // returns false for them.
        if (id == R.id.action_track_record) {
            toggleTrackRecording();
            return true;
        } else if (id == R.id.action_gps_mode) {
            // The dialog opens with the current mode selected; its choice comes back through
            // onGpsModeSelected.
            GpsModeDialogFragment.newInstance(currentGpsMode)
                    .show(getSupportFragmentManager(), "fragment_gps_mode_dialog");
            return true;
        } else if (id == R.id.action_ais_list) {
            openContentFragment(AisVesselsFragment.newInstance(), "fragment_ais_vessels");
            return true;
        } else if (id == R.id.action_ais_log) {
            startActivity(new Intent(this, LogAisActivity.class));
            return true;
        } else if (id == R.id.action_ais_export) {
            // The date and time pickers find the export dialog by this tag
            AisExportDialogFragment.newInstance()
                    .show(getSupportFragmentManager(), "fragment_export_ais_dialog");
            return true;
        } else if (id == R.id.action_ais_station) {
            Intent intent = new Intent(this, ITripAISActivity.class);
            // The AIS station screen gets "night" or "day" from the current resource
            // configuration, not from the stored nightMode, so FOLLOW_SYSTEM resolves to what is
            // actually shown.
            intent.putExtra("EXTRA_THEME", isNightConfiguration(getResources().getConfiguration()) ? "night" : "day");
            startActivity(intent);
            return true;
        } else if (id == R.id.action_draft_table) {
            startActivity(new Intent(this, DeterminantesActivity.class));
            return true;
        } else if (id == R.id.action_base_map) {
            openContentFragment(BaseMapFragment.newInstance(), "fragment_base_map");
            return true;
        } else if (id == R.id.action_share_position) {
            onSharePosition();
            return true;
        } else if (id == R.id.action_web_login) {
            // The scanner accepts only QR codes, runs in CustomCaptureActivity, stays silent and
            // may rotate; its result arrives in scanLauncher's callback.
            scanLauncher.launch(new ScanOptions()
                    .setCaptureActivity(CustomCaptureActivity.class)
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(getString(R.string.msg_scan_prompt))
                    .setBeepEnabled(false)
                    .setOrientationLocked(false));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the scanned token with the stored e-mail, so the web page opens the user's session.
     */
    private void sendWebLogin(String token) {
        // An empty e-mail is sent when none is stored.
        String email = getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE).getString("email", "");
        // enqueue runs the request off the main thread, and Retrofit on Android calls back on the
        // main thread, so the callbacks can show toasts directly.
        ITripRetrofitInstance.getApiService().webLogin(email, token).enqueue(new Callback<WebLogin>() {
            @Override
            public void onResponse(Call<WebLogin> call, Response<WebLogin> response) {
                // A response with an HTTP error status counts as a failed login; onFailure covers
                // only transport errors such as no connection.
                showToastWarning(getString(response.isSuccessful() ?
                        R.string.msg_web_login_ok : R.string.msg_web_login_failed));
            }

            @Override
            public void onFailure(Call<WebLogin> call, Throwable t) {
                showToastWarning(getString(R.string.msg_web_login_no_connection));
            }
        });
    }

    // endregion

    // region Own track recording

    private void toggleTrackRecording() {
        // Starting or stopping both need the service, since it owns the recording state.
        if (!isServiceReady()) return;
        MapFragment mapFragment = getMapFragment();
        // The service is asked, not the view model, so the branch matches what the service will
        // actually do.
        if (mService.isTracking()) {
            // The id is read first: stopTracking clears it
            Integer trackId = mService.getTrackId();
            mService.stopTracking();
            if (mapFragment != null) mapFragment.removeTrackingLayer();
            // After the recording stops, the dialog asks for name, backup scope and action; its
            // answer comes to onTrackExport.
            TrackRecordedDialogFragment.newInstance(trackId, LocationService.getMmsi(), mService.getVesselName())
                    .show(getSupportFragmentManager(), "fragment_track_recorded_dialog");
        } else {
            mService.startTracking();
            if (mapFragment != null) {
                // The old layer is removed before a new one is added, so a restart never leaves
                // two tracking layers on the map.
                mapFragment.removeTrackingLayer();
                mapFragment.addTrackingLayer();
            }
        }
    }

    @Override
    public void onTrackDialogDismissed() {
    }

    /**
     * @param scope -1 no backup, 0 private, 1 public
     * @param action 2 show on the map, 1 share, 0 accept
     */
    @Override
    public void onTrackExport(Integer nTrackId, int scope, int action) {
        // The dialog stored sync=1 when the backup was asked for
        if (scope != -1) {
            // REPLACE cancels a send that is still pending and queues a new one; one run is
            // expected to pick up every track flagged for sync.
            OneTimeWorkRequest tracksRequest = new OneTimeWorkRequest.Builder(TracksSendWorker.class).build();
            WorkManager.getInstance(this).enqueueUniqueWork("tracks_send_work", ExistingWorkPolicy.REPLACE, tracksRequest);
        }
        if (action == 2) {
            // The provider update and reload run on the disk thread; only the fragment work goes
            // back to the UI thread.
            AppExecutors.getInstance().getDiskIO().execute(() -> {
                ContentValues values = new ContentValues();
                values.put("showing", 1);
                // Marks the track as shown before the reload, so the map draws it when it snaps to
                // it.
                getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + nTrackId), values, null, null);
                tracksViewModel.loadTracks();
                runOnUiThread(() -> {
                    // Any open list screen is closed first so the snapped map is visible.
                    backToMap();
                    MapFragment mapFragment = getMapFragment();
                    if (mapFragment != null) mapFragment.snapToTrack(nTrackId);
                });
            });
        } else if (action == 1) {
            // Action 0 (accept) does nothing beyond the optional backup above.
            exportTrack(nTrackId, scope);
        }
    }

    /**
     * Writes the track as a KMZ in the temp folder and hands it to the tracks view model, whose
     * share data the activity sends.
     */
    private void exportTrack(Integer trackId, int scope) {
        // Runs on the single disk thread, so exports are handled one at a time in the order they
        // were asked for.
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            try {
                Cursor trackCursor = getContentResolver().query(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId),
                        new String[]{"name", "owner", "stamp_ini", "stamp_end", "length", "backup_id", "color"},
                        null, null, null);
                // A missing track ends the export silently, without a toast.
                if (trackCursor == null) return;
                if (!trackCursor.moveToFirst()) {
                    trackCursor.close();
                    return;
                }
                // getColumnIndexOrThrow throws IllegalArgumentException for a column the provider
                // lacks, which the catch below turns into the export-failed toast.
                String name = trackCursor.getString(trackCursor.getColumnIndexOrThrow("name"));
                String owner = trackCursor.getString(trackCursor.getColumnIndexOrThrow("owner"));
                String stampIni = trackCursor.getString(trackCursor.getColumnIndexOrThrow("stamp_ini"));
                String stampEnd = trackCursor.getString(trackCursor.getColumnIndexOrThrow("stamp_end"));
                Double length = trackCursor.getDouble(trackCursor.getColumnIndexOrThrow("length"));
                // A NULL backup_id reads as 0 through getInt.
                Integer backupId = trackCursor.getInt(trackCursor.getColumnIndexOrThrow("backup_id"));
                String color = trackCursor.getString(trackCursor.getColumnIndexOrThrow("color"));
                trackCursor.close();

                KmlModel kmlModel = new KmlModel();
                LinePlacemarkModel line = new LinePlacemarkModel();
                // Without a start stamp the placemark carries no time.
                if (stampIni != null) line.addTimestamp(toKmlTime(stampIni));
                line.addTitle(name);
                kmlModel.addLinePlacemark(line);
                // Points are ordered by _id, which is the order they were inserted, so the line
                // follows the recorded path.
                Cursor pointCursor = getContentResolver().query(IbcProvider.TRACKPOINT_URI,
                        new String[]{"latitude", "longitude"},
                        "track_id = ?", new String[]{trackId.toString()}, "_id");
                if (pointCursor != null) {
                    while (pointCursor.moveToNext()) {
                        line.addPoint(pointCursor.getDouble(0), pointCursor.getDouble(1));
                    }
                    pointCursor.close();
                }

                // A null name falls back to "track"; the name is sanitized so it can be a file
                // name, and an earlier export with the same name is overwritten.
                File kmz = writeKmz(FormatUtils.sanitizeFileName(name != null ? name : "track"), kmlModel.toString(), null);
                // The scope is carried along with the file path; the share-data observer in
                // onCreate opens the chooser.
                tracksViewModel.setShareData(new ExportedTrack(trackId, kmz.getAbsolutePath(), name, owner,
                        stampIni, stampEnd, length, scope, backupId, color));
            } catch (Exception e) {
                // Failures are reported on the UI thread, since Toast is shown from here.
                e.printStackTrace();
                runOnUiThread(() -> showToastWarning(getString(R.string.msg_export_failed)));
            }
        });
    }

    // endregion

    // region Sharing helpers

    private void shareFile(File file, String mimeType, String subject) {
        try {
            // The file is passed as a content URI, not a file path, and
            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it.
            Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mimeType);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            if (subject != null) send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Wrapped in a chooser titled with the share label, so the user picks the target app
            // each time.
            startActivity(Intent.createChooser(send, getString(R.string.button_share)));
        } catch (Exception e) {
            e.printStackTrace();
            showToastWarning(getString(R.string.msg_export_failed));
        }
    }

    /**
     * Zips doc.kml (and an optional photo under files/, where the KML importer looks for it) into
     * &lt;baseName&gt;.kmz in the temp folder.
     */
    private File writeKmz(String baseName, String kml, File photo) throws IOException {
        // mkdirs does nothing if the folder exists; if it cannot be made, the FileOutputStream
        // below throws IOException to the caller.
        File tmpDir = new File(Constants.TMP_FOLDER);
        tmpDir.mkdirs();
        File kmz = new File(tmpDir, baseName + ".kmz");
        // Try-with-resources closes the zip and writes its central directory even when writing an
        // entry fails.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(kmz))) {
            zos.putNextEntry(new ZipEntry("doc.kml"));
            // The writer is flushed and left open on purpose: closing it would close zos before
            // the photo entry is written.
            OutputStreamWriter writer = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
            writer.write(kml);
            writer.flush();
            zos.closeEntry();
            // A photo whose file is gone is skipped, so the KMZ still holds the KML.
            if (photo != null && photo.exists()) {
                zos.putNextEntry(new ZipEntry("files/" + photo.getName()));
                // copyStream closes the FileInputStream but not zos, which stays open for
                // closeEntry.
                copyStream(new FileInputStream(photo), zos);
                zos.closeEntry();
            }
        }
        return kmz;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KiB blocks until read reports the end of the stream.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Only the input is closed; the output belongs to the caller.
            in.close();
        }
    }

    // "yyyy-MM-dd HH:mm:ss" -> "yyyy-MM-ddTHH:mm:ssZ", the form the KML importer reads back
    private static String toKmlTime(String stamp) {
        // Every space becomes T, not just the first, surrounding spaces are trimmed first, and Z
        // is appended with no time-zone conversion.
        return stamp.trim().replace(' ', 'T') + "Z";
    }

    // endregion

    // region RightDrawerFragment.RightDrawerCallbacks

    @Override
    public void onRightDrawerItemSelected(int position) {
        // Positions other than 0 to 2 open nothing.
        if (position == 0) {
            openContentFragment(TracksFragment.newInstance(), "fragment_tracks");
        } else if (position == 1) {
            openContentFragment(PoisFragment.newInstance(), "fragment_pois");
        } else if (position == 2) {
            openContentFragment(RoutesFragment.newInstance(), "fragment_routes");
        }
    }

    @Override
    public void onNorthFixedClick() {
        // Each toggle handler flips its field and saves it at once, since onPause saves only
        // snapToLocation.
        northFixed = !northFixed;
        statePrefs.edit().putBoolean("northFixed", northFixed).apply();
        MapFragment mapFragment = getMapFragment();
        // Without rotation the map goes back to north up; with it, the next fix turns it
        if (!northFixed && mapFragment != null && mapFragment.getView() != null) {
            mapFragment.rotateMapView(0);
        }
    }

    @Override
    public void onScreenOffsetClick() {
        screenOffset = !screenOffset;
        statePrefs.edit().putBoolean("screenOffset", screenOffset).apply();
        MapFragment mapFragment = getMapFragment();
        // Only when the map follows the position does it jump again, so the new offset shows at
        // once.
        if (snapToLocation && mapFragment != null && mapFragment.getView() != null) {
            mapFragment.snapToMe();
        }
    }

    @Override
    public void onXtkBarClick() {
        // The map's XTK bar visibility is refreshed at once from the new value.
        xtkBarVisible = !xtkBarVisible;
        statePrefs.edit().putBoolean("xtkBarVisible", xtkBarVisible).apply();
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.updateXtkBarVisibility();
        }
    }

    @Override
    public void onProyClick() {
        proyVisible = !proyVisible;
        statePrefs.edit().putBoolean("proyVisible", proyVisible).apply();
        // Turning the projections on lets the user set their interval and count
        if (proyVisible) {
            ProyectedDialogFragment.newInstance().show(getSupportFragmentManager(), "fragment_proyected_dialog");
        }
    }

    @Override
    public void onAlarmClick() {
        // This toggle, true motion and rings are only stored here; the getters make them available
        // to whoever reads them.
        alarmEnabled = !alarmEnabled;
        statePrefs.edit().putBoolean("alarmEnabled", alarmEnabled).apply();
    }

    @Override
    public void onTrueMotionClick() {
        trueMotionEnabled = !trueMotionEnabled;
        statePrefs.edit().putBoolean("trueMotion", trueMotionEnabled).apply();
    }

    @Override
    public void onRingsClick() {
        ringsEnabled = !ringsEnabled;
        statePrefs.edit().putBoolean("rings", ringsEnabled).apply();
    }

    @Override
    public void onBrightnessClick() {
        // Example with four levels: index 3 (full brightness) goes to (3 + 1) % 4 = 0, back to the
        // system setting.
        brightnessIndex = (brightnessIndex + 1) % BRIGHTNESS_LEVELS.length;
        statePrefs.edit().putInt("brightness", brightnessIndex).apply();
        applyBrightness();
    }

    private void applyBrightness() {
        // Guards against a stored index that no longer fits the array.
        if (brightnessIndex < 0 || brightnessIndex >= BRIGHTNESS_LEVELS.length) brightnessIndex = 0;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Values 0.05, 0.3 and 1.0 are fractions of full brightness.
        params.screenBrightness = BRIGHTNESS_LEVELS[brightnessIndex];
        getWindow().setAttributes(params);
    }

    /**
     * Stores and applies the mode. When the day/night look of the screen changes the activity is
     * recreated by AppCompat; otherwise only the map is rebuilt, since its icons follow the mode.
     */
    @Override
    public void onNightModeChange(int newNightMode) {
        // Read from the activity's resources before the mode changes, so it is the look currently
        // on screen.
        boolean wasNight = isNightConfiguration(getResources().getConfiguration());
        // Example: choosing FOLLOW_SYSTEM while the system is dark gives willBeNight true;
        // choosing MODE_NIGHT_NO always gives false.
        boolean willBeNight = newNightMode == AppCompatDelegate.MODE_NIGHT_YES ||
                (newNightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM &&
                        isNightConfiguration(Resources.getSystem().getConfiguration()));
        nightMode = newNightMode;
        dayNightPrefs.edit().putInt(NIGHT_MODE, newNightMode).apply();
        MapFragment mapFragment = getMapFragment();
        // The map is told before setDefaultNightMode, which may recreate this activity.
        if (mapFragment != null) mapFragment.onNightModeChanged();
        AppCompatDelegate.setDefaultNightMode(newNightMode);
        // Example: going from FOLLOW_SYSTEM (system light) to MODE_NIGHT_NO keeps the day look,
        // AppCompat does not recreate, and the map is rebuilt here instead.
        if (wasNight == willBeNight) {
            onMapFragmentRefresh();
        }
    }

    private static boolean isNightConfiguration(Configuration configuration) {
        // Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // endregion

    // region MapFragment.OnMapFragmentListener

    /**
     * Rebuilds the map with a new fragment, e.g. after new chart files were downloaded.
     */
    @Override
    public void onMapFragmentRefresh() {
        // A plain replace without the back stack, so Back does not bring the old map back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mapContainer, MapFragment.newInstance(), MAP_FRAGMENT_TAG)
                .commit();
    }

    // endregion

    // region Marker dialog

    /**
     * @param poiId 0 for a new marker at center, else the waypoint to edit
     */
    public void showMarkerDialog(Integer poiId, LatLong center) {
        MapFragment mapFragment = getMapFragment();
        // For a new marker, the map's tool marker is placed at the center the dialog opens for.
        if (poiId == 0 && mapFragment != null) {
            mapFragment.setToolMarkerPosition();
        }
        // The unit from the default preferences is used both for the distance text and, through
        // the arguments, by the dialog.
        String measureUnit = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("measureUnit", getString(R.string.pref_measure_unit_default));

        Bundle args = new Bundle();
        args.putInt(BaseColumns._ID, poiId);
        args.putDouble("latitude", center.latitude);
        args.putDouble("longitude", center.longitude);
        args.putString(MarkerDialogFragment.MEASURE_UNIT, measureUnit);
        // The dialog shows "---" when the service is not bound or has no position yet.
        String distance = "---";
        String bearing = "---";
        // The service's NOT_AVAILABLE values mark a position that has not been fixed; both
        // coordinates must be present.
        if (mBound && mService.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE &&
                mService.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
            double myLatitude = mService.getLatitude();
            double myLongitude = mService.getLongitude();
            args.putDouble(MarkerDialogFragment.MY_LATITUDE, myLatitude);
            args.putDouble(MarkerDialogFragment.MY_LONGITUDE, myLongitude);
            distance = FormatUtils.formatDistance(MapUtils.distanceBetween(myLatitude, myLongitude,
                    center.latitude, center.longitude), measureUnit);
            bearing = FormatUtils.formatBearing(MapUtils.bearingBetween(myLatitude, myLongitude,
                    center.latitude, center.longitude));
        }
        args.putString(MarkerDialogFragment.DISTANCE, distance);
        args.putString(MarkerDialogFragment.BEARING, bearing);
        // The waypoint being navigated to, so the dialog offers to stop instead of start
        Integer currWpt = mBound ? mService.getWptId() : null;
        // 0 tells the dialog that no waypoint is being navigated to, as for a new marker.
        args.putInt(MarkerDialogFragment.CURR_ID, currWpt != null ? currWpt : 0);

        MarkerDialogFragment markerDialog = MarkerDialogFragment.newInstance();
        markerDialog.setArguments(args);
        // The tag lets getMarkerDialog find this dialog later for the photo and icon callbacks.
        markerDialog.show(getSupportFragmentManager(), MARKER_DIALOG_TAG);
    }

    private MarkerDialogFragment getMarkerDialog() {
        return (MarkerDialogFragment) getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
    }

    @Override
    public void onMarkerDialogDismiss() {
        // Removed on any dismissal, whether the marker was saved or not.
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) mapFragment.removeToolMarker();
    }

    @Override
    public void onMarkerChangedPosition(LatLong point) {
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            // The tool marker sits at the map center, so the map moves to the typed position
            mapFragment.disableSnapToLocation(true);
            mapFragment.setMapCenter(point);
            mapFragment.setToolMarkerPosition();
        }
    }

    @Override
    public void onMarkerPhotoTake(int poiId) {
        // The name has one-second resolution; Locale.US keeps the digits ASCII whatever the device
        // language.
        pendingPhotoName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // With the permission already granted the camera opens directly; otherwise the result
        // callback opens it or clears the name.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * The camera writes into the temp folder, which the FileProvider shares; the photo is moved
     * to the pictures folder once taken.
     */
    private void launchCamera() {
        // The name may have been cleared by a denied permission, so there is nothing to take.
        if (pendingPhotoName == null) return;
        try {
            File tmpDir = new File(Constants.TMP_FOLDER);
            tmpDir.mkdirs();
            File photo = new File(tmpDir, pendingPhotoName + ".jpg");
            // The URI goes to the camera app, which needs a content URI from this activity's
            // FileProvider to write the file.
            takePictureLauncher.launch(FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, photo));
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to build the URI clears the name, so no later result is matched to it.
            pendingPhotoName = null;
        }
    }

    private void onPhotoTaken(Boolean taken) {
        // No pending name means no photo of ours is expected, so the result is ignored.
        if (pendingPhotoName == null) return;
        String imageName = pendingPhotoName;
        // Cleared before any file work, so each photo is handled at most once.
        pendingPhotoName = null;
        File tmpPhoto = new File(Constants.TMP_FOLDER, imageName + ".jpg");
        // A cancelled or failed capture deletes the temp file, which may be empty.
        if (taken == null || !taken) {
            tmpPhoto.delete();
            return;
        }
        try {
            File picturesDir = new File(Constants.PICTURES_FOLDER);
            picturesDir.mkdirs();
            File photo = new File(picturesDir, imageName + ".jpg");
            // renameTo fails across file systems; the photo is then copied and the temp file
            // deleted.
            if (!tmpPhoto.renameTo(photo)) {
                try (OutputStream out = new FileOutputStream(photo)) {
                    copyStream(new FileInputStream(tmpPhoto), out);
                }
                tmpPhoto.delete();
            }
        } catch (IOException e) {
            // If the move fails, the dialog is not given a name for a file that may not exist.
            e.printStackTrace();
            return;
        }
        MarkerDialogFragment markerDialog = getMarkerDialog();
        if (markerDialog != null) {
            // With its view built, the dialog gets setImageFile; without a view (for example
            // during recreation) it gets setImageName instead.
            if (markerDialog.getView() != null) {
                markerDialog.setImageFile(imageName);
            } else {
                markerDialog.setImageName(imageName);
            }
        }
    }

    /**
     * Writes the waypoint (with its photo) as a KMZ the KML importer reads back, and hands it to
     * the POI view model, whose share data the activity sends.
     */
    @Override
    public void onMarkerPointShare(int poiId) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            try {
                // Same pattern as exportTrack: a missing row ends quietly, and a missing column
                // ends in the export-failed toast.
                Cursor c = getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId),
                        new String[]{"name", "stamp", "latitude", "longitude", "notes", "imagefile", "icon", "owner"},
                        null, null, null);
                if (c == null) return;
                if (!c.moveToFirst()) {
                    c.close();
                    return;
                }
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                String stamp = c.getString(c.getColumnIndexOrThrow("stamp"));
                double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                double longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                String notes = c.getString(c.getColumnIndexOrThrow("notes"));
                String imageFile = c.getString(c.getColumnIndexOrThrow("imagefile"));
                String icon = c.getString(c.getColumnIndexOrThrow("icon"));
                String owner = c.getString(c.getColumnIndexOrThrow("owner"));
                c.close();

                // An empty or null imagefile means the waypoint has no photo.
                File photo = (imageFile != null && !imageFile.equals("")) ?
                        new File(Constants.PICTURES_FOLDER, imageFile + ".jpg") : null;
                StringBuilder kml = new StringBuilder();
                // The KML is built by hand; htmlEncode escapes the name, icon and description, so
                // markup characters in them cannot break the XML.
                kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                        .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<Placemark>\n")
                        .append("<name>").append(TextUtils.htmlEncode(name != null ? name : "")).append("</name>\n");
                if (stamp != null && !stamp.equals("")) {
                    // toKmlTime gives the same time form the track export uses.
                    kml.append("<TimeStamp><when>").append(toKmlTime(stamp)).append("</when></TimeStamp>\n");
                }
                if (icon != null && !icon.equals("")) {
                    // The icon name becomes a style reference with a leading #.
                    kml.append("<styleUrl>#").append(TextUtils.htmlEncode(icon)).append("</styleUrl>\n");
                }
                String description = notes != null ? notes : "";
                if (photo != null && photo.exists()) {
                    // The img tag points into the files/ folder where writeKmz stores the photo;
                    // it is escaped together with the notes, as KML description text.
                    description += "<img src=\"files/" + photo.getName() + "\"/>";
                }
                kml.append("<description>").append(TextUtils.htmlEncode(description)).append("</description>\n")
                        .append("<Point><coordinates>").append(longitude).append(",").append(latitude)
                        .append(",0</coordinates></Point>\n")
                        .append("</Placemark>\n</Document>\n</kml>\n");

                // Empty or null names fall back to "poi".
                File kmz = writeKmz(FormatUtils.sanitizeFileName(name != null && !name.equals("") ? name : "poi"),
                        kml.toString(), photo);
                poisViewModel.setShareData(new ExportedPois(1, kmz.getAbsolutePath(), name, owner, stamp));
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> showToastWarning(getString(R.string.msg_export_failed)));
            }
        });
    }

    @Override
    public void onMarkerInsert(Uri markerUri) {
        // A null URI means the insert gave no row, so nothing is reloaded or backed up.
        if (markerUri != null) {
            // The last path segment of the inserted row's URI is its numeric id; a non-numeric
            // segment would throw NumberFormatException.
            poisViewModel.loadPoi(Integer.parseInt(markerUri.getLastPathSegment()));
            // A new waypoint is the user's own
            sendPoiBackup(markerUri, poisViewModel.getSelfEmail());
        }
    }

    /**
     * The icon grid is a child of the marker dialog, which receives the chosen icon.
     */
    @Override
    public void onMarkerIconClick() {
        // If the marker dialog is already gone there is no parent for the grid, and the click is
        // dropped.
        MarkerDialogFragment markerDialog = getMarkerDialog();
        if (markerDialog != null) {
            IconDialogFragment.newInstance().show(markerDialog.getChildFragmentManager(), "fragment_icon_dialog");
        }
    }

    @Override
    public void onMarkerEdit(int poiId) {
        // The owner is passed as null, so an edited waypoint keeps its stored owner.
        poisViewModel.loadPoi(poiId);
        sendPoiBackup(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId), null);
    }

    /**
     * A saved waypoint waits for the cloud backup (retry = 1) until PoisSendWorker has sent it;
     * one that fails now is sent again on the next start.
     */
    private void sendPoiBackup(Uri poiUri, String owner) {
        // The row is flagged with retry = 1 (and the owner set if given) before the worker is
        // queued, so the worker finds it.
        ContentValues values = new ContentValues();
        values.put("retry", 1);
        if (owner != null) values.put("owner", owner);
        getContentResolver().update(poiUri, values, null, null);
        // REPLACE replaces a send that is still pending with a new one.
        WorkManager.getInstance(this).enqueueUniqueWork("pois_send_work", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(PoisSendWorker.class).build());
    }

    @Override
    public void onMarkerDelete(int poiId) {
        MapFragment mapFragment = getMapFragment();
        // Only the map marker is removed here.
        if (mapFragment != null) mapFragment.deletePoiMarker(poiId);
    }

    @Override
    public void onMarkerNavStart(int poiId) {
        startNavigationToPoint(poiId);
    }

    @Override
    public void onMarkerNavStop() {
        stopNavigation();
    }

    // endregion

    // region Navigation

    /**
     * Navigates to a stored waypoint, or for id 0 to the unsaved marker at the map center.
     */
    private void startNavigationToPoint(Integer wptId) {
        if (!isServiceReady()) return;
        MapFragment mapFragment = getMapFragment();
        LatLong target = null;
        // Ids above 0 are read from the provider; 0 or less uses the map center, which is where
        // the tool marker sits.
        if (wptId > 0) {
            Cursor c = getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + wptId),
                    new String[]{"latitude", "longitude"}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Reads columns 0 and 1 by position, in the order requested: latitude, then
                    // longitude.
                    target = new LatLong(c.getDouble(0), c.getDouble(1));
                }
                c.close();
            }
        } else if (mapFragment != null) {
            target = mapFragment.getMapCenter();
        }
        // No target (row missing or no map) means navigation does not start.
        if (target == null) return;
        // Any running navigation is stopped first, so only one target is followed at a time.
        if (mService.isRouting()) mService.stopRouting();
        mService.startRoutingToPoint(wptId, target);
        // Routes are reloaded so the map draws them again in their new state.
        routesViewModel.loadRoutes();
        if (mapFragment != null) mapFragment.showFocusMarker();
    }

    private void startRouteNavigation(Integer routeId, int mode) {
        if (!isServiceReady()) return;
        // As for points, an earlier navigation is ended before the new route starts.
        if (mService.isRouting()) mService.stopRouting();
        // mode is Routing.DIRECTION_ASC or DIRECTION_DESC
        mService.startRouting(routeId, Routing.TYPE_ROUTE, mode);
        // Redrawn after the service marks the route as the one being navigated
        routesViewModel.loadRoutes();
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) mapFragment.showFocusMarker();
    }

    private void stopNavigation() {
        // mBound is checked here without a toast, because stopping must also clean the map when
        // the service is unreachable.
        if (mBound && mService.isRouting()) {
            mService.stopRouting();
        }
        // The reload and map clean-up run even when no service call was made.
        routesViewModel.loadRoutes();
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            mapFragment.hideFocusMarker();
            mapFragment.hideRoutingLine();
        }
    }

    /**
     * Public entry point that only calls startRouteNavigation.
     */
    public void onRouteNavIni(Integer routeId, int mode) {
        startRouteNavigation(routeId, mode);
    }

    @Override
    public void onNavigationIni(long routeId, Integer showing, int mode) {
        // A hidden route is shown, so the route being followed is on the map
        if (showing != null && showing == 0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId), values, null, null);
        }
        // Closes the list screens first, so the map shows the route being followed.
        backToMap();
        // The long id is narrowed to int.
        startRouteNavigation((int) routeId, mode);
    }

    @Override
    public void onNavigationEnd() {
        stopNavigation();
    }

    @Override
    public void onNavigationPointIni(long wptId, Integer showing) {
        if (showing != null && showing == 0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + wptId), values, null, null);
            // The single waypoint is reloaded so the map draws it now that it is shown.
            poisViewModel.loadPoi((int) wptId);
        }
        backToMap();
        startNavigationToPoint((int) wptId);
    }

    @Override
    public void onNavigationPointEnd() {
        stopNavigation();
    }

    // endregion

    // region AIS

    public void snapToPoiOnMap(Integer poiId) {
        // Each snap helper first closes every content screen, then moves the map if it exists.
        backToMap();
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) mapFragment.snapToPoi(poiId);
    }

    public void snapToTrackOnMap(Integer trackId) {
        backToMap();
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) mapFragment.snapToTrack(trackId);
    }

    public void snapToRouteOnMap(Integer routeId) {
        backToMap();
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) mapFragment.snapToRoute(routeId);
    }

    public void snapToAisShipOnMap(AisVesselModel vessel) {
        backToMap();
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) mapFragment.snapToAisShip(vessel);
    }

    public void snapToMeetOvertakePointOnMap(MeetingPoint meetingPoint) {
        backToMap();
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) mapFragment.snapToMeetingOvertakePoint(meetingPoint);
    }

    public void startVesselTracking(AisVesselModel vessel) {
        // Following another vessel needs the service, since it records the track.
        if (!isServiceReady()) return;
        mService.startTracking(vessel);
        MapFragment mapFragment = getMapFragment();
        // The tracked layer is added only when the map has a view; it is keyed by the vessel's
        // MMSI.
        if (mapFragment != null && mapFragment.getView() != null) mapFragment.addTrackedLayer(vessel.mmsi);
    }

    public void stopVesselTracking(AisVesselModel vessel) {
        if (!isServiceReady()) return;
        mService.stopTracking(vessel);
        MapFragment mapFragment = getMapFragment();
        // Removes the same MMSI-keyed layer that startVesselTracking added.
        if (mapFragment != null && mapFragment.getView() != null) mapFragment.removeTrackedLayer(vessel.mmsi);
    }

    @Override
    public void onAisShare(String fileName) {
        // The file is one the export dialog wrote to the temp folder, shared as plain text.
        shareFile(new File(Constants.TMP_FOLDER, fileName), "text/plain", fileName);
    }

    /**
     * Replays the exported log (simulator mode) from its first line.
     */
    @Override
    public void onAisPlay(String fileName) {
        if (!isServiceReady()) return;
        // The absolute path is stored, so the replay can be found again after restart.
        currentAisFileName = new File(Constants.TMP_FOLDER, fileName).getAbsolutePath();
        statePrefs.edit().putString("aisFileName", currentAisFileName).apply();
        showLoadingBar();
        // The 0 start position makes the replay begin at the log's first line.
        mService.startGpsModeAisSim(currentAisFileName, 0);
        // Switches the mode after starting the simulator, so the AIS bar shows for it.
        setCurrentGpsMode(LocationService.GPS_MODE_AISSIM);
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null && mapFragment.getView() != null) {
            // "Buffering" shows until the replay produces output.
            mapFragment.setAisPlayTextView(getString(R.string.label_buffering));
        }
    }

    @Override
    public void onAisExportFailed(String message) {
        showToastWarning(message);
    }

    /**
     * @param aisMode 0 ship AIS, 1 AIS receiver, other AIS receiver + phone GPS (as
     *                LocationService.restartActiveGpsMode reads the stored value)
     */
    @Override
    public void onGpsModeSelected(int gpsMode, String address, String port, int aisMode) {
        if (!isServiceReady()) return;
        // Example: aisMode 2 (or any value other than 0 and 1) gives DEVICE_AIS_GPS_IN.
        AisUtils.AISMode mode = aisMode == 0 ? AisUtils.AISMode.SHIP_AIS :
                (aisMode == 1 ? AisUtils.AISMode.DEVICE_AIS : AisUtils.AISMode.DEVICE_AIS_GPS_IN);
        // Only the Wi-Fi and UDP modes use address, port and mode; Bluetooth uses only the
        // address, and USB and online use none.
        switch (gpsMode) {
            case LocationService.GPS_MODE_BLUETOOTH:
                // The Bluetooth address is set statically before the start call, which reads it.
                LocationService.setBtAddress(address);
                mService.startGpsModeBluetooth();
                break;
            case LocationService.GPS_MODE_AIS_BT:
                LocationService.setBtAddress(address);
                mService.startGpsModeAisBt();
                break;
            case LocationService.GPS_MODE_AIS_WIFI:
                mService.startGpsModeAisWifi(address, port, mode, false);
                break;
            case LocationService.GPS_MODE_AIS_UDP:
                mService.startGpsModeAisUdp(address, port, mode, false);
                break;
            case LocationService.GPS_MODE_AIS_USB:
                mService.startGpsModeAisUsb();
                break;
            case LocationService.GPS_MODE_AIS_ONLINE:
                mService.startGpsModeAisOnline();
                break;
            default:
                // Any unknown mode, GPSINT included, falls back to the phone GPS, and that is the
                // mode stored below.
                gpsMode = LocationService.GPS_MODE_GPSINT;
                mService.startGpsModeGpsInt();
                break;
        }
        // Saves the mode that was actually started, which may be the default fallback.
        setCurrentGpsMode(gpsMode);
    }

    // endregion

    // region Other dialogs

    @Override
    public void onProyectedDialogDismiss() {
        // The dialog commits its settings; the next fix draws the projections with them
    }

    @Override
    public void onSharePosition() {
        SharedPreferences sharePosPrefs = getSharedPreferences(SHARE_POS_SETTING, Context.MODE_PRIVATE);
        // The dialog opens with the stored choice; sharing is off and the name empty by default.
        SharePositionDialogFragment.newInstance(sharePosPrefs.getBoolean(SHARE_POS, false),
                sharePosPrefs.getString(SHARE_NAME, ""))
                .show(getSupportFragmentManager(), "fragment_share_position_dialog");
    }

    @Override
    public void onChangeSharedName(Boolean sharePos, String sharedName) {
        // A null sharePos is stored as false.
        getSharedPreferences(SHARE_POS_SETTING, Context.MODE_PRIVATE).edit()
                .putBoolean(SHARE_POS, sharePos != null && sharePos)
                .putString(SHARE_NAME, sharedName)
                .apply();
        // Not sharing any more: the vessels shared by others are dropped
        if ((sharePos == null || !sharePos) && mBound) {
            // Needs the service; if it is not bound, the shared vessels are left in place.
            mService.clearSharedMap();
        }
    }

    // endregion
}
