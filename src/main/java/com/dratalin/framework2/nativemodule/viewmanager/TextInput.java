/*
 * Wraps an EditText as the "textinput" widget, whose _set_* methods take JS values or plain
 * objects, convert them, and apply them to the view. Each text change is sent back through
 * Fragment.EmitUserInterAction with this view's context and native ids. Both ids are read from
 * JSHandle first and from the JSON source otherwise.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dratalin.framework2.R;
import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.nativemodule.controllermanager.Fragment;
import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.json.JSONObject;

public class TextInput extends EditText  implements ViewManager.FlexWidget {
    public final static String widgetName = "textinput";

    public TextInput(Context context) {
        super(context);
        setBackgroundResource(R.drawable.gen_textinput_bg_xml);
    }

    private com.dratalin.webkit.javascriptcore.JSObject JSHandle;

    public JSObject getJSHandle() {
        return JSHandle;
    }

    public void setJSHandle(JSObject jsObject) {
        this.JSHandle = jsObject;
    }

    private JSONObject kJSONSource = null;

    public JSONObject getJSONSource() {
        return kJSONSource;
    }

    public void setJSONSource(JSONObject jsonObject) {
        this.kJSONSource = jsonObject;
    }

    public String getNativeId() {
        if (JSHandle != null) {
            return JSHandle.property("__native_id").toString();
        }
        if (kJSONSource != null) {
            return kJSONSource.optString("__native_id");
        }
        return null;
    }

    /**
     * Same lookup order as getNativeId: JSHandle first, then the JSON source, then null.
     */
    public String getContextId() {
        if (JSHandle != null) {
            return JSHandle.property("__context_id").toString();
        }
        if (kJSONSource != null) {
            return kJSONSource.optString("__context_id");
        }
        return null;
    }

    /**
     * Stored for the flex layout and only handed back through the getter; nothing here applies it
     * to the view.
     */
    private FlexLayout.LayoutParams flexLayoutParams;

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }

    public void setFlexLayoutParams(FlexLayout.LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Fires for any change, including text set through _set_text. Failures are swallowed so
        // that a missing id or a JS error cannot interrupt typing.
        try {
            Fragment.EmitUserInterAction(getContextId(), getNativeId(), "ontextchanged", text.toString());
        } catch (Throwable e) {

        }
    }

    public void _set_placeholder(JSValue title) {
        // A JSValue that is not a string clears the hint; the Object overload uses toString
        // directly.
        setHint(title.isString() ? title.toString() : "");
    }
    public void _set_placeholder(Object title) {
        setHint(title.toString());
    }

    public void _set_text(JSValue title) {
        setText(title.isString() ? title.toString() : "");
    }
    public void _set_text(Object title) {
        setText(title.toString());
    }

    /**
     * Unrecognised values keep LEFT, so "justify" becomes LEFT.
     */
    public void _set_textalign(String align) {
        int alignInt = Gravity.LEFT;
        switch (align) {
            case "left":
                alignInt = Gravity.LEFT;
                break;
            case "center":
                alignInt = Gravity.CENTER;
                break;
            case "right":
                alignInt = Gravity.RIGHT;
                break;
        }
        setGravity(alignInt);
    }

    public void _set_textalign(JSValue align) {
        _set_textalign(align.isString() ? align.toString() : "");
    }

    public void _set_textalign(Object align) {
        _set_textalign(align.toString());
    }

    public void _set_fontsize(JSValue fontsize) {
        try {
            float f = fontsize.toNumber().floatValue();
            // Sizes are scaled by 0.70 in setTextSize's default unit, so 20 becomes 14.
            setTextSize(0.70f*f);
        } catch (com.dratalin.webkit.javascriptcore.JSException e) {
            e.printStackTrace();
        }
    }
    public void _set_fontsize(Object fontsize) {
        // Types other than Number or String keep the default of 13, which becomes 9.1. A String
        // must parse as an integer, so "18" gives 12.6.
        int size = 13;
        if (Number.class.isAssignableFrom(fontsize.getClass())) {
            size = ((Number) fontsize).intValue();
        } else if (String.class.isAssignableFrom(fontsize.getClass())) {
            size = Integer.valueOf((String) fontsize);
        }
        setTextSize(0.70f*size);
    }


    public void _set_textcolor(JSValue color) {
        setTextColor(new com.dratalin.utils.Color(color.toString()).colorValue());
    }
    public void _set_textcolor(Object color) {
        setTextColor(new com.dratalin.utils.Color(color.toString()).colorValue());
    }

    public void _set_enable(JSValue enable) {
        setEnabled(enable.toBoolean());
    }
    public void _set_enable(Object enable) {
        // For a String, only "true" enables the view; types other than String or Boolean leave it
        // enabled.
        boolean en=true;
        if(String.class.isAssignableFrom(enable.getClass())){
            en = "true".equals(enable);
        }else if(Boolean.class.isAssignableFrom(enable.getClass())) {
            en = (Boolean) enable;
        }
        setEnabled(en);
    }

    /**
     * Only "number" changes the input type; any other value leaves it unchanged. The Object
     * overload lowercases first, so "Number" matches there but not through the JSValue overload.
     */
    private void _set_inputtype(String inputtypeStr) {
        switch (inputtypeStr) {
            case "number":
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    public void _set_inputtype(JSValue inputtype) {
        _set_inputtype(inputtype.isString() ? inputtype.toString() : "");
    }
    public void _set_inputtype(Object inputtype) {
        _set_inputtype(inputtype.toString().toLowerCase());
    }



    /**
     * False only turns off focusability. The soft keyboard is shown, not forced open, and only
     * when focusing.
     */
    public void _set_focus(boolean isFocused) {
        setFocusable(isFocused);
        if (isFocused) {
            setFocusableInTouchMode(isFocused);
            requestFocus();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, 0);
        }
    }

    public void _set_focus(JSValue focus) {
        // A non-boolean JSValue counts as false and turns focusability off, whereas the Object
        // overload defaults to true for unrecognised types.
        Boolean isFocused = false;
        if (focus.isBoolean()) {
            isFocused = focus.toBoolean();
        }
        _set_focus(isFocused);
    }

    public void _set_focus(Object focus) {
        boolean isFocused=true;
        if(String.class.isAssignableFrom(focus.getClass())){
            isFocused = "true".equals(focus);
        }else if(Boolean.class.isAssignableFrom(focus.getClass())) {
            isFocused = (Boolean) focus;
        }
        _set_focus(isFocused);
    }



}
