/*
 * Creates two notification channels and posts one-off and progress notifications. Notification IDs
 * come from a counter kept in private shared preferences. Both show methods post on the progress
 * channel, so createDownloadChannel must run before them. The service channel's ID is public so
 * that other code can post on it once createServiceChannel has run.
 */
package ibc.mobile.itrip.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /*
    *   Channels
    *
    *   PROGRESS_CHANNEL_ID: Progress and completion notifications
    *   SERVICE_CHANNEL_ID: Foreground service notification
    * */
    public static final String SERVICE_CHANNEL_ID = "channel_service";
    private static final String PREFS_NAME = "NotifPreferences";
    private static final String PROGRESS_CHANNEL_ID = "channel_progress";
    private static final String KEY_NOTIFICATION_ID_COUNTER = "notification_id_counter";

    // Auxiliary methods for Notification IDs save and retrieval
    public static synchronized int getNextNotificationId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When the key is missing the counter starts from 0, so the first ID returned is 1. The
        // counter is never reset, and past Integer.MAX_VALUE the addition wraps to a negative
        // number.
        int currentId = sharedPreferences.getInt(KEY_NOTIFICATION_ID_COUNTER, 0);
        int nextId = currentId + 1;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_NOTIFICATION_ID_COUNTER, nextId);
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // together with synchronized, this keeps the read-increment-write step from handing out
        // the same ID twice within this process.
        editor.apply();

        return nextId;
    }

    // Auxiliary methods for channels creation
    public static void createDownloadChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "Mi canal de notificaciones";
        String description = "Canal para notificaciones de progreso";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        // Calling this again with the same ID does not create a duplicate channel, and a channel's
        // importance cannot be raised after it exists.
        NotificationChannel channel = new NotificationChannel(PROGRESS_CHANNEL_ID, name, importance);
        channel.setDescription(description);

        notificationManager.createNotificationChannel(channel);
    }
    public static void createServiceChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "Foreground Service Channel";
        String description = "Canal de notificaciones del Service";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // Sound, lights and vibration are turned off, so the foreground service notification stays
        // silent.
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    // Generic one-off notification
    public static void showNotif(Context context, int notifId, String title, String text) {
        // Posting on a channel that was never created shows nothing on Android 8 and later, which
        // is why createDownloadChannel must run first.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.notify(notifId, builder.build());
    }

    // Periodic progress generic notification
    public static void showProgressNotif(Context context, int notifId, String title, String text, int progress) {

        // The maximum is fixed at 100, so progress is a percentage; false selects a determinate
        // bar. setOnlyAlertOnce makes repeated updates to the same ID alert only the first time.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, progress, false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Posting again with the same notifId replaces the existing notification, which is how
        // periodic calls update one bar, and a later showNotif with that ID replaces the bar with
        // a completion message.
        manager.notify(notifId, builder.build());
    }

}
