/*
 * An Android button that script code configures, holding either a JavaScript handle or a JSON
 * description of itself. Each _set_* setter comes in a pair, one taking a JSValue and one taking a
 * plain Object; alignment and style both pass through private string switches, where unknown
 * values fall back to centered text or the default green-free "gen_ok" look. Font sizes are scaled
 * by 0.7 before use, and every layout pass re-applies gravity. The styles that use color state
 * lists read resources through NavigationActivity.shareActivity, so that activity must already be
 * set.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;

import com.dratalin.framework2.R;
import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.json.JSONObject;

/**
 * Click button UI element.
 */

public class Button extends android.widget.Button implements ViewManager.FlexWidget{
    public static final String widgetName = "button";

    private JSONObject kJSONSource = null;
    private JSObject JSHandle;
    private FlexLayout.LayoutParams flexLayoutParams;

    public JSONObject getJSONSource() {
        return kJSONSource;
    }
    public void setJSONSource(JSONObject source) {
        kJSONSource = source;
    }

    public JSObject getJSHandle(){
        return JSHandle;
    }
    public void setJSHandle(JSObject JSHandle){
        this.JSHandle=JSHandle;
    }

    public String getNativeId(){
        // Prefers the "__native_id" property of the JS handle; without a handle it reads the same
        // key from the JSON source, and returns null only when neither has been set.
        return JSHandle!=null?JSHandle.property("__native_id").toString():kJSONSource!=null?kJSONSource.optString("__native_id"):null;
    }

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(FlexLayout.LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Button(Context context) {
        // The starting look matches the "gen_ok" style, which is also what _set_style falls back
        // to.
        super(context);
        setTextSize(16);
        setBackgroundResource(R.drawable.gen_btn_ok_bg_xml);
        setTextColor(new com.dratalin.utils.Color("white").colorValue());
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        // Setting a different gravity and then the saved one makes TextView see a change, so the
        // text is repositioned inside the new bounds while the final gravity stays as before.
        int gravity=getGravity();
        setGravity(Gravity.NO_GRAVITY);
        setGravity(gravity);
    }

    public void _set_title(JSValue title) {
        // Any non-string value, such as a number, clears the title.
        setText(title.isString() ? title.toString() : "");
    }
    public void _set_title(Object title) {
        setText(title.toString());
    }

    public void _set_fontsize(JSValue fontsize) {
        // The size is applied in sp after scaling, so a script value of 20 becomes 14.
        setTextSize(fontsize.toNumber().floatValue() * 0.7f);
    }
    public void _set_fontsize(Object fontsize) {
        // Used only when the value is neither a String nor a Number, giving 13 × 0.7 = 9.1; a
        // non-numeric string makes Float.valueOf throw NumberFormatException.
        float size = 13;
        if (String.class.isAssignableFrom(fontsize.getClass())) {
            size = Float.valueOf((String) fontsize);
        } else if (Number.class.isAssignableFrom(fontsize.getClass())) {
            size = ((Number) fontsize).floatValue();
        }
        setTextSize(size * 0.7f);
    }

    public void _set_enable(JSValue enable) {
        setEnabled(enable.toBoolean());
    }
    public void _set_enable(Object enable) {
        // Values of other types keep the button enabled; a string enables it only when it is
        // exactly "true", so "TRUE" disables it.
        boolean en = true;
        if (String.class.isAssignableFrom(enable.getClass())) {
            en = "true".equals(enable);
        } else if (Boolean.class.isAssignableFrom(enable.getClass())) {
            en = (Boolean) enable;
        }
        setEnabled(en);
    }


    private void _set_textalign(String align){
        // Left and right also center vertically; any other string, including "", centers on both
        // axes.
        switch (align) {
            case "left":
                setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
                break;
            case "center":
                setGravity(android.view.Gravity.CENTER);
                break;
            case "right":
                setGravity(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
                break;
            default:
                setGravity(android.view.Gravity.CENTER);
                break;
        }
    }
    public void _set_textalign(JSValue align){
        // Unlike the Object overload, this string is not lowercased, so "Left" falls through to
        // center.
        _set_textalign(align.isString() ? align.toString() : "");
    }
    public void _set_textalign(Object align){
        _set_textalign(align.toString().toLowerCase());
    }
    private void _set_style(String styleStr){
        // Labels are lowercase, so only the Object overload accepts mixed-case names.
        switch (styleStr) {
            case "gen_ok":
                setBackgroundResource(R.drawable.gen_btn_ok_bg_xml);
                setTextColor(new com.dratalin.utils.Color("white").colorValue());
                break;
            case "gen_cancel":
                setBackgroundResource(R.drawable.gen_btn_cancel_bg_xml);
                // A color state list lets the text color follow pressed and disabled states
                // defined by the drawable resource.
                setTextColor( NavigationActivity.shareActivity.getResources().getColorStateList(R.drawable.gen_btn_cancel_text_style));
                break;
            case "gen_login_little_btn":
                setBackgroundResource(R.drawable.gen_login_little_btn_xml);
                setTextColor(new com.dratalin.utils.Color("white").colorValue());
                break;
            case "circle_normal":
                setBackgroundResource(R.drawable.gen_circle_normal_btn_xml);
                setTextColor( NavigationActivity.shareActivity.getResources().getColorStateList(R.drawable.gen_circle_normal_text_style));
                break;
            case "circle_highlight":
                setBackgroundResource(R.drawable.gen_circle_highlight_btn_xml);
                setTextColor( NavigationActivity.shareActivity.getResources().getColorStateList(R.drawable.gen_circle_highlight_text_style));
                break;
            case "invisible":
                // Only hides the view; the background and text color keep their current values.
                setVisibility(INVISIBLE);
                break;
            case "border_normal_btn":
                setBackgroundResource(R.drawable.border_normal_btn);
                setTextColor(new com.dratalin.utils.Color("black").colorValue());
                break;
            case "no_cornerradius":
                setBackgroundResource(R.drawable.no_cornerradius_button);
                setTextColor(new com.dratalin.utils.Color("white").colorValue());
                break;
            case "blue_button":
                setBackgroundResource(R.drawable.blue_button);
                setTextColor(new com.dratalin.utils.Color("white").colorValue());
                break;
            default:
                setBackgroundResource(R.drawable.gen_btn_ok_bg_xml);
                setTextColor(new com.dratalin.utils.Color("white").colorValue());
                break;
        }

    }
    public void _set_style(JSValue style){
        // Non-string values become "", which selects the default style.
        _set_style(style.isString() ? style.toString() : "");
    }
    public void _set_style(Object style){
        _set_style(style.toString().toLowerCase());
    }
}
