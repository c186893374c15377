/*
 * Replaces one route set in the database with the contents of a GeoJSON file. doWork reads the
 * file named by filepath, parses it with Gson, and inside one transaction deletes the routes and
 * points stored under set_name. It then walks the features in order, inserting a route row when a
 * new route id appears and one routepoint row per feature. Distance and bearing between
 * consecutive points are back-filled into the previous point. The last point of each route writes
 * that route's total length and its first and last point names, so features must arrive grouped by
 * route id, as RouteExportWorker writes them.
 */
package ibc.mobile.itrip.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.geojson.Feature;
import ibc.mobile.itrip.geojson.FeatureCollection;
import ibc.mobile.itrip.geojson.Geometry;
import ibc.mobile.itrip.geojson.RoutePointProperties;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.mapsforge.core.model.LatLong;

public class RoutesLoaderWorker extends Worker {

    private SQLiteDatabase db;

    private RoutesViewModel routesViewModel;

    Context context;

    public RoutesLoaderWorker(@NonNull Context context,
                           @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
        ITripApplication myApplication = (ITripApplication) getApplicationContext();
        routesViewModel = new ViewModelProvider(myApplication, myApplication.getViewModelFactory()).get(RoutesViewModel.class);
        this.context = context;
    }

    @Override
    public Result doWork() {
        long updated;
        RoutePointProperties properties;
        Geometry geometry;
        Integer previousId = null;
        FeatureCollection featureCollection = new FeatureCollection();
        String path = getInputData().getString("filepath");
        // The set name doubles as the owner that is compared with the profile email when marking
        // routes as custom.
        String owner = getInputData().getString("set_name");
        try {
            db = IbcDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
            Gson gson = new Gson();
            File file = new File(path);
            // The file's modification time becomes each inserted route's modified value, matching
            // what the export stored.
            updated = file.lastModified();
            String geoJsonString = readGeoJsonFromFile(file);
            featureCollection = gson.fromJson(geoJsonString, FeatureCollection.class);
            // An empty collection returns success before any transaction starts, leaving the
            // existing set untouched.
            if(!featureCollection.getFeatures().isEmpty()) {
                // The set is replaced in one transaction, so a failure below leaves the old set.
                db.beginTransaction();
                Cursor cursor = db.rawQuery("SELECT _id, uuid, showing FROM route WHERE set_name = ?;",
                        new String[]{owner});
                if (cursor.moveToFirst()) {
                    StringBuilder paramsStr = new StringBuilder();
                    String coma;
                    int i = 0;
                    int indexId = cursor.getColumnIndexOrThrow("_id");
                    do {
                        coma = (i > 0) ? "," : "";
                        // Builds a comma list of the set's route ids, e.g. routes 3 and 7 give
                        // "3,7"; the values are integers read from the database.
                        paramsStr.append(coma).append(cursor.getInt(indexId));
                        i++;
                    } while (cursor.moveToNext());
                    String params = paramsStr.toString();
                    // Points are deleted before their routes so no routepoint is left referring to
                    // a removed route.
                    db.execSQL("DELETE FROM routepoint WHERE route_id IN (" + params + ");");
                    db.execSQL("DELETE FROM route WHERE _id IN (" + params + ");");
                }
                cursor.close();
            } else {
                return Result.success();
            }
            // -1 marks a distance or bearing with no neighbour, as on the first point of each
            // route.
            double distanceBetween = -1;
            float bearing = -1;
            LatLong previousLatLong = null;
            Double totalLength = 0.0;
            String initialPoint = "", finalPoint;
            int i = 0;
            for (Feature eachFeature : featureCollection.getFeatures()) {
                properties = eachFeature.getProperties();
                geometry = eachFeature.getGeometry();
                Cursor routeCursor = db.rawQuery("select _id from route where _id = ?;",
                        new String[]{properties.getRouteId().toString()});
                int routeRows = routeCursor.getCount();
                routeCursor.close();
                // A route row is inserted only for a route id not yet present, and it keeps the
                // file's route id as _id. An empty uuid (a route saved without one) is stored as
                // NULL, as uuid is UNIQUE.
                if(routeRows == 0) { // RUTA NUEVA
                    ContentValues routeValues = new ContentValues();
                    routeValues.put("_id", properties.getRouteId());
                    routeValues.put("uuid", "".equals(properties.getUuid()) ? null : properties.getUuid());
                    routeValues.put("modified", updated);
                    routeValues.put("set_name", properties.getSetName());
                    routeValues.put("name", properties.getRoute());
                    // custom is 1 only when the set name equals the signed-in profile's email.
                    routeValues.put("custom", (owner.equals(routesViewModel.getProfileModel().getEmail())? 1 : 0));
                    routeValues.put("showing", 0);
                    db.insert("route", null, routeValues);
                }
                ContentValues values = new ContentValues();
                values.put("name", properties.getName());
                // GeoJSON coordinates are [longitude, latitude], so index 1 is stored as latitude.
                values.put("latitude", geometry.getCoordinates().get(1));
                values.put("longitude", geometry.getCoordinates().get(0));
                values.put("route_id", properties.getRouteId());
                // From the second point of a route on, the span from the previous point is written
                // back into that point as distance_next and bearing_next, and added to the route's
                // total.
                if(previousLatLong != null) {
                    distanceBetween = MapUtils.distanceBetween(previousLatLong.latitude, previousLatLong.longitude,
                            geometry.getCoordinates().get(1), geometry.getCoordinates().get(0));
                    bearing = MapUtils.bearingBetween(previousLatLong.latitude, previousLatLong.longitude,
                            geometry.getCoordinates().get(1), geometry.getCoordinates().get(0));
                    ContentValues prevPointValues = new ContentValues();
                    prevPointValues.put("bearing_next", bearing);
                    prevPointValues.put("distance_next", distanceBetween);
                    db.update("routepoint", prevPointValues, "_id = ?", new String[]{String.valueOf(previousId)});
                    totalLength += distanceBetween;
                }
                previousLatLong = new LatLong(geometry.getCoordinates().get(1), geometry.getCoordinates().get(0));
                // The new point gets the same span as span_length and bearing_prev; its
                // distance_next holds that value until the next point of the same route overwrites
                // it.
                values.put("distance_next", distanceBetween);
                values.put("span_length", distanceBetween);
                values.put("bearing_prev", bearing);
                values.put("bearing_next", -1);
                // The row id returned by insert is kept so the next point can update this row.
                previousId = (int) db.insert("routepoint", null, values);
                // Only the very first feature sets initialPoint here; later routes get it from the
                // reset below.
                if (i++ == 0) {
                    initialPoint = properties.getName();
                }
                RoutePointProperties nextPointProperties = new RoutePointProperties();
                // A route id of -1 stands for no next feature, so the last feature always closes
                // its route.
                nextPointProperties.setRouteId(-1);
                if(i < featureCollection.getFeatures().size()) {
                    Feature nextFeature = featureCollection.getFeatures().get(i);
                    nextPointProperties = nextFeature.getProperties();
                }
                // When the next feature has another route id, this point ends the route: e.g.
                // route ids 5, 5, 6 close route 5 at the second feature.
                if(!nextPointProperties.getRouteId().equals(properties.getRouteId())) {
                    finalPoint = properties.getName();
                    ContentValues routeValues = new ContentValues();
                    // The running total is rounded to the nearest whole number with Math.round
                    // before it is stored.
                    routeValues.put("length", Math.round(totalLength));
                    routeValues.put("point_ini", initialPoint);
                    routeValues.put("point_end", finalPoint);
                    db.update("route", routeValues, "_id = ?",
                            new String[] { properties.getRouteId().toString() });
                    routesViewModel.setUpdatedState(true);
                    // Resetting to -1 and null makes the next feature start a fresh route with no
                    // back-fill into this one.
                    distanceBetween = -1;
                    bearing = -1;
                    previousLatLong = null;
                    previousId = null;
                    totalLength = 0.0;
                    initialPoint = nextPointProperties.getName();
                }
            }
            // Only this call commits; any exception skips it, and endTransaction in finally then
            // rolls back every delete and insert.
            db.setTransactionSuccessful();
            return Result.success();
        }
        catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
        finally {
            if (db != null && db.inTransaction()) db.endTransaction();
        }
    }

    public String readGeoJsonFromFile(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from file.length(), cast to int, and its contents are decoded as
            // UTF-8.
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            return new String(data, StandardCharsets.UTF_8);
        }
    }

}
