/*
 * Room generates both methods; getAllTracks returns LiveData that Room refreshes whenever the
 * track table changes, rows ordered by _id.
 */
package ibc.mobile.itrip.room.daos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import ibc.mobile.itrip.room.entities.Track;

import java.util.List;

@Dao
public interface TrackDao {

    @Insert
    void insert(Track track);

    @Query("SELECT * FROM track ORDER BY _id")
    LiveData<List<Track>> getAllTracks();
}
