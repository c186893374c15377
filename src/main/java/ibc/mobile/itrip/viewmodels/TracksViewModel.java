/*
 * Supplies track data to the UI from three sources: Room-backed LiveData through TracksRepository,
 * a direct SQLite read in loadTracks, and the REST service. loadTracks builds TrackModel lists for
 * the tracks flagged showing = 1, keeping only points with valid coordinates. searchCloudTracks
 * fetches cloud tracks asynchronously, then on the disk executor marks each one installed when its
 * backup id is already in the local track table before publishing. deleteCloudTrack repeats the
 * search with the same pattern and scope once the server confirms removal. The email read once
 * from the validation preferences identifies the user in searches.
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
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.database.TracksRepository;
import ibc.mobile.itrip.models.ExportedTrack;
import ibc.mobile.itrip.pojo.CloudTrack;
import ibc.mobile.itrip.pojo.TrackModel;
import ibc.mobile.itrip.room.entities.Track;
import ibc.mobile.itrip.room.entities.TrackPoint;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.ColorUtils;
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

public class TracksViewModel extends ViewModel {
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String EMAIL = "email";
    private PreferencesFacade validationPrefs;
    private final TracksRepository repository;
    private MutableLiveData<Boolean> installedState = new MutableLiveData<>(false);
    private MutableLiveData<ExportedTrack> backupData= new MutableLiveData<>(null);
    private MutableLiveData<ExportedTrack> shareData = new MutableLiveData<>(null);
    private final MutableLiveData<List<TrackModel>> showTracks = new MutableLiveData<>();
    private final MutableLiveData<List<CloudTrack>> cloudTracksData = new MutableLiveData<>();

    private String selfEmail;
    private Context context;

    public TracksViewModel(Context context) {
        repository = new TracksRepository(context);
        this.context = context;
        validationPrefs = new AndroidPreferences( context.getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE) );
        // Read only once, at construction, so later changes to the stored email are not seen. When
        // no email is stored, the placeholder default is used.
        selfEmail = validationPrefs.getString(EMAIL, "noowner@app.example");

    }

    public LiveData<List<Track>> getAllTracks() {
        return repository.getAllTracks();
    }

    public LiveData<List<TrackPoint>> getPointsForTrack(int trackId) {
        return repository.getPointsForTrack(trackId);
    }

    public void insertTrack(Track track) {
        repository.insertTrack(track);
    }

    public void insertTrackPoints(List<TrackPoint> points) {
        repository.insertTrackPoints(points);
    }

    public LiveData<List<CloudTrack>> getCloudTracksData() {
        return cloudTracksData;
    }

    /**
     * Posts an empty list first, so observers clear the old results while the request runs. On a
     * network failure or a null body, the list stays empty.
     */
    public void searchCloudTracks( String pattern, int scope) {
        cloudTracksData.postValue(new ArrayList<>());
        MapRestApi api = MapRetrofitInstance.getApiService();
        Call<List<CloudTrack>> call =  api.searchCloudTracks(selfEmail, pattern, scope);
        call.enqueue(new Callback<List<CloudTrack>>() {
            @Override
            public void onResponse(Call<List<CloudTrack>> call, Response<List<CloudTrack>> response) {
                List<CloudTrack> cloudTracks = response.body();
                if( cloudTracks != null) {
                    // Retrofit delivers onResponse on the main thread on Android, so the database
                    // read is moved to the disk executor.
                    AppExecutors.getInstance().getDiskIO().submit(() -> {
                        if (Thread.currentThread().isInterrupted()) return;
                        try {
                            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
                            Set<Integer> localBackupIdSet = new HashSet<>();
                            // 1. Obtener IDs de backup locales
                            Cursor cursor = db.rawQuery("SELECT backup_id FROM track WHERE backup_id IS NOT NULL", null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int idColumn = cursor.getColumnIndexOrThrow("backup_id");
                                do {
                                    localBackupIdSet.add(cursor.getInt(idColumn));
                                } while (cursor.moveToNext());
                            }
                            if (cursor != null) cursor.close();
                            // 2. Marcar como instalados los que coinciden
                            for (CloudTrack cTrack : cloudTracks) {
                                boolean isInstalled = localBackupIdSet.contains(cTrack.getBackupId());
                                cTrack.setInstalled(isInstalled);
                            }
                            // 3. Publicar al LiveData
                            cloudTracksData.postValue(cloudTracks);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<List<CloudTrack>> call, Throwable t) {
                System.out.println("REMOTE FAILURE");
            }
        });

    }

    public void deleteCloudTrack( Integer id, String pattern, int scope) {
        MapRestApi api = MapRetrofitInstance.getApiService();
        Call<Boolean> call = api.deleteTrack( id );
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                Boolean removed = response.body();
                // Only an explicit true body triggers a refresh. A false or null body, or a failed
                // call, leaves the current list unchanged.
                if( Boolean.TRUE.equals(removed)) {
                    // update remote list
                    searchCloudTracks(pattern, scope);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                System.out.println("REMOTE FAILURE");
            }
        });
    }

    public LiveData<Boolean> getInstalledState() {
        return installedState;
    }

    public void setInstalledState( Boolean state) {
        installedState.postValue(state);
    }

    public LiveData<ExportedTrack> getBackupData() {
        return backupData;
    }

    public void setBackupData( ExportedTrack data) {
        backupData.postValue(data);
    }

    public LiveData<ExportedTrack> getShareData() {
        return shareData;
    }

    public void setShareData( ExportedTrack data) {
        shareData.postValue(data);
    }

    public String getSelfEmail() {
        return selfEmail;
    }

    // for listing track
    public LiveData<List<TrackModel>> getShowTracks() {
        return showTracks;
    }

    public void setShowTracks(List<TrackModel> trackList) {
        showTracks.postValue(trackList);
    }

    /**
     * Builds the in-memory track list for display. A track with a null color gets the colorTrack
     * resource converted to hex. If no track has any valid point, nothing is posted.
     */
    public void loadTracks() {
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) return;

            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor rCursor = db.rawQuery(
                    "SELECT _id, name, stamp_ini, color FROM track WHERE showing = ?",
                    new String[]{"1"});
            if( rCursor != null && rCursor.moveToFirst()) {
                Cursor pCursor;
                List<TrackModel> tracks = new ArrayList<>();
                do {
                    Integer fId = rCursor.getInt(rCursor.getColumnIndexOrThrow("_id"));
                    String fName = rCursor.getString(rCursor.getColumnIndexOrThrow("name"));
                    String fColor = rCursor.getString(rCursor.getColumnIndexOrThrow("color"));
                    fColor = (fColor == null)? ColorUtils.colorToHex(context.getColor(R.color.colorTrack)): fColor;
                    pCursor = db.rawQuery(
                            "SELECT _id, latitude, longitude, stamp, track_id FROM trackpoint WHERE track_id = ? ORDER BY _id", new String[]{
                                    Integer.toString(fId)
                            });
                    if (pCursor != null && pCursor.moveToFirst()) {
                        TrackModel track = new TrackModel(fId, fName, fColor);
                        int pCount = 0;
                        do {
                            String pStamp = pCursor.getString(pCursor.getColumnIndexOrThrow("stamp"));
                            double latitude = pCursor.getDouble(pCursor.getColumnIndexOrThrow("latitude"));
                            double longitude = pCursor.getDouble(pCursor.getColumnIndexOrThrow("longitude"));
                            // Points that fail LatLngValidator are skipped, and the kept points
                            // are numbered consecutively from 0. With five rows where the third is
                            // invalid, the kept points get 0, 1, 2 and 3.
                            if( LatLngValidator.validate(latitude, longitude) ) {
                                track.addPoint(new ibc.mobile.itrip.pojo.TrackPoint(pCount, latitude, longitude, pStamp));
                                pCount++;
                            }
                        } while (pCursor.moveToNext());
                        pCursor.close();
                        // A track whose points were all rejected is left out of the list.
                        if(track.size() > 0) {
                            tracks.add(track);
                        }
                    }
                } while (rCursor.moveToNext());
                rCursor.close();
                if( !tracks.isEmpty()) {
                    setShowTracks( tracks );
                }
            }
        });
    }

}
