/*
 * Keeps cached records in one SQLite table; each row holds JSON and XML text with a language, a
 * type number, a query date, an expiry number and create/modify timestamps. Each query and write
 * method opens the database through SQLiteOpenHelper and closes it before returning normally, so
 * no connection stays open between calls. Reads turn rows into WeatherMoRecord objects. The two
 * latest-record queries pick the highest id for a type and language, which the AUTOINCREMENT key
 * makes the most recent insert. Export and import copy the raw database file after closing the
 * helper.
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
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherMoDbHelper extends SQLiteOpenHelper
{
	public String TAG = this.getClass().getName();
	/**
	 * File name of the database; exportDatabase and importDatabase build its path from this name.
	 */
	public static final String DB_NAME = "Weathermo";
	/**
	 * Only version 1 exists, and onUpgrade only logs, so raising this number changes no schema.
	 */
	public static final int DB_VERSION = 1;
	public static final String TABLE_NAME = "weathermo";
	public static final String COLUMN_ID = "idpk";
	public static final String COLUMN_JSON = "json";
	public static final String COLUMN_LANG = "lang";
	public static final String COLUMN_TYPE_NUM = "typeNum";
	public static final String COLUMN_QUERY_DATE = "queryDate";
	public static final String COLUMN_EXPIRED_NUM = "expiredNum";
	public static final String COLUMN_XML = "xml";
	public static final String COLUMN_CREATE_DATE = "createDate";
	public static final String COLUMN_MODIFY_DATE = "modifyDate";
	
	/**
	 * AUTOINCREMENT makes ids strictly increasing and never reused, which is what lets the
	 * latest-record queries order by id. createDate defaults to CURRENT_TIMESTAMP, but
	 * insertRecord always supplies its own value.
	 */
	public static final String CREATE_TABLE_SQL =
			"CREATE TABLE " + TABLE_NAME + " ("
					+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_JSON + " TEXT, "
					+ COLUMN_LANG + " TEXT, "
					+ COLUMN_TYPE_NUM + " INTEGER, "
					+ COLUMN_QUERY_DATE + " TIMESTAMP, "
					+ COLUMN_EXPIRED_NUM + " INTEGER, "
					+ COLUMN_XML + " TEXT, "
					
					+ COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_MODIFY_DATE + " TIMESTAMP "
					+ ");";
	
	/**
	 * Formats the text stored in createDate and modifyDate, in the device's default time zone; one
	 * instance is shared by all calls on this helper.
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public WeatherMoDbHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
	}


	/**
	 * Inserts a new row and returns its id, or -1 if SQLite rejects the insert. createDate and
	 * modifyDate get the same formatted time, so they stay equal until updateRecord runs. The
	 * record's own id is not written, because SQLite assigns it.
	 */
	public long insertRecord(WeatherMoRecord record) {
		final Date date = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_JSON, record.getJson());
		values.put(COLUMN_LANG, record.getLang());
		values.put(COLUMN_TYPE_NUM, record.getTypeNum());
		values.put(COLUMN_QUERY_DATE, record.getQueryDate());
		values.put(COLUMN_EXPIRED_NUM, record.getExpiredNum());
		values.put(COLUMN_XML, record.getXml());
		values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));
		values.put(COLUMN_CREATE_DATE, dateFormat.format(date));
		long rowId = db.insert(TABLE_NAME, null, values);
		db.close();
		return rowId;
	}


	public void clearAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, "", null);
		db.close();
	}
	
	
	
	/**
	 * Deletes every row of type typeNum except the one with id idpk; rows of other types stay.
	 * Example: with type-1 rows 3, 5 and 7 and type-2 row 4, deleteExcept(7, 1) leaves rows 7 and
	 * 4.
	 */
	public void deleteExcept(long idpk, long typeNum)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, COLUMN_ID + "!=? AND " + COLUMN_TYPE_NUM + "=?", new String[] { String.valueOf(idpk), String.valueOf(typeNum)});
		db.close();
	}
	
	
	/**
	 * Deletes by the record's id only; its other fields are ignored, and an id with no row deletes
	 * nothing.
	 */
	public void deleteRecord(WeatherMoRecord record) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { String.valueOf(record.getIdpk()) });
		db.close();
	}

	/**
	 * Compacts the database with VACUUM.
	 */
	public final void compact(){
	    // VACUUM rebuilds the file, handing back to the file system the space that deleted rows
	    // left behind.
	    SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("vacuum");
        db.close();
    }

    /**
     * Export database to external storage.
     */
    public boolean exportDatabase(Context context) throws IOException {
        String dbName = DB_NAME;
        // Fixed path to the database file under the package's private data directory.
        String dbPath = "/data/data/" + context.getPackageName() + "/databases/" + dbName;
        // Closes the helper's open database, so the file is not being written while it is copied.
        this.close();
        File newDb = new File(dbPath);
        if (newDb.exists()) {
            //copy db file to destPath;
            String destPath = CalendarUtils.getStorageDir(context).getAbsolutePath();
            // Copies only when external storage is mounted; otherwise it logs and returns false.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                String folderPath = destPath + "/" + MainActivity.appFolderName;
                File dir = new File(folderPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                destPath = folderPath + "/" + dbName;
                File destFile = new File(destPath);
                // An older export of the same name is removed first, so the copy replaces it.
                if( destFile.exists()) {
                    destFile.delete();
                }
                InputStream inputStream = new FileInputStream(newDb);
                OutputStream outputStream = new FileOutputStream(destPath);
                // Returns true once the copy call returns; IOExceptions from opening or copying
                // propagate to the caller.
                CalendarUtils.copyStream(inputStream, outputStream);
        
                return true;
            } else {
                Log.d(TAG, "SD card is not ready. Please try again later.");
        
                return false;
            }
        }else{
            // There is no database file yet, so there is nothing to export and false is returned.
            Log.d(TAG, dbPath + " do not exist.");
        }
        return false;
    }
	
	/**
	 * Loads every row into a new list, which is empty when the table is. The numbers are read as
	 * text and parsed, so a row with NULL typeNum or expiredNum makes parseLong throw a
	 * NumberFormatException.
	 */
	public List<WeatherMoRecord> getAllRecords() {
		List<WeatherMoRecord> list = new ArrayList<>();
		String selectQuery = "SELECT * FROM " + TABLE_NAME;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
                int colIdpk = cursor.getColumnIndex(COLUMN_ID);
				int colJson = cursor.getColumnIndex(COLUMN_JSON);
				int colLang = cursor.getColumnIndex(COLUMN_LANG);
				int colTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
				int colQueryDate = cursor.getColumnIndex(COLUMN_QUERY_DATE);
				int colExpiredNum = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
				int colXml = cursor.getColumnIndex(COLUMN_XML);
				int colCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int colModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                int idpk = Integer.parseInt(cursor.getString(colIdpk));
				String json = cursor.getString(colJson);
                String lang = cursor.getString(colLang);
                long typeNum = Long.parseLong(cursor.getString(colTypeNum));
				String queryDate = cursor.getString(colQueryDate);
                long expiredNum = Long.parseLong(cursor.getString(colExpiredNum));
				String xml = cursor.getString(colXml);
				String createDate = cursor.getString(colCreateDate);
				String modifyDate = cursor.getString(colModifyDate);
				
				// Built with the one-argument constructor and then filled field by field,
				// including idpk from the row.
				WeatherMoRecord record = new WeatherMoRecord(0);
				record.idpk = idpk;
                record.json = json;
                record.lang = lang;
				record.typeNum = typeNum;
				record.queryDate = queryDate;
				record.expiredNum = expiredNum;
				record.xml = xml;
				record.createDate = createDate;
				record.modifyDate = modifyDate;
				list.add(record);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Returns the row whose id equals id, or null when none matches; the cursor and database are
	 * closed on both paths.
	 */
	public WeatherMoRecord getRecordById(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] projection = {
                COLUMN_ID,
                COLUMN_JSON,
                COLUMN_LANG,
                COLUMN_TYPE_NUM,
                COLUMN_QUERY_DATE,
                COLUMN_EXPIRED_NUM,
                COLUMN_XML,
                COLUMN_CREATE_DATE,
                COLUMN_MODIFY_DATE
        };
        String selection = COLUMN_ID + "=?"; // this style uses(?) to prevent injection attack
        Cursor cursor = db.query(TABLE_NAME,
                projection,
                selection,
                new String[] { String.valueOf(id) },
                null,
                null,
                null,
                null);
        
        if (cursor != null){
            if (cursor.moveToFirst()){

                int colIdpk = cursor.getColumnIndex(COLUMN_ID);
                int colJson = cursor.getColumnIndex(COLUMN_JSON);
                int colLang = cursor.getColumnIndex(COLUMN_LANG);
                int colTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
                int colQueryDate = cursor.getColumnIndex(COLUMN_QUERY_DATE);
                int colExpiredNum = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
                int colXml = cursor.getColumnIndex(COLUMN_XML);
                int colCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int colModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);
    
                int idpk = Integer.parseInt(cursor.getString(colIdpk));
                String json = cursor.getString(colJson);
                String lang = cursor.getString(colLang);
                long typeNum = Long.parseLong(cursor.getString(colTypeNum));
                String queryDate = cursor.getString(colQueryDate);
                long expiredNum = Long.parseLong(cursor.getString(colExpiredNum));
                String xml = cursor.getString(colXml);
                String createDate = cursor.getString(colCreateDate);
                String modifyDate = cursor.getString(colModifyDate);

                WeatherMoRecord record = new WeatherMoRecord(idpk, json, lang, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);

                cursor.close();
                db.close();
                
                return record;
            }else{
                cursor.close();
                db.close();
                return null;
            }
        }
        db.close();
        return null;
    }

	/**
	 * Counts rows by running a full SELECT and asking the cursor for its size; an empty table
	 * gives 0.
	 */
	public int getRecordCount() {
		String countQuery = "SELECT * FROM " + TABLE_NAME;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}


	/**
	 * Returns the newest row with typeNum 1 in the given language, or null if there is none. The
	 * type is bound as the text "1", and SQLite's integer affinity on typeNum turns it into a
	 * number before comparing. A null lang throws, since query bind arguments may not be null.
	 */
	public WeatherMoRecord getLatestType1Record(String lang){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] projection = {
                COLUMN_ID,
                COLUMN_JSON,
                COLUMN_LANG,
                COLUMN_TYPE_NUM,
                COLUMN_QUERY_DATE,
                COLUMN_EXPIRED_NUM,
                COLUMN_XML,
                COLUMN_CREATE_DATE,
                COLUMN_MODIFY_DATE
        };
        String selection = COLUMN_TYPE_NUM + "=? AND " + COLUMN_LANG + "=?"; // this style uses(?) to prevent injection attack

        // order by ID (newest first) & limit to 1 result
        Cursor cursor = db.query(TABLE_NAME,
                projection,
                selection,
                new String[] { String.valueOf("1"), lang},
                null,
                null,
                COLUMN_ID + " DESC",
                "1");

        if (cursor != null){
            if (cursor.moveToFirst()){

                int colIdpk = cursor.getColumnIndex(COLUMN_ID);
                int colJson = cursor.getColumnIndex(COLUMN_JSON);
                int colLang = cursor.getColumnIndex(COLUMN_LANG);
                int colTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
                int colQueryDate = cursor.getColumnIndex(COLUMN_QUERY_DATE);
                int colExpiredNum = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
                int colXml = cursor.getColumnIndex(COLUMN_XML);
                int colCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int colModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                int idpk = Integer.parseInt(cursor.getString(colIdpk));
                String json = cursor.getString(colJson);
                String langStr = cursor.getString(colLang);
                long typeNum = Long.parseLong(cursor.getString(colTypeNum));
                String queryDate = cursor.getString(colQueryDate);
                long expiredNum = Long.parseLong(cursor.getString(colExpiredNum));
                String xml = cursor.getString(colXml);
                String createDate = cursor.getString(colCreateDate);
                String modifyDate = cursor.getString(colModifyDate);

                WeatherMoRecord record = new WeatherMoRecord(idpk, json, langStr, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);

                cursor.close();
                db.close();

                return record;
            }else{
                cursor.close();
                db.close();
                return null;
            }
        }
        db.close();
        return null;
    }

    /**
     * Does the same lookup as getLatestType1Record for typeNum 2; the two differ only in the bound
     * type.
     */
    public WeatherMoRecord getLatestType2Record(String lang){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] projection = {
                COLUMN_ID,
                COLUMN_JSON,
                COLUMN_LANG,
                COLUMN_TYPE_NUM,
                COLUMN_QUERY_DATE,
                COLUMN_EXPIRED_NUM,
                COLUMN_XML,
                COLUMN_CREATE_DATE,
                COLUMN_MODIFY_DATE
        };
        String selection = COLUMN_TYPE_NUM + "=? AND " + COLUMN_LANG + "=?"; // this style uses(?) to prevent injection attack

        // order by ID (newest first) & limit to 1 result
        Cursor cursor = db.query(TABLE_NAME,
                projection,
                selection,
                new String[] { String.valueOf("2"), lang},
                null,
                null,
                COLUMN_ID + " DESC",
                "1");

        if (cursor != null){
            if (cursor.moveToFirst()){

                int colIdpk = cursor.getColumnIndex(COLUMN_ID);
                int colJson = cursor.getColumnIndex(COLUMN_JSON);
                int colLang = cursor.getColumnIndex(COLUMN_LANG);
                int colTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
                int colQueryDate = cursor.getColumnIndex(COLUMN_QUERY_DATE);
                int colExpiredNum = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
                int colXml = cursor.getColumnIndex(COLUMN_XML);
                int colCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int colModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                int idpk = Integer.parseInt(cursor.getString(colIdpk));
                String json = cursor.getString(colJson);
                String langStr = cursor.getString(colLang);
                long typeNum = Long.parseLong(cursor.getString(colTypeNum));
                String queryDate = cursor.getString(colQueryDate);
                long expiredNum = Long.parseLong(cursor.getString(colExpiredNum));
                String xml = cursor.getString(colXml);
                String createDate = cursor.getString(colCreateDate);
                String modifyDate = cursor.getString(colModifyDate);

                WeatherMoRecord record = new WeatherMoRecord(idpk, json, langStr, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);

                cursor.close();
                db.close();

                return record;
            }else{
                cursor.close();
                db.close();
                return null;
            }
        }
        db.close();
        return null;
    }


    /**
     * Overwrites the app's database file with the file at backupDatabasePath and returns true.
     * When that file does not exist, it returns false and leaves the database untouched.
     */
    public boolean importDatabase(Context context, String backupDatabasePath) throws IOException {
		String databaseName = DB_NAME;
		String databasePath = "/data/data/" + context.getPackageName() + "/databases/" + databaseName;

		// Closes the open database before its file is replaced underneath it.
		this.close();
		File srcFile = new File(backupDatabasePath);
		File destFile = new File(databasePath);

		if(srcFile.exists()){
			InputStream inputStream = new FileInputStream(srcFile);
			// FileOutputStream truncates the existing database file before the backup bytes are
			// written.
			OutputStream outputStream = new FileOutputStream(destFile);
			CalendarUtils.copyStream(inputStream, outputStream);
			// Reopens the database on the copied file, so any create or version handling runs now
			// rather than on the next query.
			SQLiteDatabase db = this.getWritableDatabase();
			db.close();
			return true;
		}

		return false;
	}
	

	
	
	
	/**
	 * Rewrites every data column of the row with the record's id and stamps a new modifyDate,
	 * while createDate keeps its value. Returns the number of rows changed, which is 0 when no row
	 * has that id.
	 */
	public int updateRecord(WeatherMoRecord record) {
		final Date date = new Date();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_JSON, record.getJson());
		values.put(COLUMN_LANG, record.getLang());
		values.put(COLUMN_TYPE_NUM, record.getTypeNum());
		values.put(COLUMN_QUERY_DATE, record.getQueryDate());
		values.put(COLUMN_EXPIRED_NUM, record.getExpiredNum());
		values.put(COLUMN_XML, record.getXml());
		values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));
		int updateCount = db.update(TABLE_NAME, values, COLUMN_ID + "=?",
				new String[]{String.valueOf(record.getIdpk())});
		db.close();
		return updateCount;
	}


	@Override
	public void onCreate(SQLiteDatabase db){
		db.execSQL(CREATE_TABLE_SQL);
		Log.d(TAG, "Creating DB...");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int i, int i1){
		Log.d(TAG, "Upgrade DB from v" + i + " to v" + i1);
	}
}
