/*
 * Holds the content-provider contract for track rows: the content URI, directory and single-item
 * MIME types built on the ContentResolver base types, a default sort clause and the column names.
 * The outer class cannot be instantiated and only carries the nested constants class, which also
 * gets the _ID and _COUNT names from BaseColumns.
 */
package ibc.mobile.itrip.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Track
{
	private Track(){		
	}
	
    public static final class TrackColumns implements BaseColumns 
    {
		public static final Uri CONTENT_URI 		    = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/tracks");
		public static final String CONTENT_TYPE 	    = ContentResolver.CURSOR_DIR_BASE_TYPE + "/tracks";
		public static final String CONTENT_ITEM_TYPE    = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/tracks";
		/**
		 * Orders rows by start stamp, oldest first, using SQLite's case-insensitive NOCASE
		 * collation.
		 */
		public static final String DEFAULT_SORT_ORDER   = "stamp_ini COLLATE NOCASE ASC";
   
		public static final String OWNER 	            = "owner";
		public static final String SCOPE                = "scope";
		public static final String NAME 	            = "name";
		public static final String STAMP_INI 		    = "stamp_ini";
		public static final String STAMP_END 		    = "stamp_end";
        public static final String LENGTH 			    = "length";
        public static final String SHOWING              = "showing";
        public static final String COLOR 			    = "color";
        public static final String SYNC 	            = "sync";
        public static final String BACKUP_ID            = "backup_id";
	}	
}
