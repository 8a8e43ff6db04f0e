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

public class TodoDatabaseHelper extends SQLiteOpenHelper {

    public static final String TODO_TABLE = "todo";  // Name of the todo database and table
    public static final String COLUMN_ID = "idpk";       // Primary key column
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_WIDGET_ID = "widgetId";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_RECORD_DATE = "recordDate";
    public static final String COLUMN_CREATE_DATE = "createDate";
    public static final String COLUMN_MODIFY_DATE = "modifyDate";

    /**
     * onUpgrade only logs, so raising this number changes no schema.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = TODO_TABLE;
    /**
     * widgetId is a TEXT column, so lookups by widget compare against the decimal string of an
     * int.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TODO_TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_WIDGET_ID + " TEXT, "
            + COLUMN_CONTENT + " TEXT, "
            + COLUMN_TAG + " TEXT, "
            + COLUMN_RECORD_DATE + " TIMESTAMP, "
            + COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COLUMN_MODIFY_DATE + " TIMESTAMP "
            + ");";

    /**
     * One formatter is shared by insertTodo and updateTodo; SimpleDateFormat keeps internal state,
     * so one helper must not format from two threads at once.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public String logTag = this.getClass().getName();

    public TodoDatabaseHelper(Context context) {
        super(context, TODO_TABLE, null, DATABASE_VERSION);
    }

    /**
     * Checks only that the file exists, not that it opens; any exception is printed and yields
     * false.
     */
    public boolean databaseExists(Context context) {
        try {
            String dbName = TODO_TABLE;
            String dbPath = context.getDatabasePath(dbName).getPath();
            File databaseFile = new File(dbPath);

            if (databaseFile.exists()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the new row ID, or -1 when SQLiteDatabase.insert fails. The DayInfo number is not
     * written, because the ID column autoincrements.
     */
    public long insertTodo(DayInfo todo) {
        // Insert a todo
        Date curDate = new Date();

        long insertId = -1;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Mapping used by both insert and update: lunarDate to title, solarDate to widgetId,
        // weekday to content, holiday to tag, festival to recordDate.
        values.put(COLUMN_TITLE, todo.getLunarDate());
        values.put(COLUMN_WIDGET_ID, todo.getSolarDate());
        values.put(COLUMN_CONTENT, todo.getWeekday());
        values.put(COLUMN_TAG, todo.getHoliday());
        values.put(COLUMN_RECORD_DATE, todo.getFestival());
        values.put(COLUMN_MODIFY_DATE, dateFormat.format(curDate));
        // Both stamps get the same local time, overriding the column's CURRENT_TIMESTAMP default.
        values.put(COLUMN_CREATE_DATE, dateFormat.format(curDate));

        insertId = db.insert(TODO_TABLE, null, values);
        db.close();  // Closing database connection

        return insertId;
    }

    public void deleteAll() {
        // Delete all rows from the todo table
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "";
        db.delete(TODO_TABLE, whereClause, null);
        db.close();
    }

    /**
     * Matches on getNumber against the primary key; an ID with no row deletes nothing and raises
     * no error.
     */
    public void deleteTodo(DayInfo todo) {
        // Delete a todo by its id
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = COLUMN_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(todo.getNumber())};

        db.delete(TODO_TABLE, whereClause, whereArgs);
        db.close();  // Closing database connection
    }

    /**
     * Rebuilds the database file to reclaim space left by deleted rows.
     */
    public final void vacuum()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("vacuum");
        db.close();
    }

    /**
     * Returns true only after copying the database file into the backup folder under the storage
     * directory. It returns false, having only logged, when the database file is missing or
     * external storage is not mounted. Copy errors propagate as IOException.
     */
    public boolean backupToSdCard(Context context) throws IOException {
        String dbName = TODO_TABLE;
        String dbPath = context.getDatabasePath(dbName).getPath();

        // Closes the helper's connection first so the file is not being written while it is
        // copied.
        close();

        File dbFile = new File(dbPath);

        if (dbFile.exists()) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            File file = null;

            String sdCardPath = CalendarUtils.getStorageDir(context).getAbsolutePath();

            String storageState = Environment.getExternalStorageState();

            if (storageState.equals(Environment.MEDIA_MOUNTED))
            {
                // determine the file name to use
                String backupFolder = sdCardPath + "/" + MainActivity.backupFolderName;

                File backupFolderFile = new File(backupFolder);

                if (!backupFolderFile.exists())
                {
                    // Creates any missing parent folders as well.
                    backupFolderFile.mkdirs();
                }

                String destDbPath = backupFolder + "/" + TODO_TABLE;
                file = new File(destDbPath);

                // Any earlier backup with the same name is removed, so the copy starts from an
                // empty file.
                if (file.exists()) {
                    file.delete();
                }

                fis = new FileInputStream(dbFile);
                try {
                    fos = new FileOutputStream(destDbPath);
                    CalendarUtils.copyStream(fis, fos);
                } finally {
                    // The input stream is closed even when the copy throws.
                    fis.close();
                }

                return true;
            } else {
                Log.d(logTag, "SD card is not ready. Please try again later.");

                return false;
            }
        } else {
            Log.d(logTag, dbPath + " do not exist.");
        }

        return false;
    }

