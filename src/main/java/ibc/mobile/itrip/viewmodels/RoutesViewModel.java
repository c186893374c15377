/*
 * Holds route state for the UI in LiveData fields and moves routes between the content provider,
 * the SQLite database, a REST service and WorkManager. A drawn route goes through
 * processDrawedRoute: saveDrawedRoute writes the route row and its points on the disk executor.
 * Then, on the network executor, the saved route is published to showSingleRoute and exportAndSync
 * queues an export job followed by an upload job for the route's set. loadRoutes reads every route
 * flagged showing = 1 back into RouteModel objects for showRoutes. The profile parsed once in the
 * constructor supplies the email used as the set name and as the key for remote route lookups.
 */
package ibc.mobile.itrip.viewmodels;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.itrip.AppExecutors;
import ibc.mobile.itrip.Interfaces.MapRestApi;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.pojo.ProfileModel;
import ibc.mobile.itrip.pojo.RouteFile;
import ibc.mobile.itrip.pojo.RouteModel;
import ibc.mobile.itrip.pojo.RoutePoint;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.MapRetrofitInstance;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.utils.PreferencesFacade;
import ibc.mobile.itrip.workers.RouteExportWorker;
import ibc.mobile.itrip.workers.RoutesSendWorker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.mapsforge.core.model.LatLong;

import retrofit2.Call;
import retrofit2.Response;

public class RoutesViewModel extends ViewModel {
    /**
     * Each setter in this class uses postValue, so it may be called from background threads.
     * Observers get the value later on the main thread, and several posts made before that
     * delivery collapse to the last one.
     */
    private final MutableLiveData<Integer> routingRoute = new MutableLiveData<>(null);
    private final MutableLiveData<List<RouteModel>> showRoutes = new MutableLiveData<>(null);
    private final MutableLiveData<RouteModel> showSingleRoute = new MutableLiveData<>();
    private final MutableLiveData<RouteModel> memRoute = new MutableLiveData<>();
    private MutableLiveData<Boolean> updatedState = new MutableLiveData<>(false);
    PreferencesFacade profilePrefs;
    private ProfileModel profileModel;
    private Context context;
    private MutableLiveData<String> shareData = new MutableLiveData<>(null);
    SharedPreferences preferences;

    /**
     * Reads the profile JSON stored under "profile_json" in the "profilePrefs" file. When the key
     * is missing, the JSON is null and Gson yields a null profile.
     */
    public RoutesViewModel(Context mContext) {
        context = mContext;
        profilePrefs = new AndroidPreferences(context.getSharedPreferences("profilePrefs", Context.MODE_PRIVATE) );
        Gson gson = new Gson();
        String json = profilePrefs.getString("profile_json", null);
        Type type = new TypeToken<ProfileModel>() {
        }.getType();
        profileModel = gson.fromJson(json, type);

    }

    public LiveData<Integer> getRoutingRoute() {
        return routingRoute;
    }

    public void setRoutingRoute( Integer routeId) {
        routingRoute.postValue( routeId);
    }

    public LiveData<Boolean> getUpdatedState() {
        return updatedState;
    }

    public void setUpdatedState( Boolean state) {
        updatedState.postValue(state);
    }

    public LiveData<RouteModel> getMemRoute() {
        return memRoute;
    }

    public void setMemRoute(RouteModel route) {
        memRoute.postValue(route);
    }

    // for listing routes
    public LiveData<List<RouteModel>> getShowRoutes() {
        return showRoutes;
    }

    public void setShowRoutes(List<RouteModel> routeList) {
        showRoutes.postValue(routeList);
    }

    public LiveData<RouteModel> getShowSingleRoute() {
        return showSingleRoute;
    }

    public void setShowSingleRoute(RouteModel route) {
        showSingleRoute.postValue(route);
    }


