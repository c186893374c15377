package ibc.mobile.itrip.fragments;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ibc.mobile.itrip.AppExecutors;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.adapters.SelectedRoutesAdapter;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.overlay.IdentifiedPolyline;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.overlay.SelectablePolyline;
import ibc.mobile.itrip.pojo.RouteItem;
import ibc.mobile.itrip.pojo.RouteModel;
import ibc.mobile.itrip.pojo.RoutePoint;
import ibc.mobile.itrip.pojo.ServerMapfile;
import ibc.mobile.itrip.routing.RoutingPoint;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.FormatUtils;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.ITripViewModel;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;
import ibc.mobile.itrip.views.CustomSpinner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.MapViewPosition;

/**
 * Map screen that draws routes, tracked vessel lines, the record line and the measuring and
 * route-editing tools as mapsforge layers, and saves the map position on pause.
 */
public class MapFragment extends Fragment implements ITripPoiAdapter.OnITripPoiListener {

    private Integer lastZoomLevel;
    private LatLong lastMapCenter;
    private ITripViewModel iTripViewModel;
    private DataViewModel dataViewModel;
    private CompletableFuture<Void> layersFutureChain;
    String measureUnit;
    private AndroidPreferences preferencesFacade;
    private PreferencesFacade defPreferencesFacade;
    private LayerManager layerManager;
    public MapView mapView;
    private TileDownloadLayer downloadLayer;

    private Bitmap bubble;
    private Future<?> selfTrackFutureTask, othersTracksFutureTask;

    protected List<TileCache> tileCaches = new ArrayList<>();

    private int currentTileSize, currentBaseLayer;
    private List<Layer> toolsItems = new ArrayList<>();
    private List<Layer> routeItems = new ArrayList<>();
    private List<IdentifiedPolyline> trackedLines;
    private Boolean currentHwAcceleration;
    private String currentRotationMode;
    private Marker lengthToolEndMarker;
    private Polyline lengthToolWay;
    private Circle lengthToolCircle;
    private CustomSpinner routesSpinner;

    private boolean wptMeasuring = false;
    private TextView shortInfoView;
    private BottomSheetBehavior sheetBehavior;
    private int currentMapTool = 0;
    private RoutesViewModel routesViewModel;

    private Polyline routeWay, routeToolWay;

    List<SafeMarker> routeMarkerArray;
    List<SelectablePolyline> routePolylineArray;
    private boolean mBound = false;
    private LocationService mService;
    private Polyline recordLine;
    private List<RouteItem> selectedRoutes = new ArrayList<>();

