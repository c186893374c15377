/*
 * Downloads an upgrade file into destPath/fileName, using the base URL and path taken from the
 * worker's input data. While bytes arrive, a progress notification is updated. On success, the
 * file name is published through DataViewModel and the progress notice is replaced by a completion
 * notice with the same id. A non-successful HTTP status gives failure, an IOException asks
 * WorkManager to retry, and stopping the work cancels the request.
 */
package ibc.mobile.itrip.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.Interfaces.MapRestApi;
import ibc.mobile.itrip.helpers.NotificationHelper;
import ibc.mobile.itrip.viewmodels.DataViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpgradeWorker extends Worker {
    /**
     * The call is kept in a field so that onStopped, which runs separately from doWork, can cancel
     * it.
     */
    private Call<ResponseBody> call;
    private DataViewModel dataViewModel;

    public UpgradeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        ITripApplication itripApplication = ((ITripApplication) getApplicationContext());
        this.dataViewModel = new ViewModelProvider(itripApplication, itripApplication.getViewModelFactory()).get(DataViewModel.class);
    }

    @NonNull
    @Override
    public Result doWork() {

        MapRestApi service;
        Response<ResponseBody> response;

        // One id is shared by the progress and completion notifications, so the final notice
        // replaces the progress one.
        int notificationId = NotificationHelper.getNextNotificationId(getApplicationContext());

        String baseurl = getInputData().getString("baseUrl");
        String url = getInputData().getString("filePath");
        String fileName = getInputData().getString("fileName");
        String dest = getInputData().getString("destPath");

        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseurl).client(new OkHttpClient.Builder().addInterceptor(new ProgressInterceptor(new ProgressListener() {
            // The -1 start lets the first callback notify once progress reaches 15. For example,
            // 30 of 200 bytes gives 15, and 15 - (-1) = 16 > 15; after that, the next update needs
            // 31 or more.
            int lastProgress = -1;

            @Override
            public void onProgressUpdate(long read, long total) {
                int progress = ((int) ((float)read / total * 100));

                if (progress - lastProgress > 15) {
                    lastProgress = progress;
                    NotificationHelper.showProgressNotif(getApplicationContext(), notificationId, fileName, "Descarga de Actualización en progreso..", progress);
                }
            }
        })).build()).addConverterFactory(GsonConverterFactory.create()).build();

        service = retrofit.create(MapRestApi.class);

        call = service.downloadFile(url);
        try {
            response = call.execute();
            if(response.isSuccessful()) {
                ResponseBody body = response.body();
                InputStream in = body.byteStream();
                File outputFile = new File(dest, fileName);
                if (!outputFile.getParentFile().exists())
                    outputFile.getParentFile().mkdirs();

                final byte[] bytes = new byte[4096];
                FileOutputStream out = new FileOutputStream(outputFile);
                // The body stream is copied through the 4096-byte buffer until it is exhausted.
                IOUtils.copyLarge(in, out, bytes);
                out.flush();
                out.close();
                // Observers of DataViewModel learn the name of the finished file; onStopped clears
                // this value back to null.
                dataViewModel.setUpgradeDownloaded(fileName);

                NotificationHelper.showNotif(getApplicationContext(), notificationId, fileName, "La Actualización se ha descargado correctamente.");
                return Result.success();
            } else {
                return Result.failure();
            }
        } catch (IOException e) {
            // A retry lets WorkManager schedule this worker again with the same input data.
            return Result.retry();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();

        // call is null if the worker is stopped before doWork has created the request; otherwise
        // the stored name is cleared and the transfer is cancelled.
        if (call != null) {
            dataViewModel.setUpgradeDownloaded(null);
            call.cancel();
        }
    }
}
