/*
 * Sends one exported route file to the server as a multipart request on the worker thread. The
 * file goes in the part "file" under its own name, typed application/geo+json. The profile e-mail
 * goes alongside it as a text/plain part. Each outcome becomes a WorkManager result: a missing
 * path or file fails at once, an IOException asks for a retry, and any other exception or
 * non-success answer fails.
 */
package ibc.mobile.itrip.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.SyncPacket;
import ibc.mobile.itrip.utils.MapRetrofitInstance;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * Uploads the route set file written by RouteExportWorker (input "filepath") with the profile's
 * e-mail. Success only when the server answers success = true; a network error retries it later.
 */
public class RoutesSendWorker extends Worker {

    private RoutesViewModel routesViewModel;

    public RoutesSendWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        ITripApplication myApplication = (ITripApplication) getApplicationContext();
        // The view model comes from the application's own store and factory rather than from an
        // activity, so it can be obtained inside a worker.
        routesViewModel = new ViewModelProvider(myApplication, myApplication.getViewModelFactory()).get(RoutesViewModel.class);
    }

    @NonNull
    @Override
    public Result doWork() {
        String filepath = getInputData().getString("filepath");
        // The path and the file are checked before anything is built, so a missing input ends the
        // work as a failure at once.
        if (filepath == null || !new File(filepath).exists()) {
            return Result.failure();
        }
        try {
            File file = new File(filepath);
            RequestBody requestFile = RequestBody.create(MediaType.parse("application/geo+json"), file);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            RequestBody bodyEmail = RequestBody.create(MediaType.parse("text/plain"), routesViewModel.getProfileModel().getEmail());

            // execute() blocks until the answer arrives; that is acceptable here because doWork
            // runs off the main thread.
            Response<SyncPacket> response = MapRetrofitInstance.getApiService().uploadRoute(filePart, bodyEmail).execute();
            // A 2xx answer still fails when its body is null or when success is anything other
            // than TRUE, null included.
            if (response.isSuccessful() && response.body() != null && Boolean.TRUE.equals(response.body().getSuccess())) {
                return Result.success();
            }
            return Result.failure();
        } catch (IOException e) {
            // Sin conexión o el servidor no respondió: se reintenta más tarde
            e.printStackTrace();
            return Result.retry();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
    }
}
