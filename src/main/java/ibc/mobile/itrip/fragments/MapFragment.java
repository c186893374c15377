/*
 * Drives a chart screen built on one mapsforge layer list: local map files are rendered on a disk
 * thread, optionally over online tiles, and own-ship, AIS, route, track, POI and tool overlays are
 * stacked above them. Fixes from DataViewModel move the own-ship layers, while routing,
 * cross-track and AIS playback state is read straight from the bound LocationService whenever
 * mBound is true. The own-ship layers exist only once createLabelLayers has posted
 * addOverlayLayers, which happens after the renderer layer is added. Background results come back
 * through runOnUiThreadIfFragmentAdded or runOnUiThread, and onPause stores the center and zoom
 * that initializeMapModel restores.
 */
package ibc.mobile.itrip.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import ibc.mobile.itrip.AppExecutors;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.Interfaces.MmsiInterface;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.adapters.InfoRecyclerAdapter;
import ibc.mobile.itrip.adapters.SelectedRoutesAdapter;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.dialogs.BottomInfoDialog;
import ibc.mobile.itrip.glide.SvgSoftwareLayerSetter;
import ibc.mobile.itrip.helpers.AisCatalog;
import ibc.mobile.itrip.helpers.UIHelper;
import ibc.mobile.itrip.mapsforge.ITripMapDataStoreLabelStore;
import ibc.mobile.itrip.mapsforge.MapGraphicFactory;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.models.LocationModel;
import ibc.mobile.itrip.overlay.AisMarker;
import ibc.mobile.itrip.overlay.IdentifiedPolyline;
import ibc.mobile.itrip.overlay.RotatingMarker;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.overlay.SafePolygon;
import ibc.mobile.itrip.overlay.SafePolyline;
import ibc.mobile.itrip.overlay.SelectablePolyline;
import ibc.mobile.itrip.pojo.ITripPoi;
import ibc.mobile.itrip.pojo.PoiModel;
import ibc.mobile.itrip.pojo.ProfileModel;
import ibc.mobile.itrip.pojo.RouteItem;
import ibc.mobile.itrip.pojo.RouteModel;
import ibc.mobile.itrip.pojo.RoutePoint;
import ibc.mobile.itrip.pojo.ServerMapfile;
import ibc.mobile.itrip.pojo.TrackModel;
import ibc.mobile.itrip.pojo.TrackPoint;
import ibc.mobile.itrip.routing.MeetingPoint;
import ibc.mobile.itrip.routing.Routing;
import ibc.mobile.itrip.routing.RoutingPoint;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.ColorUtils;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.ESRITileSource;
import ibc.mobile.itrip.utils.FormatUtils;
import ibc.mobile.itrip.utils.IconType;
import ibc.mobile.itrip.utils.LatLngValidator;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.utils.ServerUrl;
import ibc.mobile.itrip.utils.Validation;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.ITripViewModel;
import ibc.mobile.itrip.viewmodels.PoisViewModel;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;
import ibc.mobile.itrip.viewmodels.TracksViewModel;
import ibc.mobile.itrip.views.CustomSpinner;
import ibc.mobile.itrip.views.MapScaleBarImpl;
import ibc.mobile.itrip.views.MapScaleBarView;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import org.json.JSONArray;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.util.MapViewProjection;

/**
 * Map screen, built on a mapsforge MapView. It binds to LocationService in onCreate and requires
 * the host activity to implement OnMapFragmentListener.
 *
 * The screen has zoom, search, route and tool buttons, the XTK display, AIS contacts and AIS
 * playback controls, and observes DataViewModel for location, connection state and AIS data. It
 * draws routes, tracks and POIs from their view models, tracked vessel lines, the record line and
 * the measuring and route-editing tools as mapsforge layers, next to its own position overlays
 * and ship and shared marker layers. It hosts the route drawing sheet and keeps one draggable
 * floating card per AIS vessel, keyed by MMSI. POI lookups run on tap and by name, and POI picks
 * from the search spinner's adapter come back through OnITripPoiListener. The map position is
 * saved on pause.
 */
public class MapFragment  extends Fragment implements ITripPoiAdapter.OnITripPoiListener {
    // Container Activity must implement this interface
    public interface OnMapFragmentListener {
        /**
         * onResume calls this on the activity cast to ITripActivity once the download state
         * reaches COMPLETED_ALL; the reference held in mapFragmentCallback is not used for that
         * call.
         */
        public void onMapFragmentRefresh();
    }
    // region :: Fields
    public OnMapFragmentListener mapFragmentCallback;

    /**
     * Chain built by createTileMapfileLayers: the renderer layer on the disk executor, then
     * createLabelLayers on the same executor. Errors are printed and the chain completes with
     * null; onPause asks to cancel it only while it is unfinished.
     */
    private CompletableFuture<Void> layersFutureChain;

    /**
     * Futures of the two background loads started by showTrackedLines, one for other vessels'
     * tracks and one for the own track. onPause cancels both with interruption, and each task
     * checks the interrupt flag once before doing any work.
     */
    private Future<?> selfTrackFutureTask;
    private Future<?> othersTracksFutureTask;

    /**
     * Logged-in profile decoded with Gson from the "profile_json" entry of profilePrefs in
     * onCreateView; it is null when that entry is missing, since Gson returns null for a null
     * string.
     */
    private ProfileModel profileModel;

    private static final String AISPOPUP_POS_X = "aispopupPosX";
    private static final String AISPOPUP_POS_Y = "aispopupPosY";
    /**
     * Key under which onSaveInstanceState stores the activity-held snap flag; onCreateView reads
     * it back to re-enable snapping after recreation.
     */
    private static final String BUNDLE_SNAP_TO_LOCATION = "snapToLocation";
    /**
     * Keys of the map center and zoom in the activity-named preferences file. onPause writes them
     * and initializeMapModel reads them, falling back to 0, 0 and WHOLE_ZOOM_LEVEL on a first
     * start.
     */
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ZOOM_LEVEL = "zoomLevel";
    /**
     * Zoom level of the tile grid used for POI lookups: queryMapLocation reads the one tile at
     * this level that contains the tap, and queryMapString reads the tile range covering its fixed
     * search box.
     */
    private static final byte QUERY_ZOOM_LEVEL = 13;
    private static final byte WHOLE_ZOOM_LEVEL = 0;

    public static final int NO_WPT_TOOL = 0;
    public static final int LENGTH_WPT_TOOL = 1;

    /**
     * Ids stored in currentMapTool. toggleMapTools builds layers for LENGTH_MAP_TOOL and
     * ROUTE_MAP_TOOL; WPT_LENGTH_MAP_TOOL is entered from a long press on a route waypoint, whose
     * handler then calls initLengthWptTool; AREA_MAP_TOOL has no setup branch, so choosing it only
     * clears the other tools.
     */
    public static final int NO_MAP_TOOL = 0;
    public static final int LENGTH_MAP_TOOL = 1;
    public static final int AREA_MAP_TOOL = 2;
    public static final int WPT_LENGTH_MAP_TOOL = 3;
    public static final int ROUTE_MAP_TOOL = 4;

    /**
     * Behaviour of the route drawing sheet, created in onViewCreated. toggleMapTools,
     * initRouteTool and handleMovements all call it, so none of them may run before onViewCreated
     * has set it.
     */
    private BottomSheetBehavior sheetBehavior;

    /**
     * Grid of navigation info boxes; its items come from DataViewModel.getGridData and its column
     * count is replaced by cleanInfoBoxes on every resume.
     */
    private RecyclerView infoGrid;
    private InfoRecyclerAdapter infoAdapter;

    /**
     * markerArray is created in onViewCreated and holds the POI markers from showPoi, which
     * deletePoiMarker searches by id; meetingMarkers serves showMeetingMarker and
     * dropMeetingMarker; routeMarkerArray is replaced on each showRoute call and so holds only the
     * waypoints of the route drawn last.
     */
    List<SafeMarker> buoyArray, markerArray, buoyMarkers, meetingMarkers, routeMarkerArray;
    /**
     * Replaced on each showRoute call, like routeMarkerArray, so clearAllRoutesLayers only reaches
     * the line of the route drawn last.
     */
    List<SelectablePolyline> routePolylineArray;

    /**
     * When true, the next valid fix in onUpdateLocation turns snapping on and resets this flag, so
     * the centering happens once.
     */
    private boolean centerAtFirstFix;
    private Handler centerHandler;

    /**
     * One listener shared by every Glide flag load in updateOrInflateVesselView; being static, a
     * single instance serves all cards of all fragment instances.
     */
    private static final SvgSoftwareLayerSetter SVG_LISTENER = new SvgSoftwareLayerSetter();
    // Vista
    /* Just a simple MapView */
    public MapView mapView;

    // Preferences frontend
    // Prefs for the defaults
    private PreferencesFacade defPreferencesFacade, profilePrefs;
    // Prefs for the activity
    private AndroidPreferences preferencesFacade;

    private static MapFragment instance;

    /**
     * Spinner whose adapter is swapped to a SelectedRoutesAdapter over selectedRoutes when a route
     * line is long-pressed; picking an entry with an id above 0 opens the navigation-direction
     * dialog.
     */
    private CustomSpinner routesSpinner;

    /**
     * Index 0 is the in-memory cache of the map file renderer. Index 1 exists only when
     * currentBaseLayer is not 0; it is the two-level cache used by the download layer and purged
     * through ITripViewModel's purge flag.
     */
    protected List<TileCache> tileCaches = new ArrayList<TileCache>();
    /**
     * The same list as layerManager.getLayers(), kept from onCreateView.
     */
    private Layers mapLayers;
    // Layer Manager
    private LayerManager layerManager;
    /**
     * Store over the base .map files of the Nautic folder, rebuilt on each
     * createTileRendererLayersAsync run with the RETURN_ALL policy so data from every file is
     * used.
     */
    private MultiMapDataStore multiMapDataStore;
    private TileRendererLayer tileRendererLayer;
    private TileRendererLayer overlayRendererLayer;
    /**
     * Online tile layer; it stays null when currentBaseLayer is 0 or matches no branch of
     * createDownloadLayer, and onResume and onPause check for null before resuming or pausing it.
     */
    private TileDownloadLayer downloadLayer;
    /**
     * labelLayer draws the POI map file, and whether it is in the layer list gates both POI
     * searches. createLabelLayers sets it to null at the start of each run and only assigns it
     * when the file loads.
     */
    private LabelLayer labelLayer;
    private ITripMapDataStoreLabelStore labelStore;
    /**
     * Label layer drawn from label_itrip_sond.map when that file exists; null otherwise.
     */
    private LabelLayer sondLayer;
    private ITripMapDataStoreLabelStore sondStore;

    /* Local fragment members */
    private ITripViewModel iTripViewModel;
    /**
     * These four come from the application's ViewModel store in onCreateView, so their data
     * outlives this fragment and its views; iTripViewModel instead comes from the activity's store
     * in onCreate.
     */
    private DataViewModel dataViewModel;
    private PoisViewModel poisViewModel;
    private RoutesViewModel routesViewModel;
    private TracksViewModel tracksViewModel;

    // Current base layer
    private int currentBaseLayer;
    /**
     * Hardware-acceleration preference read in onCreateView; setGraphicAccelerationType picks the
     * MapView layer type from it.
     */
    private Boolean currentHwAcceleration;
    private String currentNightMode;
    /**
     * Set from the "rotationMode" preference in onResume; the value "heading" makes snapToMe and
     * onUpdateLocation prefer the fix's heading over its bearing whenever a heading is available.
     */
    private String currentRotationMode;
    /**
     * Tile size read as a string preference and parsed; onResume parses the preference again and
     * purges both caches when the value differs.
     */
    private int currentTileSize;
    /**
     * Center and zoom recorded on ACTION_DOWN in handleMovements; ACTION_MOVE compares the live
     * center with lastMapCenter to tell that the user is panning.
     */
    private LatLong lastMapCenter;
    private Integer lastZoomLevel;
    /**
     * Unit preference passed to FormatUtils for the length tool readout and for distances and
     * speeds on the AIS cards.
     */
    String measureUnit;

    /**
     * Bitmap of the last info bubble built by a waypoint tap or one of the showBubble methods; its
     * reference count is raised right after creation.
     */
    private Bitmap bubble;
    // Box line
    private Polyline boxLine;
    /**
     * Own-track line: addTrackingLayer creates it, showTrackedLines fills it from the stored track
     * and observeTracking appends live self points.
     */
    private Polyline recordLine;
    // Routing line
    private Polyline routingLine;
    /**
     * routeWay joins the points of the route being drawn and routeToolWay is the dashed segment
     * from the last point to the map center; lengthToolWay, lengthToolCircle and
     * lengthToolEndMarker belong to the length tools. All of them are kept in toolsItems.
     */
    private Polyline routeWay;
    private Polyline routeToolWay;
    private Polyline lengthToolWay;
    private Circle lengthToolCircle;
    private Marker lengthToolEndMarker;
    /* Tool Marker: */
    private Marker toolMarker;
    /**
     * Marker that onUpdateLocation moves to the routing goal while the service is routing and the
     * marker is in the layer list.
     */
    private SafeMarker focusMarker;
    // Self marker
    private RotatingMarker selfMarker;
    // Self heading line
    private Polyline selfHeadingLine;
    // Self motion line
    private Polyline selfMotionLine;
    // Self motion point
    private Marker selfMotionPoint;
    // Self shape
    private Polygon selfShape;
    /**
     * circleLayers holds the five fixed circles of drawCircleLayers, ringLayers the range rings
     * and proyShapes the projected hull outlines of onUpdateLocation; each list is emptied by its
     * drop method before being refilled.
     */
    private List<Layer> circleLayers;
    private List<Layer> ringLayers;
    private List<Layer> proyShapes;
    // Shared marker overlays
    private ArrayList<Layer> sharedLayers;
    // Ships marker overlays
    private ArrayList<Layer> shipLayers;
    /**
     * Synchronized list with one line per tracked AIS vessel; showTrackedLines reaches it from a
     * worker thread, so iteration over it happens inside synchronized blocks.
     */
    private List<IdentifiedPolyline> trackedLines;

    /**
     * True while an info-grid item is being dragged; the grid data observer skips updates
     * meanwhile so the order on screen is not overwritten mid-gesture.
     */
    private boolean isDragging = false;
    private boolean isAisDragging = false;
    private boolean snapToLocation = false;

    /**
     * Floating card per checked vessel, keyed by MMSI; updateOrInflateVesselView adds to it, the
     * card's close button removes from it and onDestroyView clears it.
     */
    private final Map<Integer, View> activeVesselViews = new HashMap<>();

    // POI search spinner
    private Spinner searchSpinner;
    private SearchView searchView;

    private FrameLayout bottomSheet;
    private FrameLayout backPaneLayout;
    private FrameLayout lengthToolLayout;
    private FrameLayout markerLayout;
    private FrameLayout rightMenuLayout;
    private FrameLayout snapToLocationLayout;
    private FrameLayout zoomInLayout;
    private FrameLayout zoomOutLayout;
    private ImageView aisPlayImageView;
    private ImageView crossView;
    private ImageView lengthToolView;
    private ImageView markerView;
    private ImageView rightMenuButton;
    private ImageView routeToolView;
    private ImageView snapToLocationView;
    private ImageView zoomInView;
    private ImageView zoomOutView;
    private TextView aisBuffTextView;
    private TextView shortInfoView;
    private SeekBar aisSeekBar;
    private SeekBar xtkBar;
    private Button addPointButton;
    private Button saveRouteButton;
    private EditText routeNameView;
    private EditText routePointView;

    /**
     * False while the user holds the AIS seek bar, so the seek-data observer does not move the
     * thumb under their finger.
     */
    private boolean updateAisSeekBar = true;
    /********MAP TOOLS**********/
    private List<Layer> toolsItems = new ArrayList<Layer>();
    /**
     * toolsItems, above, holds every layer a measuring or route tool adds, and clearToolItems
     * removes them all. routeItems holds the dot markers redrawToolRoute places on each drawn
     * route point and is emptied by clearRouteItems.
     */
    private List<Layer> routeItems = new ArrayList<Layer>();

    /*Route, StartWpt, EndWpt, ...*/
    private Integer[] lengthWptArr = {null, null, null, null, null};
    /**
     * lengthWptArr above keeps the route id in slot 0, the start waypoint id in slot 1 and the end
     * waypoint id in slot 2. wptMeasuring is true from the long press on the start waypoint until
     * a tap on an end waypoint of the same route; while it is true, ACTION_DOWN keeps the tool's
     * layers on the map.
     */
    private boolean wptMeasuring = false;

    /**
     * Active map tool id. toggleMapTools switches it, the memRoute observer forces ROUTE_MAP_TOOL
     * whenever the drawn route has points, and handleMovements reads it on every touch.
     */
    private int currentMapTool = NO_MAP_TOOL;
    private int currentWptTool = NO_WPT_TOOL;
    /********END MAP TOOLS**********/

    private Tile currTile = null;
    private int tac = 0;

    /**
     * Routes under a long press on route lines. The first entry is a placeholder with id 0 that
     * the spinner selection ignores; the list is cleared 500 ms after the spinner closes.
     */
    private List<RouteItem> selectedRoutes = new ArrayList<RouteItem>();
    // endregion

    @Override
    public void onITripPoiClick(ITripPoi poi) {
    }

    // Devuelve un MapFragment
    public static MapFragment newInstance() {
        MapFragment frag = new MapFragment();
        return frag;
    }

    /**
     * Binding starts here, but mService is only set later in onServiceConnected, so most service
     * uses below are guarded by mBound. ITripViewModel comes from the activity's store, unlike the
     * application-scoped models fetched in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent locationService = new Intent(getActivity(), LocationService.class);
        getActivity().bindService(locationService, mConnection, Context.BIND_AUTO_CREATE);
        super.onCreate(savedInstanceState);
        iTripViewModel = new ViewModelProvider(requireActivity()).get(ITripViewModel.class);
    }

    /**
     * Turns on the options menu, so onCreateOptionsMenu inflates menu_map.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The snap flag lives on ITripActivity; saving it lets onCreateView re-enable snapping after
     * the view is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_SNAP_TO_LOCATION, ((ITripActivity)getActivity()).snapToLocation);
    }

    /**
     * Clears the activity-held flag and removes the tint from the button; the map stays where it
     * is.
     */
    public void disableSnapToLocation(final boolean storeInPreferences) {
        ((ITripActivity)getActivity()).snapToLocation = false;
        snapToLocationView.getDrawable().setColorFilter(null);
    }

