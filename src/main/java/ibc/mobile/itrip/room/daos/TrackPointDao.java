package ibc.mobile.itrip.room.daos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import ibc.mobile.itrip.room.entities.TrackPoint;

import java.util.List;

@Dao
public interface TrackPointDao {

    @Insert
    void insertAll(List<TrackPoint> points);

    /**
     * The points of one track in the order they were stored.
     */
    @Query("SELECT * FROM trackpoint WHERE track_id = :trackId ORDER BY _id")
    LiveData<List<TrackPoint>> getPointsForTrack(int trackId);
}
