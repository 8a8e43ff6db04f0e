/*
 * Keeps diary entries in one SQLite table named diary and moves them between that table and
 * DataRecord objects. insertDiary and updateDiary write a record's fields into paired columns and
 * stamp modifyDate, plus createDate on insert, with local time. getAllDiaries, getDiariesBetween,
 * getDiariesByMonth and getDiary read rows back through the same pairing, and the two range
 * queries filter recordDate with buildDateRangeClause. Each method that opens the database closes
 * it before returning normally, so no connection stays open between calls. backupToSdCard and
 * restoreFromFile copy the raw database file to or from storage after closing the helper.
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * SQLite helper that stores diary entries in a local database.
 */
public class DiaryDatabase extends SQLiteOpenHelper {

    /**
     * Passed to the helper; raising it makes the helper call onUpgrade on existing databases,
     * which here only logs, so the table keeps its old columns.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * Serves as the database file name, the table name through TABLE_NAME, and the last path
     * segment in the backup and restore file paths.
     */
    public static final String DATABASE_NAME = "diary";
    /**
     * The column order here has to match the columns array in getDiary and the DataRecord
     * constructor it feeds.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE diary (idpk INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, typeIdfk INTEGER, iconIdfk INTEGER, conditionIdfk INTEGER, content TEXT, memo TEXT, tag TEXT, link TEXT, location TEXT, recordDate TIMESTAMP, createDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP, modifyDate TIMESTAMP );";
    /**
     * Tag for every Log.d call in this class; it equals DATABASE_NAME.
     */
    public String logTag = DATABASE_NAME;

    // Diary table name
    public static final String TABLE_NAME = DATABASE_NAME;

    // Diary Table Columns names
    public static final String COLUMN_ID = "idpk";
    /**
     * Pairing used by insertDiary, updateDiary and the read methods: title with label, typeIdfk
     * with createdTime, iconIdfk with updatedTime, conditionIdfk with expireTime, content with
     * description, memo with category, tag with status, link with location, location with iconUrl,
     * recordDate with source; createDate and modifyDate are read back into summary and note.
     */
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TYPE_ID = "typeIdfk";
    public static final String COLUMN_ICON_ID = "iconIdfk";
    public static final String COLUMN_CONDITION_ID = "conditionIdfk";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_MEMO = "memo";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_RECORD_DATE = "recordDate";
    public static final String COLUMN_CREATE_DATE = "createDate";
    public static final String COLUMN_MODIFY_DATE = "modifyDate";

    /**
     * Formats in the device's default time zone, so a moment at 14:05:09 local time is stored as
     * "yyyy-MM-dd 14:05:09"; one instance is shared by insertDiary and updateDiary, and
     * SimpleDateFormat is not thread-safe.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public DiaryDatabase(Context context) {
        // The null cursor factory selects the default cursor; the file is opened or created on the
        // first getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Stores each DataRecord field in the column it is paired with here; the read methods pair
     * them back the same way, so a change to one pairing must be made in all of them. Returns the
     * new row id, or -1 when the insert fails.
     */
    public long insertDiary(DataRecord diary) {
        // Taken once so createDate and modifyDate of a new row hold the same second.
        Date now = new Date();

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, diary.getLabel());
        values.put(COLUMN_TYPE_ID, diary.getCreatedTime());
        values.put(COLUMN_ICON_ID, diary.getUpdatedTime());
        values.put(COLUMN_CONDITION_ID, diary.getExpireTime());
        values.put(COLUMN_CONTENT, diary.getDescription());
        values.put(COLUMN_MEMO, diary.getCategory());
        values.put(COLUMN_TAG, diary.getStatus());
        values.put(COLUMN_LINK, diary.getLocation());
        values.put(COLUMN_LOCATION, diary.getIconUrl());
        values.put(COLUMN_RECORD_DATE, diary.getSource());
        values.put(COLUMN_MODIFY_DATE, dateFormat.format(now));
        // createDate is given explicitly, so the column's DEFAULT CURRENT_TIMESTAMP, which SQLite
        // writes in UTC, is not used by this method and both stamps are local time.
        values.put(COLUMN_CREATE_DATE, dateFormat.format(now));

