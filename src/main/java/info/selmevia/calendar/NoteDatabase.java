/*
 * Stores the sticky-note widgets' settings in one SQLite table through SQLiteOpenHelper. Reads go
 * through query, which maps the fifteen columns by position into a StickynoteRecord. addRecord
 * stamps both dates, inserts, and writes the new idpk back into record.type. updateNote and
 * deleteNote find their row by that same type, so a record must come from a read or an add before
 * it is changed or removed.
 */
package info.selmevia.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The sticky-note store: one row of table "stickynote" per sticky-note widget. A row is an
 * StickynoteRecord, whose fields map to the columns in constructor order: type = idpk, title =
 * widgetid, subtitle = fontcolor, location = bgcolor, startMillis = fontsize, endMillis =
 * editfontsize, description = fontname, url = style, imagePath = alignment, author =
 * transparency, source = name, color = text, tag = tag ("1..." = pinned), content = modifyDate,
 * notes = createDate.
 */
public class NoteDatabase extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "stickynote";
    public static final int DATABASE_VERSION = 1;
    /**
     * idpk is assigned by SQLite; createDate falls back to CURRENT_TIMESTAMP when an insert leaves
     * it out.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + "idpk INTEGER PRIMARY KEY AUTOINCREMENT, widgetid TEXT, fontcolor TEXT, bgcolor TEXT, "
            + "fontsize INTEGER, editfontsize INTEGER, fontname TEXT, style TEXT, alignment TEXT, "
            + "transparency TEXT, name TEXT, text TEXT, tag TEXT, modifyDate TIMESTAMP, "
            + "createDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";

    /**
     * Dates are stored as local-time text in this fixed-width pattern, so string order is time
     * order.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public NoteDatabase(Context context) {
        // The database file is named after the table.
        super(context, TABLE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<StickynoteRecord> getAllNotes() {
        // No filter: every row, in idpk order.
        return query(null, null);
    }

    /** The note of a widget, or null when the widget has none. */
    public StickynoteRecord getRecord(int widgetId) {
        // Should a widget have several rows, the one with the lowest idpk is returned.
        List<StickynoteRecord> list = query("widgetid=?", new String[]{String.valueOf(widgetId)});
        return list.isEmpty() ? null : list.get(0);
    }

    public long addRecord(StickynoteRecord record) {
        String now = dateFormat.format(new Date());
        record.content = now;
        record.notes = now;
        ContentValues values = toValues(record);
        // toValues leaves createDate out, so it is put here as the same local string as modifyDate
        // instead of taking the column default.
        values.put("createDate", now);
        SQLiteDatabase db = getWritableDatabase();
        // insert returns -1 when the row cannot be written, and that value is then stored in
        // record.type.
        long id = db.insert(TABLE_NAME, null, values);
        record.type = (int) id;
        return id;
    }

    /** Writes every field of the note back to its row (matched by idpk). */
    public void updateNote(StickynoteRecord record) {
        // Only the modification date is stamped; createDate is outside toValues and keeps its
        // value.
        record.content = dateFormat.format(new Date());
        getWritableDatabase().update(TABLE_NAME, toValues(record), "idpk=?",
                new String[]{String.valueOf(record.type)});
    }

    public void deleteNote(StickynoteRecord record) {
        getWritableDatabase().delete(TABLE_NAME, "idpk=?", new String[]{String.valueOf(record.type)});
    }

    /**
     * Leaves out idpk and createDate. An insert therefore gets a new key, and an update changes
     * neither the key nor the creation time.
     */
    private ContentValues toValues(StickynoteRecord r) {
        ContentValues values = new ContentValues();
        values.put("widgetid", r.title);
        values.put("fontcolor", r.subtitle);
        values.put("bgcolor", r.location);
        // The long fields land in INTEGER columns.
        values.put("fontsize", r.startMillis);
        values.put("editfontsize", r.endMillis);
        values.put("fontname", r.description);
        values.put("style", r.url);
        values.put("alignment", r.imagePath);
        values.put("transparency", r.author);
        values.put("name", r.source);
        values.put("text", r.color);
        values.put("tag", r.tag);
        values.put("modifyDate", r.content);
        return values;
    }

    private List<StickynoteRecord> query(String selection, String[] args) {
        List<StickynoteRecord> list = new ArrayList<StickynoteRecord>();
        // The column order here must match the StickynoteRecord constructor's parameter order used
        // below, since values are read by index.
        Cursor c = getReadableDatabase().query(TABLE_NAME, new String[]{"idpk", "widgetid",
                "fontcolor", "bgcolor", "fontsize", "editfontsize", "fontname", "style", "alignment",
                "transparency", "name", "text", "tag", "modifyDate", "createDate"},
                selection, args, null, null, "idpk");
        try {
            while (c.moveToNext()) {
                list.add(new StickynoteRecord(c.getInt(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getLong(4), c.getLong(5), c.getString(6), c.getString(7),
                        c.getString(8), c.getString(9), c.getString(10), c.getString(11),
                        c.getString(12), c.getString(13), c.getString(14)));
            }
        } finally {
            // Closed in finally so that a failing read does not leave the cursor open.
            c.close();
        }
        return list;
    }
}
