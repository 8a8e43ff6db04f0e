/*
 * Stores weather query results as rows of one SQLite table. Each row holds JSON and XML payload
 * text, a language, a type number, a query date, an expiry number and create and modify
 * timestamps. Callers map WeatherRecord objects to and from rows: insertRecord and updateRecord
 * write them, getAll, getById and the two getLatest lookups read them, and deleteExcept,
 * deleteRecord and deleteAll prune them. Each data method opens its own handle from the helper and
 * closes it before returning, so no connection stays open between calls. restoreFromFile replaces
 * the whole database file with a copy from disk.
 */
package info.selmevia.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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

public class WeatherDbHelper extends SQLiteOpenHelper {
  /**
   * Schema version given to SQLiteOpenHelper; raising it makes the next open call onUpgrade on an
   * existing file.
   */
  public static final int DB_VERSION = 1;
  /**
   * Serves both as the table name and as the database file name passed to the constructor, and
   * restoreFromFile relies on that when it builds the file path.
   */
  public static final String DB_TABLE = "weatherhk";

  public static final String TABLE_NAME = DB_TABLE;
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
   * idpk is assigned by SQLite and, with AUTOINCREMENT, only grows, which lets the descending
   * order in the getLatest lookups find the newest row. createDate defaults to CURRENT_TIMESTAMP,
   * but insertRecord always supplies its own value.
   */
  public static final String CREATE_TABLE_SQL =
          "CREATE TABLE " + TABLE_NAME + " (" +
                  COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                  COLUMN_JSON + " TEXT, " +
                  COLUMN_LANG + " TEXT, " +
                  COLUMN_TYPE_NUM + " INTEGER, " +
                  COLUMN_QUERY_DATE + " TIMESTAMP, " +
                  COLUMN_EXPIRED_NUM + " INTEGER, " +
                  COLUMN_XML + " TEXT, " +
                  COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                  COLUMN_MODIFY_DATE + " TIMESTAMP " +
                  ");";
  /**
   * Log tag set to the runtime class's fully qualified name.
   */
  public String logTag = getClass().getName();
  /**
   * Local-time format for the createDate and modifyDate strings written by insertRecord and
   * updateRecord.
   */
  public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * The database file is only opened or created on the first getReadableDatabase or
   * getWritableDatabase call, not here.
   */
  public WeatherDbHelper(Context context) {
    super(context,DB_TABLE, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Runs only when the database file is new; it creates the one table and seeds no rows.
    db.execSQL(CREATE_TABLE_SQL);
    Log.d(logTag, "Creating DB...");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only logs the version change and leaves existing tables and rows as they are.
    Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
  }

  /**
   * Writes every record field except idpk, which SQLite assigns. createDate and modifyDate are
   * stamped from one captured time, so the two are equal on a fresh row. Returns the new row id,
   * or -1 when the insert fails.
   */
  public long insertRecord(WeatherRecord record) {
    Date date = new Date();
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

    long id = db.insert(TABLE_NAME, null, values);
    db.close();

    return id;
  }

  public void deleteAll() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_NAME, "", null);
    db.close();
  }

  /**
   * Removes every row of the given typeNum except the row whose id is idpk; rows of other types
   * stay. Example: with rows 3 and 7 of type 1 and row 9 of type 2, deleteExcept(7, 1) removes
   * only row 3. The arguments are bound as strings, and SQLite converts them to integers when
   * comparing them with the INTEGER columns.
   */
  public void deleteExcept(long idpk, long typeNum) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_NAME, COLUMN_ID + "!=? AND " + COLUMN_TYPE_NUM + "=?", new String[]{String.valueOf(idpk), String.valueOf(typeNum)});
    db.close();
  }

  /**
   * Matches on idpk alone; the record's other fields are ignored, and an id with no row deletes
   * nothing.
   */
  public void deleteRecord(WeatherRecord record) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{String.valueOf(record.getIdpk())});
    db.close();
  }

  /**
   * Runs VACUUM, which rebuilds the database file to reclaim space freed by deletions; it cannot
   * run inside an open transaction.
   */
  public final void compact() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.execSQL("vacuum");
    db.close();
  }

  /**
   * Reads every row, in the table's natural order, into new WeatherRecord objects; an empty table
   * gives an empty list.
   */
  public List<WeatherRecord> getAll() {
    List<WeatherRecord> records = new ArrayList<>();
    SQLiteDatabase db = this.getReadableDatabase();

    String selectQuery = "SELECT * FROM " + TABLE_NAME;
    Cursor cursor = db.rawQuery(selectQuery, null);

    if (cursor.moveToFirst()) {
      do {
        int indexIdPk = cursor.getColumnIndex(COLUMN_ID);
        int indexJson = cursor.getColumnIndex(COLUMN_JSON);
        int indexLang = cursor.getColumnIndex(COLUMN_LANG);
        int indexTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
        int indexQueryDate = cursor.getColumnIndex(COLUMN_QUERY_DATE);
        int indexExpiredNum = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
        int indexXml = cursor.getColumnIndex(COLUMN_XML);
        int indexCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
        int indexModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

        // Numeric columns are read as strings and parsed, so a NULL typeNum or expiredNum makes
        // Long.parseLong throw NumberFormatException out of this method.
        int idpk = Integer.parseInt(cursor.getString(indexIdPk));
        String json = cursor.getString(indexJson);
        String lang = cursor.getString(indexLang);
        long typeNum = Long.parseLong(cursor.getString(indexTypeNum));
        String queryDate = cursor.getString(indexQueryDate);
        long expiredNum = Long.parseLong(cursor.getString(indexExpiredNum));
        String xml = cursor.getString(indexXml);
        String createDate = cursor.getString(indexCreateDate);
        String modifyDate = cursor.getString(indexModifyDate);

        // Filled field by field after the int constructor, whereas getById and the getLatest
        // lookups use the full constructor.
        WeatherRecord record = new WeatherRecord(0);
        record.idpk = idpk;
        record.json = json;
        record.lang = lang;
        record.typeNum = typeNum;
        record.queryDate = queryDate;
        record.expiredNum = expiredNum;
        record.xml = xml;
        record.createDate = createDate;
        record.modifyDate = modifyDate;

        records.add(record);
      } while (cursor.moveToNext());
    }
    cursor.close();
    db.close();

    return records;
  }

  /**
   * Looks up one row by primary key and returns null when no row has that id; the cursor and
   * database are closed on both paths.
   */
  public WeatherRecord getById(int idpk) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_JSON, COLUMN_LANG, COLUMN_TYPE_NUM, COLUMN_QUERY_DATE, COLUMN_EXPIRED_NUM, COLUMN_XML, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE}, COLUMN_ID + "=?", new String[]{String.valueOf(idpk)}, null, null, null, null);

    if (cursor != null) {
      if (!cursor.moveToFirst()) {
        cursor.close();
        db.close();
        return null;
      }

      int indexIdPk = cursor.getColumnIndex(COLUMN_ID);
      int indexJson = cursor.getColumnIndex(COLUMN_JSON);
      int indexLang = cursor.getColumnIndex(COLUMN_LANG);
      int indexTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
      int indexQueryDate = cursor.getColumnIndex(COLUMN_QUERY_DATE);
      int indexExpiredNum = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
      int indexXml = cursor.getColumnIndex(COLUMN_XML);
      int indexCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
      int indexModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

      // Reassigns the parameter from the row, which equals it because of the where clause.
      idpk = Integer.parseInt(cursor.getString(indexIdPk));
      String json = cursor.getString(indexJson);
      String lang = cursor.getString(indexLang);
      long typeNum = Long.parseLong(cursor.getString(indexTypeNum));
      String queryDate = cursor.getString(indexQueryDate);
      long expiredNum = Long.parseLong(cursor.getString(indexExpiredNum));
      String xml = cursor.getString(indexXml);
      String createDate = cursor.getString(indexCreateDate);
      String modifyDate = cursor.getString(indexModifyDate);

      WeatherRecord record = new WeatherRecord(idpk, json, lang, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);
      cursor.close();
      db.close();

      return record;
    }
    db.close();
    return null;
  }

  /**
   * Counts rows by running a full SELECT and taking the cursor's size, so an empty table gives 0.
   */
  public int count() {
    SQLiteDatabase db = this.getReadableDatabase();

    String selectQuery = "SELECT * FROM " + TABLE_NAME;
    Cursor cursor = db.rawQuery(selectQuery, null);
    int count = cursor.getCount();
    cursor.close();
    db.close();

    return count;
  }

  /**
   * Returns the row with typeNum 1 and the given lang that has the highest idpk, or null when none
   * match. Example: with type 1 rows 3 and 7 in that lang and a type 2 row 9, it returns row 7.
   * The lang match is exact and case-sensitive under SQLite's default collation, and a null lang
   * makes argument binding throw IllegalArgumentException.
   */
  public WeatherRecord getLatestTypeOne(String lang) {
    SQLiteDatabase db = this.getReadableDatabase();
    String typeNumValue = "1";
    // Ordering by idpk descending with a limit of 1 keeps only the newest match.
    Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_JSON, COLUMN_LANG, COLUMN_TYPE_NUM, COLUMN_QUERY_DATE, COLUMN_EXPIRED_NUM, COLUMN_XML, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE}, COLUMN_TYPE_NUM + "=? AND " + COLUMN_LANG + "=?", new String[]{typeNumValue, lang}, null, null, COLUMN_ID + " DESC", "1");

    if (cursor != null) {
      if (!cursor.moveToFirst()) {
        cursor.close();
        db.close();
        return null;
      }

      int indexIdPk = cursor.getColumnIndex(COLUMN_ID);
      int indexJson = cursor.getColumnIndex(COLUMN_JSON);
      int indexLang = cursor.getColumnIndex(COLUMN_LANG);
      int indexTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
      int indexQueryDate = cursor.getColumnIndex(COLUMN_QUERY_DATE);
      int indexExpiredNum = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
      int indexXml = cursor.getColumnIndex(COLUMN_XML);
      int indexCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
      int indexModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

      int idpk = Integer.parseInt(cursor.getString(indexIdPk));
      String json = cursor.getString(indexJson);
      String lang1 = cursor.getString(indexLang);
      long typeNum = Long.parseLong(cursor.getString(indexTypeNum));
      String queryDate = cursor.getString(indexQueryDate);
      long expiredNum = Long.parseLong(cursor.getString(indexExpiredNum));
      String xml = cursor.getString(indexXml);
      String createDate = cursor.getString(indexCreateDate);
      String modifyDate = cursor.getString(indexModifyDate);

      WeatherRecord record = new WeatherRecord(idpk, json, lang1, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);
      cursor.close();
      db.close();

      return record;
    }
    db.close();
    return null;
  }

  /**
   * Same lookup as getLatestTypeOne, but for typeNum 2; the two methods differ only in that
   * constant.
   */
  public WeatherRecord getLatestTypeTwo(String lang) {
    SQLiteDatabase db = this.getReadableDatabase();
    String typeNumValue = "2";
    Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_JSON, COLUMN_LANG, COLUMN_TYPE_NUM, COLUMN_QUERY_DATE, COLUMN_EXPIRED_NUM, COLUMN_XML, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE}, COLUMN_TYPE_NUM + "=? AND " + COLUMN_LANG + "=?", new String[]{typeNumValue, lang}, null, null, COLUMN_ID + " DESC", "1");

    if (cursor != null) {
      if (!cursor.moveToFirst()) {
        cursor.close();
        db.close();
        return null;
      }

      int indexIdPk = cursor.getColumnIndex(COLUMN_ID);
      int indexJson = cursor.getColumnIndex(COLUMN_JSON);
      int indexLang = cursor.getColumnIndex(COLUMN_LANG);
      int indexTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
      int indexQueryDate = cursor.getColumnIndex(COLUMN_QUERY_DATE);
      int indexExpiredNum = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
      int indexXml = cursor.getColumnIndex(COLUMN_XML);
      int indexCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
      int indexModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

      int idpk = Integer.parseInt(cursor.getString(indexIdPk));
      String json = cursor.getString(indexJson);
      String lang1 = cursor.getString(indexLang);
      long typeNum = Long.parseLong(cursor.getString(indexTypeNum));
      String queryDate = cursor.getString(indexQueryDate);
      long expiredNum = Long.parseLong(cursor.getString(indexExpiredNum));
      String xml = cursor.getString(indexXml);
      String createDate = cursor.getString(indexCreateDate);
      String modifyDate = cursor.getString(indexModifyDate);

      WeatherRecord record = new WeatherRecord(idpk, json, lang1, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);
      cursor.close();
      db.close();

      return record;
    }
    db.close();
    return null;
  }

  /**
   * Overwrites this helper's database file with the file at path and returns true. When path does
   * not exist, it returns false and leaves the database untouched. The target path is built from
   * the package name and DB_TABLE, matching the name given to the constructor. The copied file is
   * expected to be a database with this table.
   */
  public boolean restoreFromFile(Context context, String path) throws IOException {
    String file = "/data/data/" + context.getPackageName() + "/databases/" + DB_TABLE;

    // Closes the helper's open database first, so the file is not held open while it is
    // overwritten.
    this.close();

    File newFile = new File(path);
    File oldFile = new File(file);

    if (newFile.exists()) {
      InputStream is = new FileInputStream(newFile);
      OutputStream os = new FileOutputStream(oldFile);
      CalendarUtils.copyStream(is, os);

      // Opening a writable handle right after the copy makes the helper read the new file and
      // check its stored schema version, running onCreate or onUpgrade if needed, before true is
      // returned.
      SQLiteDatabase db = getWritableDatabase();
      db.close();

      return true;
    }

    return false;
  }

  /**
   * Rewrites every payload field of the row with the record's idpk and refreshes modifyDate to
   * now, leaving createDate as first written. Returns the number of rows changed: 1 for an
   * existing id, 0 when no row has it.
   */
  public int updateRecord(WeatherRecord record) {
    Date date = new Date();
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(WeatherDbHelper.COLUMN_JSON, record.getJson());
    values.put(WeatherDbHelper.COLUMN_LANG, record.getLang());
    values.put(WeatherDbHelper.COLUMN_TYPE_NUM, record.getTypeNum());
    values.put(WeatherDbHelper.COLUMN_QUERY_DATE, record.getQueryDate());
    values.put(WeatherDbHelper.COLUMN_EXPIRED_NUM, record.getExpiredNum());
    values.put(WeatherDbHelper.COLUMN_XML, record.getXml());
    values.put(WeatherDbHelper.COLUMN_MODIFY_DATE, dateFormat.format(date));

    int count = db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{String.valueOf(record.getIdpk())});
    db.close();

    return count;
  }
}
