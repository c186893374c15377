package ibc.mobile.itrip.fragments;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.itrip.AppExecutors;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ITripPoiAdapter;
import ibc.mobile.itrip.adapters.InfoRecyclerAdapter;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.mapsforge.ITripMapDataStoreLabelStore;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.overlay.IdentifiedPolyline;
import ibc.mobile.itrip.overlay.RotatingMarker;
import ibc.mobile.itrip.overlay.SafeMarker;
import ibc.mobile.itrip.pojo.TrackModel;
import ibc.mobile.itrip.pojo.TrackPoint;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.LatLngValidator;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.ITripViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;

public class MapFragment extends Fragment implements  ITripPoiAdapter.OnITripPoiListener {

    public MapView mapView;
    private MultiMapDataStore multiMapDataStore;
    private TileRendererLayer tileRendererLayer;
    private LabelLayer labelLayer, sondLayer;
    private LayerManager layerManager;
    private int currentBaseLayer;
    private RotatingMarker selfMarker;
    private Polyline routingLine;
    private List<Layer> proyShapes, ringLayers, circleLayers;
    private SafeMarker focusMarker;
    private RecyclerView infoGrid;
    private InfoRecyclerAdapter infoAdapter;
    private ITripMapDataStoreLabelStore labelStore, sondStore;

    protected List<TileCache> tileCaches = new ArrayList<>();

    private boolean mBound = false;

    private ITripViewModel iTripViewModel;
    private DataViewModel dataViewModel;

    private List<IdentifiedPolyline> trackedLines;

    private CompletableFuture<Void> createTileRendererLayersAsync() {
        return CompletableFuture.runAsync(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return; // Exit if the thread has been interrupted
            }
            if (!isAdded()) {
                return; // Exit if the fragment is not added
            }
            // RETURN_ALL merges the data of every added map file rather than picking one of them.
            multiMapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);

            try {

                File nauticDir = new File(getActivity().getFilesDir() + "/Nautic");

                File[] ficheros = nauticDir.listFiles();
                if (ficheros != null) {
                    for (File file : ficheros) {
                        if (file.getName().endsWith(".map")) {
                            // world.map is used only with base layer 0, and it alone supplies the
                            // start zoom level and start position of the combined store.
                            if (file.getName().equals("world.map") && currentBaseLayer == 0) {
                                multiMapDataStore.addMapDataStore(new MapFile(file), true, true);
                            }else{
                                // Overlay, label and POI files are kept out of the base data
                                // store; the sounding label and POI files are loaded separately as
                                // label layers.
                                if (!(file.getName().contains("overlay") || file.getName().contains("label") || file.getName().contains("pois") || file.getName().equals("world.map"))) {
                                    multiMapDataStore.addMapDataStore(new MapFile(file), false, false);
                                }
                            }
                        }
                    }
                }

                // Index 0 of tileCaches must already exist, so createTileCaches has to run before
                // this method. Returning true from onLongPress consumes the gesture after it has
                // been forwarded.
                this.tileRendererLayer = new TileRendererLayer(this.tileCaches.get(0), this.multiMapDataStore, this.mapView.getModel().mapViewPosition, true, true, false, AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                        MapFragment.this.onLongPress(tapLatLong);
                        return true;
                    }
                };

                this.tileRendererLayer.setXmlRenderTheme(getFullRenderTheme());

