/*
 * A TextView widget whose text, alignment, font size, color, line count, line spacing and two
 * preset background styles are set through _set_* overloads, one taking a script JSValue and one a
 * plain Object, often both reaching a shared string handler. It keeps the JSON source, JavaScript
 * handle and flex layout parameters like the other widgets, and re-applies its gravity after every
 * layout pass.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dratalin.framework2.R;
import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.json.JSONObject;

public class Label extends TextView implements ViewManager.FlexWidget{

    public static final String widgetName  = "label";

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

    public Label(Context context) {
        super(context);
        // Vertical centering is the default; _set_textalign later replaces the whole gravity
        // value.
        setGravity(Gravity.CENTER_VERTICAL);
    }

    private FlexLayout.LayoutParams flexLayoutParams;

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(FlexLayout.LayoutParams lp) {
        flexLayoutParams = lp;
    }

    public void _set_text(JSValue title) {
        // Non-string script values show as empty text rather than their string form.
        setText(title.isString() ? title.toString() : "");
    }
    public void _set_text(Object title) {
        setText(title.toString());
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);

        // TextView.setGravity does nothing when the value is unchanged, so clearing it first
        // forces the same gravity to be applied again against the new bounds.
        int gravity = getGravity();
        setGravity(Gravity.NO_GRAVITY);
        setGravity(gravity);
    }

    private void _set_textalign(String alignStr)
    {
        // Starts as CENTER, so an unknown or empty value, or a non-string script value, centers
        // the text; matching is case-sensitive, unlike the style setters below.
        int align = Gravity.CENTER;

        switch (alignStr) {
            case "left":
                align = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case "center":
                align = Gravity.CENTER;
                break;
            case "right":
                align = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
        }
        setGravity(align);
    }

    public void _set_textalign(JSValue align) {
        _set_textalign(align.isString() ? align.toString() : "");
    }

    public void _set_textalign(Object align) {
        _set_textalign(align.toString());
    }

    public void _set_fontsize(JSValue fontsize) {
        setTextSize(fontsize.toNumber().floatValue());
    }
    public void _set_fontsize(Object fontsize) {
        // 13 is used for values that are neither a String nor a Number; a String such as "16"
        // parses to 16f, and an unparsable one throws NumberFormatException.
        float v = 13;
        if (String.class.isAssignableFrom(fontsize.getClass())) {
            v = Float.valueOf((String) fontsize);
        }
        else if (Number.class.isAssignableFrom(fontsize.getClass())) {

            v = ((Number) fontsize).floatValue();
        }

        setTextSize(v);

    }

    public void _set_textcolor(JSValue color) {

        setTextColor(new Color(color.toString()).colorValue());
    }

    public void _set_textcolor(Object color) {

        setTextColor(new Color(color.toString()).colorValue());

    }

    public void _set_lines(JSValue lines) {
        // Fractions are truncated, so 2.9 shows two lines.
        setLines(lines.toNumber().intValue());
    }
    public void _set_lines(Object lines) {
        // Defaults to one line for other types; setLines fixes the height at exactly that many
        // lines.
        int v = 1;
        if (String.class.isAssignableFrom(lines.getClass())) {
            v = Integer.valueOf((String) lines);
        }
        else if (Number.class.isAssignableFrom(lines.getClass())) {
            v = ((Number) lines).intValue();
        }

        setLines(v);
    }

    public void _set_linespace(JSValue linespace) {
        // The value is extra spacing in pixels added to each line, whose height is also multiplied
        // by 1.2; for 4 each line is 1.2 times its normal height plus 4 pixels.
        setLineSpacing(linespace.toNumber().intValue(),1.2f);
    }
    public void _set_linespace(Object linespace) {

        // The default of 2 applies to values that are neither String nor Number.
        int v = 2;
        if (String.class.isAssignableFrom(linespace.getClass())) {
            v = Integer.valueOf((String) linespace);
        }
        else if (Number.class.isAssignableFrom(linespace.getClass())) {
            v = ((Number) linespace).intValue();
        }
        setLineSpacing(v,1.2f);
    }

    private void _set_badgestyle(String styleStr) {
        // "badge" styles the label as a white, size-12 badge and shows it; "nobadge" hides it but
        // keeps its layout space; other values change nothing.
        switch (styleStr) {
            case "badge":
                setTextColor(new Color("white").colorValue());
                setTextSize(12);
                setBackgroundResource(R.drawable.badge);
                setVisibility(View.VISIBLE);
                break;
            case "nobadge":
                setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void _set_badgestyle(JSValue style) {
        String styleStr = style.isString() ? style.toString() : "";
        _set_badgestyle(styleStr.toLowerCase());
    }

    public void _set_badgestyle(Object style) {
        _set_badgestyle(style.toString().toLowerCase());
    }


    /**
     * Called directly, this overload matches case-sensitively, while the two below lower-case
     * first; unmatched values keep the current background.
     */
    public void _set_labelborderstyle(String labelborderstyleStr) {
        switch (labelborderstyleStr) {
            case "labelwithborder_normal":
                setBackgroundResource(R.drawable.label_border_normal);
                break;
            case "labelwithborder_press":
                setBackgroundResource(R.drawable.label_border_press);
                break;
        }
    }

    public void _set_labelborderstyle(JSValue labelwithborder) {
        String styleStr = labelwithborder.isString() ? labelwithborder.toString() : "";
        _set_labelborderstyle(styleStr.toLowerCase());
    }

    public void _set_labelborderstyle(Object labelwithborder) {
        _set_labelborderstyle(labelwithborder.toString().toLowerCase());
    }

}
