package ibc.mobile.itrip.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the aisraws content URI. The column names here must match the aisraw table created
 * in IbcDatabaseHelper.onCreate.
 */
public class AisRaw {
	private AisRaw() {
	} //private constructor to enforce un-instantiability

	/**
	 * _ID comes from BaseColumns and maps to the table's _id INTEGER PRIMARY KEY.
	 */
	public static final class AisRawColumns implements BaseColumns {

		// content:// style URL for this table
		public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/aisraws");

		// MIME type for multiple rows
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/aisraws";

		// MIME type for individual rows
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/aisraws";

		// Columns
		public static final String STAMP 	 = "stamp";
		public static final String MESSAGE 	 = "message";
		public static final String IP 		 = "ip";		
		public static final String PORT 	 = "port";
		public static final String MMSI 	 = "mmsi";
		public static final String VESSELNAME= "vessel_name";


		// Sort order
		public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE NOCASE ASC";
	}
}
