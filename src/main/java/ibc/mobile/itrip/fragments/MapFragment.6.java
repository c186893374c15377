package ibc.mobile.itrip.fragments;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.adapters.InfoRecyclerAdapter;
import ibc.mobile.itrip.models.LocationModel;
import ibc.mobile.itrip.overlay.RotatingMarker;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.utils.MyColorUtils;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

public class MapFragment extends Fragment implements ITripPoiAdapter.OnITripPoiListener {

    public MapView mapView;
    private boolean mBound = false;
    private Boolean currentHwAcceleration;
    private String currentRotationMode;
    private int currentTileSize;
    private DataViewModel dataViewModel;
    private InfoRecyclerAdapter infoAdapter;
    private RecyclerView infoGrid;
    private LocationService mService;
    private SafeMarker focusMarker;
    private Polyline routingLine;
    private RotatingMarker selfMarker;
    private Polygon selfShape;
    private List<Layer> proyShapes;
    private Polyline selfMotionLine;
    private Marker selfMotionPoint;
    private Polyline selfHeadingLine;
    private List<Layer> ringLayers;
    protected List<TileCache> tileCaches = new ArrayList<>();
    private LayerManager layerManager;
    private PreferencesFacade defPreferencesFacade;
    private boolean isDragging = false;

    private void setMapTileSize() {
        mapView.getModel().frameBufferModel.setOverdrawFactor(1);
        if (!((ITripActivity)getActivity()).isNorthFixed()) {
            // Outside north-fixed mode the map rotation is reset to 0 about the view centre.
            mapView.rotate(new Rotation(0, (float) (0.5 * mapView.getWidth()), (float) (0.5 * mapView.getHeight())));
        }
        mapView.getModel().displayModel.setFixedTileSize(currentTileSize);
    }

