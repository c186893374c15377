package ibc.mobile.itrip.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the maps content URI. The column names here must match the map table created in
 * IbcDatabaseHelper.onCreate.
 */
public class Map {
	private Map() {} //private constructor to enforce un-instantiability

	public static final class MapColumns implements BaseColumns {

		// content:// style URL for this table
		public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/maps");

		// MIME type for multiple rows
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/maps";

		// MIME type for individual rows
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/maps";

		// Columns
		public static final String NAME = "name";
		/**
		 * downloaded, size, download_id and showing are INTEGER columns. stamp is stored as TEXT.
		 */
		public static final String DOWNLOADED = "downloaded";
		public static final String SIZE = "size";
		public static final String STAMP = "stamp";
		public static final String DOWNLOAD_ID = "download_id";
		public static final String SHOWING = "showing";

		// Sort order
		public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE NOCASE ASC";
	}
}
