/*
 * Wraps one SQLite database, opened through TorrentSQLliteOpenHelper, with insert, update, query
 * and delete calls on two tables: t_torrents, looked up by sha1, and t_feeds, looked up by
 * feed_link. Every public data method first opens a writable handle if none is held, so callers
 * may skip open(); openReadOnly() only matters when it runs before any of them. Torrent rows carry
 * a queue_no that orders unfinished torrents: new and reopened torrents go one past the current
 * maximum, finished ones are set to 0, and two torrents can trade numbers. Each write runs in its
 * own transaction, and getTorrent and cursorToJustEnoughColumns read rows by the fixed column
 * order of justEnoughColumns.
 */
package com.welvano.flud;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvano.libtorrent.FeedDatabaseInfo;
import com.welvano.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 对于该类的理解：
 * 	从本质上来说它其实是一个帮助类（工具类），封装对种子表和订阅表的数据库操作，方便其他类的调用。
 *
 */
public class TorrentsDataSource {
    /**
     * Selection shared by the torrent lookups; the single placeholder is bound to the hash passed
     * in, so the hash is never spliced into the SQL text except where it is concatenated into
     * rawQuery strings below.
     */
    static final String WHERE_SHA1 = "sha1 = ?";

    private static final String TAG = TorrentsDataSource.class.getSimpleName();

	/**
	 * Order matters: getTorrent and cursorToJustEnoughColumns read index 0 as _id through index 5
	 * as savepath, so any change here must be mirrored in both.
	 */
	private static final String[] justEnoughColumns = {
		"_id", 
		"name", 
		"state", 
		"filepath", 
		"sha1",
		"savepath"
	};
	
	private SQLiteDatabase database;
	private TorrentSQLliteOpenHelper dbHelper;

	/**
	 * Set once open or openReadOnly assigns database and cleared by close; each data method checks
	 * it to decide whether to open a writable handle first.
	 */
	private boolean mIsOpen = false;
	
	public TorrentsDataSource(Context context) {
		dbHelper = new TorrentSQLliteOpenHelper(context);
		mIsOpen = false;
	}
	
	/**
	 * Takes a writable handle only when none is held; if openReadOnly ran first, that handle stays
	 * in use until close.
	 */
	public void open() {
		if(!mIsOpen) {
			database = dbHelper.getWritableDatabase();
			mIsOpen = true;
		}
	}
	
	public void openReadOnly() {
		if(!mIsOpen) {
			database = dbHelper.getReadableDatabase();
			mIsOpen = true;
		}
	}
	
	/**
	 * Closes the helper's database and clears the flag, so the next data method reopens a writable
	 * handle through its own check.
	 */
	public void close() {
		dbHelper.close();
		mIsOpen = false;
	}
	