        // insert returns -1 on failure instead of throwing; values always holds twelve entries, so
        // the null nullColumnHack is never needed.
        long id = db.insert(TABLE_NAME, null, values);
        db.close();

        return id;
    }

    /**
     * Removes every row. AUTOINCREMENT keeps the highest used id in sqlite_sequence, so later
     * inserts do not reuse an old idpk.
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // An empty where clause makes delete run without a WHERE part, matching all rows.
        db.delete(TABLE_NAME, "", null);
        db.close();
    }

    /**
     * Deletes the row whose idpk equals diary.getIndex(); an index that matches no row deletes
     * nothing and raises no error.
     */
    public void deleteDiary(DataRecord diary) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { String.valueOf(diary.getIndex()) });
        db.close();
    }

    /**
     * Rebuilds the database file so space freed by deletes is given back; SQLite refuses VACUUM
     * inside an open transaction, so this must not be called from within one.
     */
    public final void vacuum() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("vacuum");
        db.close();
    }

    /**
     * Copies the live database file to the storage dir's backupFolderName folder under the name
     * diary, replacing an earlier copy. Returns false without copying when the database file does
     * not exist yet or storage is not mounted; a stream failure surfaces as IOException.
     */
    public boolean backupToSdCard(Context context) throws IOException {
        // Fixed app-data path of the database file; it has to agree with where the helper creates
        // DATABASE_NAME.
        String dataDb = "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;
        // Closing the helper first means no open connection writes to the file while its bytes are
        // copied.
        this.close();

        File currentDB = new File(dataDb);
        if (!currentDB.exists()) {
            Log.d(logTag, dataDb + " do not exist.");
            return false;
        }

        String backupDir = CalendarUtils.getStorageDir(context).getAbsolutePath();
        String sdCard = Environment.getExternalStorageState();
        // getExternalStorageState reports MEDIA_MOUNTED only when storage is readable and
        // writable; any other state ends in the else branch with false.
        if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
            String sdDir = backupDir + "/" + MainActivity.backupFolderName;
            File file = new File(sdDir);
            if (!file.exists()) {
                // mkdirs also creates missing parent folders; its result is not checked, so a
                // failure shows up as FileNotFoundException when the output stream opens.
                file.mkdirs();
            }

            sdDir = sdDir + "/" + DATABASE_NAME;
            file = new File(sdDir);
            if (file.exists()) {
                file.delete();
            }

            FileInputStream fis = new FileInputStream(currentDB);
            try {
                CalendarUtils.copyStream(fis, new FileOutputStream(sdDir));
            } finally {
                // The finally block closes the input even when copyStream throws.
                fis.close();
            }
        } else {
            Log.d(logTag, "SD card is not ready. Please try again later.");
            return false;
        }
        return true;
    }

    // Getting All Diarys
    public List<DataRecord> getAllDiaries() {
        // Reads every row without ORDER BY, so the list follows whatever order SQLite returns; an
        // empty table gives an empty list, not null.
        List<DataRecord> array = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Indexes are looked up by name, so they do not depend on the column order that
                // SELECT * yields.
                int idIndex = cursor.getColumnIndex(COLUMN_ID);
                int titleIndex = cursor.getColumnIndex(COLUMN_TITLE);
                int typeIdIndex = cursor.getColumnIndex(COLUMN_TYPE_ID);
                int iconIdIndex = cursor.getColumnIndex(COLUMN_ICON_ID);
                int conditionIdIndex = cursor.getColumnIndex(COLUMN_CONDITION_ID);
                int contentIndex = cursor.getColumnIndex(COLUMN_CONTENT);
                int memoIndex = cursor.getColumnIndex(COLUMN_MEMO);
                int tagIndex = cursor.getColumnIndex(COLUMN_TAG);
                int linkIndex = cursor.getColumnIndex(COLUMN_LINK);
                int locationIndex = cursor.getColumnIndex(COLUMN_LOCATION);
                int recordDateIndex = cursor.getColumnIndex(COLUMN_RECORD_DATE);
                int createDateIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int modifyDateIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                // idpk is read as text and parsed; the three numeric columns go through
                // Long.parseLong, so a NULL there, for which getString returns null, throws
                // NumberFormatException and ends the whole read.
                int index = Integer.parseInt(cursor.getString(idIndex));
                String title = cursor.getString(titleIndex);
                long typeId = Long.parseLong(cursor.getString(typeIdIndex));
                long iconId = Long.parseLong(cursor.getString(iconIdIndex));
                long conditionId = Long.parseLong(cursor.getString(conditionIdIndex));
                String content = cursor.getString(contentIndex);
                String memo = cursor.getString(memoIndex);
                String tag = cursor.getString(tagIndex);
                String link = cursor.getString(linkIndex);
                String location = cursor.getString(locationIndex);
                String recordDate = cursor.getString(recordDateIndex);
                String createDate = cursor.getString(createDateIndex);
                String modifyDate = cursor.getString(modifyDateIndex);

                // The record is built with the int constructor and then filled field by field,
                // reversing insertDiary's pairing.
                DataRecord entry = new DataRecord(0);
                entry.index = index;
                entry.label = title;
                entry.createdTime = typeId;
                entry.updatedTime = iconId;
                entry.expireTime = conditionId;
                entry.description = content;
                entry.category = memo;
                entry.status = tag;
                entry.location = link;
                entry.iconUrl = location;
                entry.source = recordDate;
                entry.summary = createDate;
                entry.note = modifyDate;

                // Adding diary to list
                array.add(entry);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database it came from.
        cursor.close();
        db.close();

        // return diary list
        return array;
    }

    // Getting diaries recorded between two days
    public List<DataRecord> getDiariesBetween(Calendar cal1, Calendar cal2) {
        // cal1 and cal2 are the caller's own objects and are changed in place: cal1 moves to the
        // start of its day and cal2 to 23:59:59 of its day. For example, day A at 14:20 and day C
        // at 09:00 give the inclusive range A 00:00:00 to C 23:59:59.
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        Date date1 = cal1.getTime();

        cal2.set(Calendar.HOUR_OF_DAY, 23);
        cal2.set(Calendar.MINUTE, 59);
        cal2.set(Calendar.SECOND, 59);
        // MILLISECOND is not reset on cal2, so date2 keeps the caller's milliseconds.
        Date date2 = cal2.getTime();

        List<DataRecord> array = new ArrayList<>();

        // Newest recordDate comes first; since recordDate is compared and sorted as text, the
        // order is chronological only while every stored value uses the same fixed-width format.
        String selectQuery = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + buildDateRangeClause(date1, date2)
                + " ORDER BY " + COLUMN_RECORD_DATE + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // Same row-to-DataRecord mapping as getAllDiaries; a change to the pairing has to be
            // repeated here.
            do {
                int idIndex = cursor.getColumnIndex(COLUMN_ID);
                int titleIndex = cursor.getColumnIndex(COLUMN_TITLE);
                int typeIdIndex = cursor.getColumnIndex(COLUMN_TYPE_ID);
                int iconIdIndex = cursor.getColumnIndex(COLUMN_ICON_ID);
                int conditionIdIndex = cursor.getColumnIndex(COLUMN_CONDITION_ID);
                int contentIndex = cursor.getColumnIndex(COLUMN_CONTENT);
                int memoIndex = cursor.getColumnIndex(COLUMN_MEMO);
                int tagIndex = cursor.getColumnIndex(COLUMN_TAG);
                int linkIndex = cursor.getColumnIndex(COLUMN_LINK);
                int locationIndex = cursor.getColumnIndex(COLUMN_LOCATION);
                int recordDateIndex = cursor.getColumnIndex(COLUMN_RECORD_DATE);
                int createDateIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int modifyDateIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                int index = Integer.parseInt(cursor.getString(idIndex));
                String title = cursor.getString(titleIndex);
                long typeId = Long.parseLong(cursor.getString(typeIdIndex));
                long iconId = Long.parseLong(cursor.getString(iconIdIndex));
                long conditionId = Long.parseLong(cursor.getString(conditionIdIndex));
                String content = cursor.getString(contentIndex);
                String memo = cursor.getString(memoIndex);
                String tag = cursor.getString(tagIndex);
                String link = cursor.getString(linkIndex);
                String location = cursor.getString(locationIndex);
                String recordDate = cursor.getString(recordDateIndex);
                String createDate = cursor.getString(createDateIndex);
                String modifyDate = cursor.getString(modifyDateIndex);

                DataRecord entry = new DataRecord(0);
                entry.index = index;
                entry.label = title;
                entry.createdTime = typeId;
                entry.updatedTime = iconId;
                entry.expireTime = conditionId;
                entry.description = content;
                entry.category = memo;
                entry.status = tag;
                entry.location = link;
                entry.iconUrl = location;
                entry.source = recordDate;
                entry.summary = createDate;
                entry.note = modifyDate;

                // Adding diary to list
                array.add(entry);
            } while (cursor.moveToNext());
        }
        // An empty range yields an empty list after these closes.
        cursor.close();
        db.close();

        // return diary list
        return array;
    }

    /**
     * Get list of diaries in a month
     *
     * @param month Jan = 1, Feb = 2, .... Dec = 12
     * @param year calendar year
     */
    public List<DataRecord> getDiariesByMonth(int month, int year) {
        // Starts from the current moment in the default time zone; every field that matters is
        // overwritten below.
        Calendar cal = Calendar.getInstance();

        // Calendar months are zero-based, so month 2 sets MONTH to 1. The lenient Calendar rolls
        // values outside 1 to 12, so month 13 of a year becomes January of the next.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.YEAR, year);

        // Day 1 is set before the first getTime, so a current day such as 31 never pushes a
        // shorter month into the next one.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date date1 = cal.getTime();

        // getActualMaximum is read after date1 fixed the month: 31 for month 1, and 28 or 29 for
        // month 2 depending on the year.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

        // The range ends at 23:59:59.000 of the last day, since MILLISECOND is still 0 from above.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        Date date2 = cal.getTime();

        List<DataRecord> array = new ArrayList<>();

        // Uses the same inclusive text range and newest-first order as getDiariesBetween.
        String selectQuery = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + buildDateRangeClause(date1, date2)
                + " ORDER BY " + COLUMN_RECORD_DATE + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // Same row mapping as getAllDiaries and getDiariesBetween.
            do {
                int idIndex = cursor.getColumnIndex(COLUMN_ID);
                int titleIndex = cursor.getColumnIndex(COLUMN_TITLE);
                int typeIdIndex = cursor.getColumnIndex(COLUMN_TYPE_ID);
                int iconIdIndex = cursor.getColumnIndex(COLUMN_ICON_ID);
                int conditionIdIndex = cursor.getColumnIndex(COLUMN_CONDITION_ID);
                int contentIndex = cursor.getColumnIndex(COLUMN_CONTENT);
                int memoIndex = cursor.getColumnIndex(COLUMN_MEMO);
                int tagIndex = cursor.getColumnIndex(COLUMN_TAG);
                int linkIndex = cursor.getColumnIndex(COLUMN_LINK);
                int locationIndex = cursor.getColumnIndex(COLUMN_LOCATION);
                int recordDateIndex = cursor.getColumnIndex(COLUMN_RECORD_DATE);
                int createDateIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int modifyDateIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                int index = Integer.parseInt(cursor.getString(idIndex));
                String title = cursor.getString(titleIndex);
                long typeId = Long.parseLong(cursor.getString(typeIdIndex));
                long iconId = Long.parseLong(cursor.getString(iconIdIndex));
                long conditionId = Long.parseLong(cursor.getString(conditionIdIndex));
                String content = cursor.getString(contentIndex);
                String memo = cursor.getString(memoIndex);
                String tag = cursor.getString(tagIndex);
                String link = cursor.getString(linkIndex);
                String location = cursor.getString(locationIndex);
                String recordDate = cursor.getString(recordDateIndex);
                String createDate = cursor.getString(createDateIndex);
                String modifyDate = cursor.getString(modifyDateIndex);

                DataRecord entry = new DataRecord(0);
                entry.index = index;
                entry.label = title;
                entry.createdTime = typeId;
                entry.updatedTime = iconId;
                entry.expireTime = conditionId;
                entry.description = content;
                entry.category = memo;
                entry.status = tag;
                entry.location = link;
                entry.iconUrl = location;
                entry.source = recordDate;
                entry.summary = createDate;
                entry.note = modifyDate;

                // Adding diary to list
                array.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return diary list
        return array;
    }

    /**
     * The bounds are spliced in as quoted text, so BETWEEN compares recordDate as stored text
     * against CalendarUtils.formatDateTime output, the format recordDate is written in; both ends
     * are inclusive.
     */
    public String buildDateRangeClause(Date date1, Date date2) {
        // Example: start S and end E become " recordDate BETWEEN 'S' AND 'E' "; the spaces on both
        // sides let callers place it straight between WHERE and ORDER BY.
        String startDate = CalendarUtils.formatDateTime(date1);
        String endDate = CalendarUtils.formatDateTime(date2);

        return " " + COLUMN_RECORD_DATE + " BETWEEN '" + startDate + "' AND '" + endDate + "' ";
    }

    /**
     * Looks up one row by idpk and builds it through the 13-argument DataRecord constructor, or
     * returns null when no row has that id.
     */
    public DataRecord getDiary(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Naming the columns fixes the cursor's column order whatever order the table has.
        String columns[] = new String[] {
                COLUMN_ID, COLUMN_TITLE, COLUMN_TYPE_ID, COLUMN_ICON_ID, COLUMN_CONDITION_ID,
                COLUMN_CONTENT, COLUMN_MEMO, COLUMN_TAG, COLUMN_LINK, COLUMN_LOCATION,
                COLUMN_RECORD_DATE, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE};

        // The id is bound as a selection argument, so only an exact idpk match is returned.
        Cursor cursor = db.query(TABLE_NAME, columns, COLUMN_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        DataRecord diary = null;

        // Both branches close the database; a null cursor leaves diary null.
        if (cursor != null) {
            // No matching row: both are closed and null is returned, the same result as the
            // null-cursor path.
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();
                return null;
            }

            int idIndex = cursor.getColumnIndex(COLUMN_ID);
            int titleIndex = cursor.getColumnIndex(COLUMN_TITLE);
            int typeIdIndex = cursor.getColumnIndex(COLUMN_TYPE_ID);
            int iconIdIndex = cursor.getColumnIndex(COLUMN_ICON_ID);
            int conditionIdIndex = cursor.getColumnIndex(COLUMN_CONDITION_ID);
            int contentIndex = cursor.getColumnIndex(COLUMN_CONTENT);
            int memoIndex = cursor.getColumnIndex(COLUMN_MEMO);
            int tagIndex = cursor.getColumnIndex(COLUMN_TAG);
            int linkIndex = cursor.getColumnIndex(COLUMN_LINK);
            int locationIndex = cursor.getColumnIndex(COLUMN_LOCATION);
            int recordDateIndex = cursor.getColumnIndex(COLUMN_RECORD_DATE);
            int createDateIndex = cursor.getColumnIndex(COLUMN_CREATE_DATE);
            int modifyDateIndex = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

            // A NULL in typeIdfk, iconIdfk or conditionIdfk makes Long.parseLong throw
            // NumberFormatException here, as in the list readers.
            int index = Integer.parseInt(cursor.getString(idIndex));
            String title = cursor.getString(titleIndex);
            long typeId = Long.parseLong(cursor.getString(typeIdIndex));
            long iconId = Long.parseLong(cursor.getString(iconIdIndex));
            long conditionId = Long.parseLong(cursor.getString(conditionIdIndex));
            String content = cursor.getString(contentIndex);
            String memo = cursor.getString(memoIndex);
            String tag = cursor.getString(tagIndex);
            String link = cursor.getString(linkIndex);
            String location = cursor.getString(locationIndex);
            String recordDate = cursor.getString(recordDateIndex);
            String createDate = cursor.getString(createDateIndex);
            String modifyDate = cursor.getString(modifyDateIndex);

            // Unlike the list readers, which assign fields after new DataRecord(0), this path
            // depends on the constructor's parameter order.
            diary = new DataRecord(
                    index, title, typeId, iconId, conditionId,
                    content, memo, tag, link, location,
                    recordDate, createDate, modifyDate
            );

            cursor.close();
            db.close();
        } else {
            db.close();
        }

        // return diary
        return diary;
    }

    // Getting diaries Count
    public int getDiaryCount() {
        // The count is the row count of a full SELECT *, 0 for an empty table.
        String countQuery = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return count;
    }

    /**
     * Overwrites the live database file with the file at path and returns true, or returns false
     * and changes nothing when path does not exist. Copy failures propagate as IOException.
     */
    public boolean restoreFromFile(Context context, String path) throws IOException {
        String dataDb = "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;

        // The helper is closed first so no connection holds the old file while it is overwritten.
        this.close();
        File backupDB = new File(path);
        File currentDB = new File(dataDb);

        if (backupDB.exists()) {
            FileInputStream fis = new FileInputStream(backupDB);
            FileOutputStream fos = new FileOutputStream(currentDB);

            CalendarUtils.copyStream(fis, fos);
            // Reopening through the helper makes it open the restored file and compare its stored
            // version with DATABASE_VERSION, calling onUpgrade when it is lower.
            SQLiteDatabase db = this.getWritableDatabase();
            db.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewrites every paired column of the row whose idpk equals diary.getIndex() and returns the
     * number of rows changed: 1 on a match, 0 when no row has that id.
     */
    public int updateDiary(DataRecord diary) {
        Date now = new Date();

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, diary.getLabel());
        values.put(COLUMN_TYPE_ID, diary.getCreatedTime());
        values.put(COLUMN_ICON_ID, diary.getUpdatedTime());
        values.put(COLUMN_CONDITION_ID, diary.getExpireTime());
        values.put(COLUMN_CONTENT, diary.getDescription());
        values.put(COLUMN_MEMO, diary.getCategory());
        values.put(COLUMN_TAG, diary.getStatus());
        values.put(COLUMN_LINK, diary.getLocation());
        values.put(COLUMN_LOCATION, diary.getIconUrl());
        values.put(COLUMN_RECORD_DATE, diary.getSource());
        // modifyDate moves to now while createDate is left out of values, so the row keeps its
        // original creation stamp.
        values.put(COLUMN_MODIFY_DATE, dateFormat.format(now));

        int result = db.update(TABLE_NAME, values, COLUMN_ID + "=?",
                new String[] { String.valueOf(diary.getIndex()) });
        db.close();

        return result;
    }

    /**
     * Called by the helper only when the file has no schema yet, that is stored version 0, on the
     * first getReadableDatabase or getWritableDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);

        Log.d(logTag, "Creating DB...");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so a version bump leaves the existing table and rows unchanged.
        String message = "Upgrade DB from v" + oldVersion + " to v" + newVersion;
        Log.d(logTag, message);
    }
}
