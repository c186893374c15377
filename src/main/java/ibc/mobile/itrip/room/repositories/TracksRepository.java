/*
 * Gives one place to read and write recorded tracks and their points through the Room DAOs. Reads
 * hand back the DAO's LiveData unchanged, while inserts are queued on a private single-thread
 * executor, so they run off the calling thread.
 */
package ibc.mobile.itrip.room.repositories;

import android.content.Context;

import androidx.lifecycle.LiveData;

import ibc.mobile.itrip.room.IbcRoomDatabase;
import ibc.mobile.itrip.room.daos.TrackDao;
import ibc.mobile.itrip.room.daos.TrackPointDao;
import ibc.mobile.itrip.room.entities.Track;
import ibc.mobile.itrip.room.entities.TrackPoint;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TracksRepository {

    private final TrackDao trackDao;
    private final TrackPointDao trackPointDao;
    /**
     * With one worker thread, writes from one repository instance run one at a time in the order
     * they were submitted, so a track queued before its points is written first; both insert
     * methods return before the write has happened.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public TracksRepository(Context context) {
        IbcRoomDatabase db = IbcRoomDatabase.getInstance(context.getApplicationContext());
        trackDao = db.trackDao();
        trackPointDao = db.trackPointDao();
    }

    public LiveData<List<Track>> getAllTracks() {
        return trackDao.getAllTracks();
    }

    public LiveData<List<TrackPoint>> getPointsForTrack(int trackId) {
        return trackPointDao.getPointsForTrack(trackId);
    }

    public void insertTrack(Track track) {
        executor.execute(() -> trackDao.insert(track));
    }

    public void insertTrackPoints(List<TrackPoint> points) {
        executor.execute(() -> trackPointDao.insertAll(points));
    }
}
