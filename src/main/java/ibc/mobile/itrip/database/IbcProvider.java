/*
 * A ContentProvider that exposes SQLite tables for routes, route points, tracks, track points,
 * waypoints, AIS raw data, AIS vessels, maps, tile maps and photos, plus a read-only join of
 * tracks with their track points, all under content URIs. onCreate must run first, because it
 * builds the UriMatcher and the database helper that every other method reads. Each operation
 * matches the URI to an integer code and switches on it to pick a table: a bare table path works
 * on the caller's selection, while a path ending in a number restricts the work to that row's _id.
 * Insert, query and update run inside non-exclusive transactions, but delete does not; writes
 * notify the ContentResolver, and query ties its cursor to the requested URI so it hears of those
 * changes. Any URI a method does not handle throws IllegalArgumentException.
 */
package ibc.mobile.itrip.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Class which provides the integration with the android simple api and let us make calls in the database from our
 * content provider
 *
 */
public class IbcProvider extends ContentProvider {

    // Database entry points
    public static final Uri ROUTE_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/route");
    /**
     * Every URI uses the authority registered in onCreate; insert appends the new row id to these
     * to build the URI it returns, so each path here must match a pattern added there.
     */
    public static final Uri ROUTEPOINT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/routepoint");
    public static final Uri TRACK_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/track");
    public static final Uri TRACKPOINT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/trackpoint");
    public static final Uri WAYPOINT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/waypoint");
    public static final Uri TRACK_TRACKPOINT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/track_trackpoint");
    public static final Uri AISRAW_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/aisraw");
    public static final Uri AISVESSEL_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/aisvessel");
    public static final Uri MAP_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/map");
    public static final Uri TILEMAP_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/tilemap");
    public static final Uri PHOTO_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/photo");

    /**
     * to extract the int from the Uri
     */
    private UriMatcher uriMatcher;

    // Uri code
    private static final int ROUTE = 9;
    /**
     * Each table has one code for its bare path and one for the path with a row id; only
     * distinctness matters, since the values are just switch labels in getType, insert, query,
     * delete and update and keys in the UriMatcher.
     */
    private static final int ROUTE_ID = 10;
    private static final int ROUTEPOINT = 11;
    private static final int ROUTEPOINT_ID = 12;
    private static final int TRACK = 1;
    private static final int TRACK_ID = 2;
    private static final int TRACKPOINT = 3;
    private static final int TRACKPOINT_ID = 4;
    private static final int WAYPOINT = 5;
    private static final int WAYPOINT_ID = 6;
    private static final int TRACK_TRACKPOINT = 7;
    private static final int TRACK_TRACKPOINT_ID = 8;
    private static final int AISRAW = 13;
    private static final int AISRAW_ID = 14;
    private static final int AISVESSEL = 21;
    private static final int AISVESSEL_ID = 22;
    private static final int MAP = 15;
    private static final int MAP_ID = 16;
    private static final int TILEMAP = 19;
    private static final int TILEMAP_ID = 20;
    private static final int PHOTO = 17;
    private static final int PHOTO_ID = 18;

