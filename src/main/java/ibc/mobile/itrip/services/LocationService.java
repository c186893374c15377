/*
 * Runs an Android service that takes own-ship position from one source at a time and keeps it in
 * lock-guarded fields. The source is the phone's fused provider, Bluetooth NMEA or one of several
 * AIS feeds. Each own position update goes through handleLocationUpdate, which on a background
 * executor records track points, recomputes the route goal, ETA and cross-track error, estimates
 * rate of turn and republishes to DataViewModel. AIS reports fill aisMap by MMSI, and a
 * self-rescheduling runnable pushes it to the UI every two seconds with CPA and meeting points.
 * Start methods stop the source named by gpsMode before opening their own.
 */
package ibc.mobile.itrip.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import ibc.mobile.itrip.AppExecutors;
import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.Interfaces.OnMarineListener;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.models.AisSeekBarModel;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.models.LocationModel;
import ibc.mobile.itrip.models.SharedVesselModel;
import ibc.mobile.itrip.models.TrackedModel;
import ibc.mobile.itrip.parsers.NMEA;
import ibc.mobile.itrip.parsers.NmeaLocationEvent;
import ibc.mobile.itrip.parsers.NmeaLocationListener;
import ibc.mobile.itrip.pojo.AisPosition;
import ibc.mobile.itrip.pojo.AisStatic;
import ibc.mobile.itrip.routing.DistancePoint;
import ibc.mobile.itrip.routing.MeetingPoint;
import ibc.mobile.itrip.routing.Routing;
import ibc.mobile.itrip.routing.RoutingPoint;
import ibc.mobile.itrip.utils.AisUtils;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.GeoUtils;
import ibc.mobile.itrip.utils.LatLngValidator;
import ibc.mobile.itrip.utils.LatLonFormat;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.PoisViewModel;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.message.AISMessage05;
import net.sf.marineapi.ais.message.AISMessage21;
import net.sf.marineapi.ais.message.AISMessage24;
import net.sf.marineapi.ais.message.AISPositionReport;
import net.sf.marineapi.ais.message.AISPositionReportB;
import net.sf.marineapi.nmea.sentence.PositionSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.ROTSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.VTGSentence;
import net.sf.marineapi.nmea.util.Position;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.mapsforge.core.model.LatLong;

/**
 * Works both as a started service and, through LocalBinder, as a bound one whose public methods
 * clients call directly. It implements the listener interfaces that the source managers created
 * here call back with NMEA sentences, parsed positions, AIS messages, raw AIS lines and online AIS
 * data. Every source therefore feeds the same fields and the same publishing path.
 */
