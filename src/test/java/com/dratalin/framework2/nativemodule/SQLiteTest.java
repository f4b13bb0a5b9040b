/*
 * Runs SQL against SQLite files in a temporary folder, either through a script's sqlite3 database
 * and its execute method or through SQLite3Stmt objects made in Java and placed in the script
 * context. Each callback pushes the error message or the rows into out. Each test waits for out to
 * grow before it sends the next statement, so statements run one after another and out[i] holds
 * the result of statement i.
 */
package com.dratalin.framework2.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dratalin.framework2.AppHost;
import com.dratalin.framework2.ExternalAPI;
import com.dratalin.webkit.javascriptcore.JSContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void executeRunsStatementsWithBindsAndGivesErrorsFirst() throws Exception {
        // run passes its arguments on to db.execute with the callback appended last, so any binds
        // follow the SQL text.
        AppHost host = AppHost.start("db = process.bindings.sqlite3.newDatabase('" + folder.newFile("t.db").getPath() + "'); out = [];"
                + "run = function () { var args = [].slice.call(arguments);"
                + " args.push(function (e, rows) { out.push(e ? e.message : rows); }); db.execute.apply(db, args); };");
        String[] statements = {"'CREATE TABLE t (a INTEGER, b TEXT, c REAL)'", "'INSERT INTO t VALUES (?, ?, ?)', 1700000000000, 'x', 7.3",
                "'SELECT * FROM t WHERE a = ? AND b = ?', 1700000000000, 'x'", "'SELECT * FROM nowhere'"};
        for (int i = 0; i < statements.length; i++) {
            host.eval("run(" + statements[i] + ")");
            host.waitFor("out.length > " + i);
        }
        assertEquals("[]", host.eval("out[1]").toString());
        // 1700000000000 is beyond the 32-bit int range, so it must come back as a whole long, and
        // 7.3 must come back as a double.
        assertEquals("[{\"a\":1700000000000,\"b\":\"x\",\"c\":7.3}]", host.eval("out[2]").toString());
        // The error from the missing table goes to the callback's first argument, so out holds its
        // message.
        assertTrue(host.eval("out[3]").toString().contains("no such table"));
    }

    @Test
    public void statementsInLowerCaseOrIndentedRunWithTheirBinds() throws Exception {
        AppHost host = AppHost.start("db = process.bindings.sqlite3.newDatabase('" + folder.newFile("l.db").getPath() + "'); out = [];"
                + "run = function () { var args = [].slice.call(arguments);"
                + " args.push(function (e, rows) { out.push(e ? e.message : rows); }); db.execute.apply(db, args); };");
        // Lower-case keywords and leading spaces must still be recognised, and the select's bind
        // must still be applied.
        String[] statements = {"'create table t (a integer, b text)'", "'insert into t values (?, ?)', 5, 'x'", "'  select b from t where a = ?', 5"};
        for (int i = 0; i < statements.length; i++) {
            host.eval("run(" + statements[i] + ")");
            host.waitFor("out.length > " + i);
        }
        assertEquals("[{\"b\":\"x\"}]", host.eval("out[2]").toString());
    }

    /** A prepared SQLite3Stmt, run by a script through all(binds..., callback). */
    @Test
    public void preparedStatementsRunInAnyCaseAndGiveWholeLongsAndDoubles() throws Exception {
        AppHost host = AppHost.start("out = []; all = function (stmt) { var args = [].slice.call(arguments, 1);"
                + " args.push(function (e, rows) { out.push(e ? e.message : rows); }); stmt.all.apply(stmt, args); };");
        // The database is opened and the table created directly in Java, before any statement is
        // prepared.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(folder.newFile("s.db").getPath(), null);
        db.execSQL("CREATE TABLE t (a INTEGER, c REAL)");
        JSContext context = ExternalAPI.shareInstance().getJsContext();
        String[][] statements = {{"insert", "INSERT INTO t VALUES (?, ?)", "1700000000000, 7.3"}, {"select", "SELECT * FROM t", ""},
                {"lowerInsert", "insert into t values (?, ?)", "2, 0.5"}, {"lowerSelect", " select a from t where c = ?", "0.5"}};
        for (int i = 0; i < statements.length; i++) {
            // Each SQLite3Stmt is set as a script global under its short name, so for the first
            // row the script runs all(insert, 1700000000000, 7.3).
            context.property(statements[i][0], new SQLite3Stmt(context, db, statements[i][1]));
            host.eval("all(" + statements[i][0] + (statements[i][2].isEmpty() ? "" : ", " + statements[i][2]) + ")");
            host.waitFor("out.length > " + i);
        }
        assertEquals("[{\"a\":1700000000000,\"c\":7.3}]", host.eval("out[1]").toString());
        // The lower-case select with c = 0.5 matches only the row inserted as 2, 0.5 and returns
        // just column a.
        assertEquals("[{\"a\":2}]", host.eval("out[3]").toString());
    }
}
