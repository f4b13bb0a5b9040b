/*
 * Calls for scripts to start an HTTP request with a callback and to cancel it.
 */
package com.dratalin.framework2.nativemodule;

import com.dratalin.webkit.javascriptcore.JSValue;

interface NetWorkManagerInterface {
    boolean HTTPRequest(JSValue req, JSValue cb);

    void HTTPRequestCancle(JSValue req);
}
