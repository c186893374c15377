package ibc.mobile.itrip.fragments;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.Interfaces.MmsiInterface;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.pojo.RouteModel;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.FormatUtils;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;

public class MapFragment extends Fragment implements ITripPoiAdapter.OnITripPoiListener {

    public MapView mapView;

    private LayerManager layerManager;

    private AndroidPreferences preferencesFacade;
    /********MAP TOOLS**********/
    private List<Layer> toolsItems = new ArrayList<>();
    private List<Layer> routeItems = new ArrayList<>();
    private ImageView lengthToolView;
    private ImageView routeToolView;
    private FrameLayout backPaneLayout;
    private BottomSheetBehavior sheetBehavior;

    private Polyline lengthToolWay;
    private Polyline routeToolWay;
    private Polyline routeWay;

    private Circle lengthToolCircle;

    private Button saveRouteButton;
    private Marker     lengthToolEndMarker;

    private TextView shortInfoView;
    private ImageView aisPlayImageView;

    private TextView aisBuffTextView;

    /*Route, StartWpt, EndWpt, ...*/
    private Integer[] lengthWptArr = new Integer[]{null,null,null,null,null};

    private boolean wptMeasuring = false;

    private int currentMapTool = 0;
    private LocationService mService;
    private boolean mBound = false;

    private SeekBar xtkBar;
    /********END MAP TOOLS**********/
    private DataViewModel dataViewModel;
    private RoutesViewModel routesViewModel;
    private ArrayList<Layer> shipLayers;

    private void initializeMapModel() {
        // With no saved position the map opens at latitude 0, longitude 0 and zoom 0.
        double mapCenterLatitude = (double) preferencesFacade.getDouble("latitude", 0);
        double mapCenterLongitude = (double) preferencesFacade.getDouble("longitude", 0);
        byte zoomLevel = (byte) preferencesFacade.getByte("zoomLevel", (byte) 0);

        // Apply the center and zoom level
        MapPosition mapPosition = new MapPosition(new LatLong(mapCenterLatitude, mapCenterLongitude), zoomLevel);
        mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
    }

