/*
 * Database calls for scripts: execute takes the sql, its bind values and a callback.
 */
package com.dratalin.framework2.nativemodule;

import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

interface SQLite3DatabaseInterface {
    JSObject execute(JSValue[] arguments);
}
