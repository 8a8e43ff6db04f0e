/*
 * Stores weather query results (JSON and XML text with a language, a type number, a query date and
 * an expiry number) in a single SQLite table and hands them back as WeatherSgRecord objects. Every
 * insert, update, delete and read opens a handle through SQLiteOpenHelper, runs one statement and
 * closes that handle before returning. The two "latest" lookups pick the row with the highest idpk
 * among rows whose typeNum is 1. Backup and restore copy the raw database file between the app's
 * databases directory and a folder under the storage directory from CalendarUtils, closing the
 * helper before either copy.
 */
package info.selmevia.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The helper creates the table on first open; every public method gets its own handle, so callers
 * never hold a database reference.
 */
public class WeatherSgDbHelper extends SQLiteOpenHelper {

	/**
	 * Log tag taken from the runtime class name.
	 */
	public String TAG = this.getClass().getName();

	// Database Name
	public static final String DATABASE_NAME = "Weathersg";

	// Database Version
	public static final int DATABASE_VERSION = 1;

	// Table Name
	public static final String TABLE_NAME = "weathersg";

	// Table columns
	public static final String COLUMN_IDPK = "idpk";
	
	/**
	 * Column names shared by the schema string, the ContentValues keys and the cursor lookups;
	 * renaming one changes all three.
	 */
	public static final String COLUMN_JSON = "json";
	public static final String COLUMN_LANG = "lang";
	public static final String COLUMN_TYPE_NUM = "typeNum";
	public static final String COLUMN_QUERY_DATE = "queryDate";
	public static final String COLUMN_EXPIRED_NUM = "expiredNum";
	public static final String COLUMN_XML = "xml";

	/**
	 * createDate has a SQL default, but insertRecord always supplies it explicitly, so the default
	 * only applies to rows written elsewhere.
	 */
	public static final String COLUMN_CREATE_DATE = "createDate";
	public static final String COLUMN_MODIFY_DATE = "modifyDate";

	// SQLite create table statement.
	public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + COLUMN_IDPK + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_JSON + " TEXT, " + COLUMN_LANG + " TEXT, "
			+ COLUMN_TYPE_NUM + " INTEGER, " + COLUMN_QUERY_DATE
			+ " TIMESTAMP, " + COLUMN_EXPIRED_NUM + " INTEGER, "
			+ COLUMN_XML + " TEXT, "
			+ COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
			+ COLUMN_MODIFY_DATE + " TIMESTAMP );";

