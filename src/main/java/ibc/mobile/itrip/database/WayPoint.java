/*
 * Holds the content-provider contract for waypoint rows: the content URI, directory and
 * single-item MIME types built on the ContentResolver base types, a default sort clause and the
 * column names. The outer class has a private constructor and only carries the nested constants
 * class, which adds _ID and _COUNT through BaseColumns.
 */
package ibc.mobile.itrip.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class WayPoint 
{
	private WayPoint(){		
	}
	
    public static final class WayPointColumns implements BaseColumns 
    {
		public static final Uri CONTENT_URI             = Uri.parse("content://ibc.mobile.itrip.provider.Ibc/waypoints");
		public static final String CONTENT_TYPE 	    = ContentResolver.CURSOR_DIR_BASE_TYPE + "/waypoints";
		public static final String CONTENT_ITEM_TYPE    = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/waypoints";
		/**
		 * Orders waypoints by stamp, oldest first, using SQLite's NOCASE collation.
		 */
		public static final String DEFAULT_SORT_ORDER   = "stamp COLLATE NOCASE ASC";
   
		public static final String OWNER 	            = "owner";
		public static final String SCOPE                = "scope";
		public static final String NAME 	            = "name";
        public static final String LATITUDE 	        = "latitude";
        public static final String LONGITUDE            = "longitude";
        public static final String STAMP 		        = "stamp";
        public static final String ICON                 = "icon";
        public static final String IMAGEFILE 	        = "imagefile";
        public static final String NOTES 			    = "notes";
        public static final String SHOWING              = "showing";
        /**
         * The SYNC key maps to a column named "retry". In Track the same key maps to "sync", so
         * queries must use the constant rather than a literal column name.
         */
        public static final String SYNC 		        = "retry";
        public static final String BACKUP_ID            = "backup_id";
	}	
}
