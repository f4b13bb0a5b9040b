/*
 * A ProgressCircular widget whose current and total values are set from script numbers or plain
 * values such as strings and numbers, converted to ints. It keeps the JSON source, JavaScript
 * handle and flex layout parameters, and clears and restores its gravity after each layout as
 * Label does.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.view.Gravity;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.view.ProgressCircular;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.json.JSONObject;

public class Progress extends ProgressCircular implements ViewManager.FlexWidget{

    public static final String widgetName  = "progress";

    private JSONObject kJSONSource = null;
    @Override
    public JSONObject getJSONSource() { return kJSONSource; }
    @Override
    public void setJSONSource(JSONObject kJSONSource) { this.kJSONSource = kJSONSource; }
    @Override
    public String getNativeId() {

        if (JSHandle != null)
        {
            return JSHandle.property("__native_id").toString();
        }

        if (kJSONSource != null)
        {
            return kJSONSource.optString("__native_id");
        }

        return null;
    }

    private JSObject JSHandle;
    @Override
    public JSObject getJSHandle() { return JSHandle; }
    @Override
    public void setJSHandle(JSObject JSHandle) { this.JSHandle = JSHandle; }

    public Progress(Context context) {
        super(context);
    }

    private FlexLayout.LayoutParams flexLayoutParams;

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(FlexLayout.LayoutParams lp) {
        flexLayoutParams = lp;
    }
    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);

        int gravity = getGravity();
        setGravity(Gravity.NO_GRAVITY);
        setGravity(gravity);

    }
    /**
     * Accepts a title but ignores it.
     */
    public void _set_title(JSValue title) {
    }
    public void _set_currentprogress(JSValue  progress)
    {
        // Script numbers are truncated, so 7.8 becomes 7.
        setCurrent(progress.toNumber().intValue());
    }
    public void _set_currentprogress(Object progress)
    {
        // Strings are parsed as doubles first, so "42.9" gives 42 rather than failing as an int
        // parse would; other types fall back to 1.
        int v = 1;
        if (String.class.isAssignableFrom(progress.getClass())) {
            v = Double.valueOf((String) progress).intValue();
        }
        else if (Number.class.isAssignableFrom(progress.getClass())) {

            v = ((Number) progress).intValue();
        }

        setCurrent(v);
    }

    public void _set_total(JSValue total)
    {
        // Truncated the same way as the current value.
        setTotal(total.toNumber().intValue());
    }
    public void _set_total(Object total)
    {
        // Same conversion as the current value: "100.0" gives 100, and types that are neither
        // String nor Number give 1.
        int v = 1;
        if (String.class.isAssignableFrom(total.getClass())) {
            v = Double.valueOf((String) total).intValue();
        }
        else if (Number.class.isAssignableFrom(total.getClass())) {

            v = ((Number) total).intValue();
        }

        setTotal(v);
    }
}
