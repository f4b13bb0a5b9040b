/*
 * Declares the one method JavaScript calls on a prepared statement.
 */
package com.dratalin.framework2.nativemodule;

import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

 interface SQLite3StmtInterface {
	JSObject all(JSValue[] values);
}
