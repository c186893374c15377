/*
 * Imports a GPX file chosen by URI on a background thread and stores its routes and route points
 * through the app's content provider, then shows a toast with the outcome. doInBackground copies
 * the input stream to a time-stamped file in the external cache and parses that copy. When the
 * route flag is set and the file has routes, it may first delete the existing non-custom routes,
 * then inserts each route and its points in order. Each point insert also updates the row of the
 * point before it, so the points of one route must be written in sequence. Any exception ends the
 * work with false.
 */
package ibc.mobile.itrip.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.widget.Toast;

import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.parsers.GpxParser;
import ibc.mobile.itrip.parsers.GpxRoutePoint;
import ibc.mobile.itrip.utils.FormatUtils;
import ibc.mobile.itrip.utils.MapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.mapsforge.core.model.LatLong;

/**
 * Takes one Uri, and only params[0] is read; the Boolean result goes to onPostExecute.
 */
public class UpdateRoutesTask extends AsyncTask<Uri, Void, Boolean> {

    private Context context;
    /**
     * With 0, every route whose custom is NULL is deleted before the import and the new routes are
     * stored without custom. With 1, existing routes stay and the new ones get custom = 1. Any
     * other value neither deletes nor marks.
     */
    private int custom;
    /**
     * Set during doInBackground to the cache copy that the parser reads.
     */
    private File dstFile;
    private boolean wpt;
    private boolean tck;
    /**
     * Of the three flags, only rte leads to database writes here; with it false nothing is stored.
     */
    private boolean rte;

    public UpdateRoutesTask(Context context, int custom, boolean wpt, boolean tck, boolean rte) {
        this.context = context;
        this.custom = custom;
        this.wpt = wpt;
        this.tck = tck;
        this.rte = rte;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(Uri... params) {
        try {
            GpxParser gpxParser;

            Uri uri = params[0];
            // Falls back to the full Uri string when no display name is found.
            String gpxName = getFileNameFromUri(context, uri);
            InputStream is = context.getContentResolver().openInputStream(uri);

            // Crea un archivo temporal en la carpeta de cache externa de la app
            String cacheFileName = new SimpleDateFormat("HHmmss").format(new Date()) + "_" + FormatUtils.sanitizeFileName(gpxName);
            // The name is the current HHmmss plus the sanitized display name, so 14:30:05 and
            // "Ruta Año.gpx" give 143005_Ruta_Ano.gpx.
            dstFile = new File(context.getExternalCacheDir(), cacheFileName);

            // copia contenido al archivo temporal
            try (is; OutputStream os = new FileOutputStream(dstFile)) {
                // The try-with-resources closes both the input and the output stream after the
                // copy, also when it throws.
                IOUtils.copy(is, os);
            }

            // Procesa archivo importado
            gpxParser = new GpxParser(dstFile.getAbsolutePath());
            // When parse() returns false nothing is stored, and the method still returns true.
            if (gpxParser.parse()) {
                if (tck) {
                    if (gpxParser.getTracks().size() > 0) {}
                }
                if (rte) {
                    // Procesa Rutas
                    if (gpxParser.getRoutes().size() > 0) {
                        if (custom == 0) {
                            // borra todas las rutas no personalizadas

                            // busca las rutas a borrar
                            Integer routeId;
                            // Points are deleted per route id first and the routes afterwards, so
                            // no route point is left pointing at a deleted route.
                            Cursor routes = context.getContentResolver().query(IbcProvider.ROUTE_URI, new String[] {"_id"}, "custom IS NULL", null, null);
                            if (routes != null) {
                                // On an empty cursor isAfterLast is already true, so the loop body
                                // never runs.
                                routes.moveToFirst();
                                while (! routes.isAfterLast()) {
                                    routeId = routes.getInt(routes.getColumnIndexOrThrow("_id"));
                                    // borra rutepoints de cada ruta
                                    context.getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, "route_id = ?", new String[] {routeId.toString()});
                                    routes.moveToNext();
                                }
                                routes.close();
                            }
                            // Borra las rutas
                            context.getContentResolver().delete(IbcProvider.ROUTE_URI, "custom IS NULL", null);
                        }
                        // Recorre cada ruta de la lista importada
                        for (GpxParser.Route rte : gpxParser.getRoutes()) {
                            // crea la ruta
                            ContentValues values = new ContentValues();
                            values.put("name", rte.getName());
                            values.put("showing", 0);
                            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The point times are multiplied by 1000, from seconds to
                            // milliseconds, for Date, and are formatted in the device's default
                            // time zone.
                            values.put("stamp_ini", fmt.format(new Date(rte.getFirstPointTime() * 1000L)));
                            values.put("stamp_end", fmt.format(new Date(rte.getLastPointTime() * 1000L)));
                            if (custom == 1) {
                                values.put("custom", custom);
                            }
                            // uri now holds the new route's URI; its last path segment is stored
                            // below as route_id.
                            uri = context.getContentResolver().insert(IbcProvider.ROUTE_URI, values);
                            // Creamos los routepoints
                            List<GpxRoutePoint> rtePoints = rte.getPoints();
                            // distance and bearing_prev stay -1 for the first point, which has no
                            // predecessor.
                            double distance = -1;
                            float bearing_prev = -1;
                            LatLong lastTrkPnt = null;
                            // Holds the URI from the previous point's insert, so that row can be
                            // updated once the next point is known.
                            Uri uriToUpdate = null;
                            for (GpxRoutePoint rtePt : rtePoints) {
                                // guarda el routepoint en la base de datos asociado a la ruta
                                values = new ContentValues();
                                values.put("name", rtePt.getName());
                                values.put("latitude", rtePt.getLatitude());
                                values.put("longitude", rtePt.getLongitude());
                                values.put("route_id", uri.getLastPathSegment());
                                // For points A, B, C: A is stored with -1 values; at B, A gets
                                // bearing_next and distance_next for A to B; at C, B gets them for
                                // B to C; C keeps bearing_next -1.
                                if (lastTrkPnt != null) {
                                    distance = MapUtils.distanceBetween(lastTrkPnt.latitude, lastTrkPnt.longitude, rtePt.getLatitude(), rtePt.getLongitude());
                                    bearing_prev = MapUtils.bearingBetween(lastTrkPnt.latitude, lastTrkPnt.longitude, rtePt.getLatitude(), rtePt.getLongitude());
                                    // update previous routepoint
                                    ContentValues updValues = new ContentValues();
                                    updValues.put("bearing_next", bearing_prev);
                                    updValues.put("distance_next", distance);
                                    context.getContentResolver().update(uriToUpdate, updValues, null, null);
                                }
                                lastTrkPnt = new LatLong(rtePt.getLatitude(), rtePt.getLongitude());
                                // insert the current routepoint
                                values.put("distance_next", distance);
                                values.put("span_length", distance);
                                values.put("bearing_prev", bearing_prev);
                                values.put("bearing_next", -1);
                                uriToUpdate = context.getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, values);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed insert after the deletions, is only printed and
            // reported as false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // False means the import stopped on an error, with none or only part of the routes stored.
        Toast.makeText(context, result ? "Rutas cargadas!" : "No se pudieron cargar las rutas", Toast.LENGTH_SHORT).show();
    }

    private String getFileNameFromUri(Context context, Uri uri) {
        String result = null;
        // Caso de Uri del tipo Content
        if (Objects.equals(uri.getScheme(), "content")) {
            String[] projection = { OpenableColumns.DISPLAY_NAME };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(columnIndex);
                }
            } finally {
                // Closes the cursor even when getColumnIndexOrThrow throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.toString();
        }
        return result;
    }

}
