/*
 * Defines and versions the SQLite schema for two tables: torrents, kept unique by SHA-1, and
 * feeds, kept unique by link. Android's SQLiteOpenHelper calls onCreate on a new database and
 * onUpgrade when the stored version is below DATABASE_VERSION. The shared query constants make
 * both paths produce the same schema. Table and column name constants are public so other code can
 * build queries against these tables.
 */
package com.welvano.flud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvano.utils.Log;

public class TorrentSQLliteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases, so each increase
	 * needs a matching step there.
	 */
	private static final int DATABASE_VERSION = 3;
	
	private static final String DATABASE_NAME = "torrents_db";
	public static final String TABLE_TORRENTS = "t_torrents";
	public static final String TABLE_FEEDS = "t_feeds";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_FILEPATH = "filepath";
	public static final String COLUMN_SAVEPATH = "savepath";
	public static final String COLUMN_ADDED_TIMESTAMP = "a_timestamp";
	public static final String COLUMN_FINISHED_TIMESTAMP = "f_timestamp";
	public static final String COLUMN_SHA1 = "sha1";
	public static final String COLUMN_QUEUE_NUMBER = "queue_no";
	
	public static final String COLUMN_FEED_AUTO_DOWNLOAD = "feed_auto_download";
	public static final String COLUMN_FEED_NAME = "feed_name";
	public static final String COLUMN_FEED_LINK = "feed_link";
	public static final String COLUMN_FEED_REGEX = "feed_regex";
	public static final String COLUMN_FEED_AUTO_DOWNLOAD_PATH = "feed_auto_d_path";

	/**
	 * The added timestamp is filled with the insert time when omitted, while the finished
	 * timestamp stays null unless a value is given.
	 */
	private static final String TORRENTS_TABLE_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_TORRENTS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_STATE + " INTEGER, " +
		     COLUMN_NAME + " TEXT NOT NULL, " + COLUMN_FILEPATH + " TEXT NOT NULL, " + 
		     COLUMN_SAVEPATH + " text not null, " + COLUMN_ADDED_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
		     COLUMN_FINISHED_TIMESTAMP + " DATETIME, " + 
		     COLUMN_SHA1 + " TEXT NOT NULL, " + COLUMN_QUEUE_NUMBER + " INTEGER);";
	/**
	 * This has no IF NOT EXISTS, so it would fail if run again on the same database; it runs only
	 * in onCreate.
	 */
	private static final String DB_INDEX_SHA1 = 
			 "CREATE UNIQUE INDEX sha1_index ON " + TABLE_TORRENTS + "(" + COLUMN_SHA1 + ");";

	private static final String FEED_TABLE_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS "
		    + TABLE_FEEDS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
		    + COLUMN_FEED_AUTO_DOWNLOAD + " INTEGER, " + COLUMN_FEED_NAME + " TEXT, " 
		    + COLUMN_FEED_LINK + " TEXT UNIQUE NOT NULL," + COLUMN_FEED_REGEX + " TEXT, "
		    + COLUMN_FEED_AUTO_DOWNLOAD_PATH + " TEXT);";
	private static final String DB_INDEX_FEED_LINK = 
		      "CREATE UNIQUE INDEX feed_link_index ON " + TABLE_FEEDS + "(" + COLUMN_FEED_LINK + ");";

	public TorrentSQLliteOpenHelper(Context context) {
		// A null factory makes SQLite use its default cursor factory.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TorrentSQLliteOpenHelper.class.getName(), TORRENTS_TABLE_CREATE_QUERY);
		Log.d(TorrentSQLliteOpenHelper.class.getName(), DB_INDEX_SHA1);
		Log.d(TorrentSQLliteOpenHelper.class.getName(), FEED_TABLE_CREATE_QUERY);
		// Each table is created before its index, because the index statement fails on a missing
		// table.
		db.execSQL(TORRENTS_TABLE_CREATE_QUERY);
		db.execSQL(DB_INDEX_SHA1);
		db.execSQL(FEED_TABLE_CREATE_QUERY);
		db.execSQL(DB_INDEX_FEED_LINK);
	}

	/**
	 * Used only for feeds tables created at version 2, which lack this column.
	 */
	private static final String FEED_ALTER_ADD_DOWNLOAD_PATH_COLUMN = 
		    "ALTER TABLE " + TABLE_FEEDS + " ADD COLUMN " + COLUMN_FEED_AUTO_DOWNLOAD_PATH + " TEXT;";
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TorrentSQLliteOpenHelper.class.getName(), "Upgrading database from version " 
				+ oldVersion + " to " + newVersion);

		// Example: going from 1 to 3 runs only this branch, creating feeds in its version-3 form.
		// Going from 2 to 3 runs only the ALTER below.
		if (oldVersion < 2 && newVersion >= 2) {
			Log.d(TorrentSQLliteOpenHelper.class.getName(), FEED_TABLE_CREATE_QUERY);
			db.execSQL(FEED_TABLE_CREATE_QUERY);
			db.execSQL(DB_INDEX_FEED_LINK);
		}
		// A feeds table created above already has the download path column
		if (oldVersion >= 2 && oldVersion < 3 && newVersion >= 3) {
			Log.d(TorrentSQLliteOpenHelper.class.getName(), FEED_ALTER_ADD_DOWNLOAD_PATH_COLUMN);
			db.execSQL(FEED_ALTER_ADD_DOWNLOAD_PATH_COLUMN);
		}
	}

}
