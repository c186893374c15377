package ibc.mobile.itrip.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import ibc.mobile.itrip.database.IbcDatabaseHelper;
import ibc.mobile.itrip.room.daos.TrackDao;
import ibc.mobile.itrip.room.daos.TrackPointDao;
import ibc.mobile.itrip.room.entities.Track;
import ibc.mobile.itrip.room.entities.TrackPoint;

/**
 * Room access to the track and trackpoint tables of itrip.db, the file IbcDatabaseHelper owns.
 * The entities match that helper's schema and the version is the same, so Room needs no
 * migration: on its first open Room validates the two tables and records its identity in the
 * file.
 */
@Database(entities = {Track.class, TrackPoint.class}, version = IbcDatabaseHelper.DATABASE_VERSION, exportSchema = false)
public abstract class IbcRoomDatabase extends RoomDatabase {

    private static volatile IbcRoomDatabase instance;

    public abstract TrackDao trackDao();

    public abstract TrackPointDao trackPointDao();

    public static IbcRoomDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (IbcRoomDatabase.class) {
                if (instance == null) {
                    // The SQLite helper creates or upgrades the file first, so that Room never
                    // creates it with only its two tables, nor finds an older version to migrate.
                    IbcDatabaseHelper.getInstance(context).getWritableDatabase();
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            IbcRoomDatabase.class, IbcDatabaseHelper.DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