    /**
     * Blocks on call.execute(), so it must run off the main thread. The result is an empty list on
     * a non-2xx response, on a null body, or on any exception, which is printed and swallowed.
     */
    public List<RouteFile> searchRouteFiles() {
        List<RouteFile> res = new ArrayList<>();
        MapRestApi api = MapRetrofitInstance.getApiService();
        Call<List<RouteFile>> call  =  api.getRoutes(profileModel.getEmail());
        try {
            Response<List<RouteFile>> response = call.execute();
            if (response.isSuccessful() && response.body() != null) {
                res = response.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The save runs on the disk executor, and this continuation runs on the network executor only
     * after the save completes. A failure in either stage reaches exceptionally, which only logs
     * it, so the UI is not updated and no work is queued.
     */
    public void processDrawedRoute( RouteModel addedRoute) {
        saveDrawedRoute(addedRoute).thenAcceptAsync(routeToShare -> {
            // 1. Actualizamos la UI inmediatamente
            setShowSingleRoute( routeToShare );

            // 2. Encolamos el Worker con el set_name fijo
            exportAndSync(routeToShare.getSetName());
        }, AppExecutors.getInstance().getNetworkIO()).exceptionally(ex -> {
            Log.e("DB_ERROR", "Error al guardar en BD: " + ex.getMessage());
            return null;
        });
    }

    /**
     * Inserts the route row with a fresh UUID, the profile email as set_name, custom and showing
     * set to 1, and sync 0. It then inserts the points in list order, and finally writes the total
     * length and the first and last point names onto the route row. The model is returned carrying
     * the new database ids.
     */
    public CompletableFuture<RouteModel> saveDrawedRoute(RouteModel addedRoute) {
        ExecutorService executor = AppExecutors.getInstance().getDiskIO();
        return CompletableFuture.supplyAsync(() -> {
            Uri routeUri;
            String uuidString = UUID.randomUUID().toString();
            ContentValues values = new ContentValues();
            values.put("uuid", uuidString);
            values.put("name", addedRoute.getName());
            values.put("set_name", profileModel.getEmail());
            values.put("custom", 1);
            values.put("showing", 1);
            values.put("modified", System.currentTimeMillis());
            values.put("sync", 0);
            routeUri = context.getContentResolver().insert(IbcProvider.ROUTE_URI, values);
            // The first point has no predecessor, so it is stored with -1 for distance_next,
            // span_length and bearing_prev.
            double dist = -1.0;
            float bearing_prev = -1.0f;
            LatLong prevPoint = null;
            Uri routepointUri = null;
            Double length = 0.0;
            String pointIni = "";
            String pointEnd = "";
            int countIndex = 0;
            ContentValues updatedPoint;
            for (RoutePoint point : addedRoute.getRoutePoints()) {
                if( countIndex == 0) {
                    pointIni = point.getName();
                }
                // With a single point, it becomes both point_ini and point_end. With no points,
                // both stay empty and the length stays 0.
                if( addedRoute.size() == countIndex+1) {
                    pointEnd = point.getName();
                }
                values = new ContentValues();
                values.put("name", point.getName());
                values.put("latitude", point.getLatitude());
                values.put("longitude", point.getLongitude());
                values.put("route_id", routeUri.getLastPathSegment());
                // For points A, B, C: inserting B first updates A's row with bearing_next and
                // distance_next from A to B. B is then inserted with span_length, distance_next
                // and bearing_prev from A to B, and its bearing_next is -1 until C updates it. The
                // last point keeps its bearing_next of -1 and a distance_next equal to its span
                // from the previous point.
                if( prevPoint != null) {
                    dist = MapUtils.distanceBetween(prevPoint.latitude, prevPoint.longitude, point.getLatitude(), point.getLongitude());
                    bearing_prev = MapUtils.bearingBetween(prevPoint.latitude, prevPoint.longitude, point.getLatitude(), point.getLongitude());
                    updatedPoint = new ContentValues();
                    updatedPoint.put("bearing_next", bearing_prev);
                    updatedPoint.put("distance_next", dist );
                    context.getContentResolver().update(routepointUri, updatedPoint, null, null);
                    // The route length is the sum of the spans, here AB + BC, rounded at the end
                    // with Math.round.
                    length += dist;
                }
                prevPoint = new LatLong(point.getLatitude(), point.getLongitude());
                values.put("distance_next", dist );
                values.put("span_length", dist );
                values.put("bearing_prev", bearing_prev );
                values.put("bearing_next", -1 );
                routepointUri = context.getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, values);
                // Copies the provider's new row id back into the model's point at the same index.
                addedRoute.get(countIndex).setId(Integer.parseInt(routepointUri.getLastPathSegment()));
                countIndex++;
            }
            updatedPoint = new ContentValues();
            updatedPoint.put("length", Math.round(length) );
            updatedPoint.put("point_ini", pointIni );
            updatedPoint.put("point_end", pointEnd );
            context.getContentResolver().update(routeUri, updatedPoint, null, null);
            addedRoute.setId(Integer.parseInt(routeUri.getLastPathSegment()));
            addedRoute.setSetName(profileModel.getEmail());
            return addedRoute;
        }, executor);
    }

    /**
     * Deletes the route row by id, then its points by route_id, and then re-exports the profile's
     * set so the upload reflects the removal. The interrupt check skips the whole task if the
     * pooled thread is already interrupted when it starts.
     */
    public void deleteRoute(Integer id) {
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) return;

            try {
                context.getContentResolver().delete( Uri.parse(IbcProvider.ROUTE_URI + "/" + id), null, null);
                context.getContentResolver().delete(
                        IbcProvider.ROUTEPOINT_URI,
                        "route_id = ?",
                        new String[]{ Integer.toString( id ) });
                exportAndSync(profileModel.getEmail());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // Exports the set, then uploads it once the network is available
    private void exportAndSync(String setName) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString("set_name", setName)
                .build();

        OneTimeWorkRequest exportWork =
                new OneTimeWorkRequest.Builder(RouteExportWorker.class)
                        .setInputData(inputData)
                        .addTag("export_routes_work")
                        .build();

        OneTimeWorkRequest syncWork =
                new OneTimeWorkRequest.Builder(RoutesSendWorker.class)
                        .setConstraints(constraints)
                        .addTag("upload_routes_work")
                        .build();

        // Unique work named per set with REPLACE cancels any chain still pending for the same set.
        // After several quick edits, only the latest export-and-upload chain runs.
        WorkManager.getInstance(context)
                .beginUniqueWork("export_upload_" + setName, ExistingWorkPolicy.REPLACE, exportWork)
                .then(syncWork) // Se ejecuta apenas exportWork termine con SUCCESS
                .enqueue();
    }

    /**
     * Reads straight from SQLite, with each route's points in _id order. A route with no points is
     * left out of the list. If no route is flagged as showing, nothing is posted and observers
     * keep the previous list.
     */
    public void loadRoutes() {
        // NOT USE ROOM
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) return;

            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor rCursor = db.rawQuery(
                    "SELECT _id, name, set_name FROM route WHERE showing = ?",
                    new String[]{"1"});
            if( rCursor != null && rCursor.moveToFirst()) {
                Cursor pCursor;
                List<RouteModel> routes = new ArrayList<>();
                do {
                    Integer fId = rCursor.getInt(rCursor.getColumnIndexOrThrow("_id"));
                    String fName = rCursor.getString(rCursor.getColumnIndexOrThrow("name"));
                    String setName = rCursor.getString(rCursor.getColumnIndexOrThrow("set_name"));
                    pCursor = db.rawQuery(
                            "SELECT _id, name, latitude, longitude, route_id FROM routepoint WHERE route_id = ? ORDER BY _id", new String[]{
                                    Integer.toString(fId)
                            });
                    if (pCursor != null && pCursor.moveToFirst()) {
                        RouteModel route = new RouteModel(fName, fId);
                        route.setSetName(setName);
                        do {
                            String pName = pCursor.getString(pCursor.getColumnIndexOrThrow("name"));
                            double latitude = pCursor.getDouble(pCursor.getColumnIndexOrThrow("latitude"));
                            double longitude = pCursor.getDouble(pCursor.getColumnIndexOrThrow("longitude"));
                            route.addPoint( new RoutePoint(pCursor.getInt(pCursor.getColumnIndexOrThrow("_id")), latitude, longitude, pName));
                        } while (pCursor.moveToNext());
                        routes.add(route);
                    }
                    if (pCursor != null) pCursor.close();
                } while (rCursor.moveToNext());
                setShowRoutes( routes);
            }
            if (rCursor != null) rCursor.close();
        });
    }

    /**
     * Runs synchronously on the caller's thread. It returns one entry per distinct set_name across
     * all route rows, whatever their showing flag.
     */
    public List<String> getActiveSetNames() {
        SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        List<String> sets = new ArrayList<>();
        String sql = "SELECT set_name FROM route GROUP BY set_name;";

        cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow("set_name");
            do {
                sets.add(cursor.getString(columnIndex));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return sets;
    }

    public LiveData<String> getShareData() {
        return shareData;
    }

    public void setShareData( String setName ) {
        shareData.postValue(setName);
    }

    /**
     * Derives the number from the highest route _id: if the largest _id is 7, the result is "Route
     * 8". If the query throws, the error is logged and the name falls back to "Route 1".
     */
    public String generateDefaultRouteName() {
        SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
        long nextId = 1;
        try (Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM route", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Obtenemos el valor y le sumamos 1
                nextId = cursor.getLong(0) + 1;
            }

        } catch (Exception e) {
            Log.e("RoutesViewModel", "Error al generar nombre por defecto", e);
        }

        return "Route " + nextId;
    }

    /**
     * Numbers the next point from the in-memory route: a route holding 3 points gives "RP 4", and
     * no route gives "RP 1". getValue does not yet see a setMemRoute post that has not been
     * delivered.
     */
    public String generateNextRoutePointName() {
        int nextNumber = 1;
        // Obtenemos la ruta actual de memoria
        RouteModel currentRoute = memRoute.getValue();

        if (currentRoute != null && currentRoute.getRoutePoints() != null) {
            // El siguiente es el size actual + 1
            nextNumber = currentRoute.size() + 1;
        }

        return "RP " + nextNumber;
    }

    public ProfileModel getProfileModel() {
        return profileModel;
    }

}