    /**
     * Reads every row in table order. An empty table returns an empty list, never null.
     */
    public List<DayInfo> getAllTodos() {
        // Retrieve all todos from the database
        List<DayInfo> todoList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TODO_TABLE, null);

        if (cursor.moveToFirst()) {
            do {
                int idpkIdx = cursor.getColumnIndex(COLUMN_ID);
                int titleIdx = cursor.getColumnIndex(COLUMN_TITLE);
                int widgetIdIdx = cursor.getColumnIndex(COLUMN_WIDGET_ID);
                int contentIdx = cursor.getColumnIndex(COLUMN_CONTENT);
                int tagIdx = cursor.getColumnIndex(COLUMN_TAG);
                int recordDateIdx = cursor.getColumnIndex(COLUMN_RECORD_DATE);
                int createDateIdx = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int modifyDateIdx = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                // The ID is read as text and parsed; a non-numeric value would throw
                // NumberFormatException.
                int idpk = Integer.parseInt(cursor.getString(idpkIdx));
                String title = cursor.getString(titleIdx);
                String widgetId = cursor.getString(widgetIdIdx);
                String content = cursor.getString(contentIdx);
                String tag = cursor.getString(tagIdx);
                String recordDate = cursor.getString(recordDateIdx);
                String createDate = cursor.getString(createDateIdx);
                String modifyDate = cursor.getString(modifyDateIdx);

                // The fields are assigned directly; createDate lands in solarTerm and modifyDate
                // in zodiac.
                DayInfo todo = new DayInfo(0);
                todo.number = idpk;
                todo.lunarDate = title;
                todo.solarDate = widgetId;
                todo.weekday = content;
                todo.holiday = tag;
                todo.festival = recordDate;
                todo.solarTerm = createDate;
                todo.zodiac = modifyDate;

                todoList.add(todo);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return todoList;
    }

    public DayInfo getTodoById(int todoId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns =  new String[] {COLUMN_ID, COLUMN_TITLE, COLUMN_WIDGET_ID, COLUMN_CONTENT, COLUMN_TAG, COLUMN_RECORD_DATE, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE};

        String selection = COLUMN_ID + "=?";
        String[] selectionArgs = { String.valueOf(todoId) };

        Cursor cursor = db.query(TODO_TABLE, columns, selection, selectionArgs, null, null, null, null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();

                return null;
            }

            int idpkIdx = cursor.getColumnIndex(COLUMN_ID);
            int titleIdx = cursor.getColumnIndex(COLUMN_TITLE);
            int widgetIdIdx = cursor.getColumnIndex(COLUMN_WIDGET_ID);
            int contentIdx = cursor.getColumnIndex(COLUMN_CONTENT);
            int tagIdx = cursor.getColumnIndex(COLUMN_TAG);
            int recordDateIdx = cursor.getColumnIndex(COLUMN_RECORD_DATE);
            int createDateIdx = cursor.getColumnIndex(COLUMN_CREATE_DATE);
            int modifyDateIdx = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

            int idpk = Integer.parseInt(cursor.getString(idpkIdx));
            String title = cursor.getString(titleIdx);
            String widgetId = cursor.getString(widgetIdIdx);
            String content = cursor.getString(contentIdx);
            String tag = cursor.getString(tagIdx);
            String recordDate = cursor.getString(recordDateIdx);
            String createDate = cursor.getString(createDateIdx);
            String modifyDate = cursor.getString(modifyDateIdx);

            // Map the result to a todo
            DayInfo todo = new DayInfo(idpk, title, widgetId, content, tag, recordDate, createDate, modifyDate);

            cursor.close();
            db.close();

            return todo;
        }

        db.close();

        return null;
    }

