package ibc.mobile.itrip.fragments;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.adapters.SelectedRoutesAdapter;
import ibc.mobile.itrip.mapsforge.MapGraphicFactory;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.overlay.AisMarker;
import ibc.mobile.itrip.overlay.IdentifiedPolyline;
import ibc.mobile.itrip.overlay.RotatingMarker;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.overlay.SafePolygon;
import ibc.mobile.itrip.overlay.SafePolyline;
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
import ibc.mobile.itrip.views.MapScaleBarImpl;
import ibc.mobile.itrip.views.MapScaleBarView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

/**
 * Map screen: mapsforge map with zoom, search, route and tool buttons, XTK display, AIS contacts
 * and AIS playback controls. It observes DataViewModel for location, connection state and AIS
 * data.
 */
public class MapFragment extends Fragment implements ITripPoiAdapter.OnITripPoiListener {

  public MapView mapView;
  List<SafeMarker> buoyMarkers;
  List<SafeMarker> meetingMarkers;
  private Layers mapLayers;
  private LayerManager layerManager;
  private ArrayList<Layer> sharedLayers;
  private ArrayList<Layer> shipLayers;
  private List<Layer> circleLayers;
  private List<Layer> ringLayers;
  private List<IdentifiedPolyline> trackedLines;
  private List<Layer> proyShapes;

  private ImageView markerView;
  private CustomSpinner routesSpinner;
  private Spinner searchSpinner;

  private SearchView searchView;
  private FrameLayout rightMenuLayout;
  private FrameLayout zoomInLayout;
  private FrameLayout zoomOutLayout;
  private ImageView rightMenuButton;
  private ImageView zoomInView;
  private ImageView zoomOutView;

  private String currentNightMode;
  private int currentTileSize;
  private int currentBaseLayer;
  private Boolean currentHwAcceleration;

  private RotatingMarker selfMarker;
  private ImageView snapToLocationView;
  private TextView shortInfoView;
  private SeekBar xtkBar;

  private ImageView crossView;
  private ImageView lengthToolView;
  private ImageView routeToolView;

  private FrameLayout backPaneLayout;
  private TextView aisBuffTextView;
  private ImageView aisPlayImageView;
  private SeekBar aisSeekBar;

  private FrameLayout markerLayout;
  private FrameLayout lengthToolLayout;
  private FrameLayout snapToLocationLayout;

  private Handler centerHandler;

  private ITripViewModel iTripViewModel;
  private DataViewModel dataViewModel;
  private RoutesViewModel routesViewModel;
  private TracksViewModel tracksViewModel;
  private PoisViewModel poisViewModel;

  private ProfileModel profileModel;

  private PreferencesFacade profilePrefs;
  private AndroidPreferences preferencesFacade;   // Prefs for the activity
  private PreferencesFacade defPreferencesFacade;    // Prefs for the defaults

  private LocationService mService;
  private boolean updateAisSeekBar = true;
  private boolean mBound = false;

  private List<RouteItem> selectedRoutes = new ArrayList<RouteItem>();

  String measureUnit;

