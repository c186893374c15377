/*
 * Background job that trims and backfills local tables, then queues uploads. It deletes old aisraw
 * rows, sets the stored email as owner of tracks and waypoints that have none, marks routes
 * without a custom flag as "0", closes the database, and enqueues TracksSendWorker and
 * PoisSendWorker as unique work with show_toast set to false. Any exception ends the job in
 * failure.
 */
package ibc.mobile.itrip.workers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.utils.AndroidPreferences;
import ibc.mobile.itrip.utils.PreferencesFacade;

/**
 * Task that clean database data.
 */
public class CleanDatabaseWorker extends Worker {
    PreferencesFacade validationPrefs;
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String EMAIL = "email";

    /**
     * Preferences are read from the "iTripValidPrefs" file in private mode.
     */
    public CleanDatabaseWorker(Context context, WorkerParameters params) {
        super(context, params);
        // The email read from here becomes the owner of unowned tracks and waypoints; when it is
        // absent an empty string is written, which is not NULL, so later runs leave those rows
        // alone.
        validationPrefs = new AndroidPreferences(context.getSharedPreferences(
                ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
    }

    @Override
    public Result doWork() {
        try {
            // The SQL steps run without a transaction, so an exception midway leaves earlier
            // changes applied. The aisraw delete keeps ids above max(_id) - 900000: with a max of
            // 1,000,000, ids below 100,000 go; on an empty table the subquery is NULL and nothing
            // is deleted.
            SQLiteDatabase db = IbcDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();

            //clean aisraw data (keep only the latest 900000 rows)
            db.execSQL("DELETE FROM aisraw WHERE _id < (select max(_id) - 900000 from aisraw);");

            //privatize older tracks
            db.execSQL("UPDATE track SET owner = ? WHERE owner IS NULL;", new String[]{validationPrefs.getString(EMAIL, "")});

            //privatize older points
            db.execSQL("UPDATE waypoint SET owner = ? WHERE owner IS NULL;", new String[]{validationPrefs.getString(EMAIL, "")});

            // GPX imports in GpxRoutesLoaderWorker write custom as 1, so this only labels routes
            // that never got the column set.
            db.execSQL("UPDATE route SET custom = ? WHERE custom IS NULL;", new String[]{"0"});

            db.close();

            //send all tracks
            Data inputDataModification = new Data.Builder()
                    .putBoolean("show_toast", false)
                    .build();
            OneTimeWorkRequest trackSendRequest =
                    new OneTimeWorkRequest.Builder(TracksSendWorker.class)
                            .setInputData(inputDataModification)
                            .build();
            String trackSendTag="tracks_send_work";
            // Cancelling by name and then enqueuing with REPLACE drops any pending or running
            // upload under that name in favour of this request; the same pattern is repeated for
            // points below.
            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(trackSendTag);
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(trackSendTag, ExistingWorkPolicy.REPLACE, trackSendRequest);

            //send all pois
            inputDataModification = new Data.Builder()
                    .putBoolean("show_toast", false)
                    .build();
            OneTimeWorkRequest poisSendRequest =
                    new OneTimeWorkRequest.Builder(PoisSendWorker.class)
                            .setInputData(inputDataModification)
                            .build();
            String poisSendTag="pois_send_work";
            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(poisSendTag);
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(poisSendTag, ExistingWorkPolicy.REPLACE, poisSendRequest);

            return Result.success();
        } catch (Exception e) {
            // Failure rather than retry, so WorkManager does not run this job again after an
            // exception.
            e.printStackTrace();
            return Result.failure();
        }
    }
}
