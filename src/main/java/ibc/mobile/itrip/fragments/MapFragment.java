package ibc.mobile.itrip.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.adapters.InfoRecyclerAdapter;
import ibc.mobile.itrip.glide.SvgSoftwareLayerSetter;
import ibc.mobile.itrip.mapsforge.ITripMapDataStoreLabelStore;
import ibc.mobile.itrip.overlay.IdentifiedPolyline;
import ibc.mobile.itrip.overlay.RotatingMarker;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.overlay.SelectablePolyline;
import ibc.mobile.itrip.pojo.ITripPoi;
import ibc.mobile.itrip.pojo.ProfileModel;
import ibc.mobile.itrip.pojo.RouteItem;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.ITripViewModel;
import ibc.mobile.itrip.viewmodels.PoisViewModel;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;
import ibc.mobile.itrip.viewmodels.TracksViewModel;
import ibc.mobile.itrip.views.CustomSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.util.MapViewProjection;

/**
 * Map screen fragment. It binds to LocationService in onCreate and requires the host activity to
 * implement OnMapFragmentListener.
 */
public class MapFragment  extends Fragment implements ITripPoiAdapter.OnITripPoiListener {
    // Container Activity must implement this interface
    public interface OnMapFragmentListener {
        public void onMapFragmentRefresh();
    }
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    public OnMapFragmentListener mapFragmentCallback;

    private CompletableFuture<Void> layersFutureChain;

    private Future<?> selfTrackFutureTask;
    private Future<?> othersTracksFutureTask;

    private ProfileModel profileModel;

    private static final String AISPOPUP_POS_X = "aispopupPosX";
    private static final String AISPOPUP_POS_Y = "aispopupPosY";
    private static final String BUNDLE_SNAP_TO_LOCATION = "snapToLocation";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ZOOM_LEVEL = "zoomLevel";
    private static final byte QUERY_ZOOM_LEVEL = 13;
    private static final byte WHOLE_ZOOM_LEVEL = 0;

    public static final int NO_WPT_TOOL = 0;
    public static final int LENGTH_WPT_TOOL = 1;

    public static final int NO_MAP_TOOL = 0;
    public static final int LENGTH_MAP_TOOL = 1;
    public static final int AREA_MAP_TOOL = 2;
    public static final int WPT_LENGTH_MAP_TOOL = 3;
    public static final int ROUTE_MAP_TOOL = 4;

    private BottomSheetBehavior sheetBehavior;

    private RecyclerView infoGrid;
    private InfoRecyclerAdapter infoAdapter;

    List<SafeMarker> buoyArray, markerArray, buoyMarkers, meetingMarkers, routeMarkerArray;
    List<SelectablePolyline> routePolylineArray;

    private boolean centerAtFirstFix;
    private Handler centerHandler;

    private static final SvgSoftwareLayerSetter SVG_LISTENER = new SvgSoftwareLayerSetter();
    public MapView mapView;

    private PreferencesFacade defPreferencesFacade, profilePrefs;
    private AndroidPreferences preferencesFacade;

    private static MapFragment instance;

    private CustomSpinner routesSpinner;

    protected List<TileCache> tileCaches = new ArrayList<TileCache>();
    private Layers mapLayers;
    private LayerManager layerManager;
    private MultiMapDataStore multiMapDataStore;
    private TileRendererLayer tileRendererLayer;
    private TileRendererLayer overlayRendererLayer;
    private TileDownloadLayer downloadLayer;
    private LabelLayer labelLayer;
    private ITripMapDataStoreLabelStore labelStore;
    private LabelLayer sondLayer;
    private ITripMapDataStoreLabelStore sondStore;

    private ITripViewModel iTripViewModel;
    private DataViewModel dataViewModel;
    private PoisViewModel poisViewModel;
    private RoutesViewModel routesViewModel;
    private TracksViewModel tracksViewModel;

    private int currentBaseLayer;
    private Boolean currentHwAcceleration;
    private String currentNightMode;
    private String currentRotationMode;
    private int currentTileSize;
    private LatLong lastMapCenter;
    private Integer lastZoomLevel;
    String measureUnit;

    private Bitmap bubble;
    private Polyline boxLine;
    private Polyline recordLine;
    private Polyline routingLine;
    private Polyline routeWay;
    private Polyline routeToolWay;
    private Polyline lengthToolWay;
    private Circle lengthToolCircle;
    private Marker lengthToolEndMarker;
    private Marker toolMarker;
    private SafeMarker focusMarker;
    private RotatingMarker selfMarker;
    private Polyline selfHeadingLine;
    private Polyline selfMotionLine;
    private Marker selfMotionPoint;
    private Polygon selfShape;
    private List<Layer> circleLayers;
    private List<Layer> ringLayers;
    private List<Layer> proyShapes;
    private ArrayList<Layer> sharedLayers;
    private ArrayList<Layer> shipLayers;
    private List<IdentifiedPolyline> trackedLines;

