/*
 * Declares the methods System implements for its JS module: UI helpers, preferences, timers,
 * reflective messaging, channel lookup and a key-value store. System hands this interface to its
 * JSObject base alongside its own class.
 */
package com.dratalin.framework2.nativemodule;

import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

interface SystemInterface {
    void imageClicked(String url);
    JSValue preference(String preference, String keyPath, String type);
    void makeToast(String message, Number interval);
    JSValue UUID();
    void pickDate(final JSObject options);
    void openurl(JSObject options);
    void playVoice(final JSObject options);
    void speech(String words, JSObject handle);
    void log(String message);
    void confirm(String message, final JSObject options);
    void setTimeout(JSValue interval, final JSValue context, final JSObject handle);
    JSValue msgSend(final JSObject options);
    JSValue getChannel();
    void setPushOption(JSObject option);
    String KVStore(String method, String key, String value);
}
