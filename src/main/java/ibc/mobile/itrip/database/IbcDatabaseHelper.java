/*
 * Creates and migrates the SQLite database itrip.db through SQLiteOpenHelper, with one shared
 * helper handed out by getInstance. On a new install onCreate builds ten tables (tracks and their
 * points, waypoints, routes and their points, raw AIS messages, AIS vessels, maps, photos and tile
 * maps) plus two indexes on the child foreign keys. When an existing file carries an older
 * version, onUpgrade replays every migration step from that version up to DATABASE_VERSION. A new
 * column therefore has to be added both in onCreate and as a new upgrade case.
 */
package ibc.mobile.itrip.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class IbcDatabaseHelper extends SQLiteOpenHelper {

	public final String TAG = IbcDatabaseHelper.class.getSimpleName();
	/**
	 * Shared helper returned by getInstance; null until its first call.
	 */
	private static IbcDatabaseHelper mInstance = null;
	private Context context;

	// Database info
	public static final String DATABASE_NAME = "itrip.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file: no database runs
	 * onCreate, a lower stored version runs onUpgrade, and a higher one runs onDowngrade. Raising
	 * it means adding a matching case at the end of onUpgrade.
	 */
	public static final int    DATABASE_VERSION = 8;


	/**
	 * Manage single database instance
	 */
	public static IbcDatabaseHelper getInstance(Context ctx) {

		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (mInstance == null) {
			// Only the first call builds the helper, and it uses the application context so no
			// Activity is held; later calls return the same object and do not use their ctx.
			mInstance = new IbcDatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	public IbcDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Runs only when itrip.db does not exist yet and builds the current schema directly, so none
	 * of the onUpgrade steps apply to a fresh install. SQLiteOpenHelper runs it inside a
	 * transaction, so a failing statement leaves no partial schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuffer trackQuery= new StringBuffer();

		trackQuery.append("CREATE TABLE ");
		trackQuery.append("track (");

		trackQuery.append("_id INTEGER NOT NULL PRIMARY KEY, ");
		trackQuery.append("name TEXT, ");
		trackQuery.append("stamp_ini TEXT, ");
		trackQuery.append("stamp_end TEXT, ");
		trackQuery.append("length REAL, ");
		trackQuery.append("showing INTEGER, ");
		trackQuery.append("color TEXT, ");
		trackQuery.append("owner TEXT, ");
		// These three columns are NOT NULL with default 0, so inserts that leave them out store 0
		// instead of failing.
		trackQuery.append("backup_id INTEGER NOT NULL DEFAULT 0, ");
		trackQuery.append("scope INTEGER NOT NULL DEFAULT 0, ");
		trackQuery.append("sync INTEGER NOT NULL DEFAULT 0 ");

		trackQuery.append(");");

		db.execSQL(trackQuery.toString());

		StringBuffer trackPointQuery= new StringBuffer();

		trackPointQuery.append("CREATE TABLE ");
		trackPointQuery.append("trackpoint (");

		trackPointQuery.append("_id INTEGER NOT NULL PRIMARY KEY, ");
		trackPointQuery.append("stamp TEXT, ");
		trackPointQuery.append("latitude REAL, ");
		trackPointQuery.append("longitude REAL, ");
		trackPointQuery.append("course REAL, ");
		trackPointQuery.append("speed REAL, ");
		trackPointQuery.append("span_length REAL, ");
		trackPointQuery.append("track_id INTEGER NOT NULL, ");

		trackPointQuery.append("FOREIGN KEY(track_id) REFERENCES track(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

		db.execSQL(trackPointQuery.toString());

		// Index on track_id so reading or cascading the points of one track does not scan the
		// whole trackpoint table.
		db.execSQL("CREATE INDEX IF NOT EXISTS index_trackpoint_track_id ON trackpoint(track_id);");


		StringBuffer wptQuery= new StringBuffer();

		wptQuery.append("CREATE TABLE ");
		wptQuery.append("waypoint (");

		wptQuery.append("_id INTEGER PRIMARY KEY, ");
		wptQuery.append("stamp TEXT, ");
		wptQuery.append("name TEXT, ");
		wptQuery.append("imagefile TEXT, ");
		wptQuery.append("latitude REAL, ");
		wptQuery.append("longitude REAL, ");
		wptQuery.append("notes TEXT, ");
		wptQuery.append("showing INTEGER, ");
		wptQuery.append("icon TEXT, ");
		wptQuery.append("owner TEXT, ");
		wptQuery.append("backup_id INTEGER NOT NULL DEFAULT 0, ");
		wptQuery.append("scope INTEGER NOT NULL DEFAULT 0, ");
		wptQuery.append("retry INTEGER NOT NULL DEFAULT 0 ");

		wptQuery.append(");");

		db.execSQL(wptQuery.toString());

		StringBuffer rouQuery= new StringBuffer();

		rouQuery.append("CREATE TABLE ");
		rouQuery.append("route (");

		rouQuery.append("_id INTEGER PRIMARY KEY, ");
		// UNIQUE allows at most one route per uuid value, while SQLite still accepts several rows
		// whose uuid is NULL.
		rouQuery.append("uuid TEXT UNIQUE, ");
		rouQuery.append("name TEXT, ");
		rouQuery.append("stamp_ini TEXT, ");
		rouQuery.append("stamp_end TEXT, ");
		rouQuery.append("length REAL, ");
		rouQuery.append("point_ini TEXT, ");
		rouQuery.append("point_end TEXT, ");
		rouQuery.append("set_name TEXT, ");
		rouQuery.append("showing INTEGER, ");
		rouQuery.append("custom INTEGER, ");
		rouQuery.append("modified INTEGER, ");
		rouQuery.append("sync INTEGER NOT NULL DEFAULT 0 ");

		rouQuery.append(");");

		db.execSQL(rouQuery.toString());

		StringBuffer rptQuery= new StringBuffer();

		rptQuery.append("CREATE TABLE ");
		rptQuery.append("routepoint (");

		rptQuery.append("_id INTEGER PRIMARY KEY, ");
		rptQuery.append("name TEXT, ");
		rptQuery.append("latitude REAL, ");
		rptQuery.append("longitude REAL, ");
		rptQuery.append("bearing_prev REAL, ");
		rptQuery.append("bearing_next REAL, ");
		rptQuery.append("distance_next REAL, ");
		rptQuery.append("span_length REAL, ");
		rptQuery.append("favourite INTEGER DEFAULT 0, ");
		rptQuery.append("highlighted INTEGER DEFAULT 0, ");
		rptQuery.append("route_id INTEGER NOT NULL, ");

		// Route points follow their route on delete and on _id update, under the same foreign key
		// condition as trackpoint.
		rptQuery.append("FOREIGN KEY(route_id) REFERENCES route(_id) ON DELETE CASCADE ON UPDATE CASCADE);");

		db.execSQL(rptQuery.toString());

		db.execSQL("CREATE INDEX IF NOT EXISTS index_routepoint_route_id ON routepoint(route_id);");

		StringBuffer aisQuery= new StringBuffer();

		aisQuery.append("CREATE TABLE ");
		aisQuery.append("aisraw (");

		aisQuery.append("_id INTEGER PRIMARY KEY, ");
		aisQuery.append("stamp TEXT, ");
		aisQuery.append("message TEXT, ");
		aisQuery.append("ip TEXT, ");
		aisQuery.append("port TEXT, ");
		aisQuery.append("mmsi TEXT, ");
		aisQuery.append("vessel_name TEXT");

		aisQuery.append(");");

		db.execSQL(aisQuery.toString());

		StringBuffer vesselQuery= new StringBuffer();

		vesselQuery.append("CREATE TABLE ");
		vesselQuery.append("aisvessel (");

		vesselQuery.append("_id INTEGER PRIMARY KEY, ");
		vesselQuery.append("repeat_indicator INTEGER, ");
		vesselQuery.append("message_type INTEGER, ");
		vesselQuery.append("mmsi TEXT, ");
		vesselQuery.append("ship_type INTEGER, ");
		vesselQuery.append("name TEXT, ");
		vesselQuery.append("callsign TEXT, ");
		// Vessel dimensions and draught default to NULL, so an unknown value stays distinct from
		// zero.
		vesselQuery.append("bow INTEGER DEFAULT NULL, ");
		vesselQuery.append("port INTEGER DEFAULT NULL, ");
		vesselQuery.append("starboard INTEGER DEFAULT NULL, ");
		vesselQuery.append("stern INTEGER DEFAULT NULL, ");
		vesselQuery.append("draught REAL DEFAULT NULL");

		vesselQuery.append(");");

		db.execSQL(vesselQuery.toString());

		StringBuffer mapQuery= new StringBuffer();

		mapQuery.append("CREATE TABLE ");
		mapQuery.append("map (");

		mapQuery.append("_id INTEGER PRIMARY KEY, ");		
		mapQuery.append("name TEXT, ");
		mapQuery.append("downloaded INTEGER, ");
		mapQuery.append("size INTEGER, ");
		mapQuery.append("stamp TEXT, ");
		mapQuery.append("download_id INTEGER, ");
		mapQuery.append("showing INTEGER");

		mapQuery.append(");");

		db.execSQL(mapQuery.toString());

		StringBuffer phoQuery= new StringBuffer();

		phoQuery.append("CREATE TABLE ");
		phoQuery.append("photo(");

		phoQuery.append("_id INTEGER PRIMARY KEY, ");
		phoQuery.append("filename TEXT, ");
		phoQuery.append("comment TEXT, ");
		phoQuery.append("latitude REAL, ");
		phoQuery.append("longitude REAL, ");
		phoQuery.append("poi_id INTEGER, ");

		// The poi_id reference to waypoint has no ON DELETE action, unlike the track and route
		// point tables.
		phoQuery.append("FOREIGN KEY(poi_id) REFERENCES waypoint(_id))");

		db.execSQL(phoQuery.toString());

		StringBuffer tileQuery= new StringBuffer();

		tileQuery.append("CREATE TABLE ");
		tileQuery.append("tilemap (");

		tileQuery.append("_id INTEGER PRIMARY KEY, ");
		tileQuery.append("name TEXT, ");
		tileQuery.append("downloaded INTEGER, ");
		tileQuery.append("tilecount INTEGER, ");
		tileQuery.append("size INTEGER, ");
		tileQuery.append("stamp TEXT, ");
		tileQuery.append("download_id INTEGER, ");
		tileQuery.append("showing INTEGER");

		tileQuery.append(");");

		db.execSQL(tileQuery.toString());

	}

	/**
	 * Example: a file at version 5 enters at case 5 and runs cases 5, 6 and 7, reaching version 8.
	 * Each step catches its own exceptions, so a failure in one case does not stop the later
	 * cases.
	 */
	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		// upgrade DB: each case falls through so every step from oldVersion on is applied
		switch(oldVersion) {
		case 1:
			db.execSQL("ALTER TABLE trackpoint ADD COLUMN course REAL;");
		// Cases 2 and 3 empty both route tables, deleting route points before their routes so no
		// point is left pointing at a removed route.
		case 2:
			try{
				db.execSQL("DELETE FROM routepoint;");
				db.execSQL("DELETE FROM route;");
			}
			catch (Exception e){
				e.printStackTrace();
			}
		case 3:
			try{
				db.execSQL("DELETE FROM routepoint;");
				db.execSQL("DELETE FROM route;");
			}
			catch (Exception e){
				e.printStackTrace();
			}	
		// All statements of this step share one try, so the first failing statement skips the rest
		// of the step, including the deletes and the index, and control still continues into case
		// 5.
		case 4:
			try{		
				db.execSQL("ALTER TABLE track ADD COLUMN owner TEXT;");
				db.execSQL("ALTER TABLE track ADD COLUMN length REAL;");
				db.execSQL("ALTER TABLE track ADD COLUMN backup_id INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE track ADD COLUMN scope INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE track ADD COLUMN sync INTEGER NOT NULL DEFAULT 0;");

				db.execSQL("ALTER TABLE waypoint ADD COLUMN owner TEXT;");
				db.execSQL("ALTER TABLE waypoint ADD COLUMN backup_id INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE waypoint ADD COLUMN scope INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE waypoint ADD COLUMN retry INTEGER NOT NULL DEFAULT 0;");

				db.execSQL("ALTER TABLE route ADD COLUMN length REAL;");
				db.execSQL("ALTER TABLE route ADD COLUMN point_ini TEXT;");
				db.execSQL("ALTER TABLE route ADD COLUMN point_end TEXT;");
				db.execSQL("ALTER TABLE route ADD COLUMN set_name TEXT;");
				db.execSQL("ALTER TABLE route ADD COLUMN modified INTEGER;");

				db.execSQL("DELETE FROM routepoint;");
				db.execSQL("DELETE FROM route;");
				db.execSQL("CREATE INDEX IF NOT EXISTS index_routepoint_route_id ON routepoint(route_id);"); 

				db.execSQL("INSERT OR REPLACE INTO sqlite_sequence (name, seq) VALUES ('route', 1000);");

			}catch (Exception e){
				e.printStackTrace();
			}	
		case 5:
			try{		
				db.execSQL("ALTER TABLE track ADD COLUMN color TEXT;");
			}
			catch (Exception e){
				e.printStackTrace();
			}
		case 6:
			try{		
				db.execSQL("ALTER TABLE route ADD COLUMN sync INTEGER NOT NULL DEFAULT 0;");
			}
			catch (Exception e){
				e.printStackTrace();
			}
		// SQLite's ALTER TABLE ADD COLUMN cannot add a UNIQUE column, so the uuid uniqueness that
		// onCreate declares inline comes from a separate unique index here. Existing rows get NULL
		// uuids, which the index accepts.
		case 7:
			try{
				db.execSQL("ALTER TABLE route ADD COLUMN uuid TEXT;");
				db.execSQL("CREATE UNIQUE INDEX idx_route_uuid ON route(uuid)");
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. Here the
	 * tables are left unchanged and only a warning is logged.
	 */
	@Override
	public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs the downgrade instead of failing
		Log.w(TAG, "Downgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
	}
}