	/**
	 * Adds a torrent row with an empty name in place of null, a queue_no one past the current
	 * maximum and an added time in yyyy-MM-dd HH:mm:ss local time. Returns false instead of
	 * throwing when insertOrThrow raises SQLException, and true only once the insert has been
	 * marked successful.
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean insertTorrent(@NonNull TorrentJustEnoughInfo torrent) {
		boolean success = false;
		if(!mIsOpen) open();
		//设置初始状态
		ContentValues values = new ContentValues();
		if(torrent.name != null)
			values.put("name", torrent.name);
		else
			values.put("name", "");
		
		values.put("state", (int) torrent.state);
		values.put("filepath", torrent.filePath);
		values.put("savepath", torrent.savePath);
		values.put("sha1", torrent.sha1);
		// to make sure queue_no to be the biggest +1
        Cursor maxPosCursor = database.rawQuery("SELECT max(queue_no) FROM t_torrents", null);
		maxPosCursor.moveToFirst();
		// On an empty table max() yields NULL, which getInt reads as 0, so the first torrent gets
		// queue_no 1; with rows numbered 1 to 4 the new row gets 5.
		int maxPos = maxPosCursor.getInt(0);
		maxPosCursor.close();
		values.put("queue_no", maxPos + 1);
		
		/*
		 * get and save the date and time the torrent was added
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date timeAdded = new Date();
		values.put("a_timestamp", sdf.format(timeAdded));
        try {
            database.beginTransaction();
            database.insertOrThrow("t_torrents", null, values);
            database.setTransactionSuccessful();
            success = true;
        } catch (SQLException e) {
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; after a caught
            // SQLException the insert is rolled back.
            database.endTransaction();
        }
		return success;
	}

    /**
     * Stores the regex only when auto-download is on, so a pattern passed with autoDownload false
     * is saved as NULL. Unlike insertTorrent, an SQLException from insertOrThrow reaches the
     * caller after the rollback.
     */
    public void insertFeed(@NonNull String name, @NonNull String link, boolean autoDownload,
                           @Nullable String downloadPath, @Nullable String regex) {
		if(!mIsOpen) open();

        Log.d(TAG, "insertFeed received = " + name + "," + link + "," + autoDownload + "," + regex);
		ContentValues values = new ContentValues();
		values.put("feed_name", name);
		values.put("feed_link", link);
		// The boolean is stored as 1 or 0, which getFeed and getAllFeeds turn back into a boolean
		// by comparing with 0.
		values.put("feed_auto_download", autoDownload);

        if (autoDownload && regex != null) {
            values.put("feed_regex", regex);
        } else {
            values.putNull("feed_regex");
        }

		if (downloadPath == null) {
			values.putNull("feed_auto_d_path");
		} else {
			values.put("feed_auto_d_path", downloadPath);
		}
		try {
		    database.beginTransaction();
		    database.insertOrThrow("t_feeds", null, values);
		    database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
	}

    /**
     * Matches the row by link, so the link itself is not changed; name, flag, regex and path are
     * overwritten, with the same regex rule as insertFeed. When no row has the link, nothing is
     * updated and no error is raised.
     */
    public void updateFeed(String name, String link, boolean autoDownload, String downloadPath,
                           String regex) {
        if (!mIsOpen) open();

        Log.d(TAG, "updateFeed received = " + name + "," + link + "," + autoDownload + "," + regex);

        ContentValues values = new ContentValues();
        values.put("feed_name", name);
        values.put("feed_auto_download", autoDownload);

        if (autoDownload && regex != null) {
            values.put("feed_regex", regex);
        } else {
            values.putNull("feed_regex");
        }

        if (downloadPath == null) {
            values.putNull("feed_auto_d_path");
        } else {
            values.put("feed_auto_d_path", downloadPath);
        }

        try {
            database.beginTransaction();
            database.update("t_feeds", values, "feed_link=?",
                    new String[]{link});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns null when no row has the link. Each row read overwrites the same object, so the
     * result holds the values of the last matching row.
     */
    @Nullable
    public FeedDatabaseInfo getFeed(@NonNull String link) {
		FeedDatabaseInfo returnValue = null;
		if(!mIsOpen) open();

		Cursor cursor = database.query("t_feeds",
                new String[]{"feed_name", "feed_link",
                        "feed_auto_download", "feed_regex", "feed_auto_d_path"}, "feed_link=?", new String[]{link},
				null, null, null);

		if(cursor.getCount() == 0) {
			//Empty Cursor
		} else {
			returnValue = new FeedDatabaseInfo();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
                returnValue.name = cursor.getString(0);
                returnValue.link = cursor.getString(1);
                returnValue.autoDownload = cursor.getInt(2) != 0;
                returnValue.regex = cursor.getString(3);
                returnValue.autoDownloadDirectory = cursor.getString(4);
				cursor.moveToNext();
			}
		}
		// make sure to close the cursor
		cursor.close();
        return returnValue;
	}

    /**
     * Deletes every feed row with the link; when none match, the call still commits with nothing
     * removed.
     */
    public void removeFeed(@NonNull String link) {
		if(!mIsOpen) open();
        try {
            database.beginTransaction();
            database.delete("t_feeds", "feed_link=?", new String[]{link});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * A null name is stored as NULL here, whereas insertTorrent turns a null name into an empty
     * string.
     */
    public void updateTorrentName(@NonNull String sha1, @Nullable String name) {
        if(!mIsOpen) open();
        Log.d(TAG, "updateTorrentName received = " + sha1 + "," + name);
        ContentValues values = new ContentValues();
        if (name == null) {
            values.putNull("name");
        } else {
            values.put("name", name);
        }
        try {
            database.beginTransaction();
            database.update("t_torrents", values, WHERE_SHA1, new String[]{sha1});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
	
	/**
	 * Returns a two-element array of added time and finish time from the first matching row, or
	 * null when the hash has no row; the finish time is null while f_timestamp is NULL.
	 */
	@Nullable // <-- null will be returned if the torrent is not in the database
    public String[] getTorrentDates(@NonNull String sha1) {
		String[] returnValue = null;
		if(!mIsOpen) open();
		
		Cursor cursor = database.query(false, "t_torrents", new String[] {
				"a_timestamp", "f_timestamp"}, WHERE_SHA1, new String[] {
				sha1}, null, null, null, null);
		if(cursor.getCount() == 0) {
			//Empty Cursor
		} else {
			//we should only query based on the sha1...so result should always be 1 or 0
			cursor.moveToFirst();
			returnValue = new String[2];
			returnValue[0] = cursor.getString(0);
			try{
				returnValue[1] = cursor.getString(1);
			} catch (Exception e) {
				returnValue[1] = null;
			}
		}
		// make sure to close the cursor
		cursor.close();
		return returnValue;
	}
	
	/**
	 * Returns the filepath of the first row with the hash, or null when there is none.
	 */
	@Nullable // <-- null will be returned if the torrent is not in the database
    public String getTorrentFilePath(@NonNull String sha) {
		String returnValue = null;
		if(!mIsOpen) open();
		
		Cursor cursor = database.query(false, "t_torrents", new String[] {
				"filepath"}, WHERE_SHA1, new String[] {sha}, null, null, null, null);
		if(cursor.getCount() == 0) {
			//Empty Cursor
		} else {
			//we should only query based on the sha1...so result should always be 1 or 0
			cursor.moveToFirst();
			returnValue = cursor.getString(0);
		}
		// make sure to close the cursor
		cursor.close();
		return returnValue;
	}

    /**
     * An SQLException here is caught without rethrowing, so the transaction rolls back and the
     * caller sees no sign of it.
     */
    public void updateTorrentFilePath(@NonNull String sha1, @NonNull String filePath) {
        if(!mIsOpen) open();
        ContentValues values = new ContentValues();
        values.put("filepath", filePath);
        try {
            database.beginTransaction();
            database.update("t_torrents", values, WHERE_SHA1, new String[]{sha1});
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            // <-- TODO: shouldn't happen, will indicate database error
        } finally {
            database.endTransaction();
        }
    }

	/**
	 * True when at least one row has the hash; only _id is fetched since just the row count is
	 * used.
	 */
	public boolean queryIsAlreadyPresent(@NonNull String sha1) {
		boolean returnValue = false;
		if(!mIsOpen) open();
		
		Cursor cursor = database.query(false, "t_torrents", new String[] {
				"_id"}, WHERE_SHA1, new String[] {sha1}, null, null, null, null);
		if(cursor.getCount() > 0) {
			returnValue = true;
		} else {
			//Empty Cursor
		}
		// make sure to close the cursor
		cursor.close();
		return returnValue;
	}

    /**
     * Reads both queue numbers first, then writes each row with the other's number inside one
     * transaction, so both updates commit or neither does. Example: A at 3 and B at 7 end as A at
     * 7 and B at 3. Both hashes must have rows, since getInt on an empty cursor throws.
     */
    public void swapQueueNumbers(@NonNull String sha1, @NonNull String otherSha1) {
        if(!mIsOpen) open();

        Cursor firstCursor = database.rawQuery("SELECT queue_no FROM t_torrents WHERE " + WHERE_SHA1,
                new String[]{sha1});
        firstCursor.moveToFirst();
        int firstQueueNo = firstCursor.getInt(0);
        firstCursor.close();

        Cursor secondCursor = database.rawQuery("SELECT queue_no FROM t_torrents WHERE " + WHERE_SHA1,
                new String[]{otherSha1});
        secondCursor.moveToFirst();
        int secondQueueNo = secondCursor.getInt(0);
        secondCursor.close();

        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("queue_no", secondQueueNo);
            database.update("t_torrents", values, WHERE_SHA1, new String[]{sha1});
            // The same ContentValues is reused; put replaces the queue_no entry, so the second
            // update carries only the first torrent's number.
            values.put("queue_no", firstQueueNo);
            database.update("t_torrents", values, WHERE_SHA1, new String[]{otherSha1});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * State 1 also clears the finish time, so getTorrentDates then reports it as unfinished and
     * getAllTorrents sorts it by queue_no; other states leave f_timestamp as it was.
     */
    public void updateTorrentState(@NonNull String sha1, byte state) {
		if(!mIsOpen) open();
		
		ContentValues values = new ContentValues();
		values.put("state", (int) state);
		if (state == 1) {	// clear the finish time
			values.putNull("f_timestamp");
		}
        try {
            database.beginTransaction();
            database.update("t_torrents", values, WHERE_SHA1, new String[]{sha1});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
	}
	
	/**
	 * Sets state 1, clears the finish time and moves the torrent to the end of the queue. Example:
	 * a finished torrent at queue_no 0 while others reach 6 becomes 7.
	 */
	public void unFinishTorrent(@NonNull String sha1) {
		if(!mIsOpen) open();
		
		ContentValues values = new ContentValues();
		values.put("state", (byte) 1);
		values.putNull("f_timestamp");
		// to make sure queue_no to be the biggest +1
        Cursor maxPosCursor = database.rawQuery("SELECT max(queue_no) FROM t_torrents", null);
		maxPosCursor.moveToFirst();
		int maxPos = maxPosCursor.getInt(0);
		values.put("queue_no", maxPos + 1);
		maxPosCursor.close();
        try {
            database.beginTransaction();
            database.update("t_torrents", values, WHERE_SHA1, new String[]{sha1});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
	}

    /**
     * Runs two updates in one transaction: state 2 always, then finish time and queue_no 0 only
     * while f_timestamp is still NULL. A repeat call therefore keeps the first finish time and
     * leaves queue_no unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    public void updateTorrentFinished(@NonNull String sha1) {
		if(!mIsOpen) open();
		
		ContentValues values = new ContentValues();
		values.put("state", (byte) 2);
		/*
		 * get and save the date and time the torrent was finished
		 */
		try {
			database.beginTransaction();
			database.update("t_torrents", values, WHERE_SHA1, new String[] {sha1});
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date timeFinished = new Date();
			// Clearing drops the state entry so the second, conditional update writes only the
			// finish time and queue number.
			values.clear();
			values.put("f_timestamp", sdf.format(timeFinished));
			values.put("queue_no", 0);
			database.update("t_torrents", values, WHERE_SHA1 + " and f_timestamp IS NULL", new String[] {sha1});

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
		}
	}
	
	/**
	 * Records the directory the torrent's data now lives in; when no row has the hash, nothing
	 * changes.
	 */
	public void updateTorrentStorageMoved(@NonNull String sha1, @NonNull String directory) {
		if (!mIsOpen) open();
		
		ContentValues values = new ContentValues();
		values.put("savepath", directory);
        try {
            database.beginTransaction();
            database.update("t_torrents", values, WHERE_SHA1, new String[]{sha1});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
	
	/**
	 * Deletes every row with the hash; no error is raised when none match.
	 */
	public void removeTorrent(@NonNull String sha1) {
		if(!mIsOpen) open();
        try {
            database.beginTransaction();
            database.delete("t_torrents", WHERE_SHA1, new String[]{sha1});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
	
	/**
	 * Builds the result from the first matching row in justEnoughColumns order; on an empty cursor
	 * moveToFirst leaves it after the last row, so null is returned.
	 */
	@Nullable
    public TorrentJustEnoughInfo getTorrent(@NonNull String sha1) {
        TorrentJustEnoughInfo returnValue = null;
		if(!mIsOpen) open();
		
		Cursor cursor = database.query("t_torrents", 
				justEnoughColumns, WHERE_SHA1, new String[] {
				sha1}, null, null, null);
		
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			//there should really only be one cursor item here, so we won't use a loop to divide up the data
			returnValue = new TorrentJustEnoughInfo(cursor.getLong(0), cursor.getString(1), 
					(byte) cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
		}
		// make sure to close the cursor
		cursor.close();
		return returnValue;
	}
	
	/**
	 * Unfinished rows sort by integer queue_no and finished rows by f_timestamp text. SQLite
	 * orders integers before text, so unfinished torrents come first in queue order, followed by
	 * finished ones earliest first, since the timestamp format sorts in time order.
	 */
	@NonNull
	public List<TorrentJustEnoughInfo> getAllTorrents() {
		if(!mIsOpen) open();
		
		Cursor cursor = database.query("t_torrents", 
				justEnoughColumns, null, null, null, null,
				"CASE WHEN f_timestamp IS NULL THEN queue_no ELSE f_timestamp END");
		
		return cursorToJustEnoughColumns(cursor);
	}
	
	/**
	 * Copies every row into a new list in cursor order and closes the cursor, so callers must not
	 * use it afterwards; an empty cursor gives an empty list.
	 */
	@NonNull 
	private List<TorrentJustEnoughInfo> cursorToJustEnoughColumns(@NonNull Cursor cursor) {
		List<TorrentJustEnoughInfo> list = new ArrayList<>(cursor.getCount());
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TorrentJustEnoughInfo toAdd = new TorrentJustEnoughInfo();
			
			toAdd.id = cursor.getLong(0);
			toAdd.name = cursor.getString(1);
			toAdd.state = (byte) cursor.getInt(2);
			toAdd.filePath = cursor.getString(3);
			toAdd.sha1 = cursor.getString(4);
			toAdd.savePath = cursor.getString(5);
			list.add(toAdd);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return list;
	}

	/**
	 * Reads only name, link and the auto-download flag, so regex and directory are not set on
	 * these objects. No ORDER BY is given, so rows come in whatever order SQLite returns them.
	 */
	@NonNull
    public List<FeedDatabaseInfo> getAllFeeds() {
		if(!mIsOpen) open();
		
		Cursor cursor =  database.query("t_feeds",
				new String[] { "feed_name", "feed_link", "feed_auto_download" }, null, 
				null, null, null, null);
		
		List<FeedDatabaseInfo> list = new ArrayList<>(cursor.getCount());
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
            FeedDatabaseInfo feed = new FeedDatabaseInfo();
            feed.name = cursor.getString(0);
            feed.link = cursor.getString(1);
            //this is stored as an int in the database
            feed.autoDownload = cursor.getInt(2) != 0;
			list.add(feed);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return list;
	}
}
