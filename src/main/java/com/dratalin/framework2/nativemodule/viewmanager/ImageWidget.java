/*
 * Wraps an Android ImageView as a widget the view manager can hold, keeping the JSON it was built
 * from, a handle to its JavaScript object and flex layout parameters, each stored by a plain
 * setter and returned unchanged by its getter.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;

import org.json.JSONObject;

public class ImageWidget extends ImageView implements ViewManager.FlexWidget{

    public static final String widgetName  = "image";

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

    public ImageWidget(Context context) {
        super(context);
        Log.d(widgetName,"ImageWidget");
    }

    private FlexLayout.LayoutParams flexLayoutParams;

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(FlexLayout.LayoutParams lp) {

        flexLayoutParams = lp;
    }

}
