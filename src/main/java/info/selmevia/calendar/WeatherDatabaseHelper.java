/*
 * Stores cached weather records in a single SQLite table and maps rows to and from WeatherTwRecord
 * objects. Each data method opens a connection through the helper, runs one insert, update, delete
 * or query, and closes the connection before returning. Dates are written as text: insertRecord
 * sets the create and modify columns to the same moment, while updateRecord refreshes only the
 * modify column. backupDatabase and restoreDatabase close the helper first, then copy the raw
 * database file to a backup folder or back from a given path.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Tag for this class's log messages, taken from the runtime class name.
     */
    public String logTag = getClass().getName();

    /**
     * Raising this above the version stored in an existing file makes the helper call onUpgrade,
     * which only logs.
     */
    public static final int DATABASE_VERSION = 1;   // 数据库版本
    public static final String DATABASE_NAME = "Weathertw";    // 数据库名字

    public static final String TABLE_NAME = "weathertw";        // 表名
    public static final String COLUMN_IDPK = "idpk";            // 列名
    public static final String COLUMN_JSON = "json";            // 列名
    public static final String COLUMN_LANG = "lang";            // 列名
    public static final String COLUMN_TYPE_NUM = "typeNum";     // 列名
    public static final String COLUMN_QUERY_DATE = "queryDate"; // 列名
    public static final String COLUMN_EXPIRED_NUM = "expiredNum"; // 列名
    public static final String COLUMN_XML = "xml";              // 列名
    public static final String COLUMN_CREATE_DATE = "createDate";   // 列名
    public static final String COLUMN_MODIFY_DATE = "modifyDate";   // 列名

    // 创建表的 SQL 语句
    public static final String CREATE_TABLE_SQL =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_IDPK + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_JSON + " TEXT, " +
                    COLUMN_LANG + " TEXT, " +
                    COLUMN_TYPE_NUM + " INTEGER, " +
                    COLUMN_QUERY_DATE + " TIMESTAMP, " +
                    COLUMN_EXPIRED_NUM + " INTEGER, " +
                    COLUMN_XML + " TEXT, " +
                    COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    COLUMN_MODIFY_DATE + " TIMESTAMP " +
                    ");";

    // 日期格式化对象
    public final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // 构造函数，需要传递 Context 参数
    public WeatherDatabaseHelper(Context context) {
        // The file is opened lazily: the first getReadableDatabase or getWritableDatabase call
        // creates it and runs onCreate.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // 插入数据，返回插入记录的行号
    public long insertRecord(WeatherTwRecord record) {

        // 保存当前日期
        final Date curDate = new Date();

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_JSON, record.getJson());
        values.put(COLUMN_LANG, record.getLang());
        values.put(COLUMN_TYPE_NUM, record.getTypeNum());
        values.put(COLUMN_QUERY_DATE, record.getQueryDate());
        values.put(COLUMN_EXPIRED_NUM, record.getExpiredNum());
        values.put(COLUMN_XML, record.getXml());
        // DATE_FORMAT writes local time as yyyy-MM-dd HH:mm:ss, whose fixed-width fields sort as
        // text in time order. A new row gets the same instant in both date columns.
        values.put(COLUMN_MODIFY_DATE, DATE_FORMAT.format(curDate));
        values.put(COLUMN_CREATE_DATE, DATE_FORMAT.format(curDate));

        // insert 返回新记录的行号, 出错时返回 -1
        long newRowId = db.insert(TABLE_NAME, null, values);
        // Every method closes its connection after one operation, so each call reopens the
        // database.
        db.close();
        return newRowId;
    }

    /**
     * 删除数据库中所有记录 (清空表里面的所有数据)
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "", null);
        db.close();
    }

    /**
     * 删除数据库中除指定 idpk 以外的所有记录
     */
    public void deleteAllExcept(long idpk) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Keeps at most one row; if no row has the given idpk, the table ends up empty.
        db.delete(TABLE_NAME, COLUMN_IDPK + "!=?", new String[]{String.valueOf(idpk)});
        db.close();
    }

    /**
     * 删除数据库中的一条记录
     */
    public void deleteRecord(WeatherTwRecord record) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only idpk identifies the row, so a record that was never inserted, or was already
        // deleted, removes nothing.
        db.delete(TABLE_NAME, COLUMN_IDPK + "=?", new String[]{String.valueOf(record.getIdpk())});
        db.close();
    }


    // 重新管理和整理 sqlite 数据库, 以便清理和优化数据库存储空间并提高数据访问的效率
    // 在执行大量数据删除或插入操作后，数据库可能会变得碎片化。
    // 这会导致数据库文件占用更多空间，降低查询效率。
    // vacuum 命令能够重建数据库文件，使用更紧凑的方式存储数据，回收被删除数据所占用的空间。
    // 这有助于优化数据库的存储空间和性能。
    public final void vacuum() {
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLite refuses VACUUM inside an open transaction, so this must not be called from within
        // one.
        db.execSQL("vacuum");
        db.close();
    }

    /**
     * 备份当前数据库(写入到外部存储)
     */
    public boolean backupDatabase(Context context) throws IOException {

        // Built from the fixed app data location and the package name; only this database's main
        // file is copied.
        String DB_PATH = "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;
        String BACKUP_DIR = "";

        // Closes any open connection so the file is not being written while it is copied.
        this.close();

        File srcFile = new File(DB_PATH);
        if (srcFile.exists()) {
            File dir = CalendarUtils.getStorageDir(context);
            BACKUP_DIR = dir.getAbsolutePath();

            // The backup is written only when external storage reports MEDIA_MOUNTED; otherwise
            // the method logs and returns false.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                BACKUP_DIR += "/" + MainActivity.backupFolderName;
                File fd = new File(BACKUP_DIR);
                if (!fd.exists()) {   // 检查备份目录是否存在

                    // 创建路径
                    fd.mkdirs();
                }

                // 备份数据库
                BACKUP_DIR += "/" + DATABASE_NAME;
                File bak = new File(BACKUP_DIR);
                // An earlier backup with the same name is removed before the new copy is written.
                if (bak.exists()) {
                    bak.delete();
                }

                FileInputStream in = new FileInputStream(srcFile);
                try {
                    CalendarUtils.copyStream(in, new FileOutputStream(BACKUP_DIR));
                } finally {
                    in.close();
                }
                // True means the copy finished without throwing; I/O failures reach the caller as
                // IOException.
                return true;
            } else {
                Log.d(logTag, "SD card is not ready. Please try again later.");
            }
        } else {
            Log.d(logTag, DB_PATH + " do not exist.");
        }
        return false;
    }

    /**
     * Reads every row of the table; an empty table yields an empty list, never null.
     */
    public List<WeatherTwRecord> getAllRecords() {
        List<WeatherTwRecord> recordList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_NAME;  // 从表中获取数据的SQL语句
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                int idColumnIndex = cursor.getColumnIndex(COLUMN_IDPK);
                int jsonColumnIndex = cursor.getColumnIndex(COLUMN_JSON);
                int langColumnIndex = cursor.getColumnIndex(COLUMN_LANG);
                int typeNumColumnIndex = cursor.getColumnIndex(COLUMN_TYPE_NUM);
                int queryDateColumnIndex = cursor.getColumnIndex(COLUMN_QUERY_DATE);
                int expiredNumColumnIndex = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
                int xmlColumnIndex = cursor.getColumnIndex(COLUMN_XML);
                int createDateColumnIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int modifyDateColumnIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                int idpk = Integer.parseInt(cursor.getString(idColumnIndex));
                String json = cursor.getString(jsonColumnIndex);
                String lang = cursor.getString(langColumnIndex);
                // typeNum and expiredNum are parsed from text, so a row where either is NULL or
                // not numeric makes Long.parseLong throw and aborts the whole read.
                long typeNum = Long.parseLong(cursor.getString(typeNumColumnIndex));
                String queryDate = cursor.getString(queryDateColumnIndex);
                long expiredNum = Long.parseLong(cursor.getString(expiredNumColumnIndex));
                String xml = cursor.getString(xmlColumnIndex);
                String createDate = cursor.getString(createDateColumnIndex);
                String modifyDate = cursor.getString(modifyDateColumnIndex);

                // The record is built with the one-argument constructor and filled field by field,
                // unlike the single-row readers below, which use the full constructor.
                WeatherTwRecord record = new WeatherTwRecord(0);
                record.idpk = idpk;
                record.json = json;
                record.lang = lang;
                record.typeNum = typeNum;
                record.queryDate = queryDate;
                record.expiredNum = expiredNum;
                record.xml = xml;
                record.createDate = createDate;
                record.modifyDate = modifyDate;
                recordList.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return recordList;
    }

    /**
     * 从数据库中获取一条记录
     */
    public WeatherTwRecord getRecordById(int id) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_IDPK, COLUMN_JSON, COLUMN_LANG,
                        COLUMN_TYPE_NUM, COLUMN_QUERY_DATE, COLUMN_EXPIRED_NUM, COLUMN_XML,
                        COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE},
                COLUMN_IDPK + "=?", new String[]{String.valueOf(id)},
                null, null, null, null);

        // Both single-row readers return null for a missing row and close the cursor and
        // connection on every path.
        if (cursor == null) {
            db.close();
            return null;
        }

        if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex(COLUMN_IDPK);
            int jsonColumnIndex = cursor.getColumnIndex(COLUMN_JSON);
            int langColumnIndex = cursor.getColumnIndex(COLUMN_LANG);
            int typeNumColumnIndex = cursor.getColumnIndex(COLUMN_TYPE_NUM);
            int queryDateColumnIndex = cursor.getColumnIndex(COLUMN_QUERY_DATE);
            int expiredNumColumnIndex = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
            int xmlColumnIndex = cursor.getColumnIndex(COLUMN_XML);
            int createDateColumnIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
            int modifyDateColumnIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

            int idpk = Integer.parseInt(cursor.getString(idColumnIndex));
            String json = cursor.getString(jsonColumnIndex);
            String lang = cursor.getString(langColumnIndex);
            long typeNum = Long.parseLong(cursor.getString(typeNumColumnIndex));
            String queryDate = cursor.getString(queryDateColumnIndex);
            long expiredNum = Long.parseLong(cursor.getString(expiredNumColumnIndex));
            String xml = cursor.getString(xmlColumnIndex);
            String createDate = cursor.getString(createDateColumnIndex);
            String modifyDate = cursor.getString(modifyDateColumnIndex);

            WeatherTwRecord record = new WeatherTwRecord(idpk, json, lang, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);

            cursor.close();
            db.close();
            return record;
        }
        cursor.close();
        db.close();
        return null;
    }

    /**
     * 从数据库中查询所有记录的 条目数(也就是数据库中所有记录的条目数)
     */
    public int getRecordCount() {

        int count = 0;
        String countQuery = "SELECT * FROM " + TABLE_NAME;  // 从表中获取数据的SQL语句
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        // Loads the full result set only to read its row count, which is 0 for an empty table.
        count = cursor.getCount();
        cursor.close();
        db.close();

        return count;
    }

    /**
     * 从数据库中获取 typeNum=1 且为指定语言的最新一条记录
     */
    public WeatherTwRecord getLatestByLang(String lang) {

        SQLiteDatabase db = this.getReadableDatabase();
        // Filters on typeNum 1 and the given language, sorts by idpk descending and limits the
        // result to one row, so the most recently inserted match wins. If rows 3 and 7 both match,
        // row 7 is returned.
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_IDPK, COLUMN_JSON, COLUMN_LANG,
                        COLUMN_TYPE_NUM, COLUMN_QUERY_DATE, COLUMN_EXPIRED_NUM, COLUMN_XML,
                        COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE},
                COLUMN_TYPE_NUM + "=? AND " + COLUMN_LANG + "=?", new String[]{"1", lang},
                null, null, COLUMN_IDPK + " DESC", "1");

        if (cursor == null) {
            db.close();
            return null;
        }

        if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex(COLUMN_IDPK);
            int jsonColumnIndex = cursor.getColumnIndex(COLUMN_JSON);
            int langColumnIndex = cursor.getColumnIndex(COLUMN_LANG);
            int typeNumColumnIndex = cursor.getColumnIndex(COLUMN_TYPE_NUM);
            int queryDateColumnIndex = cursor.getColumnIndex(COLUMN_QUERY_DATE);
            int expiredNumColumnIndex = cursor.getColumnIndex(COLUMN_EXPIRED_NUM);
            int xmlColumnIndex = cursor.getColumnIndex(COLUMN_XML);
            int createDateColumnIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
            int modifyDateColumnIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

            int idpk = Integer.parseInt(cursor.getString(idColumnIndex));
            String json = cursor.getString(jsonColumnIndex);
            // The lang parameter is reused to hold the stored value.
            lang = cursor.getString(langColumnIndex);
            long typeNum = Long.parseLong(cursor.getString(typeNumColumnIndex));
            String queryDate = cursor.getString(queryDateColumnIndex);
            long expiredNum = Long.parseLong(cursor.getString(expiredNumColumnIndex));
            String xml = cursor.getString(xmlColumnIndex);
            String createDate = cursor.getString(createDateColumnIndex);
            String modifyDate = cursor.getString(modifyDateColumnIndex);

            WeatherTwRecord record = new WeatherTwRecord(idpk, json, lang, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);

            cursor.close();
            db.close();
            return record;
        }
        cursor.close();
        db.close();
        return null;
    }

    /**
     * 恢复数据库内容
     */
    public boolean restoreDatabase(Context context, String backupFileFullPath) throws IOException {

        String DB_PATH = "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;

        // Closes the helper before the file is overwritten so no open connection still points at
        // the old contents.
        this.close();
        File backupFile = new File(backupFileFullPath);
        File currentDB = new File(DB_PATH);

        // When the backup path does not exist, this returns false and leaves the current database
        // untouched.
        if (backupFile.exists()) {
            // 恢复数据库
            CalendarUtils.copyStream(new FileInputStream(backupFile), new FileOutputStream(currentDB));
            // Opening and closing a writable connection straight away makes the helper check the
            // copied file's stored version, running onCreate or onUpgrade if that version requires
            // it.
            getWritableDatabase().close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新数据库中的一条记录
     * 返回受影响的行数
     */
    public int updateRecord(WeatherTwRecord record) {

        // 保存当前日期
        final Date curDate = new Date();

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_JSON, record.getJson());
        values.put(COLUMN_LANG, record.getLang());
        values.put(COLUMN_TYPE_NUM, record.getTypeNum());
        values.put(COLUMN_QUERY_DATE, record.getQueryDate());
        values.put(COLUMN_EXPIRED_NUM, record.getExpiredNum());
        values.put(COLUMN_XML, record.getXml());
        // Only the modify date changes; createDate keeps the value set at insert time.
        values.put(COLUMN_MODIFY_DATE, DATE_FORMAT.format(curDate));

        // Returns 0 when no row has the record's idpk; nothing is inserted in that case.
        int affect = db.update(TABLE_NAME, values, COLUMN_IDPK + "=?", new String[]{String.valueOf(record.getIdpk())});

        db.close();
        return affect;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no schema yet. idpk uses AUTOINCREMENT, so ids are not
        // reused after rows are deleted. createDate defaults to CURRENT_TIMESTAMP, which applies
        // only when an insert leaves that column out, and insertRecord always sets it.
        db.execSQL(CREATE_TABLE_SQL);
        Log.d(logTag, "Creating DB...");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing tables are left as they are; only the version change is logged.
        Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
    }
}