    // Content types
    private static final String ROUTE_CONTENT_TYPE = "vnd.android.cursor.dir/route";
    /**
     * The "dir" types describe a cursor of many rows returned for a bare table path, and the
     * "item" types describe a single row returned for a path ending in an id.
     */
    private static final String ROUTE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/route";
    private static final String ROUTEPOINT_CONTENT_TYPE = "vnd.android.cursor.dir/routepoint";
    private static final String ROUTEPOINT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routepoint";
    private static final String TRACK_CONTENT_TYPE = "vnd.android.cursor.dir/track";
    private static final String TRACK_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/track";
    private static final String TRACKPOINT_CONTENT_TYPE = "vnd.android.cursor.dir/trackpoint";
    private static final String TRACKPOINT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/trackpoint";
    private static final String WAYPOINT_CONTENT_TYPE = "vnd.android.cursor.dir/waypoint";
    private static final String WAYPOINT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/waypoint";
    private static final String TRACK_TRACKPOINT_CONTENT_TYPE = "vnd.android.cursor.dir/track_trackpoint";
    private static final String TRACK_TRACKPOINT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/track_trackpoint";
    private static final String AISRAW_CONTENT_TYPE = "vnd.android.cursor.dir/aisraw";
    private static final String AISRAW_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/aisraw";
    private static final String AISVESSEL_CONTENT_TYPE = "vnd.android.cursor.dir/aisvessel";
    private static final String AISVESSEL_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/aisvessel";
    private static final String MAP_CONTENT_TYPE = "vnd.android.cursor.dir/map";
    private static final String MAP_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/map";
    private static final String TILEMAP_CONTENT_TYPE = "vnd.android.cursor.dir/tilemap";
    private static final String TILEMAP_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tilemap";
    private static final String PHOTO_CONTENT_TYPE = "vnd.android.cursor.dir/photo";
    private static final String PHOTO_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/photo";

    /**
     * Open access to the database
     */
    private IbcDatabaseHelper dbHelper;