    /**
     * Sets the flag and tints the button. Without screen offset the map is centered at once; with
     * it only a toast is shown, and the offset centering waits for the next fix, since
     * onUpdateLocation calls snapToMe while the flag is set.
     */
    public void enableSnapToLocation(final boolean storeInPreferences) {
        ((ITripActivity)getActivity()).snapToLocation = true;

        if (!((ITripActivity)getActivity()).isScreenOffset()) {
            snapToMe();
        } else {
            // Mostramos un mensaje indicando que se está calculando el offset
            if (mBound && mService.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE && mService.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
                Toast.makeText(getActivity(), "Calculando offset de pantalla...", Toast.LENGTH_SHORT).show();
            }
        }

        // Blue tint: holo_blue_dark unless the activity is in MODE_NIGHT_YES, then
        // holo_blue_bright.
        PorterDuffColorFilter colorFilter =
            new PorterDuffColorFilter(ContextCompat.getColor(requireContext(),
                (((ITripActivity)requireActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES)?
                android.R.color.holo_blue_dark: android.R.color.holo_blue_bright), PorterDuff.Mode.SRC_IN);
        snapToLocationView.getDrawable().setColorFilter(colorFilter);
    }

    /**
     * Needs a bound service and a valid fix; otherwise it does nothing. Without screen offset the
     * fix becomes the map center. With it, the center is pushed ahead of the boat along the
     * heading or bearing, so the boat sits off-center with more chart shown in front of it.
     */
    public void snapToMe() {
        if (mBound && mService.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE && mService.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
            if (((ITripActivity) getActivity()).isScreenOffset()) {

                // Calculo del offset para desplazar el centro de la pantalla según el rumbo
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                double semiWidth = (double) dm.widthPixels / 2;
                double semiHeight = (double) dm.heightPixels / 2;
                double rotation;

                // The heading is used only in "heading" rotation mode with a heading available;
                // otherwise the service's bearing sets the direction.
                if (currentRotationMode.equals("heading") && mService.getHeading() != LocationService.HEADING_NO_DISPONIBLE) {
                    rotation = (double) mService.getHeading();
                } else {
                    rotation = (double) mService.getBearing();
                }

                // Evitamos el 0 (no rota)
                if (rotation == 0.0) rotation = 359.99999;
                // Branch for a map that onUpdateLocation does not rotate (isNorthFixed false): the
                // shift is a screen vector toward the heading, half the screen diagonal long,
                // scaled down until it fits inside the half-width and half-height.
                if (!((ITripActivity) getActivity()).isNorthFixed()) {
                    // Limitamos el desplazamiento a los bordes de la pantalla
                    double diagonal_length = Math.sqrt(Math.pow(semiWidth, 2) + Math.pow(semiHeight, 2));
                    double cateto_opuesto = Math.sin(Math.toRadians(rotation)) * diagonal_length;
                    double cateto_adyacente = -Math.cos(Math.toRadians(rotation)) * diagonal_length;
                    // Example on a 1080 × 1920 screen: semiWidth 540, semiHeight 960, diagonal ≈
                    // 1101.4. At rotation 90 the x part is ≈ 1101.4 > 540, so both parts are
                    // scaled by 540 / 1101.4 ≈ 0.49, giving x 540 and y ≈ 0; the final shift below
                    // is 0.7 × 540 = 378 px east.
                    if (cateto_opuesto > semiWidth) {
                        double proportion = semiWidth / cateto_opuesto;
                        cateto_opuesto = proportion * cateto_opuesto;
                        cateto_adyacente = proportion * cateto_adyacente;
                    } else if (cateto_opuesto < -semiWidth) {
                        double proportion = -semiWidth / cateto_opuesto;
                        cateto_opuesto = proportion * cateto_opuesto;
                        cateto_adyacente = proportion * cateto_adyacente;
                    }

                    // The vertical part is clamped the same way; scaling both parts by one
                    // proportion keeps the direction of the shift unchanged.
                    if (cateto_adyacente > semiHeight) {
                        double proportion = semiHeight / cateto_adyacente;
                        cateto_opuesto = proportion * cateto_opuesto;
                        cateto_adyacente = proportion * cateto_adyacente;
                    } else if (cateto_adyacente < -semiHeight) {
                        double proportion = -semiHeight / cateto_adyacente;
                        cateto_opuesto = proportion * cateto_opuesto;
                        cateto_adyacente = proportion * cateto_adyacente;
                    }
                    // Convertimos la posición de la barquita a pixeles, desplazamos y luego volvemos a
                    // reconvertir
                    MapViewProjection mapViewProjection = new MapViewProjection(mapView);
                    // The boat position is converted to view pixels, moved by 70% of the clamped
                    // vector and converted back to a LatLong that becomes the new center.
                    Point centerPixels = mapViewProjection.toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));
                    double moveX = centerPixels.x + (cateto_opuesto * 0.7);
                    double moveY = centerPixels.y + (cateto_adyacente * 0.7);
                    LatLong destLatLong = mapViewProjection.fromPixels(moveX, moveY);
                    // Movemos la posición
                    mapView.getModel().mapViewPosition.setCenter(destLatLong);
                } else {
                    // Rotating-map branch: the point 0.7 × semiHeight pixels below the boat on
                    // screen gives a ground distance, and the new center is placed that far from
                    // the boat along the rotation angle. With the map turned so the course points
                    // up, the boat appears 0.7 × semiHeight below the center, e.g. 672 px on a
                    // 1920-px-tall screen.
                    MapViewProjection mapViewProjection = new MapViewProjection(mapView);
                    Point centerPixels = mapViewProjection.toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));
                    double moveY = centerPixels.y + (semiHeight * 0.7);
                    LatLong prevLatLong = mapViewProjection.fromPixels(centerPixels.x, moveY);
                    LatLong destLatLong;
                    // Because a zero rotation was replaced above, this test only falls through for
                    // negative values, which keep the unprojected point.
                    if (rotation > 0) {
                        double dist = MapUtils.distanceBetween(mService.getLatitude(), mService.getLongitude(), prevLatLong.latitude, prevLatLong.longitude);
                        destLatLong = MapUtils.getDestinationPoint(new LatLong(mService.getLatitude(), mService.getLongitude()), rotation, dist);
                    } else {
                        destLatLong = prevLatLong;
                    }
                    mapView.getModel().mapViewPosition.setCenter(destLatLong);
                }
            } else {
                // No screen offset: the fix itself becomes the center.
                mapView.getModel().mapViewPosition.setCenter(new LatLong(mService.getLatitude(), mService.getLongitude()));
            }

        }
    }

    /**
     * Get the snap to location option.
     *
     * @return true if the map is snapping to location, false otherwise.
     */
    public boolean isSnapToLocationEnabled() {
        return ((ITripActivity) getActivity()).snapToLocation;
    }

    /**
     * @return true if the map should be centered when the first location fix is available; false otherwise.
     */
    private boolean isCenterAtFirstFix() {
        return centerAtFirstFix;
    }

    /**
     * @param centerAtFirstFix whether the map should be centered when the first location fix is available.
     */
    private void setCenterAtFirstFix(boolean centerAtFirstFix) {
        this.centerAtFirstFix = centerAtFirstFix;
    }

    /**
     * Fails fast with a ClassCastException naming the activity when it does not implement
     * OnMapFragmentListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mapFragmentCallback = (OnMapFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMapFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mapFragmentCallback = null; // remove reference to activity to prevent leaks
    }

    /**
     * Cards are removed with the view and the MMSI registry is emptied, so a new view starts
     * without stale cards; their saved positions stay in DataViewModel and are applied again when
     * updateOrInflateVesselView inflates fresh cards.
     */
    @Override
    public void onDestroyView() {
        // Limpiamos todas las vistas para evitar fugas de memoria
        if (getView() != null) {
            ViewGroup floatingContainer = getView().findViewById(R.id.floatingContainer);
            if (floatingContainer != null) {
                floatingContainer.removeAllViews();
            }
        }
        // Limpiamos el registro de barquitas
        activeVesselViews.clear();
        // Continuar con el desmontaje de la vista
        super.onDestroyView();
    }

    /**
     * True for large and xlarge screen layouts; onCreateView uses it to raise the short info text
     * to 20sp.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Atajo para manejo de localización
     */
    private LocationService mService;
    /**
     * mService is set only by onServiceConnected; onServiceDisconnected clears mBound but keeps
     * the old reference, so callers test mBound rather than mService for null.
     */
    private boolean mBound = false;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Once bound, the AIS playback bar mirrors the service: a paused simulator shows the play
        // icon, a running one the pause icon, and the label shows the current AIS file's base
        // name, or the buffering text while the activity's file name is empty.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            setAisBarPlayButton((mService.isAisSimulatorPaused())?getActivity().getResources().getDrawable(R.drawable.baseline_play_circle_outline_24):getActivity().getResources().getDrawable(R.drawable.baseline_pause_circle_outline_24));
            setAisPlayTextView((!((ITripActivity)getActivity()).getCurrentAisFileName().equals(""))?new File(((ITripActivity)getActivity()).getCurrentAisFileName()).getName():getActivity().getResources().getString(R.string.label_buffering));
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

  /**
   * Order matters here: view models and preferences first, then the layout and controls, then the
   * map model position, scale bar and zoom limits, and only then the tile caches, download layer
   * and asynchronous renderer. createDownloadLayer takes tileCaches.get(1), so createTileCaches
   * must run first. Observers are registered last, against the view lifecycle.
   */
  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState) {

    ITripApplication app = (ITripApplication) requireActivity().getApplication();
    dataViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
    routesViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(RoutesViewModel.class);
    tracksViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(TracksViewModel.class);
    poisViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(PoisViewModel.class);
    // Map position preferences live in a private file named after the activity class, the same
    // name getPersistableId returns; the default shared preferences hold the user settings.
    preferencesFacade = new AndroidPreferences(requireActivity().getSharedPreferences(getActivity().getClass().getSimpleName(), Context.MODE_PRIVATE));
    defPreferencesFacade = new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));

    // Unit for the length tool and the AIS cards, read once per view creation.
    measureUnit = defPreferencesFacade.getString("measureUnit", getResources().getString(R.string.pref_measure_unit_default));

    // Retrieve the logged user data
    profilePrefs = new AndroidPreferences(requireActivity().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));
    Gson gson = new Gson();
    String profile_json = profilePrefs.getString("profile_json", null);
    Type type = new TypeToken<ProfileModel>() {
    }.getType();
    // null when no profile JSON has been stored.
    profileModel = gson.fromJson(profile_json, type);

    // Current display preferences
    currentNightMode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
    // The tile size is stored as a string; onResume parses it again to detect a change.
    currentTileSize = Integer.parseInt(defPreferencesFacade.getString("tileSize", getString(R.string.pref_tilesize_default)));
    currentHwAcceleration = defPreferencesFacade.getBoolean("hwAccelerated", false);

    mapView = null;

    // Inflate the Fragment
    View layoutView;
    layoutView = inflater.inflate(R.layout.fragment_map_itrip, container, false);

    // Initialize the mapview
    mapView = (MapView) layoutView.findViewById(R.id.mapView);

    // Applied before the map is set up: a software layer when the preference is off, the default
    // layer type otherwise.
    setGraphicAccelerationType();

    //Centering recentering support
    centerHandler = new Handler();

    // Right menu and zoom buttons
    rightMenuLayout = layoutView.findViewById(R.id.rightMenuLayout);
    // Opens the activity's right drawer.
    rightMenuButton = layoutView.findViewById(R.id.rightMenuButton);
    rightMenuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((ITripActivity) getActivity()).openRightDrawer();
      }
    });
    zoomInLayout = layoutView.findViewById(R.id.zoomInLayout);
    zoomInView = layoutView.findViewById(R.id.zoomInButton);
    // Zoom clicks are taken on the surrounding layouts; each click changes the map zoom by one
    // level.
    zoomInLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mapView.getModel().mapViewPosition.zoomIn();
      }
    });
    zoomOutLayout = layoutView.findViewById(R.id.zoomOutLayout);
    zoomOutView = layoutView.findViewById(R.id.zoomOutButton);
    zoomOutLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mapView.getModel().mapViewPosition.zoomOut();
      }
    });

    searchView = layoutView.findViewById(R.id.searchButton);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextSubmit(String query) {
        // The field is emptied and collapsed before the lookup starts; queryMapString searches on
        // a worker thread and opens the result spinner itself. Returning false leaves the
        // SearchView's default submit handling in place.
        searchView.setQuery("", false);
        searchView.setIconified(true);
        queryMapString(query);
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });

    // Initialize Search Spinner behavior
    searchSpinner = layoutView.findViewById(R.id.searchSpinner);
    searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(
        AdapterView<?> adapterView,
        View view,
        int i,
        long l) {
        ITripPoi poi = (ITripPoi) searchSpinner.getSelectedItem();

        // Entries with empty coordinate strings, such as the no-results entry, leave the map where
        // it is; others are parsed and become the center. A Spinner selects its first entry when
        // given a new adapter, so this can run without a user pick.
        if (!poi.getLongitude().equals("") && !poi.getLatitude().equals("")) {
          setMapCenter(new LatLong(Double.parseDouble(poi.getLatitude()), Double.parseDouble(poi.getLongitude())));
        }
      }

      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    // Clear the selected routes shortly after the routes spinner closes
    routesSpinner = layoutView.findViewById(R.id.routesSpinner);
    routesSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
      @Override
      public void onSpinnerClosed() {
        if (routesSpinner.getAdapter() instanceof SelectedRoutesAdapter) {
          // The clear runs 500 ms later and checks the adapter type again, since it may have been
          // swapped in the meantime; the next long press then starts a new list with the
          // placeholder first.
          routesSpinner.postDelayed(() -> {

            if (routesSpinner.getAdapter() instanceof SelectedRoutesAdapter) {
              selectedRoutes.clear();
              ((SelectedRoutesAdapter) routesSpinner.getAdapter()).notifyDataSetChanged();
            }
          }, 500);
        }
      }
    });
    routesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(
        AdapterView<?> adapterView,
        View view,
        int i,
        long l) {
        RouteItem routeItem = (RouteItem) routesSpinner.getSelectedItem();
        // Id 0 is the placeholder and opens nothing. The dialog's two choices call onRouteNavIni
        // with 0 for the ascending direction and 1 for the descending one, then close the dialog.
        if (routeItem != null && routeItem.getId() > 0) {
          LayoutInflater inflater = LayoutInflater.from(requireContext());
          View dialogView = inflater.inflate(R.layout.nav_direction_dialog, null);
          TextView ascView = dialogView.findViewById(R.id.ascView);
          TextView descView = dialogView.findViewById(R.id.descView);

          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext()).setTitle(R.string.label_nav_direction).setView(dialogView).setIcon(R.drawable.baseline_navigation_24);

          AlertDialog dialog = alertDialogBuilder.create();

          ascView.setOnClickListener(v -> {
            ((ITripActivity) requireActivity()).onRouteNavIni(routeItem.getId(), 0);
            dialog.dismiss();
          });

          descView.setOnClickListener(v -> {
            ((ITripActivity) requireActivity()).onRouteNavIni(routeItem.getId(), 1);
            dialog.dismiss();

          });
          dialog.show();
        }
      }

      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    // Snap-to-location button here
    snapToLocationLayout = layoutView.findViewById(R.id.snapToLocationLayout);
    snapToLocationView = (ImageView) layoutView.findViewById(R.id.snapToLocationView);
    // Restores snapping after recreation; it must follow the lookup of snapToLocationView, which
    // enableSnapToLocation tints.
    if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_SNAP_TO_LOCATION))
      enableSnapToLocation(true);
    snapToLocationLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isSnapToLocationEnabled())
          disableSnapToLocation(true);
        else
          enableSnapToLocation(true);
      }
    });

    // Marker Tool button here
    markerLayout = layoutView.findViewById(R.id.markerLayout);
    markerView = (ImageView) layoutView.findViewById(R.id.markerView);
    // Opens the activity's marker dialog for a new marker, id 0, at the current map center.
    markerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setToolMarker();
      }
    });

    lengthToolLayout = layoutView.findViewById(R.id.lengthToolLayout);
    lengthToolView = (ImageView) layoutView.findViewById(R.id.lengthToolView);
    // A second click on the same tool turns it off; see toggleMapTools.
    lengthToolLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleMapTools(LENGTH_MAP_TOOL);
      }
    });

    routeToolView = (ImageView) layoutView.findViewById(R.id.routeToolView);
    routeToolView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleMapTools(ROUTE_MAP_TOOL);
      }
    });

    //Crosshair marker
    crossView = (ImageView) layoutView.findViewById(R.id.crosshairImage);

    //XTK nav info view
    shortInfoView = (TextView) layoutView.findViewById(R.id.shortInfoView);
    if (isTablet(getActivity()))
      shortInfoView.setTextSize(20);

    xtkBar = (SeekBar) layoutView.findViewById(R.id.xtkBar);
    // The cross-track bar is display only: any user change is reset to the progress captured when
    // the touch began.
    xtkBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      int originalProgress;

      @Override
      public void onProgressChanged(
        SeekBar seekBar,
        int progress,
        boolean fromUser) {
        if (fromUser) {
          xtkBar.setProgress(originalProgress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        originalProgress = xtkBar.getProgress();
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    // Draws the initial thumb; before the service is bound this is the centered thumb with 0 m.
    updateXtkBarThumb();
    updateXtkBarVisibility();

    // AIS playback bar
    backPaneLayout = (FrameLayout) layoutView.findViewById(R.id.backPaneLayout);
    aisBuffTextView = (TextView) layoutView.findViewById(R.id.aisBuffTextView);
    aisPlayImageView = (ImageView) layoutView.findViewById(R.id.aisPlayImageView);
    aisSeekBar = (SeekBar) layoutView.findViewById(R.id.playSeekBar);
    // Dragging stops observer updates of the bar; on release the simulator restarts from the
    // chosen position with the activity's current AIS file, the loading bar shows and the label
    // says buffering until the seek data reports initialized.
    aisSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(
        SeekBar seekBar,
        int i,
        boolean b) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        updateAisSeekBar = false;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (mBound) {
          ((ITripActivity) getActivity()).showLoadingBar();
          setAisPlayTextView(getActivity().getResources().getString(R.string.label_buffering));
          mService.startGpsModeAisSim(((ITripActivity) getActivity()).getCurrentAisFileName(), seekBar.getProgress());
        }
        updateAisSeekBar = true;
      }
    });
    updateAisBarVisibility();

    // Toggles the simulator and swaps the icon: pause while playing, play while paused. Does
    // nothing before the service is bound.
    aisPlayImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mBound) {
          if (mService.isAisSimulatorPaused()) {
            mService.resumeGpsModeAisSim();
            setAisBarPlayButton(getActivity().getResources().getDrawable(R.drawable.baseline_pause_circle_outline_24));
          } else {
            mService.pauseGpsModeAisSim();
            setAisBarPlayButton(getActivity().getResources().getDrawable(R.drawable.baseline_play_circle_outline_24));
          }
        }
      }
    });

    // Sets up the map model
    initializeMapModel();

    mapView.setClickable(true);
    // Runs before layout, so the MapView's width and height are still 0 here; at this point the
    // call mainly applies the tile size preference.
    setMapTileSize();

    //disable mapsforge map scale bar since we use our own!
    mapView.getMapScaleBar().setVisible(false);

    {
      // A custom scale bar view replaces the hidden built-in one, showing metric first and
      // imperial second, and follows the map position as an observer.
      MapScaleBarImpl mapScaleBar = new MapScaleBarImpl(this.mapView.getModel().mapViewPosition, this.mapView.getModel().mapViewDimension, AndroidGraphicFactory.INSTANCE, this.mapView.getModel().displayModel);
      mapScaleBar.setVisible(true);
      mapScaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.BOTH);
      mapScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
      mapScaleBar.setSecondaryDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
      MapScaleBarView mapScaleBarView = (MapScaleBarView) layoutView.findViewById(R.id.mapScaleBarView);
      mapScaleBarView.setMapScaleBar(mapScaleBar);
      this.mapView.getModel().mapViewPosition.addObserver(mapScaleBarView);
    }

    // Zoom range 0 to 24 on the controls, matching the limits initializePosition puts on the
    // model.
    mapView.setBuiltInZoomControls(false);

    mapView.getMapZoomControls().setZoomLevelMin((byte) 0);
    mapView.getMapZoomControls().setZoomLevelMax((byte) 24);

    // Replaces a 0, 0 center, which initializeMapModel yields when nothing was stored, with the
    // default position.
    initializePosition(mapView.getModel().mapViewPosition);

    layerManager = mapView.getLayerManager();
    mapLayers = layerManager.getLayers();
    shipLayers = new ArrayList<>();
    sharedLayers = new ArrayList<>();
    buoyMarkers = new ArrayList<>();
    ringLayers = new ArrayList<>();
    // Synchronized because showTrackedLines reaches it from worker threads.
    trackedLines = Collections.synchronizedList(new ArrayList<IdentifiedPolyline>());
    proyShapes = new ArrayList<>();
    circleLayers = new ArrayList<>();
    meetingMarkers = new ArrayList<>();

    // Base map id from ITripViewModel; it decides whether an online cache and a download layer
    // exist and which render theme the renderer uses.
    currentBaseLayer = iTripViewModel.getCurrentBaseMap();

    createTileCaches();
    createDownloadLayer();

    // Returns at once; the renderer, label and own-ship layers are added later on the UI thread.
    createTileMapfileLayers();

    // The event goes to the MapView first, so the center that handleMovements reads already
    // reflects this move. Returning true consumes every touch, so the view gets no other click
    // handling.
    mapView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(
        View view,
        MotionEvent motionEvent) {
        mapView.onTouchEvent(motionEvent);
        handleMovements(motionEvent);
        return true; // event consumed
      }
    });

    // Location observer
    dataViewModel.getLocationData().observe(getViewLifecycleOwner(), locationModel -> {
      // Only non-null location models reach onUpdateLocation.
      if (locationModel != null) {
        onUpdateLocation(locationModel);
      }
    });

    // Connection state observer
    dataViewModel.getConnState().observe(getViewLifecycleOwner(), connState -> {
      try {
        if (connState != null) {

          // On connection loss the own-ship marker becomes an unrotated question mark, placed at
          // the service's last fix or at the map center when the service has none; while unbound
          // its position is left as it was.
          if (!connState) {
            if (selfMarker != null) {
              int osdResource;
              if (((ITripActivity) getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                osdResource = R.drawable.question_red;
              else
                osdResource = R.drawable.question_white;

              selfMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(osdResource)));
              selfMarker.setRotation(0);

              if (mBound) {
                if (mService.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE && mService.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
                  selfMarker.setLatLong(new LatLong(mService.getLatitude(), mService.getLongitude()));
                } else {
                  selfMarker.setLatLong(mapView.getModel().mapViewPosition.getCenter());
                }
              }
              selfMarker.requestRedraw();
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    });

    initializeDynamicGrid(layoutView);

    // New AIS data: redraw ship markers
    dataViewModel.getAisData().observe(getViewLifecycleOwner(), data -> {
      // Every AIS update redraws from scratch: all ship layers are removed, then each vessel's
      // hull, vector, icon and meeting marker, or its aid marker, is built again.
      dropShipMarkers();
      // The checked list is taken from the LiveData and edited in place, then posted back after
      // the loop, which wakes the card observer below.
      List<AisVesselModel> checkedVessels = dataViewModel.getAisCheckedData().getValue();

      for (AisVesselModel vessel : data) {
        try {

          // The vessel's own checked flag decides: checked vessels are added once, unchecked ones
          // removed.
          if (vessel.isChecked()) {
            if (!checkedVessels.contains(vessel)) {
              checkedVessels.add(vessel);
            }
          } else {
            if (checkedVessels.contains(vessel))
              checkedVessels.remove(vessel);
          }

          // Contacts without a position still update the checked list but get no map layers.
          if (vessel.latitude != LocationService.LATITUDE_NOT_AVAILABLE && vessel.longitude != LocationService.LONGITUDE_NOT_AVAILABLE) {
            int mmsid = vessel.mmsi;
            String itemName = vessel.vessel_name;
            // The label falls back from the vessel name to the MMSI text, then to "AIS Ship".
            if (itemName == null || itemName.isEmpty()) {
              itemName = vessel.mmsi.toString();
            }
            if (itemName == null || itemName.isEmpty()) {
              itemName = "AIS Ship";
            }

            LatLong itemPoint = new LatLong(vessel.latitude, vessel.longitude);

            // message_type 21 takes the aid branch further down; all other types are drawn as
            // ships.
            if (vessel.message_type != 21) {

              // The hull turns to the heading when it is available, otherwise to the course.
              Float ctw = vessel.course.floatValue();
              Double heading = vessel.heading != LocationService.HEADING_NO_DISPONIBLE ? vessel.heading.doubleValue() :
                (double) ctw.floatValue();

              final Paint paintFill = MapUtils.createPaint(Color.parseColor("#80CCCCCC"), 2, Style.FILL);
              final int strokeColor = ContextCompat.getColor(getContext(), R.color.colorOnSecondary);
              final Paint paintStroke = MapUtils.createPaint(strokeColor, 2, Style.STROKE);

              SafePolygon shipOverlay = new SafePolygon(paintFill, paintStroke, AndroidGraphicFactory.INSTANCE, this.mapView.getModel().displayModel);

              // The hull is drawn only when all four reference distances are known;
              // getBoatVertices takes them as bow, starboard, stern, port.
              if (vessel.to_bow != null && vessel.to_port != null && vessel.to_stern != null && vessel.to_starboard != null) {
                // Draw orientated shape
                List<LatLong> shipVertixes = MapUtils.getBoatVertices(itemPoint, heading, vessel.to_bow.doubleValue(), vessel.to_starboard.doubleValue(), vessel.to_stern.doubleValue(), vessel.to_port.doubleValue());
                for (LatLong vertice : shipVertixes) {
                  shipOverlay.getLatLongs().add(vertice);
                }
                shipLayers.add(shipOverlay);
                layerManager.getLayers().add(shipOverlay);
              }

              // Show connecting line and vector if we're on TrueMotion mode
              if (((ITripActivity) getActivity()).isTrueMotionEnabled()) {
                final float mDensity = getResources().getDisplayMetrics().density;
                int vecWidthPx = defPreferencesFacade.getInt("vectorSetting_width", 2);
                // Width in pixels is (int) density times the preference; density is truncated
                // first, so at 2.75 with width 2 the stroke is 4 px.
                paintStroke.setStrokeWidth((int) mDensity * vecWidthPx);

                SafePolyline courseOverlay = new SafePolyline(paintStroke, AndroidGraphicFactory.INSTANCE, this.mapView.getModel().displayModel);
                // vectorSetting_factor is stored as a string and acts as minutes of travel: the
                // vector is factor × 60 s at the speed in m/s. At 10 kn with factor 6: 10 × 1852 /
                // 3600 ≈ 5.14 m/s, × 60 ≈ 308.7 m per minute, × 6 ≈ 1852 m. A null speed gives a
                // zero-length vector.
                Double vecMultiplier = (double) Integer.parseInt(defPreferencesFacade.getString("vectorSetting_factor", getActivity().getResources().getString(R.string.vector_factor_default)));
                // speed in knots converted to meters per second
                final Double distance = vecMultiplier * 60.0 * ((vessel.speed != null ? vessel.speed.doubleValue() : 0.0) * 1852.0 / 60.0 / 60.0);

                courseOverlay.getLatLongs().add(itemPoint);
                courseOverlay.getLatLongs().add(MapUtils.getDestinationPoint(itemPoint, Double.valueOf(ctw), distance));

                shipLayers.add(courseOverlay);
                layerManager.getLayers().add(courseOverlay);
              }

              int resource;
              if (((ITripActivity) getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                resource = R.drawable.vessel_black;
              else
                resource = R.drawable.vessel_white;


              Drawable vesselDrawable = ContextCompat.getDrawable(requireContext(), resource);
              // Vessels for which isExpired(5) holds are drawn at alpha 127, about half opacity,
              // others fully opaque. mutate() gives this drawable its own state, so the alpha does
              // not leak into other uses of the same resource.
              if (vessel.isExpired(5)) {
                vesselDrawable.mutate();
                vesselDrawable.setAlpha(127);
              } else {
                vesselDrawable.mutate();
                vesselDrawable.setAlpha(255);
              }

              Bitmap vesselIcon = AndroidGraphicFactory.convertToBitmap(vesselDrawable);
              // A long press inside the icon checks the vessel and rebuilds the checked list,
              // which opens its floating card; a tap returns false and passes on to the layers
              // below.
              AisMarker shipMarker = new AisMarker(itemPoint, vesselIcon, 0, 0,
                vessel.mmsi, itemName, heading.floatValue()) {
                @Override
                public boolean onLongPress(
                  LatLong latLong,
                  Point point,
                  Point tapPoint) {
                  if (this.contains(point, tapPoint, mapView)) {
                    vessel.setChecked(true);
                    refreshCheckedVessels();
                    return true;
                  }
                  return false;
                }

                @Override
                public boolean onTap(
                  LatLong geoPoint,
                  Point viewPosition,
                  Point tapPoint) {
                  return false;
                }
              };

              shipLayers.add(shipMarker);
              layerManager.getLayers().add(shipMarker);

              // Only checked vessels with a meeting point get a marker here; its tap returns true,
              // so the tap stops at it.
              if (vessel.isChecked() && vessel.meetingPoint != null) {
                LatLong meetingPos = new LatLong(vessel.meetingPoint.latitude, vessel.meetingPoint.longitude);

                // A meeting gets the meet icon. Any other type is drawn as an overtake.
                int drawableId = vessel.meetingPoint.getType() == MeetingPoint.MEETING ? R.drawable.meet_icon : R.drawable.overtake_icon;
                Drawable drawable = getResources().getDrawable(drawableId);

                // Icon with the vessel label drawn in red at size 14.
                Bitmap markerBitmap = MapGraphicFactory.convertToBitmap(drawable, getActivity(), itemName, Color.RED, 14);

                SafeMarker meetMarker = new SafeMarker(vessel.mmsi, meetingPos, markerBitmap, 0, 0) {

                  @Override
                  public boolean onLongPress(
                    LatLong latLong,
                    Point point,
                    Point tapPoint) {
                    return false;
                  }

                  @Override
                  public boolean onTap(
                    LatLong geoPoint,
                    Point viewPosition,
                    Point tapPoint) {
                    return true;
                  }
                };

                shipLayers.add(meetMarker);
                layerManager.getLayers().add(meetMarker);
              }

            } else { // The contact is an AtoN
              Drawable drawable = getActivity().getResources().getDrawable(R.drawable.virtual_buoy);
              Bitmap buoyIcon = AndroidGraphicFactory.convertToBitmap(drawable);
              // Virtual aids get an icon labelled "V-AIS": the port drawable for aid_type 13 or
              // 24, the starboard one for 14 or 25, the generic one otherwise; other aids keep the
              // plain virtual buoy icon.
              if (vessel.virtual_aid) {
                if (vessel.aid_type == 13 || vessel.aid_type == 24) {
                  buoyIcon = MapGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.virtual_buoy_port), getActivity(), "V-AIS");
                } else if (vessel.aid_type == 14 || vessel.aid_type == 25) {
                  buoyIcon = MapGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.virtual_buoy_starboard), getActivity(), "V-AIS");
                } else {
                  buoyIcon = MapGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.virtual_buoy_generic), getActivity(), "V-AIS");
                }
              }
              // The MMSI is the marker id, as for the ship markers.
              SafeMarker buoyMarker = new SafeMarker(itemPoint, buoyIcon, 0, 0, vessel.mmsi.intValue());
              shipLayers.add(buoyMarker);
              layerManager.getLayers().add(buoyMarker);
            }
            // Redraws after each positioned vessel.
            layerManager.redrawLayers();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      dataViewModel.setAisCheckedData(checkedVessels);
    });

    // Checked vessels: refresh their info views
    dataViewModel.getAisCheckedData().observe(getViewLifecycleOwner(), checkedVessels -> {
      // Each checked vessel gets its card created or refreshed; cards of vessels no longer checked
      // are not removed here, only through their close button or onDestroyView.
      if (checkedVessels == null) return;
      for (AisVesselModel vessel : checkedVessels) {
        updateOrInflateVesselView(vessel);
      }
    });

    dataViewModel.getAisSeekData().observe(getViewLifecycleOwner(), data -> {
      try {
        // Once the simulator reports initialized, the loading bar goes away and the label switches
        // to the file name. Range and position follow the data only while the user is not holding
        // the bar.
        if (data.getInitialized()) {
          ((ITripActivity) getActivity()).hideLoadingBar();
          setAisPlayTextView((new File(((ITripActivity) getActivity()).getCurrentAisFileName())).getName());
        }

        //set max line count and position if playing
        if (updateAisSeekBar) {
          aisSeekBar.setMax(data.getTotalCount());
          aisSeekBar.setProgress(data.getLineCount().intValue());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    });

    return layoutView;
  }

    /**
     * Restores the position saved in onPause; with nothing saved it yields 0, 0 at
     * WHOLE_ZOOM_LEVEL, which initializePosition later replaces with the default position.
     */
    private void initializeMapModel() {
        double mapCenterLatitude = preferencesFacade.getDouble(LATITUDE, 0);
        double mapCenterLongitude = preferencesFacade.getDouble(LONGITUDE, 0);
        byte zoomLevel = preferencesFacade.getByte(ZOOM_LEVEL, WHOLE_ZOOM_LEVEL);

        // Apply the center and zoom level
        MapPosition mapPosition = new MapPosition(new LatLong(mapCenterLatitude, mapCenterLongitude), zoomLevel);
        mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
    }

    /**
     * Every layer in shipLayers is cast to MmsiInterface, so anything added to that list must
     * implement it or this throws ClassCastException; matching layers leave both the map and the
     * list.
     */
    private void removeShipLayersByMmsi(int mmsi) {
        Iterator<Layer> iterator = shipLayers.iterator();
        while (iterator.hasNext()) {
            Layer layer = iterator.next();
            if (((MmsiInterface)layer).getMmsi() == mmsi) {
                layerManager.getLayers().remove(layer);
                iterator.remove();
            }
        }
    }

    public void setAisBarPlayButton(Drawable imageDrawable) {
        aisPlayImageView.setImageDrawable(imageDrawable);
    }

    public void setAisPlayTextView(String text) {
        aisBuffTextView.setText(text);
    }

    /**
     * The playback bar shows only in the AIS simulator GPS mode.
     */
    public void updateAisBarVisibility() {
        if (((ITripActivity) getActivity()).getCurrentGpsMode() == LocationService.GPS_MODE_AISSIM) {
            backPaneLayout.setVisibility(View.VISIBLE);
        }
        else {
            backPaneLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Renders an offscreen LinearLayout into a bitmap for the seek bar thumb: the number, an "m"
     * unit and, unless direction is Integer.MIN_VALUE, an arrow drawable. xtkText must parse as an
     * int.
     */
    public BitmapDrawable createThumbDrawable(String xtkText, int direction) {

        LinearLayout measureThumbLayout = new LinearLayout(getActivity());
        measureThumbLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        measureThumbLayout.setOrientation(LinearLayout.HORIZONTAL);
        measureThumbLayout.setGravity(Gravity.CENTER);
        TextView textView = new TextView(getActivity());
        MapUtils.setBackground(measureThumbLayout,getActivity().getResources().getDrawable(R.drawable.xtk_thumb_background));
        textView.setGravity(Gravity.CENTER);
        textView.setMaxEms(20);
        // Values above 99 use 24sp, others 36sp.
        if (Integer.parseInt(xtkText) > 99) {
            textView.setTextSize(24);
        }
        else {
            textView.setTextSize(36);
        }
        textView.setTextColor(Color.DKGRAY);
        textView.setText(xtkText);
        measureThumbLayout.addView(textView);

        TextView unitView = new TextView(getActivity());
        unitView.setGravity(Gravity.CENTER);
        unitView.setMaxEms(20);
        unitView.setTextSize(16);
        unitView.setTextColor(Color.DKGRAY);
        unitView.setText("m");
        measureThumbLayout.addView(unitView);

        if (direction != Integer.MIN_VALUE) {
            ImageView arrow = new ImageView(getActivity());
            arrow.setImageDrawable(getActivity().getResources().getDrawable(direction));
            measureThumbLayout.addView(arrow);
        }
        // The layout has not been measured yet, so both measured sizes are 0; MeasureSpec.getSize
        // returns 0, and a spec of 0 is UNSPECIFIED, so the layout takes its natural size.
        measureThumbLayout.measure(View.MeasureSpec.getSize(measureThumbLayout.getMeasuredWidth()),
                    View.MeasureSpec.getSize(measureThumbLayout.getMeasuredHeight()));
        measureThumbLayout.layout(0, 0, measureThumbLayout.getMeasuredWidth(), measureThumbLayout.getMeasuredHeight());
        // The drawing cache yields the rendered pixels, which createBitmap turns into the returned
        // drawable before the cache is switched off again.
        measureThumbLayout.setDrawingCacheEnabled(true);
        // and retrieve the bitmap from it
        android.graphics.Bitmap thumbBitmap = android.graphics.Bitmap.createBitmap(measureThumbLayout.getDrawingCache());

        BitmapDrawable thumbDrawable = new BitmapDrawable(getActivity().getResources(), thumbBitmap);
        measureThumbLayout.setDrawingCacheEnabled(false);

        return thumbDrawable;
    }

    /**
     * Progress is 100 minus the cross-track error clamped to ±100; the text uses the unclamped
     * absolute value and the arrow its sign. Example: −30 gives progress 130, text "30" and the
     * left arrow; 250 gives progress 0 and text "250" with the right arrow.
     */
    private void updateXtkBarThumb() {
        // Integer.MAX_VALUE marks an unknown cross-track error
        if (mBound && mService.getGoalXtk() != Integer.MAX_VALUE) {
            int xtk = (int)(Math.round(mService.getGoalXtk()));
            String xtkText = Integer.toString(Math.abs((int) Math.round(mService.getGoalXtk())));
            if (Math.abs(xtk) > 100)
                xtk = (xtk < 0) ? -(100) : 100;
            xtkBar.setProgress(100 - xtk);
            if (xtk < 0) {
                xtkBar.setThumb(createThumbDrawable(xtkText, R.drawable.xtkleft));
            }
            else if (xtk > 0){
                xtkBar.setThumb(createThumbDrawable(xtkText, R.drawable.xtkright));
            }
            else {
                xtkBar.setThumb(createThumbDrawable(xtkText, Integer.MIN_VALUE));
            }
        }
        else {
            xtkBar.setProgress(100);
            xtkBar.setThumb(createThumbDrawable(Integer.toString(0), Integer.MIN_VALUE));
        }
    }

    /**
     * Follows the activity's XTK-bar setting.
     */
    public void updateXtkBarVisibility() {
        if (((ITripActivity) getActivity()).isXtkBarVisible()) {
            xtkBar.setVisibility(View.VISIBLE);
        }
        else {
            xtkBar.setVisibility(View.GONE);
        }
    }

    /**
     * Every call first resets all tools, removing their layers, hiding the sheet and clearing
     * tints and the info line, so two tools are never set up at once. toggleMapTools(NO_MAP_TOOL)
     * therefore always ends with no tool.
     */
    private void toggleMapTools(int mapTool) {
        clearToolItems();
        clearRouteItems();
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        wptMeasuring = false;
        lengthToolView.getDrawable().setColorFilter(null);
        routeToolView.getDrawable().setColorFilter(null);
        shortInfoView.setText("");
        shortInfoView.setVisibility(View.GONE);
        // Choosing the active tool again turns it off. Only the length and route tools are set up
        // here.
        if (currentMapTool == mapTool) {
            currentMapTool = NO_MAP_TOOL;
        }
        else
            currentMapTool = mapTool;

        switch (currentMapTool) {
            case LENGTH_MAP_TOOL: {
                initLengthTool();
                break;
            }
            case ROUTE_MAP_TOOL: {
                initRouteTool();
                break;
            }
            default: {
            }
        }
    }

    /**
     * Removes every tool layer from the map and empties the list.
     */
    private void clearToolItems() {
        for (Layer layer : toolsItems) {
            layerManager.getLayers().remove(layer);
        }

        toolsItems.clear();
    }

    /**
     * Removes the route layers from the map and clears routeItems.
     */
    private void clearRouteItems() {
        for (Layer layer : routeItems) {
            layerManager.getLayers().remove(layer);
        }

        routeItems.clear();
    }

    /**
     * Starts a waypoint-to-waypoint measurement: records the route and start ids, marks the start
     * waypoint and begins a dashed line there that endLengthWptTool extends along the route. The
     * info line shows the start name and an arrow until the end is picked.
     */
    private void initLengthWptTool(Integer routeId, Integer iniWpt, String iniWptName, LatLong iniWptLatLong) {
        lengthWptArr[0] = routeId;
        lengthWptArr[1] = iniWpt;
        wptMeasuring = true;
        int dotDrawable;
        if (((ITripActivity) getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
            dotDrawable =  R.drawable.waypoint_black;
        }
        else {
            dotDrawable =  R.drawable.waypoint_white;
        }
            Marker initDotItem = new SafeMarker(iniWptLatLong, AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(dotDrawable)),0,0);
            toolsItems.add(initDotItem);
            layerManager.getLayers().add(initDotItem);

        // Line width is (int) density × 5, so density 2.75 gives 10 px.
        double strokeWidth = getResources().getDisplayMetrics().density;
        Paint polyStroke = MapUtils.createPaint(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary), (int)strokeWidth * 5, Style.STROKE);
        // Dashes of 10 on and 10 off.
        polyStroke.setDashPathEffect(new float[]{10, 10});
        lengthToolWay = new Polyline(polyStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(lengthToolWay);
        mapView.getLayerManager().getLayers().add(lengthToolWay);

        lengthToolWay.getLatLongs().addAll(Arrays.asList(iniWptLatLong));

        shortInfoView.setText(iniWptName + " --> ");
    }

    private void endLengthWptTool(Integer routeId, Integer endWpt, String endWptName, LatLong endWptLatLong) {

        // A tap on another route's waypoint is ignored, and without a bound service nothing
        // happens; in both cases wptMeasuring stays true and the tool keeps waiting.
        if (lengthWptArr[0].equals(routeId)) {
            lengthWptArr[2] = endWpt;
            if (mBound) {
                double distance = mService.calcRouteSegmentDistance(lengthWptArr[0], lengthWptArr[1], lengthWptArr[2]);
                int dotDrawable;
                if (((ITripActivity) requireActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                    dotDrawable =  R.drawable.waypoint_black;
                }
                else {
                    dotDrawable =  R.drawable.waypoint_white;
                }
                Marker endDotItem = new SafeMarker(endWptLatLong, AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(dotDrawable)), 0,0);
                toolsItems.add(endDotItem);
                layerManager.getLayers().add(endDotItem);

                Cursor result;
                // Points are read in _id order toward the end waypoint, ascending when the start
                // id is lower and descending otherwise, so the walk below always meets the start
                // first.
                if (lengthWptArr[1] < lengthWptArr[2]) {
                    result = getActivity().getContentResolver().query(
                            IbcProvider.ROUTEPOINT_URI,
                            new String[]{"_id", "name", "latitude", "longitude", "route_id"},
                            "route_id = ?",
                            new String[]{routeId.toString()}, "_id");
                }
                else {
                    result = getActivity().getContentResolver().query(
                            IbcProvider.ROUTEPOINT_URI,
                            new String[]{"_id", "name", "latitude", "longitude", "route_id"},
                            "route_id = ?",
                            new String[]{routeId.toString()}, "_id DESC");
                }

                if (result != null) {
                    result.moveToFirst();

                    // add the route points lying between the start and end waypoints
                    boolean ifDraw = false;
                    while (!result.isAfterLast()) {
                        Integer wptId = result.getInt(result.getColumnIndexOrThrow("_id"));
                        double latitude = result.getDouble(result.getColumnIndexOrThrow("latitude"));
                        double longitude = result.getDouble(result.getColumnIndexOrThrow("longitude"));
                        if (ifDraw)
                            lengthToolWay.getLatLongs().add(new LatLong(latitude, longitude));
                        if (wptId.equals(lengthWptArr[1]) || wptId.equals(lengthWptArr[2])) {
                            ifDraw = !ifDraw;
                        }
                        result.moveToNext();
                    }
                    result.close();
                }
                // Appends the end name and the service's segment distance in both KM and KN
                // formats, then ends the measurement so the next touch clears it.
                shortInfoView.setText(shortInfoView.getText().toString() + endWptName + " = " + FormatUtils.formatDistance(distance, "KM") + " | " + FormatUtils.formatDistance(distance, "KN"));
                wptMeasuring = false;
            }
        }
    }
    /*
     * initialize map tools layers and items
     * */
    void initLengthTool() {
        // Anchors the length tool at the current center: the line holds two copies of it, the
        // first fixed and the last replaced on each move; a dashed circle starts with radius 0, a
        // crosshair marks the start and a dot the moving end. handleMovements keeps all of them
        // updated.
        shortInfoView.setVisibility(View.VISIBLE);
        PorterDuffColorFilter blueFilter = new PorterDuffColorFilter(
                ContextCompat.getColor(requireContext(),
                        ((ITripActivity) requireActivity()).getNightMode() == AppCompatDelegate.MODE_NIGHT_YES ?
                                android.R.color.holo_blue_bright :
                                android.R.color.holo_blue_dark),
                PorterDuff.Mode.SRC_IN
        );
        lengthToolView.getDrawable().setColorFilter(blueFilter);
        shortInfoView.setText("0.0m");

        double strokeWidth = getResources().getDisplayMetrics().density;
        Paint polyStroke = MapUtils.createPaint(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary),
                (int)strokeWidth, Style.STROKE);

        Paint dashedCircleStroke = MapUtils.createPaint(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary),
                (int)strokeWidth, Style.STROKE);
        dashedCircleStroke.setDashPathEffect(new float[]{10, 10});

        lengthToolWay = new Polyline(polyStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(lengthToolWay);
        layerManager.getLayers().add(lengthToolWay);
        lengthToolWay.getLatLongs().addAll(Arrays.asList(mapView.getModel().mapViewPosition.getCenter(), mapView.getModel().mapViewPosition.getCenter()));
        lengthToolCircle = new Circle(mapView.getModel().mapViewPosition.getCenter(), 0, null, dashedCircleStroke);
        toolsItems.add(lengthToolCircle);
        layerManager.getLayers().add(lengthToolCircle);

        int iniDrawable;
        if (((ITripActivity) getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
            iniDrawable = R.drawable.crosshair;
        }
        else {
            iniDrawable = R.drawable.crosshair_inv;
        }
        Marker initDotItem = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(iniDrawable)),0,0);
        toolsItems.add(initDotItem);
        layerManager.getLayers().add(initDotItem);

        int dotDrawable;
        if (((ITripActivity) getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
            dotDrawable = R.drawable.dot;
        }
        else {
            dotDrawable = R.drawable.dotwhite;
        }
        lengthToolEndMarker = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(dotDrawable)),0,0);
        toolsItems.add(lengthToolEndMarker);
        layerManager.getLayers().add(lengthToolEndMarker);
    }

    void initRouteTool() {
        // A fresh memRoute is posted, whose observer clears and redraws the drawn route; saving
        // stays disabled until a second point is added.
        routesViewModel.setMemRoute(new RouteModel());
        saveRouteButton.setEnabled(false);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        PorterDuffColorFilter blueFilter = new PorterDuffColorFilter(
                ContextCompat.getColor(requireContext(),
                        ((ITripActivity) requireActivity()).getNightMode() == AppCompatDelegate.MODE_NIGHT_YES ?
                                android.R.color.holo_blue_bright :
                                android.R.color.holo_blue_dark),
                PorterDuff.Mode.SRC_IN
        );
        routeToolView.getDrawable().setColorFilter(blueFilter);
        shortInfoView.setText("0.0m");

        Paint polyStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.RED), 3, Style.STROKE);
        polyStroke.setDashPathEffect(new float[]{10, 10});

        Paint currentRouteStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.RED), 3, Style.STROKE);
        // Solid red line through the placed points plus a dashed red segment from the last point
        // to the map center; handleMovements re-anchors and stretches the dashed one.
        routeWay = new Polyline(currentRouteStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(routeWay);
        layerManager.getLayers().add(routeWay);

        routeToolWay = new Polyline(polyStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(routeToolWay);
        layerManager.getLayers().add(routeToolWay);
        routeToolWay.getLatLongs().addAll(Arrays.asList(mapView.getModel().mapViewPosition.getCenter(), mapView.getModel().mapViewPosition.getCenter()));
    }

    /**
     * Rebuilds the checked list from each vessel's checked flag; posting it refreshes the cards.
     * Nothing happens before the first AIS data arrives.
     */
    private void refreshCheckedVessels() {
        List<AisVesselModel> vessels = dataViewModel.getAisData().getValue();
        if (vessels == null) {
            return;
        }
        List<AisVesselModel> checkedVessels = new ArrayList<>();
        for (AisVesselModel vessel : vessels) {
            if (vessel.isChecked()) {
                checkedVessels.add(vessel);
            }
        }
        dataViewModel.setAisCheckedData(checkedVessels);
    }

    // region :: Lifecycle Methods
    /**
     * Sets up the route tool bottom sheet and the observers for routes, tracks and POIs,
     * then loads the data.
     *
     * @param view               The fragment's root view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Map Tool bottom sheet
        bottomSheet = view.findViewById(R.id.bottom_sheet);
        routePointView = bottomSheet.findViewById(R.id.routePointView);
        routeNameView = bottomSheet.findViewById(R.id.routeNameView);
        addPointButton = bottomSheet.findViewById(R.id.addPointButton);
        saveRouteButton = bottomSheet.findViewById(R.id.saveRouteButton);
        // The sheet starts hidden, can be hidden by the user and peeks 350 px.
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.setHideable(true);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetBehavior.setPeekHeight(350);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        // Each transition to expanded refills the route name and the next point
                        // name, replacing any text typed before.
                        routeNameView.setText(routesViewModel.generateDefaultRouteName());
                        routePointView.setText(routesViewModel.generateNextRoutePointName());
                        break;
                }
            }
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) { /* Ignora */ }
        });

        addPointButton.setOnClickListener(v -> {
            // Se ho un nome per il punto
            RouteModel route = routesViewModel.getMemRoute().getValue();
            // A point needs a name; it is taken at the map center and numbered size + 1, so the
            // first point is 1.
            if (Validation.hasText(routePointView)) {
                // Nasconde la tastiera
                UIHelper.hideKeyboardFrom(requireContext(), v);
                // Acquisisce le coordinate al centro della mappa
                LatLong mapCenter = mapView.getModel().mapViewPosition.getCenter();
                // E le aggiunge come punto
                route.addPoint(new RoutePoint(route.size() + 1, mapCenter.getLatitude(), mapCenter.getLongitude(), routePointView.getText().toString()));
                // Posting the route wakes the memRoute observer, which redraws the drawn route.
                routesViewModel.setMemRoute(route);
                routePointView.setText(routesViewModel.generateNextRoutePointName());
                // Se ho più di un punto abilito anche il pulsante per salvare
                if (route.size() > 1) {
                    // Two points are the minimum for saving.
                    saveRouteButton.setEnabled(true);
                    saveRouteButton.setTextColor(requireContext().getResources().getColor(R.color.colorSecondary));
                } else {
                    saveRouteButton.setTextColor(requireContext().getResources().getColor(R.color.colorDisabled));
                }
            }
        });

        saveRouteButton.setOnClickListener(v -> {
            RouteModel route = routesViewModel.getMemRoute().getValue();
            // Needs a name and at least two points. The route object is read before memRoute is
            // reset, so processDrawedRoute gets the finished route while the tool goes back to an
            // empty one.
            if (Validation.hasText(routeNameView) && route.size() > 1) {
                // Chiude il dialogo
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                // Nasconde la tastiera
                UIHelper.hideKeyboardFrom(requireContext(), v);
                // Imposta il nome della rotta
                route.setName(routeNameView.getText().toString());
                // Disattiva gli strumenti della mappa
                toggleMapTools(NO_MAP_TOOL);
                // Poi resetta la memRoute e processa la rotta
                routesViewModel.setMemRoute(new RouteModel());
                routesViewModel.processDrawedRoute(route);
            }
        });

        // Route manager observers
        routesViewModel.getMemRoute().observe(getViewLifecycleOwner(), route -> {
            // Se ho dei punti nella rotta attivo lo strumento rotta
            if (route.size() > 0) {
                // RoutesViewModel lives in the application store, so a route still being drawn
                // when the view was recreated has points here, which reactivates the route tool
                // and its tint.
                currentMapTool = ROUTE_MAP_TOOL;
                // E cambia il colore al pulsante
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                        ContextCompat.getColor(requireContext(), ((ITripActivity) requireActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES ? android.R.color.holo_blue_dark : android.R.color.holo_blue_bright),
                        PorterDuff.Mode.SRC_IN
                );
                routeToolView.getDrawable().setColorFilter(colorFilter);
            }
            // Ridisegno il percorso (se presente)
            redrawToolRoute(route);
        });

        // Routes observers
        routesViewModel.getShowRoutes().observe(getViewLifecycleOwner(), routes -> {
            // Empty or null lists are ignored; after drawing, the focus marker is recreated last
            // in the list so it draws above the routes.
            if (routes != null && routes.size() > 0) {
                for (RouteModel route : routes) {
                    showRoute(route);
                }
                showFocusMarker();
            }
        });

        // Single route observer
        routesViewModel.getShowSingleRoute().observe(getViewLifecycleOwner(), route -> {
            if (route != null) showRoute(route);
        });

        // Track observers
        tracksViewModel.getShowTracks().observe(getViewLifecycleOwner(), tracks -> {
            // The list is reset after drawing so a later observer that receives the current value,
            // such as one from a recreated view, does not draw the same tracks again.
            if (tracks != null && !tracks.isEmpty()) {
                for (TrackModel track : tracks) {
                    showTrack(track);
                }
                // Reset state
                tracksViewModel.setShowTracks(new ArrayList<>());
            }
        });

        // Poi observers
        markerArray = new ArrayList<>();
        poisViewModel.getShowPois().observe(getViewLifecycleOwner(), pois -> {
            if (pois != null && !pois.isEmpty()) {
                // Only the tracking list is cleared; markers already on the map stay.
                markerArray.clear();
                for (PoiModel poi : pois) {
                    showPoi(poi);
                }
                // Reset state
                poisViewModel.setShowPois(new ArrayList<>());
            }
        });
        poisViewModel.getShowPoi().observe(getViewLifecycleOwner(), poi -> {
            if (poi != null) {
                // The old marker with the same id is removed before the POI is drawn again, and
                // the value is reset to null afterwards.
                deletePoiMarker(poi.getId());
                showPoi(poi);
                // Reset state
                poisViewModel.setShowPoi(null);
            }
        });

        // Carica i dati
        routesViewModel.loadRoutes();
        // Loads run after the observers above are registered, so their results are drawn.
        tracksViewModel.loadTracks();
        poisViewModel.loadPois();
    }

    // endregion

    // region :: Main Methods
    private void updateOrInflateVesselView(AisVesselModel vessel) {
        // Runs only while the view exists, since the container is looked up on getView(). Cards
        // are found by MMSI in activeVesselViews and created on first use.
        ViewGroup floatingContainer = (ViewGroup) getView().findViewById(R.id.floatingContainer);
        View v = activeVesselViews.get(vessel.mmsi);

        // --- CHECK ANTI-RESET ---
        // Se la vista esiste ed è marcata come 'in fase di dragging'
        // salto l'aggiornamento della vista
        if (v != null) {
            Object draggingTag = v.getTag(R.id.is_dragging);
            if (draggingTag instanceof Boolean && (Boolean) draggingTag) {
                return;
            }
        }

        VesselViewHolder holder;

        if (v == null) {
            // Inflate view
            v = getLayoutInflater().inflate(R.layout.ais_item, floatingContainer, false);
            // The holder sits in the default tag, while the drag flag uses the keyed tag
            // R.id.is_dragging, so the two never overwrite each other.
            holder = new VesselViewHolder(v);
            v.setTag(holder);
            activeVesselViews.put(vessel.mmsi, v);
            floatingContainer.addView(v);

            // --- LOGICA DI DRAG ---
            setupDraggableLogic(v, vessel.mmsi, floatingContainer);

            // --- CLOSE BUTTON ---
            View viewToClose = v;
            // Closing unchecks the vessel, clears its saved card state, removes the card and
            // rebuilds the checked list.
            holder.closeView.setOnClickListener(view -> {
                vessel.setChecked(false);
                dataViewModel.clearVesselState(vessel.mmsi);
                floatingContainer.removeView(viewToClose);
                activeVesselViews.remove(vessel.mmsi);
                // Refresh checked vessels
                refreshCheckedVessels();
            });

            // --- ARROW BUTTON ---
            holder.arrowView.setOnClickListener(view -> {
                if (holder.expandableLayout.getVisibility() == View.GONE) {
                    holder.expandableLayout.setVisibility(View.VISIBLE);
                    holder.arrowView.setImageResource(R.drawable.baseline_arrow_drop_up_24);
                } else {
                    holder.expandableLayout.setVisibility(View.GONE);
                    holder.arrowView.setImageResource(R.drawable.baseline_arrow_drop_down_24);
                }
            });

            // Caricamento posizione iniziale
            DataViewModel.VesselViewState state = dataViewModel.getOrCreateState(vessel.mmsi);
            // Positioning is posted so the container is laid out and the card measured first.
            // Saved ratios are scaled to the current container: xRatio 0.25 in a 1200-px-wide
            // container puts the card at x 300. An xRatio of -1 centers the card instead.
            View finalV = v;
            floatingContainer.post(() -> {
                if (state != null && state.xRatio != -1) {
                    // Mappiamo il rapporto salvato sulla dimensione attuale del parent, ricarico dati salvati
                    finalV.setX(state.xRatio * floatingContainer.getWidth());
                    finalV.setY(state.yRatio * floatingContainer.getHeight());
                } else {
                    // Posizione centrale di default se è un nuovo slot
                    finalV.setX((floatingContainer.getWidth() - finalV.getWidth()) / 2f);
                    finalV.setY((floatingContainer.getHeight() - finalV.getHeight()) / 2f);
                }
            });

            // --- OPEN MENU ON CLICK ---
            v.setOnClickListener(view -> showAisContextMenu(view, vessel));
        } else {
            holder = (VesselViewHolder) v.getTag();
        }

        // --- AGGIORNAMENTO DATI ---
        // Aggiornamento event
        if (vessel.meetingPoint != null) {
            // Only MEETING and OVERTAKE set an icon; any other type leaves the icon that was
            // already shown.
            if (vessel.meetingPoint.getType() == MeetingPoint.MEETING) {
                holder.eventView.setImageResource(R.drawable.meet_icon);
            } else if (vessel.meetingPoint.getType() == MeetingPoint.OVERTAKE) {
                holder.eventView.setImageResource(R.drawable.overtake_icon);
            }
        } else {
            holder.eventView.setImageResource(R.drawable.neutral_icon);
        }
        // Aggiornamento icona tracking
        if (vessel.isTracked()) {
            holder.recView.setImageResource(R.drawable.menu_rec_active);
        } else {
            holder.recView.setImageResource(R.drawable.menu_rec);
        }
        // Caricamento flag con Glide
        Glide.with(this)
                .as(PictureDrawable.class)
                .listener(SVG_LISTENER)
                .placeholder(R.drawable.flag_placeholder)
                .error(R.drawable.flag_unknown)
                .load(vessel.getFlagPath())
                .into(holder.iconView);

        // Aggiornamento testi
        String fallbackMmsi = (vessel.mmsi != null) ? vessel.mmsi.toString() : "";
        // The MMSI text doubles as the name when the vessel has none; a null MMSI shows as empty.
        holder.mmsiView.setText(fallbackMmsi);
        holder.nameView.setText(vessel.vessel_name == null || vessel.vessel_name.isEmpty() ? fallbackMmsi : vessel.vessel_name);

        // Distance and bearing from own ship, then speed and course, formatted with measureUnit.
        holder.radarView.setText(String.format("%s / %s",
                FormatUtils.formatDistance(vessel.distanceTo.doubleValue(), measureUnit),
                FormatUtils.formatBearing(vessel.bearingTo.doubleValue())));

        holder.speedCogView.setText(String.format("%s / %s",
                FormatUtils.formatSpeed(vessel.speed.doubleValue(), measureUnit),
                FormatUtils.formatBearing(vessel.course.doubleValue())));

        if (vessel.meetingPoint != null) {
            holder.meetingView.setText(String.format("%s -> %s", vessel.meetingPoint.basePoint.name, vessel.meetingPoint.endPoint.name));
        } else {
            holder.meetingView.setText("");
        }

        // Time of the last position report in local time, e.g. 14:05:09h; a timestamp of 0 or less
        // shows "---".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        long timestamp = vessel.getLastReceivedPos();
        if (timestamp > 0) {
            String formattedDate = sdf.format(new Date(timestamp));
            holder.stampView.setText(formattedDate + "h");
        } else {
            holder.stampView.setText("---");
        }

        // Campi espansi
        if (holder.expandableLayout.getVisibility() == View.VISIBLE) {
            // Expanded fields are filled only while the section is open, so opening it shows them
            // from the next update on. Length is bow plus stern, beam is port plus starboard, and
            // missing parts show N/D.
            holder.callSignView.setText(vessel.call_sign);
            holder.draughtView.setText(String.format("%sm", vessel.draught != null ? vessel.draught.toString() : ""));
            holder.destinationView.setText(vessel.destination == null ? "N/D" : vessel.destination);
            holder.navStatusView.setText(vessel.nav_status == null ? "N/D" : AisCatalog.getNavStatusDescription(vessel.nav_status.intValue()));
            holder.shipTypeView.setText(vessel.ship_type == null ? "N/D" : AisCatalog.getShipTypeDescription(vessel.ship_type.intValue()));
            holder.lengthView.setText((vessel.to_bow == null || vessel.to_stern == null) ? "N/D" : Integer.toString(vessel.to_bow.intValue() + vessel.to_stern.intValue()) + "m");
            holder.sleeveView.setText((vessel.to_port == null || vessel.to_starboard == null) ? "N/D" : Integer.toString(vessel.to_port.intValue() + vessel.to_starboard.intValue()) + "m");
            holder.hdgView.setText((vessel.heading == null || vessel.heading.intValue() == LocationService.HEADING_NO_DISPONIBLE) ? "N/D" : FormatUtils.formatBearing(vessel.heading.intValue()));
            holder.tcpaView.setText(FormatUtils.formatTcpa(vessel.cpaTime.doubleValue(), getResources().getString(R.string.msg_cpa_already)));
            // A negative cpaTime shows the msg_cpa_already text instead of the rounded distance in
            // metres.
            holder.cpaView.setText(vessel.cpaTime.doubleValue() >= 0 ? Math.round(vessel.cpaDistance.doubleValue()) + "m" : getResources().getString(R.string.msg_cpa_already));
        }
    }

    /**
     * Show the context menu for a given vessel
     *
     * @param v      The view that triggered the context menu
     * @param vessel The vessel for which to show the context menu
     */
    private void showAisContextMenu(View v, AisVesselModel vessel) {
        // The popup anchors to the card, hides the meeting item when there is no meeting point and
        // shows either the start or the stop tracking item.
        PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_ais_row, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // Show the meeting point item only if a meeting point exists
        popupMenu.getMenu().findItem(R.id.action_ais_meet_point).setVisible(vessel.meetingPoint != null);

        // Handle tracking menu items
        boolean isTracked = vessel.isTracked();
        popupMenu.getMenu().findItem(R.id.action_rec_start).setVisible(
                !isTracked
        );
        popupMenu.getMenu().findItem(R.id.action_rec_stop).setVisible(
                isTracked
        );
        // Show icons
        UIHelper.forceShowIcons(popupMenu);

        // Go-to turns snapping off and centers on the ship; the meeting item centers on the
        // meeting point with its bubble; tracking items are passed to the activity.
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            // Go To Ship
            if (id == R.id.action_ais_go_to) {
                snapToAisShip(vessel);
                return true;
            }
            // Go To Meet Point
            else if (id == R.id.action_ais_meet_point) {
                snapToMeetingOvertakePoint(vessel.meetingPoint);
                return true;
            }
            // Start Tracking
            else if (id == R.id.action_rec_start) {
                ((ITripActivity) requireActivity()).startVesselTracking(vessel);
                return true;
            }
            // Stop Tracking
            else if (id == R.id.action_rec_stop) {
                ((ITripActivity) requireActivity()).stopVesselTracking(vessel);
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * Setup the dragging gesture for a vessel view
     *
     * @param view      The view to enable dragging on
     * @param mmsi      The vessel MMSI
     * @param container The parent container to constrain movement
     */
    private void setupDraggableLogic(View view, int mmsi, ViewGroup container) {
        // dX and dY keep the card's offset from the finger in raw screen coordinates, so the card
        // follows the finger without jumping.
        view.setOnTouchListener(new View.OnTouchListener() {
            float dX, dY;
            float startX, startY;
            // Movement up to 10 px on both axes still counts as a click.
            final static int CLICK_THRESHOLD = 10;
            boolean isDragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDragging = false;
                        dX = v.getX() - event.getRawX();
                        dY = v.getY() - event.getRawY();
                        startX = event.getRawX();
                        startY = event.getRawY();
                        // DOWN is not consumed, so the click listener that opens the context menu
                        // can still fire.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        // Past the threshold the card is dragged. Example for the clamp and ratio
                        // below: container 1000 px wide, card 300 px, finger pushing newX to 900
                        // gives x 700 and a stored ratio of 0.7.
                        if (Math.abs(event.getRawX() - startX) > CLICK_THRESHOLD || Math.abs(event.getRawY() - startY) > CLICK_THRESHOLD) {
                            isDragging = true;
                            // Blocca l'aggiornamento della vista in updateOrInflateVesselView
                            v.setTag(R.id.is_dragging, true);

                            // --- LOGICA DI BLOCCO "BORDER TO BORDER" ---
                            // Evito che lo slot possa essere posizionato anche parzialmente fuori dai bordi
                            newX = Math.max(0, Math.min(newX, container.getWidth() - v.getWidth()));
                            newY = Math.max(0, Math.min(newY, container.getHeight() - v.getHeight()));

                            // Muovo la view applicando le coordinate ancorate entro i limiti
                            v.setX(newX);
                            v.setY(newY);

                            // Memorizza nel ViewModel la posizione in rapporto al contenitore
                            dataViewModel.updateVesselPosition(mmsi, newX / container.getWidth(), newY / container.getHeight());
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Rilascio il lock dopo il tocco per permettere il refresh dei dati
                        v.setTag(R.id.is_dragging, false);
                        // A drag consumes UP so it does not also count as a click.
                        if (isDragging) return true;
                }
                return false;
            }
        });
    }

    // endregion

    private void showRoute(final RouteModel route) {
        // Remove route layers if already exist
        clearRouteLayersById(route.getId());

        // Fresh arrays for this route only, after its previous layers were removed by id.
        routePolylineArray = new ArrayList<>();
        routeMarkerArray = new ArrayList<>();

        // The route currently being navigated is drawn in orange with the active waypoint icon.
        boolean routing = false;
        if (route.getId().equals(routesViewModel.getRoutingRoute().getValue())) {
            routing = true;
        }

        Paint routeStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        routeStroke.setColor(Color.parseColor("#80FF00FF"));

        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint));

        if (routing) {
            routeStroke.setColor(Color.parseColor("#FF8000")); // orange
            bitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint_act));
        }

        float density = this.getResources().getDisplayMetrics().density;
        // Stroke is (int) density × 4 px, e.g. 8 px at density 2.75.
        routeStroke.setStrokeWidth( (int)density * 4 );
        routeStroke.setStyle(Style.STROKE);
        SelectablePolyline routeLine = new SelectablePolyline(routeStroke, AndroidGraphicFactory.INSTANCE,
                30, mapView.getMapViewProjection()) {
            @Override
            protected boolean onSelect(LatLong tapLatLong, Point tapXY) {
                return false;
            }

            @Override
            protected boolean onLongSelect(LatLong latLong, Point screenPoint) {
                // The first long press on a line adds the placeholder and posts the adapter swap
                // 100 ms later. The adapter wraps the same selectedRoutes list, so other lines
                // reached by the same press add their entries before it opens. Returning false
                // lets the press reach those other lines.
                if(selectedRoutes.size() == 0) { // manually add first option
                    selectedRoutes.add(new RouteItem(0, "Navegar Ruta"));
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        final SelectedRoutesAdapter routesAdapter = new SelectedRoutesAdapter(requireActivity(),
                                android.R.layout.simple_spinner_item, selectedRoutes);

                        routesSpinner.setAdapter(routesAdapter);
                        routesSpinner.performClick(); // show the dropdown
                    }, 100);
                }

                // Each entry keeps the route's id, name, set name and its first and last waypoint
                // names.
                selectedRoutes.add(new RouteItem(route.getId(), route.getName(), route.getSetName(),
                        route.getRoutePoints().get(0).getName(), route.getRoutePoints().get(route.size()-1).getName()));
                return false;
            }
        };

        routeLine.setRouteId(route.getId());

        for (final RoutePoint routePoint : route.getRoutePoints()) {
            final Integer routePointId = routePoint.getId();
            final Integer routePointRouteId = route.getId();
            // Captured per marker for the listeners below. pointName is the waypoint's name, which
            // is what the bubble shows and what routing points are matched against.
            final String pointName = routePoint.getName();
            final LatLong latLong = new LatLong(routePoint.getLatitude(), routePoint.getLongitude());
            routeLine.getLatLongs().add(latLong);
            final SafeMarker marker = new SafeMarker(latLong,
                    bitmap,0, 0) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXy, Point tapXy) {
                    // A long press on a waypoint starts a measurement from it, unless one is
                    // already running.
                    if (contains(layerXy, tapXy, mapView)) {
                        if (currentMapTool != WPT_LENGTH_MAP_TOOL) {
                            toggleMapTools(WPT_LENGTH_MAP_TOOL);
                            initLengthWptTool(routePointRouteId, routePointId,
                                    pointName, latLong);
                        }
                        return true;
                    }
                    return false;
                }
                @Override
                public boolean onTap(LatLong geoPoint, Point layerXy, Point tapXy) {
                    if (contains(layerXy, tapXy, mapView)) {
                        // While measuring, a tap ends the measurement at this waypoint; otherwise
                        // it shows a bubble with the waypoint name plus the ETE of every routing
                        // point with the same name while the service is routing.
                        if(currentMapTool == WPT_LENGTH_MAP_TOOL) {
                            endLengthWptTool(routePointRouteId, routePointId,
                                    pointName, latLong);
                            return true;
                        } else {
                            // Info bubble
                            TextView textView = new TextView(getActivity());
                            MapUtils.setBackground(textView, getActivity().getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
                            textView.setGravity(Gravity.CENTER);
                            textView.setMaxEms(20);
                            textView.setTextSize(15);
                            textView.setTextColor(Color.BLACK);
                            String label = pointName;
                            if (mBound && mService.isRouting()) {
                                // Display ete on wpt bubble
                                ArrayList<RoutingPoint> routingList = mService.getRoutingList();
                                Iterator<RoutingPoint> rouIter = routingList.iterator();
                                while (rouIter.hasNext()) {
                                    RoutingPoint rPoint = rouIter.next();
                                    if (rPoint.name.equals(pointName)) {
                                        label += "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " +
                                                FormatUtils.secondsToHMS(rPoint.ete);
                                    }
                                }
                            }
                            textView.setText(label);
                            if (((ITripActivity) getActivity()).isNorthFixed()) {
                                mService.getBearing();
                            }
                            bubble = MapUtils.viewToBitmap(getActivity(), textView);
                            bubble.incrementRefCount();
                            // The bubble is lifted by half its height above the waypoint and
                            // removed 3000 ms later.
                            final SafeMarker safeMarker = new SafeMarker(geoPoint, bubble, 0, -bubble.getHeight() / 2);
                            layerManager.getLayers().add(safeMarker);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    layerManager.getLayers().remove(safeMarker);
                                }
                            }, 3000);

                            return true;
                        }
                    }
                    return false;
                }
            };
            marker.setRouteId(route.getId());
            routeMarkerArray.add(marker);
        }
        routePolylineArray.add(routeLine);
        // Layers are added on the UI thread, the waypoints before the line, so the line draws over
        // them.
        runOnUiThreadIfFragmentAdded(() -> {
            for (SafeMarker waypoint : routeMarkerArray) {
                layerManager.getLayers().add(waypoint);
            }
            for (SelectablePolyline line : routePolylineArray) {
                layerManager.getLayers().add(line);
            }
        });
    }

    private void redrawToolRoute(RouteModel route) {
        // Runs on the network executor: markers are built there while each layer change is posted
        // to the UI thread. The lines are created when null because the memRoute observer can fire
        // when initRouteTool has not made them, e.g. on a recreated view.
        AppExecutors.getInstance().getNetworkIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                clearRouteItems();

                List<LatLong> coords = new ArrayList<>();
                for (RoutePoint routePoint : route.getRoutePoints()) {
                    coords.add(new LatLong(routePoint.getLatitude(), routePoint.getLongitude()));
                    Marker dotItem = new Marker(new LatLong(routePoint.getLatitude(), routePoint.getLongitude()),
                            AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.meetpoint)), 0, 0);
                    routeItems.add(dotItem);
                    runOnUiThreadIfFragmentAdded(() -> layerManager.getLayers().add(dotItem));
                }

                if (routeWay == null) {
                    Paint paintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.RED), 3, Style.STROKE);
                    routeWay = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
                    toolsItems.add(routeWay);
                    runOnUiThreadIfFragmentAdded(() -> layerManager.getLayers().add(routeWay));
                }

                if (routeToolWay == null) {
                    Paint paintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.RED), 3, Style.STROKE);
                    paintStroke.setDashPathEffect(new float[]{10, 10});
                    routeToolWay = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
                    toolsItems.add(routeToolWay);
                    runOnUiThreadIfFragmentAdded(() -> layerManager.getLayers().add(routeToolWay));
                }

                // The dashed segment is emptied and the solid line set to the route's points; the
                // next ACTION_DOWN re-anchors the dashed segment at the last point.
                runOnUiThreadIfFragmentAdded(() -> {
                    routeToolWay.getLatLongs().clear();
                    // Remove line markers on screen
                    routeWay.getLatLongs().clear();
                    routeWay.addPoints(coords);
                });
                System.out.println("DOTS SIZE: " + routeItems.size() + " | " + routeWay.getLatLongs().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Called after the MapView has handled the event. DOWN ends a finished waypoint measurement
     * and re-anchors the route rubber band; MOVE disables snapping when the center moved and
     * stretches the active tool to the new center; UP in route mode reopens the sheet.
     */
    private void handleMovements(final MotionEvent motionEvent) {
        try {
            RouteModel route = routesViewModel.getMemRoute().getValue();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Clear measure tools
                if (currentMapTool == WPT_LENGTH_MAP_TOOL && !wptMeasuring) {
                    // A finished waypoint measurement stays on screen until the next touch on the
                    // map clears it.
                    shortInfoView.setVisibility(View.GONE);
                    clearToolItems();
                    currentMapTool = NO_MAP_TOOL;
                }

                // Update ToolWay with route reference point
                if(currentMapTool == ROUTE_MAP_TOOL && route.size() > 0) {
                    // Both ends of the dashed segment start at the last route point; MOVE then
                    // replaces the end with the center.
                    routeToolWay.getLatLongs().clear();
                    RoutePoint refPoint = route.getRoutePoints().get(route.size()-1);
                    LatLong latLong = new LatLong(refPoint.getLatitude(), refPoint.getLongitude());
                    routeToolWay.getLatLongs().addAll(Arrays.asList(latLong, latLong));
                }

                lastZoomLevel = (int) mapView.getModel().mapViewPosition.getZoomLevel();
                this.lastMapCenter = mapView.getModel().mapViewPosition.getCenter();
            }

            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // Only an actual change of center turns snapping off, so a tap that does not pan
                // leaves it on.
                if (!mapView.getModel().mapViewPosition.getCenter().equals(this.lastMapCenter)) {
                    disableSnapToLocation(true);
                }

                if(currentMapTool == LENGTH_MAP_TOOL) {
                    // The last point of the line is replaced by the center; the first stays at the
                    // anchor.
                    lengthToolWay.getLatLongs().remove(lengthToolWay.getLatLongs().size() - 1);
                    lengthToolWay.getLatLongs().add(mapView.getModel().mapViewPosition.getCenter());
                    lengthToolEndMarker.setLatLong(mapView.getModel().mapViewPosition.getCenter());

                    // Update short info view
                    LatLong iniLatLong = lengthToolWay.getLatLongs().get(0);
                    LatLong endLatLong = lengthToolWay.getLatLongs().get(lengthToolWay.getLatLongs().size()-1);
                    // The circle radius is the distance in metres, so the circle always passes
                    // through the moving end; the info line shows distance and bearing from anchor
                    // to end.
                    double dist = MapUtils.distanceBetween(iniLatLong.latitude, iniLatLong.longitude, endLatLong.latitude, endLatLong.longitude);
                    lengthToolCircle.setRadius((float) dist);
                    String distStr = FormatUtils.formatDistance(dist, measureUnit);
                    String bearingStr = FormatUtils.formatBearing(MapUtils.bearingBetween(iniLatLong.latitude, iniLatLong.longitude,
                            endLatLong.latitude, endLatLong.longitude));
                    shortInfoView.setText(distStr + " | " + bearingStr);
                }

                // Update ToolWay with new creation points
                if(currentMapTool == ROUTE_MAP_TOOL && route.size() > 0) {
                    routeToolWay.getLatLongs().remove(routeToolWay.getLatLongs().size() - 1);
                    routeToolWay.getLatLongs().add(mapView.getModel().mapViewPosition.getCenter());
                }
                this.lastMapCenter = mapView.getModel().mapViewPosition.getCenter();
            }

            // Lifting the finger in route mode expands the sheet again so a point can be added.
            if(motionEvent.getAction() == MotionEvent.ACTION_UP && currentMapTool == ROUTE_MAP_TOOL) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends live points: another vessel's point goes to the line with its MMSI when that vessel
     * is tracked and the line is on the map; own points go to recordLine. It is registered after
     * the stored own track is loaded and removed in onPause.
     */
    private void observeTracking() {
        dataViewModel.getTrackedUpdate().observe(getViewLifecycleOwner(), tracked -> {
            try {
                if(!tracked.getSelf()) {
                    if (!tracked.getLatitude().equals(LocationService.LATITUDE_NOT_AVAILABLE) &&
                            !tracked.getLongitude().equals(LocationService.LONGITUDE_NOT_AVAILABLE) && mBound) { // Skip invalid coordinates
                        for (AisVesselModel target : dataViewModel.getAisData().getValue()) {
                            if (target.isTracked() && tracked.getMmsi().equals(target.mmsi)) {
                                // Its new point
                                synchronized (trackedLines) {
                                    for (IdentifiedPolyline line : trackedLines) {
                                        if (line.getId().equals(tracked.getMmsi()) && layerManager.getLayers().indexOf(line) != -1) {
                                            line.getLatLongs().add(new LatLong(tracked.getLatitude(), tracked.getLongitude()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (recordLine != null) {
                        recordLine.getLatLongs().add(new LatLong(tracked.getLatitude(), tracked.getLongitude()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * For base layers 0 and 1 it raises the purge flag; the observer registered in
     * createTileCaches, which exists when the base layer is not 0, empties the second-level cache
     * and lowers the flag.
     */
    public void onNightModeChanged() {
        // Update tile color mode for offline maps (by cache purge)
        if (currentBaseLayer == 0 || currentBaseLayer == 1) {
            iTripViewModel.setPurgeCacheLiveData(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observed on each resume and removed in onPause. After one file finishes, the state
        // becomes DOWNLOADING while any map file is still downloading, or COMPLETED_ALL;
        // COMPLETED_ALL resets to NOT_INIT and asks the activity to refresh the map fragment.
        dataViewModel.getDownloadState().observe(getViewLifecycleOwner(), downState -> {
            if(downState == DataViewModel.DownloadState.COMPLETED_ONE) {
                boolean downloadingImages = false;
                for (ServerMapfile serverMapfile : dataViewModel.getMapFilesData().getValue().getServerMapfiles()) {
                    if(serverMapfile.isDownloading()) {
                        downloadingImages = true;
                    }
                }

                // If still downloading, update state to downloading, otherwise completed
                dataViewModel.setDownloadedState(downloadingImages ? DataViewModel.DownloadState.DOWNLOADING :
                        DataViewModel.DownloadState.COMPLETED_ALL);
            } else if(downState == DataViewModel.DownloadState.COMPLETED_ALL) {
                dataViewModel.setDownloadedState(DataViewModel.DownloadState.NOT_INIT);
                ((ITripActivity)requireActivity()).onMapFragmentRefresh(); // Data ready, refresh map fragment
            }
        });

        // Recomputes the info grid columns and text size from the current preference and screen
        // width.
        cleanInfoBoxes();

        // Rebuilds tracked vessel lines and the own track from the database and re-registers the
        // live tracking observer.
        showTrackedLines();

        // Check if tile sizes have changed from initial. If so, purge caches
        final int changedTileSize = Integer.parseInt(defPreferencesFacade.getString
                ("tileSize", getString(R.string.pref_tilesize_default)));
        // A changed tile size purges the in-memory cache at once and the second-level cache
        // through the purge flag, then applies the new size.
        if (currentTileSize != changedTileSize) {
            // Purge caches
            tileCaches.get(0).purge();
            iTripViewModel.setPurgeCacheLiveData(true);

            currentTileSize = changedTileSize;
            setMapTileSize();
        }

        // Read on every resume, so a changed rotation preference applies on return.
        currentRotationMode = defPreferencesFacade.getString
                ("rotationMode", getString(R.string.pref_rotation_default));

        // Change h/w acceleration if necessary
        final Boolean changedHwAcceleration = defPreferencesFacade.getBoolean("hwAccelerated", false);
        if (!currentHwAcceleration.equals(changedHwAcceleration)) {
            setGraphicAccelerationType();
        }

        // Re-enabling retints the button and recenters with the current settings.
        if (isSnapToLocationEnabled()) {
            enableSnapToLocation(true); //re-enable the snap-to-location
        }

        // Resume download layer, except on offline maps
        if (currentBaseLayer != 0 && downloadLayer != null) {
            // Only online base layers have a download layer to resume.
            downloadLayer.onResume();
        }
    }

    /**
     * Observers added in onResume are removed, pending loads cancelled and the center and zoom
     * saved before the download layer pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        dataViewModel.getTrackedUpdate().removeObservers(getViewLifecycleOwner());
        // onResume observes the download state again.
        dataViewModel.getDownloadState().removeObservers(getViewLifecycleOwner());

        // Cancel pending layer loading
        if (this.layersFutureChain != null && !layersFutureChain.isDone()) {
            layersFutureChain.cancel(true);
        }

        // Cancelling with interruption lets a task that has not started its work stop at its
        // interrupt check.
        if(selfTrackFutureTask != null) selfTrackFutureTask.cancel(true);
        if(othersTracksFutureTask != null) othersTracksFutureTask.cancel(true);

        // Save preferences
        MapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;
        // Center and zoom go to the activity-named preferences that initializeMapModel reads.
        preferencesFacade.putDouble(LATITUDE, mapViewPosition.getCenter().latitude);
        preferencesFacade.putDouble(LONGITUDE, mapViewPosition.getCenter().longitude);
        preferencesFacade.putByte(ZOOM_LEVEL, mapViewPosition.getZoomLevel());
        preferencesFacade.save(true);

        // Pause download layer, except on offline maps
        if (currentBaseLayer != 0 && downloadLayer != null) {
            downloadLayer.onPause();
        }
    }

    /**
     * Sets the frame buffer overdraw to 1 and the fixed tile size; when isNorthFixed is false it
     * also resets any rotation to 0 around the view center.
     */
    private void setMapTileSize() {
        mapView.getModel().frameBufferModel.setOverdrawFactor(1);
        if (!((ITripActivity)getActivity()).isNorthFixed()) {
            mapView.rotate(new Rotation(0, (float) (0.5 * mapView.getWidth()), (float) (0.5 * mapView.getHeight())));
        }
        mapView.getModel().displayModel.setFixedTileSize(currentTileSize);
    }

    private void setGraphicAccelerationType() {
        if (!currentHwAcceleration) {
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            mapView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Handles one fix: moves and rotates the own-ship marker, rebuilds hull, projections, vectors
     * and range rings, moves routing layers, centers and rotates the map, then redraws and
     * refreshes the XTK thumb. Fixes without a valid position change nothing; exceptions are
     * printed, including those from own-ship layers not yet created.
     */
    private void onUpdateLocation(LocationModel location) {

        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            float bearing = location.getBearing();
            int heading = location.getHeading();
            float estCogRot = location.getEstCogRot();
            float estHdgRot = location.getEstHdgRot();
            // When estHdgRot equals −99999, estCogRot is used in its place.
            estHdgRot = (estHdgRot != -99999D) ? estHdgRot : estCogRot;
            float avgbng = location.getAvgbng();
            double speed = location.getSpeed();
            double[] dims = location.getDimensions();

            // The bow points along the heading when available, else along the bearing.
            Double bowCourse = (heading != LocationService.HEADING_NO_DISPONIBLE) ? (double) heading : bearing;

            if ((latitude != LocationService.LATITUDE_NOT_AVAILABLE) && (longitude != LocationService.LONGITUDE_NOT_AVAILABLE)) {

                LatLong latLong = new LatLong(latitude, longitude);
                selfMarker.setLatLong(latLong);
                selfMarker.setRotation(bearing);
                int selfMarkerDrawable = ((ITripActivity)getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES ? R.drawable.gps_pointer : R.drawable.gps_pointer_white;
                selfMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(selfMarkerDrawable)));
                selfMarker.requestRedraw();

                // Dimensions come from preferences when dimension_type is on or the fix has none:
                // defaults 35 to bow, 5 to port, 5 to starboard and 15 to stern, in that array
                // order. getBoatVertices takes bow, starboard, stern, port, hence the index order
                // 0, 2, 3, 1 below.
                if (defPreferencesFacade.getBoolean("dimension_type", true) || (dims == null) || (dims.length == 0)) {
                    dims = new double[]{Double.parseDouble(defPreferencesFacade.getString("dimension_toBow", "35")), Double.parseDouble(defPreferencesFacade.getString("dimension_toPort", "5")),
                            Double.parseDouble(defPreferencesFacade.getString("dimension_toStarboard", "5")), Double.parseDouble(defPreferencesFacade.getString("dimension_toStern", "15"))};
                }

                selfShape.getLatLongs().clear();

                // Hull colour from preferences, with the fill taken from it through adjustAlpha at
                // 0.7.
                int shipcolor = defPreferencesFacade.getInt("dimension_shipColor", Color.parseColor("#0000FF"));
                int shipfillcolor = MapUtils.adjustAlpha(shipcolor, 0.7f);

                // Night mode swaps ship colours for their complements.
                if (((ITripActivity)getActivity()).getNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                    shipcolor = ColorUtils.getComplimentColor(shipcolor);
                    shipfillcolor = ColorUtils.getComplimentColor(shipfillcolor);
                }

                Paint paintFill = MapUtils.createPaint(shipfillcolor, 2, Style.FILL);
                Paint paintStroke = MapUtils.createPaint(shipcolor, 2, Style.STROKE);
                selfShape.setPaintStroke(paintStroke);
                selfShape.setPaintFill(paintFill);

                List<LatLong> coordList = MapUtils.getBoatVertices(latLong, bowCourse, dims[0], dims[2], dims[3], dims[1]);

                for (LatLong coord : coordList) {
                    selfShape.getLatLongs().add(coord);
                }

                // Projected outlines are dark grey by day and light grey at night, with a 0.7
                // alpha-adjusted fill.
                int shapecolor = Color.parseColor((((ITripActivity)getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES) ? "#333333" : "#CCCCCC");
                int shapefillcolor = MapUtils.adjustAlpha(shapecolor, 0.7f);

                Paint paintFillCoords = MapUtils.createPaint(shapefillcolor, 2, Style.FILL);
                Paint paintStrokeCoords = MapUtils.createPaint(shapecolor, 2, Style.STROKE);

                dropShapeLayers();

                // Draws quantity future outlines (default 2), each factor seconds apart (default
                // 60): course and heading advance by estCogRot and estHdgRot times factor, and the
                // position moves speed × 1852 / 3600 × factor metres along the new course. At 12
                // kn: 6.17 m/s × 60 ≈ 370 m per step, 741 m for two.
                if(((ITripActivity)getActivity()).isProyVisible()) {
                    LatLong coordsPlus = latLong;
                    double factor = (double)defPreferencesFacade.getInt("proyected_factor", 60);
                    int quantity = defPreferencesFacade.getInt("proyected_quantity", 2); // adjust the number of positions to plot

                    double addCog = avgbng;
                    double addHdg = (heading != LocationService.HEADING_NO_DISPONIBLE) ? (double)heading : addCog;

                    for (int i = 1; i < quantity + 1; i++) {
                        addCog = addCog + estCogRot * factor;
                        addHdg = addHdg + estHdgRot * factor;

                            coordsPlus = MapUtils.getDestinationPoint(coordsPlus, addCog, speed * 1852 / 3600 * factor);
                            Polygon polygonOverlay = new Polygon(paintFillCoords, paintStrokeCoords, AndroidGraphicFactory.INSTANCE);
                            List<LatLong> coordList1 = MapUtils.getBoatVertices(coordsPlus, addHdg, dims[0], dims[2], dims[3], dims[1]);
                            polygonOverlay.setPoints(coordList1);

                            proyShapes.add(polygonOverlay);
                    }

                    // Added after the loop, on top of the existing layers.
                    layerManager.getLayers().addAll(proyShapes);
                }

                // Motion and heading vectors are each factor minutes of travel long, factor × 60 ×
                // speed in m/s. The motion vector follows the bearing, the heading vector the bow
                // direction; night mode complements both colours.
                if (((ITripActivity)getActivity()).isTrueMotionEnabled()) {
                    float density = getResources().getDisplayMetrics().density;
                    int width = defPreferencesFacade.getInt("vectorSetting_width", 2) * (int) density;
                    selfMotionLine.setVisible(true);
                    selfHeadingLine.setVisible(true);
                    Double factor = Double.valueOf(Integer.parseInt(defPreferencesFacade.getString("vectorSetting_factor",getActivity().getResources().getString(R.string.vector_factor_default))));

                    selfMotionLine.getLatLongs().clear();
                    selfHeadingLine.getLatLongs().clear();

                    int cogColor = defPreferencesFacade.getInt("vectorSetting_cogColor", Color.parseColor("#000000"));
                    int hdgColor = defPreferencesFacade.getInt("vectorSetting_hdgColor", Color.parseColor("#0000FF"));

                    if (((ITripActivity)getActivity()).getNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                        cogColor = ColorUtils.getComplimentColor(cogColor);
                        hdgColor = ColorUtils.getComplimentColor(hdgColor);
                    }

                    Paint paintMotionVec = MapUtils.createPaint(cogColor, width, Style.STROKE);
                    Paint paintHeadingVec = MapUtils.createPaint(hdgColor, width, Style.STROKE);

                    selfMotionLine.setPaintStroke(paintMotionVec);
                    selfHeadingLine.setPaintStroke(paintHeadingVec);

                    selfMotionLine.getLatLongs().add(latLong);
                    LatLong motionPoint = MapUtils.getDestinationPoint(latLong, (double) bearing, factor * 60 * (speed * 1852 / 60 / 60));
                    selfMotionLine.getLatLongs().add(motionPoint);
                    selfHeadingLine.getLatLongs().add(latLong);
                    selfHeadingLine.getLatLongs().add(MapUtils.getDestinationPoint(latLong, bowCourse, factor * 60 * (speed * 1852 / 60 / 60)));

                    // An optional dot marks the end of the motion vector.
                    boolean drawPoint = defPreferencesFacade.getBoolean("vectorSetting_showPoint", false);

                    if (drawPoint) {
                        int selfMotionDrawable = ((ITripActivity)requireActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES ? R.drawable.dot : R.drawable.dotwhite;
                        selfMotionPoint.setBitmap(AndroidGraphicFactory.convertToBitmap(requireActivity().getResources().getDrawable(selfMotionDrawable)));
                        selfMotionPoint.setVisible(true);
                        selfMotionPoint.setLatLong(motionPoint);
                    } else {
                        selfMotionPoint.setVisible(false);
                    }

                } else {
                    selfMotionLine.setVisible(false);
                    selfHeadingLine.setVisible(false);
                }

                // Rings are dropped and rebuilt on every fix, centered on the new position.
                dropRingLayers();

                if (((ITripActivity)getActivity()).isRingsEnabled()) {
                    // Parsed for validation only; the values are not used
                    Integer.parseInt(defPreferencesFacade.getString("rings_number", getActivity().getResources().getString(R.string.ring_count_default)));
                    Double.parseDouble(defPreferencesFacade.getString("rings_distance", getActivity().getResources().getString(R.string.ring_distance_default)));
                    double firstRingDist = Double.parseDouble(defPreferencesFacade.getString("rings_first_ring", getActivity().getResources().getString(R.string.ring_first_dist_default)));
                    double secondRingDist = Double.parseDouble(defPreferencesFacade.getString("rings_second_ring", getActivity().getResources().getString(R.string.ring_second_dist_default)));
                    double thirdRingDist = Double.parseDouble(defPreferencesFacade.getString("rings_third_ring", getActivity().getResources().getString(R.string.ring_third_dist_default)));
                    int ringColor = defPreferencesFacade.getInt("rings_color", getActivity().getResources().getColor(R.color.colorOnSecondary));

                    if (((ITripActivity)getActivity()).getNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                        ringColor = ColorUtils.getComplimentColor(ringColor);
                    }

                    Paint circleOverlayStroke = AndroidGraphicFactory.INSTANCE.createPaint();
                    circleOverlayStroke.setColor(ringColor);
                    circleOverlayStroke.setStrokeWidth(1.5f);
                    circleOverlayStroke.setStyle(Style.STROKE);

                    int selfIndex = layerManager.getLayers().indexOf(selfMarker);

                    // Ring distances are nautical miles converted to metres, e.g. 0.5 gives 926 m.
                    // Each circle is inserted at the marker's original index, so all three end up
                    // just below the own-ship marker.
                    float dist = (float) (firstRingDist * 1852);
                    Circle circleOverlay1 = new Circle(latLong, dist, null, circleOverlayStroke);
                    ringLayers.add(circleOverlay1);
                    layerManager.getLayers().add(selfIndex, circleOverlay1);

                    dist = (float) (secondRingDist * 1852);
                    Circle circleOverlay2 = new Circle(latLong, dist, null, circleOverlayStroke);
                    ringLayers.add(circleOverlay2);
                    layerManager.getLayers().add(selfIndex, circleOverlay2);

                    dist = (float) (thirdRingDist * 1852);
                    Circle circleOverlay3 = new Circle(latLong, dist, null, circleOverlayStroke);
                    ringLayers.add(circleOverlay3);
                    layerManager.getLayers().add(selfIndex, circleOverlay3);
                }

                // While routing, the focus marker follows the goal; point routing also draws a
                // dashed line from the fix to the goal, other routing types hide it.
                if ((mBound) && (mService.isRouting())) {

                    if ((focusMarker != null) && (layerManager.getLayers().indexOf(focusMarker) != -1)) {
                        focusMarker.setLatLong(new LatLong(mService.getGoalLatitude(), mService.getGoalLongitude()));
                    }

                    if (mService.getRoutingType().equals(Routing.TYPE_POINT)) {
                        routingLine.setVisible(true);
                        routingLine.getLatLongs().clear();
                        routingLine.getLatLongs().add(latLong);
                        routingLine.getLatLongs().add(new LatLong(mService.getGoalLatitude(), mService.getGoalLongitude()));
                    } else {
                        routingLine.setVisible(false);
                    }
                }

                // Centering at the first fix goes through enableSnapToLocation and happens once.
                if (isCenterAtFirstFix()) {
                    enableSnapToLocation(true);
                    setCenterAtFirstFix(false);
                }
                if (isSnapToLocationEnabled()) {
                    snapToMe();
                }
                // Rotation applies only when isNorthFixed is true.
                if (((ITripActivity)getActivity()).isNorthFixed()) {
                    // Heading mode uses the fix's heading unless it is 511; otherwise the
                    // bearing drives rotation.
                    if ((currentRotationMode.equals("heading")) && (heading != LocationService.HEADING_NO_DISPONIBLE)) {
                        rotateMapView(heading);
                    } else {
                        rotateMapView(bearing);
                    }
                }

                // One redraw for all the changes above.
                layerManager.redrawLayers();

                updateXtkBarThumb();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with 4 columns; cleanInfoBoxes replaces the layout manager on each resume.
     */
    private void initializeDynamicGrid(View view) {
        infoGrid = view.findViewById(R.id.infoGrid);
        infoGrid.setLayoutManager(new GridLayoutManager(getContext(), 4)); // 4 items per row
    
        infoAdapter = new InfoRecyclerAdapter(requireActivity(), new ArrayList<>());
        infoAdapter.setOnAllItemsBoundListener(new InfoRecyclerAdapter.OnAllItemsBoundListener() {
            @Override
            public void onAllItemsBound() {
                
            }
        });

        infoGrid.setAdapter(infoAdapter);
        

         // Drag functionality
         ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            // First source and last target of one drag gesture; onMove fires once per step, so
            // only the first source is kept.
            private int fromPosition = RecyclerView.NO_POSITION;
            private int toPosition = RecyclerView.NO_POSITION;


            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drags in any direction, no swipes.
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, 0);
            }


            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                if (fromPosition == RecyclerView.NO_POSITION) {
                    fromPosition = viewHolder.getAdapterPosition();  // Store the initial position
                }
                toPosition = target.getAdapterPosition();  // Update the target position

            
                // Notify adapter of the item move (this is a visual swap)
                infoAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // No swipe support
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // At drag end the move is applied to the data, both positions are reset, and the
                // new order is saved as a JSON array of each item's first map key under
                // "informacion_set" with a synchronous commit.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // Dragging has started
                    isDragging = true;
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // Dragging has ended
                    dataViewModel.moveItemInGrid(fromPosition, toPosition);
                    fromPosition = RecyclerView.NO_POSITION;
                    toPosition = RecyclerView.NO_POSITION;
                   

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();

                    List<HashMap<String, String>> informationSet = dataViewModel.getGridData().getValue();
                    Iterator<HashMap<String, String>> informationIterator = informationSet.iterator();

                    JSONArray postBoxes = new JSONArray();


                    while(informationIterator.hasNext()){
                        HashMap<String, String> infoHashMap = informationIterator.next();
                        Map.Entry<String, String> infoKeyValue = infoHashMap.entrySet().iterator().next();
                        postBoxes.put(infoKeyValue.getKey());
                    }


                    editor.putString("informacion_set", postBoxes.toString());

                
                    editor.commit();
                    
                    isDragging = false;  // Drag operation completed
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(infoGrid);

        // Observe ViewModel data
        dataViewModel.getGridData().observe(getViewLifecycleOwner(), data -> {
            // Data that arrives mid-drag is skipped.
            if (!isDragging) {
                infoAdapter.clear();  // Clear previous data
                infoAdapter.addAll(data);  // Add new data
                infoAdapter.notifyDataSetChanged();
            }
        });
    
        
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    

    /**
     * A 0, 0 center stands for no saved position and gets the default; zoom limits 0–24 are set
     * either way.
     */
    protected MapViewPosition initializePosition(MapViewPosition mvp) {
        LatLong center = mvp.getCenter();
        if (center.equals(new LatLong(0, 0))) {
            mvp.setMapPosition(getDefaultInitialPosition());
        }
        mvp.setZoomLevelMax((byte) 24);
        mvp.setZoomLevelMin((byte) 0);
        return mvp;
    }

    protected MapPosition getDefaultInitialPosition() {
        return new MapPosition(new LatLong(-34.606, -58.288), (byte) 12);
    }


    /**
     * Unbinding, then layer and cache teardown, then the MapView itself; it uses the layer manager
     * and caches kept in fields after the view is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(mConnection);
        destroyLayers();
        destroyTileCaches();
        mapView.destroyAll();
    }

    /**
     * Each layer still in the list is removed before its onDestroy runs.
     */
    protected void destroyLayers() {
        for (Layer layer : this.layerManager.getLayers()) {
            if(layerManager.getLayers().indexOf(layer) != -1) {
                layerManager.getLayers().remove(layer);   
                layer.onDestroy();   
            }
        }
    }

    protected void destroyTileCaches() {
        for (TileCache tileCache : this.tileCaches) {
            tileCache.destroy();
        }
        tileCaches.clear();
    }

    /**
     * System night flag from the configuration, used when the app follows the system mode.
     */
    public boolean isNightModeEnabled(Context context) {
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Loads renderthemes/pois_theme_<mode>.xml from assets, where mode is "day" or the night
     * colour preference; a failed load is printed and null returned.
     */
    protected XmlRenderTheme getShortTheme() {

        String nightMode = "day";

        int currentNightMode = ((ITripActivity)getActivity()).getNightMode();

        // MODE_NIGHT_YES always uses the night palette, MODE_NIGHT_FOLLOW_SYSTEM follows the system
        // setting, and any other mode uses day.
        if (currentNightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            nightMode = defPreferencesFacade.getString("nightModeColors",getString(R.string.pref_night_colors_default));
        }
        else if(currentNightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            if (isNightModeEnabled(requireContext())) {
                nightMode = defPreferencesFacade.getString("nightModeColors",getString(R.string.pref_night_colors_default));
            }
        }
        XmlRenderTheme theme = null;
        try {
            theme = new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/pois_theme_" + nightMode + ".xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return theme;
    }

    /**
     * Base layers 0 and 1 use the full theme, higher values the overlay theme; the file name joins
     * app_name_key, the mode and the suffix. A failed load is printed and null returned.
     */
    protected XmlRenderTheme getFullRenderTheme() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        String mode = "day";
        int nightMode = ((ITripActivity) getActivity()).getNightMode();
        // MODE_NIGHT_YES always uses the colour set from preferences. MODE_NIGHT_FOLLOW_SYSTEM uses
        // it only when the system is in night mode. Any other value keeps "day".
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            mode = defPreferencesFacade.getString("nightModeColors", this.getString(R.string.pref_night_colors_default));
        } else if (nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            if (isNightModeEnabled(requireContext())) {
                mode = defPreferencesFacade.getString("nightModeColors", this.getString(R.string.pref_night_colors_default));
            }
        }
        XmlRenderTheme theme = null;
        try {
            if (currentBaseLayer < 2)
                theme = new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/" + getActivity().getResources().getString
                        (R.string.app_name_key) + "_" + mode + "_theme.xml");
            else
                theme = new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/" + getActivity().getResources().getString
                        (R.string.app_name_key) + "_" + mode + "_overlay_theme.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return theme;
    }

    /**
     * Recreates the own-ship layers, each replacing an earlier instance still in the list: dashed
     * routing line, hull, marker, motion line and point, heading line and a hidden box line.
     * Appended after the map and label layers, they draw above them.
     */
    protected void addOverlayLayers() {
        try {
            // ITrip style
            Paint rStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);
            rStroke.setDashPathEffect(new float[]{10, 10});

            // Routing
            if (this.routingLine != null && this.layerManager.getLayers().indexOf(this.routingLine) != -1) {
                this.layerManager.getLayers().remove(this.routingLine);
                this.routingLine = null;
            }
            this.routingLine = new Polyline(rStroke, AndroidGraphicFactory.INSTANCE);
            this.layerManager.getLayers().add(this.routingLine);

            // Self Shape
            if (this.selfShape != null && this.layerManager.getLayers().indexOf(this.selfShape) != -1) {
                this.layerManager.getLayers().remove(this.selfShape);
                this.selfShape = null;
            }

            Paint pFill = MapUtils.createPaint(Color.parseColor("#80CCCCCC"), 2,
                    Style.FILL);

            Paint pStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2,
                    Style.STROKE);

            this.selfShape = new Polygon(pFill, pStroke, AndroidGraphicFactory.INSTANCE);
            this.layerManager.getLayers().add(selfShape);

            // Self Marker
            if (this.selfMarker != null && this.layerManager.getLayers().indexOf(this.selfMarker) != -1) {
                this.layerManager.getLayers().remove(this.selfMarker);
                this.selfMarker = null;
            }
            int selfMarkerDrawable = R.drawable.gps_pointer;
            // Night mode uses the white variant of the pointer.
            if (((ITripActivity) requireActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                selfMarkerDrawable = R.drawable.gps_pointer;
            else
                selfMarkerDrawable = R.drawable.gps_pointer_white;
            // The marker starts without a position; onUpdateLocation sets it from the first valid
            // fix.
            this.selfMarker = new RotatingMarker(null, AndroidGraphicFactory.convertToBitmap(this.getActivity().getResources().getDrawable(selfMarkerDrawable)), 0, 0,
                    0);
            this.layerManager.getLayers().add(selfMarker);
            // Self Motion Line
            Paint mStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.BLACK), 2, Style.STROKE);
            if (this.selfMotionLine != null && this.layerManager.getLayers().indexOf(this.selfMotionLine) != -1) {
                this.layerManager.getLayers().remove(this.selfMotionLine);
                this.selfMotionLine = null;
            }
            this.selfMotionLine = new Polyline(mStroke, AndroidGraphicFactory.INSTANCE);
            this.layerManager.getLayers().add(this.selfMotionLine);
            // Self Motion Point
            if (this.selfMotionPoint != null && this.layerManager.getLayers().indexOf(this.selfMotionPoint) != -1) {
                this.layerManager.getLayers().remove(this.selfMotionPoint);
                this.selfMotionPoint = null;
            }
            int selfMotionDrawable = R.drawable.dot;
            // Night mode uses the white variant of the dot.
            if (((ITripActivity) this.getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                selfMotionDrawable = R.drawable.dot;
            else
                selfMotionDrawable = R.drawable.dotwhite;
            this.selfMotionPoint = new SafeMarker(null, AndroidGraphicFactory.convertToBitmap(this.getActivity().getResources().getDrawable(selfMotionDrawable)), 0, 0);
            this.layerManager.getLayers().add(this.selfMotionPoint);
            // Self Heading Line
            if (this.selfHeadingLine != null && this.layerManager.getLayers().indexOf(this.selfHeadingLine) != -1) {
                this.layerManager.getLayers().remove(this.selfHeadingLine);
                this.selfHeadingLine = null;
            }
            this.selfHeadingLine = new Polyline(mStroke, AndroidGraphicFactory.INSTANCE);
            this.layerManager.getLayers().add(this.selfHeadingLine);
            // Box line, hidden by default
            if (this.boxLine != null && this.layerManager.getLayers().indexOf(this.boxLine) != -1) {
                this.layerManager.getLayers().remove(this.boxLine);
                this.boxLine = null;
            }
            this.boxLine = new Polyline(mStroke, AndroidGraphicFactory.INSTANCE);
            this.boxLine.setVisible(false);
            this.layerManager.getLayers().add(this.boxLine);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Long press on the chart, forwarded by the renderer layer, starts a POI lookup at that point.
     */
    private void onLongPress(final LatLong position) {
        this.queryMapLocation(position);
    }

    /**
     * Worker-thread lookup of the POI nearest the tap in nautical_itrip_pois.map, run only while
     * the POI label layer is on the map. Only the one zoom-13 tile containing the tap is read, so
     * only POIs in that tile are candidates; depth soundings are skipped.
     */
    private void queryMapLocation(LatLong latLong) {
        // Start search thread
        AppExecutors.getInstance().getNetworkIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            StringBuilder infoString = new StringBuilder();
            StringBuilder addString = new StringBuilder();
            String symbolName = "bnc";
            try {
                if (this.layerManager.getLayers().indexOf(this.labelLayer) != -1) {
                    int upperLeftTileX = MercatorProjection.longitudeToTileX(latLong.longitude, QUERY_ZOOM_LEVEL);
                    int upperLeftTileY = MercatorProjection.latitudeToTileY(latLong.latitude, QUERY_ZOOM_LEVEL);
                    Tile currentTile = new Tile(upperLeftTileX, upperLeftTileY, QUERY_ZOOM_LEVEL, 256);
                    File mapFolder = new File(getActivity().getFilesDir() + "/Nautic");
                    File itripFile = new File(mapFolder.getAbsolutePath() + "/nautical_itrip_pois.map");
                    MapFile mapfile = new MapFile(itripFile);
                    MapReadResult mapReadResult = mapfile.readPoiData(currentTile);
                    mapfile.close();
                    Iterator<PointOfInterest> pIter = mapReadResult.pois.iterator();
                    double minDistPoi = Double.MAX_VALUE;
                    double currDist = 0;
                    PointOfInterest minPoi = null;
                    // Nearest POI that is not a depth sounding
                    while (pIter.hasNext()) {
                        PointOfInterest poi = pIter.next();
                        if (!poi.tags.contains(new Tag("seaval", "sondeo1")) && !poi.tags.contains(new Tag("seaval", "sondeo2")) && !poi.tags.contains(new Tag("seaval", "sondeo3"))) {
                            currDist = MapUtils.distanceBetween(latLong.latitude, latLong.longitude, poi.position.latitude, poi.position.longitude);
                            if (currDist < minDistPoi) {
                                minDistPoi = currDist;
                                minPoi = poi;
                            }
                        }
                    }
                    if (minPoi != null) {
                        if (minPoi.tags.size() > 0) {
                            Point tapPixel = new MapViewProjection(mapView).toPixels(latLong);
                            Point poiPixel = new MapViewProjection(mapView).toPixels(minPoi.position);
                            double dx = poiPixel.x - tapPixel.x;
                            double dy = poiPixel.y - tapPixel.y;
                            double dpixel = Math.sqrt(dx * dx + dy * dy);
                            // The pixel distance divided by display density gives
                            // density-independent pixels. A popup opens only when
                            // the tap is under 36 of them from the POI. For example, 90 px at
                            // density 3.0 is 30, so it is shown; 120 px at density 3.0 is 40, so
                            // nothing happens.
                            double distanceDp = dpixel / this.getResources().getDisplayMetrics().density;
                            if (distanceDp < 36) {
                                // Title lines come from name and seamark:type tags, the symbol
                                // from the seamark tag (default "bnc") and the description from
                                // house numbers, each joined by newlines.
                                Iterator<Tag> tIter = minPoi.tags.iterator();
                                int titleLineCount = 0;
                                int addressLineCount = 0;
                                while (tIter.hasNext()) {
                                    Tag tag = tIter.next();
                                    if (tag.key.equals("name") || (tag.key.equals("seamark:type"))) {
                                        if (titleLineCount > 0)
                                            infoString.append("\n");
                                        infoString.append(tag.value);
                                        titleLineCount++;
                                    }
                                    if (tag.key.equals("seamark"))
                                        symbolName = tag.value;
                                    if (tag.key.equals("addr:housenumber")) {
                                        if (addressLineCount > 0)
                                            addString.append("\n");
                                        addString.append(tag.value);
                                        addressLineCount++;
                                    }
                                }
                            }
                            // The dialog opens only when a title was found; any previous dialog
                            // with the same tag is removed in the same transaction.
                            if (infoString.length() > 0) {
                                String finalSymbol = symbolName;
                                Double poiLatitude = minPoi.position.latitude;
                                Double poiLongitude = minPoi.position.longitude;
                                this.runOnUiThreadIfFragmentAdded(() -> {
                                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    Fragment prev = getFragmentManager().findFragmentByTag("fragment_info_dialog");
                                    if (prev != null) {
                                        ft.remove(prev);
                                    }
                                    BottomInfoDialog infoFragment = BottomInfoDialog.newInstance();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("titulo", infoString.toString());
                                    bundle.putString("descripcion", addString.toString());
                                    bundle.putString("symbol", finalSymbol);
                                    bundle.putDouble("latitude", poiLatitude);
                                    bundle.putDouble("longitude", poiLongitude);
                                    infoFragment.setArguments(bundle);
                                    infoFragment.show(ft, "fragment_info_dialog");
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Worker-thread name search over a fixed box, longitudes −61 to −54 and latitudes −25 to −37,
     * read from the POI map file at zoom 13. Matching ignores spaces and case, so "Puerto Nuevo"
     * finds "PUERTONUEVO". A header entry comes first; if nothing follows it, the list becomes a
     * single no-results entry.
     */
    private void queryMapString(final String queryStr) {
        // Start search thread
        AppExecutors.getInstance().getNetworkIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                List<ITripPoi> itripPois = new ArrayList<ITripPoi>();
                if (this.layerManager.getLayers().indexOf(this.labelLayer) != -1) {
                    // Top/Left tile
                    int upperLeftTileX = MercatorProjection.longitudeToTileX(-61d, QUERY_ZOOM_LEVEL);
                    int upperLeftTileY = MercatorProjection.latitudeToTileY(-25d, QUERY_ZOOM_LEVEL);
                    // Down/rigth tile
                    int lowerRightTileX = MercatorProjection.longitudeToTileX(-54d, QUERY_ZOOM_LEVEL);
                    int lowerRightileY = MercatorProjection.latitudeToTileY(-37d, QUERY_ZOOM_LEVEL);
                    // Upper left tile
                    Tile upperLeftTile = new Tile(upperLeftTileX, upperLeftTileY, QUERY_ZOOM_LEVEL, 1024);
                    // Lower right tile
                    Tile lowerRightTile = new Tile(lowerRightTileX, lowerRightileY, QUERY_ZOOM_LEVEL, 1024);
                    // POI search
                    File mapFolder = new File(getActivity().getFilesDir() + "/Nautic");
                    File itripFile = new File(mapFolder.getAbsolutePath() + "/nautical_itrip_pois.map");
                    MapFile mapfile = new MapFile(itripFile);
                    MapReadResult mapReadResult = mapfile.readPoiData(upperLeftTile, lowerRightTile);
                    mapfile.close();
                    Iterator<PointOfInterest> pIter = mapReadResult.pois.iterator();
                    PointOfInterest poi = null;
                    ITripPoi iPoi = null;
                    int resultCount = 1;
                    itripPois.add(new ITripPoi("", "Resultados", "", ""));
                    while (pIter.hasNext()) {
                        poi = pIter.next();
                        if (poi.tags.toString().contains("key=name")) {
                            for (Tag tag : poi.tags) {
                                // Each matching name tag adds an entry with coordinate strings and
                                // the POI's seamark value.
                                if (tag.key.equals("name") && tag.value.replace(" ", "").toLowerCase().contains(queryStr.replace(" ", "").toLowerCase())) {
                                    iPoi = new ITripPoi(tag.value, Double.toString(poi.position.latitude), Double.toString(poi.position.longitude));
                                    for (Tag dataTag : poi.tags) {
                                        if (dataTag.key.equals("seamark"))
                                            iPoi.setSeamark(dataTag.value.equals("") ? "" : dataTag.value);
                                    }
                                    itripPois.add(iPoi);
                                    resultCount++;
                                }
                            }
                        }
                    }
                    if (itripPois.size() == 1) {
                        itripPois.clear();
                        itripPois.add(new ITripPoi("Sin resultados...", "", ""));
                    }
                    this.runOnUiThreadIfFragmentAdded(() -> {
                        ArrayAdapter<ITripPoi> arrayAdapter = new ITripPoiAdapter(requireActivity(), this, android.R.layout.simple_spinner_item, itripPois);
                        searchSpinner.setAdapter(arrayAdapter);
                        searchSpinner.performClick();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Centers on every vessel with this MMSI that has a position, turning snapping off first; with
     * no match nothing moves.
     */
    public void snapToAisShip(Integer mmsi) {
        try {
            for (AisVesselModel vessel : dataViewModel.getAisData().getValue()) {
                if (vessel.mmsi.equals(mmsi)) {
                    if (vessel.latitude != LocationService.LATITUDE_NOT_AVAILABLE && vessel.longitude != LocationService.LONGITUDE_NOT_AVAILABLE) {
                        disableSnapToLocation(true);
                        setMapCenter(new LatLong(vessel.latitude, vessel.longitude));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the MMSI version, for a vessel already in hand.
     */
    public void snapToAisShip(AisVesselModel vessel) {
        try {

            if (vessel.latitude != LocationService.LATITUDE_NOT_AVAILABLE && vessel.longitude != LocationService.LONGITUDE_NOT_AVAILABLE) {
                disableSnapToLocation(true);
                setMapCenter(new LatLong(vessel.latitude, vessel.longitude));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every ship layer from the map and starts a new list.
     */
    private void dropShipMarkers() {
        Iterator<Layer> itemIterator = this.shipLayers.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            this.layerManager.getLayers().remove(item);
        }
        this.shipLayers.clear();
        this.shipLayers = null;
        this.shipLayers = new ArrayList<Layer>();
    }

    private void dropSharedMarkers() {
        Iterator<Layer> itemIterator = this.sharedLayers.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            this.layerManager.getLayers().remove(item);
        }
        this.sharedLayers.clear();
        this.sharedLayers = null;
        this.sharedLayers = new ArrayList<Layer>();
    }

    /**
     * Renderer first, then label layers on the disk executor; any failure is printed and ends the
     * chain.
     */
    protected void createTileMapfileLayers() {
        this.layersFutureChain = createTileRendererLayersAsync().thenRunAsync(() -> createLabelLayers(), AppExecutors.getInstance().getDiskIO())
                .exceptionally(e -> {
                    e.printStackTrace();
                    return null;
                });
    }

    /**
     * Base layer 0 has no download layer; 1 uses OpenStreetMap Mapnik tiles, 2 a source built from
     * the ServerUrl address, 3 another HTTPS tile source, all over cache 1. The layer is added
     * now, before the renderer arrives asynchronously, so map file tiles draw above the online
     * ones.
     */
    private void createDownloadLayer() {
        if (this.currentBaseLayer != 0) {
            if (this.currentBaseLayer == 1) {
                OpenStreetMapMapnik tileSource = OpenStreetMapMapnik.INSTANCE;
                tileSource.setUserAgent("mapsforge-samples-android");
                this.downloadLayer = new TileDownloadLayer(tileCaches.get(1), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
            } else if (this.currentBaseLayer == 2) {
                // Host, port and scheme come from the resolved URL; tiles are 256 px JPEG at zoom
                // 0–18 with up to 8 parallel requests.
                Uri tilesUri = Uri.parse(ServerUrl.of("https://tiles.example:443"));
                OnlineTileSource tileSource = new OnlineTileSource(new String[]{
                        tilesUri.getHost()
                }, tilesUri.getPort());

                tileSource.setName("OpenStreetMap").setAlpha(true)
                        .setBaseUrl("/itrip/256/").setParallelRequestsLimit(8)
                        .setProtocol(tilesUri.getScheme())
                        .setTileSize(256).setExtension("jpg")
                        .setZoomLevelMax((byte) 18)
                        .setZoomLevelMin((byte) 0);
                tileSource.setUserAgent("joya");
                this.downloadLayer = new TileDownloadLayer(tileCaches.get(1), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
            }  else if (this.currentBaseLayer == 3) {
                ESRITileSource tileSource = new ESRITileSource(new String[]{
                        "server.arcgisonline.com"
                }, 443);

                tileSource.setName("ESRI Satellite").setAlpha(true)
                        .setBaseUrl("/ArcGIS/rest/services/World_Imagery/MapServer/tile/").setParallelRequestsLimit(8)
                        .setProtocol("https").setExtension("jpg")
                        .setZoomLevelMax((byte) 18)
                        .setZoomLevelMin((byte) 0);
                tileSource.setUserAgent("ESRI");
                this.downloadLayer = new TileDownloadLayer(tileCaches.get(1), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
            }
            this.layerManager.getLayers().add(downloadLayer);
        }
    }

    /**
     * Builds the map file renderer on the disk executor; it exits early when interrupted or when
     * the fragment is no longer added.
     */
    private CompletableFuture<Void> createTileRendererLayersAsync() {
        return CompletableFuture.runAsync(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return; // Exit if the thread has been interrupted
            }
            if (!isAdded()) {
                return; // Exit if the fragment is not added
            }
            multiMapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);

            try {

                File nauticDir = new File(getActivity().getFilesDir() + "/Nautic");

                File[] ficheros = nauticDir.listFiles();
                if (ficheros != null) {
                    for (File file : ficheros) {
                        if (file.getName().endsWith(".map")) {
                            // world.map joins only in base layer 0, with its start zoom and start
                            // position used; other .map files join unless their names contain
                            // overlay, label or pois, which createLabelLayers and the POI searches
                            // read separately.
                            if (file.getName().equals("world.map") && currentBaseLayer == 0) {
                                multiMapDataStore.addMapDataStore(new MapFile(file), true, true);
                            }else{
                                if (!(file.getName().contains("overlay") || file.getName().contains("label") || file.getName().contains("pois") || file.getName().equals("world.map"))) {
                                    multiMapDataStore.addMapDataStore(new MapFile(file), false, false);
                                }
                            }
                        }
                    }
                }

                // Transparent, with labels rendered and label caching off, per the constructor
                // flags; a long press anywhere on the chart starts the POI lookup and is consumed.
                this.tileRendererLayer = new TileRendererLayer(this.tileCaches.get(0), this.multiMapDataStore, this.mapView.getModel().mapViewPosition, true, true, false, AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                        MapFragment.this.onLongPress(tapLatLong);
                        return true;
                    }
                };

                this.tileRendererLayer.setXmlRenderTheme(getFullRenderTheme());

                // The latch holds this disk thread until the UI thread has added the renderer
                // layer (or found the fragment no longer added), so anything chained on the
                // returned future runs with the layer already in the list.
                CountDownLatch latch = new CountDownLatch(1);
                requireActivity().runOnUiThread(() -> {
                    if (isAdded()) this.layerManager.getLayers().add(this.tileRendererLayer);
                    latch.countDown();
                });
                latch.await();
            } catch (Exception e) {
                // Rethrown as a RuntimeException, so the future completes exceptionally and the
                // label stage never runs.
                e.printStackTrace();
                // Convert Exception to RuntimeException and throw
                throw new RuntimeException(e);
            }
        }, AppExecutors.getInstance().getDiskIO());
    }

    /**
     * This runs on the calling thread. It reads the render theme, text scale and
     * display model from tileRendererLayer, so it must run after the renderer layer has been
     * created. Each label file is optional: when it is absent or fails to load, its layer stays
     * null and the other file is still tried.
     */
    protected void createLabelLayers() {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        File mapFolder = new File(getActivity().getFilesDir() + "/Nautic");
        // Create the label layer from label_itrip_sond.map if that file exists
        this.sondLayer = null;
        try {
            File labelFile = new File(mapFolder.getAbsolutePath() + "/label_itrip_sond.map");
            if (labelFile.exists()) {
                // Shares the renderer's theme future, text scale and display model, so labels
                // follow the rendered map.
                this.sondStore = new ITripMapDataStoreLabelStore(new MapFile(labelFile), this.tileRendererLayer.getRenderThemeFuture(), this.tileRendererLayer.getTextScale(), this.tileRendererLayer.getDisplayModel(), AndroidGraphicFactory.INSTANCE);
                this.sondLayer = new LabelLayer(AndroidGraphicFactory.INSTANCE, this.sondStore);
                if (this.sondLayer != null) {
                    runOnUiThreadIfFragmentAdded(() -> this.layerManager.getLayers().add(this.sondLayer));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.labelLayer = null;
        try {
            File labelFile = new File(mapFolder.getAbsolutePath() + "/nautical_itrip_pois.map");
            if (labelFile.exists()) {
                this.labelStore = new ITripMapDataStoreLabelStore(new MapFile(labelFile), this.tileRendererLayer.getRenderThemeFuture(), this.tileRendererLayer.getTextScale(), this.tileRendererLayer.getDisplayModel(), AndroidGraphicFactory.INSTANCE);
                this.labelLayer = new LabelLayer(AndroidGraphicFactory.INSTANCE, this.labelStore);
                if (this.labelLayer != null) {
                    runOnUiThreadIfFragmentAdded(() -> this.layerManager.getLayers().add(this.labelLayer));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted after the label layers, so the own-ship overlays land above them.
        runOnUiThreadIfFragmentAdded(() -> addOverlayLayers());
    }

    protected void createTileCaches() {
        // 64 tiles in memory for the map file renderer; online base layers add a 128-tile memory
        // cache backed by a 5000-tile file cache in TILE_CACHE_FOLDER at index 1.
        TileCache firstLevelTileCache = new InMemoryTileCache(64);
        this.tileCaches.add(firstLevelTileCache);
        if (this.currentBaseLayer != 0) {
            TileCache secondLevelTileCache = new InMemoryTileCache(128);
            File cacheDirectory = new File(Constants.TILE_CACHE_FOLDER);
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs();
            }
            TileCache fileSystemTileCache = new FileSystemTileCache(5000, cacheDirectory, AndroidGraphicFactory.INSTANCE);
            TileCache twoLevelTileCache = new TwoLevelTileCache(secondLevelTileCache, fileSystemTileCache);
            this.tileCaches.add(1, twoLevelTileCache);

            // Purge requests for the online cache, raised by onNightModeChanged and a tile size
            // change, are handled here and the flag lowered again.
            final Observer<Boolean> purgeCacheDataObserver = purgeCache -> {
                if (purgeCache) {
                    tileCaches.get(1).purge();
                    iTripViewModel.setPurgeCacheLiveData(false);
                }
            };
            iTripViewModel.getPurgeCacheLiveData().observe(getViewLifecycleOwner(), purgeCacheDataObserver);
        }
    }

    /**
     * Same name as the preferences file that holds the map position.
     */
    protected String getPersistableId() {
        return getActivity().getClass().getSimpleName();
    }


    public void hideFocusMarker() {
        if (this.focusMarker != null && this.layerManager.getLayers().indexOf(this.focusMarker) != -1) {
            this.layerManager.getLayers().remove(this.focusMarker);
            this.focusMarker = null;
        }
    }

    /**
     * Recreated at the end of the list, so it draws above the others, with no position until
     * onUpdateLocation moves it to the routing goal.
     */
    public void showFocusMarker() {
        this.hideFocusMarker();
        this.focusMarker = new SafeMarker(null, AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.focuspoint)), 0, 0);
        this.layerManager.getLayers().add(this.layerManager.getLayers().size(), this.focusMarker);
    }

    /**
     * Only hides a line that is on the map and visible.
     */
    public void hideRoutingLine() {
        if (this.routingLine != null && this.layerManager.getLayers().indexOf(this.routingLine) != -1 && this.routingLine.isVisible()) {
            this.routingLine.setVisible(false);
        }
    }

    public void showRoutingLine() {
        if (this.routingLine != null && this.layerManager.getLayers().indexOf(this.routingLine) != -1 && !this.routingLine.isVisible()) {
            this.routingLine.setVisible(true);
        }
    }

    /**
     * Removes the rings from the map and starts an empty list.
     */
    private void dropRingLayers() {
        Iterator<Layer> itemIterator = this.ringLayers.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            this.layerManager.getLayers().remove(item);
        }
        this.ringLayers.clear();
        this.ringLayers = null;
        this.ringLayers = new ArrayList<>();
    }

    private void dropShapeLayers() {
        Iterator<Layer> itemIterator = this.proyShapes.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            this.layerManager.getLayers().remove(item);
        }
        this.proyShapes.clear();
        this.proyShapes = null;
        this.proyShapes = new ArrayList<>();
    }

    public void dropCircleLayers() {
        Iterator<Layer> itemIterator = this.circleLayers.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            this.layerManager.getLayers().remove(item);
        }
        this.circleLayers.clear();
        this.circleLayers = null;
        this.circleLayers = new ArrayList<>();
    }

    /**
     * Five circles of 100 to 500 m around the point, one density pixel wide, each inserted at the
     * own-ship marker's index so they sit below it.
     */
    public void drawCircleLayers(LatLong latLong) {
        dropCircleLayers();

        Paint circleOverlayStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        circleOverlayStroke.setColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
        float scale = getResources().getDisplayMetrics().density;
        float width = 1.0f * scale;
        circleOverlayStroke.setStrokeWidth(width);
        circleOverlayStroke.setStyle(Style.STROKE);

        for (int i = 1; i <= 5; i++) {
            float radius = i * 100;
            Circle circle = new Circle(latLong, radius, null, circleOverlayStroke);
            this.circleLayers.add(circle);
            int position = this.layerManager.getLayers().indexOf(this.selfMarker);
            this.layerManager.getLayers().add(position, circle);
        }
    }

    /**
     * Turns the map by minus the given degrees around the view center, so a heading of 90 ends up
     * pointing to the top of the screen.
     */
    public void rotateMapView(float rotationDegrees) {
        // Offsets
        float offsetX = (float) (mapView.getWidth() * 0.5);
        float offsetY = (float) (mapView.getHeight() * 0.5);
        // Rotate the map view
        this.mapView.rotate(new Rotation(-rotationDegrees, offsetX, offsetY));
    }

    public void setMapCenter(LatLong latLong){
        this.mapView.getModel().mapViewPosition.setCenter(latLong);
    }


    /**
     * Column count depends on the info box size (24, 32 or 48) and the screen width in dp; other
     * sizes keep 10 columns. Example: 1080 px at density 2.625 is about 411 dp, so size 32 gives 4
     * columns. Text size is 90% of the box size, truncated: 32 gives 28.
     */
    private void cleanInfoBoxes() {
        Display mdisp = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics mdispMetrics = new DisplayMetrics();
        mdisp.getMetrics(mdispMetrics);
        float density = getResources().getDisplayMetrics().density;
        System.out.println("SYSTEM DENSITY: " + density);
        // Ancho de la pantalla en dp
        float screenWidth = mdispMetrics.widthPixels / density;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Integer infoSize = sharedPref.getInt("informacion_size", 32);
        Integer numColumns = 10;

        if (infoSize.equals(24)) {
            if (screenWidth <= 360) {
                numColumns = 4;
            } else if (screenWidth <= 600) {
                numColumns = 6;
            } else if (screenWidth <= 800) {
                numColumns = 8;
            } else if (screenWidth <= 1024) {
                numColumns = 10;
            } else {
                numColumns = 12;
            }
        } else if (infoSize.equals(32)) {
            if (screenWidth <= 360) {
                numColumns = 3;
            } else if (screenWidth <= 600) {
                numColumns = 4;
            } else if (screenWidth <= 800) {
                numColumns = 6;
            } else if (screenWidth <= 1024) {
                numColumns = 8;
            } else {
                numColumns = 10;
            }
        } else if (infoSize.equals(48)) {
            if (screenWidth <= 360) {
                numColumns = 2;
            } else if (screenWidth <= 600) {
                numColumns = 3;
            } else if (screenWidth <= 800) {
                numColumns = 4;
            } else if (screenWidth <= 1200) {
                numColumns = 6;
            } else if (screenWidth <= 1600) {
                numColumns = 8;
            } else {
                numColumns = 10;
            }
        }

        // Cambiar el número de columnas del RecyclerView
        infoGrid.setLayoutManager(new GridLayoutManager(getContext(), numColumns));
        infoAdapter.setTextSize((int)(infoSize *0.9));
    }

    /**
     * Reads up to the first three stored points of the track and centers on the first one
     * LatLngValidator accepts; nothing moves if none does.
     */
    public void snapToTrack(Integer trackId) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            Cursor c = null;
            try {
                c = requireActivity().getContentResolver().query(
                        IbcProvider.TRACKPOINT_URI,
                        new String[]{"latitude", "longitude"},
                        "track_id = ?",
                        new String[]{trackId.toString()},
                        "_id ASC LIMIT 3"
                );

                if (c != null && c.moveToFirst()) {
                    do {
                        double lat = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                        double lon = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                        if (LatLngValidator.validate(lat, lon)) {
                            runOnUiThreadIfFragmentAdded(() -> {
                                this.mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
                            });
                            break;  // Salir del bucle una vez que se ha establecido el centro del mapa
                        }
                    } while (c.moveToNext());  // Continuar al siguiente registro si no se valida
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        });
    }

    /**
     * Centers on the route's point with the lowest _id, found in two queries: the minimum id, then
     * that point by URI.
     */
    public void snapToRoute(Integer routeId) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            Cursor c = getActivity().getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"MIN(_id) AS minId"}, "route_id = ?", new String[]{routeId.toString()}, null);
            if (c != null) {
                c.moveToFirst();
                Integer minId = c.getInt(c.getColumnIndexOrThrow("minId"));
                Cursor pointCursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTEPOINT_URI + "/" + minId), new String[]{"latitude", "longitude"}, null, null, null);
                if (pointCursor != null) {
                    if (pointCursor.moveToFirst()) {
                        double lat = pointCursor.getDouble(pointCursor.getColumnIndexOrThrow("latitude"));
                        double lon = pointCursor.getDouble(pointCursor.getColumnIndexOrThrow("longitude"));
                        if (LatLngValidator.validate(lat, lon)) {
                            runOnUiThreadIfFragmentAdded(() -> {
                                this.mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
                            });
                        }
                    }
                    pointCursor.close();
                }
                c.close();
            }
        });
    }

    /**
     * Draws the track line, 10 px wide in the track's colour, with a direction arrow whenever a
     * point's ordinal is a multiple of 30, except on the first point. The arrow sits on the
     * previous point and faces the current one: ordinals 29 and 30 give an arrow at 29 pointing to
     * 30.
     */
    private void showTrack(final TrackModel track) {
        List<Polyline> polylineArray = new ArrayList<>();
        List<RotatingMarker> markerTrackArray = new ArrayList<>();
        Paint trackStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        trackStroke.setColor(Color.parseColor(track.getColor()));
        trackStroke.setStrokeWidth(10);
        trackStroke.setStyle(Style.STROKE);
        Polyline trackLine = new Polyline(trackStroke, AndroidGraphicFactory.INSTANCE);
        LatLong latLong = null;
        LatLong latLongPrev = null;
        for (TrackPoint trackPoint : track.getTrackPoints()) {
            trackPoint.getId();
            track.getId();
            trackPoint.getStamp();
            latLongPrev = latLong;
            latLong = new LatLong(trackPoint.getLatitude(), trackPoint.getLongitude());
            trackLine.getLatLongs().add(latLong);
            // Place a direction arrow every 30th point
            if (latLongPrev != null) {
                if (trackPoint.getOrdinal() % 30 == 0) {
                    float bearing = MapUtils.bearingBetween(latLongPrev.latitude, latLongPrev.longitude, latLong.latitude, latLong.longitude);
                    RotatingMarker marker = new RotatingMarker(latLongPrev, AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.track_arrow)), 0, 0, bearing);
                    markerTrackArray.add(marker);
                }
            }
        }
        polylineArray.add(trackLine);
        // Layers are added on the UI thread, the line before its arrows.
        runOnUiThreadIfFragmentAdded(() -> {
            for (Polyline shape : polylineArray)
                this.layerManager.getLayers().add(shape);
            for (RotatingMarker rmarker : markerTrackArray)
                this.layerManager.getLayers().add(rmarker);
        });
    }

    /**
     * Starts an empty line for one vessel; observeTracking appends its points.
     */
    public void addTrackedLayer(Integer mmsi) {
        Paint trackOverlay = AndroidGraphicFactory.INSTANCE.createPaint();
        trackOverlay.setColor(Color.parseColor("#C0FF0000"));
        trackOverlay.setStrokeWidth(12);
        trackOverlay.setStyle(Style.STROKE);
        IdentifiedPolyline trackedLine = new IdentifiedPolyline(mmsi, trackOverlay, AndroidGraphicFactory.INSTANCE);
        synchronized (this.trackedLines) {
            this.trackedLines.add(trackedLine);
        }
        this.layerManager.getLayers().add(trackedLine);
    }

    /**
     * Removes every line for this MMSI from the map and the list.
     */
    public void removeTrackedLayer(Integer mmsi) {
        synchronized (this.trackedLines) {
            for (Iterator<IdentifiedPolyline> itemIterator = this.trackedLines.iterator(); itemIterator.hasNext(); ) {
                IdentifiedPolyline trackedLine = itemIterator.next();
                if (mmsi.equals(trackedLine.getId())) {
                    itemIterator.remove();
                    this.layerManager.getLayers().remove(trackedLine);
                }
            }
        }
    }

    /**
     * Runs only while bound: one empty line per tracked vessel in the current AIS data.
     */
    public void addTrackedLayers() {
        if (this.mBound) {
            List<AisVesselModel> aisArray = dataViewModel.getAisData().getValue();
            for (AisVesselModel aisVessel : aisArray) {
                if (aisVessel.isTracked()) {
                    Integer mmsi = aisVessel.mmsi;
                    Paint trackOverlay = AndroidGraphicFactory.INSTANCE.createPaint();
                    trackOverlay.setColor(Color.parseColor("#C0FF0000"));
                    trackOverlay.setStrokeWidth(12);
                    trackOverlay.setStyle(Style.STROKE);
                    IdentifiedPolyline trackedLine = new IdentifiedPolyline(mmsi, trackOverlay, AndroidGraphicFactory.INSTANCE);
                    synchronized (this.trackedLines) {
                        this.trackedLines.add(trackedLine);
                    }
                    this.layerManager.getLayers().add(trackedLine);
                }
            }
        }
    }

	/**
	 * Removes all lines from the map and replaces the list with a new synchronized one while
	 * holding the old list's lock.
	 */
	public void removeTrackedLayers() {
		synchronized (trackedLines) {
			Iterator<IdentifiedPolyline> itemIterator = trackedLines.iterator();
			while (itemIterator.hasNext()) {
				IdentifiedPolyline item = itemIterator.next();
				this.layerManager.getLayers().remove(item);

			}
			trackedLines.clear();
			trackedLines = null ;
			trackedLines = Collections.synchronizedList(new ArrayList<>());
		}
	}
	public void removeTrackingLayer() {
		if (this.recordLine!= null && this.layerManager.getLayers().indexOf(recordLine)!= -1) {
			this.layerManager.getLayers().remove(this.recordLine);
			this.recordLine = null ;
		}
	}
	public void addTrackingLayer() {
		Paint recordStroke = MapUtils.createPaint(Color.parseColor("#C0FF0000"), 12, Style.STROKE);
		this.recordLine = new Polyline(recordStroke, AndroidGraphicFactory.INSTANCE);
		this.layerManager.getLayers().add(this.recordLine);
	}
	/**
	 * Two background loads. In the first, the line rebuild is posted before any point, and
	 * runnables posted to the main thread run in order, so each stored point of a tracked vessel,
	 * posted on its own, finds its new line. In the second, stored own-track points are collected,
	 * added to recordLine in one step, and only then is observeTracking registered, so live points
	 * follow stored ones.
	 */
	private void showTrackedLines() {

		othersTracksFutureTask = AppExecutors.getInstance().getNetworkIO().submit(() -> {
			// Just for responsiveness
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			runOnUiThreadIfFragmentAdded(() -> {
				this.removeTrackedLayers();
				this.addTrackedLayers();
			});
			java.util.List<AisVesselModel> aisVesselModels = dataViewModel.getAisData().getValue();
			for (AisVesselModel ais : aisVesselModels) {
				if (ais.isTracked()) {
					Cursor trackingCursor = getActivity().getContentResolver().query(
							IbcProvider.TRACKPOINT_URI,
							new String[]{"_id", "stamp",
									"latitude", "longitude", "track_id"},
							"track_id = ?",
							new String[]{Integer.toString(ais.getTrackedId())}, null);
					if (trackingCursor != null) {
						int latitudeColumnIndex = trackingCursor.getColumnIndexOrThrow("latitude");
						int longitudeColumnIndex = trackingCursor.getColumnIndexOrThrow("longitude");
						trackingCursor.moveToFirst();
						while (!trackingCursor.isAfterLast()) {
							LatLong latLong = new LatLong(
									trackingCursor.getDouble(latitudeColumnIndex),
									trackingCursor.getDouble(longitudeColumnIndex));
							this.requireActivity().runOnUiThread(() -> {
								if (isAdded() ) {
									synchronized (trackedLines) {
										for (IdentifiedPolyline line : trackedLines) {
											if (line.getId().equals(ais.mmsi) && this.layerManager.getLayers().indexOf(line) != -1) {
												line.getLatLongs().add(latLong);
											}
										}
									}
								}
							});
							trackingCursor.moveToNext();
						}
						trackingCursor.close();
					}
				} // isTracked
			}
			this.runOnUiThreadIfFragmentAdded(() -> {
				this.layerManager.redrawLayers();
			});
		});

		//  self track
		selfTrackFutureTask = AppExecutors.getInstance().getNetworkIO().submit(() -> {
			// Just for responsiveness
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			this.runOnUiThreadIfFragmentAdded(() -> {
				this.removeTrackingLayer();
				this.addTrackingLayer();
			});

			List<LatLong> trackPoints = new ArrayList<LatLong>();
			if (dataViewModel.isTracking()) {
				Cursor trackingCursor = getActivity().getContentResolver().query(
						IbcProvider.TRACKPOINT_URI,
						new String[]{ "_id", "stamp",
								"latitude", "longitude", "track_id"},
						"track_id = ?",
						new String[]{dataViewModel.getTrackingId().getValue().toString() }, null);
				if (trackingCursor != null) {
					trackingCursor.moveToFirst();
					while (!trackingCursor.isAfterLast()) {
						LatLong latLong = new LatLong(
								trackingCursor.getDouble(trackingCursor.getColumnIndexOrThrow("latitude")),
								trackingCursor.getDouble(trackingCursor.getColumnIndexOrThrow("longitude")));
						trackPoints.add(latLong);
						trackingCursor.moveToNext();
					}
					trackingCursor.close();
				}
			}

			this.runOnUiThreadIfFragmentAdded(() -> {
				if (recordLine!= null) {
					recordLine.getLatLongs().addAll(trackPoints);
					layerManager.redrawLayers();
				}
				this.observeTracking();
			});

		});
	}

	/**
	 * The activity is checked when the action is posted and isAdded when it runs, so actions are
	 * dropped once the fragment has left its activity.
	 */
	private void runOnUiThreadIfFragmentAdded(Runnable action) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				if (isAdded()) {
					action.run();
				}
			});
		}
	}

	private void clearRouteLayersById(int routeId) {
		// The arrays hold only the route drawn last, so the route's layers are looked up on the map
		List<Layer> drawn = new ArrayList<>();
		// Layers are collected first and removed afterwards, so the list is not changed while
		// being iterated.
		for (Layer layer : layerManager.getLayers()) {
			if ((layer instanceof SafeMarker && Integer.valueOf(routeId).equals(((SafeMarker) layer).getRouteId()))
					|| (layer instanceof SelectablePolyline && Integer.valueOf(routeId).equals(((SelectablePolyline) layer).getRouteId())))
				drawn.add(layer);
		}
		for (Layer layer : drawn)
			layerManager.getLayers().remove(layer);
	}

	/**
	 * Reaches only the route drawn last, since showRoute replaces both arrays.
	 */
	private void clearAllRoutesLayers() {
		if (routeMarkerArray != null) {
			for (SafeMarker marker : routeMarkerArray) {
				layerManager.getLayers().remove(marker);
			}
		}
		if (routePolylineArray != null) {
			for (SelectablePolyline line : routePolylineArray) {
				layerManager.getLayers().remove(line);
			}
		}
	}

	/* Display singleton Markers */
	public void setToolMarkerPosition() {
		// perRow is 1, so both gap terms are 0: no horizontal offset and a vertical offset of
		// minus half the icon height, e.g. −24 for a 48-px icon, which puts the icon's bottom at
		// the center.
		int perRow  = 1 ;
		int gapX = 0 ;
		int gapY = 0 ;
		removeToolMarker();
		Drawable iconMarker = getActivity().getResources().getDrawable(R.drawable.marker);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(iconMarker);
		//setting marker to mapView Position
		toolMarker = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), bitmap, 
				((gapX % perRow) * (2*bitmap.getWidth())), 
				-(bitmap.getHeight() / 2) - ((gapY % perRow) * (2*bitmap.getHeight())));
		layerManager.getLayers().add(toolMarker);
	}

	private void setToolMarker() {
		((ITripActivity)getActivity()).showMarkerDialog(0, mapView.getModel().mapViewPosition.getCenter());
	}
	public void removeToolMarker() {
		if (toolMarker!= null && this.layerManager.getLayers().indexOf(toolMarker)!= -1) {
			this.layerManager.getLayers().remove(toolMarker);
			toolMarker= null ;
		}
	}

	/* Shows the meeting or overtaking point of a vessel on the map. */
	public void showMeetingMarker(final MeetingPoint meetingPoint, AisVesselModel aisVessel) {
		// Each vessel keeps one meeting marker on the map, so earlier ones with its MMSI are taken
		// off first. The label falls back from the trimmed name to the MMSI, then to "NN", and a
		// tap shows the meeting bubble.
		try {
			// Remove the vessel's previous meeting marker first
			for (SafeMarker marker : this.meetingMarkers) {
				if (marker.getId() == aisVessel.mmsi.intValue() && this.layerManager.getLayers().indexOf(marker) != -1) {
					this.layerManager.getLayers().remove(marker);
				}
			}
			LatLong latLong = new LatLong(
					meetingPoint.latitude,
					meetingPoint.longitude);
			String label = "NN";
			if (aisVessel.vessel_name != null && !aisVessel.vessel_name.trim().equals("")) {
				label = aisVessel.vessel_name.trim();
			} else if (aisVessel.mmsi != null) {
				label = aisVessel.mmsi.toString();
			}
			// A meeting uses the meeting icon; every other type uses the overtaking icon.
			Drawable icon = meetingPoint.getType() == MeetingPoint.MEETING ? getResources().getDrawable(R.drawable.meet_icon) : getResources().getDrawable(R.drawable.overtake_icon);

			Bitmap bitmap = MapGraphicFactory.convertToBitmap(icon, getActivity(), label, Color.RED, 14);

			SafeMarker marker = new SafeMarker(aisVessel.mmsi, latLong, bitmap, 0, 0) {
				@Override
				public boolean onLongPress(LatLong tapLatLong, Point viewPosition, Point tapPoint) {
					// no op
					return false;
				}

				@Override
				public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
					showBubbleOnMeetingPoint(meetingPoint);
					return true;
				}

			};
			this.meetingMarkers.add(marker);
			this.layerManager.getLayers().add(marker);
			this.layerManager.redrawLayers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Drop  a  Marker */
	public void dropMeetingMarker(int mmsi) {
		for (SafeMarker marker : meetingMarkers) {
			if (marker.getId() == mmsi && this.layerManager.getLayers().indexOf(marker) != -1) {
				this.layerManager.getLayers().remove(marker);
				this.layerManager.redrawLayers();
			}
		}
	}
	/* Removes a POI marker from the map */
	public void deletePoiMarker(int poiId) {
		// Removes matching markers from the map; they stay in markerArray.
		Iterator<SafeMarker> markerIter = markerArray.iterator();
		while (markerIter.hasNext()) {
			SafeMarker marker = markerIter.next();
			if (marker.getId() == poiId && this.layerManager.getLayers().indexOf(marker) != -1) {
				this.layerManager.getLayers().remove(marker);
				this.layerManager.redrawLayers();
			}
		}
	}
	/* POI */
	private void showPoi(PoiModel poi) {
		// Named icons come from IconType, otherwise the marker drawable is used. Named icons other
		// than "marker" sit 14 px lower; the marker icon is lifted by half its height, so a 60-px
		// bitmap gets 14 − 30 = −16. A long press inside the icon centers the map on it and opens
		// the marker dialog for this POI.
		LatLong latLong = new LatLong(
				poi.getLatitude(),
				poi.getLongitude());
		Drawable icon = null;
		String poiIcon = poi.getIcon();
		if (poiIcon != null && !poiIcon.equals("")) {
			int resId = IconType.fromName(poiIcon);
			icon = ContextCompat.getDrawable(requireContext(), resId);
		} else {
			icon = getResources().getDrawable(R.drawable.marker);
		}
		Bitmap bitmap = MapGraphicFactory.convertToBitmap(icon, getActivity(), poi.getName());
		int vOffset = (poiIcon != null && !poiIcon.equals("") && !poiIcon.equals("marker")) ? 14 : 14 - bitmap.getHeight() / 2;
		SafeMarker marker = new SafeMarker(poi.getId(), latLong, bitmap, 0, vOffset) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point viewPosition, Point tapPoint) {
				// Note : if contains defines the tap point !!!
				if (contains(viewPosition, tapPoint, mapView)) {
					mapView.getModel().mapViewPosition.setCenter(tapLatLong);
					((ITripActivity) getActivity()).showMarkerDialog(
							poi.getId(), mapView.getModel().mapViewPosition.getCenter());
					return true;
				} else
					return false;
			}

			@Override
			public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
				return false;
			}
		};
		markerArray.add(marker);
		runOnUiThreadIfFragmentAdded(() ->
				layerManager.getLayers().add(marker)
		);
	}


	/**
	 * Centers on the stored waypoint with this id, read on the disk executor.
	 */
	public void snapToPoi(Integer poiId) {
		AppExecutors.getInstance().getDiskIO().execute(() -> {
			Cursor c = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+poiId),
					new String[]{"_id", "latitude", "longitude"}, null, null, null);
			if (c != null) {
				c.moveToFirst();
				double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
				double longitude =  c.getDouble(c.getColumnIndexOrThrow("longitude"));
				runOnUiThreadIfFragmentAdded(() -> {
					mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
				});
				c.close();
			}
		});
	}

	/* Fly To markers */
	public void showBubbleOnRoutePoint(RoutingPoint rPoint) {
		// Bubble with the routing point name and its ETE, lifted by half its height and removed
		// after 3000 ms.
		TextView tv = new TextView(getActivity());
		MapUtils.setBackground(tv, getActivity().getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
		tv.setGravity(Gravity.CENTER);
		tv.setMaxEms(20);
		tv.setTextSize(15);
		tv.setTextColor(Color.BLACK);
		tv.setText(rPoint.name + "\n" + getActivity().getResources().getString(R.string.info_ete_abr)+" "+FormatUtils.secondsToHMS(rPoint.ete));
		bubble  = MapUtils.viewToBitmap(getActivity(), tv);
		bubble.incrementRefCount();
		SafeMarker m = new SafeMarker(rPoint.point, bubble, 0, -bubble.getHeight()/2);
		layerManager.getLayers().add(m);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				layerManager.getLayers().remove(m);
			}
		}, 3000);
	}
	/**
	 * Snapping is left as it is here, unlike in snapToMeetingOvertakePoint.
	 */
	public void snapToRoutePoint(RoutingPoint rPoint) {
		mapView.getModel().mapViewPosition.setCenter(rPoint.point);
		showBubbleOnRoutePoint(rPoint);
	}


	/* Fly To markers */
	public void showBubbleOnMeetingPoint(MeetingPoint meetingPoint) {
		// Green bubble with the overtaking or meeting label, the base and end point names and the
		// ETE from the meeting time; removed after 3000 ms.
		TextView tv = new TextView(getActivity());
		MapUtils.setBackground(tv, getActivity().getResources().getDrawable(R.drawable.balloon_green_overlay_unfocused));
		tv.setGravity(Gravity.CENTER);
		tv.setMaxEms(20);
		tv.setTextSize(15);
		tv.setTextColor(Color.BLACK);
		String prefix = getActivity().getResources().getString(R.string.button_meeting_point);
		// An overtake shows the overtaking label; any other type shows the meeting label.
		if (meetingPoint.getType() == MeetingPoint.OVERTAKE) {
			prefix = getActivity().getResources().getString(R.string.button_overtaking_point);
		}
		String line2 = meetingPoint.basePoint.name+" -> "+meetingPoint.endPoint.name;
		tv.setText(prefix + "\n" + line2 + "\n" +getActivity().getResources().getString(R.string.info_ete_abr)+" "+FormatUtils.secondsToHMS(meetingPoint.time));
		bubble = MapUtils.viewToBitmap(getActivity(), tv);
		bubble.incrementRefCount();
		SafeMarker m = new SafeMarker(
				new LatLong(meetingPoint.latitude, meetingPoint.longitude),
				bubble, 0, -bubble.getHeight()/2);
		layerManager.getLayers().add(m);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				layerManager.getLayers().remove(m);
			}
		}, 3000);
	}
	/**
	 * Snapping is turned off first so the next fix does not pull the map back to own ship.
	 */
	public void snapToMeetingOvertakePoint(MeetingPoint meetingPoint) {
		try {
			disableSnapToLocation(true);
			mapView.getModel().mapViewPosition.setCenter(new LatLong(meetingPoint.latitude, meetingPoint.longitude));
			showBubbleOnMeetingPoint(meetingPoint);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public LatLong getMapCenter() {
		return mapView.getModel().mapViewPosition.getCenter();
	}

	/**
	 * Holds the card's child views, looked up once per inflated card, so updates skip repeated
	 * lookups.
	 */
	private static class VesselViewHolder {

		ConstraintLayout expandableLayout;
		TextView stampView;
		TextView nameView;
		TextView callSignView;
		TextView mmsiView ;
		TextView radarView;
		TextView speedCogView;
		TextView draughtView;
		ImageView iconView;
		ImageView eventView;
		ImageView recView;
		ImageView arrowView;
		ImageView closeView;
		TextView destinationView;
		TextView navStatusView;
		TextView shipTypeView;
		TextView lengthView;
		TextView sleeveView;
		TextView hdgView;
		TextView cpaView;
		TextView tcpaView;

		TextView meetingView;
		TextView meetingLabel;

		VesselViewHolder(View itemView) {
			expandableLayout = itemView.findViewById(R.id.expandableLayout );
			stampView = itemView.findViewById(R.id.stampView);
			nameView = itemView.findViewById(R.id.nameView);
			callSignView = itemView.findViewById(R.id.callSignView);
			mmsiView = itemView.findViewById(R.id.mmsiView);
			radarView = itemView.findViewById(R.id.radarView);
			speedCogView = itemView.findViewById(R.id.speedCogView);
			draughtView = itemView.findViewById(R.id.draughtView);
			iconView = itemView.findViewById(R.id.iconView);
			eventView = itemView.findViewById(R.id.eventView);
			recView = itemView.findViewById(R.id.recView);
			arrowView = itemView.findViewById(R.id.arrowView);
			closeView = itemView.findViewById(R.id.closeView);
			// Right side
			destinationView = itemView.findViewById(R.id.destinationView);
			navStatusView = itemView.findViewById(R.id.navStatusView);
			shipTypeView = itemView.findViewById(R.id.shipTypeView);
			lengthView = itemView.findViewById(R.id.lengthView);
			sleeveView = itemView.findViewById(R.id.sleeveView);
			hdgView = itemView.findViewById(R.id.hdgView);
			cpaView = itemView.findViewById(R.id.cpaView);
			tcpaView = itemView.findViewById(R.id.tcpaView);
			meetingView = itemView.findViewById(R.id.meetingView);
			meetingLabel = itemView.findViewById(R.id.meetingLabel);
		}
	}
}
