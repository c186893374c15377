package ibc.mobile.itrip.fragments;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ibc.mobile.itrip.AppExecutors;
import ibc.mobile.itrip.ITripActivity;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.dialogs.BottomInfoDialog;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.overlay.RotatingMarker;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.pojo.ITripPoi;
import ibc.mobile.itrip.utils.ESRITileSource;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.viewmodels.DataViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.util.MapViewProjection;

/**
 * Map screen built on a mapsforge MapView. It keeps its own position overlays, ship and shared
 * marker layers, and runs POI lookups on tap and by name. It also receives POI picks from the
 * search spinner's adapter.
 */
public class MapFragment extends Fragment implements ITripPoiAdapter.OnITripPoiListener {
    private CompletableFuture<Void> layersFutureChain;
    // Self marker
    private RotatingMarker selfMarker;
    // Self shape
    private Polygon selfShape;
    // Self motion line
    private Polyline selfMotionLine;
    // Self heading line
    private Polyline selfHeadingLine;
    // Self motion point
    private Marker selfMotionPoint;
    // Ships marker overlays
    private ArrayList<Layer> shipLayers;
    // Box line
    private Polyline boxLine;
    // Routing line
    private Polyline routingLine;
    // Shared marker overlays
    private ArrayList<Layer> sharedLayers;
    // POI search spinner
    private Spinner searchSpinner;
    // Layer Manager
    private LayerManager layerManager;
    // Current base layer
    private int currentBaseLayer;
    // Preferences frontend
    private PreferencesFacade defPreferencesFacade;
    // Vista
    public MapView mapView;
    protected List<TileCache> tileCaches = new ArrayList<>();

    private TileDownloadLayer downloadLayer;

    private LabelLayer labelLayer;
    private DataViewModel dataViewModel;