    /**
     * Returns the directory MIME type for a bare table URI and the item type for a URI ending in
     * an id. For example, .../track/3 matches TRACK_ID and returns
     * "vnd.android.cursor.item/track". Any URI that was not registered, including a non-numeric
     * segment such as track/abc, yields NO_MATCH and reaches the default branch.
     */
    @Override
    public String getType(final Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ROUTE:
                return ROUTE_CONTENT_TYPE;
            case ROUTE_ID:
                return ROUTE_CONTENT_ITEM_TYPE;

            case ROUTEPOINT:
                return ROUTEPOINT_CONTENT_TYPE;
            case ROUTEPOINT_ID:
                return ROUTEPOINT_CONTENT_ITEM_TYPE;

            case TRACK:
                return TRACK_CONTENT_TYPE;
            case TRACK_ID:
                return TRACK_CONTENT_ITEM_TYPE;

            case TRACKPOINT:
                return TRACKPOINT_CONTENT_TYPE;
            case TRACKPOINT_ID:
                return TRACKPOINT_CONTENT_ITEM_TYPE;

            case WAYPOINT:
                return WAYPOINT_CONTENT_TYPE;
            case WAYPOINT_ID:
                return WAYPOINT_CONTENT_ITEM_TYPE;

            case TRACK_TRACKPOINT:
                return TRACK_TRACKPOINT_CONTENT_TYPE;
            case TRACK_TRACKPOINT_ID:
                return TRACK_TRACKPOINT_CONTENT_ITEM_TYPE;

            case AISRAW:
                return AISRAW_CONTENT_TYPE;
            case AISRAW_ID:
                return AISRAW_CONTENT_ITEM_TYPE;

            case AISVESSEL:
                return AISVESSEL_CONTENT_TYPE;
            case AISVESSEL_ID:
                return AISVESSEL_CONTENT_ITEM_TYPE;

            case MAP:
                return MAP_CONTENT_TYPE;
            case MAP_ID:
                return MAP_CONTENT_ITEM_TYPE;

            case TILEMAP:
                return TILEMAP_CONTENT_TYPE;
            case TILEMAP_ID:
                return TILEMAP_CONTENT_ITEM_TYPE;

            case PHOTO:
                return PHOTO_CONTENT_TYPE;
            case PHOTO_ID:
                return PHOTO_CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        Uri newUri;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Ask the database to manage the data for us
        db.beginTransactionNonExclusive();
        // If insertOrThrow raises an SQLException, setTransactionSuccessful is never reached, so
        // endTransaction in the finally block rolls the insert back and the exception propagates
        // to the caller.
        try
        {
            switch (uriMatcher.match(uri)) {
                case TRACK:
                    // With no nullColumnHack, an empty ContentValues cannot form a valid INSERT
                    // statement, so the call throws instead of adding a row of nulls; the returned
                    // value is the new row id that becomes the last segment of newUri.
                    long ins = db.insertOrThrow("track", null, contentValues);
                    newUri = ContentUris.withAppendedId(TRACK_URI, ins);
                    break;
                case TRACKPOINT:
                    ins = db.insertOrThrow("trackpoint", null, contentValues);
                    newUri = ContentUris.withAppendedId(TRACKPOINT_URI, ins);
                    break;
                case WAYPOINT:
                    ins = db.insertOrThrow("waypoint", null, contentValues);
                    newUri = ContentUris.withAppendedId(WAYPOINT_URI, ins);
                    break;
                case ROUTE:
                    ins = db.insertOrThrow("route", null, contentValues);
                    newUri = ContentUris.withAppendedId(ROUTE_URI, ins);
                    break;
                case ROUTEPOINT:
                    ins = db.insertOrThrow("routepoint", null, contentValues);
                    newUri = ContentUris.withAppendedId(ROUTEPOINT_URI, ins);
                    break;
                case AISRAW:
                    ins = db.insertOrThrow("aisraw", null, contentValues);
                    newUri = ContentUris.withAppendedId(AISRAW_URI, ins);
                    break;
                case AISVESSEL:
                    ins = db.insertOrThrow("aisvessel", null, contentValues);
                    newUri = ContentUris.withAppendedId(AISVESSEL_URI, ins);
                    break;
                case MAP:
                    ins = db.insertOrThrow("map", null, contentValues);
                    newUri = ContentUris.withAppendedId(MAP_URI, ins);
                    break;
                case TILEMAP:
                    ins = db.insertOrThrow("tilemap", null, contentValues);
                    newUri = ContentUris.withAppendedId(TILEMAP_URI, ins);
                    break;
                case PHOTO:
                    ins = db.insertOrThrow("photo", null, contentValues);
                    newUri = ContentUris.withAppendedId(PHOTO_URI, ins);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // Notifying the new row URI also reaches observers registered on its table URI with
            // descendants included, which is how cursors returned by query on .../waypoint learn
            // of .../waypoint/42. This call happens while the transaction is still open; the
            // commit follows in endTransaction.
            getContext().getContentResolver().notifyChange(newUri, null);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        // newUri is always assigned when control reaches here, because the only branch that leaves
        // it unset throws.
        return newUri;
    }

    /**
     * Registers every URI pattern against its code and creates the database helper. Returning true
     * tells the platform the provider loaded; getType, insert, query, delete and update all depend
     * on the fields set here.
     */
    @Override
    public boolean onCreate() {
        // create the uriMatcher to match the proper intents
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The "#" wildcard matches only a path segment made of digits, so the id that later
        // methods read with getLastPathSegment is always numeric and can be placed directly into
        // an _id comparison.
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "route", ROUTE);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "route/#", ROUTE_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "routepoint", ROUTEPOINT);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "routepoint/#", ROUTEPOINT_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "track", TRACK);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "track/#", TRACK_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "trackpoint", TRACKPOINT);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "trackpoint/#", TRACKPOINT_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "waypoint", WAYPOINT);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "waypoint/#", WAYPOINT_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "track_trackpoint", TRACK_TRACKPOINT);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "track_trackpoint/#", TRACK_TRACKPOINT_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "aisraw", AISRAW);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "aisraw/#", AISRAW_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "aisvessel", AISVESSEL);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "aisvessel/#", AISVESSEL_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "map", MAP);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "map/#", MAP_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "tilemap", TILEMAP);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "tilemap/#", TILEMAP_ID);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "photo", PHOTO);
        uriMatcher.addURI("ibc.mobile.itrip.provider.Ibc", "photo/#", PHOTO_ID);

        // The helper is kept for the life of the provider; each method asks it for a database on
        // every call rather than holding one open here.
        dbHelper = new IbcDatabaseHelper(getContext());
        return true;
    }

    /**
     * The caller's projection, selection, selectionArgs and sortOrder pass through unchanged, with
     * no grouping or having clause. For an id URI the row restriction is added through
     * appendWhere, so it combines with any caller selection. The track_trackpoint id pattern is
     * registered in onCreate but has no case here, so it throws.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Open the database
        dbHelper.getWritableDatabase();

        // Query the database
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Create the SQL statement
        // Check if the caller has requested a specific record
        switch (uriMatcher.match(uri)) {
            case ROUTE:
                queryBuilder.setTables("route");
                break;
            case ROUTE_ID:
                queryBuilder.setTables("route");
                // For .../route/7 this adds "_id=7"; SQLiteQueryBuilder then builds a WHERE clause
                // of (_id=7) AND (caller selection) when the selection is non-empty, or just _id=7
                // when it is empty.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ROUTEPOINT:
                queryBuilder.setTables("routepoint");
                break;
            case ROUTEPOINT_ID:
                queryBuilder.setTables("routepoint");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case TRACK:
                queryBuilder.setTables("track");
                break;
            case TRACK_ID:
                queryBuilder.setTables("track");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case TRACKPOINT:
                queryBuilder.setTables("trackpoint");
                break;
            case TRACKPOINT_ID:
                queryBuilder.setTables("trackpoint");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case WAYPOINT:
                queryBuilder.setTables("waypoint");
                break;
            case WAYPOINT_ID:
                queryBuilder.setTables("waypoint");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case TRACK_TRACKPOINT:
                // The inner join returns one row per track point paired with its track, and a
                // track with no track points yields no rows at all. Because both tables use an _id
                // column, a projection or selection that names _id must qualify it, such as
                // track._id or trackpoint._id, or SQLite reports it as ambiguous.
                queryBuilder.setTables("track INNER JOIN trackpoint ON track._id=trackpoint.track_id");
                break;
            case AISRAW:
                queryBuilder.setTables("aisraw");
                break;
            case AISRAW_ID:
                queryBuilder.setTables("aisraw");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case AISVESSEL:
                queryBuilder.setTables("aisvessel");
                break;
            case AISVESSEL_ID:
                queryBuilder.setTables("aisvessel");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case MAP:
                queryBuilder.setTables("map");
                break;
            case MAP_ID:
                queryBuilder.setTables("map");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case TILEMAP:
                queryBuilder.setTables("tilemap");
                break;
            case TILEMAP_ID:
                queryBuilder.setTables("tilemap");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case PHOTO:
                queryBuilder.setTables("photo");
                break;
            case PHOTO_ID:
                queryBuilder.setTables("photo");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The query runs inside a non-exclusive transaction that is ended before the method
        // returns.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransactionNonExclusive();
        final Cursor cursor;
        try
        {
            // SQLite cursors fill their rows lazily, so most row data is read when the caller
            // first moves the cursor, after this transaction has already ended.
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            // Instruct the cursor to listen
            // For changes being made to the URI
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            // Registering the request URI means a notifyChange on that URI, or on a row below it
            // such as .../track/5 when the cursor was built from .../track, tells the cursor's
            // observers to requery.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        // The caller owns the returned cursor and must close it.
        return cursor;
    }

    /**
     * Each branch is a single db.delete call with no surrounding transaction, and the result is
     * the number of rows removed. For a bare table URI a null selection deletes every row, so
     * delete(TRACK_URI, null, null) empties track. For an id URI the caller's selection and
     * arguments are ignored and only that row is targeted. The track_trackpoint patterns are not
     * handled and throw.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int deleted;
        switch (uriMatcher.match(uri)) {
            case ROUTE:
                deleted = db.delete("route", selection, selectionArgs);
                break;
            case ROUTE_ID:
                String id = uri.getLastPathSegment();
                // The id is bound as a "?" parameter, so for .../route/7 the statement deletes
                // where _id equals "7" and nothing else.
                deleted = db.delete("route", "_id=?", new String[] { id });
                break;

            case TRACK:
                deleted = db.delete("track", selection, selectionArgs);
                break;
            case TRACK_ID:
                id = uri.getLastPathSegment();
                deleted = db.delete("track", "_id=?", new String[] { id });
                break;
            case TRACKPOINT:
                deleted = db.delete("trackpoint", selection, selectionArgs);
                break;
            case TRACKPOINT_ID:
                id = uri.getLastPathSegment();
                deleted = db.delete("trackpoint", "_id=?", new String[] { id });
                break;

            case ROUTEPOINT:
                deleted = db.delete("routepoint", selection, selectionArgs);
                break;
            case ROUTEPOINT_ID:
                id = uri.getLastPathSegment();
                deleted = db.delete("routepoint", "_id=?", new String[] { id });
                break;

            case WAYPOINT:
                deleted = db.delete("waypoint", selection, selectionArgs);
                break;
            case WAYPOINT_ID:
                id = uri.getLastPathSegment();
                deleted = db.delete("waypoint", "_id=?", new String[] { id });
                break;

            case AISRAW:
                deleted = db.delete("aisraw", selection, selectionArgs);
                break;
            case AISRAW_ID:
                id = uri.getLastPathSegment();
                deleted = db.delete("aisraw", "_id=?", new String[] { id });
                break;
            case AISVESSEL:
                deleted = db.delete("aisvessel", selection, selectionArgs);
                break;
            case AISVESSEL_ID:
                id = uri.getLastPathSegment();
                deleted = db.delete("aisvessel", "_id=?", new String[] { id });
                break;
            case MAP:
                deleted = db.delete("map", selection, selectionArgs);
                break;
            case MAP_ID:
                id = uri.getLastPathSegment();
                deleted = db.delete("map", "_id=?", new String[] { id });
                break;
            case TILEMAP:
                deleted = db.delete("tilemap", selection, selectionArgs);
                break;
            case TILEMAP_ID:
                id = uri.getLastPathSegment();
                deleted = db.delete("tilemap", "_id=?", new String[] { id });
                break;
            case PHOTO:
                deleted = db.delete("photo", selection, selectionArgs);
                break;
            case PHOTO_ID:
                id = uri.getLastPathSegment();
                deleted = db.delete("photo", "_id=?", new String[] { id });
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the request URI are notified even when deleted is 0, so listeners may
        // requery after a delete that matched no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    /**
     * Runs one update inside a non-exclusive transaction and returns the number of rows changed. A
     * bare table URI uses the caller's selection as given; an id URI ANDs the row id with the
     * caller's selection as shown for route. The track_trackpoint patterns are not handled and
     * throw, and the transaction is then rolled back.
     */
    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

         // Check if the caller has requested a specific record
        db.beginTransactionNonExclusive();
        try
        {
            final int updated;
            switch (uriMatcher.match(uri)) {
                case ROUTE:
                    updated = db.update("route", contentValues, selection, selectionArgs);
                    break;
                case ROUTE_ID:
                    final String id = uri.getLastPathSegment();
                    // TextUtils.isEmpty treats null and "" alike. Example: route/7 with selection
                    // "name=?" and args {"x"} becomes "_id=7 and (name=?)" with {"x"}. With an empty
                    // selection the caller's args are dropped and only "_id=7" is used.
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("route", contentValues, "_id=" + id, null);
                    } else {
                        updated = db.update("route", contentValues, "_id=" + id + " and (" + selection + ")", selectionArgs);
                    }
                    break;
                case ROUTEPOINT:
                    updated = db.update("routepoint", contentValues, selection, selectionArgs);
                    break;
                case ROUTEPOINT_ID:
                    final String idRoutePoint = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("routepoint", contentValues, "_id=" + idRoutePoint, null);
                    } else {
                        updated = db.update("routepoint", contentValues, "_id=" + idRoutePoint + " and (" + selection + ")", selectionArgs);
                    }
                    break;

                case TRACK:
                    updated = db.update("track", contentValues, selection, selectionArgs);
                    break;
                case TRACK_ID:
                    // Same id and selection rule as for route; the id is a string of digits
                    // because of the "#" pattern, so concatenating it yields a valid numeric
                    // comparison such as "_id=12".
                    final String idTrack = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("track", contentValues, "_id=" + idTrack, null);
                    } else {
                        updated = db.update("track", contentValues, "_id=" + idTrack + " and (" + selection + ")", selectionArgs);
                    }
                    break;
                case TRACKPOINT:
                    updated = db.update("trackpoint", contentValues, selection, selectionArgs);
                    break;
                case TRACKPOINT_ID:
                    final String idTrackPoint = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("trackpoint", contentValues, "_id=" + idTrackPoint, null);
                    } else {
                        updated = db.update("trackpoint", contentValues, "_id=" + idTrackPoint + " and (" + selection + ")", selectionArgs);
                    }
                    break;

                case WAYPOINT:
                    updated = db.update("waypoint", contentValues, selection, selectionArgs);
                    break;
                case WAYPOINT_ID:
                    final String idWayPoint = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("waypoint", contentValues, "_id=" + idWayPoint, null);
                    } else {
                        updated = db.update("waypoint", contentValues, "_id=" + idWayPoint + " and (" + selection + ")", selectionArgs);
                    }
                    break;

                case AISRAW:
                    updated = db.update("aisraw", contentValues, selection, selectionArgs);
                    break;
                case AISRAW_ID:
                    final String idAisRaw = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("aisraw", contentValues, "_id=" + idAisRaw, null);
                    } else {
                        updated = db.update("aisraw", contentValues, "_id=" + idAisRaw + " and (" + selection + ")", selectionArgs);
                    }
                    break;
                case AISVESSEL:
                    updated = db.update("aisvessel", contentValues, selection, selectionArgs);
                    break;
                case AISVESSEL_ID:
                    final String idAisVessel = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("aisvessel", contentValues, "_id=" + idAisVessel, null);
                    } else {
                        updated = db.update("aisvessel", contentValues, "_id=" + idAisVessel + " and (" + selection + ")", selectionArgs);
                    }
                    break;
                case MAP:
                    updated = db.update("map", contentValues, selection, selectionArgs);
                    break;
                case MAP_ID:
                    final String idMap = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("map", contentValues, "_id=" + idMap, null);
                    } else {
                        updated = db.update("map", contentValues, "_id=" + idMap + " and (" + selection + ")", selectionArgs);
                    }
                    break;
                case TILEMAP:
                    updated = db.update("tilemap", contentValues, selection, selectionArgs);
                    break;
                case TILEMAP_ID:
                    final String idTile = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("tilemap", contentValues, "_id=" + idTile, null);
                    } else {
                        updated = db.update("tilemap", contentValues, "_id=" + idTile + " and (" + selection + ")", selectionArgs);
                    }
                    break;
                case PHOTO:
                    updated = db.update("photo", contentValues, selection, selectionArgs);
                    break;
                case PHOTO_ID:
                    final String idPhoto = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(selection)) {
                        updated = db.update("photo", contentValues, "_id=" + idPhoto, null);
                    } else {
                        updated = db.update("photo", contentValues, "_id=" + idPhoto + " and (" + selection + ")", selectionArgs);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // The notification uses the URI as passed by the caller, so for .../track/12 it
            // reaches cursors registered on that row and those registered on .../track.
            getContext().getContentResolver().notifyChange(uri, null);
            db.setTransactionSuccessful();
            // Returning from inside try still runs the finally block; because
            // setTransactionSuccessful has already been called, endTransaction commits the update
            // instead of rolling it back.
            return updated;
        }
        finally
        {
            // Reached on both paths: after success it commits, and after any exception thrown by
            // db.update or the default branch it rolls back before the exception leaves the
            // method.
            db.endTransaction();
        }

    }
}
