/*
 * An Android ImageButton that acts as a flex widget with the same handle, JSON source, native-id
 * and layout-param storage as the frame widget. It adds two _set_enable overloads. They turn
 * either a JavaScript value or a plain Java object into a call to setEnabled.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.json.JSONObject;

public class ImageButton extends android.widget.ImageButton implements ViewManager.FlexWidget {
	public static final String widgetName = "imagebutton";
    private JSObject JSHandle;

    @Override
    public JSObject getJSHandle() {
        return this.JSHandle;
    }

    @Override
    public void setJSHandle(JSObject handle) {
        this.JSHandle = handle;
    }



    public ImageButton(Context context) {
		super(context);
	}

	private JSONObject kJSONSource = null;

	public JSONObject getJSONSource(){
		return kJSONSource;
	}
	public void setJSONSource(JSONObject jsonSource){
		kJSONSource = jsonSource;
	}

	public String getNativeId()
    {
        if( this.JSHandle != null ) {
            // The JS handle's __native_id is preferred; the JSON source is used only when no
            // handle is set, and null is returned when neither exists.
            return this.JSHandle.property("__native_id").toString();
        } else if( this.kJSONSource != null ) {
            return this.kJSONSource.optString("__native_id");
        }
        return null;
    }
    private FlexLayout.LayoutParams flexLayoutParams;
    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return this.flexLayoutParams;
    }
    public void setFlexLayoutParams( FlexLayout.LayoutParams param ) {
        this.flexLayoutParams = param;
    }

    /**
     * Truthiness is decided by the JSValue's own toBoolean conversion, not by the string rules of
     * the Object overload.
     */
    public void _set_enable( JSValue enable ) {
        this.setEnabled(enable.toBoolean());
    }

    // Accepts a Boolean or a String; any other type leaves the button enabled
    public void _set_enable( Object enable ) {
        // The argument must be non-null, because getClass() is called on it below.
        boolean en = true;
        if( Boolean.class.isAssignableFrom(enable.getClass() ) ) {
            en = ((Boolean) enable).booleanValue();
        } else if( String.class.isAssignableFrom(enable.getClass()) ) {
            // Only the exact lowercase "true" enables the button, so "TRUE", "1" or "yes" all
            // disable it.
            en = "true".equals(enable);
        }
        this.setEnabled(en);
    }


}
