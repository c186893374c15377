/*
 * Downloads one file through a Retrofit call built from the input data and writes it to
 * destPath/fileName. Progress goes to notifications when notif_or_toast is 1, to toast text on the
 * shared DataViewModel when it is 2, and nowhere otherwise. The Call is kept in a field so
 * onStopped can cancel it. A non-2xx response ends in failure, an I/O error while requesting or
 * writing ends in retry, and success returns the absolute path under "filepath".
 */
package ibc.mobile.itrip.workers;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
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

public class DownloadCloudWorker extends Worker {

    private DataViewModel dataViewModel;
    private Call<ResponseBody> call;

    public DownloadCloudWorker(Context context, WorkerParameters params) {
        super(context, params);
        //viewmodel init
        ITripApplication iTripApplication = (ITripApplication) getApplicationContext();
        // The ViewModel comes from a provider owned by the application object, so every worker
        // built this way gets the same DataViewModel instance from that store.
        dataViewModel = new ViewModelProvider(iTripApplication, iTripApplication.getViewModelFactory()).get(DataViewModel.class);
    }

    @Override
    public Result doWork() {
        int notificationId = NotificationHelper.getNextNotificationId(getApplicationContext());
        String baseUrl = getInputData().getString("baseUrl");
        String filePath = getInputData().getString("filePath");
        String fileName = getInputData().getString("fileName");
        String destPath = getInputData().getString("destPath");
        // Missing key gives 0, which selects neither notifications nor toasts.
        Integer notificationOrToast = getInputData().getInt("notif_or_toast", 0);
        String titleTxt = getInputData().getString("process_title");
        String contentTxt = getInputData().getString("processing_msg");
        String contentTxtCompleted = getInputData().getString("completed_msg");

        //RETROFIT API INIT
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create());

        //NOTIF INTERCEPTOR IF NEEDED
        if(notificationOrToast.equals(1)){
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new ProgressInterceptor(new ProgressListener() {
                        private int lastProgress = -1;
                        @Override
                        public void onProgressUpdate(long bytesRead, long contentLength) {
                            // Percent from bytes read, e.g. 3,000 of 10,000 gives 30; an unknown
                            // length of -1 makes the value negative, so the check below never
                            // passes.
                            int progress = (int) ((bytesRead / (float) contentLength) * 100);
                            // Throttle: the first notification comes at 15 (15 - (-1) = 16), the
                            // next at 31 or later.
                            if(progress - lastProgress > 15) {
                                lastProgress = progress;
                                NotificationHelper.showProgressNotif(getApplicationContext(), notificationId, titleTxt,contentTxt, progress);
                            }
                        }
                    }))
                    .build();
            retrofitBuilder.client(client);
        }else if(notificationOrToast.equals(2)){
            //TOAST
            dataViewModel.setToastData(contentTxt);
        }
        Retrofit retrofit=retrofitBuilder.build();

        MapRestApi mapApi = retrofit.create(MapRestApi.class);

        call=mapApi.downloadFile(filePath);
        Response<ResponseBody> response;
        try {
            // execute blocks the worker thread; cancelling the call from onStopped makes it end
            // with an IOException, which here also maps to retry.
            response = call.execute();
            if (!response.isSuccessful()) {
                return Result.failure();
            }
        } catch (IOException e) {
            return Result.retry();
        }

        //here we have the response
        ResponseBody body=response.body();
        InputStream input = body.byteStream();

        FileOutputStream output;
        //we try to create the (nested) dirs
        File destFile= new File(destPath,fileName);
        // The result of mkdirs is not checked; if the directory still does not exist, opening the
        // stream throws an IOException and the job retries.
        if(!destFile.getParentFile().exists()){
            destFile.getParentFile().mkdirs();
        }

        //here we will write the received file stream
        try{
            output=new FileOutputStream(new File(destPath,fileName));

            byte[] data = new byte[4096];
            // Copies until end of stream through a 4 KB buffer.
            IOUtils.copyLarge(input,output,data);
            output.flush();
            output.close();
            // Completion uses the same notification id as the progress updates.
            if(notificationOrToast.equals(1)){
                NotificationHelper.showNotif(getApplicationContext(), notificationId, titleTxt,contentTxtCompleted);
            }else if(notificationOrToast.equals(2)){
                //TOAST
                dataViewModel.setToastData(contentTxtCompleted);
            }
            // GpxRoutesLoaderWorker reads its input under this same "filepath" key, so this worker
            // can be chained before it.
            Data outputData = new Data.Builder()
                    .putString("filepath",new File(destPath,fileName).getAbsolutePath())
                    .build();
            System.out.println("DOWNLOADED FILE: "+new File(destPath,fileName).getAbsolutePath());
            return Result.success(outputData);
        } catch (IOException e) {
            return Result.retry();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // call is still null if the worker stops before doWork assigns it.
        if (call != null) {
            call.cancel();
        }
    }
}