    protected XmlRenderTheme getFullRenderTheme() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        String mode = "day";
        int nightMode = ((ITripActivity) getActivity()).getNightMode();
        // Night mode 2 always uses the colour set from preferences. Mode -1 uses it only when the
        // system is in night mode. Any other value keeps "day".
        if (nightMode == 2) {
            mode = defPreferencesFacade.getString("nightModeColors", this.getString(R.string.pref_night_colors_default));
        } else if (nightMode == -1) {
            if (isNightModeEnabled(requireContext())) {
                mode = defPreferencesFacade.getString("nightModeColors", this.getString(R.string.pref_night_colors_default));
            }
        }
        XmlRenderTheme theme = null;
        try {
            // Base layers 0 and 1 use the full theme. Layer 2 and above use the overlay theme,
            // drawn over downloaded tiles.
            if (currentBaseLayer < 2)
                theme = new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/" + getActivity().getResources().getString
                        (R.string.app_name_key) + "_" + mode + "_theme.xml");
            else
                theme = new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/" + getActivity().getResources().getString
                        (R.string.app_name_key) + "_" + mode + "_overlay_theme.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This returns null if the theme asset could not be loaded.
        return theme;
    }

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
            // Night mode 2 uses the white variant of the pointer.
            if (((ITripActivity) requireActivity()).getNightMode() != 2)
                selfMarkerDrawable = R.drawable.gps_pointer;
            else
                selfMarkerDrawable = R.drawable.gps_pointer_white;
            // The marker starts with no position and draws nowhere until a position is set.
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
            // Night mode 2 uses the white variant of the dot.
            if (((ITripActivity) this.getActivity()).getNightMode() != 2)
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

    private void onLongPress(final LatLong position) {
        this.queryMapLocation(position);
    }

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
                // POI lookups run only while the label layer is in the layer list; otherwise the
                // tap is ignored.
                if (this.layerManager.getLayers().indexOf(this.labelLayer) != -1) {
                    // Only the single zoom-13 tile that holds the tap point is read, so a nearer
                    // POI just across a tile edge is never considered.
                    int upperLeftTileX = (int) MercatorProjection.longitudeToTileX(latLong.longitude, (byte) 13);
                    int upperLeftTileY = (int) MercatorProjection.latitudeToTileY(latLong.latitude, (byte) 13);
                    Tile currentTile = new Tile(upperLeftTileX, upperLeftTileY, (byte) 13, 256);
                    File mapFolder = new File(getActivity().getFilesDir() + "/Nautic");
                    File itripFile = new File(mapFolder.getAbsolutePath() + "/nautical_itrip_pois.map");
                    MapFile mapfile = new MapFile(itripFile);
                    MapReadResult mapReadResult = mapfile.readPoiData(currentTile);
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
                            // density-independent pixels, not millimetres. A popup opens only when
                            // the tap is under 36 of them from the POI. For example, 90 px at
                            // density 3.0 is 30, so it is shown; 120 px at density 3.0 is 40, so
                            // nothing happens.
                            double dmm = dpixel / this.getResources().getDisplayMetrics().density;
                            if (dmm < 36) {
                                Iterator<Tag> tIter = minPoi.tags.iterator();
                                int k = 0;
                                int i = 0;
                                while (tIter.hasNext()) {
                                    Tag tag = tIter.next();
                                    // Name and seamark:type values become the title lines, and
                                    // addr:housenumber values become the description. The seamark
                                    // value picks the symbol, which is "bnc" when no seamark tag
                                    // is present.
                                    if (tag.key.equals("name") || (tag.key.equals("seamark:type"))) {
                                        if (k > 0)
                                            infoString.append("\n");
                                        infoString.append(tag.value);
                                        k++;
                                    }
                                    if (tag.key.equals("seamark"))
                                        symbolName = tag.value;
                                    if (tag.key.equals("addr:housenumber")) {
                                        if (i > 0)
                                            addString.append("\n");
                                        addString.append(tag.value);
                                        i++;
                                    }
                                }
                            }
                            // No title means no dialog, which is also the case when the POI is too
                            // far away.
                            if (infoString.length() > 0) {
                                // These copies are needed because the lambda only captures
                                // effectively final values.
                                String finalSymbol = symbolName;
                                Double poiLatitude = minPoi.position.latitude;
                                Double poiLongitude = minPoi.position.longitude;
                                // UI work is posted only while the fragment is still attached,
                                // since this code runs on a background thread.
                                this.runOnUiThreadIfFragmentAdded(() -> {
                                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    // Any open info dialog is removed in the same transaction, so
                                    // only one is ever shown.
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

    private void queryMapString(final String queryStr) {
        // Start search thread
        AppExecutors.getInstance().getNetworkIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                List<ITripPoi> itripPois = new ArrayList<ITripPoi>();
                // Without the label layer, nothing is posted and the spinner keeps its old
                // contents.
                if (this.layerManager.getLayers().indexOf(this.labelLayer) != -1) {
                    // Top/Left tile
                    int upperLeftTileX = (int) MercatorProjection.longitudeToTileX(-61d, (byte) 13);
                    int upperLeftTileY = (int) MercatorProjection.latitudeToTileY(-25d, (byte) 13);
                    // Down/rigth tile
                    int lowerRightTileX = (int) MercatorProjection.longitudeToTileX(-54d, (byte) 13);
                    int lowerRightileY = (int) MercatorProjection.latitudeToTileY(-37d, (byte) 13);
                    // Upper left tile
                    Tile upperLeftTile = new Tile(upperLeftTileX, upperLeftTileY, (byte) 13, 1024);
                    // Lower right tile
                    Tile lowerRightTile = new Tile(lowerRightTileX, lowerRightileY, (byte) 13, 1024);
                    // POI search
                    File mapFolder = new File(getActivity().getFilesDir() + "/Nautic");
                    File itripFile = new File(mapFolder.getAbsolutePath() + "/nautical_itrip_pois.map");
                    MapFile mapfile = new MapFile(itripFile);
                    MapReadResult mapReadResult = mapfile.readPoiData(upperLeftTile, lowerRightTile);
                    Iterator<PointOfInterest> pIter = mapReadResult.pois.iterator();
                    PointOfInterest poi = null;
                    ITripPoi iPoi = null;
                    int k = 1;
                    // The "Resultados" entry is always first, so a list of size one below means no
                    // name matched.
                    itripPois.add(new ITripPoi("", "Resultados", "", ""));
                    while (pIter.hasNext()) {
                        poi = pIter.next();
                        // This is a quick check on the tags' text form; the loop below still tests
                        // each tag's key exactly.
                        if (poi.tags.toString().contains("key=name")) {
                            for (Tag tag : poi.tags) {
                                // Matching ignores spaces and letter case. For example, the query
                                // "delo" matches the name "Isla de Lobos", because "isladelobos"
                                // contains "delo".
                                if (tag.key.equals("name") && tag.value.replace(" ", "").toLowerCase().contains(queryStr.replace(" ", "").toLowerCase())) {
                                    iPoi = new ITripPoi(tag.value, Double.toString(poi.position.latitude), Double.toString(poi.position.longitude));
                                    for (Tag dataTag : poi.tags) {
                                        if (dataTag.key.equals("seamark"))
                                            iPoi.setSeamark(dataTag.value.equals("") ? "" : dataTag.value);
                                    }
                                    itripPois.add(iPoi);
                                    k++;
                                }
                            }
                        }
                    }
                    // With no matches, the header is dropped and a single "Sin resultados..."
                    // entry is shown instead.
                    if (itripPois.size() == 1) {
                        itripPois.clear();
                        itripPois.add(new ITripPoi("Sin resultados...", "", ""));
                    }
                    this.runOnUiThreadIfFragmentAdded(() -> {
                        ArrayAdapter<ITripPoi> arrayAdapter = new ITripPoiAdapter(requireActivity(), this, android.R.layout.simple_spinner_item, itripPois);
                        searchSpinner.setAdapter(arrayAdapter);
                        // The click opens the spinner's dropdown so the results appear at once.
                        searchSpinner.performClick();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void snapToAisShip(Integer mmsi) {
        try {
            // Every vessel with a matching MMSI is visited, so with duplicates the last one
            // decides the centre. A null AIS list ends up in the catch block.
            for (AisVesselModel vessel : dataViewModel.getAisData().getValue()) {
                if (vessel.mmsi.equals(mmsi)) {
                    // In AIS, latitude 91 and longitude 181 mean the position is not available.
                    // Such a vessel is skipped rather than centred on an invalid point.
                    if (vessel.latitude != 91 && vessel.longitude != 181) {
                        // Location snapping is turned off before centring on the vessel.
                        disableSnapToLocation(true);
                        setMapCenter(new LatLong(vessel.latitude, vessel.longitude));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void snapToAisShip(AisVesselModel vessel) {
        try {

            if (vessel.latitude != 91 && vessel.longitude != 181) {
                disableSnapToLocation(true);
                setMapCenter(new LatLong(vessel.latitude, vessel.longitude));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dropShipMarkers() {
        // Every tracked ship layer is removed from the map first; the list is then replaced with
        // an empty one.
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
        // Every tracked shared layer is removed from the map first; the list is then replaced with
        // an empty one.
        Iterator<Layer> itemIterator = this.sharedLayers.iterator();
        while (itemIterator.hasNext()) {
            Layer item = itemIterator.next();
            this.layerManager.getLayers().remove(item);
        }
        this.sharedLayers.clear();
        this.sharedLayers = null;
        this.sharedLayers = new ArrayList<Layer>();
    }

    protected void createTileMapfileLayers() {
        // Label layers are built only after the renderer layers complete, on the disk executor.
        // Any failure in the chain is printed, and the future completes with null.
        this.layersFutureChain = createTileRendererLayersAsync().thenRunAsync(() -> createLabelLayersAsync(), AppExecutors.getInstance().getDiskIO())
                .exceptionally(e -> {
                    e.printStackTrace();
                    return null;
                });
    }

    private void createDownloadLayer() {
        // Base layer 0 adds no download layer. Layers 1 to 3 pick OpenStreetMap Mapnik, the custom
        // 256-pixel JPEG source, or ESRI imagery. All of them use the tile cache at index 1, which
        // must already exist.
        if (this.currentBaseLayer != 0) {
            if (this.currentBaseLayer == 1) {
                OpenStreetMapMapnik tileSource = OpenStreetMapMapnik.INSTANCE;
                // OpenStreetMapMapnik.INSTANCE is a shared singleton, so this user agent applies
                // wherever that instance is used.
                tileSource.setUserAgent("mapsforge-samples-android");
                this.downloadLayer = new TileDownloadLayer(tileCaches.get(1), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
            } else if (this.currentBaseLayer == 2) {
                OnlineTileSource tileSource = new OnlineTileSource(new String[]{
                        "tiles.example"
                }, 443);

                tileSource.setName("OpenStreetMap").setAlpha(true)
                        .setBaseUrl("/itrip/256/").setParallelRequestsLimit(8)
                        .setProtocol("https")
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

}