    private void setGraphicAccelerationType() {
        // Unboxing: currentHwAcceleration must be set before this runs, or a null throws.
        if (!currentHwAcceleration) {
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            mapView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    private void onUpdateLocation(LocationModel location) {

        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            float bearing = location.getBearing();
            int heading = location.getHeading();
            float estCogRot = location.getEstCogRot();
            float estHdgRot = location.getEstHdgRot();
            // -99999 marks a missing heading rotation; the course rotation is used in its place.
            estHdgRot = (estHdgRot != -99999D) ? estHdgRot : estCogRot;
            float avgbng = location.getAvgbng();
            double speed = location.getSpeed();
            double[] dims = location.getDimensions();

            // A heading of 511 is treated as unavailable and the bearing is used instead.
            Double bowCourse = (heading != 511) ? Double.parseDouble(Integer.toString(heading)) : bearing;

            // A latitude of 91 or a longitude of 181 is treated as no fix, and nothing on the map
            // is updated.
            if ((latitude != 91.0) && (longitude != 181.0)) {

                LatLong latLong = new LatLong(latitude, longitude);
                selfMarker.setLatLong(latLong);
                selfMarker.setRotation(bearing);
                int selfMarkerDrawable = ((ITripActivity)getActivity()).getNightMode() != 2 ? R.drawable.gps_pointer : R.drawable.gps_pointer_white;
                selfMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(selfMarkerDrawable)));
                selfMarker.requestRedraw();

                // Preference dimensions win when dimension_type is set or the location carries
                // none. Defaults are 35 to bow, 5 to port, 5 to starboard and 15 to stern.
                if (defPreferencesFacade.getBoolean("dimension_type", true) || (dims == null) || (dims.length == 0)) {
                    dims = new double[]{Double.parseDouble(defPreferencesFacade.getString("dimension_toBow", "35")), Double.parseDouble(defPreferencesFacade.getString("dimension_toPort", "5")),
                            Double.parseDouble(defPreferencesFacade.getString("dimension_toStarboard", "5")), Double.parseDouble(defPreferencesFacade.getString("dimension_toStern", "15"))};
                }

                selfShape.getLatLongs().clear();

                int shipcolor = defPreferencesFacade.getInt("dimension_shipColor", Color.parseColor("#0000FF"));
                // The fill is the stroke colour at 70% alpha.
                int shipfillcolor = MapUtils.adjustAlpha(shipcolor, 0.7f);

                // Night mode 2 swaps ship colours for their complements.
                if (((ITripActivity)getActivity()).getNightMode() == 2) {
                    shipcolor = MyColorUtils.getComplimentColor(shipcolor);
                    shipfillcolor = MyColorUtils.getComplimentColor(shipfillcolor);
                }

                Paint paintFill = MapUtils.createPaint(shipfillcolor, 2, Style.FILL);
                Paint paintStroke = MapUtils.createPaint(shipcolor, 2, Style.STROKE);
                selfShape.setPaintStroke(paintStroke);
                selfShape.setPaintFill(paintFill);

                // Dimensions are stored as bow, port, starboard, stern but passed as bow,
                // starboard, stern, port. With the defaults that is 35, 5, 15, 5.
                List<LatLong> coordList = MapUtils.getBoatVertices(latLong, bowCourse, dims[0], dims[2], dims[3], dims[1]);

                for (LatLong coord : coordList) {
                    selfShape.getLatLongs().add(coord);
                }

                int shapecolor = Color.parseColor((((ITripActivity)getActivity()).getNightMode() != 2) ? "#333333" : "#CCCCCC");
                int shapefillcolor = MapUtils.adjustAlpha(shapecolor, 0.7f);

                Paint paintFillCoords = MapUtils.createPaint(shapefillcolor, 2, Style.FILL);
                Paint paintStrokeCoords = MapUtils.createPaint(shapecolor, 2, Style.STROKE);

                dropShapeLayers();

                if(((ITripActivity)getActivity()).isProyVisible()) {
                    LatLong coordsPlus = latLong;
                    double factor = (double)defPreferencesFacade.getInt("proyected_factor", 60);
                    int quantity = defPreferencesFacade.getInt("proyected_quantity", 2); // adjust the number of positions to plot

                    double addCog = avgbng;
                    double addHdg = (heading != 511) ? (double)heading : addCog;

                    // Each step advances course and heading by their estimated rotation times
                    // factor, then moves on from the previous projected point, so the positions
                    // build on one another. The distance treats speed as knots: 10 kn with factor
                    // 60 gives 10 * 1852 / 3600 * 60 ≈ 308.7 m per step.
                    for (int i = 1; i < quantity + 1; i++) {
                        addCog = addCog + estCogRot * factor;
                        addHdg = addHdg + estHdgRot * factor;

                            coordsPlus = MapUtils.getDestinationPoint(coordsPlus, addCog, speed * 1852 / 3600 * factor);
                            Polygon polygonOverlay = new Polygon(paintFillCoords, paintStrokeCoords, AndroidGraphicFactory.INSTANCE);
                            List<LatLong> coordList1 = MapUtils.getBoatVertices(coordsPlus, addHdg, dims[0], dims[2], dims[3], dims[1]);
                            polygonOverlay.setPoints(coordList1);

                            proyShapes.add(polygonOverlay);
                    }

                    layerManager.getLayers().addAll(proyShapes);
                }

                if (((ITripActivity)getActivity()).isTrueMotionEnabled()) {
                    float density = getResources().getDisplayMetrics().density;
                    // Density is truncated to an int before scaling: a width of 2 at density 2.75
                    // gives 4 px.
                    int width = defPreferencesFacade.getInt("vectorSetting_width", 2) * (int) density;
                    selfMotionLine.setVisible(true);
                    selfHeadingLine.setVisible(true);
                    Double factor = Double.valueOf(Integer.parseInt(defPreferencesFacade.getString("vectorSetting_factor",getActivity().getResources().getString(R.string.vector_factor_default))));

                    selfMotionLine.getLatLongs().clear();
                    selfHeadingLine.getLatLongs().clear();

                    int cogColor = defPreferencesFacade.getInt("vectorSetting_cogColor", Color.parseColor("#000000"));
                    int hdgColor = defPreferencesFacade.getInt("vectorSetting_hdgColor", Color.parseColor("#0000FF"));

                    if (((ITripActivity)getActivity()).getNightMode() == 2) {
                        cogColor = MyColorUtils.getComplimentColor(cogColor);
                        hdgColor = MyColorUtils.getComplimentColor(hdgColor);
                    }

                    Paint paintMotionVec = MapUtils.createPaint(cogColor, width, Style.STROKE);
                    Paint paintHeadingVec = MapUtils.createPaint(hdgColor, width, Style.STROKE);

                    selfMotionLine.setPaintStroke(paintMotionVec);
                    selfHeadingLine.setPaintStroke(paintHeadingVec);

                    selfMotionLine.getLatLongs().add(latLong);
                    // factor is in minutes of travel: factor * 60 seconds times speed in m/s. At
                    // 10 kn and factor 6 the vector is 6 * 60 * 5.144 ≈ 1852 m, one nautical mile.
                    // The motion line follows bearing and the heading line follows bowCourse.
                    LatLong motionPoint = MapUtils.getDestinationPoint(latLong, (double) bearing, factor * 60 * (speed * 1852 / 60 / 60));
                    selfMotionLine.getLatLongs().add(motionPoint);
                    selfHeadingLine.getLatLongs().add(latLong);
                    selfHeadingLine.getLatLongs().add(MapUtils.getDestinationPoint(latLong, bowCourse, factor * 60 * (speed * 1852 / 60 / 60)));

                    boolean drawPoint = defPreferencesFacade.getBoolean("vectorSetting_showPoint", false);

                    if (drawPoint) {
                        int selfMotionDrawable = ((ITripActivity)requireActivity()).getNightMode() != 2 ? R.drawable.dot : R.drawable.dotwhite;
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

                dropRingLayers();

                if (((ITripActivity)getActivity()).isRingsEnabled()) {
                    // Parsed for validation only; the values are not used
                    Integer.parseInt(defPreferencesFacade.getString("rings_number", getActivity().getResources().getString(R.string.ring_count_default)));
                    Double.parseDouble(defPreferencesFacade.getString("rings_distance", getActivity().getResources().getString(R.string.ring_distance_default)));
                    double firstRingDist = Double.parseDouble(defPreferencesFacade.getString("rings_first_ring", getActivity().getResources().getString(R.string.ring_first_dist_default)));
                    double secondRingDist = Double.parseDouble(defPreferencesFacade.getString("rings_second_ring", getActivity().getResources().getString(R.string.ring_second_dist_default)));
                    double thirdRingDist = Double.parseDouble(defPreferencesFacade.getString("rings_third_ring", getActivity().getResources().getString(R.string.ring_third_dist_default)));
                    int ringColor = defPreferencesFacade.getInt("rings_color", getActivity().getResources().getColor(R.color.colorOnSecondary));

                    if (((ITripActivity)getActivity()).getNightMode() == 2) {
                        ringColor = MyColorUtils.getComplimentColor(ringColor);
                    }

                    Paint circleOverlayStroke = AndroidGraphicFactory.INSTANCE.createPaint();
                    circleOverlayStroke.setColor(ringColor);
                    circleOverlayStroke.setStrokeWidth(1.5f);
                    circleOverlayStroke.setStyle(Style.STROKE);

                    // Each ring goes in at the self marker's index, so all rings draw beneath it.
                    // Each insert pushes the earlier ones up, leaving ring three lowest and ring
                    // one just under the marker.
                    int selfIndex = layerManager.getLayers().indexOf(selfMarker);

                    // Ring distances are in nautical miles: 1.5 becomes 2778 m.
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

                if ((mBound) && (mService.isRouting())) {

                    // The goal marker is moved only while it is on the map.
                    if ((focusMarker != null) && (layerManager.getLayers().indexOf(focusMarker) != -1)) {
                        focusMarker.setLatLong(new LatLong(mService.getGoalLatitude(), mService.getGoalLongitude()));
                    }

                    // Routing type 1 draws a straight line from the current position to the goal.
                    // Other types hide it.
                    if (mService.getRoutingType().equals(1)) {
                        routingLine.setVisible(true);
                        routingLine.getLatLongs().clear();
                        routingLine.getLatLongs().add(latLong);
                        routingLine.getLatLongs().add(new LatLong(mService.getGoalLatitude(), mService.getGoalLongitude()));
                    } else {
                        routingLine.setVisible(false);
                    }
                }

                // Centering on the first fix is one-shot: it turns on snapping, then clears
                // itself.
                if (isCenterAtFirstFix()) {
                    enableSnapToLocation(true);
                    setCenterAtFirstFix(false);
                }
                if (isSnapToLocationEnabled()) {
                    snapToMe();
                }
                if (((ITripActivity)getActivity()).isNorthFixed()) {
                    // Heading mode uses the service heading unless it is 511; otherwise the
                    // bearing drives rotation.
                    if ((currentRotationMode.equals("heading")) && (mService.getHeading() != 511)) {
                        rotateMapView(mService.getHeading());
                    } else {
                        rotateMapView(mService.getBearing());
                    }
                }

                // One redraw after all overlays have changed, rather than one per layer.
                layerManager.redrawLayers();

                updateXtkBarThumb();

            }
        } catch (Exception e) {
            // Any failure, such as a preference that does not parse, abandons the rest of this
            // update. Later steps like routing, snapping, rotation and redraw are then skipped for
            // this fix.
            e.printStackTrace();
        }
    }

    private void initializeDynamicGrid(View view) {
        infoGrid = view.findViewById(R.id.infoGrid);
        // Four columns per row.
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

            private int fromPosition = RecyclerView.NO_POSITION;
            private int toPosition = RecyclerView.NO_POSITION;


            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, 0);
            }


            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // The start position is captured only on the first move of a drag, so it survives
                // the many onMove calls of one gesture. The target is overwritten on each call.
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
                // While isDragging is true the grid observer skips refreshes, so the adapter's
                // visual order is not reset mid-drag.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // Dragging has started
                    isDragging = true;
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // Dragging has ended
                    dataViewModel.moveItemInGrid(fromPosition, toPosition);
                    // Reset so the next drag records a fresh start position.
                    fromPosition = RecyclerView.NO_POSITION;
                    toPosition = RecyclerView.NO_POSITION;
                   

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();

                    List<HashMap<String, String>> informationSet = dataViewModel.getGridData().getValue();
                    Iterator<HashMap<String, String>> informationIterator = informationSet.iterator();

                    JSONArray postBoxes = new JSONArray();


                    // Each grid item contributes only the first key of its map. An empty map would
                    // throw NoSuchElementException here.
                    while(informationIterator.hasNext()){
                        HashMap<String, String> infoHashMap = informationIterator.next();
                        Map.Entry<String, String> infoKeyValue = infoHashMap.entrySet().iterator().next();
                        postBoxes.put(infoKeyValue.getKey());
                    }


                    // The new order is saved as a JSON array of keys. commit writes synchronously
                    // before isDragging is cleared.
                    editor.putString("informacion_set", postBoxes.toString());

                
                    editor.commit();
                    
                    isDragging = false;  // Drag operation completed
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(infoGrid);

        // Observe ViewModel data
        dataViewModel.getGridData().observe(getViewLifecycleOwner(), data -> {
            // Updates arriving during a drag are dropped, not queued. The adapter catches up on
            // the next emission after the drag.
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

    

    protected MapViewPosition initializePosition(MapViewPosition mvp) {
        LatLong center = mvp.getCenter();
        // A centre of exactly (0, 0) is treated as unset and replaced with the default position.
        if (center.equals(new LatLong(0, 0))) {
            mvp.setMapPosition(getDefaultInitialPosition());
        }
        // Zoom is bounded to 0 through 24.
        mvp.setZoomLevelMax((byte) 24);
        mvp.setZoomLevelMin((byte) 0);
        return mvp;
    }

    protected MapPosition getDefaultInitialPosition() {
        return new MapPosition(new LatLong(-34.606, -58.288), (byte) 12);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbind first, then layers and tile caches, and the map view last.
        getActivity().unbindService(mConnection);
        destroyLayers();
        destroyTileCaches();
        mapView.destroyAll();
    }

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
        // Cleared so a second call does not destroy the same caches again.
        tileCaches.clear();
    }

    public boolean isNightModeEnabled(Context context) {
        // Only the night bits of uiMode are compared.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    protected XmlRenderTheme getShortTheme() {

        String nightMode = "day";

        int currentNightMode = ((ITripActivity)getActivity()).getNightMode();

        // Mode 2 always uses the night palette, mode -1 follows the system setting, and any other
        // mode uses day.
        if (currentNightMode == 2) {
            nightMode = defPreferencesFacade.getString("nightModeColors",getString(R.string.pref_night_colors_default));
        }
        else if(currentNightMode == -1) {
            if (isNightModeEnabled(requireContext())) {
                nightMode = defPreferencesFacade.getString("nightModeColors",getString(R.string.pref_night_colors_default));
            }
        }
        XmlRenderTheme theme = null;
        try {
            // For example, "day" loads renderthemes/pois_theme_day.xml. On failure the theme stays
            // null and null is returned.
            theme = new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/pois_theme_" + nightMode + ".xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return theme;
    }

}
