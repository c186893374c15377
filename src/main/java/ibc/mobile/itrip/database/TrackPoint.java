/*
 * Holds the content-provider contract for track point rows: the content URI, directory and
 * single-item MIME types built on the ContentResolver base types, a default sort clause and the
 * column names. The private constructor leaves the nested constants class, which also gets _ID and
 * _COUNT from BaseColumns, as its only use.
 */
package ibc.mobile.itrip.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class TrackPoint
{
	private TrackPoint(){		
	}
	
    public static final class TrackPointColumns implements BaseColumns 
    {
		public static final Uri CONTENT_URI 		    = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/trackpoints");
		public static final String CONTENT_TYPE 	    = ContentResolver.CURSOR_DIR_BASE_TYPE + "/trackpoints";
		public static final String CONTENT_ITEM_TYPE    = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/trackpoints";
		/**
		 * Orders point rows by their stamp, oldest first, using SQLite's NOCASE collation.
		 */
		public static final String DEFAULT_SORT_ORDER   = "stamp COLLATE NOCASE ASC";
   
		public static final String TRACK_ID             = "track_id";
		public static final String LATITUDE 	        = "latitude";
		public static final String LONGITUDE            = "longitude";
		public static final String STAMP 		        = "stamp";
		public static final String SPEED 		        = "speed";
        public static final String COURSE 			    = "course";
        public static final String SPAN_LENGTH          = "span_length";
	}	
}
