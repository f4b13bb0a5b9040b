package com.dratalin.framework2.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratalin.framework2.AppHost;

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
        assertEquals("[{\"a\":1700000000000,\"b\":\"x\",\"c\":7.3}]", host.eval("out[2]").toString());
        assertTrue(host.eval("out[3]").toString().contains("no such table"));
    }
}