    private boolean isDragging = false;
    private boolean isAisDragging = false;
    private boolean snapToLocation = false;

    private final Map<Integer, View> activeVesselViews = new HashMap<>();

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

    private boolean updateAisSeekBar = true;
    private List<Layer> toolsItems = new ArrayList<Layer>();
    private List<Layer> routeItems = new ArrayList<Layer>();

    private Integer[] lengthWptArr = {null, null, null, null, null};
    private boolean wptMeasuring = false;

    private int currentMapTool = NO_MAP_TOOL;
    private int currentWptTool = NO_WPT_TOOL;

    private Tile currTile = null;
    private int tac = 0;

    private List<RouteItem> selectedRoutes = new ArrayList<RouteItem>();

    @Override
    public void onITripPoiClick(ITripPoi poi) {
    }

    // Devuelve un MapFragment
    public static MapFragment newInstance() {
        MapFragment frag = new MapFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent locationService = new Intent(getActivity(), LocationService.class);
        // Binds through the Activity, so getActivity() must be non-null here, and onAttach has
        // already run at this point. mConnection is a field initialiser, so it exists before this
        // call. BIND_AUTO_CREATE creates the service if it is not already running.
        getActivity().bindService(locationService, mConnection, Context.BIND_AUTO_CREATE);
        super.onCreate(savedInstanceState);
        iTripViewModel = new ViewModelProvider(requireActivity()).get(ITripViewModel.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved value comes from ITripActivity, which holds the snap state.
        outState.putBoolean(BUNDLE_SNAP_TO_LOCATION, ((ITripActivity)getActivity()).snapToLocation);
    }

    /**
     * The snap state is held in ITripActivity, not in this fragment's own snapToLocation field.
     * storeInPreferences is not read. Clearing the filter removes the tint set by
     * enableSnapToLocation.
     */
    public void disableSnapToLocation(final boolean storeInPreferences) {
        ((ITripActivity)getActivity()).snapToLocation = false;
        snapToLocationView.getDrawable().setColorFilter(null);
    }

    public void enableSnapToLocation(final boolean storeInPreferences) {
        ((ITripActivity)getActivity()).snapToLocation = true;

        // With the screen offset on, snapToMe is not called here. The toast appears only while
        // bound and with a known position.
        if (!((ITripActivity)getActivity()).isScreenOffset()) {
            snapToMe();
        } else {
            // Mostramos un mensaje indicando que se está calculando el offset
            if (mBound && mService.getLatitude() != 91 && mService.getLongitude() != 181) {
                Toast.makeText(getActivity(), "Calculando offset de pantalla...", Toast.LENGTH_SHORT).show();
            }
        }

        // The icon is tinted dark blue unless night mode is MODE_NIGHT_YES, where bright blue is
        // used instead.
        PorterDuffColorFilter colorFilter =
            new PorterDuffColorFilter(ContextCompat.getColor(requireContext(),
                (((ITripActivity)requireActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES)?
                android.R.color.holo_blue_dark: android.R.color.holo_blue_bright), PorterDuff.Mode.SRC_IN);
        snapToLocationView.getDrawable().setColorFilter(colorFilter);
    }

    public void snapToMe() {
        // 91 and 181 lie outside the valid latitude and longitude ranges, so they mark a position
        // that is not known yet. Without a binding or a known position the map is left where it
        // is.
        if (mBound && mService.getLatitude() != 91 && mService.getLongitude() != 181) {
            if (((ITripActivity) getActivity()).isScreenOffset()) {

                // Calculo del offset para desplazar el centro de la pantalla según el rumbo
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                double semiWidth = (double) dm.widthPixels / 2;
                double semiHeight = (double) dm.heightPixels / 2;
                double rotation;

                // A heading of 511 is not used and the bearing is taken instead. The bearing is
                // also used for every rotation mode other than "heading".
                if (currentRotationMode.equals("heading") && mService.getHeading() != 511) {
                    rotation = (double) mService.getHeading();
                } else {
                    rotation = (double) mService.getBearing();
                }

                // Evitamos el 0 (no rota)
                if (rotation == 0.0) rotation = 359.99999;
                if (!((ITripActivity) getActivity()).isNorthFixed()) {
                    // Limitamos el desplazamiento a los bordes de la pantalla
                    double diagonal_length = Math.sqrt(Math.pow(semiWidth, 2) + Math.pow(semiHeight, 2));
                    double cateto_opuesto = Math.sin(Math.toRadians(rotation)) * diagonal_length;
                    double cateto_adyacente = -Math.cos(Math.toRadians(rotation)) * diagonal_length;
                    // Each clamp scales both components by the same factor, so the direction is
                    // kept while the point is pulled back inside the screen rectangle. In the
                    // 45-degree example the factor is 540/779, about 0.693. That gives (540,
                    // -540), which already fits the 960 vertical limit.
                    if (cateto_opuesto > semiWidth) {
                        double proportion = semiWidth / (double) cateto_opuesto;
                        cateto_opuesto = proportion * cateto_opuesto;
                        cateto_adyacente = proportion * cateto_adyacente;
                    } else if (cateto_opuesto < -semiWidth) {
                        double proportion = -semiWidth / (double) cateto_opuesto;
                        cateto_opuesto = proportion * cateto_opuesto;
                        cateto_adyacente = proportion * cateto_adyacente;
                    }

                    // The vertical clamp runs after the horizontal one and works on the already
                    // scaled values, so the result meets both limits. At 0 degrees (held as
                    // 359.99999) the vector is near (0, -1101) and becomes near (0, -960).
                    if (cateto_adyacente > semiHeight) {
                        double proportion = semiHeight / (double) cateto_adyacente;
                        cateto_opuesto = proportion * cateto_opuesto;
                        cateto_adyacente = proportion * cateto_adyacente;
                    } else if (cateto_adyacente < -semiHeight) {
                        double proportion = -semiHeight / (double) cateto_adyacente;
                        cateto_opuesto = proportion * cateto_opuesto;
                        cateto_adyacente = proportion * cateto_adyacente;
                    }
                    // Convertimos la posición de la barquita a pixeles, desplazamos y luego volvemos a
                    // reconvertir
                    MapViewProjection mapViewProjection = new MapViewProjection(mapView);
                    Point centerPixels = mapViewProjection.toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));
                    // Only 70% of the clamped offset is applied. The new centre lies ahead along
                    // the course, so the own position ends up toward the opposite edge without
                    // reaching it. In the 45-degree example the centre moves 378 px right and 378
                    // px up.
                    double moveX = (double) centerPixels.x + (cateto_opuesto * 0.7);
                    double moveY = (double) centerPixels.y + (cateto_adyacente * 0.7);
                    LatLong destLatLong = mapViewProjection.fromPixels(moveX, moveY);
                    // Movemos la posición
                    mapView.getModel().mapViewPosition.setCenter(destLatLong);
                } else {
                    MapViewProjection mapViewProjection = new MapViewProjection(mapView);
                    Point centerPixels = mapViewProjection.toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));
                    // With north fixed, the offset is measured as a ground distance. The point 70%
                    // of the half-height below the own position (672 px on a 1920 px screen) gives
                    // that distance. The distance is then laid out from the own position along the
                    // rotation.
                    double moveY = (double) centerPixels.y + (semiHeight * 0.7);
                    LatLong prevLatLong = mapViewProjection.fromPixels(centerPixels.x, moveY);
                    LatLong destLatLong;
                    // Zero has already been replaced by 359.99999, so the else branch runs only
                    // for a negative rotation. In that case the plain downward pixel offset is
                    // used.
                    if (rotation > 0) {
                        double dist = MapUtils.distanceBetween(mService.getLatitude(), mService.getLongitude(), prevLatLong.latitude, prevLatLong.longitude);
                        destLatLong = MapUtils.getDestinationPoint(new LatLong(mService.getLatitude(), mService.getLongitude()), rotation, dist);
                    } else {
                        destLatLong = prevLatLong;
                    }
                    mapView.getModel().mapViewPosition.setCenter(destLatLong);
                }
            } else {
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnMapFragmentListener, or attaching fails with a
            // ClassCastException that names the activity.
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

    public boolean isTablet(Context context) {
        // Only the large and xlarge screen size classes count as a tablet. Small, normal and
        // undefined sizes return false.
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
    private boolean mBound = false;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // The button shows play while the AIS simulator is paused and pause while it runs.
            setAisBarPlayButton((mService.isAisSimulatorPaused())?getActivity().getResources().getDrawable(R.drawable.baseline_play_circle_outline_24):getActivity().getResources().getDrawable(R.drawable.baseline_pause_circle_outline_24));
            // An empty current AIS file name shows the buffering label. Otherwise only the last
            // path component of the file name is shown.
            setAisPlayTextView((!((ITripActivity)getActivity()).getCurrentAisFileName().equals(""))?new File(((ITripActivity)getActivity()).getCurrentAisFileName()).getName():getActivity().getResources().getString(R.string.label_buffering));
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService keeps its last value, and every use in this class checks mBound first.
            mBound = false;
        }
    };

}
