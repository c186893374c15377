/*
 * Serves point-of-interest data to the UI. Cloud POIs are searched and deleted through a Retrofit
 * API, and local waypoints are read from SQLite on the disk I/O executor. Before cloud search
 * results are posted, each is marked installed if its backup id also appears in the local waypoint
 * table. The other LiveData fields are post-only channels for backup, sharing, display and routing
 * requests. The user's email is read once from the validation preferences at construction and is
 * sent with every search.
 */
package ibc.mobile.itrip.viewmodels;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ibc.mobile.itrip.AppExecutors;
import ibc.mobile.itrip.Interfaces.MapRestApi;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.models.ExportedPoi;
import ibc.mobile.itrip.models.ExportedPois;
import ibc.mobile.itrip.pojo.CloudPoi;
import ibc.mobile.itrip.pojo.PoiModel;
import ibc.mobile.itrip.pojo.TrackModel;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.LatLngValidator;
import ibc.mobile.itrip.utils.MapRetrofitInstance;
import ibc.mobile.itrip.utils.PreferencesFacade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PoisViewModel extends ViewModel {
    /**
     * Used to open the shared preferences and to reach the database helper from background tasks.
     */
    private Context context;
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String EMAIL = "email";
    private PreferencesFacade validationPrefs;
    private String selfEmail;
    private MutableLiveData<Boolean> installedState = new MutableLiveData<>(false);
    private MutableLiveData<Boolean> backupState = new MutableLiveData<>(false);
    private MutableLiveData<ExportedPoi> backupData = new MutableLiveData<>(null);
    private MutableLiveData<ExportedPois> shareData = new MutableLiveData<>(null);
    private MutableLiveData<Integer> showData = new MutableLiveData<>(null);
    private final MutableLiveData<List<CloudPoi>> cloudPoisData = new MutableLiveData<>();
    private final MutableLiveData<PoiModel> showPoi = new MutableLiveData<>();
    private final MutableLiveData<List<PoiModel>> showPois = new MutableLiveData<>();
    private final MutableLiveData<Integer> routingPoi = new MutableLiveData<>(null);
    private final MutableLiveData<List<TrackModel>> showTracks = new MutableLiveData<>();

    public PoisViewModel(Context context) {
        super();
        this.context = context;
        validationPrefs = new AndroidPreferences(this.context.getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
        // The fallback address is used when no email has been stored.
        selfEmail = validationPrefs.getString(EMAIL, "noowner@mail.example");
    }

    // CLOUD POIS

    public LiveData<List<CloudPoi>> getCloudPoisData() {
        return cloudPoisData;
    }

    public void searchCloudPois(String pattern, int scope) {
        // Clears the list first, so observers show nothing while the request is running. If the
        // request fails or returns no body, the list stays empty.
        cloudPoisData.postValue(new ArrayList<>());
        MapRestApi restApi = MapRetrofitInstance.getApiService();
        Call<List<CloudPoi>> apiCall = restApi.searchCloudPois(selfEmail, pattern, scope);

        apiCall.enqueue(new Callback<List<CloudPoi>>() {
            @Override
            public void onResponse(Call<List<CloudPoi>> call, Response<List<CloudPoi>> response) {
                List<CloudPoi> cloudPois = response.body();
                // Retrofit gives a null body for unsuccessful responses, so those are dropped
                // here. Otherwise the database work moves off the callback thread onto the disk
                // executor.
                if(cloudPois != null) {
                    AppExecutors.getInstance().getDiskIO().submit(() -> {
                        // Skips the work if the executor thread was interrupted before the task
                        // started.
                        if(Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        try {
                            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
                            Set<Integer> localBackupIdSet = new HashSet<>();
                            // Collects every local backup id into a set, so each cloud POI is
                            // checked with one lookup rather than a query.
                            Cursor localCursor = db.rawQuery("SELECT backup_id FROM waypoint WHERE backup_id IS NOT NULL", null);
                            if(localCursor != null) {
                                int idColumnIndex = localCursor.getColumnIndexOrThrow("backup_id");
                                while (localCursor.moveToNext()) {
                                    localBackupIdSet.add(localCursor.getInt(idColumnIndex));
                                }
                                localCursor.close();
                            }
                            for (CloudPoi cloudPoi : cloudPois) {
                                boolean isInstalled = localBackupIdSet.contains(cloudPoi.getBackupId());
                                cloudPoi.setInstalled(isInstalled);
                            }
                            // Posts from the background thread, and only after every item has its
                            // installed flag set.
                            cloudPoisData.postValue(cloudPois);
                        } catch (Exception e) {
                            // Any database error is printed, and observers keep the empty list
                            // posted at the start.
                            e.printStackTrace();
                        }
                    });
                }
            }
            @Override
            public void onFailure(Call<List<CloudPoi>> call, Throwable t) {
                // Network failures are only logged. The list stays as the empty one posted before
                // the call.
                System.out.println("REMOTE FAILURE");
            }
        });

    }

    public void deleteCloudPoi(Integer poiId, String pattern, int scope) {
        MapRestApi restApi = MapRetrofitInstance.getApiService();
        Call<Boolean> apiCall = restApi.deletePoi(poiId);

        apiCall.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                Boolean success = response.body();
                // Only an explicit true body triggers a new search, with the same pattern and
                // scope, to refresh the list. A false or null body changes nothing.
                if(Boolean.TRUE.equals(success)) {
                    searchCloudPois(pattern, scope);
                }
            }
            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                System.out.println("REMOTE FAILURE");
            }
        });
    }

    // POIS

    public LiveData<Boolean> getInstalledState() {
        return installedState;
    }

    public void setBackupState(Boolean backup) {
        backupState.postValue(backup);
    }

    public LiveData<Boolean> getBackupState() {
        return backupState;
    }

    public void setInstalledState(Boolean installed) {
        installedState.postValue(installed);
    }

    public LiveData<ExportedPoi> getBackupData() {
        return backupData;
    }

    public void setBackupData(ExportedPoi poi) {
        backupData.postValue(poi);
    }

    public LiveData<ExportedPois> getShareData() {
        return shareData;
    }

    public void setShareData(ExportedPois pois) {
        shareData.postValue(pois);
    }

    public LiveData<Integer> getShowData() {
        return showData;
    }

    public void setShowData(Integer trackId) {
        showData.postValue(trackId);
    }

    public LiveData<Integer> getRoutingPoi() {
        return routingPoi;
    }

    public void setRoutingPoi(Integer poiId) {
        routingPoi.postValue(poiId);
    }

    public String getSelfEmail() { return selfEmail; }

    public LiveData<PoiModel> getShowPoi() {
        return showPoi;
    }

    public void setShowPoi(PoiModel poi) {
        showPoi.postValue(poi);
    }

    public LiveData<List<PoiModel>> getShowPois() {
        return showPois;
    }

    public void setShowPois(List<PoiModel> pois) {
        showPois.postValue(pois);
    }

    /**
     * Loads every waypoint flagged showing = 1 and drops rows whose coordinates fail validation.
     * The list is posted only if at least one row survives, so an empty result leaves the previous
     * showPois value in place.
     */
    public void loadPois() {
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            if(Thread.currentThread().isInterrupted()) {
                return;
            }
            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT _id, name, icon, latitude, longitude FROM waypoint WHERE showing = ?", new String[] {"1"});
            // moveToFirst returns false for an empty result, which skips building the list.
            if (cursor != null && cursor.moveToFirst()) {
                List<PoiModel> pois = new ArrayList<>();
                do {
                    Integer id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
                    double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                    if(LatLngValidator.validate(latitude,longitude)) {
                        pois.add(new PoiModel(id, name, latitude, longitude, icon));
                    }
                } while (cursor.moveToNext());
                if(!pois.isEmpty()) {
                    setShowPois(pois);
                }
            }
            // Closes the cursor whether or not rows were found.
            if (cursor != null) cursor.close();
        });
    }

    /**
     * Reads a single waypoint by id and posts it only when the row exists and its coordinates pass
     * validation. Otherwise nothing is posted, and observers keep the previous value.
     */
    public void loadPoi(Integer id) {
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            if(Thread.currentThread().isInterrupted()) {
                return;
            }
            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
            // Calls toString on the id, so the id must not be null.
            Cursor cursor = db.rawQuery("SELECT _id, name, icon, latitude, longitude FROM waypoint WHERE _id = ?", new String[] {id.toString()});
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                if(LatLngValidator.validate(latitude,longitude)) {
                    setShowPoi(new PoiModel(id, name, latitude, longitude, icon));
                }
                cursor.close();
            }
        });
    }

}
