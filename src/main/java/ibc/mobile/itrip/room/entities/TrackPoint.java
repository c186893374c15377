package ibc.mobile.itrip.room.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A row of the trackpoint table, as created by IbcDatabaseHelper: same columns, the foreign key
 * to track(_id) with cascading delete and update, and the index index_trackpoint_track_id.
 */
@Entity(tableName = "trackpoint",
        foreignKeys = @ForeignKey(entity = Track.class,
                parentColumns = "_id",
                childColumns = "track_id",
                onDelete = ForeignKey.CASCADE,
                onUpdate = ForeignKey.CASCADE),
        indices = @Index(value = "track_id", name = "index_trackpoint_track_id"))
public class TrackPoint {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    @ColumnInfo(name = "stamp")
    public String stamp;

    @ColumnInfo(name = "latitude")
    public Double latitude;

    @ColumnInfo(name = "longitude")
    public Double longitude;

    @ColumnInfo(name = "course")
    public Double course;

    @ColumnInfo(name = "speed")
    public Double speed;

    @ColumnInfo(name = "span_length")
    public Double spanLength;

    @ColumnInfo(name = "track_id")
    public int trackId;
}
