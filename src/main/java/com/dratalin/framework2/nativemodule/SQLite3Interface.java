/*
 * Factory for scripts that opens a database by file path.
 */
package com.dratalin.framework2.nativemodule;

interface SQLite3Interface {
    SQLite3Database newDatabase(String db_path);
}
