/*
 * An ImageView widget for the view manager that keeps its JSON source, JavaScript handle and flex
 * layout parameters, and lets script or plain values pick how the image is scaled through
 * _set_scaletype overloads that all funnel into one private string matcher.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.widget.ImageView;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.json.JSONObject;

public class ImgWidget extends ImageView implements ViewManager.FlexWidget{

    public static final String widgetName  = "img";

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

    public ImgWidget(Context context) {
        super(context);
    }

    private FlexLayout.LayoutParams flexLayoutParams;

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(FlexLayout.LayoutParams lp) {
        flexLayoutParams = lp;
    }

    /**
     * Matches case-insensitively, so "CenterCrop" and "centercrop" both give CENTER_CROP; any
     * other value leaves the current scale type as it is.
     */
    private void _set_scaletype(String scaletypeStr)
    {
        switch (scaletypeStr.toLowerCase()) {
            case "centercrop":
                this.setScaleType(ScaleType.CENTER_CROP);
                break;
            case "centerinside":
                this.setScaleType(ScaleType.CENTER_INSIDE);
                break;
        }
    }

    public void _set_scaletype(JSValue scaletype) {
        // A non-string script value becomes an empty string, which matches no case and so changes
        // nothing.
        _set_scaletype(scaletype.isString() ? scaletype.toString() : "");
    }

    public void _set_scaletype(Object scaletype) {
        // A null argument throws NullPointerException here from toString.
        _set_scaletype(scaletype.toString());
    }

}
