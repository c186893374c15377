package ibc.mobile.itrip.room.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of the track table, as created by IbcDatabaseHelper: column names, types, NOT NULL and
 * defaults match that schema, so Room accepts the existing table.
 */
@Entity(tableName = "track")
public class Track {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "stamp_ini")
    public String stampIni;

    @ColumnInfo(name = "stamp_end")
    public String stampEnd;

    @ColumnInfo(name = "length")
    public Double length;

    @ColumnInfo(name = "showing")
    public Integer showing;

    @ColumnInfo(name = "color")
    public String color;

    @ColumnInfo(name = "owner")
    public String owner;

    @ColumnInfo(name = "backup_id", defaultValue = "0")
    public int backupId;

    @ColumnInfo(name = "scope", defaultValue = "0")
    public int scope;

    @ColumnInfo(name = "sync", defaultValue = "0")
    public int sync;
}