                // The latch holds this disk thread until the UI thread has added the renderer
                // layer, so anything chained on the returned future runs with the layer already in
                // the list.
                CountDownLatch latch = new CountDownLatch(1);
                runOnUiThreadIfFragmentAdded(() -> {
                    this.layerManager.getLayers().add(this.tileRendererLayer);
                    latch.countDown();
                });
                latch.await();
            } catch (Exception e) {
                // Rethrown unchecked so the returned future completes exceptionally.
                e.printStackTrace();
                // Convert Exception to RuntimeException and throw
                throw new RuntimeException(e);
            }
        }, AppExecutors.getInstance().getDiskIO());
    }

    /**
     * Despite the name, this runs on the calling thread. It reads the render theme, text scale and
     * display model from tileRendererLayer, so it must run after the renderer layer has been
     * created. Each label file is optional: when it is absent or fails to load, its layer stays
     * null and the other file is still tried.
     */
    protected void createLabelLayersAsync() {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        File mapFolder = new File(getActivity().getFilesDir() + "/Nautic");
        // Create the label layer from label_itrip_sond.map if that file exists
        this.sondLayer = null;
        try {
            File labelFile = new File(mapFolder.getAbsolutePath() + "/label_itrip_sond.map");
            if (labelFile.exists()) {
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

        // Requested after both label layers so the overlay layers are added above them.
        runOnUiThreadIfFragmentAdded(() -> addOverlayLayers());
    }

    /**
     * Slot 0 is a 64-tile memory cache used by the renderer. For any base layer other than 0, slot
     * 1 adds a two-level cache: 128 tiles in memory backed by up to 5000 tiles on disk under
     * TILE_CACHE_FOLDER.
     */
    protected void createTileCaches() {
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

            // Purges the persistent cache once per request, then resets the flag so the same value
            // does not trigger another purge.
            final Observer<Boolean> purgeCacheDataObserver = purgeCache -> {
                if (purgeCache) {
                    tileCaches.get(1).purge();
                    iTripViewModel.setPurgeCacheLiveData(false);
                }
            };
            // Bound to the view lifecycle, so this must be called once the fragment's view exists.
            iTripViewModel.getPurgeCacheLiveData().observe(getViewLifecycleOwner(), purgeCacheDataObserver);
        }
    }

    /**
     * The id is the host activity's simple class name.
     */
    protected String getPersistableId() {
        return getActivity().getClass().getSimpleName();
    }


    /**
     * The field is cleared only when the marker was actually in the layer list.
     */
    public void hideFocusMarker() {
        if (this.focusMarker != null && this.layerManager.getLayers().indexOf(this.focusMarker) != -1) {
            this.layerManager.getLayers().remove(this.focusMarker);
            this.focusMarker = null;
        }
    }

    public void showFocusMarker() {
        this.hideFocusMarker();
        this.focusMarker = new SafeMarker(null, AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.focuspoint)), 0, 0);
        // Added at the end of the list so the focus marker is drawn above every other layer.
        this.layerManager.getLayers().add(this.layerManager.getLayers().size(), this.focusMarker);
    }

    /**
     * No-op when the line is missing, not in the layer list, or already hidden.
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
     * Removes every ring from the map before replacing the list; ringLayers must not be null.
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
     * Draws five rings of 100, 200, 300, 400 and 500 metres around the point, replacing any
     * previous set. Each ring is inserted at the self marker's current index, which pushes the
     * marker up, so every ring is drawn beneath it. The self marker must therefore already be in
     * the layer list.
     */
    public void drawCircleLayers(LatLong latLong) {
        dropCircleLayers();

        Paint circleOverlayStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        circleOverlayStroke.setColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
        float scale = getResources().getDisplayMetrics().density;
        // One dp of stroke, so a density of 2.0 gives 2 px.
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
     * The pivot is the view centre, for example 540 by 960 on a 1080 by 1920 view. The angle is
     * negated so the map turns against the given heading.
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
     * Picks the info grid column count from the screen width in dp and the stored info size. For
     * example, 1080 px at density 3.0 is 360 dp, which with size 32 gives 3 columns. Sizes other
     * than 24, 32 and 48 keep the default of 10 columns.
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
        String infoSet = sharedPref.getString("informacion_set", "[\"position\", \"speed\", \"course\"]");
        Integer itemWidth;
        Integer numColumns = 10;

        if (infoSize.equals(24)) {
            itemWidth = 12;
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
            itemWidth = 10;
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
            itemWidth = 8;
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
        // Text is 90% of the info size, truncated: 32 gives 28, 24 gives 21 and 48 gives 43.
        infoAdapter.setTextSize((int)(infoSize *0.9));
    }

    /**
     * Centres on the first of the track's three lowest-id points that passes validation. If none
     * of them does, the map stays where it is. The query runs on the disk executor, and only the
     * centring goes to the UI thread.
     */
    public void snapToTrack(Integer trackId) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            Cursor c = null;
            try {
                // The row limit rides in the sort order string, so at most three points are read.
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
     * Finds the route's lowest point id with an aggregate query, then loads that single point
     * through its id URI. The map is centred on it only if the coordinates validate.
     */
    public void snapToRoute(Integer routeId) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            Cursor c = getActivity().getContentResolver().query(IbcProvider.ROUTEPOINT_URI, new String[]{"MIN(_id) AS minId"}, "route_id = ?", new String[]{routeId.toString()}, null);
            if (c != null) {
                c.moveToFirst();
                Integer minId = c.getInt(c.getColumnIndexOrThrow("minId"));
                Cursor pointCursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTEPOINT_URI + "/" + minId), new String[]{"latitude", "longitude"}, null, null, null);
                if (pointCursor != null) {
                    pointCursor.moveToFirst();
                    double lat = pointCursor.getDouble(pointCursor.getColumnIndexOrThrow("latitude"));
                    double lon = pointCursor.getDouble(pointCursor.getColumnIndexOrThrow("longitude"));
                    if (LatLngValidator.validate(lat, lon)) {
                        runOnUiThreadIfFragmentAdded(() -> {
                            this.mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
                        });
                    }
                    pointCursor.close();
                }
                c.close();
            }
        });
    }

    /**
     * An arrow marker goes on every point whose ordinal is a multiple of 30. It is placed at the
     * previous point and rotated to the bearing from there to the current point, so the first
     * point never gets one.
     */
    private void showTrack(final TrackModel track) {
        List<Polyline> polylineArray = new ArrayList<>();
        List<RotatingMarker> markerTrackArray = new ArrayList<>();
        Paint recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
        // The track colour must be a string Color.parseColor accepts, otherwise it throws
        // IllegalArgumentException.
        recordOutlineFill.setColor(Color.parseColor(track.getColor()));
        recordOutlineFill.setStrokeWidth(10);
        recordOutlineFill.setStyle(Style.STROKE);
        Polyline trackLine = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);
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
        // The line is added before the arrows so the arrows are drawn over it.
        runOnUiThreadIfFragmentAdded(() -> {
            for (Polyline shape : polylineArray)
                this.layerManager.getLayers().add(shape);
            for (RotatingMarker rmarker : markerTrackArray)
                this.layerManager.getLayers().add(rmarker);
        });
    }

    /**
     * Alpha C0 gives a line about 75% opaque. The tracked list is locked only for the add; the
     * layer list is changed outside the lock. Calling twice with the same MMSI adds two lines.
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
     * Removes every line carrying that id, so duplicates from repeated adds all go.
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
     * Does nothing until mBound is set. Existing tracked lines are not checked, so each call adds
     * one more line per tracked vessel.
     */
    public void addTrackedLayers() {
        if (this.mBound) {
            List<AisVesselModel> aisArray = (List<AisVesselModel>) (List) dataViewModel.getAisData().getValue();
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
}
