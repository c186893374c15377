/*
 * Downloads one file into a temporary file under Constants.TMP_FOLDER, checks its size against the
 * server's length, and only then moves it over destPath/fileName, so a partial download never
 * replaces the final file. An OkHttp interceptor drives progress notifications. On success the
 * shared DataViewModel is told one download completed and that fileName is no longer downloading.
 * A bad response, size mismatch or failed rename ends in failure; I/O errors and an undeletable
 * old file end in retry.
 */
package ibc.mobile.itrip.workers;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.Interfaces.MapRestApi;
import ibc.mobile.itrip.helpers.NotificationHelper;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.viewmodels.DataViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Task that downloads files from remote server.
 */
public class DownloadWorker extends Worker {

    private DataViewModel dataViewModel;
    private Call<ResponseBody> call;

    public DownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
        //viewmodel init
        ITripApplication iTripApplication = (ITripApplication) getApplicationContext();
        dataViewModel = new ViewModelProvider(iTripApplication, iTripApplication.getViewModelFactory()).get(DataViewModel.class);
    }

    @Override
    public Result doWork() {
            int notificationId = NotificationHelper.getNextNotificationId(getApplicationContext());
            String baseUrl = getInputData().getString("baseUrl");
            String filePath = getInputData().getString("filePath");
            String fileName = getInputData().getString("fileName");
            String destPath = getInputData().getString("destPath");

            File finalFile = new File(destPath, fileName);
            File tempFolder = new File(Constants.TMP_FOLDER);
            if (!tempFolder.exists()) { tempFolder.mkdirs(); }
            // The temp name is fileName plus ".tmp" in the shared temp folder, independent of
            // destPath; a leftover from an earlier run is deleted before the request.
            File tempFile = new File(tempFolder, fileName + ".tmp");

            File finalFileParent = finalFile.getParentFile();
            if (finalFileParent != null && !finalFileParent.exists()) {
                finalFileParent.mkdirs();
            }

            // With 60-second connect and read timeouts a stalled transfer surfaces as an
            // IOException and leads to retry.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(new ProgressInterceptor(new ProgressListener() {
                        private int lastProgress = -1;
                        @Override
                        public void onProgressUpdate(long bytesRead, long contentLength) {
                            // Unknown (-1) or zero length skips updates, which also keeps the
                            // division below from dividing by zero.
                            if (contentLength <= 0) { return; }
                            // Long arithmetic before narrowing, e.g. 2,500,000 of 10,000,000 bytes
                            // gives 25.
                            int progress = (int) ((bytesRead * 100) / contentLength);
                            // First notification at 15 (15 - (-1) = 16), next at 31 or later.
                            if(progress - lastProgress > 15) {
                                lastProgress = progress;
                                NotificationHelper.showProgressNotif(getApplicationContext(), notificationId, fileName, "Descarga de archivo en progreso...", progress);
                            }
                        }
                    }));
            OkHttpClient client = clientBuilder.build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            MapRestApi mapApi = retrofit.create(MapRestApi.class);
            call = mapApi.downloadFile(filePath);

            try {
                if (tempFile.exists()) { tempFile.delete(); }

                Response<ResponseBody> response = call.execute();
                // A non-2xx status or missing body is treated as permanent and not retried.
                if (!response.isSuccessful() || response.body() == null) {
                    return Result.failure();
                }

                ResponseBody body = response.body();
                // Read before the stream is consumed; -1 means the server sent no length.
                long expectedContentLength = body.contentLength();

                try (InputStream inputStream = body.byteStream();
                     FileOutputStream outputStream = new FileOutputStream(tempFile)) {

                    byte[] buffer = new byte[8192];
                    IOUtils.copyLarge(inputStream, outputStream, buffer);
                    outputStream.flush();
                }

                // Verificación de integridad de la descarga
                boolean isComplete = (expectedContentLength == -1) ? tempFile.length() > 0 : tempFile.length() == expectedContentLength;

                // With a known length the temp file must match exactly, e.g. 9,998,000 written of
                // 10,000,000 expected fails; with an unknown length any non-empty file is
                // accepted.
                if (!isComplete) {
                    if (tempFile.exists()) { tempFile.delete(); }
                    return Result.failure(); // Archivo corrompido, no reintentar
                }

                // If the old file cannot be deleted the job retries and the temp file stays until
                // the next run deletes it before downloading.
                if (finalFile.exists()) {
                    boolean deleted = finalFile.delete();
                    if (!deleted) {
                        return Result.retry(); // Error de permisos o bloqueo, reintentar luego
                    }
                }
                // File.renameTo returns false rather than throwing, and it does not move across
                // filesystems, so the temp folder and destPath must allow a plain rename.
                boolean success = tempFile.renameTo(finalFile);
                if (success) {
                    //Notificación éxito
                    dataViewModel.setDownloadedState(DataViewModel.DownloadState.COMPLETED_ONE);
                    dataViewModel.changeDownloadingMapfileState(fileName, false);
                    NotificationHelper.showNotif(getApplicationContext(), notificationId, fileName, "El archivo se ha descargado correctamente.");
                    return Result.success();
                } else {
                    // Si no se puede renombrar, borramos el temporal y fallamos
                    if (tempFile.exists()) { tempFile.delete(); }
                    return Result.failure();
                }

            }catch (IOException e) {
                // Errores de red durante la descarga (ECONNRESET, Socket Timeout).
                // Devolver retry() obliga a Android a volver a encolar el trabajo respetando el backoff.
                if (tempFile.exists()) { tempFile.delete(); }
                // Removing the partial temp file means a retry downloads from the first byte
                // again.
                return Result.retry();
            }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // call is null if the worker stops before doWork assigns it; cancel makes a blocking
        // execute throw.
        if (call != null) {
            call.cancel();
        }
    }
}
