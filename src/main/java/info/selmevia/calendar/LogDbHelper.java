/*
 * Keeps log entries in one SQLite table and maps its rows to and from LogEntry objects. Each read
 * or write method opens a handle through SQLiteOpenHelper, runs one query or change, and closes
 * the handle before returning, so no connection stays open between calls. Insert and update write
 * the entry's label, code, start and end text into the tag, type, date and message columns and
 * stamp the modify time. getAllLogs puts the row id into kind and the two timestamps into note and
 * extra. Export and restore close the helper and copy the database file between app storage and a
 * backup path.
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

public class LogDbHelper extends SQLiteOpenHelper
{
    /**
     * Taken from the runtime class, so a subclass logs under its own class name.
     */
    public String logTag = this.getClass().getName();
    
    public static final String DATABASE_NAME = "log";
    public static final int DATABASE_VERSION = 1;

    public static final String COLUMN_ID = "idpk";
    
    public static final String TABLE_NAME = "log";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_CREATE_DATE = "createDate";
    public static final String COLUMN_MODIFY_DATE = "modifyDate";

    /**
     * createDate falls back to SQLite's CURRENT_TIMESTAMP only when an insert leaves it out;
     * insertLog always sets it, so its rows carry the locally formatted time instead.
     */
    public static final String CREATE_TABLE_SQL =
            "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_TAG + " TEXT, " +
            COLUMN_TYPE + " TEXT, " +
            COLUMN_DATE + " TIMESTAMP, " +
            COLUMN_MESSAGE + " TEXT, " +
            COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            COLUMN_MODIFY_DATE + " TIMESTAMP " +
            ");";
    
    /**
     * Shared by both stamp columns; it gives 19-character local-time text in the default time
     * zone, which sorts in time order when compared as text.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public LogDbHelper(Context context)
    {
        // No cursor factory is passed, so the default cursors are used; with version 1, onCreate
        // runs once, when the file is first created.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_TABLE_SQL);
        Log.d(logTag, "Creating DB...");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only logs the version change; the table is left as it is.
        Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
    }
    
    /**
     * Inserts a new log into the database.
     *
     * @param item The log item
     * @return The ID of the inserted row
     */
    public long insertLog(LogEntry item)
    {
        // One Date is read so that both stamp columns of a new row get the same text.
        Date date = new Date();
        
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_TAG, item.getLabel());
        values.put(COLUMN_TYPE, item.getCode());
        values.put(COLUMN_DATE, item.getStartText());
        values.put(COLUMN_MESSAGE, item.getEndText());
        values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));
        values.put(COLUMN_CREATE_DATE, dateFormat.format(date));
        // db.insert returns -1 when the row cannot be inserted; otherwise it returns the new idpk.
        long id = db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
        return id;
    }
    
    public void clearLogs()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "", null);
        db.close(); // Closing database connection
    }
    
    public void deleteLog(LogEntry item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The row is matched by the entry's kind, which getAllLogs fills from idpk; a kind that
        // matches no row deletes nothing.
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{String.valueOf(item.getKind())});
        db.close(); // Closing database connection
    }

    public final void vacuumDatabase()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // VACUUM rebuilds the file to reclaim space freed by deletes, and it cannot run inside a
        // transaction.
        db.execSQL("vacuum");
        db.close();
    }
    
    /**
     * Exports the database to external storage.
     *
     * @param context The application context
     * @return True if the export was successful, false otherwise
     * @throws IOException If an I/O error occurs
     */
    public boolean exportToExternalStorage(Context context) throws IOException
    {
        String dbName = DATABASE_NAME;
        // Built from the package name instead of being asked of the context, so it must match
        // where SQLiteOpenHelper keeps the file named DATABASE_NAME.
        final String backupDBPath = "/data/data/" + context.getPackageName() + "/databases/" + dbName;
        
        // The helper is closed first so that the copy reads the file while this helper holds no
        // open connection to it.
        close();
        
        File currentDB = new File(backupDBPath);
        if (currentDB.exists())
        {
            String dirPath = CalendarUtils.getStorageDir(context).getAbsolutePath();
            
            // Nothing is copied, and false is returned, unless external storage reports itself as
            // mounted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                dirPath = dirPath + "/" + MainActivity.appFolderName;
                
                File destDir = new File(dirPath);
                if (!destDir.exists())
                {
                    destDir.mkdirs();
                }
                
                // The target becomes the storage dir, then appFolderName, then log; any file
                // already there is deleted, so each export replaces the previous copy.
                dirPath = dirPath + "/" + dbName;
                
                File backupDB = new File(dirPath);
                if (backupDB.exists())
                {
                    backupDB.delete();
                }

                FileInputStream in = new FileInputStream(currentDB);
                try {
                    CalendarUtils.copyStream(in, new FileOutputStream(dirPath));
                } finally {
                    in.close();
                }
                
                return true;
            }
            else
            {
                Log.d(logTag, "SD card is not ready. Please try again later.");
                
                return false;
            }
        }
        else
        {
            Log.d(logTag, backupDBPath + " do not exist.");
            
            return false;
        }
    }
    
    /**
     * Retrieves all logs from the database.
     *
     * @return A list of log items
     */
    public List<LogEntry> getAllLogs()
    {
        List<LogEntry> logList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Every row is read with no ordering clause, so the list follows SQLite's scan order; an
        // empty table gives an empty list.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        
        // Iterate through all rows and add to the list
        if (cursor.moveToFirst())
        {
            do
            {
                // Get the column indices
                int idColumnIndex = cursor.getColumnIndex(COLUMN_ID);
                int tagColumnIndex = cursor.getColumnIndex(COLUMN_TAG);
                int typeColumnIndex = cursor.getColumnIndex(COLUMN_TYPE);
                int dateColumnIndex = cursor.getColumnIndex(COLUMN_DATE);
                int messageColumnIndex = cursor.getColumnIndex(COLUMN_MESSAGE);
                int createDateColumnIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int modifyDateColumnIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);
                
                // Convert the columns to the desired data types
                int id = Integer.parseInt(cursor.getString(idColumnIndex));
                String tag = cursor.getString(tagColumnIndex);
                String type = cursor.getString(typeColumnIndex);
                String date = cursor.getString(dateColumnIndex);
                String message = cursor.getString(messageColumnIndex);
                String createDate = cursor.getString(createDateColumnIndex);
                String modifyDate = cursor.getString(modifyDateColumnIndex);
                
                // The fields are set after constructing with 0: kind takes idpk, label tag, code
                // type, startText date, endText message, note createDate and extra modifyDate.
                LogEntry item = new LogEntry(0);
                item.kind = id;
                item.label = tag;
                item.code = type;
                item.startText = date;
                item.endText = message;
                item.note = createDate;
                item.extra = modifyDate;
                logList.add(item);
            }
            while (cursor.moveToNext());
        }
        
        // Close the cursor and the database connection
        cursor.close();
        db.close();
        
        return logList;
    }
    
    /**
     * Retrieves a log from the database.
     *
     * @param id The ID of the log to retrieve
     * @return The log item
     */
    public LogEntry getLog(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Selects all seven columns by idpk; since idpk is the primary key, at most one row can
        // match.
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID, COLUMN_TAG, COLUMN_TYPE, COLUMN_DATE,
                        COLUMN_MESSAGE, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE}, COLUMN_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // Get the column indices
                int idColumnIndex = cursor.getColumnIndex(COLUMN_ID);
                int tagColumnIndex = cursor.getColumnIndex(COLUMN_TAG);
                int typeColumnIndex = cursor.getColumnIndex(COLUMN_TYPE);
                int dateColumnIndex = cursor.getColumnIndex(COLUMN_DATE);
                int messageColumnIndex = cursor.getColumnIndex(COLUMN_MESSAGE);
                int createDateColumnIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int modifyDateColumnIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);
                
                // Convert the columns to the desired data types
                int resultId = Integer.parseInt(cursor.getString(idColumnIndex));
                String tag = cursor.getString(tagColumnIndex);
                String type = cursor.getString(typeColumnIndex);
                String date = cursor.getString(dateColumnIndex);
                String message = cursor.getString(messageColumnIndex);
                String createDate = cursor.getString(createDateColumnIndex);
                String modifyDate = cursor.getString(modifyDateColumnIndex);
                
                // The constructor receives the columns in table order, from idpk through
                // modifyDate.
                LogEntry item = new LogEntry(resultId, tag, type, date, message, createDate, modifyDate);
                cursor.close();
                db.close(); // Closing database connection
                return item;
            }
            else
            {
                cursor.close();
                db.close(); // Closing database connection
                // When no row has that id the result is null, so callers must check for it.
                return null;
            }
        }
        else
        {
            db.close(); // Closing database connection
            return null;
        }
    }
    
    /**
     * Returns the number of logs in the database.
     *
     * @return The number of logs
     */
    public int getLogCount()
    {
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts by loading every row and asking the cursor for its size, so the cost grows with
        // the table.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }
    
    /**
     * Restores the database from a backup file.
     *
     * @param context The application context
     * @param path    The path of the backup file
     * @return True if the restore was successful, false otherwise
     * @throws IOException If an I/O error occurs
     */
    public boolean restoreDatabase(Context context, String path) throws IOException
    {
        final String inFileName = path;
        final String outFileName = "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;
        
        // The helper is closed before its database file is overwritten.
        close();
        
        File dbFile = new File(inFileName);
        File outFile = new File(outFileName);
        
        // When the backup path does not exist, false is returned and the internal file is left
        // untouched, though the helper has already been closed.
        if (dbFile.exists())
        {
            // outFileName is the internal db
            CalendarUtils.copyStream(new FileInputStream(dbFile), new FileOutputStream(outFile));
            
            // Opening once after the copy makes SQLiteOpenHelper check the copied file's version
            // and call onCreate or onUpgrade if needed, then the handle is closed again.
            getWritableDatabase().close();
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Saves an existing log into the database.
     *
     * @param item The log item
     * @return The number of rows affected
     */
    public int updateLog(LogEntry item)
    {
        Date date = new Date();
        
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_TAG, item.getLabel());
        values.put(COLUMN_TYPE, item.getCode());
        values.put(COLUMN_DATE, item.getStartText());
        values.put(COLUMN_MESSAGE, item.getEndText());
        // Only modifyDate is stamped here; createDate keeps the value it got at insertion.
        values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));
        
        // updating row
        int ret = db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{String.valueOf(item.getKind())});
        
        // Closing database connection
        db.close();
        
        // This is the count of rows changed, 0 when no row's idpk equals the entry's kind.
        return ret;
    }
}
