/*
 * Uploads each track flagged with sync = 1 to the tracks server as a KMZ archive. For a flagged
 * track owned by the current user, it first recomputes the track's length and last timestamp from
 * its trackpoints and writes them back through the content provider. It then builds a one-line KML
 * from the points in _id order, zips it, and posts it as multipart form data. A reply whose body
 * reports success stores the returned backup id and clears the sync flag, so the track is not sent
 * again. Any other outcome leaves the track flagged for a later run.
 */
package ibc.mobile.itrip.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.itrip.ITripApplication;
import ibc.mobile.itrip.Interfaces.MapRestApi;
import ibc.mobile.itrip.R;
import ibc.mobile.itrip.SyncPacket;
import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.kml.KmlModel;
import ibc.mobile.itrip.kml.LinePlacemarkModel;
import ibc.mobile.itrip.utils.ColorUtils;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.FormatUtils;
import ibc.mobile.itrip.utils.ServerUrl;
import ibc.mobile.itrip.viewmodels.DataViewModel;
import ibc.mobile.itrip.viewmodels.TracksViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The view models come from a ViewModelProvider whose owner is the application object, so toast
 * and data updates posted here go to the instances tied to that owner.
 */
public class TracksSendWorker extends Worker {
    private TracksViewModel tracksViewModel;
    private DataViewModel dataViewModel;
    private SQLiteDatabase db;

    public TracksSendWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        ITripApplication itripApplication = ((ITripApplication) getApplicationContext());
        tracksViewModel = new ViewModelProvider(itripApplication, itripApplication.getViewModelFactory()).get(TracksViewModel.class);
        dataViewModel = new ViewModelProvider(itripApplication, itripApplication.getViewModelFactory()).get(DataViewModel.class);