public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener, NmeaLocationListener {

    // Broadcasts
    public static final String BROADCAST_AIS_SIM_COUNTED = "ais_sim_counted";
    /**
     * Intent action names. This class sends only BROADCAST_LOCATION_SERVICE_DESTROYED, from
     * onDestroy, and publishes its other data through DataViewModel instead of broadcasts.
     */
    public static final String BROADCAST_CONNECTION_UPDATE = "connection_broadcast";
    public static final String BROADCAST_GOAL_UPDATE = "goal_update";
    public static final String BROADCAST_LOCATION_LAST = "location_last";
    public static final String BROADCAST_LOCATION_SERVICE_DESTROYED = "location_destroyed";
    public static final String BROADCAST_LOCATION_UPDATE = "location_update";
    public static final String BROADCAST_TRACKED_UPDATE = "tracked_update";

    public static final String AIS_FILE_INITIALIZED = "aisFileInitialized";
    public static final String AIS_FILE_LINE_COUNT = "aisFileLineCount";
    public static final String AIS_FILE_TOTAL_COUNT = "aisFileTotalCount";
    public static final String EMAIL = "email";

    /**
     * Default value of the informacion_set preference, a JSON array of box keys parsed by
     * updateViewModelData. Every key must match one of its case labels; any other key still gets a
     * box, but with an empty value.
     */
    public static final String defaultBoxes = "[\"position\", \"speed\", \"course\"]";
    /**
     * Default value of informacion_full_set, rendered by updateViewModelFullData with the same key
     * set. The order in the array is the order of the boxes sent to the view model.
     */
    public static final String defaultFullBoxes = "[\"position\", \"time\", \"speed\", \"course\", \"heading\", \"bearing\", \"nextcourse\", \"dist\", \"wptnext\", \"nextete\", \"nexteta\", \"favete\", \"faveta\", \"destete\", \"totaleta\", \"xtk\", \"rot\", \"rotp\"]";

    // Work
    private DataViewModel dataViewModel;
    /**
     * The three view models are fetched in onStartCommand from the application's provider, so they
     * are the same instances the UI observes. They are null until that call, and
     * handleLocationUpdate checks dataViewModel for null before publishing boxes.
     */
    private PoisViewModel poisViewModel;
    private RoutesViewModel routesViewModel;

    /**
     * Default shared preferences, read on every update for the box lists, bearing padding and
     * bearing precision.
     */
    private SharedPreferences preferences;
    /**
     * Holds the signed-in email under the key email; startTracking uses it to name tracks and to
     * set their owner.
     */
    private PreferencesFacade validationPrefs;
    /**
     * Created on the disk executor in onCreate, so it is still null for a moment after creation.
     * It supplies the trackingSeconds and trackingMeters thresholds used to decide whether a track
     * point is stored.
     */
    private PreferencesFacade defPreferencesFacade;
    private PreferencesFacade sharePosPrefs;
    /**
     * Stored TCP/UDP AIS settings. restartActiveGpsMode reads them back to reconnect with the
     * address, port and mode last saved there.
     */
    private PreferencesFacade wifiPrefs;

    // Handler de estado de conexion
    private Runnable connRunnable;
    /**
     * Milliseconds without a published update after which connRunnable reports the connection as
     * lost.
     */
    private static final int CONN_LIMIT_INTERVAL = 30000;
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String GPS_MODE = "gps_mode";
    /**
     * Preference keys for the minimum seconds and metres between stored track points; the defaults
     * of 10 s and 40 m are applied where the keys are read.
     */
    private static final String TRACKING_SECONDS_PREF = "trackingSeconds";
    private static final String TRACKING_METERS_PREF = "trackingMeters";
    /**
     * Time of the last published update, set by updateLocationData and by fresh TCP/UDP connects.
     * It is null until the first connection check, which seeds it with the current time.
     */
    private Date prevTime = null;

    // Bind
    private final IBinder mBinder = new LocalBinder();
    private final Random mGenerator = new Random();
    /**
     * Returned by onBind. A client in the same process casts the IBinder to this class and calls
     * getService to reach the running instance and its public methods.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    // Location
    private LocationRequest mLocationRequest;
    private Location mLastLocation;
    /**
     * Fused updates are requested every 2000 ms and accepted as often as every 1000 ms, half the
     * interval.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Built on the main thread at the end of onCreate's executor chain. createLocationRequest and
     * the stop methods that remove updates dereference it, so they depend on that chain having
     * finished.
     */
    private FusedLocationProviderClient locationProviderClient;
    /**
     * Last fused Location, from the callback or from getLastLocation. NMEA and AIS sources update
     * the numeric fields but not this object, so getLocation can be stale or null in those modes.
     */
    private Location location;

    // GpsModes
    private Integer gpsMode = GPS_MODE_NOGPS;
    /**
     * Codes held in gpsMode. stopActiveGpsMode maps each to its stop method, and GPS_MODE_NOGPS
     * means there is nothing to stop.
     */
    public static final int GPS_MODE_NOGPS = 0;
    public static final int GPS_MODE_GPSINT = 1;
    public static final int GPS_MODE_BLUETOOTH = 2;
    public static final int GPS_MODE_AIS_BT = 3;
    public static final int GPS_MODE_AISSIM = 6;
    public static final int GPS_MODE_AIS_WIFI = 7;
    public static final int GPS_MODE_AIS_USB = 8;
    public static final int GPS_MODE_AIS_ONLINE = 9;
    public static final int GPS_MODE_AIS_UDP = 10;

    /**
     * Static, so an address set through setBtAddress persists across service instances in the
     * process. Both Bluetooth start methods pass it to connect, so it has to be set before they
     * run.
     */
    private static String btAddress = "";
    /**
     * One manager per source type. Each is created anew by its start method and released only
     * through the matching stop method, which stopActiveGpsMode chooses from gpsMode.
     */
    private BluetoothLocationManager btLocationManager;
    private BluetoothAISManager btAisManager;
    private TCPAISManager tcpAisManager;
    private UDPAISManager udpAisManager;
    private UsbAISManager usbAisManager;
    private WifiAISManager wfAisManager;
    private AisSimulatorManager aisSimulatorManager;
    private OnlineAisManager onlineAisManager;

    // iTrip data
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ACCURACY = "accuracy";
    public static final String SPEED = "speed";
    public static final String DATETIME = "datetime";
    public static final String BEARING = "bearing";
    public static final String AVGBNG = "avgbng";
    /**
     * Sentinels outside the valid ranges of ±90 and ±180 mark an unknown position and are compared
     * with == everywhere. AIS reports use the same 91 and 181 for missing coordinates, so those
     * are filtered with these constants too.
     */
    public static final double LATITUDE_NOT_AVAILABLE = 91;
    public static final double LONGITUDE_NOT_AVAILABLE = 181;
    public static final String AVGHDG = "avghdg";
    /**
     * 511 marks a missing heading, as it does in AIS, and is also the empty-slot marker in
     * cogData. BEARING_NOT_AVAILABLE reuses the same value for route bearings.
     */
    public static final int HEADING_NO_DISPONIBLE = 511;
    public static final int BEARING_NOT_AVAILABLE = 511;
    /**
     * Sentinel for no rate of turn, used for rot, rotp and estHdgRot.
     */
    public static final double ROT_NO_DISPONIBLE = -99999.0;
    /**
     * -1 marks no distance. Route bearings in startRouting and goalBearingNext in the boxes are
     * also compared against it, so it doubles as a missing-course marker there.
     */
    public static final double DISTANCE_NOT_AVAILABLE = -1.0;
    /**
     * Integer.MAX_VALUE marks no cross-track error, and the xtk box stays empty while it is set.
     */
    public static final int XTK_NOT_AVAILABLE = Integer.MAX_VALUE;
    public static final String DIMENSIONS = "dimensions";
    public static final String HEADING = "heading";
    public static final String VESSELNAME_NOT_AVAILABLE = "notAvailable";
    public static final String LATH = "lath";
    public static final String LONH = "lonh";
    /**
     * Single static monitor for the own-ship, tracking and routing fields. It is static because
     * setMmsi and getMmsi are static, so every instance shares it.
     */
    private static final Object lock = new Object();

    public static final String ROT = "rot";
    public static final String ROTP = "rotp";
    public static final String ESTCOGROT = "estcogrot";
    public static final String ESTHDGROT = "esthdgrot";
    public static final String ROUTEINDEX = "routeIndex";
    public static final String MMSI = "mmsi";
    /**
     * Own ship's MMSI, learned from !AIVDO reports and reset to -1 by stopActiveGpsMode. Static
     * AIS messages whose MMSI equals it also set the own name and dimensions.
     */
    private static Integer mmsi = -1;
    public static final Integer MMSI_NO_DISPONIBLE = -1;

    public static final String AISMAP = "aisMap";
    /**
     * Milliseconds between runs of aisRunnable.
     */
    private static final int AIS_BROADCAST_INTERVAL = 2000; // mSecs

    // Con located
    private double latitude = LATITUDE_NOT_AVAILABLE;
    /**
     * Own position starts at the sentinels, so distance and bearing to AIS targets stay at their
     * not-available values until the first position arrives.
     */
    private double longitude = LONGITUDE_NOT_AVAILABLE;
    /**
     * Hemisphere words NORTH/SOUTH and EAST/WEST, empty while the coordinate is unknown; the
     * position box prints only their first letter.
     */
    private String latH = "";
    private String lonH = "";
    /**
     * Course over ground in degrees.
     */
    private float bearing = 0;
    /**
     * Course at the previous update, used by handleRotData. It is null after a source stop, so the
     * next update records a change of zero instead of a jump from the old source's course.
     */
    private Float prevBearing = null;
    private float avgbng = 0;
    private float avghdg = 0;
    private Queue<Float> bearingQueue = new LinkedList<>();
    private Queue<Integer> headingQueue = new LinkedList<>();

    /**
     * Fused accuracy in metres; sources without an accuracy figure set 0.
     */
    private float accuracy = 0;
    /**
     * Speed in knots; the fused callback converts it from metres per second.
     */
    private double speed = 0;
    /**
     * Time of the current position. Track point stamps, elapsed-time checks and route ETAs are all
     * based on it rather than on the wall clock.
     */
    private Date dateTime = new Date();
    /**
     * Heading in degrees, or 511 when the source gives none; only own !AIVDO reports set a real
     * value.
     */
    private int heading = HEADING_NO_DISPONIBLE;
    private Float prevHeading = null;
    /**
     * Own vessel name from static AIS data, or the notAvailable marker. While it holds the marker,
     * the name is left out of raw log rows.
     */
    private String vesselName = VESSELNAME_NOT_AVAILABLE;
    /**
     * Own dimensions as bow, port, starboard and stern, from static AIS data; empty for sources
     * that do not carry them.
     */
    private double[] dimensions = new double[]{};
    /**
     * rot comes only from own class A AIS reports; rotp comes from NMEA ROT sentences or from the
     * NMEA parser.
     */
    private double rot = ROT_NO_DISPONIBLE;
    private double rotp = ROT_NO_DISPONIBLE;
    private int[] cogFloor = new int[15];
    private float[] cogData = new float[15];
    /**
     * Fifteen-slot windows of course and heading changes, newest at index 0. initRotData fills
     * them with zero changes, and handleRotData shifts them on each update.
     */
    private RotData[] cogRotArr = new RotData[15];
    private RotData[] hdgRotArr = new RotData[15];
    /**
     * Estimated rates of turn in degrees per second, positive to starboard, copied into
     * LocationModel on each update.
     */
    private float estCogRot = 0;
    private float estHdgRot = 0;

    // Con status
    public ConcurrentHashMap<Integer, AisVesselModel> aisMap = new ConcurrentHashMap<>();
    /**
     * Shared-position entries keyed by string, emptied by clearSharedMap. aisMap above is keyed by
     * MMSI, written from listener threads and read by the AIS loop. The listener methods also lock
     * it around their get-then-put, so two reports for a new MMSI end up on one model.
     */
    public Map<String, SharedVesselModel> sharedMap = new ConcurrentHashMap<>();

    // Tracking
    private Integer trackingId = null; // id de tracking, null si no está trackeando
    /**
     * Id of the route being followed, null when navigating to a single point or not routing. Its
     * setter also tells RoutesViewModel, with 0 meaning none.
     */
    private Integer routeId = null;
    /**
     * Index in routingList of the current goal. Points before it are behind the ship, and the
     * ship's own leg is the one that ends at this index.
     */
    private Integer currRouteIndex = 0;
    private Integer routingType = Routing.TYPE_NO_ROUTING; // -1: sin ruta, 0: ruta, 1: navegacion a punto
    /**
     * Waypoint id for navigation to a point, 0 when no stored waypoint is named; its setter
     * informs PoisViewModel.
     */
    private Integer wptId = null;
    /**
     * Replaced as a whole by the routing start methods on the disk executor and read on the
     * network executor; volatile makes the new list visible to those readers. It is null until the
     * first routing start.
     */
    private volatile List<RoutingPoint> routingList;
    /**
     * When true, updateRoutingData sends only favourite points.
     */
    private boolean onlyFav = false;
    /**
     * Goal coordinates chosen by handleRoutingUpdate; they stay at the sentinels while not
     * routing.
     */
    private double goalLatitude = LATITUDE_NOT_AVAILABLE;
    private double goalLongitude = LONGITUDE_NOT_AVAILABLE;
    /**
     * Bearing to the goal, captured on the first routing update after a start. It is the reference
     * course for cross-track error when the goal has no second condition.
     */
    private double firstBearing = BEARING_NOT_AVAILABLE;
    private double goalBearing = BEARING_NOT_AVAILABLE;
    /**
     * Course of the leg that leaves the goal point, shown in the nextcourse box.
     */
    private double goalBearingNext = BEARING_NOT_AVAILABLE;
    /**
     * Metres from own position to the goal.
     */
    private double goalDistance = DISTANCE_NOT_AVAILABLE;
    private String goalWpt = "";
    private double goalXtk = XTK_NOT_AVAILABLE;
    /**
     * ETE values are hours as a double, and ETA values are the position time plus that ETE. Total
     * runs to the last favourite or the route end, next to the goal or the first favourite, and
     * fav to the last highlighted point.
     */
    private double totalEte = 0;
    private Date totalEta = null;
    private double nextEte = 0;
    private Date nextEta = null;
    private double favEte = 0;
    private Date favEta = null;

    /**
     * True while aisRunnable keeps rescheduling itself. stopActiveGpsMode clears it, so the loop
     * ends after the run already queued.
     */
    private boolean mScanningAis = false;

    private Date lastSend = null;

    /**
     * Reads the preferences needed right away and builds the remaining facades on the disk
     * executor. Then, on the main thread, it creates the fused client, applies any cached last
     * position and starts phone GPS as the default source. Setting NOGPS first makes
     * startGpsModeGpsInt see a different mode, so it does not skip.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        validationPrefs = new AndroidPreferences(getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
        wifiPrefs = new AndroidPreferences(getSharedPreferences("ais_wifi_settings", Context.MODE_PRIVATE));

        // The nested main-thread task runs only after these facades exist.
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            defPreferencesFacade = new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(this));
            sharePosPrefs = new AndroidPreferences(getSharedPreferences("sharePosSetting", Context.MODE_PRIVATE));
            AppExecutors.getInstance().getMainThread().execute(() -> {
                // The client must exist before getLastLocation runs and before
                // startGpsModeGpsInt's background task calls createLocationRequest.
                locationProviderClient = LocationServices.getFusedLocationProviderClient(getBaseContext());
                getLastLocation();
                // Inicializando GPSINT como default
                setGpsMode(GPS_MODE_NOGPS);
                startGpsModeGpsInt();
            });
        });
    }

    /**
     * Fetches the shared view models and starts the connection-check loop on the main thread.
     * START_STICKY asks the system to recreate the service if its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ITripApplication appContext = (ITripApplication) this.getApplication();
        dataViewModel = new ViewModelProvider(appContext, appContext.getViewModelFactory()).get(DataViewModel.class);
        poisViewModel = new ViewModelProvider(appContext, appContext.getViewModelFactory()).get(PoisViewModel.class);
        routesViewModel = new ViewModelProvider(appContext, appContext.getViewModelFactory()).get(RoutesViewModel.class);

        // Controller interval runnable
        connRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper every 2.5 s and reports the connection as up while the
                // last published update is at most 30 s old.
                Date currTime = new Date();
                // With no update yet, the first check seeds prevTime, so the 30 s grace period
                // starts now.
                if (prevTime == null) {
                    prevTime = currTime;
                }
                // Example: prevTime at 0 s and a check at 31 s give 31000 > 30000, so the state
                // becomes disconnected; a check at 29 s keeps it connected.
                if (currTime.getTime() - prevTime.getTime() > CONN_LIMIT_INTERVAL) {
                    // Pasaron mas de CONN_LIMIT_INTERVAL milisegundos desde
                    // la ultima vez que se recibieron datos
                    dataViewModel.setConnState(false);
                } else {
                    dataViewModel.setConnState(true);
                }
                // Reposting itself is what makes the check periodic.
                new Handler(Looper.getMainLooper()).postDelayed(connRunnable, CONN_BROADCAST_INTERVAL);
            }
        };
        AppExecutors.getInstance().getMainThread().execute(connRunnable);

        return START_STICKY;
    }

    // Notification

    private Notification updateNotification(String title, String status) {
        // Builds an ongoing notification on the channel_service channel and posts it under
        // NOTIFICATION_ID. startForeground uses the same id, so each call replaces the
        // notification shown instead of adding another.
        Notification notification = new NotificationCompat.Builder(this, "channel_service")
                .setContentTitle(title)
                .setContentText(status)
                .setSmallIcon(R.drawable.ic_stat_name_short)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .build();

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
        return notification;
    }

    /**
     * Shared by notify and startForeground so both refer to one notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Stops the active source with a full AIS reset, which also ends the AIS loop, then broadcasts
     * that the service is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        connRunnable = null;
        this.stopActiveGpsMode(true);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOCATION_SERVICE_DESTROYED);
        sendBroadcast(intent);
    }

    /**
     * Requests high-accuracy fused updates to mLocationCallback on the main looper. Callers run on
     * the network executor, and the looper argument moves the callbacks back to the main thread.
     */
    protected void createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationProviderClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback, Looper.getMainLooper());
    }

    /**
     * Copies each fused position into the service's fields and publishes it. The phone reports no
     * heading or rate of turn, so both are set to their unavailable values, and dimensions are
     * cleared.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location loc = locationResult.getLastLocation();
            location = loc;
            // Actualizando variables interna del iTRIP
            if (latitude != LATITUDE_NOT_AVAILABLE && longitude != LONGITUDE_NOT_AVAILABLE &&
                    (latitude != loc.getLatitude() || longitude != loc.getLongitude())) {
                double distanceTravelled = MapUtils.distanceBetween(latitude, longitude,
                        loc.getLatitude(), loc.getLongitude());
                float bearingTo = MapUtils.bearingBetween(latitude, longitude,
                        loc.getLatitude(), loc.getLongitude());
            }
            setLatitude(loc.getLatitude());
            setLongitude(loc.getLongitude());
            setBearing(loc.getBearing());
            setAccuracy(loc.getAccuracy());
            // Metres per second to knots, ×3600/1852: 5 m/s gives 18000/1852 ≈ 9.72 kn. Going
            // through Float.toString keeps the float's short decimal form rather than its widened
            // binary value.
            setSpeed(Double.parseDouble(Float.toString((loc.getSpeed()*3600)/1852)));
            setDateTime(new Date());
            setHeading(HEADING_NO_DISPONIBLE);
            setRot(ROT_NO_DISPONIBLE);
            // A known latitude below zero is SOUTH and zero or above is NORTH; an unknown one
            // leaves the hemisphere empty.
            if (getLatitude() != LATITUDE_NOT_AVAILABLE) {
                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
            } else {
                setLatH("");
            }
            if (getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
            } else {
                setLonH("");
            }
            setDimensions(new double[]{});
            // All derived state is recomputed from the fields just set.
            handleLocationUpdate();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //method for clients
    public int getRandomNumber() {
        // Returns a value from 0 to 99.
        return mGenerator.nextInt(100);
    }

    /**
     * Null until the fused provider has delivered a position.
     */
    public Location getLocation() {
        return location;
    }

    private void setGpsMode(int gpsMode) {
        this.gpsMode = gpsMode;
    }

    public int getGpsMode() {
        return gpsMode;
    }

    /**
     * Static so it can be set before binding; it is read when a Bluetooth source starts.
     */
    public static void setBtAddress(String btAddress) {
        LocationService.btAddress = btAddress;
    }

    public static String getBtAddress() {
        return btAddress;
    }

    /**
     * Stops whatever source gpsMode names, then clears per-source state: course and heading
     * history, ROT windows, own MMSI and name, and the AIS loop flag. resetAis=false keeps aisMap
     * when moving between AIS sources, so targets already seen stay on screen. With NOGPS no stop
     * method runs, but the clearing still happens.
     */
    private void stopActiveGpsMode(boolean resetAis) {
        switch (gpsMode) {
            case GPS_MODE_BLUETOOTH:
                this.stopGpsModeBluetooth();
                break;
            case GPS_MODE_GPSINT:
                this.stopGpsModeGpsInt();
                break;
            case GPS_MODE_AIS_BT:
                this.stopGpsModeAisBt(resetAis);
                break;
            case GPS_MODE_AIS_WIFI:
                this.stopGpsModeAisWifi(resetAis);
                break;
            case GPS_MODE_AISSIM:
                this.stopGpsModeAisSim();
                break;
            case GPS_MODE_AIS_USB:
                this.stopGpsModeAisUsb(resetAis);
                break;
            case GPS_MODE_AIS_ONLINE:
                this.stopGpsModeAisOnline();
                break;
            case GPS_MODE_AIS_UDP:
                this.stopGpsModeAisUdp(resetAis);
                break;
        }
        bearingQueue.clear();
        headingQueue.clear();
        prevBearing = null;
        prevHeading = null;
        // Fills cogData with 511, the empty-slot marker.
        initCogData();
        // Resets both ROT windows to zero changes with timestamps in the past.
        initRotData();
        setMmsi(MMSI_NO_DISPONIBLE);
        setVesselName(VESSELNAME_NOT_AVAILABLE);
        // Only clears the flag; a run already posted still executes once and then does not
        // reschedule.
        stopAisBroadcasting();
    }

    /**
     * Reconnects the network AIS sources from the saved settings; the other modes have nothing to
     * restart. ais_mode 0 is ship AIS, 1 is device AIS, and anything else is device AIS with phone
     * GPS. reconnecting=true keeps prevTime, so the connection indicator keeps counting from the
     * last real data.
     */
    private void restartActiveGpsMode() {
        switch (gpsMode) {
            case GPS_MODE_AIS_WIFI:
                this.startGpsModeAisWifi(
                        wifiPrefs.getString("ais_server_address", ""),
                        wifiPrefs.getString("ais_server_port", ""),
                        wifiPrefs.getInt("ais_mode", 0) == 0 ? AisUtils.AISMode.SHIP_AIS : (wifiPrefs.getInt("ais_mode", 0) == 1 ? AisUtils.AISMode.DEVICE_AIS : AisUtils.AISMode.DEVICE_AIS_GPS_IN),
                        true
                );
                break;
            case GPS_MODE_AIS_UDP:
                this.startGpsModeAisUdp(
                        wifiPrefs.getString("ais_server_address", ""),
                        wifiPrefs.getString("ais_server_port", ""),
                        wifiPrefs.getInt("ais_mode", 0) == 0 ? AisUtils.AISMode.SHIP_AIS : (wifiPrefs.getInt("ais_mode", 0) == 1 ? AisUtils.AISMode.DEVICE_AIS : AisUtils.AISMode.DEVICE_AIS_GPS_IN),
                        true
                );
                break;
            case GPS_MODE_AISSIM:
                break;
            case GPS_MODE_AIS_USB:
                break;
            case GPS_MODE_AIS_ONLINE:
                break;
        }
    }

    // Location
    public static final int GPS_NETWORK = 5;

    /**
     * Runs on the network executor. If phone GPS is already active nothing happens. Otherwise the
     * current source is stopped with an AIS reset and fused updates start.
     */
    public void startGpsModeGpsInt(){
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            if (this.getGpsMode() != GPS_MODE_GPSINT) {
                this.stopActiveGpsMode(true);
                this.createLocationRequest();
                gpsMode = GPS_MODE_GPSINT;
            }
        });
    }

    /**
     * Also sets NOGPS, so a later start that checks the mode goes ahead.
     */
    protected void stopGpsModeGpsInt(){
        locationProviderClient.removeLocationUpdates(mLocationCallback);
        gpsMode = GPS_MODE_NOGPS;
    }

    /**
     * Uses fused updates for own position and an OnlineAisManager for targets. aisMap is reset
     * first, then the AIS loop starts.
     */
    public void startGpsModeAisOnline(){
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            if (this.getGpsMode() != GPS_MODE_AIS_ONLINE) {
                this.stopActiveGpsMode(true);
                this.createLocationRequest();
                onlineAisManager = new OnlineAisManager(this);
                gpsMode = GPS_MODE_AIS_ONLINE;
                this.startAisBroadcasting();
            }
        });
    }

    /**
     * Removes fused updates and stops the manager, then clears aisMap and the published AIS lists.
     */
    public void stopGpsModeAisOnline(){
        locationProviderClient.removeLocationUpdates(mLocationCallback);
        onlineAisManager.stop();
        gpsMode = GPS_MODE_NOGPS;
        this.resetAisMap();
    }

    /**
     * Has no same-mode check, so calling it while Bluetooth is already active stops and
     * reconnects. btAddress must be set first.
     */
    public void startGpsModeBluetooth() {
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            this.stopActiveGpsMode(true);
            btLocationManager = new BluetoothLocationManager();
            btLocationManager.setLocationListener(this);
            btLocationManager.connect(btAddress);
            gpsMode = GPS_MODE_BLUETOOTH;
        });
    }

    public void stopGpsModeBluetooth() {
        btLocationManager.stop();
        btLocationManager.stopRunning();
        gpsMode = GPS_MODE_NOGPS;
    }

    /**
     * Keeps aisMap when taking over from another source, unlike the plain Bluetooth GPS start.
     */
    public void startGpsModeAisBt() {
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            this.stopActiveGpsMode(false);
            btAisManager = new BluetoothAISManager();
            btAisManager.setLocationListener(this);
            btAisManager.connect(btAddress);
            gpsMode = GPS_MODE_AIS_BT;
            this.startAisBroadcasting();
        });
    }

    /**
     * resetAis=false leaves targets in place for the AIS source that follows.
     */
    public void stopGpsModeAisBt(boolean resetAis) {
        btAisManager.stop();
        btAisManager.stopRunning();
        gpsMode = GPS_MODE_NOGPS;
        if (resetAis) {
            this.resetAisMap();
        }
    }

    /**
     * Stops the current source without clearing AIS data, then connects. In DEVICE_AIS_GPS_IN mode
     * our own position comes from the phone, so location updates start as well. A port that is not
     * a number leaves the current source as it is.
     */
    public void startGpsModeAisWifi(String address, String port, AisUtils.AISMode aisMode, boolean reconnecting) {
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            Integer portNumber = parsePort(port);
            if (portNumber == null) return;
            // A fresh connection restarts the 30 s grace period. A reconnect leaves prevTime as it
            // is, so a link that keeps failing still shows as lost.
            if (!reconnecting) {
                prevTime = new Date();
            }
            this.stopActiveGpsMode(false);
            tcpAisManager = new TCPAISManager(getApplicationContext(), this);
            tcpAisManager.connect(address, portNumber, aisMode);
            if (aisMode == AisUtils.AISMode.DEVICE_AIS_GPS_IN) {
                this.createLocationRequest();
            }
            gpsMode = GPS_MODE_AIS_WIFI;
            this.startAisBroadcasting();
        });
    }

    /**
     * Fused updates are removed only when the manager ran in DEVICE_AIS_GPS_IN mode, the only mode
     * in which the start method requested them.
     */
    public void stopGpsModeAisWifi(boolean resetAis) {
        tcpAisManager.stop();
        if (tcpAisManager.getAisMode() == AisUtils.AISMode.DEVICE_AIS_GPS_IN) {
            locationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        gpsMode = GPS_MODE_NOGPS;
        if (resetAis) {
            this.resetAisMap();
        }
    }

    /** The port setting as a number, or null (the error printed) when it is not one. */
    private static Integer parsePort(String port) {
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * UDP counterpart of startGpsModeAisWifi, with the same port check, prevTime handling, AIS
     * retention and DEVICE_AIS_GPS_IN location updates. It uses a UDPAISManager that gets this
     * service as its location listener before it starts.
     */
    public void startGpsModeAisUdp(String address, String port, AisUtils.AISMode aisMode, boolean reconnecting) {
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            Integer portNumber = parsePort(port);
            if (portNumber == null) return;
            if (!reconnecting) {
                prevTime = new Date();
            }
            this.stopActiveGpsMode(false);
            udpAisManager = new UDPAISManager(this);
            udpAisManager.setLocationListener(this);
            udpAisManager.start(address, portNumber, aisMode);
            if (aisMode == AisUtils.AISMode.DEVICE_AIS_GPS_IN) {
                this.createLocationRequest();
            }
            gpsMode = GPS_MODE_AIS_UDP;
            this.startAisBroadcasting();
        });
    }

    /**
     * Mirrors stopGpsModeAisWifi for the UDP manager.
     */
    public void stopGpsModeAisUdp(boolean resetAis) {
        udpAisManager.stop();
        if (udpAisManager.getAisMode() == AisUtils.AISMode.DEVICE_AIS_GPS_IN) {
            locationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        gpsMode = GPS_MODE_NOGPS;
        if (resetAis) {
            this.resetAisMap();
        }
    }

    /**
     * Keeps aisMap from the previous source and starts the AIS loop once the USB manager has been
     * told to connect.
     */
    public void startGpsModeAisUsb() {
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            this.stopActiveGpsMode(false);
            usbAisManager = new UsbAISManager(this);
            usbAisManager.connect();
            gpsMode = GPS_MODE_AIS_USB;
            this.startAisBroadcasting();
        });
    }

    public void stopGpsModeAisUsb(boolean resetAis) {
        usbAisManager.stop();
        gpsMode = GPS_MODE_NOGPS;
        if (resetAis) {
            this.resetAisMap();
        }
    }

    /**
     * Simulator runs always start from an empty aisMap and replay fileName from startPos. Own time
     * then comes from the simulator, as onAisPositionMessage shows.
     */
    public void startGpsModeAisSim(String fileName, int startPos) {
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            this.stopActiveGpsMode(true);
            aisSimulatorManager = new AisSimulatorManager(this, fileName);
            aisSimulatorManager.run(startPos);
            gpsMode = GPS_MODE_AISSIM;
            this.startAisBroadcasting();
        });
    }

    /**
     * Clears aisMap so simulated targets do not outlive the session.
     */
    public void stopGpsModeAisSim() {
        aisSimulatorManager.stop();
        aisSimulatorManager.stopRunning();
        gpsMode = GPS_MODE_NOGPS;
        this.resetAisMap();
    }

    /**
     * Does nothing when no simulator has been created; resume below behaves the same.
     */
    public void pauseGpsModeAisSim() {
        if (aisSimulatorManager != null) {
            aisSimulatorManager.pause();
        }
    }

    public void resumeGpsModeAisSim() {
        if (aisSimulatorManager != null) {
            aisSimulatorManager.resume();
        }
    }

    /**
     * False when no simulator exists.
     */
    public boolean isAisSimulatorPaused() {
        boolean isPaused = false;
        if (aisSimulatorManager != null) {
            isPaused = aisSimulatorManager.isPaused();
        }
        return isPaused;
    }

    //Ais broadcasting
    private static final int CONN_BROADCAST_INTERVAL = 2500;

    /**
     * Starts the loop only when the flag is clear, and reloads saved vessel data before the first
     * run.
     */
    private void startAisBroadcasting() {
        if (!mScanningAis) {
            mScanningAis = true;
            this.initializeAisMap();
            aisRunnable.run();
        }
    }

    private void stopAisBroadcasting() {
        mScanningAis = false;
    }

    /**
     * Empties aisMap at once. Then, on the disk executor, it reads every saved aisvessel row into
     * a temporary map and merges it with one putAll. Rows carry static data only, so positions
     * stay unset until reports arrive. Any failure, such as an mmsi that is not an integer,
     * abandons the whole batch because the merge comes after the loop.
     */
    private void initializeAisMap() {
        if (aisMap == null) {
            aisMap = new ConcurrentHashMap<>();
        } else {
            aisMap.clear();
        }
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            Cursor c = null;
            Map<Integer, AisVesselModel> tempMap = new ConcurrentHashMap<>();
            try {
                IbcDatabaseHelper dbHelper = IbcDatabaseHelper.getInstance(this);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                c = db.query("aisvessel", null, null, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int mmsiIdx = c.getColumnIndexOrThrow("mmsi");
                    int callIdx = c.getColumnIndexOrThrow("callsign");
                    int nameIdx = c.getColumnIndexOrThrow("name");
                    int typeIdx = c.getColumnIndexOrThrow("ship_type");
                    int bowIdx = c.getColumnIndexOrThrow("bow");
                    int portIdx = c.getColumnIndexOrThrow("port");
                    int stbIdx = c.getColumnIndexOrThrow("starboard");
                    int sternIdx = c.getColumnIndexOrThrow("stern");
                    int draughtIdx = c.getColumnIndexOrThrow("draught");
                    do {
                        AisVesselModel vessel = new AisVesselModel();
                        // Fields the table does not store get -1, or 0.0 and N/D, the same
                        // placeholders that onAisStaticMessage uses.
                        Integer aisVersion = -1; // N/D
                        Integer imoNumber = -1; // N/D
                        Integer fixType = -1; // N/D
                        Integer etaMonth = -1; // N/D
                        Integer etaDay = -1; // N/D
                        Integer etaHour = -1; // N/D
                        Integer etaMinute = -1; // N/D
                        Double draught = 0.0;
                        String destination = "N/D";
                        Integer isDte = -1; // N/D
                        int mmsi = Integer.parseInt(c.getString(mmsiIdx));
                        String call = c.getString(callIdx);
                        String name = c.getString(nameIdx);
                        int type = c.getInt(typeIdx);
                        int bow = c.getInt(bowIdx);
                        int port = c.getInt(portIdx);
                        int stb = c.getInt(stbIdx);
                        int stern = c.getInt(sternIdx);
                        draught = c.getDouble(draughtIdx);
                        vessel.setVesselData(mmsi, aisVersion, imoNumber, call, name, type, bow, port, stb,
                                stern, fixType, etaMonth, etaDay, etaHour, etaMinute, draught,
                                destination, isDte);
                        tempMap.put(vessel.mmsi, vessel);
                    } while (c.moveToNext());
                }
                // Skipped when the table has no rows.
                if (!tempMap.isEmpty()) {
                    aisMap.putAll(tempMap);
                }
            } catch (Exception e) {
                Log.e("AISMAP INIT", "Error al inicializar AisMap desde DB: " + e.getMessage());
            } finally {
                if (c != null) c.close();
            }
        });
    }

    /**
     * Clears targets and pushes an empty list and null raw data so the UI drops them at once.
     */
    public void resetAisMap() {
        aisMap.clear();
        dataViewModel.setAisData(new ArrayList<>());
        dataViewModel.setAisRawData(null);
    }

    /**
     * Each tick moves to the network executor and posts the filtered target list to the main
     * thread. It refreshes CPA for checked vessels from own position, course and speed, and while
     * routing it queues the meeting and overtake points. The next tick is scheduled in finally, so
     * an exception does not end the loop; only clearing mScanningAis does.
     */
    private final Runnable aisRunnable = new Runnable() {
        @Override
        public void run() {
            AppExecutors.getInstance().getNetworkIO().execute(() -> {
                try {
                    // Actualizar UI (siempre debe hacerse en main thread)
                    AppExecutors.getInstance().getMainThread().execute(() ->
                            dataViewModel.setAisData(aisMapToList())
                    );
                    // CPAs / TCPAs (CPU bound, background OK)
                    for (AisVesselModel vessel : aisMap.values()) {
                        if (vessel.isChecked()) {
                            vessel.updateCPA(
                                    LocationService.this.getLatitude(),
                                    LocationService.this.getLongitude(),
                                    getBearing(),
                                    getSpeed()
                            );
                        }
                    }
                    // Meet / Overtake
                    if (isRouting()) {
                        calculateMeetingPointsAsync();
                    }
                } catch (Exception e) {
                    Log.e(LocationService.class.getName(), "Error en aisRunnable", e);
                } finally {
                    // Reprogramar siguiente ejecución
                    if (mScanningAis) {
                        new Handler(Looper.getMainLooper())
                                .postDelayed(aisRunnable, AIS_BROADCAST_INTERVAL);
                    }
                }
            });
        }
    };

    /**
     * Order matters: tracking, then routing, which sets the goal and ETE fields, then ROT, then
     * the location model, and last the boxes that print those fields. Everything runs on the
     * network executor. Any exception is logged, so one bad update does not block later ones.
     */
    private void handleLocationUpdate() {
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            try {
                this.handleTrackingUpdate();
                this.handleRoutingUpdate();
                this.handleRotData();

                this.updateLocationData();

                if (dataViewModel != null){

                    // Box lists are read fresh on every update, so a preference change applies at
                    // the next position.
                    String boxes = preferences.getString("informacion_set",
                            defaultBoxes);

                    String fullBoxes = preferences.getString("informacion_full_set",
                            defaultFullBoxes);

                    boolean bearingPadding = preferences.getBoolean("bearings_padding", false);
                    // Precision 0 rounds bearings to whole degrees before formatting; any other
                    // value keeps the decimals.
                    int bearingPrecision = preferences.getInt("bearings_precision", 0);
                    this.updateViewModelData(boxes, bearingPadding, bearingPrecision);
                    this.updateViewModelFullData(fullBoxes, bearingPadding, bearingPrecision);

                }

            } catch (Exception e){
                Log.e(LocationService.class.getName(),
                        "Error procesando actualización de ubicación",
                        e);
            }
        });
    }

    /**
     * Builds one single-entry map per key, in JSON order, so the grid shows boxes in the stored
     * order. Unknown keys get an empty value. A parse or formatting exception ends the loop, and
     * the entries built so far are still published.
     */
    private void updateViewModelData(String boxes, boolean bearingPadding, int bearingPrecision){

        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        // Padding gives three integer digits: 5.3 prints as 005.3 with padding and 5.3 without.
        // The cases below then replace the decimal point with a comma.
        DecimalFormat df = new DecimalFormat(bearingPadding ? "000.0" : "##0.0");

        try {
            JSONArray jsonArr = new JSONArray(boxes);
            for (int i = 0; i < jsonArr.length(); i++) {
                String value = "";
                switch (jsonArr.getString(i)) {
                    case "position":
                        // Degrees and minutes followed by the first letter of each hemisphere.
                        // substring(0, 1) needs a non-empty hemisphere; an empty one throws, and
                        // the list ends at this box.
                        value = LatLonFormat.toGM(this.getLatitude()) + this.getLatH()
                                .substring(0, 1) + " " +
                                LatLonFormat.toGM(this.getLongitude()) + this.getLonH()
                                        .substring(0, 1);
                        break;
                    case "time":
                        value = new SimpleDateFormat("HH:mm").format(this.getDateTime());
                        break;
                    case "speed":
                        // Knots to one decimal, rounding half up: 9.72 gives 9.7 and 9.75 gives
                        // 9.8.
                        value = Double.toString(
                                new BigDecimal(this.getSpeed()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()
                        );
                        break;
                    case "course":
                        // With precision 0, 123.6 rounds to 124 and prints as 124,0; otherwise it
                        // prints as 123,6.
                        float cogVal = bearingPrecision == 0 ? Math.round(this.getBearing()) : this.getBearing();
                        value = df.format(cogVal).replace(".", ",");
                        break;
                    case "heading":
                        // Printed as an integer, so a missing heading shows as 511. Padding
                        // left-fills to three digits, so 45 becomes 045.
                        String headStr = Integer.toString(Math.round(this.getHeading()));
                        value = bearingPadding ? StringUtils.leftPad(headStr, 3, "0") : headStr;
                        break;
                    case "rot":
                        value = Double.toString(this.getRot());
                        break;
                    case "rotp":
                        value = Double.toString(this.getRotP());
                        break;
                    case "wptnext":
                        value = this.getGoalWpt();
                        break;
                    case "dist":
                        // Metres to nautical miles at one decimal, so 3704 m gives 2.0; empty
                        // while no goal distance is set.
                        value = this.getGoalDistance() != LocationService.DISTANCE_NOT_AVAILABLE ?
                                Double.toString(new BigDecimal(this.getGoalDistance() / 1852).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()) : "";
                        break;
                    case "bearing":
                        if (this.getGoalBearing() != LocationService.BEARING_NOT_AVAILABLE) {
                            double brgVal = bearingPrecision == 0 ? Math.round(this.getGoalBearing()) : this.getGoalBearing();
                            value = df.format(brgVal).replace(".", ",");
                        } else value = "";
                        break;
                    case "nextcourse":
                        // Checks both sentinels because route bearings can carry -1 as well as
                        // 511.
                        if ((this.getGoalBearingNext() != LocationService.BEARING_NOT_AVAILABLE) &&
                                (this.getGoalBearingNext() != LocationService.DISTANCE_NOT_AVAILABLE)) {
                            double nextBrgVal = bearingPrecision == 0 ? Math.round(this.getGoalBearingNext()) : this.getGoalBearingNext();
                            value = df.format(nextBrgVal).replace(".", ",");
                        } else value = "";
                        break;
                    case "xtk":
                        // Shown only while following a route; navigating to a single point leaves
                        // it empty. The value is rounded to a whole number.
                        value = (this.getGoalXtk() != LocationService.XTK_NOT_AVAILABLE
                                && this.getRoutingType().equals(Routing.TYPE_ROUTE)) ? Integer.toString((int) Math.round(this.getGoalXtk())) : "";
                        break;
                    case "destete":
                        // ETE in hours is split into hh:mm:ss by truncation: 2.5 h gives 2 h and
                        // 0.5 × 60 = 30 min with 0 s, printed as 02:30:00. An ETE of exactly 0
                        // leaves the box empty.
                        if (this.getTotalEte() != 0) {
                            long hours = (long) this.getTotalEte();
                            double dhours = this.getTotalEte() - hours;
                            double dminutes = dhours * 60;
                            long minutes = (long) dminutes;
                            double dsegs = dminutes - minutes;
                            dsegs = dsegs * 60;
                            long segs = (long) dsegs;
                            value = String.format("%02d", (int) hours) + ":"
                                    + String.format("%02d", (int) minutes) + ":"
                                    + String.format("%02d", (int) segs);
                        }
                        break;
                    case "totaleta":
                        // Arrival clock time as HH:mm, empty when there is no ETA.
                        value = this.getTotalEta() != null ? new SimpleDateFormat("HH:mm").format(this.getTotalEta()) : "";
                        break;
                    case "nextete":
                        if (this.getNextEte() != 0) {
                            long hours = (long) this.getNextEte();
                            double dhours = this.getNextEte() - hours;
                            double dminutes = dhours * 60;
                            long minutes = (long) dminutes;
                            double dsegs = dminutes - minutes;
                            dsegs = dsegs * 60;
                            long segs = (long) dsegs;
                            value = String.format("%02d", (int) hours) + ":"
                                    + String.format("%02d", (int) minutes) + ":"
                                    + String.format("%02d", (int) segs);
                        }
                        break;
                    case "nexteta":
                        value = this.getNextEta() != null ? new SimpleDateFormat("HH:mm").format(this.getNextEta()) : "";
                        break;
                    case "favete":
                        if (this.getFavEte() != 0) {
                            long hours = (long) this.getFavEte();
                            double dhours = this.getFavEte() - hours;
                            double dminutes = dhours * 60;
                            long minutes = (long) dminutes;
                            double dsegs = dminutes - minutes;
                            dsegs = dsegs * 60;
                            long segs = (long) dsegs;
                            value = String.format("%02d", (int) hours) + ":"
                                    + String.format("%02d", (int) minutes) + ":"
                                    + String.format("%02d", (int) segs);
                        }
                        break;
                    case "faveta":
                        value = this.getFavEta() != null ? new SimpleDateFormat("HH:mm").format(this.getFavEta()) : "";
                        break;
                }
                // Each key gets its own map even when its value is empty, which keeps box
                // positions stable.
                HashMap<String, String> boxHash = new HashMap<String, String>();
                boxHash.put(jsonArr.getString(i), value);
                data.add(boxHash);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Published even after an exception, holding the boxes built so far.
        dataViewModel.setGridData(data);

    }

    /**
     * Uses the same formatting as updateViewModelData for the full information list; only the
     * source preference and the target setter differ. A change to one formatter has to be repeated
     * in the other for both views to agree.
     */
    private void updateViewModelFullData(String boxes, boolean bearingPadding, int bearingPrecision){

        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        DecimalFormat df = new DecimalFormat(bearingPadding ? "000.0" : "##0.0");

        try {
            JSONArray jsonArr = new JSONArray(boxes);
            for (int i = 0; i < jsonArr.length(); i++) {
                String value = "";
                switch (jsonArr.getString(i)) {
                    case "position":
                        value = LatLonFormat.toGM(this.getLatitude()) + this.getLatH()
                                .substring(0, 1) + " " +
                                LatLonFormat.toGM(this.getLongitude()) + this.getLonH()
                                        .substring(0, 1);
                        break;
                    case "time":
                        value = new SimpleDateFormat("HH:mm").format(this.getDateTime());
                        break;
                    case "speed":
                        value = Double.toString(
                                new BigDecimal(this.getSpeed()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()
                        );
                        break;
                    case "course":
                        float cogVal = bearingPrecision == 0 ? Math.round(this.getBearing()) : this.getBearing();
                        value = df.format(cogVal).replace(".", ",");
                        break;
                    case "heading":
                        String headStr = Integer.toString(Math.round(this.getHeading()));
                        value = bearingPadding ? StringUtils.leftPad(headStr, 3, "0") : headStr;
                        break;
                    case "rot":
                        value = Double.toString(this.getRot());
                        break;
                    case "rotp":
                        value = Double.toString(this.getRotP());
                        break;
                    case "wptnext":
                        value = this.getGoalWpt();
                        break;
                    case "dist":
                        value = this.getGoalDistance() != LocationService.DISTANCE_NOT_AVAILABLE ?
                                Double.toString(new BigDecimal(this.getGoalDistance() / 1852).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()) : "";
                        break;
                    case "bearing":
                        if (this.getGoalBearing() != LocationService.BEARING_NOT_AVAILABLE) {
                            double brgVal = bearingPrecision == 0 ? Math.round(this.getGoalBearing()) : this.getGoalBearing();
                            value = df.format(brgVal).replace(".", ",");
                        } else value = "";
                        break;
                    case "nextcourse":
                        if ((this.getGoalBearingNext() != LocationService.BEARING_NOT_AVAILABLE) &&
                                (this.getGoalBearingNext() != LocationService.DISTANCE_NOT_AVAILABLE)) {
                            double nextBrgVal = bearingPrecision == 0 ? Math.round(this.getGoalBearingNext()) : this.getGoalBearingNext();
                            value = df.format(nextBrgVal).replace(".", ",");
                        } else value = "";
                        break;
                    case "xtk":
                        value = (this.getGoalXtk() != LocationService.XTK_NOT_AVAILABLE
                                && this.getRoutingType().equals(Routing.TYPE_ROUTE)) ? Integer.toString((int) Math.round(this.getGoalXtk())) : "";
                        break;
                    case "destete":
                        if (this.getTotalEte() != 0) {
                            long hours = (long) this.getTotalEte();
                            double dhours = this.getTotalEte() - hours;
                            double dminutes = dhours * 60;
                            long minutes = (long) dminutes;
                            double dsegs = dminutes - minutes;
                            dsegs = dsegs * 60;
                            long segs = (long) dsegs;
                            value = String.format("%02d", (int) hours) + ":"
                                    + String.format("%02d", (int) minutes) + ":"
                                    + String.format("%02d", (int) segs);
                        }
                        break;
                    case "totaleta":
                        value = this.getTotalEta() != null ? new SimpleDateFormat("HH:mm").format(this.getTotalEta()) : "";
                        break;
                    case "nextete":
                        if (this.getNextEte() != 0) {
                            long hours = (long) this.getNextEte();
                            double dhours = this.getNextEte() - hours;
                            double dminutes = dhours * 60;
                            long minutes = (long) dminutes;
                            double dsegs = dminutes - minutes;
                            dsegs = dsegs * 60;
                            long segs = (long) dsegs;
                            value = String.format("%02d", (int) hours) + ":"
                                    + String.format("%02d", (int) minutes) + ":"
                                    + String.format("%02d", (int) segs);
                        }
                        break;
                    case "nexteta":
                        value = this.getNextEta() != null ? new SimpleDateFormat("HH:mm").format(this.getNextEta()) : "";
                        break;
                    case "favete":
                        if (this.getFavEte() != 0) {
                            long hours = (long) this.getFavEte();
                            double dhours = this.getFavEte() - hours;
                            double dminutes = dhours * 60;
                            long minutes = (long) dminutes;
                            double dsegs = dminutes - minutes;
                            dsegs = dsegs * 60;
                            long segs = (long) dsegs;
                            value = String.format("%02d", (int) hours) + ":"
                                    + String.format("%02d", (int) minutes) + ":"
                                    + String.format("%02d", (int) segs);
                        }
                        break;
                    case "faveta":
                        value = this.getFavEta() != null ? new SimpleDateFormat("HH:mm").format(this.getFavEta()) : "";
                        break;
                }
                HashMap<String, String> boxHash = new HashMap<String, String>();
                boxHash.put(jsonArr.getString(i), value);
                data.add(boxHash);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Published as the full information list.
        dataViewModel.setInfoData(data);

    }

    /**
     * Snapshots the current fields into a LocationModel and publishes it; avgbng receives the
     * current course, not an average. Resetting prevTime here is what tells connRunnable that data
     * is still arriving.
     */
    private void updateLocationData() {
        LocationModel locationModel = new LocationModel();
        locationModel.setLatitude(this.getLatitude());
        locationModel.setLatH(this.getLatH());
        locationModel.setLongitude(this.getLongitude());
        locationModel.setLonH(this.getLonH());
        locationModel.setBearing(this.getBearing());
        locationModel.setHeading(this.getHeading());
        locationModel.setAccuracy(this.getAccuracy());
        locationModel.setSpeed(this.getSpeed());
        locationModel.setRot(this.getRot());
        locationModel.setEstCogRot(this.estCogRot);
        locationModel.setEstHdgRot(this.estHdgRot);
        locationModel.setAvgbng(this.getBearing());
        locationModel.setMmsi(this.getMmsi());
        locationModel.setDateTime(this.getDateTime());
        locationModel.setDimensions(this.getDimensions());
        dataViewModel.setLocationData(locationModel);

        prevTime = new Date();
    }

    /**
     * On the main thread, posts the recording notification and moves the service to the
     * foreground. From API level Q the location service type is passed as well.
     */
    private void startForegroundRec() {
        AppExecutors.getInstance().getMainThread().execute(() -> {
            Notification notification = this.updateNotification(
                    this.getResources().getString(R.string.app_name) + " - "
                            + this.getResources().getString(R.string.label_recording),
                    this.getResources().getString(R.string.service_notif_track_record)
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                this.startForeground(NOTIFICATION_ID, notification);
            }
        });
    }

    /**
     * Leaves the foreground and removes the recording notification.
     */
    private void stopForegroundRec() {
        AppExecutors.getInstance().getMainThread().execute(() -> stopForeground(STOP_FOREGROUND_REMOVE));
    }

    // Tracking

    public void startTracking() {
        // On the disk executor, inserts a track row named from the part of the stored email before
        // @ plus the time as yyyyMMdd_HHmmss. Without a stored email, the owner placeholder
        // supplies that part. The new id is the last path segment of the inserted URI. A first
        // point with zero span is stored, then the service goes to the foreground.
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            ContentValues values = new ContentValues();
            String selfEmail = validationPrefs.getString("email", "noowner@owner.example");
            // The email must contain @. Otherwise indexOf returns -1, substring throws and the
            // start is aborted.
            String defaultName = selfEmail.substring(0, selfEmail.indexOf("@"))
                    + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            values.put("name", defaultName);
            values.put("stamp_ini",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.getDateTime()));
            values.put("showing", 0);
            values.put("owner", selfEmail);
            values.put("scope", 0);
            values.put("sync", 0);
            Uri uri = getContentResolver().insert(IbcProvider.TRACK_URI, values);
            // From here on isTracking is true, so handleTrackingUpdate starts considering new
            // points.
            trackingId = Integer.parseInt(uri.getLastPathSegment());
            // View-model updates are posted to the network executor, apart from the disk work that
            // continues below.
            AppExecutors.getInstance().getNetworkIO().execute(() -> {
                dataViewModel.setTrackingId(trackingId);
                dataViewModel.setTrackedUpdate(
                        new TrackedModel(
                                trackingId,
                                this.getMmsi(),
                                this.getLatitude(),
                                this.getLongitude(),
                                this.getSpeed(),
                                Double.valueOf(this.getBearing()),
                                true
                        )
                );
            });
            // Stores the starting point at the current position with zero span.
            this.saveTrackPoint(this.getTrackId(), 0D);
            this.startForegroundRec();
        });
    }

    /**
     * Publishes a final tracked update, stores a closing point, then clears the id. saveTrackPoint
     * receives the id as an argument before it is cleared, so the closing point still belongs to
     * the track.
     */
    public void stopTracking() {
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            dataViewModel.setTrackedUpdate(
                    new TrackedModel(
                            trackingId,
                            this.getMmsi(),
                            this.getLatitude(),
                            this.getLongitude(),
                            this.getSpeed(),
                            Double.valueOf(this.getBearing()),
                            true
                    )
            );
            dataViewModel.setTrackingId(DataViewModel.NOT_TRACKING);
        });
        this.saveTrackPoint(this.getTrackId(), 0D);
        trackingId = null;
        this.stopForegroundRec();
    }

    // Tracking vessel

    public void startTracking(AisVesselModel aisVessel) {
        // Starts recording an AIS target. The track is named from the vessel name, or from its
        // MMSI when the name is empty, plus the time. The new id is stored on the vessel, which
        // makes handleAisUpdate record its later positions, and its current position is saved as
        // the first point.
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            ContentValues values = new ContentValues();
            String deafultName = (aisVessel.vessel_name != null && !aisVessel.vessel_name.equals("")
                    ? aisVessel.vessel_name : aisVessel.mmsi.toString()) + "_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            values.put("name", deafultName);
            values.put("stamp_ini",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.getDateTime()));
            values.put("showing", 0);
            values.put("owner", "noowner@owner.example");
            values.put("scope", 0);
            values.put("sync", 0);
            Uri uri = getContentResolver().insert(IbcProvider.TRACK_URI, values);
            Integer trkId = Integer.parseInt(uri.getLastPathSegment());
            AppExecutors.getInstance().getNetworkIO().execute(() -> {
                aisVessel.setTrackedId(trkId);
                dataViewModel.setTrackedUpdate(new TrackedModel(
                        trkId,
                        aisVessel.mmsi,
                        aisVessel.latitude,
                        aisVessel.longitude,
                        aisVessel.speed,
                        aisVessel.course
                ));
            });
            // The first point has zero span and the own position time as its stamp.
            this.saveAisTrackPoint(trkId, aisVessel.latitude, aisVessel.longitude, aisVessel.speed, 0.0);
        });
    }

    /**
     * Only sets the vessel's tracked id to 0, on the network executor; no closing point is written
     * and the track row stays.
     */
    public void stopTracking(AisVesselModel aisVessel) {
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            aisVessel.setTrackedId(0);
        });
    }

    /**
     * True while an own track is being recorded.
     */
    public boolean isTracking() {
        return trackingId != null;
    }

    public Integer getTrackId() {
        synchronized (lock) {
            return trackingId;
        }
    }

    /**
     * Runs for own tracks only while speed is above zero. It reads the track's last point and
     * stores a new one only when the rounded course differs from that point's course and both
     * trackingSeconds and trackingMeters have passed. Example with defaults: 12 s and 60 m since
     * the last point, with the course going from 090 to 095, stores a point; 8 s and 60 m does
     * not.
     */
    private void handleTrackingUpdate() {
        if (isTracking() && this.getSpeed() > 0) {
            AppExecutors.getInstance().getDiskIO().execute( () -> {
                // Obtener ultimo trackpoint grabado para el trackId
                Cursor c = getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude", "speed", "course"},
                        "track_id = ?", new String[]{this.getTrackId().toString()}, "_id DESC LIMIT 1");
                if (c != null) {
                    if (c.moveToFirst()) {
                        // Courses are compared as whole degrees, so 90.4 and 89.6 both round to 90
                        // and count as the same course.
                        Integer lastBng = Math.round(c.getFloat(c.getColumnIndexOrThrow("course")));
                        double lastLat = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                        double lastLon = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                        String initTime = c.getString(c.getColumnIndexOrThrow("stamp"));
                        int intCnf = defPreferencesFacade.getInt(TRACKING_SECONDS_PREF, 10);
                        int mtsCnf = defPreferencesFacade.getInt(TRACKING_METERS_PREF, 40);
                        Integer currCog = Math.round(this.getBearing());
                        AppExecutors.getInstance().getNetworkIO().execute(() -> {
                            double distamce = 0;
                            boolean sameCourse = false;
                            boolean canInsert = true;
                            try {
                                if (!currCog.equals(lastBng)) {
                                    // Stamps use the format that saveTrackPoint writes, so they
                                    // parse back here.
                                    Date int1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(initTime);
                                    long diff = this.getDateTime().getTime() - int1.getTime();
                                    long secDiff = TimeUnit.MILLISECONDS.toSeconds(diff);
                                    if ((int) secDiff < intCnf) {
                                        canInsert = false;
                                    }
                                    // Distance in metres from the last stored point, also saved as
                                    // the new point's span.
                                    distamce = MapUtils.distanceBetween(lastLat, lastLon, this.getLatitude(), this.getLongitude());
                                    if ((int) distamce < mtsCnf) {
                                        canInsert = false;
                                    }
                                } else {
                                    sameCourse = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cargar coordenadas validas del tracked
                            if (LatLngValidator.validate(this.getLatitude(), this.getLongitude())) {
                                // Published whenever a last point exists and the position is
                                // valid, even if no point is stored, so the UI follows every
                                // update.
                                this.dataViewModel.setTrackedUpdate(
                                        new TrackedModel(
                                                trackingId,
                                                this.getMmsi(),
                                                this.getLatitude(),
                                                this.getLongitude(),
                                                this.getSpeed(),
                                                Double.valueOf(this.getBearing()),
                                                true
                                        )
                                );
                            }

                            // Insertar el trackpoint en el track correspondiente
                            if (!sameCourse && canInsert) {
                                // A point is stored only when the course changed and the time and
                                // distance thresholds were met.
                                this.saveTrackPoint(this.getTrackId(), distamce);
                            }

                        });
                        c.close();
                    }
                }
            });
        }
    }

    /**
     * Stores the current own position as a point of track trkId, with distamce as span_length in
     * metres. Validity is checked at the call, but the values are read when the disk task runs.
     */
    private void saveTrackPoint(Integer trkId, double distamce) {
        if (LatLngValidator.validate(this.getLatitude(), this.getLongitude())) {
            // Se obtiene informacion completa para guardar el trackpoint
            AppExecutors.getInstance().getDiskIO().execute(() -> {
                ContentValues values = new ContentValues();
                values.put("stamp",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.getDateTime()));
                values.put("latitude", this.getLatitude());
                values.put("longitude", this.getLongitude());
                values.put("course", this.getBearing());
                values.put("speed", this.getSpeed());
                values.put("span_length", distamce);
                values.put("track_id", trkId);
                getContentResolver().insert(IbcProvider.TRACKPOINT_URI, values);
            });
        }
    }

    // Tracking vessel

    private void handleAisUpdate(Integer mmsi, Double latitude, Double longitude, Double speed, Double bearing) {
        // Called for each !AIVDM position. For the tracked vessel with this MMSI, it loads that
        // track's last point and applies the own-tracking thresholds in seconds and metres,
        // without the course test. Elapsed time is measured against the own position time, not the
        // AIS report time. Without a previous point nothing clears the flag, so the insert happens
        // with span 0.
        AtomicBoolean canInsert = new AtomicBoolean(true);
        AppExecutors.getInstance().getNetworkIO().execute(() -> {
            for (AisVesselModel vessel : this.getAisMap().values()) {
                if (vessel.isTracked() && mmsi.equals(vessel.mmsi)) {
                    Integer trackedId = vessel.getTrackedId();
                    // Se obtiene informacion completa para guardar el trackpoint
                    AppExecutors.getInstance().getDiskIO().execute(() -> {
                        // Obtener ultimo trackpoint grabado para el trackId
                        double distamce = 0;
                        Cursor c =
                                getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude"},
                                        "track_id = ?", new String[]{trackedId.toString()}, "_id DESC LIMIT 1");
                        if (c != null) {
                            if (c.moveToFirst()) {
                                Integer trackedPointId = c.getInt(c.getColumnIndexOrThrow("_id"));
                                double lastLat = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                                double lastLon = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                                String initTime = c.getString(c.getColumnIndexOrThrow("stamp"));
                                int intCnf = defPreferencesFacade.getInt(TRACKING_SECONDS_PREF, 10);
                                int mtsCnf = defPreferencesFacade.getInt(TRACKING_METERS_PREF, 40);

                                // Evaluar si corresponde insertar el trackpoint
                                try {
                                    Date int1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(initTime);
                                    long diff = getDateTime().getTime() - int1.getTime();
                                    long secDiff = TimeUnit.MILLISECONDS.toSeconds(diff);
                                    if ((int) secDiff < intCnf) {
                                        canInsert.set(false);
                                    }
                                    distamce = MapUtils.distanceBetween(lastLat, lastLon, latitude, longitude);
                                    if ((int) distamce < mtsCnf) {
                                        canInsert.set(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                c.close();
                            }
                        }

                        // The target's live position is published whether or not a point is
                        // stored.
                        this.dataViewModel.setTrackedUpdate(
                                new TrackedModel(
                                        trackedId,
                                        vessel.mmsi,
                                        latitude,
                                        longitude,
                                        speed,
                                        bearing
                                )
                        );
                        if (canInsert.get()) {
                            this.saveAisTrackPoint(trackedId, latitude, longitude, speed, distamce);
                        }
                    });
                }
            }
        });
    }

    /**
     * Target track points store position, speed and span but no course; the stamp is the own
     * position time.
     */
    private void saveAisTrackPoint(Integer trackId, Double lat, Double lon, Double spd, Double distance) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            ContentValues values = new ContentValues();
            values.put("stamp",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.getDateTime()));
            values.put("latitude", lat);
            values.put("longitude", lon);
            values.put("speed", spd);
            values.put("span_length", distance);
            values.put("track_id", trackId);
            getContentResolver().insert(IbcProvider.TRACKPOINT_URI, values);
        });
    }

    /**
     * Seeds the fields from the provider's cached position so the UI has one before the first
     * update. A null result, when nothing is cached, changes nothing.
     */
    private void getLastLocation() {
        locationProviderClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        Location loc = task.getResult();
                        if (loc == null) return;
                        location = loc;
                        setLatitude(loc.getLatitude());
                        setLongitude(loc.getLongitude());
                        setBearing(loc.getBearing());
                        setAccuracy(loc.getAccuracy());
                        setSpeed(Double.parseDouble(Float.toString((loc.getSpeed()*3600)/1852)));
                        setDateTime(new Date());
                        setHeading(HEADING_NO_DISPONIBLE);
                        setRot(ROT_NO_DISPONIBLE);
                        if ( getLatitude() != LATITUDE_NOT_AVAILABLE )
                            setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
                        else setLatH("");
                        if ( getLongitude() != LONGITUDE_NOT_AVAILABLE )
                            setLonH(getLongitude() < 0 ? "WEST" : "EAST");
                        else setLonH("");
                        setDimensions(new double[] {});
                        handleLocationUpdate();
                    }
                });
    }

    private float calculateBearing(double provLatitude, double provLongitude, float provBearing) {
        for (int i = cogFloor.length - 1; i > 0; i--) {
            cogFloor[i] = cogFloor[i - 1];
        }
        cogFloor[0] = (int) Math.floor(provBearing);
        int bearingMode = MapUtils.mode(cogFloor);
        if (Math.abs(MapUtils.invertCourse(bearingMode) - MapUtils.invertCourse(provBearing)) < 2) {
            for (int i = cogData.length - 1; i > 0; i--) {
                cogData[i] = cogData[i - 1];
            }
            cogData[0] = provBearing;
        }
        int cuenta = 0;
        float brgTotal = 0;
        for (int i = 0; i < cogData.length; i++) {
            if ((int)cogData[i] != HEADING_NO_DISPONIBLE) {
                ++cuenta;
                brgTotal = brgTotal + cogData[i];
            }
        }
        float brgAvg = -1f;
        if (cuenta > 0) {
            brgAvg = brgTotal / cuenta;
        }
        if (brgAvg == -1) {
            brgAvg = provBearing;
        }

        return brgAvg;
    }

    // Location update events
    @Override
    public void onNmeaLocationChange(NmeaLocationEvent event) {
        // Handles positions from the NMEA parser. One with latitude, longitude and speed all zero
        // is rejected through the exception caught below, and the fields stay as they were.
        // Heading is marked unavailable, accuracy is set to 0 and rotp is taken from the parser.
        NMEA.GPSPosition gpsPosition = (NMEA.GPSPosition) event.getSource();
        try {
            if (gpsPosition.lat == 0.0f && gpsPosition.lon == 0.0f && gpsPosition.velocity == 0.0f) {
                throw new Exception("Invalid Position");
            }
            if (latitude != LATITUDE_NOT_AVAILABLE && longitude != LONGITUDE_NOT_AVAILABLE &&
                    (latitude != Double.parseDouble(Float.toString(gpsPosition.lat)) || longitude != Double.parseDouble(Float.toString(gpsPosition.lon)))) {
                double distanceTravelled = MapUtils.distanceBetween(latitude, longitude, Double.parseDouble(Float.toString(gpsPosition.lat)), Double.parseDouble(Float.toString(gpsPosition.lon)));
                float bearingTo = MapUtils.bearingBetween(latitude, longitude, Double.parseDouble(Float.toString(gpsPosition.lat)), Double.parseDouble(Float.toString(gpsPosition.lon)));
            }
            // Float.toString then parseDouble keeps the float's short decimal: 40.1f stays 40.1
            // instead of widening to 40.099998474121094.
            setLatitude(Double.parseDouble(Float.toString(gpsPosition.lat)));
            setLongitude(Double.parseDouble(Float.toString(gpsPosition.lon)));
            setBearing(gpsPosition.dir);
            setAccuracy(0.0f);
            setSpeed(Double.parseDouble(Float.toString(gpsPosition.velocity)));
            setHeading(LocationService.HEADING_NO_DISPONIBLE);
            setRotP(gpsPosition.rot);
            // The parser's time is hhmmss as a float. The digits before the point are padded to
            // six, so 93015.0 becomes 093015, then joined with today's date and parsed as a time
            // of day.
            int prevSecs = Integer.parseInt(Float.toString(gpsPosition.time).substring(0, Float.toString(gpsPosition.time).indexOf('.')));
            String segs = String.format("%06d", prevSecs);
            Date utc = new SimpleDateFormat("dd/MM/yyyy HHmmss").parse(new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " " + segs);
            Calendar cal = Calendar.getInstance();
            cal.set(utc.getYear() + 1900, utc.getMonth(), utc.getDate(), utc.getHours(), utc.getMinutes(), utc.getSeconds());
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            setDateTime(cal.getTime());
            if (getLatitude() != LATITUDE_NOT_AVAILABLE) {
                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
            } else {
                setLatH("");
            }
            if (getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
            } else {
                setLonH("");
            }
            setDimensions(new double[0]);
            handleLocationUpdate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Location update events
    @Override
    public void onNmeaSentence(Sentence sentence) {

        // Handles raw NMEA sentences. GLL, GGA and RMC set position and time, RMC and VTG set
        // course, only RMC sets speed, and ROT sets rotp. Every sentence, even one carrying none
        // of these, still resets accuracy and heading and republishes. A 0,0 position is rejected
        // through the exception, which also skips the publish.
        String type = sentence.getSentenceId();

        try {
            if ("GLL".equals(type) || "GGA".equals(type) || "RMC".equals(type)) {
                Position gpsPosition = ((PositionSentence) sentence).getPosition();
                if (gpsPosition.getLatitude() == 0.0 && gpsPosition.getLongitude() == 0.0) {
                    throw new Exception("Invalid Position");
                }

                if (latitude != LATITUDE_NOT_AVAILABLE && longitude != LONGITUDE_NOT_AVAILABLE &&
                        (latitude != gpsPosition.getLatitude() || longitude != gpsPosition.getLongitude())) {
                    double distanceTravelled = MapUtils.distanceBetween(latitude, longitude, gpsPosition.getLatitude(), gpsPosition.getLongitude());
                    float bearingTo = MapUtils.bearingBetween(latitude, longitude, gpsPosition.getLatitude(), gpsPosition.getLongitude());
                }

                setLatitude(gpsPosition.getLatitude());
                setLongitude(gpsPosition.getLongitude());
                setDateTime(new Date());
            }

            if ("RMC".equals(type) || "VTG".equals(type)) {
                if ("RMC".equals(type)) {
                    RMCSentence rmcSentence = (RMCSentence) sentence;
                    // Course in degrees, passed through Double.toString to become a float.
                    setBearing(Float.parseFloat(Double.toString(rmcSentence.getCourse())));
                } else if ("VTG".equals(type)) {
                    VTGSentence vtgSentence = (VTGSentence) sentence;
                    setBearing(Float.parseFloat(Double.toString(vtgSentence.getTrueCourse())));
                }
            }

            setAccuracy(0.0f);
            if ("RMC".equals(type)) {
                RMCSentence rmcSentence = (RMCSentence) sentence;
                // RMC speed is in knots, so it needs no conversion.
                setSpeed(rmcSentence.getSpeed());
            }
            setHeading(LocationService.HEADING_NO_DISPONIBLE);

            if ("ROT".equals(type)) {
                ROTSentence rotSentence = (ROTSentence) sentence;
                // The ROT sentence's rate of turn goes to rotp, not rot.
                setRotP(rotSentence.getRateOfTurn());
            }

            if ( getLatitude() != LATITUDE_NOT_AVAILABLE )
                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
            else setLatH("");
            if ( getLongitude() != LONGITUDE_NOT_AVAILABLE )
                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
            else setLonH("");
            setDimensions(new double[] {});

            handleLocationUpdate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles online AIS positions whose values arrive as strings. Reports at the
     * missing-coordinate sentinels are dropped. Distance and bearing from own ship are computed
     * only when own position is known; otherwise they stay at -1. A string that does not parse
     * aborts this report through the catch below.
     */
    @Override
    public void onPositionReceived(AisPosition ais) {
        if (Double.parseDouble(ais.getLatitude()) == LATITUDE_NOT_AVAILABLE ||
                Double.parseDouble(ais.getLongitude()) == LONGITUDE_NOT_AVAILABLE) {
            return;
        }
        float bearingTo = -1;
        double distanceTo = DISTANCE_NOT_AVAILABLE;
        try {
            if (getLatitude() != LATITUDE_NOT_AVAILABLE && getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                // Distancia
                distanceTo = MapUtils.distanceBetween(getLatitude(), getLongitude(),
                        Double.parseDouble(ais.getLatitude()), Double.parseDouble(ais.getLongitude()));
                // Bearing
                bearingTo = MapUtils.bearingBetween(getLatitude(), getLongitude(),
                        Double.parseDouble(ais.getLatitude()), Double.parseDouble(ais.getLongitude()));
            }
            // Get-then-put under the map's monitor, so two reports for a new MMSI share one model.
            synchronized (aisMap) {
                if (aisMap.get(ais.getMmsi()) == null) {
                    aisMap.put(ais.getMmsi(), new AisVesselModel());
                }
                AisVesselModel vessel = aisMap.get(ais.getMmsi());
                if (vessel != null) {
                    // A missing ROT becomes 0 and a missing manoeuvre indicator -1. Own speed and
                    // course are passed along with the target's data.
                    vessel.setPositionData(ais.getMmsi(), ais.getMessageType().toString(),
                            ais.getNavStatus(), ais.getRot() != null ? Double.parseDouble(ais.getRot()) : 0,
                            Double.parseDouble(ais.getSog()), (double) ais.getAccuracy().intValue(),
                            Double.parseDouble(ais.getLatitude()), Double.parseDouble(ais.getLongitude()),
                            Double.parseDouble(ais.getCog()), Integer.parseInt(ais.getHdg()), ais.getTimestamp(),
                            ais.getManeuverIndicator() != null ? ais.getManeuverIndicator(): -1, "",
                            0, -1, distanceTo, (double) bearingTo, this.getSpeed(), this.getBearing()
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles online static data: creates the target if needed and stores its particulars. When
     * the MMSI is our own, the name and dimensions become the own-ship values used in the location
     * model and the raw log.
     */
    @Override
    public void onStaticReceived(AisStatic ais) {
        try {
            synchronized (aisMap) {
                if (aisMap.get(ais.getMmsi()) == null) {
                    aisMap.put(ais.getMmsi(), new AisVesselModel());
                }
                aisMap.get(ais.getMmsi()).setVesselData(ais.getMmsi(), -1, ais.getImoNum(), ais.getCallsign(),
                        ais.getName(), ais.getShipType(), ais.getToBow(), ais.getToPort(),
                        ais.getToStarboard(), ais.getToStern(), ais.getFixType(),
                        ais.getEtaMonth(), ais.getEtaDay(), ais.getEtaHour(), ais.getEtaMinute(),
                        Double.parseDouble(ais.getDraught()), ais.getDestination(), 0
                );
            }
            // mmsi is -1 until an own report has been seen, so no target matches before then.
            if (mmsi.equals(ais.getMmsi())) {
                setVesselName(ais.getName());
                setDimensions(new double[]{
                        ais.getToBow(),
                        ais.getToPort(),
                        ais.getToStarboard(),
                        ais.getToStern()}
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //AisRaw data rx broadcast
    @Override
    public void onAisRawData(String rawData) {
        // Publishes the raw line at once on the caller's thread, then appends it to the aisraw
        // table on the disk executor with the current local time. Own mmsi and vessel name are
        // added only once known. A failed insert is logged and the line dropped.
        dataViewModel.setAisRawData(rawData);

        AppExecutors.getInstance().getDiskIO().execute(() -> {
            try {
                SQLiteDatabase db = IbcDatabaseHelper
                        .getInstance(getApplicationContext())
                        .getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("message", rawData);
                values.put(
                        "stamp",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                .format(new Date())
                );

                if (getMmsi() != MMSI_NO_DISPONIBLE.intValue())
                    values.put("mmsi", getMmsi());

                if (getVesselName() != VESSELNAME_NOT_AVAILABLE)
                    values.put("vessel_name", getVesselName());

                db.insert("aisraw", null, values);

            } catch (Exception e) {
                Log.e("AISRAW", "Error guardando log AIS: " + e.getMessage());
            }
        });
    }

    /**
     * Dispatches by AIS message type. 1, 2 and 3 (class A) and 18 and 19 (class B) are positions,
     * 5 and 24 static data and 21 aids to navigation; other types are ignored. The prefix is
     * appended to !AI, so VDO gives !AIVDO.
     */
    @Override
    public void onAisMessage(String prefix, AISMessage message) {
        if (message.getMessageType() == 1 ||
                message.getMessageType() == 2 ||
                message.getMessageType() == 3 ||
                message.getMessageType() == 18 ||
                message.getMessageType() == 19) {
            onAisPositionMessage("!AI" + prefix, message);
        } else if (message.getMessageType() == 5 ||
                message.getMessageType() == 24) {
            onAisStaticMessage(message);
        } else if (message.getMessageType() == 21) {
            onAisAidMessage(message);
        }
    }

    /**
     * !AIVDO reports are our own ship and !AIVDM reports other vessels; other types are ignored.
     * Targets farther than 60 NM are not added, and an existing entry is removed once it moves
     * beyond that. While own position is unknown the distance is -1, which passes the limit, so
     * every target is kept.
     */
    public void onAisPositionMessage(String type, AISMessage position) {
        if (type.equals("!AIVDO") || type.equals("!AIVDM")) {
            AISPositionReportB aisPosition = (AISPositionReportB) position;
            if (aisPosition.getLatitudeInDegrees() == LATITUDE_NOT_AVAILABLE ||
                    aisPosition.getLongitudeInDegrees() == LONGITUDE_NOT_AVAILABLE) {
                return;
            }
            float bearingTo = -1;
            double distanceTo = DISTANCE_NOT_AVAILABLE;
            try {
                if (getLatitude() != LATITUDE_NOT_AVAILABLE && getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                    // Distancia
                    distanceTo = MapUtils.distanceBetween(getLatitude(), getLongitude(), aisPosition.getLatitudeInDegrees(), aisPosition.getLongitudeInDegrees());
                    // Bearing
                    bearingTo = MapUtils.bearingBetween(getLatitude(), getLongitude(), aisPosition.getLatitudeInDegrees(), aisPosition.getLongitudeInDegrees());
                }
                synchronized (aisMap) {
                    // Metres to nautical miles: 111120 m is exactly 60 NM and is still kept.
                    double distNMay = distanceTo / 1852;
                    if (distNMay <= 60) {
                        if (aisMap.get(aisPosition.getMMSI()) == null) {
                            aisMap.put(aisPosition.getMMSI(), new AisVesselModel());
                        }

                        Integer manouver = -1;
                        Integer navStatus = -1;
                        // 128.0 is the value this code treats as no rate of turn. Only class A
                        // reports replace it, together with manoeuvre and navigational status.
                        Double rateOfTurn = 128.0;
                        if (position.getMessageType() == 1 ||
                                position.getMessageType() == 2 ||
                                position.getMessageType() == 3) {
                            AISPositionReport aisPositionA = ((AISPositionReport) position);
                            manouver = aisPositionA.getManouverIndicator();
                            navStatus = aisPositionA.getNavigationalStatus();
                            rateOfTurn = aisPositionA.getRateOfTurn();
                        }

                        AisVesselModel vessel = aisMap.get(aisPosition.getMMSI());
                        if (vessel != null) {
                            vessel.setPositionData(aisPosition.getMMSI(), type,
                                    navStatus, rateOfTurn,
                                    aisPosition.getSpeedOverGround(), 0.0,
                                    aisPosition.getLatitudeInDegrees(), aisPosition.getLongitudeInDegrees(),
                                    aisPosition.getCourseOverGround(), aisPosition.getTrueHeading(),
                                    aisPosition.getTimeStamp(), manouver, "",
                                    0, -1, distanceTo,
                                    (double) bearingTo, this.getSpeed(), this.getBearing());
                        }
                    } else if (aisMap.get(aisPosition.getMMSI()) != null) {
                        // The whole entry is dropped, so a target that comes back within range
                        // starts as a new model without static data.
                        aisMap.remove(aisPosition.getMMSI());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Own report: sets all own fields and the own MMSI, then publishes like any other
            // source. ROT stays unavailable unless a class A report carries a value other than
            // 128.
            if (type.equals("!AIVDO")) {
                if (latitude != LATITUDE_NOT_AVAILABLE && longitude != LONGITUDE_NOT_AVAILABLE && (latitude != aisPosition.getLatitudeInDegrees() ||
                        longitude != aisPosition.getLongitudeInDegrees())) {
                    double distanceTravelled = MapUtils.distanceBetween(latitude, longitude, aisPosition.getLatitudeInDegrees(), aisPosition.getLongitudeInDegrees());
                    float bearingTo2 = MapUtils.bearingBetween(latitude, longitude, aisPosition.getLatitudeInDegrees(), aisPosition.getLongitudeInDegrees());
                }
                setLatitude(aisPosition.getLatitudeInDegrees());
                setLongitude(aisPosition.getLongitudeInDegrees());
                setBearing((float) aisPosition.getCourseOverGround());
                setHeading(aisPosition.getTrueHeading());
                setAccuracy(0.0f);
                setSpeed(aisPosition.getSpeedOverGround());
                setRot(ROT_NO_DISPONIBLE);
                if (position.getMessageType() == 1 ||
                        position.getMessageType() == 2 ||
                        position.getMessageType() == 3) {
                    Double encRot = ((AISPositionReport) position).getRateOfTurn();
                    if (!encRot.equals(128.0)) {
                        setRot(((AISPositionReport) position).getRateOfTurn());
                    }
                }
                setMmsi(aisPosition.getMMSI());
                // In simulation the position time comes from the replayed file, so ETAs and track
                // stamps follow simulated time.
                if (getGpsMode() == GPS_MODE_AISSIM) {
                    setDateTime(aisSimulatorManager.getTimeDate());
                } else {
                    setDateTime(new Date());
                }
                if (getLatitude() != LATITUDE_NOT_AVAILABLE) {
                    setLatH(aisPosition.getLatitudeInDegrees() < 0 ? "SOUTH" : "NORTH");
                } else {
                    setLatH("");
                }
                if (getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                    setLonH(aisPosition.getLongitudeInDegrees() < 0 ? "WEST" : "EAST");
                } else {
                    setLonH("");
                }
                // Actualizar UI
                this.handleLocationUpdate();
            } else if (type.equals("!AIVDM")) {
                // Positions of other vessels feed their recorded tracks, if any.
                this.handleAisUpdate(
                        aisPosition.getMMSI(), aisPosition.getLatitudeInDegrees(),
                        aisPosition.getLongitudeInDegrees(), aisPosition.getSpeedOverGround(),
                        aisPosition.getCourseOverGround()
                );
            }
        }
    }

    /**
     * Handles aids to navigation, which are kept within 300 NM rather than 60; farther ones are
     * removed. As with vessels, an unknown own position gives distance -1, which always passes.
     */
    public void onAisAidMessage(AISMessage position) {
        AISMessage21 aisPosition = (AISMessage21) position;
        if (aisPosition.getLatitudeInDegrees() == LATITUDE_NOT_AVAILABLE ||
                aisPosition.getLongitudeInDegrees() == LONGITUDE_NOT_AVAILABLE) {
            return;
        }
        float bearingTo = -1;
        double distanceTo = DISTANCE_NOT_AVAILABLE;
        try {
            if (getLatitude() != LATITUDE_NOT_AVAILABLE && getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                // Distancia
                distanceTo = MapUtils.distanceBetween(getLatitude(), getLongitude(), aisPosition.getLatitudeInDegrees(), aisPosition.getLongitudeInDegrees());
                // Bearing
                bearingTo = MapUtils.bearingBetween(getLatitude(), getLongitude(), aisPosition.getLatitudeInDegrees(), aisPosition.getLongitudeInDegrees());
            }
            synchronized (aisMap) {
                double distNMay = distanceTo / 1852;
                // 300nm limite
                if (distNMay <= 300) {
                    if (aisMap.get(aisPosition.getMMSI()) == null) {
                        aisMap.put(aisPosition.getMMSI(), new AisVesselModel());
                    }
                    aisMap.get(aisPosition.getMMSI()).setAidData(aisPosition.getMMSI(), aisPosition.getMessageType(),
                            aisPosition.getAidType(), aisPosition.getLatitudeInDegrees(),
                            aisPosition.getLongitudeInDegrees(), aisPosition.getName(),
                            aisPosition.getBow(), aisPosition.getPort(),
                            aisPosition.getStarboard(), aisPosition.getStern(),
                            aisPosition.getVirtualAidFlag()
                    );
                } else if (aisMap.get(aisPosition.getMMSI()) != null) {
                    // Aids that move beyond 300 NM are removed entirely.
                    aisMap.remove(aisPosition.getMMSI());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles static messages 5 and 24. It checks the aisvessel table for the MMSI, inserting a
     * row the first time and updating it afterwards. Type 5 carries full particulars; type 24 only
     * call sign, name, type and dimensions, so draught and voyage data keep their placeholders in
     * aisMap. The query and the write run on the caller's thread.
     */
    public void onAisStaticMessage(AISMessage position) {
        boolean canInsert = true;
        try {
            Cursor c = getContentResolver().query(IbcProvider.AISVESSEL_URI, new String[]{"mmsi"}, "mmsi = ?", new String[]{Integer.toString(position.getMMSI())}, null);
            // Any existing row turns the write into an update.
            if (c != null && c.getCount() > 0) canInsert = false;
            if (c != null) c.close();
            ContentValues values = new ContentValues();
            values.put("mmsi", position.getMMSI());
            values.put("repeat_indicator", position.getRepeatIndicator());
            values.put("message_type", position.getMessageType());
            synchronized (aisMap) {
                if (aisMap.get(position.getMMSI()) == null) {
                    aisMap.put(position.getMMSI(), new AisVesselModel());
                }
                Integer aisVersion = -1;
                Integer imoNumber = -1;
                Integer fixType = -1;
                Integer etaMonth = -1;
                Integer etaDay = -1;
                Integer etaHour = -1;
                Integer etaMinute = -1;
                Double draught = 0.0D;
                String destination = "N/D";
                Integer isDte = -1;
                if (position.getMessageType() == 5) {
                    AISMessage05 aisStaticReport = (AISMessage05) position;
                    aisVersion = aisStaticReport.getAISVersionIndicator();
                    imoNumber = aisStaticReport.getIMONumber();
                    fixType = aisStaticReport.getTypeOfEPFD();
                    etaMonth = aisStaticReport.getETAMonth();
                    etaDay = aisStaticReport.getETADay();
                    etaHour = aisStaticReport.getETAHour();
                    etaMinute = aisStaticReport.getETAMinute();
                    draught = aisStaticReport.getMaximumDraught();
                    destination = aisStaticReport.getDestination();
                    isDte = aisStaticReport.isDteReady() ? 1 : 0;
                    aisMap.get(position.getMMSI()).setVesselData(
                            position.getMMSI(), aisVersion, imoNumber, aisStaticReport.getCallSign(),
                            aisStaticReport.getName(), aisStaticReport.getTypeOfShipAndCargoType(),
                            aisStaticReport.getBow(), aisStaticReport.getPort(), aisStaticReport.getStarboard(),
                            aisStaticReport.getStern(), fixType, etaMonth, etaDay, etaHour, etaMinute,
                            draught, destination, isDte
                    );
                    values.put("ship_type", aisStaticReport.getTypeOfShipAndCargoType());
                    values.put("name", aisStaticReport.getName());
                    values.put("callsign", aisStaticReport.getCallSign());
                    values.put("bow", aisStaticReport.getBow());
                    values.put("port", aisStaticReport.getPort());
                    values.put("starboard", aisStaticReport.getStarboard());
                    values.put("stern", aisStaticReport.getStern());
                    // Draught is written only for type 5, so an update from type 24 leaves the
                    // stored draught as it was.
                    values.put("draught", aisStaticReport.getMaximumDraught());
                } else if (position.getMessageType() == 24) {
                    AISMessage24 aisStaticReport = (AISMessage24) position;
                    aisMap.get(position.getMMSI()).setVesselData(
                            position.getMMSI(), aisStaticReport.getCallSign(), aisStaticReport.getName(),
                            aisStaticReport.getTypeOfShipAndCargoType(), aisStaticReport.getBow(),
                            aisStaticReport.getPort(), aisStaticReport.getStarboard(),
                            aisStaticReport.getStern()
                    );
                    values.put("ship_type", aisStaticReport.getTypeOfShipAndCargoType());
                    values.put("name", aisStaticReport.getName());
                    values.put("callsign", aisStaticReport.getCallSign());
                    values.put("bow", aisStaticReport.getBow());
                    values.put("port", aisStaticReport.getPort());
                    values.put("starboard", aisStaticReport.getStarboard());
                    values.put("stern", aisStaticReport.getStern());
                }
            }
            // The row always has mmsi, repeat indicator and message type, plus the fields of the
            // message's own type.
            if (canInsert) {
                getContentResolver().insert(IbcProvider.AISVESSEL_URI, values);
            } else {
                getContentResolver().update(IbcProvider.AISVESSEL_URI, values,
                        "mmsi = ?", new String[]{Integer.toString(position.getMMSI())});
            }
            // For our own MMSI, the name and dimensions become the own-ship values.
            if (mmsi.equals(position.getMMSI())) {
                if (position.getMessageType() == 5) {
                    AISMessage05 aisStaticReport = (AISMessage05) position;
                    setVesselName(aisStaticReport.getName());
                    setDimensions(new double[]{
                            aisStaticReport.getBow(),
                            aisStaticReport.getPort(),
                            aisStaticReport.getStarboard(),
                            aisStaticReport.getStern()}
                    );
                } else if (position.getMessageType() == 24) {
                    AISMessage24 aisStaticReport = (AISMessage24) position;
                    setVesselName(aisStaticReport.getName());
                    setDimensions(new double[]{
                            aisStaticReport.getBow(),
                            aisStaticReport.getPort(),
                            aisStaticReport.getStarboard(),
                            aisStaticReport.getStern()}
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Own-ship fields are each read and written under the shared lock, one field at a time, so a
     * series of reads is not a single snapshot.
     */
    public void setLatitude(double latitude) {
        synchronized (lock) {
            this.latitude = latitude;
        }
    }

    public double getLatitude() {
        synchronized (lock) {
            return latitude;
        }
    }

    public void setLongitude(double longitude) {
        synchronized (lock) {
            this.longitude = longitude;
        }
    }

    public double getLongitude() {
        synchronized (lock) {
            return longitude;
        }
    }

    public void setBearing(float bearing) {
        synchronized (lock) {
            this.bearing = bearing;
        }
    }

    public float getBearing() {
        synchronized (lock) {
            return bearing;
        }
    }

    /**
     * Mean of the bearing queue; with an empty queue the float division 0/0 gives NaN.
     */
    public float getAvgBngQueue() {
        synchronized (lock) {
            float bng = 0;
            for (float item : bearingQueue) {
                bng += item;
            }
            return (bng / bearingQueue.size());
        }
    }

    /**
     * Returns 511 when the queue is empty.
     */
    public float getAvgHdgQueue() {
        synchronized (lock) {
            float bng = 0;
            if (headingQueue.size() > 0) {
                for (int item : headingQueue) {
                    bng += item;
                }
                return (bng / headingQueue.size());
            } else {
                return HEADING_NO_DISPONIBLE;
            }
        }
    }

    public void setHeading(int heading) {
        synchronized (lock) {
            this.heading = heading;
        }
    }

    public int getHeading() {
        synchronized (lock) {
            return heading;
        }
    }

    public void setAccuracy(float accuracy) {
        synchronized (lock) {
            this.accuracy = accuracy;
        }
    }

    public float getAccuracy() {
        synchronized (lock) {
            return accuracy;
        }
    }

    public void setSpeed(double speed) {
        synchronized (lock) {
            this.speed = speed;
        }
    }

    public double getSpeed() {
        synchronized (lock) {
            return speed;
        }
    }

    /**
     * Static like mmsi, under the same lock.
     */
    public static void setMmsi(int mms) {
        synchronized (lock) {
            mmsi = mms;
        }
    }

    public static int getMmsi() {
        synchronized (lock) {
            return mmsi;
        }
    }

    public void setVesselName(String vslName) {
        synchronized (lock) {
            vesselName = vslName;
        }
    }

    public String getVesselName() {
        synchronized (lock) {
            return vesselName;
        }
    }

    public void setRot(double rot) {
        synchronized (lock) {
            this.rot = rot;
        }
    }

    public double getRot() {
        synchronized (lock) {
            return rot;
        }
    }

    public void setRotP(double rotp) {
        synchronized (lock) {
            this.rotp = rotp;
        }
    }

    public double getRotP() {
        synchronized (lock) {
            return rotp;
        }
    }

    public void setDateTime(Date dateTime) {
        synchronized (lock) {
            this.dateTime = dateTime;
        }
    }

    public Date getDateTime() {
        synchronized (lock) {
            return dateTime;
        }
    }

    public void setLatH(String latH) {
        synchronized (lock) {
            this.latH = latH;
        }
    }

    public String getLatH() {
        synchronized (lock) {
            return latH;
        }
    }

    public void setLonH(String lonH) {
        synchronized (lock) {
            this.lonH = lonH;
        }
    }

    public String getLonH() {
        synchronized (lock) {
            return lonH;
        }
    }

    /**
     * Stores the given array itself; callers pass a new array each time.
     */
    public void setDimensions(double[] dims) {
        synchronized (lock) {
            this.dimensions = dims;
        }
    }

    public double[] getDimensions() {
        synchronized (lock) {
            return dimensions;
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Integer, AisVesselModel> getAisMap() {
        return aisMap;
    }

    public Map<String, SharedVesselModel> getSharedMap() {
        return sharedMap;
    }

    /**
     * Sums, in metres, the legs between two route points, in the order the provider returns rows.
     * Measuring switches on at whichever id comes first and off at the other, so argument order
     * does not matter. Example: points P1 to P4 with ids P2 and P4 add P2–P3 and P3–P4. Equal ids
     * switch once and measure to the route end; an empty result gives 0.
     */
    public double calcRouteSegmentDistance(Integer routeId, Integer initPoiId, Integer endPoiId) {
        Cursor c = getContentResolver().query(IbcProvider.ROUTEPOINT_URI,
                new String[]{"_id", "name", "latitude",
                        "longitude", "route_id"},
                "route_id = ?", new String[]{routeId.toString()}, null);
        double distance = 0;
        if (c != null) {
            c.moveToFirst();
            Integer currId;
            double lat, lon;
            LatLong prevLatLong = null;
            boolean enableMeasure = false;
            while (!c.isAfterLast()) {
                currId = c.getInt(c.getColumnIndexOrThrow("_id"));
                lat = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                lon = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                // Each leg is added when its end row is read, and only while measuring is on.
                if (prevLatLong != null && enableMeasure) {
                    distance = distance + MapUtils.distanceBetween(prevLatLong.latitude, prevLatLong.longitude, lat, lon);
                }
                if (currId.equals(initPoiId) || currId.equals(endPoiId)) {
                    enableMeasure = !enableMeasure;
                }
                prevLatLong = new LatLong(lat, lon);
                c.moveToNext();
            }
        }
        return distance;
    }

    /**
     * On the disk executor, loads a route into routingList for TYPE_ROUTE; other types only reset
     * the index. Points are read by _id in ascending or descending order. The descending case
     * reverses each point's courses and rebuilds leg lengths from coordinates. The list is
     * assigned in one step only after it is complete, and setRouteId comes last.
     */
    public void startRouting(Integer routeId, int routingType, int routingDir) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            Integer pos = 0;
            // The goal index goes back to the first point before the list is replaced.
            setRouteIndex(pos);
            if (routingType == Routing.TYPE_ROUTE) {
                // Restablecemos el destino de los aises checkeados
                for (Map.Entry<Integer, AisVesselModel> entry : aisMap.entrySet()) {
                    AisVesselModel vessel = entry.getValue();
                    // Meeting points computed for the previous route are dropped before the new
                    // one loads.
                    vessel.meetingPoint = null;
                }
                setRoutingType(Routing.TYPE_ROUTE);
                Cursor c;
                if (routingDir == Routing.DIRECTION_ASC) {
                    c = getContentResolver().query(IbcProvider.ROUTEPOINT_URI,
                            new String[]{"_id", "name", "latitude", "longitude",
                                    "bearing_next", "bearing_prev",
                                    "distance_next", "span_length",
                                    "favourite", "highlighted"},
                            "route_id = ?", new String[]{routeId.toString()}, "_id");
                } else {
                    c = getContentResolver().query(IbcProvider.ROUTEPOINT_URI,
                            new String[]{"_id", "name", "latitude", "longitude",
                                    "bearing_next", "bearing_prev",
                                    "distance_next", "span_length",
                                    "favourite", "highlighted"},
                            "route_id = ?", new String[]{routeId.toString()}, "_id DESC");
                }
                if (c != null) {
                    String n, fvv, hgv;
                    ArrayList<RoutingPoint> tempArr = new ArrayList<>();
                    RoutingPoint rp;
                    c.moveToFirst();
                    double lat, lon, bearingTo, bearingFrom, distance, distanceTo;
                    LatLong prevLatLong = null;
                    // In reverse, each entry starts with the distance from the preceding row and
                    // gets the distance to the following row when that row is read. The first
                    // entry starts at -1, and the last keeps its starting value.
                    distance = DISTANCE_NOT_AVAILABLE;

                    // Columns Indexes
                    int _idIdx = c.getColumnIndexOrThrow("_id");
                    int nameIdx = c.getColumnIndexOrThrow("name");
                    int latIdx = c.getColumnIndexOrThrow("latitude");
                    int lonIdx = c.getColumnIndexOrThrow("longitude");
                    int bTNNIdx = c.getColumnIndexOrThrow("bearing_next");
                    int bFPIdx = c.getColumnIndexOrThrow("bearing_prev");
                    int dTNIdx = c.getColumnIndexOrThrow("distance_next");
                    int fIdx = c.getColumnIndexOrThrow("favourite");
                    int hIdx = c.getColumnIndexOrThrow("highlighted");

                    while (!c.isAfterLast()) {
                        if (routingDir == Routing.DIRECTION_ASC) {
                            n = c.getString(nameIdx);
                            lat = c.getDouble(latIdx);
                            lon = c.getDouble(lonIdx);
                            bearingTo = c.getDouble(bTNNIdx);
                            bearingFrom = c.getDouble(bFPIdx);
                            distanceTo = c.getDouble(dTNIdx);
                            fvv = c.getInt(fIdx) == 1 ? "1" : "0";
                            hgv = c.getInt(hIdx) == 1 ? "1" : "0";
                            rp = new RoutingPoint(pos, n, new LatLong(lat, lon),
                                    bearingTo, bearingFrom, distanceTo, fvv.equals("1"),
                                    hgv.equals("1"), c.getInt(_idIdx));
                            tempArr.add(rp);
                        } else {
                            lat = c.getDouble(latIdx);
                            lon = c.getDouble(lonIdx);
                            if (prevLatLong != null) {
                                distance = MapUtils.distanceBetween(prevLatLong.latitude, prevLatLong.longitude, lat, lon);
                                // In reverse the stored distance_next is not read; leg lengths
                                // come from coordinates and are set on the previous entry.
                                tempArr.get(tempArr.size()-1).distanceNext = distance;
                            }
                            prevLatLong = new LatLong(lat, lon);

                            // En sentido inverso se intercambian e invierten los rumbos
                            bearingTo = c.getDouble(bFPIdx);
                            bearingFrom = c.getDouble(bTNNIdx);
                            // The -1 marker is kept as it is; only real courses go through
                            // invertCourse.
                            if (bearingFrom != DISTANCE_NOT_AVAILABLE) {
                                bearingFrom = MapUtils.invertCourse(bearingFrom);
                            }
                            if (bearingTo != DISTANCE_NOT_AVAILABLE) {
                                bearingTo = MapUtils.invertCourse(bearingTo);
                            }

                            n = c.getString(nameIdx);
                            lat = c.getDouble(latIdx);
                            lon = c.getDouble(lonIdx);
                            fvv = c.getInt(fIdx) == 1 ? "1" : "0";
                            hgv = c.getInt(hIdx) == 1 ? "1" : "0";
                            rp = new RoutingPoint(pos, n, new LatLong(lat, lon), bearingTo, bearingFrom, distance, fvv.equals("1"), hgv.equals("1"), c.getInt(_idIdx));
                            tempArr.add(rp);
                        }
                        c.moveToNext();
                        pos = pos + 1;
                    }
                    // Done
                    c.close();

                    // Readers see either the old list or the finished new one, never a partial
                    // list.
                    routingList = tempArr;
                    // The next routing update captures a fresh reference bearing for cross-track
                    // error.
                    this.firstBearing = BEARING_NOT_AVAILABLE;
                    this.setRouteId(routeId);
                }
            }
        });
    }

    /**
     * Navigation to one point: routingList holds a single entry at currPosition, named after
     * waypoint wptId or NAV_TO_POINT when wptId is 0. The route id is cleared and the waypoint id
     * published.
     */
    public void startRoutingToPoint(Integer wptId, LatLong currPosition) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            this.setRoutingType(Routing.TYPE_POINT);
            Integer pos = 0;
            this.setRouteIndex(pos);
            ArrayList<RoutingPoint> tempArr = new ArrayList<>();
            String name = Routing.NAV_TO_POINT;
            // An id of 0 names no stored waypoint, so the default name is kept.
            if (!wptId.equals(0)) {
                Cursor c = getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + wptId),
                        new String[]{"_id", "name"},
                        null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        name = c.getString(c.getColumnIndexOrThrow("name"));
                    }
                    c.close();
                }
            }
            // The single entry gets index 0 and -1, -1 and 0.0 for its remaining values.
            RoutingPoint rp = new RoutingPoint(
                    0, name, currPosition,
                    DISTANCE_NOT_AVAILABLE, DISTANCE_NOT_AVAILABLE, 0.0
            );
            tempArr.add(rp);
            routingList = tempArr;
            this.firstBearing = BEARING_NOT_AVAILABLE;
            this.setRouteId(null);
            this.setWptId(wptId);
        });
    }

    /**
     * Runs on the caller's thread, unlike the start methods. It returns every goal, ETE and ETA
     * field to its sentinel, clears target meeting points and publishes an empty routing list.
     * routingList must already exist.
     */
    public void stopRouting() {
        routingList.clear();
        this.setRouteId(null);
        this.setWptId(null);
        this.setRouteIndex(0);
        this.setRoutingType(Routing.TYPE_NO_ROUTING);
        this.setOnlyFav(false);
        this.setGoalLatitude(LATITUDE_NOT_AVAILABLE);
        this.setGoalLongitude(LONGITUDE_NOT_AVAILABLE);
        this.firstBearing = BEARING_NOT_AVAILABLE;
        this.setGoalBearing(BEARING_NOT_AVAILABLE);
        this.setGoalBearingNext(BEARING_NOT_AVAILABLE);
        this.setGoalDistance(DISTANCE_NOT_AVAILABLE);
        this.setGoalWpt("");
        this.setGoalXtk(XTK_NOT_AVAILABLE);
        this.setTotalEte(0);
        this.setTotalEta(null);
        this.setNextEte(0);
        this.setNextEta(null);
        this.setFavEte(0);
        this.setFavEta(null);

        // Restablecemos el destino de los aises checkeados
        for (Map.Entry<Integer, AisVesselModel> entry : aisMap.entrySet()) {
            AisVesselModel vessel = entry.getValue();
            vessel.meetingPoint = null;
        }

        dataViewModel.setRoutingData(new ArrayList<RoutingPoint>());
    }

    /**
     * Any type other than TYPE_NO_ROUTING counts, including navigation to a point.
     */
    public boolean isRouting() {
        return (this.getRoutingType() != Routing.TYPE_NO_ROUTING);
    }

    public Integer getRouteId() {
        synchronized (lock) {
            return routeId;
        }
    }

    /**
     * RoutesViewModel receives 0 when no route is set.
     */
    private void setRouteId(Integer newRouteId) {
        synchronized (lock) {
            routeId = newRouteId;
            routesViewModel.setRoutingRoute((newRouteId != null) ? newRouteId : 0);
        }
    }

    public Integer getWptId() {
        synchronized (lock) {
            return wptId;
        }
    }

    /**
     * PoisViewModel receives 0 when no waypoint is set.
     */
    private void setWptId(Integer waypointId) {
        synchronized (lock) {
            wptId = waypointId;
            poisViewModel.setRoutingPoi((waypointId != null) ? waypointId : 0);
        }
    }

    public Integer getRoutingType() {
        synchronized (lock) {
            return routingType;
        }
    }

    private void setRoutingType(Integer rType) {
        synchronized (lock) {
            routingType = rType;
        }
    }

    public Integer getRouteIndex() {
        synchronized (lock) {
            return currRouteIndex;
        }
    }

    private void setRouteIndex(Integer cInd) {
        synchronized (lock) {
            currRouteIndex = cInd;
        }
    }

    public void clearRoutingHighlighted() {
        for (RoutingPoint pp : routingList) {
            pp.setHighlighted(false);
        }
    }

    /**
     * Chooses the goal among route points and derives distance, bearings, cross-track error and
     * arrival times from own position and speed. The nearest point becomes the goal when it has no
     * condition, is the last point, or passes its C1 or C2 test; otherwise the next point does. A
     * test passes when the bearing from the condition point to the ship, minus c1_coumin, lies
     * strictly within the half turn clockwise.
     */
    private void handleRoutingUpdate() {
        if (this.isRouting() && this.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE &&
                this.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
            // Obtener el punto mas cercano en el circuito, la bearing y el xtk
            // con respecto a la distancia
            RoutingPoint rEntry;
            double minDist = Double.MAX_VALUE;
            int minDistIndex = -1;
            double distWpt;
            for (int i = 0; i < routingList.size(); i++) {
                RoutingPoint rouEntry = routingList.get(i);
                distWpt = MapUtils.distanceBetween(this.getLatitude(), this.getLongitude(), rouEntry.point.latitude, rouEntry.point.longitude);
                // i == 0 seeds the minimum with the first point.
                if (i == 0 || distWpt < minDist) {
                    minDist = distWpt;
                    minDistIndex = i;
                }
            }

            // Punto mas cercano de la ruta
            rEntry = routingList.get(minDistIndex);
            // Condicionar
            Float bear1 = -1f, bear2 = -1f;
            double b1, b2;
            boolean fulfill1 = false, fulfill2 = false;
            if (rEntry.condition > 0) {
                // Evaluar C1
                bear1 = MapUtils.bearingBetween(rEntry.point.latitude, rEntry.point.longitude,
                        this.getLatitude(), this.getLongitude());
                // Example: c1_coumin 090 and bearing 150 give b1 = 60, which is positive, so C1
                // holds. Bearing 300 gives 210, which semiCourse turns into -150, so C1 fails.
                if (bear1 < 0) bear1 += 360.f;
                b1 = bear1 - rEntry.c1_coumin;
                if (b1 < 0) b1 += 360.f;
                if (RoutingPoint.semiCourse(b1) > 0f) {
                    fulfill1 = true;
                }
            }
            // C2 is the same test taken from the point's buffer position against c2_coumin.
            if (rEntry.condition2 > 0) {
                // Evaluar C2 desde el punto de buffer
                bear2 = MapUtils.bearingBetween(rEntry.buffPoint.latitude, rEntry.buffPoint.longitude,
                        this.getLatitude(), this.getLongitude());
                if (bear2 < 0) bear2 += 360.f;
                b2 = bear2 - rEntry.c2_coumin;
                if (b2 < 0) b2 += 360.f;
                if (RoutingPoint.semiCourse(b2) > 0f) {
                    fulfill2 = true;
                }
            }

            RoutingPoint goalEntry;

            // Si el punto actual sobre la ruta no tiene condición
            // o no hay mas puntos pues asignar al goal
            if (rEntry.condition == 0 || minDistIndex == routingList.size() - 1) {
                // With no condition, or no point after it in the route, the nearest point is the
                // goal.
                goalEntry = rEntry;
            } else if (fulfill1 || fulfill2) {
                goalEntry = rEntry;
            } else {
                // Si no se cumple C1 ni C2, el proximo punto de la ruta es goal
                goalEntry = routingList.get(minDistIndex + 1);
            }

            // Evaluando puntos de la derrota
            this.setGoalLatitude(goalEntry.point.latitude);
            this.setGoalLongitude(goalEntry.point.longitude);
            this.setGoalDistance(MapUtils.distanceBetween(this.getLatitude(), this.getLongitude(), this.getGoalLatitude(), this.getGoalLongitude()));
            this.setGoalBearing(MapUtils.bearingBetween(this.getLatitude(), this.getLongitude(), this.getGoalLatitude(), this.getGoalLongitude()));
            this.setGoalBearingNext(goalEntry.course);
            this.setGoalWpt(goalEntry.name);
            // The view model hears about the goal index only when it changes.
            if (this.getRouteIndex() != goalEntry.index) {
                dataViewModel.setGoalIndex(goalEntry.index);
            }
            this.setRouteIndex(goalEntry.index);
            // Captured once per routing start, as the bearing to the first goal.
            if (this.firstBearing == BEARING_NOT_AVAILABLE) {
                this.firstBearing = this.getGoalBearing();
            }
            // Goals with a second condition measure cross-track error against the incoming leg
            // course; others against firstBearing.
            double currCog = goalEntry.condition2 > 0 ? goalEntry.prevcourse : this.firstBearing;
            this.setGoalXtk(GeoUtils.xtk(this.getGoalDistance(), currCog, this.getGoalBearing()));
            // Metres divided by knots × 1852 gives hours: 9260 m at 10 kn is 9260 / 18520 = 0.5 h,
            // so 1800 s are added to the position time for the ETA. At zero speed the ETE is
            // infinite.
            double ete = this.getGoalDistance() / (this.getSpeed() * 1852);
            double farDistance = this.getGoalDistance();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.getDateTime());
            calendar.add(Calendar.SECOND, (int) (ete * 3600));
            this.setNextEte(ete);
            this.setNextEta(calendar.getTime());
            // Reiniciamos favorito
            this.setFavEte(0);
            this.setFavEta(null);
            boolean existsSelecteds = false;
            // Walks from the goal to the route end, giving each point its distance, ETE and ETA
            // along the route. The first favourite reached becomes the shown next waypoint, the
            // last favourite sets the total, and the last highlighted point sets the favourite
            // ETE. Example at 10 kn: a goal 9260 m away and a next leg of 18520 m give 0.5 h and
            // 1.5 h.
            for (int i = this.getRouteIndex(); i < routingList.size(); i++) {
                RoutingPoint rPoint = routingList.get(i);
                rPoint.farDistance = farDistance;
                rPoint.ete = ete;
                rPoint.eta = calendar.getTime();
                if (rPoint.isHighlighted()) {
                    this.setFavEte(ete);
                    this.setFavEta(calendar.getTime());
                }
                if (rPoint.isFavourite()) {
                    if (!existsSelecteds) {
                        this.setGoalWpt(rPoint.name);
                        this.setNextEte(ete);
                        this.setNextEta(calendar.getTime());
                        existsSelecteds = true;
                    }
                    this.setTotalEte(ete);
                    this.setTotalEta(calendar.getTime());
                }
                farDistance = farDistance + rPoint.distanceNext;
                if (i + 1 < routingList.size()) {
                    ete = ete + (rPoint.distanceNext / (this.getSpeed() * 1852));
                    calendar.add(Calendar.SECOND, (int) ((rPoint.distanceNext / (this.getSpeed() * 1852)) * 3600));
                    RoutingPoint nextPoint = routingList.get(i + 1);
                    if (nextPoint.isHighlighted()) {
                        this.setFavEte(ete);
                        this.setFavEta(calendar.getTime());
                    }
                }
            }
            // With no favourite, the total is the ETE to the last route point.
            if (!existsSelecteds) {
                this.setTotalEte(ete);
                this.setTotalEta(calendar.getTime());
            }

            this.updateRoutingData();

        }
    }

    /**
     * Sends the points from the current goal onward, only favourites when onlyFav is set, and an
     * empty list when not routing.
     */
    private void updateRoutingData() {
        ArrayList<RoutingPoint> data = new ArrayList<>();
        if (this.isRouting()) {
            RoutingPoint rp;
            if (this.isOnlyFav()) {
                for (int i = this.getRouteIndex(); i < this.getRoutingList().size(); i++) {
                    rp = this.getRoutingList().get(i);
                    if (rp.isFavourite()) {
                        data.add(rp);
                    }
                }
            } else {
                for (int i = this.getRouteIndex(); i < this.getRoutingList().size(); i++) {
                    rp = this.getRoutingList().get(i);
                    data.add(rp);
                }
            }
        }
        dataViewModel.setRoutingData(data);
    }

    private List<AisVesselModel> getRelevantVesselsForMeeting() {
        List<AisVesselModel> relevantVessels = new ArrayList<>();

        if (!isRouting() || routingList == null || routingList.isEmpty()) {
            return relevantVessels;
        }

        // bounding box de la ruta
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;

        for (RoutingPoint rp : routingList) {
            minLat = Math.min(minLat, rp.point.latitude);
            maxLat = Math.max(maxLat, rp.point.latitude);
            minLon = Math.min(minLon, rp.point.longitude);
            maxLon = Math.max(maxLon, rp.point.longitude);
        }

        // margen ~ 0.05° (≈ 3 NM)
        double margin = 0.05;

        for (AisVesselModel vessel : getAisMap().values()) {

            if (vessel.speed < 0.5) continue; // barcos detenidos

            if (vessel.latitude < minLat - margin ||
                    vessel.latitude > maxLat + margin ||
                    vessel.longitude < minLon - margin ||
                    vessel.longitude > maxLon + margin) {
                continue;
            }

            relevantVessels.add(vessel);
        }

        return relevantVessels;
    }

    /**
     * Queues one task on the network executor that recomputes the meeting point of each checked
     * target; unchecked targets keep their previous value. Errors are logged and end that batch.
     */
    private void calculateMeetingPointsAsync() {

        AppExecutors.getInstance()
                .getNetworkIO()
                .submit(() -> {
                    try {
                        for (AisVesselModel vessel : aisMap.values()) {
                            if (vessel.isChecked()) {
                                // A null result replaces any earlier point, so a vanished meeting
                                // disappears from the target.
                                vessel.meetingPoint = calcMeetingOvertakePoint(vessel.mmsi);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(
                                LocationService.class.getSimpleName(),
                                "Error calculando Meet/Overtake points",
                                e
                        );
                    }
                });
    }

    /**
     * Finds where and when we meet or overtake target mmsi along the route, or returns null when
     * there is no such point. Route and target positions are projected to EPSG:3857 to measure the
     * target's distance to the two legs around its nearest route point; a target beyond the buffer
     * from both is rejected. The closer leg gives the leg index and course. When the target or
     * routing is missing, an unfilled MeetingPoint is returned.
     */
    public MeetingPoint calcMeetingOvertakePoint(Integer mmsi) {
        /*
         * Tipo de punto:
         * 0	meeting
         * 1	overtaking
         */
        LineSegment segmentA, segmentB;
        Coordinate coordNav, endCoord, iniCoord, initCoordA, endCoordA, initCoordB, endCoordB;
        int vesselDirection;

        // Meeting Point Object
        MeetingPoint meetingPoint = new MeetingPoint();
        try {
            // Read from the live map, so a target removed in the meantime gives the unfilled
            // result.
            AisVesselModel vessel = getAisMap().get(mmsi);
            if (vessel != null && this.isRouting() && vessel.latitude != LocationService.LATITUDE_NOT_AVAILABLE &&
                    vessel.longitude != LocationService.LONGITUDE_NOT_AVAILABLE) {
                Projection proyNav = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857");
                Point2D.Double p;
                double nlon, nlat;

                // Posicion del Gate mas cercano a este barco
                RoutingPoint rEntry;
                double minDist = Double.MAX_VALUE;
                int minDistIndex = -1;
                double distWpt;
                for (int i = 0; i < routingList.size(); i++) {
                    RoutingPoint rouEntry = routingList.get(i);
                    distWpt = MapUtils.distanceBetween(vessel.latitude, vessel.longitude, rouEntry.point.latitude, rouEntry.point.longitude);
                    if (i == 0 || distWpt < minDist) {
                        minDist = distWpt;
                        minDistIndex = i;
                    }
                }

                // The target's nearest route point, found the same way as the own goal.
                rEntry = routingList.get(minDistIndex);
                nlon = rEntry.point.longitude;
                nlat = rEntry.point.latitude;
                p = new Point2D.Double(0, 0);
                // The projected nearest point serves as the shared end of both legs.
                proyNav.transform(new Point2D.Double(nlon, nlat), p);
                endCoord = new Coordinate(p.x, p.y);
                // Posicion actual del Vessel
                nlon = vessel.longitude;
                nlat = vessel.latitude;
                p = new Point2D.Double(0, 0);
                proyNav.transform(new Point2D.Double(nlon, nlat), p);
                coordNav = new Coordinate(p.x, p.y);
                // Posicion actual del Barco
                p = MapUtils.googleProjectedPoint(this.getLatitude(), this.getLongitude());
                iniCoord = new Coordinate(p.x, p.y);

                // Brazo anterior a la ruta mas cercana al gate
                double distA = Double.MAX_VALUE;
                double distB = Double.MAX_VALUE;
                segmentA = null;
                segmentB = null;
                // A leg before the point exists only when it is not the first point.
                if (rEntry.index > 0) {
                    RoutingPoint routingEntryPrev = this.getRoutingList().get(rEntry.index - 1);
                    // PUNTO INICIO
                    nlon = routingEntryPrev.point.longitude;
                    nlat = routingEntryPrev.point.latitude;
                    p = new Point2D.Double(0, 0);
                    proyNav.transform(new Point2D.Double(nlon, nlat), p);
                    initCoordA = new Coordinate(p.x, p.y);
                    // PUNTO FIN (GATE)
                    endCoordA = endCoord;
                    segmentA = new LineSegment(initCoordA, endCoordA);
                    distA = segmentA.distance(coordNav);
                }

                // Brazo proximo a la ruta mas cercana al gate
                if (rEntry.index + 1 != this.getRoutingList().size()) {
                    RoutingPoint routingEntryNext = this.getRoutingList().get(rEntry.index + 1);
                    // PUNTO INICIO (GATE)
                    initCoordB = endCoord;
                    // PUNTO FIN
                    nlon = routingEntryNext.point.longitude;
                    nlat = routingEntryNext.point.latitude;
                    p = new Point2D.Double(0, 0);
                    proyNav.transform(new Point2D.Double(nlon, nlat), p);
                    endCoordB = new Coordinate(p.x, p.y);
                    segmentB = new LineSegment(initCoordB, endCoordB);
                    distB = segmentB.distance(coordNav);
                }

                double seaCourse;
                int pSegment;

                // Both distances are in projected units; with neither leg within
                // MEETING_DISTANCE_BUFFER, the target is off the route.
                if (!(distB <= MeetingPoint.MEETING_DISTANCE_BUFFER) && !(distA <= MeetingPoint.MEETING_DISTANCE_BUFFER)) {
                    // Fuera del buffer de ruta
                    throw new Exception("ROUT DISTANCE BUFFER EXCEDEED");
                }
                List<DistancePoint> coordList;
                List<DistancePoint> exceedList;
                coordList = new ArrayList<>();
                exceedList = new ArrayList<>();
                // Dirección del vessel
                if (distB < distA) {
                    seaCourse = rEntry.course;
                    pSegment = rEntry.index;
                    segmentB.closestPoint(coordNav);
                } else {
                    seaCourse = rEntry.prevcourse;
                    pSegment = rEntry.index - 1;
                    segmentA.closestPoint(coordNav);
                }
                // Direction 0 means the vessel sails along the route, 1 means against it. The
                // vessel course is compared with the leg course and with the reversed leg course,
                // the short way round, so direction 0 means less than 90 degrees off the leg.
                // Example: leg 090 and vessel 100 give 10 against 170, so direction 0, and so do
                // leg 350 and vessel 005, 15 against 165.
                if (Math.abs(RoutingPoint.semiCourse(RoutingPoint.normalizeCourse(seaCourse - vessel.course))) < 90) {
                    vesselDirection = 0;
                } else {
                    vesselDirection = 1;
                }
                // Si el segmento es anterior al segmento de mi derrota
                if (pSegment < this.getRouteIndex() - 1) {
                    // Aceptamos maniobra de overtake del vessel unicamente
                    if (vesselDirection == 1) {
                        // Punto de meeting
                        throw new Exception("ROU NO MEETING POINT");
                    } else {
                        // Tenemos alguna chance si el vessel va mas rápido
                        if (!(this.getSpeed() > vessel.speed)) {
                            // Punto de overtake
                            meetingPoint.setParameters(MeetingPoint.OVERTAKE, vessel.speed, this.getSpeed());
                            // Actual
                            DistancePoint prevPoint = new DistancePoint(vessel.latitude, vessel.longitude, 0.0);
                            // The vessel is on an earlier leg, sails our way and is at least as
                            // fast as we are. The path runs from the vessel through the
                            // intermediate route points to our position, accumulating partialDist
                            // in metres. exceedList starts at our position and continues through the
                            // remaining points, because the overtake happens ahead of us.
                            coordList.add(prevPoint);
                            // hasta mi posicion
                            for (int i = pSegment + 1; i < this.getRouteIndex(); i++) {
                                RoutingPoint routingEntryFor = routingList.get(i);
                                prevPoint = new DistancePoint(
                                        routingEntryFor.name,
                                        routingEntryFor.point.latitude,
                                        routingEntryFor.point.longitude,
                                        prevPoint.partialDist + MapUtils.distanceBetween(
                                                prevPoint.latitude, prevPoint.longitude,
                                                routingEntryFor.point.latitude,
                                                routingEntryFor.point.longitude
                                        )
                                );
                                coordList.add(prevPoint);
                            }
                            prevPoint = new DistancePoint(
                                            this.getLatitude(),
                                            this.getLongitude(),
                                            prevPoint.partialDist + MapUtils.distanceBetween(
                                                    prevPoint.latitude,
                                                    prevPoint.longitude,
                                                    this.getLatitude(),
                                                    this.getLongitude()
                                            )
                                    );
                            coordList.add(prevPoint);
                            exceedList.add(prevPoint);
                            // Added exceeded stretched
                            int currIndex = this.getRouteIndex();
                            for (int i = currIndex; i < routingList.size(); i++) {
                                RoutingPoint routingEntryFor = routingList.get(i);
                                prevPoint = new DistancePoint(
                                        routingEntryFor.name,
                                        routingEntryFor.point.latitude,
                                        routingEntryFor.point.longitude,
                                        prevPoint.partialDist + MapUtils.distanceBetween(
                                                prevPoint.latitude,
                                                prevPoint.longitude,
                                                routingEntryFor.point.latitude,
                                                routingEntryFor.point.longitude
                                        )
                                );
                                exceedList.add(prevPoint);
                            }
                        } else {
                            throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL");
                        }
                    }

                } else if (pSegment == this.getRouteIndex() - 1) {
                    // Estamos en el mismo segmento: se compara quien esta mas cerca del goal
                    double iniMtsTime, iniVslTime;

                    // Same leg: whoever is nearer the goal, in metres, is ahead.
                    iniMtsTime = MapUtils.distanceBetween(this.getLatitude(), this.getLongitude(), this.getGoalLatitude(), this.getGoalLongitude());
                    iniVslTime = MapUtils.distanceBetween(vessel.latitude, vessel.longitude, this.getGoalLatitude(), this.getGoalLongitude());

                    // We are nearer the goal, so the target is behind us.
                    if (iniMtsTime < iniVslTime) {
                        // El vessel viene detrás
                        if (vesselDirection == 1) {
                            throw new Exception("ROU NO MEETING POINT ON SAME ARM");
                        }
                        if (this.getSpeed() > vessel.speed) {
                            throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL ON SAME ARM");
                        }
                        // El vessel me alcanza
                        meetingPoint.setParameters(MeetingPoint.OVERTAKE, vessel.speed, this.getSpeed());
                        // The stretch runs from the target to us and is as long as the distance
                        // between us.
                        coordList.add(new DistancePoint(routingList.get(pSegment).name, vessel.latitude, vessel.longitude, 0.0));
                        coordList.add(new DistancePoint(routingList.get(this.getRouteIndex()).name, this.getLatitude(), this.getLongitude(), MapUtils.distanceBetween(vessel.latitude, vessel.longitude, this.getLatitude(), this.getLongitude())));
                        // Added exceeded stretched
                        DistancePoint prevPoint = new DistancePoint(vessel.latitude, vessel.longitude, 0.0);
                        // For an overtake from behind, exceedList starts at the target and
                        // continues through our remaining route points.
                        exceedList.add(prevPoint);
                        for (int i = this.getRouteIndex(); i < this.routingList.size(); i++) {
                            RoutingPoint routingEntryFor = routingList.get(i);
                            prevPoint = new DistancePoint(
                                    routingEntryFor.name, routingEntryFor.point.latitude,
                                    routingEntryFor.point.longitude,
                                    prevPoint.partialDist + MapUtils.distanceBetween(
                                            prevPoint.latitude, prevPoint.longitude,
                                            routingEntryFor.point.latitude, routingEntryFor.point.longitude
                                    )
                            );
                            exceedList.add(prevPoint);
                        }
                    } else if (vesselDirection == 1) {
                        // Enfrentados: punto de meeting
                        meetingPoint.setParameters(MeetingPoint.MEETING, this.getSpeed(), vessel.speed);
                        // Facing each other on our leg: the path is the straight stretch from us
                        // to the target, and the meeting lies on it.
                        coordList.add(new DistancePoint(routingList.get(pSegment).name, this.getLatitude(), this.getLongitude(), 0.0));
                        coordList.add(new DistancePoint(routingList.get(this.getRouteIndex()).name, vessel.latitude, vessel.longitude, MapUtils.distanceBetween(this.getLatitude(), this.getLongitude(), vessel.latitude, vessel.longitude)));
                    } else {
                        // El vessel va adelante: solo hay overtake si voy mas rápido
                        if (!(this.getSpeed() > vessel.speed)) {
                            throw new Exception("ROU NO OVERTAKING POINT FROM ME ON SAME ARM");
                        }
                        // Target ahead, going our way on our leg: only we can overtake, and only
                        // when faster. exceedList starts at us and follows the remaining route
                        // points.
                        meetingPoint.setParameters(MeetingPoint.OVERTAKE, this.getSpeed(), vessel.speed);
                        coordList.add(new DistancePoint(routingList.get(pSegment).name, this.getLatitude(), this.getLongitude(), 0.0));
                        coordList.add(new DistancePoint(routingList.get(this.getRouteIndex()).name, vessel.latitude, vessel.longitude, MapUtils.distanceBetween(this.getLatitude(), this.getLongitude(), vessel.latitude, vessel.longitude)));
                        // Added exceeded stretched
                        DistancePoint prevPoint = new DistancePoint(this.getLatitude(), this.getLongitude(), 0.0);
                        exceedList.add(prevPoint);
                        for (int i = this.getRouteIndex(); i < this.routingList.size(); i++) {
                            RoutingPoint routingEntryFor = routingList.get(i);
                            prevPoint = new DistancePoint(
                                    routingEntryFor.name, routingEntryFor.point.latitude, routingEntryFor.point.longitude,
                                    prevPoint.partialDist + MapUtils.distanceBetween(
                                            prevPoint.latitude, prevPoint.longitude,
                                            routingEntryFor.point.latitude, routingEntryFor.point.longitude
                                    )
                            );
                            exceedList.add(prevPoint);
                        }
                    }
                } else {
                    // El vessel está más avanzado en la ruta
                    if (vesselDirection == 1) {
                        // Enfrentados: punto de meeting
                        meetingPoint.setParameters(MeetingPoint.MEETING, this.getSpeed(), vessel.speed);
                        // Target on a later leg heading toward us. The path runs from us through
                        // the points from our goal to the start of its leg, then to the target.
                        coordList.add(new DistancePoint(this.getLatitude(), this.getLongitude(), 0.0));
                        for (int i = this.getRouteIndex(); i <= pSegment; i++) {
                            RoutingPoint routingEntryFor = routingList.get(i);
                            DistancePoint prevPoint = coordList.get(coordList.size() - 1);
                            coordList.add(
                                    new DistancePoint(
                                            routingEntryFor.name, routingEntryFor.point.latitude, routingEntryFor.point.longitude,
                                            prevPoint.partialDist + MapUtils.distanceBetween(
                                                    prevPoint.latitude, prevPoint.longitude,
                                                    routingEntryFor.point.latitude, routingEntryFor.point.longitude
                                            )
                                    )
                            );
                        }
                        coordList.add(
                                new DistancePoint(vessel.latitude, vessel.longitude,
                                        coordList.get(coordList.size() - 1).partialDist + MapUtils.distanceBetween(
                                                coordList.get(coordList.size() - 1).latitude,
                                                coordList.get(coordList.size() - 1).longitude,
                                                vessel.latitude, vessel.longitude
                                        )
                                )
                        );
                    } else {
                        // Tiraremos cabeza si vamos mas rápido
                        if (this.getSpeed() > vessel.speed) {
                            // The vessel is ahead on a later leg, same direction, and we are
                            // faster. The path reaches the vessel through the route points.
                            // exceedList then starts at the vessel entry and carries on past the
                            // vessel's leg, its cumulative distances continuing from that entry.
                            meetingPoint.setParameters(MeetingPoint.OVERTAKE, this.getSpeed(), vessel.speed);
                            DistancePoint prevPoint;
                            // Me muevo hasta el punto del buque
                            coordList.add(new DistancePoint(this.getLatitude(), this.getLongitude(), 0.0));
                            for (int i = this.getRouteIndex(); i <= pSegment; i++) {
                                RoutingPoint routingEntryFor = routingList.get(i);
                                prevPoint = coordList.get(coordList.size() - 1);
                                coordList.add(
                                        new DistancePoint(
                                                routingEntryFor.name, routingEntryFor.point.latitude, routingEntryFor.point.longitude,
                                                prevPoint.partialDist + MapUtils.distanceBetween(
                                                        prevPoint.latitude, prevPoint.longitude,
                                                        routingEntryFor.point.latitude, routingEntryFor.point.longitude
                                                )
                                        )
                                );
                            }
                            prevPoint = coordList.get(coordList.size() - 1);
                            prevPoint = new DistancePoint(vessel.latitude, vessel.longitude,
                                            prevPoint.partialDist + MapUtils.distanceBetween(
                                                    prevPoint.latitude, prevPoint.longitude,
                                                    vessel.latitude, vessel.longitude
                                            )
                                    );
                            coordList.add(prevPoint);
                            // The target's position starts exceedList, so the overtake is placed
                            // at or beyond it along the route.
                            exceedList.add(prevPoint);
                            // Added exceeded stretched
                            for (int i = pSegment + 1; i < routingList.size(); i++) {
                                RoutingPoint routingEntryFor = routingList.get(i);
                                prevPoint = new DistancePoint(
                                        routingEntryFor.name, routingEntryFor.point.latitude, routingEntryFor.point.longitude,
                                        prevPoint.partialDist + MapUtils.distanceBetween(
                                                prevPoint.latitude, prevPoint.longitude,
                                                routingEntryFor.point.latitude, routingEntryFor.point.longitude
                                        )
                                );
                                exceedList.add(prevPoint);
                            }
                        } else {
                            throw new Exception("ROU NO OVERTAKING POINT FROM ME");
                        }
                    }
                }

                // Find distance
                meetingPoint.calcTimeAndDistance(coordList.get(coordList.size() - 1).partialDist);

                // Calcular el segmento por donde pasa el meetingPoint
                DistancePoint basePoint = null;
                DistancePoint endPoint = null;

                // Meetings are searched in coordList and overtakes in exceedList. The first entry
                // whose cumulative distance exceeds the computed distance is taken, and the point
                // lies between that entry and the one before it. An overtake is never short of the
                // first entry of exceedList, but when the overtaken boat is stopped it falls on
                // that entry and can round to just below it, so its search starts at entry 1.
                if (meetingPoint.getType() == MeetingPoint.MEETING) {
                    for (int i = 0; i < coordList.size(); i++) {
                        // Se encontró el segmento
                        if (meetingPoint.getDistance() < coordList.get(i).partialDist) {
                            basePoint = coordList.get(i - 1);
                            endPoint = coordList.get(i);
                            break;
                        }
                    }
                } else {
                    for (int i = 1; i < exceedList.size(); i++) {
                        // Se encontró el segmento
                        if (meetingPoint.getDistance() < exceedList.get(i).partialDist) {
                            basePoint = exceedList.get(i - 1);
                            endPoint = exceedList.get(i);
                            break;
                        }
                    }
                }

                // A distance beyond the last entry means the point falls outside the route.
                if (basePoint == null) {
                    throw new Exception("ROU CALC OUT OF ROUTE");
                }
                // Interpolates along the found stretch, moving from basePoint toward endPoint by
                // the distance past basePoint's cumulative value. Example: basePoint at 1000 m and
                // a result of 1400 m put the point 400 m along.
                float bearNext = MapUtils.bearingBetween(basePoint.latitude, basePoint.longitude,
                        endPoint.latitude, endPoint.longitude);
                LatLong latLong = MapUtils.getDestinationPoint(new LatLong(basePoint.latitude, basePoint.longitude),
                        bearNext, meetingPoint.distance - basePoint.partialDist);
                // The result and the stretch it lies on are stored on the MeetingPoint.
                meetingPoint.setCoords(latLong.latitude, latLong.longitude);
                meetingPoint.basePoint = basePoint;
                meetingPoint.endPoint = endPoint;
            }
        } catch (Exception e) {
            // Each rejection above is an exception, so every case without a point returns null
            // here.
            e.printStackTrace();
            return null;
        }

        return meetingPoint;
    }

    /**
     * Returns the list itself. It is null before the first routing start, and otherwise an
     * ArrayList because both start methods build one.
     */
    public ArrayList<RoutingPoint> getRoutingList() {
        synchronized (lock) {
            return (ArrayList<RoutingPoint>) routingList;
        }
    }

    /**
     * Goal accessors each use the shared lock. handleRoutingUpdate writes them on every update,
     * and stopRouting returns them to the sentinels.
     */
    public void setGoalLatitude(double goalLat) {
        synchronized (lock) {
            this.goalLatitude = goalLat;
        }
    }

    public double getGoalLatitude() {
        synchronized (lock) {
            return goalLatitude;
        }
    }

    public void setGoalLongitude(double goalLon) {
        synchronized (lock) {
            this.goalLongitude = goalLon;
        }
    }

    public double getGoalLongitude() {
        synchronized (lock) {
            return goalLongitude;
        }
    }

    public void setGoalBearingNext(double goalBearingNext) {
        synchronized (lock) {
            this.goalBearingNext = goalBearingNext;
        }
    }

    public double getGoalBearingNext() {
        synchronized (lock) {
            return goalBearingNext;
        }
    }

    public void setGoalBearing(double goalBearing) {
        synchronized (lock) {
            this.goalBearing = goalBearing;
        }
    }

    public double getGoalBearing() {
        synchronized (lock) {
            return goalBearing;
        }
    }

    public void setGoalDistance(double goalDistance) {
        synchronized (lock) {
            this.goalDistance = goalDistance;
        }
    }

    public double getGoalDistance() {
        synchronized (lock) {
            return goalDistance;
        }
    }

    public void setGoalWpt(String goalWpt) {
        synchronized (lock) {
            this.goalWpt = goalWpt;
        }
    }

    public String getGoalWpt() {
        synchronized (lock) {
            return goalWpt;
        }
    }

    public void setGoalXtk(double goalXtk) {
        synchronized (lock) {
            this.goalXtk = goalXtk;
        }
    }

    public double getGoalXtk() {
        synchronized (lock) {
            return goalXtk;
        }
    }

    /**
     * Total ETE in hours; the boxes treat 0 as no value.
     */
    public void setTotalEte(double totalEte) {
        synchronized (lock) {
            this.totalEte = totalEte;
        }
    }

    public double getTotalEte() {
        synchronized (lock) {
            return totalEte;
        }
    }

    public void setTotalEta(Date eta) {
        synchronized (lock) {
            this.totalEta = eta;
        }
    }

    public Date getTotalEta() {
        synchronized (lock) {
            return totalEta;
        }
    }

    public void setNextEte(double nextEte) {
        synchronized (lock) {
            this.nextEte = nextEte;
        }
    }

    public double getNextEte() {
        synchronized (lock) {
            return nextEte;
        }
    }

    public void setNextEta(Date eta) {
        synchronized (lock) {
            this.nextEta = eta;
        }
    }

    public Date getNextEta() {
        synchronized (lock) {
            return nextEta;
        }
    }

    public void setFavEte(double ete) {
        synchronized (lock) {
            this.favEte = ete;
        }
    }

    public double getFavEte() {
        synchronized (lock) {
            return favEte;
        }
    }

    public void setFavEta(Date eta) {
        synchronized (lock) {
            this.favEta = eta;
        }
    }

    public Date getFavEta() {
        synchronized (lock) {
            return favEta;
        }
    }

    /**
     * Takes effect at the next routing update.
     */
    public void setOnlyFav(boolean isChecked) {
        synchronized (lock) {
            this.onlyFav = isChecked;
        }
    }

    public boolean isOnlyFav() {
        synchronized (lock) {
            return onlyFav;
        }
    }

    // server interaction
    public void clearSharedMap() {
        // Empties the shared map and broadcasts sharedDataChangeSignal so receivers can reload.
        sharedMap.clear();
        Intent sharedDataChangeIntent = new Intent();
        sharedDataChangeIntent.setAction("sharedDataChangeSignal");
        sendBroadcast(sharedDataChangeIntent);
    }

    /**
     * One course or heading change in degrees, together with the time it was recorded.
     */
    private class RotData {
        private float rot;
        private Date stamp;

        public RotData(float rot, Date initDate) {
            this.rot = rot;
            this.stamp = initDate;
        }
    }

    /**
     * Slots holding 511 count as empty.
     */
    private void initCogData() {
        for (int i = 0; i < cogData.length; i++) {
            cogData[i] = HEADING_NO_DISPONIBLE;
        }
    }

    /**
     * Fills both windows with zero changes stamped 600 ms apart, going back from now, so the
     * oldest is 9 s earlier. The spread keeps the first time spans positive: after the first real
     * update, the oldest remaining slot is 8.4 s before initialisation.
     */
    private void initRotData() {
        Calendar caldate = Calendar.getInstance();
        Calendar caldateh = Calendar.getInstance();
        for (int i = 0; i < cogRotArr.length; i++) {
            caldate.add(Calendar.MILLISECOND, -600);
            cogRotArr[i] = new RotData(0, caldate.getTime());
        }
        for (int i = 0; i < hdgRotArr.length; i++) {
            caldateh.add(Calendar.MILLISECOND, -600);
            hdgRotArr[i] = new RotData(0, caldateh.getTime());
        }
    }

    /**
     * Estimates rate of turn from the last 15 course changes, and heading changes when a heading
     * exists. Each slot stores the change since the previous update, and their sum is divided by
     * the seconds between the newest and oldest slot. Each change is taken the short way round,
     * between -180° and 180°, so 356° to 4° counts as +8°. Example: course going from 10° to 13°
     * within a window spanning 8.4 s gives sum 3 and estCogRot ≈ 0.36 °/s (a turn to starboard).
     */
    private void handleRotData() {
        // After a reset, the first update compares the course with itself, giving a change of 0.
        if (prevBearing == null) {
            prevBearing = this.getBearing();
        }
        for (int i = cogRotArr.length - 1; i > 0; i--) {
            cogRotArr[i] = cogRotArr[i - 1];
        }
        cogRotArr[0] = new RotData((float) RoutingPoint.semiCourse(RoutingPoint.normalizeCourse(this.getBearing() - prevBearing)), new Date());
        prevBearing = this.getBearing();
        // Seconds between the newest and the oldest slot.
        Double timediff = (cogRotArr[0].stamp.getTime() - cogRotArr[cogRotArr.length - 1].stamp.getTime()) / 1000.0;
        float sumCogRot = 0f;
        for (int i = 0; i < cogRotArr.length; i++) {
            sumCogRot = sumCogRot + cogRotArr[i].rot;
        }
        // A span that is not positive yields 0 instead of a division.
        if (timediff > 0) {
            estCogRot = (float) ((sumCogRot / timediff));
        } else {
            estCogRot = 0f;
        }

        // Heading rates are estimated only when the source reports a heading; otherwise the
        // estimate is marked unavailable.
        if (this.getHeading() != HEADING_NO_DISPONIBLE) {
            if (prevHeading == null) {
                prevHeading = (float) this.getHeading();
            }
            for (int i = hdgRotArr.length - 1; i > 0; i--) {
                hdgRotArr[i] = hdgRotArr[i - 1];
            }
            hdgRotArr[0] = new RotData((float) RoutingPoint.semiCourse(RoutingPoint.normalizeCourse(this.getHeading() - prevHeading)), new Date());
            prevHeading = (float) this.getHeading();
            timediff = (hdgRotArr[0].stamp.getTime() - hdgRotArr[hdgRotArr.length - 1].stamp.getTime()) / 1000.0;
            float sumHdgRot = 0f;
            for (int i = 0; i < hdgRotArr.length; i++) {
                sumHdgRot = sumHdgRot + hdgRotArr[i].rot;
            }
            if (timediff > 0) {
                estHdgRot = (float) ((sumHdgRot / timediff));
            } else {
                estHdgRot = 0f;
            }
        } else {
            estHdgRot = (float) ROT_NO_DISPONIBLE;
        }
    }

    /**
     * Lists the targets to show. Own MMSI is excluded, entries that isExpired(12) reports as
     * expired are skipped, and entries without a valid position are skipped.
     */
    private ArrayList<AisVesselModel> aisMapToList() {
        ArrayList<AisVesselModel> data = new ArrayList<>();
        AisVesselModel vesselModel;
        if (this.getAisMap() != null) {
            for (Map.Entry pairs : this.getAisMap().entrySet()) {
                //exclude yourself
                if (!pairs.getKey().equals(this.getMmsi())) {
                    vesselModel = (AisVesselModel) pairs.getValue();
                    // Solo se reportan los elementos no expirados y que tengan latitud y longitud validas
                    if (!vesselModel.isExpired(12) && vesselModel.latitude != LocationService.LATITUDE_NOT_AVAILABLE &&
                            vesselModel.longitude != LocationService.LONGITUDE_NOT_AVAILABLE) {
                        data.add(vesselModel);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Forwards simulator progress to the view model.
     */
    public void setAisSeekProgress(AisSeekBarModel aisSeekBarModel) {
        this.dataViewModel.setAisSeekData(aisSeekBarModel);
    }
}
