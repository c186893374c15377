/*
 * Names the content URI, MIME types and columns of the route table as constants; the strings must
 * match the column names that IbcDatabaseHelper gives that table in onCreate and onUpgrade.
 */
package ibc.mobile.itrip.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class Route {

	private Route() {
	} //private constructor to enforce un-instantiability

	public static final class RouteColumns implements BaseColumns {

		// content:// style URL for this table
		public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/routes");

		// MIME type for multiple rows
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/routes";

		// MIME type for individual rows
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routes";

		// Columns
		public static final String UUID 	  = "uuid";
		public static final String NAME 	  = "name";
		/**
		 * STAMP_INI also drives DEFAULT_SORT_ORDER, so routes sort case-insensitively by this
		 * stored text rather than by _ID, and the stored format decides the order.
		 */
		public static final String STAMP_INI  = "stamp_ini";
		public static final String STAMP_END  = "stamp_end";
		public static final String LENGTH 	  = "length";
		public static final String POINT_INI  = "point_ini";
		public static final String POINT_END  = "point_end";
		public static final String SET_NAME   = "set_name";
		public static final String SHOWING 	  = "showing";
		public static final String CUSTOM 	  = "custom";
		public static final String MODIFIED   = "modified";
		/**
		 * sync is NOT NULL with default 0 in the table, so rows inserted without it read back 0.
		 */
		public static final String SYNC   	  = "sync";


		// Sort order
		public static final String DEFAULT_SORT_ORDER = STAMP_INI + " COLLATE NOCASE ASC";

	}
}
