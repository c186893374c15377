/*
 * Holds the content URI, MIME types and column names of the aisvessel table as constants, so
 * callers build queries without spelling the strings out; each column name matches a column that
 * IbcDatabaseHelper creates in that table.
 */
package ibc.mobile.itrip.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class AisVessel {
	private AisVessel() {
	} //private constructor to enforce un-instantiability

	public static final class AisVesselColumns implements BaseColumns {

		// content:// style URL for this table
		public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/aisvessels");

		// MIME type for multiple rows
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/aisvessels";

		// MIME type for individual rows
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/aisvessels";

		// Columns
		public static final String MMSI 		="mmsi";
		public static final String REPEAT_INDICATOR ="repeat_indicator";
		public static final String MESSAGE_TYPE	="message_type";
		public static final String SHIP_TYPE	="ship_type";
		public static final String NAME 		="name";
		public static final String CALLSIGN		="callsign";
		/**
		 * bow, port, starboard and stern are INTEGER columns that default to NULL, and draught is
		 * a REAL that defaults to NULL, so readers must handle null when a value was never stored.
		 */
		public static final String BOW 			="bow";
		public static final String PORT 		="port";
		public static final String STARBOARD 	="starboard";
		public static final String STERN 		="stern";
		public static final String DRAUGHT 		="draught";
		

		// Sort order
		public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE NOCASE ASC";
	}
}