    /**
     * Returns only the first row whose widgetId text equals the number's decimal form (42 matches
     * "42", not "042"), or null when no row matches.
     */
    public DayInfo getTodoByWidgetId(int targetWidgetId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns =  new String[] {COLUMN_ID, COLUMN_TITLE, COLUMN_WIDGET_ID, COLUMN_CONTENT, COLUMN_TAG, COLUMN_RECORD_DATE, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE};

        String selection = COLUMN_WIDGET_ID + "=?";
        String[] selectionArgs = { String.valueOf(targetWidgetId) };

        Cursor cursor = db.query(TODO_TABLE, columns, selection, selectionArgs, null, null, null, null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();

                return null;
            }

            int idpkIdx = cursor.getColumnIndex(COLUMN_ID);
            int titleIdx = cursor.getColumnIndex(COLUMN_TITLE);
            int widgetIdIdx = cursor.getColumnIndex(COLUMN_WIDGET_ID);
            int contentIdx = cursor.getColumnIndex(COLUMN_CONTENT);
            int tagIdx = cursor.getColumnIndex(COLUMN_TAG);
            int recordDateIdx = cursor.getColumnIndex(COLUMN_RECORD_DATE);
            int createDateIdx = cursor.getColumnIndex(COLUMN_CREATE_DATE);
            int modifyDateIdx = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

            int idpk = Integer.parseInt(cursor.getString(idpkIdx));
            String title = cursor.getString(titleIdx);
            String widgetId = cursor.getString(widgetIdIdx);
            String content = cursor.getString(contentIdx);
            String tag = cursor.getString(tagIdx);
            String recordDate = cursor.getString(recordDateIdx);
            String createDate = cursor.getString(createDateIdx);
            String modifyDate = cursor.getString(modifyDateIdx);

            // Map the result to a todo
            DayInfo todo = new DayInfo(idpk, title, widgetId, content, tag, recordDate, createDate, modifyDate);

            cursor.close();
            db.close();

            return todo;
        }

        db.close();

        return null;
    }

    /**
     * Counts by running a full SELECT and taking the cursor's row count.
     */
    public int getTodoCount() {
        // Count all todos in the database
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TODO_TABLE, null);
        int out = cursor.getCount();

        cursor.close();
        db.close();

        return out;
    }

    /**
     * Overwrites the live database file with the given backup. It returns false without touching
     * anything when the backup file is missing.
     */
    public boolean restoreFromFile(Context context, String backupDatabasePath) throws IOException {
        String dbName = TODO_TABLE;
        String dbPath = context.getDatabasePath(dbName).getPath();

        close();

        File backupFile = new File(backupDatabasePath);
        File dbFile = new File(dbPath);

        boolean exists = backupFile.exists();

        if (exists) {
            FileInputStream fis = new FileInputStream(backupFile);
            FileOutputStream fos = new FileOutputStream(dbFile);

            CalendarUtils.copyStream(fis, fos);

            // Opening once through getWritableDatabase lets SQLiteOpenHelper check the restored
            // file's version before it is closed again.
            SQLiteDatabase db = this.getWritableDatabase();
            db.close();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Called by SQLiteOpenHelper only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the initial database schema/table
        db.execSQL(CREATE_TABLE_SQL);

        Log.d(logTag, "Creating DB...");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migrations; only the version change is logged
        Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
    }

    /**
     * Writes the same five mapped fields as insertTodo and refreshes modifyDate, leaving
     * createDate as it was. It returns the number of rows changed, 0 when the ID is not present.
     */
    public int updateTodo(DayInfo todo) {
        // Update a todo by its id
        Date curDate = new Date();

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(COLUMN_TITLE, todo.getLunarDate());
        values.put(COLUMN_WIDGET_ID, todo.getSolarDate());
        values.put(COLUMN_CONTENT, todo.getWeekday());
        values.put(COLUMN_TAG, todo.getHoliday());
        values.put(COLUMN_RECORD_DATE, todo.getFestival());
        values.put(COLUMN_MODIFY_DATE, dateFormat.format(curDate));

        String whereClause = COLUMN_ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(todo.getNumber())};

        int rowsAffected = db.update(TODO_TABLE, values, whereClause, whereArgs);
        db.close();  // Closing database connection

        return rowsAffected;
    }
}
