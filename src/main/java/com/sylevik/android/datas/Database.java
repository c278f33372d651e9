package com.sylevik.android.datas;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database for the library, bookmarks, podcasts and user order.
 *
 */
public class Database {
    /**
     * Raising this runs onUpgrade on existing installs instead of onCreate. The CREATE statements
     * run only when the database file is new.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * File name of the SQLite database in the app's database directory.
     */
    public static final String DATABASE_NAME = "aycdatabase";

    /**
     * Database.LIBRARY_TABLE is declared further down. Qualifying it with the class name makes the
     * forward reference legal, and as a compile-time constant it is already set. Each column name
     * must match an L_KEY_ constant. removed_ind and the is_ flags are 0 when an insert omits
     * them.
     */
    private static final String CREATE_LIBRARY_TABLE_SQL = "CREATE TABLE "+ Database.LIBRARY_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, removed_ind INTEGER default 0, unique_id TEXT, episode_owner_id INTEGER, is_book INTEGER default 0, is_episode INTEGER default 0, is_course INTEGER default 0, is_pdf INTEGER default 0, is_ebook INTEGER default 0, is_downloaded_ind INTEGER default 0, explicit_int INTEGER default 0, author_txt TEXT, description_txt TEXT, start_position_txt TEXT, size_txt TEXT, length_txt TEXT, local_path_txt TEXT, remote_url_txt TEXT, is_thumbnail_downloaded_ind INTEGER default 0, thumbnail_local_path_txt TEXT, title_txt TEXT, download_url_txt TEXT, book_download_user_agent_txt TEXT, book_download_content_desc_txt TEXT, book_mimetype_txt TEXT, book_download_length_int TEXT, book_download_manager_reference_int TEXT, book_download_manager_status_int INTEGER )";
    public static String getCreateLibraryTableSql() { return CREATE_LIBRARY_TABLE_SQL; }

    /**
     * The columns must match the BM_KEY_ constants. The start position column is INTEGER despite
     * its _txt suffix.
     */
    private static final String CREATE_BOOKMARK_TABLE_SQL = "CREATE TABLE "+ Database.BOOKMARK_TABLE  + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookmark_public_id_txt TEXT, bookmark_title_txt TEXT, bookmark_book_title_txt TEXT, bookmark_book_start_position_id_txt INTEGER )";
    public static String getCreateBookmarkTableSql() { return CREATE_BOOKMARK_TABLE_SQL; }

    /**
     * The columns must match the P_KEY_ constants. is_saved_ind_int defaults to 0, but
     * is_explicit_ind has no default and stays null when omitted.
     */
    private static final String CREATE_PODCAST_TABLE_SQL = "CREATE TABLE "+ Database.PODCAST_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title_txt TEXT, desc_txt TEXT, itunes_url_txt TEXT, itunes_id_txt TEXT, art_url_txt TEXT, art_local_url_txt TEXT, episode_feed_url_txt TEXT, is_saved_ind_int INTEGER default 0, is_explicit_ind INTEGER )";
    public static String getCreatePodcastTableSql() { return CREATE_PODCAST_TABLE_SQL; }

    /**
     * library_id_txt holds a library row id as INTEGER. item_is_playing_ind defaults to 0.
     */
    private static final String CREATE_USER_SORT_ORDER_TABLE_SQL = "CREATE TABLE " + Database.USER_ORDER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, library_id_txt INTEGER, library_title_txt TEXT, item_is_playing_ind INTEGER default 0)";
    public static String getCreateUserSortOrderTableSql() { return CREATE_USER_SORT_ORDER_TABLE_SQL; }

    /**
     * Row id column present in all four tables. Android's CursorAdapter requires a column with
     * this name.
     */
    public static final String KEY_ROW_ID = "_id";

    private final Context mContext;
    public static Resources mResources;

    private SQLiteDatabase mDatabase;

    /**
     * Constructor
     * @param context the context used to open the database
     */
    public Database(Context context){
        this.mContext = context;

        // Constructing does not open the database. Call openWritable or openReadable before use.
        mHelper = new MySQLiteOpenHelper(mContext);
    }

    /**
     * The object that manages the database
     */
    private MySQLiteOpenHelper mHelper;

    /*******************************************************************************************
     * LIBRARY TABLE
     * This table holds local files and podcast files
     *******************************************************************************************/
    /**
     * Get the name of the library table
     */
    public static String getLibraryTable(){ return LIBRARY_TABLE; }
    /**
     * The table names are compile-time constants, so the CREATE statements above can reference
     * them before this declaration.
     */
    public static final String LIBRARY_TABLE = "library_table";

    /**
     * Display Title of each item in the library
     */
    public static final String L_KEY_DISPLAY_TITLE = "title_txt";

    /**
     * Prefered Title of each item in the library
     */
    public static final String L_KEY_PREFERED_TITLE = "description_txt";

    /**
     * Where the book last left off
     */
    public static final String L_KEY_RESTART_POSITION = "start_position_txt";

    /**
     * The size of the book
     */
    public static final String L_KEY_SIZE = "size_txt";

    /**
     * The length of the book
     */
    public static final String L_KEY_LENGTH = "length_txt";

    /**
     * Location of the local file
     */
    public static final String L_KEY_LOCAL_PATH = "local_path_txt";

    /**
     * Location of the remote thumnail if the thumbnail is not downloaded **
     */
    public static final String L_KEY_REMOTE_ART_URL = "remote_url_txt";

    /**
     * Is thumbnail downloaded status
     */
    public static final String L_KEY_THUMBNAIL_IS_DOWNLOADED = "is_thumbnail_downloaded_ind";

    /**
     * Location of the local thumnail
     */
    public static final String L_KEY_THUMBNAIL_LOCAL_PATH = "thumbnail_local_path_txt";

    /**
     * The author of the book
     */
    public static final String L_KEY_AUTHOR = "author_txt";

    /**
     * The unique ID of the library item
     */
    public static final String L_KEY_UNIQUE_ID = "unique_id";

    /**
     * The podcast the episode belongs to
     */
    public static final String L_KEY_EPISODE_PODCAST_FEED_URL = "episode_owner_id";

    /**
     * Local downloaded indicator
     */
    public static final String L_KEY_IS_DOWNLOADED = "is_downloaded_ind";

    /**
     * Is Audio Book
     */
    public static final String L_KEY_IS_BOOK = "is_book";

    /**
     * Is Podcast Episode
     */
    public static final String L_KEY_IS_EPISODE = "is_episode";

    /**
     * Is Course? **
     */
    public static final String L_KEY_IS_COURSE = "is_course";

    /**
     * Is pdf? **
     */
    public static final String L_KEY_IS_PDF = "is_pdf";

    /**
     * Is eBook? **
     */
    public static final String L_KEY_IS_EBOOK = "is_ebook";

    /**
     * Is Item Removed
     */
    public static final String L_KEY_REMOVED = "removed_ind";

    /**
     * Is explicit
     */
    public static final String L_KEY_IS_EXPLICIT = "explicit_int";

    /**
     * The file location of the download
     */
    public static final String L_KEY_DOWNLOAD_URL = "download_url_txt";

    /**
     * The user agent when downloading
     */
    public static final String L_KEY_DOWNLOAD_USER_AGENT = "book_download_user_agent_txt";

    /**
     * The mimetype when downloading
     */
    public static final String L_KEY_MIMETYPE = "book_mimetype_txt";

    /**
     * The content description when downloading
     */
    public static final String L_KEY_DOWNLOAD_CONTENT_DESC = "book_download_content_desc_txt";

    /**
     * The length in bytes when downloading
     */
    public static final String L_KEY_DOWNLOAD_LENGTH = "book_download_length_int";

    /**
     * The download manager reference
     */
    public static final String L_KEY_DOWNLOAD_MANAGER_REFERENCE = "book_download_manager_reference_int";

    /**
     * The download status code from during download
     */
    public static final String L_KEY_DOWNLOAD_MANAGER_STATUS = "book_download_manager_status_int";


    /*******************************************************************************************
     * BOOKMARK TABLE
     * This table holds bookmarks
     *******************************************************************************************/
    /**
     * Get the name of the bookmark table
     */
    public static String getBookmarksTable(){ return BOOKMARK_TABLE; }
    /**
     * title_txt also appears in the library and podcast tables. Any query that combines them must
     * qualify column names with the table.
     */
    public static final String BOOKMARK_TABLE = "bookmark_table";

    /**
     * Public id of each bookmark in the bookmark table **
     */
    public static final String BM_KEY_BOOKMARK_OWNER_ID = "bookmark_public_id_txt";

    /**
     * Title of each bookmark entry
     */
    public static final String BM_KEY_BOOKMARK_TITLE = "bookmark_title_txt";

    /**
     * Book Title of each bookmark entry
     */
    public static final String BM_KEY_BOOKMARK_BOOK_TITLE = "bookmark_book_title_txt";

    /**
     * Book Start Position of each bookmark entry
     */
    public static final String BM_KEY_BOOKMARK_BOOK_START_POSITION = "bookmark_book_start_position_id_txt";


    /*******************************************************************************************
     * PODCASTS TABLE
     * This table holds podcast items that will appear on the front of the item library
     *******************************************************************************************/
    /**
     * Get the name of the pocast table
     */
    public static String getPodcastsTable(){ return PODCAST_TABLE; }
    public static final String PODCAST_TABLE = "podcast_table";

    /**
     * Display Title of each podcast in the table
     */
    public static final String P_KEY_TITLE = "title_txt";

    /**
     * Description of show from Itunes **
     */
    public static final String P_KEY_DESCRIPTION = "desc_txt";

    /**
     * The Itunes URL of the podcast
     */
    public static final String P_KEY_ITUNES_URL = "itunes_url_txt";

    /**
     * Itunes ID
     */
    public static final String P_KEY_ITUNES_ID = "itunes_id_txt";

    /**
     * The Show Cover Art URL
     */
    public static final String P_KEY_COVER_ART_URL = "art_url_txt";

    /**
     * The Show Cover Art Local Path
     */
    public static final String P_KEY_LOCAL_COVER_ART = "art_local_url_txt";

    /**
     * The Show Episode feed url
     */
    public static final String P_KEY_EPISODE_FEED_URL = "episode_feed_url_txt";

    /**
     * Is saved indicator
     */
    public static final String P_KEY_IS_SAVED = "is_saved_ind_int";

    /**
     * Is Show Explicit
     */
    public static final String P_KEY_IS_EXPLICIT = "is_explicit_ind";

    /*******************************************************************************************
     * USER ORDER TABLE
     * This table holds the data for the user order
     *******************************************************************************************/
    /**
     * Get the name of the user order table
     */
    public static String getUserOrderTable(){ return USER_ORDER_TABLE; }
    /**
     * Rows point to library items only through SO_KEY_LIBRARY_ID. There is no foreign key, so
     * deleting a library row leaves its order row in place.
     */
    public static final String USER_ORDER_TABLE = "user_order_table";

    /**
     * This is the Library ID that will be the link between items that went into the library and items in our orders table
     */
    public static final String SO_KEY_LIBRARY_ID = "library_id_txt";

    /**
     * Display Title of each item in the library
     */
    public static final String SO_KEY_LIBRARY_TITLE = "library_title_txt";

    /**
     * Whether the library item is playing
     */
    public static final String SO_KEY_IS_PLAYING = "item_is_playing_ind";

    /**
     * Both open methods return this for chaining, as in new Database(context).openWritable(). Each
     * call replaces mDatabase.
     */
    public Database openWritable() {
        mDatabase = mHelper.getWritableDatabase();
        return this;
    }

    public Database openReadable() {
        // getReadableDatabase still returns a writable handle unless the disk cannot be written.
        mDatabase = mHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        // Closes the helper's open database. mDatabase still refers to it afterwards, so call an
        // open method again before further use.
        mHelper.close();
    }

    /*******************************************************************************************
     * SQLITE HELPER
     *******************************************************************************************/
    /**
     * Helper class to facilitate SQL functions.
     */
    public static class MySQLiteOpenHelper extends SQLiteOpenHelper {
        private final Context context;

        public MySQLiteOpenHelper(Context context) {
            // A null CursorFactory selects the default cursor.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist. The helper wraps this in a
            // transaction, so a failing statement leaves no partial schema.
            db.execSQL(getCreateLibraryTableSql());
            db.execSQL(getCreateBookmarkTableSql());
            db.execSQL(getCreatePodcastTableSql());
            db.execSQL(getCreateUserSortOrderTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps through every version between the old and the new one, so a multi-version
            // upgrade applies each step in order. For example, going from 1 to 3 runs i = 2 and
            // then i = 3.
            for(int i = (oldVersion + 1); i <= newVersion; i++){
                switch (i) {
                }
            }
        }
    }
}
