/*
 * Prepares local storage when the app starts, queues route file downloads and copies the bundled
 * map assets, reporting progress through the shared DataViewModel. doWork first creates the temp
 * and downloads folders, then checks whether every asset under maps already exists in the Nautic
 * folder of the app's files directory. Next it asks RoutesViewModel for the active set names and
 * the server's route file list, and queues a WorkManager download for each route file that is
 * missing or out of date. Last, if any map was missing, it wipes the Nautic folder and copies all
 * map assets again, moving progress from 0 to 100.
 */
package ibc.mobile.itrip.workers;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.pojo.RouteFile;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.utils.ServerUrl;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class InitializationWorker extends Worker {
    private static final String EMAIL = "email";
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    /**
     * Backed by its own private preferences file; its EMAIL entry is matched against route set
     * names so the user's own set is also reloaded after download.
     */
    PreferencesFacade validationPrefs;
    /**
     * Replaced in doWork by the active set names from RoutesViewModel; the initial empty list is
     * never read.
     */
    private List<String> toUpdateSets = new ArrayList<>();
    private DataViewModel dataViewModel;
    private PreferencesFacade defPreferencesFacade;
    private RoutesViewModel routesViewModel;


    /**
     * View models come from the application's ViewModelProvider, so they are the same instances
     * other components of the app get from it, and progress written here is seen there.
     */
    public InitializationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        ITripApplication application = ((ITripApplication) getApplicationContext());
        dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);
        routesViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(RoutesViewModel.class);
        defPreferencesFacade = new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        validationPrefs = new AndroidPreferences(context.getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
    }

    @NonNull
    @Override
    public Result doWork() {
        // Progress covers only the map copy; when no copy is needed it jumps straight from 0 to
        // 100 at the end.
        dataViewModel.setInitProgress(0);
        try {
            File dir = new File(Constants.TMP_FOLDER);
            if (!dir.exists())
                dir.mkdirs();

            dir = new File(Constants.DOWNLOADS_FOLDER);
            if (!dir.exists())
                dir.mkdirs();

            // Copio el contenido de la carpeta /assets/maps a <filesDir>/Nautic
            boolean yaExisten = true;
            // Counts copied map files and is used only to compute the progress percentage.
            Integer inter = 0;
            int totalFiles=0;
            File dirMapas = new File(getApplicationContext().getFilesDir() + "/Nautic");
            dirMapas.mkdirs();

            // A single missing map file is enough to clear yaExisten, which makes every asset get
            // copied again further down.
            String[] archivos = getApplicationContext().getAssets().list("maps");
            for (String archivo : archivos) {
                File mapa = new File(dirMapas.getAbsolutePath() + "/" + archivo);
                if (!mapa.exists())
                    yaExisten = false; // Si hay algún mapa que no existe, los vuelvo a copiar
                totalFiles++;
            }

            // totalFiles is only used as a divisor inside the copy block, which runs only when
            // some map was missing, so it is then at least one.
            if (yaExisten) totalFiles=0;

            File dirRoutes = new File(getApplicationContext().getFilesDir() + "/Routes");
            if (!dirRoutes.exists()) {
                dirRoutes.mkdirs();
            }
            // DESCARGA DE ARCHIVOS KML DE RUTAS DESDE NUBE
            //Obtener lista de sets activos de rutas
            toUpdateSets =routesViewModel.getActiveSetNames();
            System.out.println("toUpdateSets: "+toUpdateSets.toString());
            //Buscar información de access y sets de rutas en BD nube
            List<RouteFile> rfCand = routesViewModel.searchRouteFiles();
            // A route file is fetched when there is no local copy, or when the server's modified
            // time is later than the local file's and the server reports a size above zero; a
            // newer entry of size zero is skipped.
            for (RouteFile rf : rfCand) {
                File fl = new File(dirRoutes, rf.getBasename());
                Date ltmLocal= new Date(fl.lastModified());
                Date ltmBdRoutes= new Date(rf.getModified());
                    if (!fl.exists() || (ltmBdRoutes.compareTo(ltmLocal)>0 && rf.getSize() > 0)) {
                        // Active sets and the set named after the stored email get a download
                        // followed by a route load; any other set is only downloaded.
                        if (toUpdateSets.contains(rf.getSetName()) || rf.getSetName().equals(validationPrefs.getString(EMAIL, ""))) {
                        downloadAndUpdateRouteSet(dirRoutes.getAbsolutePath(), rf);
                      }else{
                        downloadRouteSet(dirRoutes.getAbsolutePath(), rf);
                    }
                }
            }

            // cleanDirectory also deletes files in Nautic that did not come from the assets, and
            // then every asset is copied fresh.
            if (!yaExisten) {
                FileUtils.cleanDirectory(dirMapas);
                for (String archivo : archivos) {
                    File outFile = new File(dirMapas.getAbsolutePath() + "/" + archivo);
                    try (InputStream in = getApplicationContext().getAssets().open("maps/" + archivo);
                         FileOutputStream out = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                        // write the output file
                        out.flush();
                    }
                    inter++;
                    // Integer percentage of files copied so far, e.g. with 4 assets it reports 25,
                    // 50, 75 and 100.
                    dataViewModel.setInitProgress((inter * 100) / totalFiles);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any exception, including a failed map copy, fails the whole worker, but downloads
            // already queued above remain queued.
            return Result.failure();
        }

        dataViewModel.setInitProgress(100);

        return Result.success();
    }

    /**
     * Chains a DownloadCloudWorker and then a RoutesLoaderWorker as unique work named after the
     * set, so the loader starts only after the download succeeds. With REPLACE, any earlier chain
     * for the same set is replaced.
     */
    private void downloadAndUpdateRouteSet(String dirRoutes, RouteFile rf) {
        try {
            Data inputData = new Data.Builder()
                    .putString("baseUrl", ServerUrl.of("https://routes-server.example"))
                    .putString("destPath", dirRoutes)
                    .putString("fileName", rf.getBasename())
                    .putString("filePath", rf.getWeburl())
                    .putString("process_title", rf.getSetName())
                    .build();
            OneTimeWorkRequest fileDownloader = new OneTimeWorkRequest.Builder(DownloadCloudWorker.class).setInputData(inputData).build();

            // LOAD ROUTE DATA

            Data data = new Data.Builder()
                    .putString("set_name", rf.getSetName())
                    .build();
            OneTimeWorkRequest routeLoader = new OneTimeWorkRequest.Builder(RoutesLoaderWorker.class).setInputData(data).build();

            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(rf.getSetName());
            // The route loader gets only the set name and must locate the downloaded file on its
            // own.
            WorkManager.getInstance(getApplicationContext()).beginUniqueWork(rf.getSetName(), ExistingWorkPolicy.REPLACE, fileDownloader).then(routeLoader).enqueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the download alone under the set name as unique work, replacing any pending work for
     * that set; the route data is not loaded.
     */
    private void downloadRouteSet(String dirRoutes, RouteFile rf) {
        try {
            Data inputData = new Data.Builder()
                    .putString("baseUrl", ServerUrl.of("https://routes-server.example"))
                    .putString("destPath", dirRoutes)
                    .putString("fileName", rf.getBasename())
                    .putString("filePath", rf.getWeburl())
                    .putString("process_title", rf.getSetName())
                    .build();
            OneTimeWorkRequest fileDownloader = new OneTimeWorkRequest.Builder(DownloadCloudWorker.class).setInputData(inputData).build();
            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(rf.getSetName());
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(rf.getSetName(), ExistingWorkPolicy.REPLACE, fileDownloader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
