/*
 * Imports the routes of a GPX file into the route and route point tables through the content
 * provider. For each parsed route it inserts a route row, then its points in order; after each new
 * point the previous one is updated with distance and bearing to it. The summed length and the
 * first and last point names are written back to the route at the end. Input comes from
 * "filepath", "set_name" and "modified".
 */
package ibc.mobile.itrip.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.parsers.GpxParser;
import ibc.mobile.itrip.parsers.GpxRoutePoint;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.viewmodels.RoutesViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;

public class GpxRoutesLoaderWorker extends Worker {

    private SQLiteDatabase db;
    private RoutesViewModel routesViewModel;
    Context context;

    public GpxRoutesLoaderWorker(Context context, WorkerParameters params) {
        super(context, params);
        //viewmodel init
        ITripApplication iTripApplication = (ITripApplication) getApplicationContext();
        routesViewModel = new ViewModelProvider(iTripApplication, iTripApplication.getViewModelFactory()).get(RoutesViewModel.class);
        this.context=context;
    }

    @Override
    public Result doWork() {
        String filePath = getInputData().getString("filepath");
            String set = getInputData().getString("set_name");
            // Stored as a long, narrowed to int; absent means 0.
            int modified = (int) getInputData().getLong("modified", 0);
            try{
                db = IbcDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
                GpxParser parser = new GpxParser(filePath);
                // A file that fails to parse or holds no routes still ends in success with nothing
                // inserted.
                if(parser.parse() && parser.getRoutes().size()>0){
                    for(GpxParser.Route route : parser.getRoutes()){
                        ContentValues routeValues = new ContentValues();
                        routeValues.put("name", route.getName());
                        routeValues.put("set_name", set);
                        routeValues.put("custom", 1);
                        routeValues.put("showing", 0);
                        routeValues.put("modified", modified);
                        SimpleDateFormat iniSdf =
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Point times are multiplied by 1000, so they are read as seconds and
                        // turned into milliseconds; formatting uses the default locale and time
                        // zone.
                        routeValues.put("stamp_ini",iniSdf.format(new Date(route.getFirstPointTime()*1000L)));

                        SimpleDateFormat endSdf =
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        routeValues.put("stamp_end",endSdf.format(new Date(route.getLastPointTime()*1000L)));



                        // The last path segment of this URI becomes route_id for every point; a
                        // null URI would throw below and fail the job.
                        Uri routeUri = context.getContentResolver().insert(IbcProvider.ROUTE_URI, routeValues);

                        // latestRoutePoint and latestLatLong describe the previously inserted
                        // point; lastDistance and lastBearing hold the leg into the current point,
                        // with -1 meaning there was no previous point.
                        int routePointCount = 0;
                        Double lengthRoute = 0D;
                        Uri latestRoutePoint = null;
                        LatLong latestLatLong = null;
                        double lastDistance = -1;
                        float lastBearing = -1;
                        String ini = "";
                        String end = "";
                        List<GpxRoutePoint> points = route.getPoints();
                        for (GpxRoutePoint point : points) {
                            if (routePointCount == 0){
                                ini = point.getName();
                            }
                            // In a single-point route that point is both ini and end.
                            if (points.size() == routePointCount + 1) {
                                end = point.getName();
                            }
                            ContentValues routePointValues = new ContentValues();
                            routePointValues.put("name",point.getName());
                            routePointValues.put("latitude", point.getLatitude());
                            routePointValues.put("longitude", point.getLongitude());

                            routePointValues.put("route_id", routeUri.getLastPathSegment());
                            if (latestLatLong != null) {
                                // From the second point on, the leg from the previous point is
                                // stored on the previous row as its outgoing distance and bearing
                                // and added to the route length.
                                lastDistance = MapUtils.distanceBetween(latestLatLong.latitude, latestLatLong.longitude, point.getLatitude(), point.getLongitude());
                                lastBearing = MapUtils.bearingBetween(latestLatLong.latitude, latestLatLong.longitude, point.getLatitude(), point.getLongitude());
                                ContentValues updateRoutePointValues = new ContentValues();
                                updateRoutePointValues.put("bearing_next", lastBearing);
                                updateRoutePointValues.put("distance_next", lastDistance);
                                context.getContentResolver().update(latestRoutePoint, updateRoutePointValues, null, null);
                                lengthRoute += lastDistance;
                            }
                            latestLatLong = new LatLong(point.getLatitude(), point.getLongitude());
                            // distance_next is provisional: set to the incoming leg here and
                            // overwritten with the outgoing one when the next point arrives. For
                            // points A, B, C: A gets -1 then AB, B gets AB then BC, C keeps BC.
                            // span_length keeps the incoming leg, -1 for A.
                            routePointValues.put("distance_next", lastDistance);
                            routePointValues.put("span_length", lastDistance);
                            routePointValues.put("bearing_prev", lastBearing);
                            // Stays -1 on the last point, which has no following leg.
                            routePointValues.put("bearing_next", -1);
                            latestRoutePoint = context.getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, routePointValues);
                            routePointCount++;
                        }

                        ContentValues routeUpdateValues = new ContentValues();
                        // Sum of all legs, rounded to the nearest whole number.
                        routeUpdateValues.put("length", Math.round(lengthRoute));
                        routeUpdateValues.put("point_ini", ini);
                        routeUpdateValues.put("point_end", end);
                        // Written only after all points, so the length includes every leg.
                        getApplicationContext().getContentResolver().update(routeUri, routeUpdateValues, null, null);
                    }
                }
                return Result.success();
            }catch (Exception e){
                // Any exception gives failure without retry, and routes and points already
                // inserted are kept.
                return Result.failure();
            }
    }
}
