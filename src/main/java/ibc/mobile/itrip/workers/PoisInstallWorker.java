package ibc.mobile.itrip.workers;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.pojo.CloudPoi;
import ibc.mobile.itrip.viewmodels.PoisViewModel;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Installs the POIs chosen in the cloud tab (input "cloud_pois", a JSON list of CloudPoi) as
 * waypoint rows through the provider: backup_id keeps the cloud id and owner the POI's e-mail.
 * When all are in, the installed state sends the cloud tab back to the local tab.
 */
public class PoisInstallWorker extends Worker {

    private PoisViewModel poisViewModel;

    public PoisInstallWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        ITripApplication myApplication = (ITripApplication) getApplicationContext();
        poisViewModel = new ViewModelProvider(myApplication, myApplication.getViewModelFactory()).get(PoisViewModel.class);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Type listType = new TypeToken<List<CloudPoi>>() {}.getType();
            List<CloudPoi> cloudPois = new Gson().fromJson(getInputData().getString("cloud_pois"), listType);
            if (cloudPois == null) {
                return Result.failure();
            }
            for (CloudPoi cloudPoi : cloudPois) {
                ContentValues cv = new ContentValues();
                cv.put("name", cloudPoi.getName());
                cv.put("notes", cloudPoi.getNotes());
                // Las coordenadas llegan como texto; la columna REAL las convierte al insertar
                cv.put("latitude", cloudPoi.getLatitude());
                cv.put("longitude", cloudPoi.getLongitude());
                cv.put("stamp", cloudPoi.getStamp());
                cv.put("icon", cloudPoi.getIcon());
                cv.put("owner", cloudPoi.getEmail());
                if (cloudPoi.getScope() != null) cv.put("scope", cloudPoi.getScope());
                cv.put("backup_id", cloudPoi.getBackupId());
                // Hidden until the user ticks it in the list, as KmlLoaderWorker does
                cv.put("showing", 0);
                getApplicationContext().getContentResolver().insert(IbcProvider.WAYPOINT_URI, cv);
            }

            poisViewModel.setInstalledState(true);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
    }
}