        IbcDatabaseHelper ibcDatabaseHelper = IbcDatabaseHelper.getInstance(context);
        // The raw database handle is used only for the two SELECT queries; every write in this
        // worker goes through the content resolver instead.
        db = ibcDatabaseHelper.getReadableDatabase();
    }

    @NonNull
    @Override
    public Result doWork() {
        File fileload;
        Retrofit retrofit;
        ContentValues values;
        MapRestApi client;
        Call<SyncPacket> call;
        Response<SyncPacket> response;
        MultipartBody.Part attachmentPart;
        RequestBody bodyOwner, bodyStampIni, bodyStampEnd, bodyLength, bodyScope, bodyTitle, bodyId, bodyColor;
        String hexColor;

        try {

            String old_owner = "";
            int old_scope = 0;
            int old_backupId = 0;
            String stampIni = "";
            String stampEnd = "";
            Double totalLength = 0D;

            // When the caller passes no "show_toast" key, the start and end toasts are shown.
            boolean showProgress = getInputData().getBoolean("show_toast", true);

            // This is the default colour; it is replaced below only for tracks whose color column
            // is not null.
            hexColor = ColorUtils.colorToHex(getApplicationContext().getColor(R.color.colorTrack));
            Date endDate = new Date(System.currentTimeMillis());
            Date startDate = new Date(System.currentTimeMillis());

            // A value of 1 in sync marks a track as waiting for upload; a confirmed upload sets it
            // to 0 further down.
            Cursor trackCursor = db.rawQuery("SELECT _id, scope, backup_id, stamp_ini, name, owner, color FROM track WHERE sync = ?;", new String[]{"1"});

            // If there are no pending tracks, no toast is shown and the worker still returns
            // success.
            if (trackCursor != null && trackCursor.moveToFirst()) {
                if (showProgress) {
                    dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_sending));
                }
                do {
                    // a failing track is logged and the next one is tried
                    try {
                        int track_id = trackCursor.getInt(trackCursor.getColumnIndexOrThrow("_id"));
                        int backup_id = trackCursor.getInt(trackCursor.getColumnIndexOrThrow("backup_id"));
                        String owner = trackCursor.getString(trackCursor.getColumnIndexOrThrow("owner"));
                        int scope = trackCursor.getInt(trackCursor.getColumnIndexOrThrow("scope"));
                        String title = trackCursor.getString(trackCursor.getColumnIndexOrThrow("name"));
                        // Spaces in the name become underscores, e.g. "Morning run" becomes
                        // "Morning_run". The result is used as both the placemark title and the
                        // title form field.
                        title = title.replace(' ', '_');
                        if (!trackCursor.isNull(trackCursor.getColumnIndexOrThrow("color"))) {
                            hexColor = trackCursor.getString(trackCursor.getColumnIndexOrThrow("color"));
                        }

                        stampIni = trackCursor.getString(trackCursor.getColumnIndexOrThrow("stamp_ini"));
                        stampEnd = trackCursor.getString(trackCursor.getColumnIndexOrThrow("stamp_ini"));
                        FormatUtils.sanitizeFileName(title);

                        // Tracks owned by anyone other than the signed-in user are skipped and
                        // keep sync = 1.
                        if (tracksViewModel.getSelfEmail().equals(owner)) {
                            // The aggregate query returns one row per track. ROUND is applied to
                            // the summed span lengths, e.g. spans of 12.4 and 7.3 sum to 19.7 and
                            // are stored as 20.0.
                            String trackPointsQuery = "SELECT ROUND(SUM(span_length)) as total_length, MAX(stamp) as last_stamp FROM trackpoint WHERE track_id = ?;";
                            Cursor trackPointCursor = db.rawQuery(trackPointsQuery, new String[]{String.valueOf(track_id)});

                            if (trackPointCursor != null) {
                                // The moveToFirst result is not checked, because an aggregate
                                // query without GROUP BY always yields one row.
                                trackPointCursor.moveToFirst();

                                values = new ContentValues();
                                totalLength = trackPointCursor.getDouble(trackPointCursor.getColumnIndexOrThrow("total_length"));
                                stampEnd = trackPointCursor.getString(trackPointCursor.getColumnIndexOrThrow("last_stamp"));

                                // Both stamps must match "yyyy-MM-dd HH:mm:ss"; a ParseException
                                // here lands in the per-track catch and skips the upload.
                                startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stampIni);
                                endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stampEnd);

                                values.put("stamp_end", stampEnd);
                                values.put("length", totalLength);
                                // The recomputed end stamp and length are saved before the upload
                                // is tried, so they persist even if sending fails.
                                getApplicationContext().getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + track_id), values, null, null);
                                trackPointCursor.close();
                            }

                            ContentResolver cr = getApplicationContext().getContentResolver();
                            Cursor cursor = cr.query(IbcProvider.TRACKPOINT_URI,
                                    new String[]{"_id", "stamp", "latitude", "longitude", "track_id"},
                                    "track_id = ?", new String[]{String.valueOf(track_id)}, "_id");
                            if (cursor != null) {
                                // A track with no points produces no KML, is not uploaded, and
                                // stays flagged.
                                if (cursor.moveToFirst()) {
                                    KmlModel kmlModel = new KmlModel();
                                    LinePlacemarkModel linePlacemarkModel = new LinePlacemarkModel();
                                    // The placemark timestamp is the start date formatted as date
                                    // and time, joined by "T" and followed by "Z".
                                    linePlacemarkModel.addTimestamp((new SimpleDateFormat("yyyy-MM-dd").format(startDate)) + "T" + (new SimpleDateFormat("HH:mm:ss").format(startDate)) + "Z");
                                    linePlacemarkModel.addTitle(title);
                                    kmlModel.addLinePlacemark(linePlacemarkModel);
                                    do {
                                        // Every point is appended to the single placemark added
                                        // above, in _id order, forming one line.
                                        LinePlacemarkModel firstPlacemark = kmlModel.getLinePlacemarks().get(0);
                                        double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                                        double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                                        firstPlacemark.addPoint(latitude, longitude);
                                    } while (cursor.moveToNext());
                                    cursor.close();

                                    int BUFFER_SIZE = 1024;
                                    // Both temporary files have fixed names in TMP_FOLDER, so each
                                    // track overwrites the previous track's files.
                                    File kmlFile = new File(Constants.TMP_FOLDER, "track_export.kml");
                                    // WRITE KML TO FILE
                                    FileOutputStream fileOutputStream = new FileOutputStream(kmlFile);
                                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                                    outputStreamWriter.write(kmlModel.toString());
                                    outputStreamWriter.flush();
                                    outputStreamWriter.close();
                                    // ZIP IT
                                    byte[] buffer = new byte[BUFFER_SIZE];
                                    File kmzFile = new File(Constants.TMP_FOLDER, "track_export.kmz");
                                    FileOutputStream kmzOutputStream = new FileOutputStream(kmzFile);
                                    ZipOutputStream zos = new ZipOutputStream(kmzOutputStream);
                                    // The archive holds one entry, the KML, under the same fixed
                                    // name.
                                    ZipEntry ze = new ZipEntry("track_export.kml");
                                    zos.putNextEntry(ze);
                                    FileInputStream in = new FileInputStream(kmlFile.getAbsolutePath());
                                    int len;
                                    // The KML is copied into the zip entry in chunks of up to 1024
                                    // bytes until read returns -1.
                                    while ((len = in.read(buffer)) > 0) {
                                        zos.write(buffer, 0, len);
                                    }
                                    in.close();
                                    zos.closeEntry();
                                    zos.close();

                                    // Only the KMZ is uploaded, so the plain KML is removed as
                                    // soon as it has been zipped.
                                    kmlFile.delete();
                                    old_owner = owner;
                                    old_scope = scope;
                                    old_backupId = backup_id;
                                    fileload = new File(kmzFile.getAbsolutePath());

                                    // A new Retrofit client is built for each uploaded track.
                                    retrofit = new Retrofit.Builder()
                                            .baseUrl(ServerUrl.of("https://tracks-server.example"))
                                            .addConverterFactory(GsonConverterFactory.create())
                                            .build();

                                    client = retrofit.create(MapRestApi.class);

                                    RequestBody requestFile = RequestBody.create(MediaType.parse("application/vnd.google-earth.kmz"), fileload);

                                    // The archive is sent in the multipart part named "file", with
                                    // the KMZ file's own name as its file name.
                                    attachmentPart = MultipartBody.Part.createFormData("file", fileload.getName(), requestFile);
                                    bodyTitle = RequestBody.create(MediaType.parse("text/plain"), title);
                                    bodyColor = RequestBody.create(MediaType.parse("text/plain"), hexColor);
                                    bodyOwner = RequestBody.create(MediaType.parse("text/plain"), old_owner);
                                    bodyStampIni = RequestBody.create(MediaType.parse("text/plain"), stampIni);
                                    bodyStampEnd = RequestBody.create(MediaType.parse("text/plain"), stampEnd);
                                    bodyScope = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(old_scope));
                                    bodyLength = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(totalLength));
                                    bodyId = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(old_backupId));

                                    //Generate the call
                                    call = client.uploadTrack(attachmentPart, bodyTitle, bodyOwner, bodyStampIni, bodyLength, bodyScope, bodyId, bodyColor);

                                    // execute() blocks until the server answers. It runs on the
                                    // worker's background thread, and an exception here ends this
                                    // track in the per-track catch.
                                    response = call.execute();
                                    if (response.isSuccessful()) {
                                        SyncPacket pack = response.body();
                                        // The sync flag is cleared only when the HTTP status is
                                        // successful and the parsed body says success; in every
                                        // other case the track is retried on a later run.
                                        if (pack != null && pack.getSuccess()) {

                                            values = new ContentValues();
                                            values.put("backup_id", pack.getSyncId());
                                            values.put("sync", 0);
                                            // The server-assigned sync id is stored as backup_id,
                                            // and this value is read again from the track row on
                                            // later runs.
                                            getApplicationContext().getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + track_id), values, null, null);
                                        }
                                    }

                                    // The KMZ is removed once the call returns, whether or not the
                                    // upload succeeded; if execute throws, this step is skipped.
                                    if (kmzFile.exists()) {
                                        kmzFile.delete();
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        // Per-track errors are only printed, so they never change the worker's
                        // overall result.
                        e.printStackTrace();
                    }

                } while (trackCursor.moveToNext());
                // The completion toast follows the loop even when some tracks failed inside it.
                trackCursor.close();

                if (showProgress) {
                    dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_completed));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failure is returned only for errors outside the per-track block, such as the initial
            // query or the colour lookup.
            return Result.failure();
        }

        return Result.success();
    }

}
