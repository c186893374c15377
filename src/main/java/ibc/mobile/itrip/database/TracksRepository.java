/*
 * Gives callers access to tracks and their points through the two Room DAOs of the shared
 * database. Reads hand back the DAO's LiveData directly, so observers see later changes. Writes
 * are queued on one background thread and return at once.
 */
package ibc.mobile.itrip.database;

import android.content.Context;

import androidx.lifecycle.LiveData;

import ibc.mobile.itrip.room.IbcRoomDatabase;
import ibc.mobile.itrip.room.daos.TrackDao;
import ibc.mobile.itrip.room.daos.TrackPointDao;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TracksRepository {
    private final TrackDao trackDao;
    private final TrackPointDao trackPointDao;
    /**
     * A single worker runs the queued inserts one at a time in submission order, so a call to
     * insertTrack followed by insertTrackPoints reaches the DAOs in that order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public TracksRepository(Context context) {
        // Using the application context keeps the repository from holding on to an activity that
        // passes in its own context.
        IbcRoomDatabase db = IbcRoomDatabase.getInstance(context.getApplicationContext());
        trackDao = db.trackDao();
        trackPointDao = db.trackPointDao();
    }

    public LiveData<List<ibc.mobile.itrip.room.entities.Track>> getAllTracks() {
        return trackDao.getAllTracks();
    }

    public LiveData<List<ibc.mobile.itrip.room.entities.TrackPoint>> getPointsForTrack(int trackId) {
        return trackPointDao.getPointsForTrack(trackId);
    }

    public void insertTrack(ibc.mobile.itrip.room.entities.Track track) {
        // Returns before the insert runs and reports neither the result nor a generated id to the
        // caller.
        executor.execute(() -> trackDao.insert(track));
    }

    public void insertTrackPoints(List<ibc.mobile.itrip.room.entities.TrackPoint> points) {
        // The list is passed on by reference, so changes the caller makes to it before the task
        // runs change what gets inserted.
        executor.execute(() -> trackPointDao.insertAll(points));
    }
}
