package com.dratalin.framework2.nativemodule;

import static org.junit.Assert.assertEquals;

import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void executeRunsStatementsWithBinds() throws Exception {
        JSContext context = new JSContext();
        context.evaluateScript("var out = [];");
        JSObject global = context.evaluateScript("this").toObject();
        global.property("sqlite3", new SQlite3(context));
        global.property("path", folder.newFile("t.db").getPath());
        context.evaluateScript("var db = sqlite3.newDatabase(path);"
                + "db.execute('CREATE TABLE t (a INTEGER, b TEXT)', function(e, r){ out.push(String(e) + r); });");
        waitFor(context, 1);
        context.evaluateScript("db.execute('INSERT INTO t VALUES (?, ?)', 3, 'x', function(e, r){ out.push(String(e) + r); });");
        waitFor(context, 2);
        context.evaluateScript("db.execute('SELECT * FROM t WHERE b = ?', 'x', function(e, r){ out.push(String(e) + r); });");
        waitFor(context, 3);
        context.evaluateScript("db.execute('SELECT * FROM nowhere', function(e, r){ out.push(e.message); });");
        waitFor(context, 4);
        assertEquals("undefined[]", context.evaluateScript("out[1]").toString());
        assertEquals("undefined[{\"a\":3,\"b\":\"x\"}]", context.evaluateScript("out[2]").toString());
        assertEquals(true, context.evaluateScript("out[3].indexOf('no such table') >= 0").toBoolean());
    }

    private static void waitFor(JSContext context, int count) throws InterruptedException {
        for (int i = 0; i < 500 && context.evaluateScript("out.length").toNumber() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
