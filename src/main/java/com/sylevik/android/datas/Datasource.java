/*
 * Stores and reads the app's library items, bookmarks, podcasts and user sort order in SQLite
 * through Database.MySQLiteOpenHelper. Most public methods open the database into the shared
 * mDatabase field, run their statements, close their cursors and close the helper before
 * returning, so no connection is held between calls. Inserting a book or episode also appends a
 * user_order_table row, which saveListOrder, getSortOrder and getSortedLibrary later use to
 * rebuild the user's ordering. Booleans are written through ContentValues and read back by
 * comparing the integer column with 1.
 */
package com.sylevik.android.datas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.sylevik.android.application.AycApplication;
import com.sylevik.android.models.BookItem;
import com.sylevik.android.models.Bookmark;
import com.sylevik.android.models.LibraryItem;
import com.sylevik.android.podcasts.models.Podcast;
import com.sylevik.android.podcasts.models.PodcastEpisode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Datasource {

	/**
	 * Table names are resolved once from Database in the constructor; several statements below use
	 * literal table names instead, so renaming a table means changing both places.
	 */
	private String LIBRARY_TABLE;
	private String BOOKMARK_TABLE;
	private String PODCASTS_TABLE;
	private String USER_ORDER_TABLE;
	/**
	 * Shared handle set by openWritable or openReadable at the start of each method and used until
	 * that method calls close().
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Owns the underlying connection; close() closes it, so a cursor must be fully read before any
	 * call that ends with close().
	 */
	private Database.MySQLiteOpenHelper mDbHelper;
	Context mContext;
	
	/**
	 * Only builds the helper; no database is opened until a method calls openWritable or
	 * openReadable.
	 */
	public Datasource(Context context) {
		LIBRARY_TABLE = Database.getLibraryTable();
		BOOKMARK_TABLE = Database.getBookmarksTable();
		PODCASTS_TABLE = Database.getPodcastsTable();
		USER_ORDER_TABLE = Database.getUserOrderTable();
		mContext = context;
		mDbHelper = new Database.MySQLiteOpenHelper(context);
		
	}



	/**
	 * Adds one new BookItem per cursor row, in cursor order, so the returned list has exactly as
	 * many entries as library_table has rows; an empty table gives an empty list.
	 */
	public ArrayList<BookItem> retreiveLibraryItems() {
		ArrayList<BookItem> bookItems = new ArrayList<BookItem>();
		this.openWritable();
		// No selection or order clause, so every row is returned in the table's natural order.
		Cursor cursor = mDatabase.query("library_table",
				new String[] { "_id", "unique_id", "author_txt", "title_txt",					
						"book_download_length_int", "is_book", "is_episode", "explicit_int", 
						"episode_owner_id", "removed_ind", "is_downloaded_ind", "thumbnail_local_path_txt" }, null, null,
				null, null, null);
		int i = 0;
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				BookItem item = new BookItem();
				bookItems.add(i, item);
				i++;
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();
		return bookItems;
	}



	/**
	 * Returns true when the named table has at least one row; only _id is selected because just
	 * the count is used.
	 */
	public boolean hasData(String tableName) {
		boolean result = false;
		this.openWritable();
		Cursor cursor = mDatabase.query(tableName,
				new String[] { "_id"}, null, null,
				null, null, null);
		if(cursor.getCount() > 0){
			result = true;
		}
		cursor.close();
		close();
		return result;
	}
	

	
	/**
	 * Adds library entries for the given items and appends each inserted
	 * row to the user sort order. Audio books and episodes are flagged as
	 * books, everything else as ebooks.
	 * 
	 * @param libraryItems
	 */
	public void createBookLibraryEntry(LibraryItem... libraryItems) {
		this.openWritable();

		// Each item is inserted in turn within one open connection, which is closed once after the
		// loop.
		int length = libraryItems.length;
		for (int i = 0; i < length; i++) {
			LibraryItem item = libraryItems[i];
			// New values for each item, so one item's flag does not carry over to the next.
			ContentValues values = new ContentValues();
			if(item.isAudioBook() || item.isEpisode()){
				values.put("is_book", true);
			}else {
				values.put("is_ebook", true);
			}

			values.put("title_txt", item.getTitle());			
			values.put("author_txt", item.getAuthor());
			values.put("remote_url_txt", item.getRemoteArtUrl());
			values.put("download_url_txt", item.getDownloadUrl());
			values.put("book_download_user_agent_txt", item.getDownloadUserAgent());
			values.put("book_download_content_desc_txt", item.getDownloadContentDesc());
			values.put("book_mimetype_txt", item.getMimetype());
			values.put("book_download_length_int", item.getDownloadLength());			
			values.put("local_path_txt", item.getLocalUrl());
			values.put("book_download_manager_reference_int", item.getDownloadManagerReferenceId());
			
			// insert returns -1 on failure; in that case the item keeps its old id and no
			// sort-order row is written.
			long bookId = mDatabase.insert("library_table", null, values);

			if (bookId != -1) {
				item.setIdInDb(bookId);
				ContentValues ocv = new ContentValues();
				// The new row id links the sort-order entry back to library_table, e.g. an insert
				// returning 12 gives library_id_txt 12.
				ocv.put("library_id_txt", bookId);
				ocv.put("library_title_txt",item.getTitle());
				mDatabase.insert("user_order_table", null, ocv);
			}
		}
		this.close();
	}

	/**
	 * Finds every library row whose local_path_txt equals the item's local URL and, for each
	 * match, deletes the file under internal storage and then the row itself.
	 */
	public void removeDuplicates(LibraryItem libraryItem){
		openWritable();

		String[] select = new String[]{"_id", "local_path_txt"};

		Cursor c = mDatabase.query(false, LIBRARY_TABLE, select, "local_path_txt =?", 
				new String[]{ libraryItem.getLocalUrl() }, null, null, null, null);
		if(c.getCount() > 0){
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// The path is built as internal storage directory + "/" + local URL, e.g. "files"
				// and "a.mp3" give "files/a.mp3".
				File file = new File(AycApplication.getInternalStorageDirectory() + "/" + libraryItem.getLocalUrl());
				if(file.exists()){
					Log.d("Database", "duplicate file exists");
					file.delete();
				}

				// Deletion uses the matched row's _id (column 0), so each matching row is removed
				// separately and the count logged.
				int deleted =  mDatabase.delete("library_table", "_id =?", new String[]{ c.getString(0)});		

				Log.d("Database", "deleted : " + deleted);
				c.moveToNext();
			}
			c.close();
		}
		if(c != null){
			c.close();
		}

		close();
	}
	
	/**
	 * Inserts each episode not yet present in the library, keyed by local path, and appends a
	 * sort-order row for every successful insert.
	 */
	public void createEpisodeLibraryEntry(PodcastEpisode... podcastEpisodes) {
		this.openWritable();
		ContentValues values = new ContentValues();
		int length = podcastEpisodes.length;
		for (int i = 0; i < length; i++) {
			PodcastEpisode item = podcastEpisodes[i];
			String[] select = new String[]{"_id", "local_path_txt"};

			// skip episodes already stored under the same local path
			Cursor c = mDatabase.query(true, LIBRARY_TABLE, select, "local_path_txt =?", 
					new String[]{ item.getLocalUrl() }, null, null, null, null);
			// A match on local_path_txt means the episode is already stored, so nothing is
			// inserted for it.
			if(c.getCount() > 0){
				c.close();
			}else{
				if(c != null){
					c.close();
				}
				
				values.put("is_episode", true);
				values.put("title_txt", item.getEpisodeTitle());
				values.put("author_txt", item.getAuthor());
				values.put("remote_url_txt", item.getEpisodeDetailImage());	
				values.put("download_url_txt", item.getDownloadUrl());
				// The feed URL goes into episode_owner_id; getLibraryItems reads that column back
				// into setFeedUrl only for rows flagged as episodes.
				values.put("episode_owner_id", item.getFeedUrl());
				values.put("book_download_user_agent_txt", item.getDownloadUserAgent());
				values.put("book_download_content_desc_txt", item.getDownloadContentDesc());
				values.put("book_mimetype_txt", item.getMimetype());
				values.put("book_download_length_int", item.getDownloadLength());
				values.put("local_path_txt", item.getLocalUrl());
				values.put("book_download_manager_reference_int", item.getDownloadManagerReferenceId());
				
				// A -1 result skips both the id assignment and the sort-order insert, as in
				// createBookLibraryEntry.
				long bookId = mDatabase.insert("library_table", null, values);
				
				if (bookId != -1) {
					item.setIdInDb(bookId);
					
					ContentValues ocv = new ContentValues();
					ocv.put("library_id_txt", bookId);
					ocv.put("library_title_txt",item.getTitle());
					mDatabase.insert("user_order_table", null, ocv);
				}
				
			}
			
		}
		this.close();
	}




	/**
	 * Writes the new title to both title_txt and description_txt; getLibraryItems reads
	 * description_txt back as the preferred title.
	 */
	public void updateTitleForLibraryItem(LibraryItem item, String title) {
		openWritable();
		ContentValues values = new ContentValues();
		if (title != null) {
			values.put("title_txt", title);
			values.put("description_txt", title);
		}

		// A null title leaves the values empty, so no update runs and only the connection is
		// closed.
		if (values.size() < 1) {
			close();
		} else {
			long id = item.getIdInDb();
			mDatabase.update("library_table", values, "_id = ?", new String[] { String.valueOf(id) });
			close();
		}
	}

	/**
	 * Inserts a row holding only a fixed placeholder title and returns its new row id, or -1 if
	 * the insert fails.
	 */
	public long createBookEntry() throws SQLiteException {
		this.openWritable();
		ContentValues values = new ContentValues();

		values.put("title_txt", "SampleTitle");
		long result = mDatabase.insert("library_table", null, values);
		this.close();
		return result;
	}


	
	/**
	 * Returns the new bookmark row id, or -1 on failure.
	 */
	public long createBookmarkEntry(Bookmark bookmark) throws SQLiteException {
		this.openWritable();
		ContentValues values = new ContentValues();
		
		values.put("bookmark_title_txt", bookmark.getTitle());
		// The owner id is stored in bookmark_public_id_txt, the column getBookMarksForLibraryId
		// matches against a library id.
		values.put("bookmark_public_id_txt", bookmark.getOwnerId());
		values.put("bookmark_book_start_position_id_txt", bookmark.getPosition());
		
		long result = mDatabase.insert("bookmark_table", null, values);
		this.close();
		return result;
	}
	
	/**
	 * Returns every bookmark whose owner column equals the given library id; with no match the
	 * list is empty.
	 */
	public ArrayList<Bookmark> getBookMarksForLibraryId(long id){
		ArrayList<Bookmark> items = new ArrayList<Bookmark>();
		this.openWritable();
		
		// The id is passed as a string selection argument, e.g. 5 becomes "5".
		String[] ownerId = { String.valueOf(id) };
		String[] colnames = new String[] { "_id", 
				"bookmark_public_id_txt", 
				"bookmark_book_start_position_id_txt", 
				"bookmark_title_txt"
				};
		Cursor cursor = mDatabase.query(true, BOOKMARK_TABLE, colnames,
				"bookmark_public_id_txt =?", ownerId, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Bookmark bm = new Bookmark();
				
				bm.setIdInDb(cursor.getLong(0));
				bm.setOwnerId(cursor.getLong(1));
				bm.setPosition(cursor.getLong(2));
				bm.setTitle(cursor.getString(3));
				items.add(bm);
				cursor.moveToNext();
			}
		}
		
		if (cursor != null) {
			cursor.close();
		}
		close();
		return items;
		
	}

	/**
	 * Appends one LibraryItem per library row to the caller's list and returns that same list, so
	 * existing entries are kept and rows follow them.
	 */
	public ArrayList<LibraryItem> getLibraryItems(ArrayList<LibraryItem> items)
			throws SQLiteException {
		this.openWritable();
		String[] colnames = new String[] { 
				"author_txt", 
				"title_txt", 
				"book_download_length_int", 
				"description_txt", 
				"is_downloaded_ind", 
				"_id", 
				"book_mimetype_txt",
				"local_path_txt", 
				"is_book", 
				"is_episode",
				"episode_owner_id",
				"remote_url_txt",
				"title_txt",
				"book_download_manager_reference_int"
				};
		Cursor cursor = mDatabase.query(true, LIBRARY_TABLE, colnames, 
				null, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				LibraryItem li = new LibraryItem();
				li.setAuthor(cursor.getString(0));
				li.setTitle(cursor.getString(1));
				li.setDownloadLength(cursor.getLong(2));
				// description_txt feeds the preferred title, which updateTitleForLibraryItem sets
				// alongside title_txt.
				li.setPreferredTitle(cursor.getString(3));
				// Stored booleans come back as integers, so only 1 maps to true; 0 or a null
				// column gives false.
				li.setComplete(cursor.getInt(4) == 1 ? true : false);
				li.setIdInDb(cursor.getLong(5));
				li.setMimetype(cursor.getString(6));
				li.setLocalUrl(cursor.getString(7));
				li.setAudioBook(cursor.getInt(8) == 1 ? true : false);
				li.setEpisode(cursor.getInt(9) ==1 ? true : false);
				// Feed URL and the second title column are applied only to episode rows, leaving
				// book rows without a feed URL.
				if(li.isEpisode()){
					li.setFeedUrl(cursor.getString(10));
				}				

				li.setRemoteArtUrl(cursor.getString(11));
				
				if(li.isEpisode()){
					li.setTitle(cursor.getString(12));
				}
				
				li.setDownloadManagerReferenceId(cursor.getLong(13));			
				
				items.add(li);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		close();
		return items;
	}
	
	
	/**
	 * Replaces the whole stored order: all user_order_table rows are deleted, then one row per
	 * list item is inserted in list position order.
	 */
	public void saveListOrder(ArrayList<LibraryItem> libraryItems){
		
		openWritable();
		// Deleting first means a shorter list leaves no stale rows from an earlier, longer order.
		mDatabase.delete(USER_ORDER_TABLE, null, null);

		for(int i = 0; i < libraryItems.size(); i++){
			LibraryItem item = libraryItems.get(i);
					
			ContentValues values = new ContentValues();
			values.put("library_id_txt", item.getIdInDb());
			values.put("library_title_txt",item.getTitle());
			// Marks which item is currently playing; getSortOrder and getSortedLibrary read it
			// back as item_is_playing_ind == 1.
			values.put("item_is_playing_ind", item.isCurrentItem());
			mDatabase.insert("user_order_table", null, values);			
			
		}	
		close();		
	}
	
	
	/**
	 * Appends one lightweight LibraryItem per order row, holding only the library id, title and
	 * playing flag, to the caller's list.
	 */
	public ArrayList<LibraryItem> getSortOrder(ArrayList<LibraryItem> list){		
		openReadable();
		String[] colnames = new String [] { "_id", "library_id_txt", "library_title_txt", "item_is_playing_ind" };
		Cursor cursor = mDatabase.query(true, USER_ORDER_TABLE, colnames,
				null, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				LibraryItem li = new LibraryItem();
				// Column 1 is the library row id, not the order row's own _id in column 0.
				li.setIdInDb(cursor.getLong(1));
				li.setTitle(cursor.getString(2));
				li.isCurrentItem((cursor.getInt(3) == 1) ? true : false);				
				list.add(li);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		close();	
		return list;
	}
	
	/**
	 * Reads the stored order first, then loads each referenced library row by id and appends the
	 * loaded items to the caller's list in that order.
	 */
	public ArrayList<LibraryItem> getSortedLibrary(ArrayList<LibraryItem> list){
		openReadable();
		ArrayList<LibraryItem> temp = new ArrayList<LibraryItem>();
		HashMap<Integer, LibraryItem> orderHM = new HashMap<Integer, LibraryItem>();
		String[] colnames = new String [] { "_id", "library_id_txt", "library_title_txt", "item_is_playing_ind" };
		Cursor cursor = mDatabase.query(true, USER_ORDER_TABLE, colnames,
				null, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				LibraryItem li = new LibraryItem();
				li.setIdInDb(cursor.getLong(1));
				li.setTitle(cursor.getString(2));
				li.isCurrentItem((cursor.getInt(3) == 1) ? true : false);				
				orderHM.put(cursor.getInt(0), li);
				temp.add(li);
				cursor.moveToNext();
			}
		}

		// The cursor is fully read into temp and closed before the loop, because each
		// getLibraryItemById call below opens and closes the helper itself.
		if (cursor != null) {
			cursor.close();
		}
		
		// load the full library rows in the stored user order
		for(int l = 0; l < temp.size();l++){					
				// An id with no library row still yields a LibraryItem with default fields, since
				// getLibraryItemById returns a new item even when nothing matches.
				LibraryItem item = getLibraryItemById(temp.get(l).getIdInDb());			
				list.add(item);
			
		}
		close();		
		return list;
	}
	
	
	
	
	/**
	 * Returns a new LibraryItem filled from the row with this _id; if none exists the item keeps
	 * its default field values.
	 */
	public LibraryItem getLibraryItemById(long id) throws SQLiteException {
		this.openWritable();
		LibraryItem li = new LibraryItem();
		String[] rowId = { String.valueOf(id) };
		String[] colnames = new String[] { "author_txt", "title_txt",
				"book_download_length_int", "description_txt",
				"is_downloaded_ind", "_id", "book_mimetype_txt",
				"local_path_txt" };
		Cursor cursor = mDatabase.query(true, LIBRARY_TABLE, colnames,
				"_id =?", rowId, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				li.setAuthor(cursor.getString(0));
				li.setTitle(cursor.getString(1));
				li.setDownloadLength(cursor.getLong(2));
				// Here description_txt is loaded as the download content description, unlike
				// getLibraryItems, which loads it as the preferred title.
				li.setDownloadContentDesc(cursor.getString(3));
				li.setComplete(cursor.getInt(4) == 1 ? true : false);
				li.setIdInDb(cursor.getLong(5));
				li.setMimetype(cursor.getString(6));
				li.setLocalUrl(cursor.getString(7));
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		this.close();
		return li;
	}



	/**
	 * Stores the playback position for the library row in start_position_txt; an unknown row id
	 * updates nothing.
	 */
	public void saveReplayPosition(long rowId, long currentPosition) {
		this.openWritable();
		ContentValues values = new ContentValues();
		values.put("start_position_txt", currentPosition);
		mDatabase.update("library_table", values, "_id = ?", new String[] { String.valueOf(rowId) });
		this.close();
	}



	/**
	 * Returns the saved position for the row, or 0 when no row has this id.
	 */
	public long getResumePositionForId(long rowId) {
		this.openWritable();
		long result = 0;
		
		String[] select = new String[]{"_id", "start_position_txt"};
		
		Cursor c = mDatabase.query(true, LIBRARY_TABLE, select, "_id =?", 
				new String[]{ String.valueOf(rowId) }, null, null, null, null);
		if(c.getCount() > 0){
			c.moveToFirst();
			result = c.getLong(1);
			c.close();
		}else{
			c.close();
		}
		
		this.close();
		return result;
	}
	
	/**
	 * For each podcast, an existing row with the same feed URL is only marked saved when
	 * shouldSave is true; otherwise a new row is inserted. Returns the id of the last successful
	 * insert, e.g. an existing podcast then a new one inserted as 7 gives 7; if nothing is
	 * inserted it returns -1.
	 */
	public long saveToMyPodcasts(boolean shouldSave, Podcast... podcasts){
		long row = -1;
		openWritable();
		Cursor c = null;
		
		int length = podcasts.length;

		for(int i = 0; i < length; i++){
			Podcast item = podcasts[i];
			
			String[] select = new String[]{"_id", "episode_feed_url_txt"};
			
			
			c = mDatabase.query(true, PODCASTS_TABLE, select, "episode_feed_url_txt =?", 
					new String[]{item.getEpisodeFeedUrl()}, null, null, null, null);
			// Only the first matching row is updated, even if several share the feed URL.
			if(c.getCount() > 0){
				c.moveToFirst();
				long rowid = c.getLong(0);
				
				ContentValues values = new ContentValues();
				// With shouldSave false an existing row is left unchanged; its saved flag is never
				// cleared here.
				if(shouldSave){
					values.put("is_saved_ind_int", true);
					
					mDatabase.update("podcast_table", values, "_id = ?", new String[] { String.valueOf(rowid) });
				}
				c.close();
			}else {
				c.close();
				ContentValues values = new ContentValues();

				values.put("title_txt", item.getTitle());
				values.put("desc_txt", item.getDescription());
				values.put("itunes_url_txt", item.getiTunesUrl());
				values.put("itunes_id_txt", item.getiTunesId());
				values.put("episode_feed_url_txt", item.getEpisodeFeedUrl());
				if(shouldSave){
					values.put("is_saved_ind_int", true);
				}
				values.put("art_url_txt", item.getCoverArtUrl());
				long result = mDatabase.insert("podcast_table", null, values);
				// The id is copied to the podcast only on success, so a failed insert leaves row
				// and the podcast's id as they were.
				if(result != -1){
					row = result;
					item.setIdInDb(result);
				}
			}	
			
		}
		if(c != null){
			c.close();
		}
		close();
		return row;
	}



	/**
	 * Returns null when no podcast has this feed URL; with several matches the last row read wins.
	 */
	public Podcast getPodcastForFeedUrl(String url) {
		openReadable();
		Podcast podcast = null;
		
		String[] feedUrl = new String[]{url};
		
		String colnames[] = new String[]{"_id", "title_txt", "desc_txt",
				"art_url_txt", "episode_feed_url_txt",
				"is_saved_ind_int", "is_explicit_ind" };
		
		Cursor cursor = mDatabase.query(true, PODCASTS_TABLE, colnames,
				"episode_feed_url_txt =?", feedUrl, null, null, null, null);
		// Only column 5 sets the subscribed flag; is_explicit_ind is selected but not read into
		// the podcast.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				podcast = new Podcast();
				podcast.setIdInDb(cursor.getLong(0));
				podcast.setTitle(cursor.getString(1));
				podcast.setDescription(cursor.getString(2));
				podcast.setCoverArtUrl(cursor.getString(3));
				podcast.setEpisodeFeedUrl(cursor.getString(4));
				podcast.setSubscribed((cursor.getInt(5) ==1) ? true : false);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		close();
		return podcast;
	}


	/**
	 * Clears the saved flag on the first podcast row matching each feed URL; rows are kept, not
	 * deleted.
	 */
	public void removeFromMyPodcasts(Podcast... podcasts) {
		openWritable();
		Cursor c = null;
		
		int length = podcasts.length;
		for(int i = 0; i < length; i++){
			Podcast item = podcasts[i];		
			String url = item.getEpisodeFeedUrl();
			
			String[]  feedUrl = new String[]{ url };
			String [] selection = new String[]{"_id","episode_feed_url_txt"};
			
			c = mDatabase.query(true, PODCASTS_TABLE, selection, "\"episode_feed_url_txt\" =?", feedUrl, null, null, null, null);
			if(c.getCount() > 0){
				c.moveToFirst();
				long id = c.getLong(0);
				c.close();
				
				ContentValues values = new ContentValues();			
				values.put("is_saved_ind_int", false);
				// The id comes from column 0 of the query, a numeric value concatenated into the
				// where clause.
				mDatabase.update("podcast_table", values, "_id =" + id, null);		
			}else {
				c.close();
			}
		}
		if (c != null) {
			c.close();
		}

		this.close();
	}
	
	/**
	 * Removes every library row whose download manager reference equals this id, deleting each
	 * row's local file before its row.
	 */
	public void removeCanceledDownloadByDownloadId(long id){
		
		openWritable();
		
		
		String[] select = new String[]{"_id", "local_path_txt"};
		
		Cursor c = mDatabase.query(false, LIBRARY_TABLE, select, "book_download_manager_reference_int =?", 
				new String[]{ String.valueOf( id ) }, null, null, null, null);
		if(c.getCount() > 0){
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Unlike removeDuplicates, the path uses each matched row's own local_path_txt
				// (column 1).
				File file = new File(AycApplication.getInternalStorageDirectory() + "/" + c.getString(1));
				if(file.exists()){
					file.delete();
				}

				
				mDatabase.delete("library_table", "_id =?", new String[]{ c.getString(0)});	
				
				c.moveToNext();
			}
			c.close();
		}
		if(c != null){
			c.close();
		}

		close();		
	}



	/**
	 * True only when the first row for the podcast's feed URL has is_saved_ind_int equal to 1; no
	 * row gives false.
	 */
	public boolean isSavedToMyPodcasts(Podcast podcast) {
		openReadable();
		boolean foundIt = false;
		String[] selection = new String[]{ "is_saved_ind_int", "_id", "episode_feed_url_txt" };
		Cursor c = mDatabase.query(true, PODCASTS_TABLE, selection, "episode_feed_url_txt =?", 
				new String[]{ podcast.getEpisodeFeedUrl() }, null, null, null, null);
		
		if(c.getCount() > 0){
			c.moveToFirst();
			int isSaved = c.getInt(0);
			if(isSaved == 1){
				foundIt = true;
			}
			c.close();
		}else {
			c.close();
		}
		if(c != null){
			c.close();
		}
		close();
		return foundIt;
	}
	

	/**
	 * Reads every podcast row and appends only those with the saved flag equal to 1 to the
	 * caller's list, filtering in Java rather than in the query.
	 */
	public ArrayList<Podcast> getMySavedPodcasts(ArrayList<Podcast> items)
			throws SQLiteException {
		this.openWritable();
		String[] colnames = new String[] { "_id", "title_txt", "desc_txt",
				 "itunes_id_txt", "episode_feed_url_txt",
				"art_url_txt", "is_saved_ind_int" };
		Cursor cursor = mDatabase.query(true, PODCASTS_TABLE, colnames, null,
				null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Podcast pi = new Podcast();
				pi.setIdInDb(cursor.getLong(0));
				pi.setTitle(cursor.getString(1));				
				pi.setDescription(cursor.getString(2));
				pi.setiTunesId(cursor.getString(3));
				pi.setEpisodeFeedUrl(cursor.getString(4));
				pi.setCoverArtUrl(cursor.getString(5));
				int isSaved = cursor.getInt(6);
				if (isSaved == 1) {
					items.add(pi);
				}

				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		close();
		return items;
	}
	
	
	/**
	 * Always returns a Podcast: with no match it is a fresh object with default fields, unlike
	 * getPodcastForFeedUrl, which returns null.
	 */
	public Podcast getPodcastsByFeedUrl(String feedUrl)
			throws SQLiteException {
		this.openWritable();
		String[] url = new String[] { feedUrl };
		String[] colnames = new String[] { "_id", "title_txt", "desc_txt",
				"itunes_id_txt", "episode_feed_url_txt",
				"art_url_txt" };
		Cursor cursor = mDatabase.query(true, PODCASTS_TABLE, colnames,
				"episode_feed_url_txt =?", url, null, null, null,
				null);
		// Created before the loop, so with several matches each row overwrites the same object and
		// the last one wins.
		Podcast pi = new Podcast();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				pi.setIdInDb(cursor.getLong(0));
				pi.setTitle(cursor.getString(1));
				pi.setDescription(cursor.getString(2));
				pi.setiTunesId(cursor.getString(3));
				pi.setEpisodeFeedUrl(cursor.getString(4));
				pi.setCoverArtUrl(cursor.getString(5));
				cursor.moveToNext();
			}
		}
		
		if (cursor != null) {
			cursor.close();
		}
		this.close();
		return pi;
	}

	/**
	 * Only the library_table row with this id is deleted; sort-order rows, bookmarks and files on
	 * disk are not touched here.
	 */
	public void removeItem(long idInDB) {
		this.openWritable();
		mDatabase.delete("library_table", "_id= " + idInDB, null);
		this.close();
		
	}	

	/**
	 * On SQLiteException the stack trace is printed and mDatabase keeps whatever value it held
	 * before.
	 */
	private void openWritable(){
		try {
			mDatabase = mDbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same failure handling as openWritable, but asks the helper for a readable database.
	 */
	private void openReadable(){
		try {
			mDatabase = mDbHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Closes the helper, which closes the database that mDatabase refers to; callers reopen
	 * through openWritable or openReadable.
	 */
	public void close() {
		mDbHelper.close();
		
	}
	
    /**
     * Drops and recreates the library, bookmark, podcast and sort-order tables, discarding all
     * their rows.
     */
    public void resetTables(Context context) {
    	
    	this.openWritable();

        // Each drop is followed at once by its create statement, so each table is absent only
        // between those two statements.
        mDatabase.execSQL("DROP TABLE IF EXISTS library_table");
        mDatabase.execSQL(Database.getCreateLibraryTableSql());
        mDatabase.execSQL("DROP TABLE IF EXISTS bookmark_table");
        mDatabase.execSQL(Database.getCreateBookmarkTableSql());
        mDatabase.execSQL("DROP TABLE IF EXISTS podcast_table");
        mDatabase.execSQL(Database.getCreatePodcastTableSql());     
        mDatabase.execSQL("DROP TABLE IF EXISTS user_order_table");
        mDatabase.execSQL(Database.getCreateUserSortOrderTableSql());
        close();
    }



}
