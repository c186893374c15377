/*
 * Names the content URI, MIME types and columns of the routepoint table, whose rows belong to a
 * route through route_id; the strings must match the columns that IbcDatabaseHelper creates.
 */
package ibc.mobile.itrip.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class RoutePoint {

	private RoutePoint() {
	} //private constructor to enforce un-instantiability

	public static final class RoutePointColumns implements BaseColumns {

		// content:// style URL for this table
		public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/routepoints");

		// MIME type for multiple rows
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/routepoints";

		// MIME type for individual rows
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routepoints";

		// Columns
		public static final String NAME   		  = "name";
		public static final String LATITUDE   	  = "latitude";
		public static final String LONGITUDE 	  = "longitude";
		public static final String BEARING_PREV   = "bearing_prev";
		public static final String BEARING_NEXT   = "bearing_next";
		public static final String DISTANCE_NEXT  = "distance_next";
		public static final String SPAN_LENGTH  = "span_length";
		/**
		 * favourite and highlighted default to 0 in the table when an insert leaves them out.
		 */
		public static final String FAVOURITE      = "favourite";
		public static final String HIGHLIGHTED    = "highlighted";
		/**
		 * route_id is NOT NULL, so every point must carry a route id, and the foreign key ties it
		 * to route(_id) with cascading delete and update.
		 */
		public static final String ROUTE_ID       = "route_id";

		// Sort order
		public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE NOCASE ASC";

	}
}