    /**
     * Builds one polyline and one marker per point for the route, then adds them to the map on the
     * UI thread. Any layers already drawn for this route id are removed first, so calling it again
     * redraws the route without duplicates.
     */
    private void showRoute(final RouteModel route) {
        // Remove route layers if already exist
        clearRouteLayersById(route.getId());

        routePolylineArray = new ArrayList<>();
        routeMarkerArray = new ArrayList<>();

        boolean routing = false;
        if (route.getId().equals(routesViewModel.getRoutingRoute().getValue())) {
            routing = true;
        }

        Paint recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
        recordOutlineFill.setColor(Color.parseColor("#80FF00FF"));

        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint));

        if (routing) {
            recordOutlineFill.setColor(Color.parseColor("#FF8000")); // orange
            bitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint_act));
        }

        float density = this.getResources().getDisplayMetrics().density;
        // The cast applies to density before the multiply, so a density of 2.75 gives a width of 2
        // * 4 = 8.
        recordOutlineFill.setStrokeWidth( (int)density * 4 );
        recordOutlineFill.setStyle(Style.STROKE);
        SelectablePolyline routeLine = new SelectablePolyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE,
                30, mapView.getMapViewProjection()) {
            @Override
            protected boolean onSelect(LatLong tapLatLong, Point layerXy) {
                return false;
            }

            @Override
            protected boolean onLongSelect(LatLong latLong, Point screenPoint) {
                // The first long press seeds the list with the id 0 entry and opens the dropdown
                // 100 ms later. Returning false lets the press reach other route lines under the
                // finger, so overlapping routes can add their own entries before the dropdown
                // shows.
                if(selectedRoutes.size() == 0) { // manually add first option
                    selectedRoutes.add(new RouteItem(0, "Navegar Ruta"));
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        final SelectedRoutesAdapter routesAdapter = new SelectedRoutesAdapter(requireActivity(),
                                android.R.layout.simple_spinner_item, selectedRoutes);

                        routesSpinner.setAdapter(routesAdapter);
                        routesSpinner.performClick(); // show the dropdown
                    }, 100);
                }

                // Uses the first and last point names, so the route needs at least one point here.
                selectedRoutes.add(new RouteItem(route.getId(), route.getName(), route.getSetName(),
                        route.getRoutePoints().get(0).getName(), route.getRoutePoints().get(route.size()-1).getName()));
                return false;
            }
        };

        routeLine.setRouteId(route.getId());

        for (final RoutePoint routePoint : route.getRoutePoints()) {
            final Integer routePointId = routePoint.getId();
            final Integer routePointRouteId = route.getId();
            // Captured per marker for the listeners below. pointName carries the route's name,
            // which is what the bubble shows and what routing points are matched against.
            final String pointName = route.getName();
            final LatLong latLong = new LatLong(routePoint.getLatitude(), routePoint.getLongitude());
            routeLine.getLatLongs().add(latLong);
            final SafeMarker marker = new SafeMarker(latLong,
                    bitmap,0, 0) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXy, Point tapXy) {
                    // Only presses on the marker bitmap count. Anything else returns false so
                    // lower layers still get the event.
                    if (contains(layerXy, tapXy, mapView)) {
                        // 3: waypoint length measuring tool
                        if (currentMapTool != 3) {
                            // Starts the tool only when it is not already active, but the press is
                            // consumed either way.
                            toggleMapTools(3);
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
                        if(currentMapTool == 3) {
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
                            // mBound is checked first because mService is only used while the
                            // service is bound.
                            if (mBound && mService.isRouting()) {
                                // Display ete on wpt bubble
                                ArrayList<RoutingPoint> routingList = mService.getRoutingList();
                                Iterator<RoutingPoint> rouIter = routingList.iterator();
                                while (rouIter.hasNext()) {
                                    RoutingPoint rPoint = rouIter.next();
                                    // Every routing point with this name adds its own ETE line, so
                                    // duplicate names give several lines.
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
                            // Adds a reference for the marker that displays the bubble bitmap.
                            bubble.incrementRefCount();
                            // The negative offset lifts the bubble by half its height. For
                            // example, an 80 px tall bubble is drawn 40 px up, so it sits above
                            // the waypoint.
                            final SafeMarker safeMarker = new SafeMarker(geoPoint, bubble, 0, -bubble.getHeight() / 2);
                            layerManager.getLayers().add(safeMarker);

                            // Bound to the current thread's looper. Taps arrive on the UI thread,
                            // so the removal 3000 ms later also runs there.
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
        // Layers are changed only on the UI thread and only while the fragment is added. Markers
        // go in before the line, so the line is drawn above them and gets touch events first.
        runOnUiThreadIfFragmentAdded(() -> {
            for (SafeMarker waypoint : routeMarkerArray) {
                layerManager.getLayers().add(waypoint);
            }
            for (SelectablePolyline line : routePolylineArray) {
                layerManager.getLayers().add(line);
            }
        });
    }

    /**
     * Runs on the network IO executor and gives up at once if the worker is already interrupted.
     * Dot markers are rebuilt on every call. The two polylines are created once and then reused,
     * and every layer change is posted to the UI thread.
     */
    private void redrawToolRoute(RouteModel route) {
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
                    // Dashed 10 on, 10 off, to set the pending segment apart from the solid route.
                    paintStroke.setDashPathEffect(new float[]{10, 10});
                    routeToolWay = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
                    toolsItems.add(routeToolWay);
                    runOnUiThreadIfFragmentAdded(() -> layerManager.getLayers().add(routeToolWay));
                }

                runOnUiThreadIfFragmentAdded(() -> {
                    // The dashed segment restarts empty and the solid line is replaced with the
                    // full coordinate list.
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
     * ACTION_DOWN records the zoom and center. ACTION_MOVE compares the center against that to
     * detect panning, and the active tool follows the map center.
     */
    private void handleMovements(final MotionEvent motionEvent) {
        try {
            RouteModel route = (RouteModel) routesViewModel.getMemRoute().getValue();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Clear measure tools (3: waypoint length measuring tool)
                if (currentMapTool == 3 && !wptMeasuring) {
                    shortInfoView.setVisibility(View.GONE);
                    clearToolItems();
                    currentMapTool = 0;
                }

                // Update ToolWay with route reference point (4: route edition tool)
                if(currentMapTool == 4 && route.size() > 0) {
                    routeToolWay.getLatLongs().clear();
                    RoutePoint refPoint = route.getRoutePoints().get(route.size()-1);
                    LatLong latLong = new LatLong(refPoint.getLatitude(), refPoint.getLongitude());
                    // The reference point is added twice: the first copy stays as the anchor, and
                    // ACTION_MOVE swaps the second for the map center.
                    routeToolWay.getLatLongs().addAll(Arrays.asList(latLong, latLong));
                }

                // The byte zoom level becomes an Integer through its decimal string, for example
                // 14 to "14" to 14.
                lastZoomLevel = Integer.parseInt(Byte.toString(mapView.getModel().mapViewPosition.getZoomLevel()));
                this.lastMapCenter = mapView.getModel().mapViewPosition.getCenter();
            }

            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!mapView.getModel().mapViewPosition.getCenter().equals(this.lastMapCenter)) {
                    disableSnapToLocation(true);
                }

                // 1: length measuring tool
                if(currentMapTool == 1) {
                    // Replaces only the last point, so the first point stays as the measuring
                    // start. The line must already hold at least one point.
                    lengthToolWay.getLatLongs().remove(lengthToolWay.getLatLongs().size() - 1);
                    lengthToolWay.getLatLongs().add(mapView.getModel().mapViewPosition.getCenter());
                    lengthToolEndMarker.setLatLong(mapView.getModel().mapViewPosition.getCenter());

                    // Update short info view
                    LatLong iniLatLong = lengthToolWay.getLatLongs().get(0);
                    LatLong endLatLong = lengthToolWay.getLatLongs().get(lengthToolWay.getLatLongs().size()-1);
                    double dist = MapUtils.distanceBetween(iniLatLong.latitude, iniLatLong.longitude, endLatLong.latitude, endLatLong.longitude);
                    // The radius equals the start-to-end distance, so the circle passes through
                    // the end marker.
                    lengthToolCircle.setRadius((float) dist);
                    String distStr = FormatUtils.formatDistance(dist, measureUnit);
                    String bearingStr = FormatUtils.formatBearing(MapUtils.bearingBetween(iniLatLong.latitude, iniLatLong.longitude,
                            endLatLong.latitude, endLatLong.longitude));
                    shortInfoView.setText(distStr + " | " + bearingStr);
                }

                // Update ToolWay with new creation points
                if(currentMapTool == 4 && route.size() > 0) {
                    routeToolWay.getLatLongs().remove(routeToolWay.getLatLongs().size() - 1);
                    routeToolWay.getLatLongs().add(mapView.getModel().mapViewPosition.getCenter());
                }
                this.lastMapCenter = mapView.getModel().mapViewPosition.getCenter();
            }

            if(motionEvent.getAction() == MotionEvent.ACTION_UP && currentMapTool == 4) {
                // Lifting the finger while editing a route opens the bottom sheet.
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void observeTracking() {
        dataViewModel.getTrackedUpdate().observe(getViewLifecycleOwner(), tracked -> {
            try {
                if(!tracked.getSelf()) {
                    // Latitude 91 and longitude 181 are outside the valid ranges of ±90 and ±180,
                    // so they mark a fix with no position.
                    if (!tracked.getLatitude().equals(91.0) &&
                            !tracked.getLongitude().equals(181.0) && mBound) { // Skip invalid coordinates
                        for (AisVesselModel target : dataViewModel.getAisData().getValue()) {
                            if (target.isTracked() && tracked.getMmsi().equals(target.mmsi)) {
                                // Its new point
                                synchronized (trackedLines) {
                                    for (IdentifiedPolyline line : trackedLines) {
                                        // Only lines currently on the map are extended.
                                        if (line.getId().equals(tracked.getMmsi()) && layerManager.getLayers().indexOf(line) != -1) {
                                            line.getLatLongs().add(new LatLong(tracked.getLatitude(), tracked.getLongitude()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The own position is appended only while a record line exists.
                    if (recordLine != null) {
                        recordLine.getLatLongs().add(new LatLong(tracked.getLatitude(), tracked.getLongitude()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void onNightModeChanged() {
        // Update tile color mode for offline maps (by cache purge)
        if (currentBaseLayer == 0 || currentBaseLayer == 1) {
            iTripViewModel.setPurgeCacheLiveData(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // COMPLETED_ONE moves to DOWNLOADING while any server mapfile is still downloading,
        // otherwise to COMPLETED_ALL. COMPLETED_ALL resets to NOT_INIT before the refresh, so the
        // state no longer reads COMPLETED_ALL when the refresh happens.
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

        cleanInfoBoxes();

        showTrackedLines();

        // Check if tile sizes have changed from initial. If so, purge caches
        final int changedTileSize = Integer.parseInt(defPreferencesFacade.getString
                ("tileSize", getString(R.string.pref_tilesize_default)));
        if (currentTileSize != changedTileSize) {
            // Purge caches
            tileCaches.get(0).purge();
            iTripViewModel.setPurgeCacheLiveData(true);

            currentTileSize = changedTileSize;
            setMapTileSize();
        }

        currentRotationMode = defPreferencesFacade.getString
                ("rotationMode", getString(R.string.pref_rotation_default));

        // Change h/w acceleration if necessary
        final Boolean changedHwAcceleration = defPreferencesFacade.getBoolean("hwAccelerated", false);
        // currentHwAcceleration must already be set, because equals is called on it.
        if (!currentHwAcceleration.equals(changedHwAcceleration)) {
            setGraphicAccelerationType();
        }

        if (isSnapToLocationEnabled()) {
            enableSnapToLocation(true); //re-enable the snap-to-location
        }

        // Resume download layer, except on offline maps
        if (currentBaseLayer != 0 && downloadLayer != null) {
            downloadLayer.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tracking updates stop here, so observeTracking has to be called again to resume them.
        dataViewModel.getTrackedUpdate().removeObservers(getViewLifecycleOwner());

        // Cancel pending layer loading
        if (this.layersFutureChain != null && !layersFutureChain.isDone()) {
            // On a CompletableFuture the interrupt flag has no effect. Cancelling completes the
            // chain exceptionally, so dependent stages do not run.
            layersFutureChain.cancel(true);
        }

        // Future.cancel(true) interrupts running tasks, and tasks that check their interrupt flag
        // stop early.
        if(selfTrackFutureTask != null) selfTrackFutureTask.cancel(true);
        if(othersTracksFutureTask != null) othersTracksFutureTask.cancel(true);

        // Save preferences
        MapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;
        preferencesFacade.putDouble("latitude", mapViewPosition.getCenter().latitude);
        preferencesFacade.putDouble("longitude", mapViewPosition.getCenter().longitude);
        preferencesFacade.putByte("zoomLevel", mapViewPosition.getZoomLevel());
        preferencesFacade.save(true);

        // Pause download layer, except on offline maps
        if (currentBaseLayer != 0 && downloadLayer != null) {
            downloadLayer.onPause();
        }
    }
}
