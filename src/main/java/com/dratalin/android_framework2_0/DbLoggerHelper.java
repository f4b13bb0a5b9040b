/*
 * Keeps log entries in one SQLite table that onCreate makes on first open, and every call takes
 * the database from the caller. insertLogger stamps each row with GUID.DeviceUID(), and
 * selectLogger returns every row oldest first as ContentValues. deleteLogger removes rows by the
 * "id" those ContentValues carry, so a list that has been read can later be deleted as it is.
 */
package com.dratalin.android_framework2_0;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dratalin.utils.GUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The app log that Tools.saveLog writes and Tools.uploadLog sends: one row a log entry, each with
 * the device's id.
 */
public class DbLoggerHelper extends SQLiteOpenHelper {
    private static final String TABLE = "logger";
    private static final String[] COLUMNS = {"id", "type", "created_at", "name", "data", "token", "device_id"};

    public DbLoggerHelper(Context context) {
        super(context, "logger.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so an id in a list read
        // earlier never names a newer row.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
                + " created_at TEXT, name TEXT, data TEXT, token TEXT, device_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void insertLogger(SQLiteDatabase db, String name, String type, String created_at, String data) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("created_at", created_at);
        values.put("data", data);
        values.put("device_id", GUID.DeviceUID());
        db.insert(TABLE, null, values);
    }

    public List<ContentValues> selectLogger(SQLiteDatabase db) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            // Column indexes follow COLUMNS, so index 0 is the integer id and the rest are read as
            // text.
            row.put("id", cursor.getInt(0));
            for (int i = 1; i < COLUMNS.length; i++) {
                row.put(COLUMNS[i], cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    public static void deleteLogger(SQLiteDatabase db, List rows) {
        for (Object row : rows) {
            // Each element must be a ContentValues; its id is bound as text to the placeholder.
            db.delete(TABLE, "id = ?", new String[]{((ContentValues) row).getAsString("id")});
        }
    }
}
