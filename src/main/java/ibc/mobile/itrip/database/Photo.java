package ibc.mobile.itrip.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the photos content URI. The column names here must match the photo table created in
 * IbcDatabaseHelper.onCreate.
 */
public class Photo {
    private Photo() {} //private constructor to enforce un-instantiability

    public static final class PhotoColumns implements BaseColumns {

        // content:// style URL for this table
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/photos");

        // MIME type for multiple rows
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/photos";

        // MIME type for individual rows
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/photos";

        // Columns
        public static final String FILENAME 		="filename";
        public static final String COMMENT			="comment";
        public static final String LATITUDE			="latitude";
        public static final String LONGITUDE		="longitude";

        /**
         * References waypoint._id, and the table declares no ON DELETE or ON UPDATE action for it.
         */
        public static final String POI_ID			="poi_id";



        // Sort order
        public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE NOCASE ASC";
    }
}
