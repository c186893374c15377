/*
 * Holds app-wide UI state as LiveData streams for several areas: map files, alert grid and info
 * rows, AIS vessel lists, routing, location, connectivity, download, upgrade and backup status,
 * tracking, progress and toasts. Every setter uses postValue, so setters may be called from
 * background threads. Observers see a posted value only after the main thread runs, and posts made
 * in quick succession can collapse into the last one. Several methods take the current list or
 * object with getValue, change it in place and post that same instance again. Per-vessel screen
 * positions are kept outside LiveData in a concurrent map keyed by MMSI.
 */
package ibc.mobile.itrip.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ibc.mobile.itrip.models.AisSeekBarModel;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.models.LocationModel;
import ibc.mobile.itrip.models.TrackedModel;
import ibc.mobile.itrip.pojo.ServerMapfile;
import ibc.mobile.itrip.pojo.ServerMapfiles;
import ibc.mobile.itrip.routing.RoutingPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DataViewModel extends ViewModel {

    /**
     * Sentinel stored in trackingId when no vessel is tracked; isTracking compares against it.
     */
    public static final Integer NOT_TRACKING = -1;
    public enum DownloadState { NOT_INIT, DOWNLOADING, COMPLETED_ONE, COMPLETED_ALL };
    private final MutableLiveData<List<HashMap<String,String>>> gridData = new MutableLiveData<>();
    private final MutableLiveData<List<HashMap<String,String>>> infoData = new MutableLiveData<>();
    private final MutableLiveData<ServerMapfiles> mapFilesData = new MutableLiveData<>();
    /**
     * The vessel lists start as empty lists rather than null, so getValue returns a list before
     * the first post.
     */
    private final MutableLiveData<List<AisVesselModel>> aisData = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<String> aisRawData = new MutableLiveData<>(null);
    private final MutableLiveData<List<AisVesselModel>> aisCheckedData = new MutableLiveData<>(new ArrayList<>());
    /**
     * Keyed by MMSI. It is a ConcurrentHashMap so that different threads can read and update
     * entries.
     */
    private final ConcurrentHashMap<Integer, VesselViewState> vesselViewsState = new ConcurrentHashMap<>();
    private final MutableLiveData<List<RoutingPoint>> routingData = new MutableLiveData<>();
    private final MutableLiveData<LocationModel> locationData = new MutableLiveData<>(null);
    private final MutableLiveData<Boolean> connState = new MutableLiveData<>(null);
    private final MutableLiveData<String> upgradeDownloaded = new MutableLiveData<>(null);
    private final MutableLiveData<DownloadState> downloadedState = new MutableLiveData<>(DownloadState.NOT_INIT);
    private final MutableLiveData<Boolean> backupState;
    private final MutableLiveData<AisSeekBarModel> aisSeekData;
    private final MutableLiveData<Integer> trackingId;
    private final MutableLiveData<TrackedModel> trackedUpdate;
    private final MutableLiveData<Integer> goalIndex;
    private MutableLiveData<Integer> initProgress = new MutableLiveData<>(0);
    private final MutableLiveData<String> toastData;

    public DataViewModel() {
        super();
        backupState = new MutableLiveData<>(false);
        aisSeekData = new MutableLiveData<>();
        // Starting at NOT_TRACKING keeps trackingId non-null, which isTracking depends on.
        trackingId = new MutableLiveData<>(NOT_TRACKING);
        trackedUpdate = new MutableLiveData<>();
        goalIndex = new MutableLiveData<>(0);
        toastData = new MutableLiveData<>(null);
    }

    // MAPFILES

    public LiveData<ServerMapfiles> getMapFilesData() {
        return mapFilesData;
    }

    public void setMapFilesData(ServerMapfiles mapFiles) {
        mapFilesData.postValue(mapFiles);
    }

    /**
     * Needs a ServerMapfiles value to already be stored; a value just passed to setMapFilesData is
     * only there after the main thread applies the post. The method marks every entry whose
     * basename equals mapName, duplicates included, then posts the same object again.
     */
    public void changeDownloadingMapfileState(String mapName, boolean state) {
        ServerMapfiles updatedMapfilesData = mapFilesData.getValue();
        for(ServerMapfile mapFile: updatedMapfilesData.getServerMapfiles()) {
            if(mapFile.getBasename().equals(mapName)) {
                mapFile.setDownloading(state);
            }
        }
        mapFilesData.postValue(updatedMapfilesData);
    }

    // ALERT GRID

    public LiveData<List<HashMap<String,String>>> getGridData() {
        return gridData;
    }

    public LiveData<List<HashMap<String,String>>> getInfoData() {
        return infoData;
    }

    public LiveData<LocationModel> getLocationData() {
        return locationData;
    }

    public LiveData<Integer> getTrackingId() {
        return trackingId;
    }

    /**
     * Uses equals on the stored value, so trackingId must never hold null.
     */
    public boolean isTracking() {
        return !trackingId.getValue().equals(NOT_TRACKING);
    }

    public LiveData<Boolean> getConnState() {
        return connState;
    }

    public LiveData<DownloadState> getDownloadState() {
        return downloadedState;
    }

    public LiveData<String> getUpgradeDownloaded() {
        return upgradeDownloaded;
    }

    public void setGridData(List<HashMap<String,String>> updatedData) {
        gridData.postValue(updatedData);
    }

    public void setInfoData(List<HashMap<String,String>> updatedData) {
        infoData.postValue(updatedData);
    }

    public void setLocationData(LocationModel loc) {
        locationData.postValue(loc);
    }

    public void setTrackingId(Integer trackId) {
        trackingId.postValue(trackId);
    }

    public void setConnState(Boolean state) {
        connState.postValue(state);
    }

    public void setDownloadedState(DownloadState state) {
        downloadedState.postValue(state);
    }

    public void setUpgradeDownloaded(String name) {
        upgradeDownloaded.postValue(name);
    }

    public LiveData<Boolean> getBackupState() {
        return backupState;
    }

    public void setBackupState(Boolean state) {
        backupState.postValue(state);
    }

    /**
     * Moves one element by shifting the elements between the two positions, which is the same as
     * removing it at fromPosition and inserting it at toPosition. For example, [A,B,C,D] from 1 to
     * 3 saves B, writes C to 1 and D to 2, then B to 3, giving [A,C,D,B]. A -1 on either side is
     * ignored. Both indexes must be inside the list, which is changed in place.
     */
    public void moveVesselInList(int fromPosition, int toPosition) {
        if (fromPosition != -1 && toPosition != -1) {
            List<AisVesselModel> list = aisCheckedData.getValue();
            if (fromPosition < toPosition) {
                AisVesselModel item = list.get(fromPosition);
                for (int i = fromPosition; i < toPosition; i++) {
                    list.set(i, list.get(i + 1));
                }
                list.set(toPosition, item);
            } else {
                AisVesselModel item = list.get(fromPosition);
                for (int i = fromPosition; i > toPosition; i--) {
                    list.set(i, list.get(i - 1));
                }
                list.set(toPosition, item);
            }
            aisCheckedData.postValue(list);
        }
    }

    /**
     * Uses the same shift-and-insert move as moveVesselInList, on the alert grid rows.
     */
    public void moveItemInGrid(int fromPosition, int toPosition) {
        if (fromPosition != -1 && toPosition != -1) {
            List<HashMap<String,String>> list = gridData.getValue();
            if (fromPosition < toPosition) {
                HashMap<String,String> item = list.get(fromPosition);
                for (int i = fromPosition; i < toPosition; i++) {
                    list.set(i, list.get(i + 1));
                }
                list.set(toPosition, item);
            } else {
                HashMap<String,String> item = list.get(fromPosition);
                for (int i = fromPosition; i > toPosition; i--) {
                    list.set(i, list.get(i - 1));
                }
                list.set(toPosition, item);
            }
            gridData.postValue(list);
        }
    }

    /**
     * Uses the same shift-and-insert move as moveVesselInList, on the info rows.
     */
    public void moveItemInInfo(int fromPosition, int toPosition) {
        if (fromPosition != -1 && toPosition != -1) {
            List<HashMap<String,String>> list = infoData.getValue();
            if (fromPosition < toPosition) {
                HashMap<String,String> item = list.get(fromPosition);
                for (int i = fromPosition; i < toPosition; i++) {
                    list.set(i, list.get(i + 1));
                }
                list.set(toPosition, item);
            } else {
                HashMap<String,String> item = list.get(fromPosition);
                for (int i = fromPosition; i > toPosition; i--) {
                    list.set(i, list.get(i - 1));
                }
                list.set(toPosition, item);
            }
            infoData.postValue(list);
        }
    }

    // AIS

    public LiveData<List<AisVesselModel>> getAisData() {
        return aisData;
    }

    public void setAisData(List<AisVesselModel> data) {
        aisData.postValue(data);
    }

    public LiveData<List<AisVesselModel>> getAisCheckedData() {
        return aisCheckedData;
    }

    public void setAisCheckedData(List<AisVesselModel> data) {
        aisCheckedData.postValue(data);
    }

    /**
     * Both ratios start at -1, which marks a vessel whose position has not yet been recorded.
     */
    public class VesselViewState {
        public float xRatio = -1;
        public float yRatio = -1;
    }

    public LiveData<String> getAisRawData() {
        return aisRawData;
    }

    public void setAisRawData(String updatedData) {
        aisRawData.postValue(updatedData);
    }

    /**
     * Returns the stored entry for the MMSI, or inserts a new one with -1 ratios. Later calls
     * return the same instance until clearVesselState removes it.
     */
    public VesselViewState getOrCreateState(int mmsi) {
        // Check if state exists, if not create a new one
        if (!vesselViewsState.containsKey(mmsi)) {
            vesselViewsState.put(mmsi, new VesselViewState());
        }
        return vesselViewsState.get(mmsi);
    }

    /**
     * Creates the entry on first use, then overwrites both ratios on the shared object, so any
     * code holding that instance sees the new values.
     */
    public void updateVesselPosition(int mmsi, float xRatio, float yRatio) {
        VesselViewState state = getOrCreateState(mmsi);
        // It is atomic because values are stored as floats (not Point/Object/List)
        state.xRatio = xRatio;
        state.yRatio = yRatio;
    }

    public void clearVesselState(int mmsi) {
        // After removal, the next getOrCreateState call for this MMSI starts again from -1 ratios.
        vesselViewsState.remove(mmsi);
    }

    // ROUTING

    public LiveData<List<RoutingPoint>> getRoutingData() {
        return routingData;
    }

    public void setRoutingData(List<RoutingPoint> data) {
        routingData.postValue(data);
    }

    public LiveData<AisSeekBarModel> getAisSeekData() {
        return aisSeekData;
    }

    public void setAisSeekData(AisSeekBarModel aisSeekBarModel) {
        aisSeekData.postValue(aisSeekBarModel);
    }

    public LiveData<TrackedModel> getTrackedUpdate() {
        return trackedUpdate;
    }

    public void setTrackedUpdate(TrackedModel trackedModel) {
        trackedUpdate.postValue(trackedModel);
    }

    public LiveData<Integer> getGoalIndex() {
        return goalIndex;
    }

    public void setGoalIndex(Integer index) {
        goalIndex.postValue(index);
    }

    public LiveData<Integer> getInitProgress() {
        return initProgress;
    }

    public void setInitProgress(Integer progress) {
        initProgress.postValue(progress);
    }

    public LiveData<String> getToastData() {
        return toastData;
    }

    public void setToastData(String message) {
        toastData.postValue(message);
    }

}
