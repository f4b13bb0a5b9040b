/*
 * Runs SQL for scripts against one SQLite database file on worker threads and returns results
 * through a script callback. The constructor opens or creates the file and starts a pool of four
 * threads. execute converts the bind arguments to strings and queues the statement on that pool.
 * When it finishes, the worker posts a Runnable to the main looper, which calls the script
 * callback with an error slot and a JSON text of the rows. The worker and the callback share state
 * only through the final one-element holders and the JSON array built in execute.
 */
package com.dratalin.framework2.nativemodule;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSError;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class SQLite3Database extends JSObject implements SQLite3DatabaseInterface {

    ExecutorService executorService = null;
    SQLiteDatabase db = null;

    public SQLite3Database(JSContext ctx, String db_path) throws JSException {
        super(ctx, SQLite3DatabaseInterface.class, SQLite3Database.class);
        this.db = SQLiteDatabase.openOrCreateDatabase(db_path, null);
        this.executorService = Executors.newFixedThreadPool(4);
    }

    // arguments: sql, bind values..., callback
    @Override
    public JSObject execute(JSValue[] arguments) {
        final String sql = arguments[0].toString();
        // Needs at least the sql and a callback. For ("SELECT * FROM t WHERE a=? AND b=?", 1, "x",
        // cb) the length is 4, so binds has 2 slots, filled with "1.0" and "x".
        final String[] binds = new String[arguments.length - 2];
        for (int index = 1; index < arguments.length - 1; ++index) {
            JSValue value = arguments[index];

            // Booleans become "1" or "0", and numbers always use double text, so 3 becomes "3.0".
            // Values of any other type leave their slot null.
            if (value.isBoolean()) {
                binds[index - 1] = "" + value.toNumber().intValue();
            } else if (value.isNumber()) {
                binds[index - 1] = "" + value.toNumber().doubleValue();
            } else if (value.isString()) {
                binds[index - 1] = value.toString();
            }

        }

        final String[] errmsg = {null};
        final JSONArray retJSON = new JSONArray();
        // Slot 0 is the error, left as a fresh value unless replaced by a JSError; slot 1 is the
        // row JSON.
        final JSValue[] retVal = new JSValue[]{new JSValue(context), new JSValue(context)};

        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                if (errmsg[0] != null) {
                    retVal[0] = new JSError(SQLite3Database.this.context, errmsg[0]);
                }
                retVal[1] = new JSValue(context, retJSON.toString());
                // Invoked as callback(error, rowsJson). For statements other than SELECT, the JSON
                // is always "[]".
                arguments[arguments.length - 1].toObject().callAsFunction(null, retVal);
            }
        };

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // Dispatch is by the statement's first word, in any case and after any
                    // leading spaces.
                    String verb = sql.trim().toUpperCase(Locale.US);
                    if (verb.startsWith("SELECT")) {
                        cursor = db.rawQuery(sql, binds);
                        int count = cursor.getCount();
                        for (int index = 0; index < count; ++index) {
                            cursor.moveToPosition(index);
                            JSONObject object = new JSONObject();
                            for (int column_index = 0, col_cnt = cursor.getColumnCount();
                                 column_index < col_cnt; ++column_index) {
                                String column_name = cursor.getColumnName(column_index);
                                int type = cursor.getType(column_index);
                                // Text, integer, float and NULL columns are copied. Blob columns
                                // are left out of the row object.
                                switch (type) {
                                    case Cursor.FIELD_TYPE_STRING:
                                        object.put(column_name, cursor.getString(column_index));
                                        break;
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        object.put(column_name, cursor.getLong(column_index));
                                        break;
                                    case Cursor.FIELD_TYPE_FLOAT:
                                        object.put(column_name, cursor.getDouble(column_index));
                                        break;
                                    case Cursor.FIELD_TYPE_NULL:
                                        object.put(column_name, JSONObject.NULL);
                                        break;
                                }
                            }
                            retJSON.put(object);
                        }
                    } else if (verb.startsWith("INSERT")) {
                        db.execSQL(sql, binds);
                    } else if (verb.startsWith("UPDATE")) {
                        db.execSQL(sql, binds);
                    } else if (verb.startsWith("DELETE")) {
                        db.execSQL(sql, binds);
                    } else {
                        db.execSQL(sql, binds);
                    }
                } catch (Throwable e) {
                    // Any failure is reported as its toString text. Rows gathered before the
                    // failure are still sent.
                    errmsg[0] = e.toString();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Posting from finally makes the callback run on the main thread after every
                    // statement, whether it succeeded or failed.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(callback);
                }
            }
        });
        // The return value is an empty object; results come only through the callback.
        return new JSObject(context);
    }
}
