/*
 * Declares four methods, widgets, popup, reloadChildren and refresh, whose parameters and results
 * are JavaScriptCore objects or values.
 */
package com.dratalin.framework2.nativemodule;

import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

interface ViewManagerInterface {
    JSObject widgets();
    void popup(JSObject view, final JSObject opts);
    void reloadChildren(JSValue view_id);
    void refresh(final JSObject view);
}
