/*
 * Calls ControllerManager offers to scripts: opening and closing pages, refreshing bar items and
 * the navigation bar, and showing or hiding the loading dialog.
 */
package com.dratalin.framework2.nativemodule;

import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

interface ControllerManagerInterface {
    void open(JSObject context, JSValue param);

    void close(JSObject jsHandle, JSValue option);

    JSValue find(JSValue context);

    void refreshBarItem(JSValue item);

    void refreshNavigationBar(JSValue context);

    void showLoadingDialog(JSValue context);

    void closeLoadingDialog(JSValue context);
}