  /**
   * Builds the view, wires all controls, and registers the LiveData observers on the view
   * lifecycle, so they stop when the view is destroyed.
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
    preferencesFacade = new AndroidPreferences(requireActivity().getSharedPreferences(getActivity().getClass().getSimpleName(), Context.MODE_PRIVATE));
    defPreferencesFacade = new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));

    measureUnit = defPreferencesFacade.getString("measureUnit", getResources().getString(R.string.pref_measure_unit_default));

    // Retrieve the logged user data
    profilePrefs = new AndroidPreferences(requireActivity().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));
    Gson gson = new Gson();
    String profile_json = profilePrefs.getString("profile_json", null);
    Type type = new TypeToken<ProfileModel>() {
    }.getType();
    // Gson returns null for a null JSON string, so profileModel is null when no profile has been
    // stored.
    profileModel = gson.fromJson(profile_json, type);

    // Current display preferences
    currentNightMode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
    // The tile size is stored as a string preference. A non-numeric value throws
    // NumberFormatException here.
    currentTileSize = Integer.parseInt(defPreferencesFacade.getString("tileSize", getString(R.string.pref_tilesize_default)));
    currentHwAcceleration = defPreferencesFacade.getBoolean("hwAccelerated", false);

    mapView = null;

    // Inflate the Fragment
    View layoutView;
    layoutView = inflater.inflate(R.layout.fragment_map_itrip, container, false);

    // Initialize the mapview
    mapView = (MapView) layoutView.findViewById(R.id.mapView);

    setGraphicAccelerationType();

    //Centering recentering support
    centerHandler = new Handler();

    // Right menu and zoom buttons
    rightMenuLayout = layoutView.findViewById(R.id.rightMenuLayout);
    rightMenuButton = layoutView.findViewById(R.id.rightMenuButton);
    rightMenuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((ITripActivity) getActivity()).openRightDrawer();
      }
    });
    zoomInLayout = layoutView.findViewById(R.id.zoomInLayout);
    zoomInView = layoutView.findViewById(R.id.zoomInButton);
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
        // The query is cleared and the view collapsed before running the search, so the next
        // search starts empty.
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

        // Empty coordinate strings skip re-centering. Any other non-numeric value makes
        // parseDouble throw.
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
          // The adapter is checked again after the 500 ms delay because it may have been replaced
          // while the delay was pending.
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
        // Only items with a positive id start navigation. The dialog passes 0 for the ascending
        // direction and 1 for the descending one.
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
    // The snap-to-location state saved in the bundle is restored on recreation.
    if (savedInstanceState != null && savedInstanceState.getBoolean("snapToLocation"))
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
    markerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setToolMarker();
      }
    });

    lengthToolLayout = layoutView.findViewById(R.id.lengthToolLayout);
    lengthToolView = (ImageView) layoutView.findViewById(R.id.lengthToolView);
    lengthToolLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleMapTools(1);
      }
    });

    routeToolView = (ImageView) layoutView.findViewById(R.id.routeToolView);
    routeToolView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleMapTools(4);
      }
    });

    //Crosshair marker
    crossView = (ImageView) layoutView.findViewById(R.id.crosshairImage);

    //XTK nav info view
    shortInfoView = (TextView) layoutView.findViewById(R.id.shortInfoView);
    // The unit is sp, so the larger text on tablets still scales with the user's font setting.
    if (isTablet(getActivity()))
      shortInfoView.setTextSize(20);

    xtkBar = (SeekBar) layoutView.findViewById(R.id.xtkBar);
    xtkBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      int originalProgress;

      @Override
      public void onProgressChanged(
        SeekBar seekBar,
        int progress,
        boolean fromUser) {
        if (fromUser) {
          // The XTK bar is display-only. Any drag by the user snaps back to the progress recorded
          // at the start of the touch, while programmatic updates (fromUser false) still apply.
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
    updateXtkBarThumb();
    updateXtkBarVisibility();

    // AIS playback bar
    backPaneLayout = (FrameLayout) layoutView.findViewById(R.id.backPaneLayout);
    aisBuffTextView = (TextView) layoutView.findViewById(R.id.aisBuffTextView);
    aisPlayImageView = (ImageView) layoutView.findViewById(R.id.aisPlayImageView);
    aisSeekBar = (SeekBar) layoutView.findViewById(R.id.playSeekBar);
    aisSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(
        SeekBar seekBar,
        int i,
        boolean b) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Seek-data updates from the observer are suppressed while the user drags, so the thumb
        // does not jump under the finger.
        updateAisSeekBar = false;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (mBound) {
          ((ITripActivity) getActivity()).showLoadingBar();
          setAisPlayTextView(getActivity().getResources().getString(R.string.label_buffering));
          // The simulation restarts from the chosen line index. The loading bar stays up until
          // seek data reports initialized.
          mService.startGpsModeAisSim(((ITripActivity) getActivity()).getCurrentAisFileName(), seekBar.getProgress());
        }
        // Reset even when no service is bound, so observer updates resume after every drag.
        updateAisSeekBar = true;
      }
    });
    updateAisBarVisibility();

    aisPlayImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mBound) {
          // The icon shows the action now available: pause while playing, play while paused.
          // Nothing happens unless the service is bound.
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
    int densityDpi = getResources().getDisplayMetrics().densityDpi;
    setMapTileSize();

    //disable mapsforge map scale bar since we use our own!
    mapView.getMapScaleBar().setVisible(false);

    {
      MapScaleBarImpl mapScaleBar = new MapScaleBarImpl(this.mapView.getModel().mapViewPosition, this.mapView.getModel().mapViewDimension, AndroidGraphicFactory.INSTANCE, this.mapView.getModel().displayModel);
      mapScaleBar.setVisible(true);
      // Both units are shown: metric as the primary scale and imperial as the secondary one.
      mapScaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.BOTH);
      mapScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
      mapScaleBar.setSecondaryDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);
      MapScaleBarView mapScaleBarView = (MapScaleBarView) layoutView.findViewById(R.id.mapScaleBarView);
      mapScaleBarView.setMapScaleBar(mapScaleBar);
      this.mapView.getModel().mapViewPosition.addObserver(mapScaleBarView);
    }

    mapView.setBuiltInZoomControls(false);

    // The zoom controls allow levels 0 to 24 inclusive.
    mapView.getMapZoomControls().setZoomLevelMin((byte) 0);
    mapView.getMapZoomControls().setZoomLevelMax((byte) 24);

    initializePosition(mapView.getModel().mapViewPosition);

    layerManager = mapView.getLayerManager();
    mapLayers = layerManager.getLayers();
    shipLayers = new ArrayList<>();
    sharedLayers = new ArrayList<>();
    buoyMarkers = new ArrayList<>();
    ringLayers = new ArrayList<>();
    // Each single call on this list is synchronized. Iterating over it still requires holding the
    // list's lock.
    trackedLines = Collections.synchronizedList(new ArrayList<IdentifiedPolyline>());
    proyShapes = new ArrayList<>();
    circleLayers = new ArrayList<>();
    meetingMarkers = new ArrayList<>();

    currentBaseLayer = iTripViewModel.getCurrentBaseMap();

    createTileCaches();
    createDownloadLayer();

    createTileMapfileLayers();

    mapView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(
        View view,
        MotionEvent motionEvent) {
        // Returning true stops the view's normal dispatch to its own onTouchEvent. The event is
        // therefore forwarded by hand, so panning and zooming keep working while handleMovements
        // also sees every event.
        mapView.onTouchEvent(motionEvent);
        handleMovements(motionEvent);
        return true; // event consumed
      }
    });

    // Location observer
    dataViewModel.getLocationData().observe(getViewLifecycleOwner(), locationModel -> {
      if (locationModel != null) {
        onUpdateLocation(locationModel);
      }
    });

    // Connection state observer
    dataViewModel.getConnState().observe(getViewLifecycleOwner(), connState -> {
      try {
        if (connState != null) {

          if (!connState) {
            if (selfMarker != null) {
              int osdResource;
              // Outside night mode the red question icon is used, and in night mode the white one.
              // The same rule picks the vessel icon color below.
              if (((ITripActivity) getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                osdResource = R.drawable.question_red;
              else
                osdResource = R.drawable.question_white;

              selfMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(osdResource)));
              // Rotation is reset so the "no connection" icon is drawn upright.
              selfMarker.setRotation(0);

              if (mBound) {
                // Same 91/181 out-of-range convention. If the service has no fix, the marker is
                // parked at the current map center instead.
                if (mService.getLatitude() != 91 && mService.getLongitude() != 181) {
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
      // Every AIS update rebuilds all ship layers from scratch. Each layer added below must also
      // go into shipLayers so that this call can drop it next time.
      dropShipMarkers();
      List<AisVesselModel> checkedVessels = dataViewModel.getAisCheckedData().getValue();

      for (AisVesselModel vessel : data) {
        try {

          if (vessel.isChecked()) {
            // This keeps the shared checked list in step with each vessel's isChecked flag without
            // adding duplicates. An exception for one vessel is caught per vessel, so the rest are
            // still drawn.
            if (!checkedVessels.contains(vessel)) {
              checkedVessels.add(vessel);
            }
          } else {
            if (checkedVessels.contains(vessel))
              checkedVessels.remove(vessel);
          }

          // Latitude 91 and longitude 181 lie outside the valid ±90/±180 range and are treated as
          // "no position". Such vessels still update the checked list above but get no layers.
          if (vessel.latitude != 91 && vessel.longitude != 181) {
            int mmsid = vessel.mmsi;
            String itemName = vessel.vessel_name;
            if (itemName == null || itemName.isEmpty()) {
              itemName = vessel.mmsi.toString();
            }
            if (itemName == null || itemName.isEmpty()) {
              itemName = "AIS Ship";
            }

            LatLong itemPoint = new LatLong(vessel.latitude, vessel.longitude);

            // Message type 21 is the AIS aid-to-navigation report. Those contacts get a buoy icon
            // instead of a hull, vector and vessel marker.
            if (vessel.message_type != 21) {

              Float ctw = vessel.course.floatValue();
              // A heading of 511 is the AIS "not available" value. In that case the course over
              // ground is used to orient the hull and the icon.
              Double heading = vessel.heading != 511 ? Double.parseDouble(Integer.toString(vessel.heading)) :
                (double) ctw.floatValue();

              ArrayList<LatLong> vertices = new ArrayList<>();
              final Paint paintFill = MapUtils.createPaint(Color.parseColor("#80CCCCCC"), 2, Style.FILL);
              final int strokeColor = ContextCompat.getColor(getContext(), R.color.colorOnSecondary);
              final Paint paintStroke = MapUtils.createPaint(strokeColor, 2, Style.STROKE);

              SafePolygon shipOverlay = new SafePolygon(paintFill, paintStroke, AndroidGraphicFactory.INSTANCE, this.mapView.getModel().displayModel);

              // A hull is drawn only when all four antenna offsets are known. Otherwise only the
              // icon, the vector and any meeting marker appear.
              if (vessel.to_bow != null && vessel.to_port != null && vessel.to_stern != null && vessel.to_starboard != null) {
                // Draw orientated shape
                List<LatLong> shipVertixes = MapUtils.getBoatVertices(itemPoint, heading, Double.parseDouble(Integer.toString(vessel.to_bow)), Double.parseDouble(Integer.toString(vessel.to_starboard)), Double.parseDouble(Integer.toString(vessel.to_stern)), Double.parseDouble(Integer.toString(vessel.to_port)));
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
                // The density is cast to int before multiplying, so fractional densities are
                // truncated: at 2.75 with width 2 the stroke is 4 px, not 5.5. paintStroke is the
                // same Paint the hull polygon uses, so this width also applies to that outline.
                paintStroke.setStrokeWidth((int) mDensity * vecWidthPx);

                SafePolyline courseOverlay = new SafePolyline(paintStroke, AndroidGraphicFactory.INSTANCE, this.mapView.getModel().displayModel);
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
              if (vessel.isExpired(5)) {
                // mutate() gives this drawable its own state, so the alpha change does not leak
                // into other drawables loaded from the same resource. Alpha is set in both
                // branches so each marker gets an explicit 50% or full opacity.
                vesselDrawable.mutate();
                vesselDrawable.setAlpha(127);
              } else {
                vesselDrawable.mutate();
                vesselDrawable.setAlpha(255);
              }

              Bitmap vesselIcon = AndroidGraphicFactory.convertToBitmap(vesselDrawable);
              AisMarker shipMarker = new AisMarker(itemPoint, vesselIcon, 0, 0,
                vessel.mmsi, itemName, Float.parseFloat(Double.toString(heading))) {
                @Override
                public boolean onLongPress(
                  LatLong latLong,
                  Point point,
                  Point tapPoint) {
                  // Only a long press on this marker's own icon checks the vessel. Returning false
                  // lets other layers handle the press.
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
                  // Taps on vessel markers are not consumed and fall through to layers below.
                  return false;
                }
              };

              shipLayers.add(shipMarker);
              layerManager.getLayers().add(shipMarker);

              if (vessel.isChecked() && vessel.meetingPoint != null) {
                LatLong meetingPos = new LatLong(vessel.meetingPoint.latitude, vessel.meetingPoint.longitude);

                // Meeting point type 0 gets the meet icon. Any other type is drawn as an overtake.
                int drawableId = vessel.meetingPoint.getType() == 0 ? R.drawable.meet_icon : R.drawable.overtake_icon;
                Drawable drawable = getResources().getDrawable(drawableId);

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
                    // Taps on meeting markers are always consumed.
                    return true;
                  }
                };

                shipLayers.add(meetMarker);
                layerManager.getLayers().add(meetMarker);
              }

            } else { // The contact is an AtoN
              Drawable drawable = getActivity().getResources().getDrawable(R.drawable.virtual_buoy);
              Bitmap buoyIcon = AndroidGraphicFactory.convertToBitmap(drawable);
              if (vessel.virtual_aid) {
                // Aid types 13/24 get the port icon and 14/25 the starboard icon. Every other
                // virtual aid type gets the generic one. Non-virtual aids keep the plain buoy
                // bitmap.
                if (vessel.aid_type == 13 || vessel.aid_type == 24) {
                  buoyIcon = MapGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.virtual_buoy_port), getActivity(), "V-AIS");
                } else if (vessel.aid_type == 14 || vessel.aid_type == 25) {
                  buoyIcon = MapGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.virtual_buoy_starboard), getActivity(), "V-AIS");
                } else {
                  buoyIcon = MapGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.virtual_buoy_generic), getActivity(), "V-AIS");
                }
              }
              SafeMarker buoyMarker = new SafeMarker(itemPoint, buoyIcon, 0, 0, vessel.mmsi.intValue());
              shipLayers.add(buoyMarker);
              layerManager.getLayers().add(buoyMarker);
            }
            // Layers are redrawn once per drawn contact, not once per update.
            layerManager.redrawLayers();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Writing the list back triggers the checked-data observer below, which refreshes the info
      // view of every checked vessel.
      dataViewModel.setAisCheckedData(checkedVessels);
    });

    // Checked vessels: refresh their info views
    dataViewModel.getAisCheckedData().observe(getViewLifecycleOwner(), checkedVessels -> {
      if (checkedVessels == null) return;
      for (AisVesselModel vessel : checkedVessels) {
        updateOrInflateVesselView(vessel);
      }
    });

    dataViewModel.getAisSeekData().observe(getViewLifecycleOwner(), data -> {
      try {
        // This is the counterpart of showLoadingBar in onStopTrackingTouch. The text view switches
        // from "buffering" to the AIS file name.
        if (data.getInitialized()) {
          ((ITripActivity) getActivity()).hideLoadingBar();
          setAisPlayTextView((new File(((ITripActivity) getActivity()).getCurrentAisFileName())).getName());
        }

        //set max line count and position if playing
        if (updateAisSeekBar) {
          // Max is the total line count and progress is the current line, so the thumb position
          // maps directly to a line index for restarts.
          aisSeekBar.setMax(data.getTotalCount());
          aisSeekBar.setProgress(data.getLineCount().intValue());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    });

    return layoutView;
  }

}
