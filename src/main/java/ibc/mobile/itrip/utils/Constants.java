/*
 * Holds the content provider authority, storage folders, database table names and path strings as
 * shared constants. The four folder strings are built once, when the class is first loaded, from
 * the application context's files directories; the rest are literals.
 */
package ibc.mobile.itrip.utils;

import android.os.Environment;

import ibc.mobile.itrip.ITripApplication;

public class Constants {

    public static final String AUTHORITY = "ibc.mobile.itrip.provider.Ibc";
    /**
     * This folder lies under the external files directory, while the three below use internal
     * storage.
     */
    public static final String TILE_CACHE_FOLDER = ITripApplication.getAppContext().getExternalFilesDir(null) + "/TileCache";
    public static final String TMP_FOLDER = ITripApplication.getAppContext().getFilesDir() + "/Temp";
    public static final String DOWNLOADS_FOLDER = ITripApplication.getAppContext().getFilesDir() + "/" + Environment.DIRECTORY_DOWNLOADS;
    public static final String PICTURES_FOLDER = ITripApplication.getAppContext().getFilesDir() + "/" + Environment.DIRECTORY_PICTURES;

    // Table names
    public static final String ROUTE_TABLE_NAME = "route";
    public static final String TRACK_TABLE_NAME = "track";
    public static final String WAYPOINT_TABLE_NAME = "waypoint";
    public static final String PHOTO_TABLE_NAME = "photo";
    public static final String TILEMAP_TABLE_NAME = "tilemap";
    public static final String AISVESSEL_TABLE_NAME = "aisvessel";
    public static final String AISRAW_TABLE_NAME = "aisraw";
    public static final String TRACKPOINT_TABLE_NAME = "trackpoint";
    public static final String ROUTEPOINT_TABLE_NAME = "routepoint";
    public static final String TRACK_TRACKPOINT_JOIN_NAME = "track_trackpoint";
    public static final String MAP_TABLE_NAME = "map";

    // Paths
    public static final String ROUTES = "/routes";
    /**
     * Each path starts with a slash, so appending it to another string adds a new path segment.
     */
    public static final String TRACKS = "/tracks";
    public static final String WAYPOINTS = "/waypoints";
    public static final String PHOTOS = "/photos";
    public static final String MAPS = "/maps";
    public static final String TILEMAPS = "/tilemaps";
    public static final String AISVESSELS = "/aisvessels";
    public static final String AISRAWS = "/aisraws";
    public static final String TRACKPOINTS = "/trackpoints";
    public static final String ROUTEPOINTS = "/routepoints";

}
