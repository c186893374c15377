/*
 * Imports a KML or KMZ file given in the worker input into the app's content provider as
 * waypoints, tracks and track points. doWork reads the input flags and owner data into fields,
 * extracts the KML from a KMZ into the temp folder when needed, parses it with simpleKML and walks
 * the feature tree through parseFeature and parsePlacemark. Each Point becomes a waypoint row and
 * each LineString becomes a track row plus one row per coordinate, and the track's end stamp and
 * total length are written once all its points are in. The counters pointIndex and lineIndex are
 * reset for each run and supply default names.
 */
package ibc.mobile.itrip.workers;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.ekito.simpleKML.model.TimeStamp;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.MapUtils;
import ibc.mobile.itrip.viewmodels.PoisViewModel;
import ibc.mobile.itrip.viewmodels.TracksViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class KmlLoaderWorker extends Worker {
    /**
     * scope, backupId and ownerEmail are copied into every waypoint and track row this run
     * inserts.
     */
    private int scope;
    private int backupId;
    private String ownerEmail = "noowner@mail.example";
    /**
     * Counts LineStrings imported in this run; an unnamed track takes the current count, e.g.
     * "Track2".
     */
    private int lineIndex;
    /**
     * Counts Points imported in this run, named or not, so an unnamed third point is called "POI3"
     * even if the first two had names.
     */
    private int pointIndex;
    private TracksViewModel tracksViewModel;
    private PoisViewModel poisViewModel;

    public KmlLoaderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        tracksViewModel = new ViewModelProvider((ITripApplication) getApplicationContext(), ((ITripApplication) getApplicationContext()).getViewModelFactory()).get(TracksViewModel.class);
        poisViewModel = new ViewModelProvider((ITripApplication) getApplicationContext(), ((ITripApplication) getApplicationContext()).getViewModelFactory()).get(PoisViewModel.class);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Points are off and lines are on by default, scope defaults to -1 and backup_id defaults
        // to 0. The owner default on the field is replaced by whatever the input holds.
        boolean loadWaypoints = getInputData().getBoolean("points", false);
        boolean loadTracks = getInputData().getBoolean("lines", true);
        String kmlPath = getInputData().getString("filepath");
        ownerEmail = getInputData().getString("owner");
        backupId = getInputData().getInt("backup_id", 0);
        scope = getInputData().getInt("scope", -1);
        pointIndex = 0;
        lineIndex = 0;

        File kmlFile;
        Serializer kmlSerializer = new Serializer();

        boolean cleanFile = false;

        try {
            // For a KMZ, the name returned by unzip is relative to the temp folder, so it is
            // prefixed here and the extracted file is marked for deletion.
            if (kmlPath.endsWith(".kmz")) { // Si es un archivo zip, extraigo el kml y lo guardo en la carpeta temporal
                kmlPath = unzip(kmlPath);
                kmlPath = Constants.TMP_FOLDER + "/" + kmlPath;
                System.out.println("KMLPATH: " + kmlPath);
                cleanFile = true;
            }

            Kml kml;
            try (FileInputStream is = new FileInputStream(kmlPath)) {
                kml = kmlSerializer.read(is);
            }

            // parsear el kml
            Document document = (Document) kml.getFeature();

            // The root feature must be a Document; any other root type causes a cast exception,
            // and the run ends with failure.
            for (Feature f : document.getFeatureList()) {
                parseFeature(f, loadWaypoints, loadTracks);
            }
            // The extracted KML is deleted only on this success path; an exception earlier leaves
            // it in the temp folder.
            if (cleanFile) {
                kmlFile = new File(kmlPath);
                kmlFile.delete();
            }
            // The installed flags are set even when the file held no geometry of that kind.
            if (loadTracks) {
                tracksViewModel.setInstalledState(true);
            }
            if (loadWaypoints) {
                poisViewModel.setInstalledState(true);
            }

            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();

            return Result.failure();
        }
    }

    /**
     * Extracts KML and JPG entries from a KMZ into the temp folder and returns the name of the
     * last KML entry extracted, or "doc.kml" if none qualifies. Errors are only logged, so the
     * caller goes on with whatever name was picked.
     */
    public String unzip(String kmzPath) {
        String kmlFile = "doc.kml";

        try {
            FileInputStream fin = new FileInputStream(kmzPath);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                // Directories and KML files keep their path inside the archive, but only if
                // isInTmpFolder accepts that path; entries of any other type are skipped.
                if (ze.isDirectory()) {
                    dirChecker(ze.getName());//Si es un directorio, lo creo
                } else if (ze.getName().endsWith(".kml") && isInTmpFolder(ze.getName())) {
                    kmlFile = ze.getName();
                    FileOutputStream fout = new FileOutputStream(Constants.TMP_FOLDER + "/" + ze.getName());
                    // Copies one byte per read call until the end of the current entry.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }
                    zin.closeEntry();
                    fout.close();
                } else if (ze.getName().endsWith(".jpg")) {
                    // JPG entries are written under their last path segment only, so "files/a.jpg"
                    // becomes "a.jpg" directly in the temp folder.
                    FileOutputStream fout = new FileOutputStream(Constants.TMP_FOLDER + "/" + ze.getName().substring(ze.getName().lastIndexOf('/') + 1));

                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }
                    zin.closeEntry();
                    fout.close();
                }
            }
            zin.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }

        return kmlFile;
    }

    /**
     * Creates a directory from the archive under the temp folder, skipping names that resolve
     * outside it.
     */
    private void dirChecker(String dir) {
        if (!isInTmpFolder(dir)) {
            return;
        }
        File f = new File(Constants.TMP_FOLDER + "/" + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Compares canonical paths, so a name like "sub/doc.kml" is accepted while "../doc.kml"
     * resolves outside the temp folder and is rejected. An IOException counts as outside.
     */
    private boolean isInTmpFolder(String name) {
        try {
            String base = new File(Constants.TMP_FOLDER).getCanonicalPath();
            String target = new File(Constants.TMP_FOLDER + "/" + name).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recurses into Folders and hands Placemarks on. The check uses exact class equality, so a
     * subclass or any other feature type, such as a nested Document, is skipped.
     */
    private void parseFeature(Feature f, boolean loadPoints, boolean loadTracks) {
        if (f.getClass() == Folder.class) {
            Folder folder = (Folder) f;

            if (folder.getFeatureList() != null && folder.getFeatureList().size() > 0) {
                for (Feature feat : folder.getFeatureList()) {
                    parseFeature(feat, loadPoints, loadTracks);
                }
            }
        } else if (f.getClass() == Placemark.class) {
            Placemark placemark = (Placemark) f;
            parsePlacemark(placemark, loadPoints, loadTracks);
        }
    }

    /**
     * Each geometry is handled in its own try block, so a failure in one does not stop the other
     * geometries of the same placemark.
     */
    private void parsePlacemark(Placemark p, boolean loadPoints, boolean loadTracks) {
        for (Geometry g : p.getGeometryList()) {
            try {
                // With loadPoints false, a Point drops to the track branch, which handles only
                // LineStrings, so it is ignored.
                if (loadPoints && g.getClass() == Point.class) {
                    pointIndex++;
                    Point point = (Point) g;
                    Coordinate coord = point.getCoordinates();
                    ContentValues cv = new ContentValues();
                    // An empty or missing name falls back to "POI" plus the running point count.
                    String pointName = (p.getName() != null && !p.getName().isEmpty() ? p.getName() : "POI" + pointIndex);
                    cv.put("name", pointName);

                    if (p.getTimePrimitive() != null) {
                        String whenStr = ((TimeStamp) p.getTimePrimitive()).getWhen();
                        if (whenStr.length() > 0) {
                            // Expects a stamp shaped like dateTtimeZ: the last character is
                            // dropped and the T is replaced by a space, giving "date time". A
                            // stamp without a T throws, and the point is not inserted.
                            String[] whenArr = whenStr.substring(0, whenStr.length() - 1).split("T");
                            cv.put("stamp", whenArr[0] + " " + whenArr[1]);
                        }
                    }
                    cv.put("latitude", coord.getLatitude());
                    cv.put("longitude", coord.getLongitude());
                    if (p.getDescription() != null) { // Extraigo la descripción, si es que hay
                        // Notes keep the description up to the first "<img". The image file name
                        // is the text between "files/" and ".jpg", e.g. "text<img
                        // src='files/abc.jpg'>" gives notes "text" and imagefile "abc".
                        cv.put("notes", p.getDescription().indexOf("<img") == -1 ? p.getDescription() : p.getDescription().substring(0, p.getDescription().indexOf("<img"))); // Find where img appears, and copy the string before it

                        if (p.getDescription().indexOf("<img") != -1) { // Si hay imagen, extraigo el nombre del archivo y lo guardo en la BD
                            cv.put("imagefile", p.getDescription().substring(p.getDescription().indexOf("files/") + 6, p.getDescription().indexOf(".jpg")).trim()); // Take the text between "files/" and ".jpg"
                        }
                    }
                    // The style URL loses its first character, e.g. "#buoy" becomes "buoy"; with
                    // no style the icon is "marker".
                    cv.put("icon", p.getStyleUrl() != null ? p.getStyleUrl().substring(1) : "marker");
                    cv.put("owner", ownerEmail);
                    cv.put("scope", scope);
                    cv.put("backup_id", backupId);
                    cv.put("showing", 0);
                    getApplicationContext().getContentResolver().insert(IbcProvider.WAYPOINT_URI, cv);
                } else if (loadTracks) {
                    if (g.getClass() == LineString.class) {
                        lineIndex++;
                        LineString line = (LineString) g;
                        ContentValues cv = new ContentValues();

                        String trackName = (p.getName() != null && !p.getName().isEmpty() ? p.getName() : "Track" + lineIndex);
                        cv.put("name", trackName);
                        String start = null, finish = null;

                        if (p.getTimePrimitive() != null) {
                            String whenStr = ((TimeStamp) p.getTimePrimitive()).getWhen();
                            start = whenStr;
                            if (whenStr.length() > 0) {
                                String[] whenArr = whenStr.substring(0, whenStr.length() - 1).split("T");
                                cv.put("stamp_ini", whenArr[0] + " " + whenArr[1]);
                            }

                        }
                        cv.put("owner", ownerEmail);
                        cv.put("scope", scope);
                        cv.put("backup_id", backupId);
                        cv.put("showing", 0);
                        Uri newTrack = getApplicationContext().getContentResolver().insert(IbcProvider.TRACK_URI, cv);
                        // The new track's id is the last segment of the URI returned by the
                        // provider, and each track point row refers to it.
                        int newTrackId = Integer.parseInt(newTrack.getLastPathSegment());

                        Coordinates coords = line.getCoordinates();
                        Coordinate prevCoord = null;
                        Double acumulatedDistance = 0.0;
                        finish = start;
                        for (Coordinate coord : coords.getList()) {
                            ContentValues trackCV = new ContentValues();
                            trackCV.put("latitude", coord.getLatitude());
                            trackCV.put("longitude", coord.getLongitude());
                            trackCV.put("track_id", newTrackId);
                            trackCV.put("speed", 0);
                            // Every point gets the same stamp, built from the placemark's single
                            // timestamp, so finish ends up equal to the start value in "date time"
                            // form. Without a timestamp, finish keeps the start value of null.
                            if (start != null && start.length() > 0) {
                                String whenStr = start;
                                String[] whenArr = whenStr.substring(0, whenStr.length() - 1).split("T");
                                String instant = whenArr[0] + " " + whenArr[1];
                                finish = instant;
                                trackCV.put("stamp", instant);
                            }
                            // The first point has a span of zero; each later one stores its
                            // distance from the previous point, and the sum becomes the track
                            // length.
                            if (prevCoord == null) {
                                trackCV.put("span_length", 0);
                            } else { // Entre puntos, escribo la distancia y luego acumulo para guardar la distancia total al final
                                double distance = MapUtils.distanceBetween(prevCoord.getLatitude(), prevCoord.getLongitude(), coord.getLatitude(), coord.getLongitude());
                                trackCV.put("span_length", distance);
                                acumulatedDistance += distance;
                            }
                            prevCoord = coord;
                            getApplicationContext().getContentResolver().insert(IbcProvider.TRACKPOINT_URI, trackCV);
                        }
                        // Escribir la última fecha (fin), y el total de la distancia en el registro del track
                        ContentValues updateCV = new ContentValues();
                        updateCV.put("stamp_end", finish);
                        // The track row is inserted before its points and updated only here, after
                        // all of them, with the length rounded to a whole number.
                        updateCV.put("length", Math.round(acumulatedDistance));
                        getApplicationContext().getContentResolver().update(newTrack, updateCV, null, null);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds nothing to the base behaviour, so a stop request does not interrupt an import already
     * running.
     */
    @Override
    public void onStopped() {
        super.onStopped();
    }
}
