/*
 * Module that opens databases for scripts. Each newDatabase call builds a separate
 * SQLite3Database, with its own connection and four-thread pool, in this module's context.
 */
package com.dratalin.framework2.nativemodule;

import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;

public class SQlite3 extends JSObject implements SQLite3Interface
{
    public SQlite3(JSContext context) {
        super(context, SQLite3Interface.class);
    }

    public static final String moduleName = "sqlite3";

    @Override
    public SQLite3Database newDatabase(String db_path) {
        return new SQLite3Database(context, db_path);
    }
}
