/*
 * Exports every route of one named set as a GeoJSON FeatureCollection file and marks those routes
 * as changed locally. doWork joins route with routepoint for the set_name passed in. It turns each
 * point into a Point feature carrying its route, position and uuid. The collection is written to
 * Routes/<set name>.geojson under the app's files directory, and the file's absolute path is
 * returned as output. A set with no points makes the work fail.
 */
package ibc.mobile.itrip.workers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.geojson.Feature;
import ibc.mobile.itrip.geojson.FeatureCollection;
import ibc.mobile.itrip.geojson.Geometry;
import ibc.mobile.itrip.geojson.RoutePointProperties;
import ibc.mobile.itrip.helpers.GeoJsonConverter;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteExportWorker extends Worker {

    private SQLiteDatabase db;
    private RoutesViewModel routesViewModel;

    public RouteExportWorker(@NonNull Context context,
                             @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
        ITripApplication myApplication = (ITripApplication) getApplicationContext();
        routesViewModel = new ViewModelProvider(myApplication, myApplication.getViewModelFactory()).get(RoutesViewModel.class);
        db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
    }

    @Override
    public Result doWork() {
        String setName = getInputData().getString("set_name");
        try {
            // Ordering by route_id and then by point _id keeps each route's points together and in
            // insertion order, which the position counter relies on.
            String query = "SELECT s1.set_name, s2.route_id, s1.uuid, s1.name as route, s2.name, s2.latitude, s2.longitude"
                    + " FROM route s1 JOIN routepoint s2 ON s1._id = s2.route_id"
                    + " WHERE s1.set_name = ? ORDER BY s2.route_id, s2._id";
            FeatureCollection featureCollection = new FeatureCollection();
            Cursor routeCursor = db.rawQuery(query, new String[]{setName});
            if(routeCursor != null && routeCursor.moveToFirst()) {
                int actualRouteId = 0;
                String currentRouteName = "";
                int position = 0;
                String geoJsonString;
                int routeIdColumnIndex    = routeCursor.getColumnIndexOrThrow("route_id");
                int uuidColumnIndex       = routeCursor.getColumnIndexOrThrow("uuid");
                int setNameColumnIndex    = routeCursor.getColumnIndexOrThrow("set_name");
                int pointNameColumnIndex  = routeCursor.getColumnIndexOrThrow("name");
                int latitudeColumnIndex   = routeCursor.getColumnIndexOrThrow("latitude");
                int longitudeColumnIndex  = routeCursor.getColumnIndexOrThrow("longitude");
                do {
                    actualRouteId = routeCursor.getInt(routeIdColumnIndex);
                    setName = routeCursor.getString(setNameColumnIndex);
                    String routeName = routeCursor.getString(routeCursor.getColumnIndexOrThrow("route"));
                    // Position restarts whenever the route name changes, e.g. rows for routes A,
                    // A, B get positions 0, 1, 0; it is keyed on the name, not on the route id.
                    if(!routeName.equals(currentRouteName)) {
                        position = 0;
                        currentRouteName = routeName;
                    }
                    String pointName = routeCursor.getString(pointNameColumnIndex);
                    // A NULL uuid is exported as an empty string, which RoutesLoaderWorker turns
                    // back into NULL on import.
                    String uuid = "";
                    if(!routeCursor.isNull(uuidColumnIndex))
                        uuid = routeCursor.getString(uuidColumnIndex);
                    double latitude = routeCursor.getDouble(latitudeColumnIndex);
                    double longitude = routeCursor.getDouble(longitudeColumnIndex);
                    RoutePointProperties routePointProperties = new RoutePointProperties(pointName, routeName,
                            position, actualRouteId, uuid,  setName);
                    // GeoJSON order is longitude first, then latitude.
                    List<Double> coordinates = new ArrayList<>(Arrays.asList(longitude, latitude));
                    Geometry geometry = new Geometry("Point", coordinates);
                    Feature feature = new Feature(geometry, routePointProperties);
                    featureCollection.addFeature(feature);

                    position++;
                } while(routeCursor.moveToNext());

                geoJsonString = GeoJsonConverter.toGeoJson(featureCollection);
                String directoryName = "/Routes";
                File directory = new File(getApplicationContext().getFilesDir() + directoryName);
                // The file name comes from the set name read from the last row, which equals the
                // input because of the WHERE filter.
                File file = new File(directory, setName + ".geojson");
                GeoJsonConverter.saveToFile(featureCollection, file);
                if(file.exists()) {
                    // A writable handle is fetched here because the field still holds the readable
                    // one opened in the constructor.
                    db = IbcDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
                    // The file's modification time in milliseconds becomes the modified stamp of
                    // every route in the set, and sync is reset to 0.
                    db.execSQL("UPDATE route SET modified = ?, sync = ? WHERE set_name = ?",
                            new String[]{Long.toString(file.lastModified()), "0", setName});
                }
                System.out.println("GEOJSON: " + geoJsonString);
                routeCursor.close();
                // The absolute path is handed on as output data under filepath, the same key
                // RoutesLoaderWorker reads its input from.
                Data outputData = new Data.Builder().putString("filepath", file.getAbsolutePath()).build();
                return Result.success(outputData);

            } else {
                // An empty result, e.g. an unknown set name, ends as Result.failure() through the
                // catch below.
                throw new Exception("No se encontraron datos");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

}
