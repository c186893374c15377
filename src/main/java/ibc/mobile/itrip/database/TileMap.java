package ibc.mobile.itrip.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the tilemaps content URI. The column names here must match the tilemap table
 * created in IbcDatabaseHelper.onCreate.
 */
public class TileMap {
	private TileMap() {} //private constructor to enforce un-instantiability

	public static final class TileMapColumns implements BaseColumns {

		// content:// style URL for this table
		public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/tilemaps");

		// MIME type for multiple rows
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tilemaps";

		// MIME type for individual rows
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tilemaps";

		// Columns
		public static final String NAME = "name";
		public static final String DOWNLOADED = "downloaded";
		/**
		 * tilecount is the one column the tilemap table has that the map table lacks. It is stored
		 * as INTEGER.
		 */
		public static final String TILECOUNT = "tilecount";
		public static final String SIZE = "size";
		public static final String STAMP = "stamp";
		public static final String DOWNLOAD_ID = "download_id";
		public static final String SHOWING = "showing";

		// Sort order
		public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE NOCASE ASC";
	}
}