    private void removeShipLayersByMmsi(int mmsi) {
        Iterator<Layer> iterator = shipLayers.iterator();
        while (iterator.hasNext()) {
            Layer layer = iterator.next();
            // Every layer in shipLayers must implement MmsiInterface, or this cast throws
            // ClassCastException. All layers with a matching mmsi are removed.
            if (((MmsiInterface)layer).getMmsi() == mmsi) {
                layerManager.getLayers().remove(layer);
                // Remove through the iterator so the loop over shipLayers does not throw
                // ConcurrentModificationException.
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

    public void updateAisBarVisibility() {
        // The back pane is shown only in GPS mode 6; this and the other casts require the hosting
        // activity to be an ITripActivity.
        if (((ITripActivity) getActivity()).getCurrentGpsMode() == 6) {
            backPaneLayout.setVisibility(View.VISIBLE);
        }
        else {
            backPaneLayout.setVisibility(View.GONE);
        }
    }

    public BitmapDrawable createThumbDrawable(String xtkText, int direction) {

        LinearLayout measureThumbLayout = new LinearLayout(getActivity());
        measureThumbLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        measureThumbLayout.setOrientation(LinearLayout.HORIZONTAL);
        measureThumbLayout.setGravity(Gravity.CENTER);
        TextView textView = new TextView(getActivity());
        MapUtils.setBackground(measureThumbLayout,getActivity().getResources().getDrawable(R.drawable.xtk_thumb_background));
        textView.setGravity(Gravity.CENTER);
        textView.setMaxEms(20);
        // parseInt throws NumberFormatException if xtkText is not an integer. Three or more digits
        // use the smaller text size so the thumb stays compact.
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

        // Integer.MIN_VALUE means no arrow; any other value is used as a drawable resource id.
        if (direction != Integer.MIN_VALUE) {
            ImageView arrow = new ImageView(getActivity());
            arrow.setImageDrawable(getActivity().getResources().getDrawable(direction));
            measureThumbLayout.addView(arrow);
        }
        // Measure and lay out the detached view so the drawing cache has a size to render into.
        measureThumbLayout.measure(View.MeasureSpec.getSize(measureThumbLayout.getMeasuredWidth()),
                    View.MeasureSpec.getSize(measureThumbLayout.getMeasuredHeight()));
        measureThumbLayout.layout(0, 0, measureThumbLayout.getMeasuredWidth(), measureThumbLayout.getMeasuredHeight());
        measureThumbLayout.setDrawingCacheEnabled(true);
        // and retrieve the bitmap from it
        android.graphics.Bitmap thumbBitmap = android.graphics.Bitmap.createBitmap(measureThumbLayout.getDrawingCache());

        BitmapDrawable thumbDrawable = new BitmapDrawable(getActivity().getResources(), thumbBitmap);
        measureThumbLayout.setDrawingCacheEnabled(false);

        return thumbDrawable;
    }

    private void updateXtkBarThumb() {
        // Integer.MAX_VALUE marks an unknown cross-track error
        if (mBound && mService.getGoalXtk() != Integer.MAX_VALUE) {
            int xtk = (int)(Math.round(mService.getGoalXtk()));
            String xtkText = Integer.toString(Math.abs((int) Math.round(mService.getGoalXtk())));
            if (Math.abs(xtk) > 100)
                xtk = (xtk < 0) ? -(100) : 100;
            // Progress runs from 0 to 200 as 100 - xtk, so xtk -100 gives 200, 0 gives 100 and
            // +100 gives 0. The clamp above keeps it in that range, but the thumb text keeps the
            // unclamped absolute value, so -250 shows "250" at progress 200.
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

    public void updateXtkBarVisibility() {
        // The XTK bar's visibility follows the activity's setting, and GONE frees its layout
        // space.
        if (((ITripActivity) getActivity()).isXtkBarVisible()) {
            xtkBar.setVisibility(View.VISIBLE);
        }
        else {
            xtkBar.setVisibility(View.GONE);
        }
    }

    private void toggleMapTools(int mapTool) {
        // Clear the previous tool's layers and UI state first, so switching tools never leaves old
        // overlays on the map.
        clearToolItems();
        clearRouteItems();
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        wptMeasuring = false;
        lengthToolView.getDrawable().setColorFilter(null);
        routeToolView.getDrawable().setColorFilter(null);
        shortInfoView.setText("");
        shortInfoView.setVisibility(View.GONE);
        // Choosing the active tool again turns it off. Tool 1 is the length tool, tool 4 the route
        // tool, and any other value leaves no tool active.
        if (currentMapTool == mapTool) {
            currentMapTool = 0;
        }
        else
            currentMapTool = mapTool;

        switch (currentMapTool) {
            case 1: {
                initLengthTool();
                break;
            }
            case 4: {
                initRouteTool();
                break;
            }
            default: {
            }
        }
    }

    private void clearToolItems() {
        // Every layer added to toolsItems is also added to the map, so removing each one here
        // keeps the map and the list in step.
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

    private void initLengthWptTool(Integer routeId, Integer iniWpt, String iniWptName, LatLong iniWptLatLong) {
        lengthWptArr[0] = routeId;
        lengthWptArr[1] = iniWpt;
        // Stays true between picking the start waypoint and a successful end pick.
        wptMeasuring = true;
        int dotDrawable;
        // The start marker is black in day mode and white in night mode so it stays visible on the
        // map.
        if (((ITripActivity) getActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
            dotDrawable =  R.drawable.waypoint_black;
        }
        else {
            dotDrawable =  R.drawable.waypoint_white;
        }
            Marker initDotItem = new SafeMarker(iniWptLatLong, AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(dotDrawable)),0,0);
            toolsItems.add(initDotItem);
            layerManager.getLayers().add(initDotItem);

        double strokeWidth = getResources().getDisplayMetrics().density;
        // The cast happens before the multiply, so a density of 2.75 gives 2 * 5 = 10 px.
        Paint polyStroke = MapUtils.createPaint(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary), (int)strokeWidth * 5, Style.STROKE);
        // The char '\n' converts to 10, giving dashes of 10 on and 10 off.
        polyStroke.setDashPathEffect(new float[]{ '\n', '\n' });
        lengthToolWay = new Polyline(polyStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(lengthToolWay);
        mapView.getLayerManager().getLayers().add(lengthToolWay);

        // The line starts with only the start waypoint; endLengthWptTool extends it toward the end
        // waypoint.
        lengthToolWay.getLatLongs().addAll(Arrays.asList(iniWptLatLong));

        shortInfoView.setText(iniWptName + " --> ");
    }

    private void endLengthWptTool(Integer routeId, Integer endWpt, String endWptName, LatLong endWptLatLong) {

        // Requires initLengthWptTool to have set lengthWptArr[0]. An end waypoint on a different
        // route is ignored and measuring stays active.
        if (lengthWptArr[0].equals(routeId)) {
            lengthWptArr[2] = endWpt;
            // Without a bound service nothing is drawn or measured, and wptMeasuring stays true.
            if (mBound) {
                double distance = mService.calcRouteSegmentDistance(lengthWptArr[0], lengthWptArr[1], lengthWptArr[2]);
                int dotDrawable;
                if (((ITripActivity) requireActivity()).getNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                    dotDrawable =  R.drawable.waypoint_black;
                }
                else {
                    dotDrawable =  R.drawable.waypoint_white;
                }
                // The end marker uses the same day and night choice as the start marker.
                Marker endDotItem = new SafeMarker(endWptLatLong, AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(dotDrawable)), 0,0);
                toolsItems.add(endDotItem);
                layerManager.getLayers().add(endDotItem);

                Cursor result;
                // Sorting ascending when the start id is below the end id, and descending
                // otherwise, means the cursor always meets the start waypoint first. Points are
                // then appended in travel order after the start point already in the polyline.
                // This assumes _id order follows route order.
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
                        // The add comes before the toggle, so the start point is skipped (it is
                        // already in the line) and the end point is added just before drawing
                        // stops.
                        if (ifDraw)
                            lengthToolWay.getLatLongs().add(new LatLong(latitude, longitude));
                        if (wptId.equals(lengthWptArr[1]) || wptId.equals(lengthWptArr[2])) {
                            ifDraw = !ifDraw;
                        }
                        result.moveToNext();
                    }
                    result.close();
                }
                // Appends the end name and the segment distance, in both km and knot-based units,
                // to the "start --> " text.
                shortInfoView.setText(shortInfoView.getText().toString() + endWptName + " = " + FormatUtils.formatDistance(distance, "KM") + " | " + FormatUtils.formatDistance(distance, "KN"));
                wptMeasuring = false;
            }
        }
    }
    /*
     * initialize map tools layers and items
     * */
    void initLengthTool() {
        shortInfoView.setVisibility(View.VISIBLE);
        // The active tool icon is tinted blue, using the brighter blue in night mode.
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
        // With the int cast, a density of 1.5 gives a 1 px stroke.
        Paint polyStroke = MapUtils.createPaint(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary),
                (int)strokeWidth, Style.STROKE);

        Paint dashedCircleStroke = MapUtils.createPaint(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary),
                (int)strokeWidth, Style.STROKE);
        dashedCircleStroke.setDashPathEffect(new float[]{ '\n', '\n' });

        lengthToolWay = new Polyline(polyStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(lengthToolWay);
        layerManager.getLayers().add(lengthToolWay);
        // Two copies of the centre give the polyline a zero-length segment from the start, so it
        // has an end point to move.
        lengthToolWay.getLatLongs().addAll(Arrays.asList(mapView.getModel().mapViewPosition.getCenter(), mapView.getModel().mapViewPosition.getCenter()));
        // The circle starts at the centre with radius 0 and no fill; only the dashed stroke is
        // drawn.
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
        // The end marker starts on the centre, on top of the crosshair start marker.
        lengthToolEndMarker = new SafeMarker(mapView.getModel().mapViewPosition.getCenter(), AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(dotDrawable)),0,0);
        toolsItems.add(lengthToolEndMarker);
        layerManager.getLayers().add(lengthToolEndMarker);
    }

    void initRouteTool() {
        // Each activation starts from a new empty in-memory route, so save starts disabled.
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
        polyStroke.setDashPathEffect(new float[]{ '\n', '\n' });

        Paint currentRouteStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(org.mapsforge.core.graphics.Color.RED), 3, Style.STROKE);
        // routeWay is drawn solid, while routeToolWay below uses the same red with dashes and
        // starts as two copies of the map centre.
        routeWay = new Polyline(currentRouteStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(routeWay);
        layerManager.getLayers().add(routeWay);

        routeToolWay = new Polyline(polyStroke, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(routeToolWay);
        layerManager.getLayers().add(routeToolWay);
        routeToolWay.getLatLongs().addAll(Arrays.asList(mapView.getModel().mapViewPosition.getCenter(), mapView.getModel().mapViewPosition.getCenter()));
    }

    private void refreshCheckedVessels() {
        // Without AIS data the checked list is left unchanged rather than cleared.
        List<AisVesselModel> vessels = (List) dataViewModel.getAisData().getValue();
        if (vessels == null) {
            return;
        }
        List<AisVesselModel> checkedVessels = new ArrayList<>();
        for (AisVesselModel vessel : vessels) {
            if (vessel.isChecked()) {
                checkedVessels.add(vessel);
            }
        }
        // Only vessels flagged as checked are published, in the same order as the source list.
        dataViewModel.setAisCheckedData(checkedVessels);
    }
}