	// Date format
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Passing a null CursorFactory makes SQLite use its default cursors; the version number
	 * decides whether onCreate or onUpgrade runs.
	 */
	public WeatherSgDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet, creating the one table this helper
	 * uses.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
		Log.d(TAG, "Creating DB...");
	}

	/**
	 * Only logs the version change; existing tables and rows are left as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
	}

	// Adding new record
	public long insertRecord(WeatherSgRecord record) {
		// One Date is formatted for both timestamps, so a new row's createDate and modifyDate are
		// identical strings.
		Date date = new Date();

		// Get the writable database handle from the parent
		SQLiteDatabase db = this.getWritableDatabase();

		// idpk is not put, so AUTOINCREMENT assigns it; the returned id is that new key.
		ContentValues values = new ContentValues();
		values.put(COLUMN_JSON, record.getJson());
		values.put(COLUMN_LANG, record.getLang());
		values.put(COLUMN_TYPE_NUM, record.getTypeNum());
		values.put(COLUMN_QUERY_DATE, record.getQueryDate());
		values.put(COLUMN_EXPIRED_NUM, record.getExpiredNum());
		values.put(COLUMN_XML, record.getXml());
		// Timestamps use the dateFormat pattern in the device's local time, not SQLite's
		// CURRENT_TIMESTAMP.
		values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));
		values.put(COLUMN_CREATE_DATE, dateFormat.format(date));

		// insert row and get id
		long id = db.insert(TABLE_NAME, null, values);

		// close db
		db.close();

		// SQLiteDatabase.insert returns -1 when the insert fails, so callers can check the id for
		// that.
		return id;
	}

	// Deleting all records
	public void deleteAll() {
		// An empty where clause adds no WHERE to the DELETE, so every row in the table is removed.
		SQLiteDatabase db = this.getWritableDatabase();

		// delete query
		db.delete(TABLE_NAME, "", null);

		db.close();
	}
	
	// Deleting all records except idpk
	public void deleteAllExceptId(long idpk) {
		// Keeps at most the one row whose idpk matches. If no row has that id, for example idpk 0
		// when ids start at 1, every row is deleted.
		SQLiteDatabase db = this.getWritableDatabase();

		// delete query
		db
				.delete(TABLE_NAME, COLUMN_IDPK + "!=?",
						new String[] { String.valueOf(idpk) });

		db.close();
	}

	// Deleting single record
	public void deleteRecord(WeatherSgRecord record) {
		// Get a writable database handle from the parent
		SQLiteDatabase db = this.getWritableDatabase();

		// delete query
		db.delete(TABLE_NAME, COLUMN_IDPK + "=?",
				new String[] { String.valueOf(record.getIdpk()) });

		// close db
		db.close();
	}

	// reduce SQLite file size
	public final void compact() {
		// Get the writable database handle from the parent
		SQLiteDatabase db = this.getWritableDatabase();

		// VACUUM rebuilds the database file to release free pages. It cannot run inside an open
		// transaction.
		db.execSQL("vacuum");

		db.close();
	}

	// Backup database to SD card
	public boolean backupToSdCard(Context context) throws IOException {
		// The path is built by hand and must point to the same file that SQLiteOpenHelper opens
		// for DATABASE_NAME.
		final String inFileName = "/data/data/" + context.getPackageName()
				+ "/databases/" + DATABASE_NAME;
		// Close the helper before copying the database file.
		this.close();
		// Closing the helper first means no open connection is writing to the file while it is
		// read.
		File dbFile = new File(inFileName);
		if (dbFile.exists()) {
			// The backup folder is resolved before the mount check, but it is only used once
			// external storage reports MEDIA_MOUNTED.
			File backupDir = CalendarUtils.getStorageDir(context);
			String backupDirStr = backupDir.getAbsolutePath();

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File backupFolder = new File(backupDirStr + "/"
						+ MainActivity.backupFolderName);
				if (!backupFolder.exists()) {
					backupFolder.mkdirs();
				}

				// Concatenating the File uses its path string, giving the folder path, a slash and
				// the database name.
				String outFileName = backupFolder + "/" + DATABASE_NAME;

				// Remove any old backup
				File f = new File(outFileName);
				// Any earlier backup with the same name is removed before the fresh copy is
				// written.
				if (f.exists()) {
					f.delete();
				}

				// Copy the database into the destination
				InputStream is = new FileInputStream(dbFile);
				try {
					CalendarUtils.copyStream(is, new FileOutputStream(outFileName));
				} finally {
					// The input stream is closed in finally, so it is released even when
					// copyStream throws.
					is.close();
				}

				// true means the copy finished; an IOException from the streams propagates to the
				// caller instead.
				return true;
			} else {
				Log.d(TAG, "SD card is not ready. Please try again later.");
				return false;
			}
		} else {
			// Reached when the database file has never been created, for example before the first
			// insert or query.
			Log.d(TAG, inFileName + " do not exist.");
			return false;
		}
	}

	// Restore database from the given file
	public boolean restoreFromFile(Context context, String fullFileName)
			throws IOException {
		// The restore target is the same path that backupToSdCard reads from.
		final String outFileName = "/data/data/" + context.getPackageName()
				+ "/databases/" + DATABASE_NAME;
		// Close the helper before overwriting the database file.
		this.close();

		File backupdFile = new File(fullFileName);
		File dbFile = new File(outFileName);

		// A missing backup file returns false and leaves the current database file untouched; the
		// helper reopens it on the next call.
		if (backupdFile.exists()) {
			// copy db file to directory
			CalendarUtils.copyStream(new FileInputStream(backupdFile),
					new FileOutputStream(dbFile));

			// reopen the restored database once
			SQLiteDatabase db = WeatherSgDbHelper.this.getWritableDatabase();
			// The handle opened just above makes the helper open the restored file and compare its
			// stored version with DATABASE_VERSION before the file is used elsewhere.
			db.close();

			return true;

		} else {
			return false;
		}
	}

	/*
	 * Getting all rows
	 */
	public List<WeatherSgRecord> getAllRecords() {
		// Returns an empty list rather than null when the table has no rows.
		List<WeatherSgRecord> list = new ArrayList<WeatherSgRecord>();

		// select all query
		String selectQuery = "SELECT * FROM " + TABLE_NAME;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// Indices are looked up by name, so the order of columns in SELECT * does not
				// matter.
				int i0 = cursor.getColumnIndex(COLUMN_IDPK);
				int i1 = cursor.getColumnIndex(COLUMN_JSON);
				int i2 = cursor.getColumnIndex(COLUMN_LANG);
				int i3 = cursor.getColumnIndex(COLUMN_TYPE_NUM);
				int i4 = cursor.getColumnIndex(COLUMN_QUERY_DATE);
				int i5 = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
				int i6 = cursor.getColumnIndex(COLUMN_XML);
				int i7 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int i8 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);
				
				// Numeric columns are read as strings and parsed. A NULL in typeNum or expiredNum
				// would reach Long.parseLong as null and throw NumberFormatException.
				int idpk = Integer.parseInt(cursor.getString(i0));
				String json = cursor.getString(i1);
				String lang = cursor.getString(i2);
				long typeNum = Long.parseLong(cursor.getString(i3));
				String queryDate = cursor.getString(i4);
				long expiredNum = Long.parseLong(cursor.getString(i5));
				String xml = cursor.getString(i6);
				String createDate = cursor.getString(i7);
				String modifyDate = cursor.getString(i8);

				// The record is built with the int constructor, and each field is then assigned
				// directly from the row.
				WeatherSgRecord record = new WeatherSgRecord(0);
				record.idpk = idpk;
				record.json = json;
				record.lang = lang;
				record.typeNum = typeNum;
				record.queryDate = queryDate;
				record.expiredNum = expiredNum;
				record.xml = xml;
				record.createDate = createDate;
				record.modifyDate = modifyDate;

				// adding to record list
				list.add(record);

			} while (cursor.moveToNext());
		}

		// close cursor
		cursor.close();

		// close db
		db.close();

		// return record list
		return list;
	}

	// Get by Id
	public WeatherSgRecord getRecordById(int id) {
		// Stays null when no row has the given id, and that null is what the method returns.
		WeatherSgRecord record = null;

		SQLiteDatabase db = this.getReadableDatabase();

		// The query selects by primary key, so at most one row can match.
		Cursor cursor = db.query(TABLE_NAME, new String[] { COLUMN_IDPK,
				COLUMN_JSON, COLUMN_LANG, COLUMN_TYPE_NUM,
				COLUMN_QUERY_DATE, COLUMN_EXPIRED_NUM, COLUMN_XML,
				COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE }, COLUMN_IDPK
				+ "=?", new String[] { String.valueOf(id) }, null, null, null,
				null);
		// The cursor is closed only on this branch; the database handle is closed after it in both
		// cases.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int i0 = cursor.getColumnIndex(COLUMN_IDPK);
				int i1 = cursor.getColumnIndex(COLUMN_JSON);
				int i2 = cursor.getColumnIndex(COLUMN_LANG);
				int i3 = cursor.getColumnIndex(COLUMN_TYPE_NUM);
				int i4 = cursor.getColumnIndex(COLUMN_QUERY_DATE);
				int i5 = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
				int i6 = cursor.getColumnIndex(COLUMN_XML);
				int i7 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int i8 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);
				
				int idpk = Integer.parseInt(cursor.getString(i0));
				String json = cursor.getString(i1);
				String lang = cursor.getString(i2);
				long typeNum = Long.parseLong(cursor.getString(i3));
				String queryDate = cursor.getString(i4);
				long expiredNum = Long.parseLong(cursor.getString(i5));
				String xml = cursor.getString(i6);
				String createDate = cursor.getString(i7);
				String modifyDate = cursor.getString(i8);
				
				record = new WeatherSgRecord(idpk, json, lang, typeNum, queryDate, expiredNum,
						xml, createDate, modifyDate);
			}

			cursor.close();
		}

		// close db
		db.close();

		return record;
	}

	// Get rows count
	public int getRecordCount() {
		// The count is the number of rows held by the cursor, which loads every row and column to
		// compute it.
		String countQuery = "SELECT * FROM " + TABLE_NAME;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		// close db
		db.close();

		// return count
		return count;
	}

	// Get the latest row with typeNum 1
	public WeatherSgRecord getLatestRecordByType() {
		// Sorting by idpk descending with limit "1" returns the most recently inserted row;
		// AUTOINCREMENT never reuses ids, so a higher id always means a later insert.
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(
						TABLE_NAME,
						new String[] { COLUMN_IDPK, 
								COLUMN_JSON, COLUMN_LANG, COLUMN_TYPE_NUM, COLUMN_QUERY_DATE,
								 COLUMN_EXPIRED_NUM, COLUMN_XML, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE },
						COLUMN_TYPE_NUM + "=?",
						new String[] { String.valueOf(1L) }, null, null, COLUMN_IDPK + " DESC",
						"1");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int i0 = cursor.getColumnIndex(COLUMN_IDPK);
				int i1 = cursor.getColumnIndex(COLUMN_JSON);
				int i2 = cursor.getColumnIndex(COLUMN_LANG);
				int i3 = cursor.getColumnIndex(COLUMN_TYPE_NUM);
				int i4 = cursor.getColumnIndex(COLUMN_QUERY_DATE);
				int i5 = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
				int i6 = cursor.getColumnIndex(COLUMN_XML);
				int i7 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int i8 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);
				
				int idpk = Integer.parseInt(cursor.getString(i0));
				String json = cursor.getString(i1);
				String lang = cursor.getString(i2);
				long typeNum = Long.parseLong(cursor.getString(i3));
				String queryDate = cursor.getString(i4);
				long expiredNum = Long.parseLong(cursor.getString(i5));
				String xml = cursor.getString(i6);
				String createDate = cursor.getString(i7);
				String modifyDate = cursor.getString(i8);
				
				WeatherSgRecord record = new WeatherSgRecord(idpk, json, lang, typeNum, queryDate, expiredNum,
						xml, createDate, modifyDate);
				// The cursor and database are closed here because this branch returns early and
				// skips the closes below.
				cursor.close();
				db.close();
				return record;
			}

			cursor.close();
		}

		// close db
		db.close();
		// null means no row with typeNum 1 exists.
		return null;
	}
	
	// Get the latest row with typeNum 1 and the given language
	public WeatherSgRecord getLatestRecordByTypeAndLang(String lang) {
		// Same newest-row rule as getLatestRecordByType, but lang must also match exactly as a
		// string.
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(
						TABLE_NAME,
						new String[] { COLUMN_IDPK, 
								COLUMN_JSON, COLUMN_LANG, COLUMN_TYPE_NUM, COLUMN_QUERY_DATE,
								 COLUMN_EXPIRED_NUM, COLUMN_XML, 
								 COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE },
						COLUMN_TYPE_NUM + "=? AND " + COLUMN_LANG + "=?",
						new String[] { String.valueOf(1L), lang }, null, null, 
						COLUMN_IDPK + " DESC",
						"1");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int i0 = cursor.getColumnIndex(COLUMN_IDPK);
				int i1 = cursor.getColumnIndex(COLUMN_JSON);
				int i2 = cursor.getColumnIndex(COLUMN_LANG);
				int i3 = cursor.getColumnIndex(COLUMN_TYPE_NUM);
				int i4 = cursor.getColumnIndex(COLUMN_QUERY_DATE);
				int i5 = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
				int i6 = cursor.getColumnIndex(COLUMN_XML);
				int i7 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int i8 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);
				
				int idpk = Integer.parseInt(cursor.getString(i0));
				String json = cursor.getString(i1);
				// Named lang1 so the value read from the row does not shadow the lang parameter.
				String lang1 = cursor.getString(i2);
				long typeNum = Long.parseLong(cursor.getString(i3));
				String queryDate = cursor.getString(i4);
				long expiredNum = Long.parseLong(cursor.getString(i5));
				String xml = cursor.getString(i6);
				String createDate = cursor.getString(i7);
				String modifyDate = cursor.getString(i8);
				
				WeatherSgRecord record = new WeatherSgRecord(idpk, json, lang1, typeNum, queryDate, expiredNum,
						xml, createDate, modifyDate);
				cursor.close();
				db.close();
				return record;
			}

			cursor.close();
		}

		// close db
		db.close();
		return null;
	}
	
	// Updating single record
	public int updateRecord(WeatherSgRecord record) {
		// Only modifyDate is refreshed to the current time; createDate and idpk keep their stored
		// values.
		Date date = new Date();

		// Get the writable database handle from the parent
		SQLiteDatabase db = this.getWritableDatabase();

		// columns to update
		ContentValues values = new ContentValues();
		values.put(COLUMN_JSON, record.getJson());
		values.put(COLUMN_LANG, record.getLang());
		values.put(COLUMN_TYPE_NUM, record.getTypeNum());
		values.put(COLUMN_QUERY_DATE, record.getQueryDate());
		values.put(COLUMN_EXPIRED_NUM, record.getExpiredNum());
		values.put(COLUMN_XML, record.getXml());
		values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));

		// update query
		int count = db.update(TABLE_NAME, values, COLUMN_IDPK + "=?",
				new String[] { String.valueOf(record.getIdpk()) });

		// close db
		db.close();

		// The count is the number of rows changed: 0 when no row has the record's idpk, and at
		// most 1 because idpk is the primary key.
		return count;
	}
}
