/*
 * Uploads the signed-in user's points of interest that are flagged for retry to a map server, then
 * records the server ids it gets back. doWork reads waypoint rows with retry = 1 and keeps those
 * whose owner matches the self email from PoisViewModel. It turns them into CloudPoi objects and
 * sends them as one gzip-compressed JSON array through MapRestApi.sendPois. For each id pair in a
 * successful reply it writes the remote id into backup_id and clears retry. It then sets the
 * backup state and posts toasts through the shared view models.
 */
package ibc.mobile.itrip.workers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.Interfaces.MapRestApi;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.pojo.CloudPoi;
import ibc.mobile.itrip.pojo.SyncMultiplePacket;
import ibc.mobile.itrip.pojo.SyncPoi;
import ibc.mobile.itrip.utils.ServerUrl;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.PoisViewModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PoisSendWorker extends Worker {

    /**
     * Both view models come from a provider owned by the application, so flags and toasts set here
     * land in the application's instances, not in a per-worker copy.
     */
    private PoisViewModel poisViewModel;
    private DataViewModel dataViewModel;
    private SQLiteDatabase db;

    public PoisSendWorker(@NonNull Context context,
                                 @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
        ITripApplication myApplication = (ITripApplication) getApplicationContext();
        poisViewModel = new ViewModelProvider(myApplication, myApplication.getViewModelFactory()).get(PoisViewModel.class);
        dataViewModel = new ViewModelProvider(myApplication, myApplication.getViewModelFactory()).get(DataViewModel.class);
        db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
    }

    @Override
    public Result doWork() {
        // Toasts are shown unless the caller passes show_toast = false; a missing key counts as
        // true.
        boolean showToast = getInputData().getBoolean("show_toast", true);
        Cursor allPoisCursor = null;
        try {
            String query = "SELECT _id, scope, backup_id, stamp, latitude, longitude, name, notes, icon, owner"
                    + " FROM waypoint WHERE retry = ?;";

            // Only rows still marked retry = 1 are picked up; a row leaves this set once the
            // server confirms it below.
            allPoisCursor = db.rawQuery(query, new String[]{"1"});
            if(allPoisCursor != null && allPoisCursor.moveToFirst()) {
                if(showToast)
                    dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_sending));
                List<CloudPoi> backupPois = new ArrayList<>();
                do {
                    String owner = allPoisCursor.getString(allPoisCursor.getColumnIndexOrThrow("owner"));
                    // Rows owned by another account are skipped, so if every pending row belongs
                    // to someone else an empty JSON array is still sent.
                    if(poisViewModel.getSelfEmail().equals(owner)) {
                        CloudPoi cloudPoi = new CloudPoi();
                        cloudPoi.setLocalId(allPoisCursor.getInt(allPoisCursor.getColumnIndexOrThrow("_id")));
                        cloudPoi.setBackupId(allPoisCursor.getInt(allPoisCursor.getColumnIndexOrThrow("backup_id")));
                        double latitude = allPoisCursor.getDouble(allPoisCursor.getColumnIndexOrThrow("latitude"));
                        // Coordinates travel as text built by String.valueOf, e.g. 40.4168 becomes
                        // "40.4168".
                        cloudPoi.setLatitude(String.valueOf(latitude));
                        double longitude = allPoisCursor.getDouble(allPoisCursor.getColumnIndexOrThrow("longitude"));
                        cloudPoi.setLongitude(String.valueOf(longitude));
                        cloudPoi.setName(allPoisCursor.getString(allPoisCursor.getColumnIndexOrThrow("name")));
                        cloudPoi.setNotes(allPoisCursor.getString(allPoisCursor.getColumnIndexOrThrow("notes")));
                        cloudPoi.setEmail(owner);
                        cloudPoi.setScope(allPoisCursor.getInt(allPoisCursor.getColumnIndexOrThrow("scope")));
                        cloudPoi.setStamp(allPoisCursor.getString(allPoisCursor.getColumnIndexOrThrow("stamp")));
                        cloudPoi.setIcon(allPoisCursor.getString(allPoisCursor.getColumnIndexOrThrow("icon")));
                        backupPois.add(cloudPoi);
                    }
                } while (allPoisCursor.moveToNext());

                // Crear instancia de Retrofit
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(ServerUrl.of("https://gis.maps.example"))
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                // Crear una instancia de la interfaz de la API
                MapRestApi api = retrofit.create(MapRestApi.class);

                // Convertir el cuerpo de la solicitud a GZIP
                RequestBody poiList = createGzipRequestBody(backupPois);

                // Llamar a metodo para enviar POIs a traves del API e imprimir la respuesta
                Call<SyncMultiplePacket> call = api.sendPois(poiList);
                // execute() blocks this worker thread until the reply arrives; a network error
                // throws and ends in Result.failure().
                Response<SyncMultiplePacket> response = call.execute();
                if (response.isSuccessful()) {
                    if(response.body() != null) {
                        SyncMultiplePacket syncResponses = response.body();
                        // Boolean.TRUE.equals treats a null success flag as false, so such a reply
                        // changes no rows and they are picked up again on the next run.
                        if(Boolean.TRUE.equals(syncResponses.getSuccess())) {
                            for(SyncPoi syncPoi : syncResponses.getSyncPois()) {
                                // Storing the remote id in backup_id and resetting retry to 0
                                // takes the row out of the next run's query; the local id from the
                                // reply selects the row.
                                db.execSQL("UPDATE waypoint SET backup_id = ?, retry = ? WHERE _id = ?;",
                                        new String[]{syncPoi.getSyncId().toString(), "0", syncPoi.getLocalId().toString()});
                                poisViewModel.setBackupState(true);
                                if(showToast)
                                    dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_completed));
                                Log.d("Sync", "Local ID: " + syncPoi.getLocalId() + ", Remote ID: " + syncPoi.getSyncId());
                            }
                        }
                    }
                }

            }
           // Any completed exchange, including a rejected or empty reply, reports success, so
           // WorkManager does not rerun it; unconfirmed rows simply stay at retry = 1.
           return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        } finally {
            if (allPoisCursor != null) allPoisCursor.close();
        }
    }

    /**
     * Serializes the list with Gson as a JSON array, gzips its UTF-8 bytes in memory and wraps the
     * result with a JSON media type.
     */
    public static RequestBody createGzipRequestBody(List<CloudPoi> data) throws IOException {
        Gson gson = new Gson();
        String jsonData = gson.toJson(data);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(jsonData.getBytes(StandardCharsets.UTF_8));
        // Closing the gzip stream writes its trailer; reading the buffer before this would yield a
        // truncated stream.
        gzipOutputStream.close();

        // MediaType.parse returns null for an unparseable string, and requireNonNull turns that
        // into an immediate exception instead of a body with no type.
        return RequestBody.create(Objects.requireNonNull(MediaType.parse("application/json; charset=utf-8")),
                byteArrayOutputStream.toByteArray());
    }

}
