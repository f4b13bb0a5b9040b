/*
 * A FrameLayout that serves as a flex widget. It holds an optional JavaScript handle and an
 * optional JSON source, and derives its native id from whichever of the two is set. It stores flex
 * layout params for a flex parent to read. After each of its own layout passes, it flags any
 * FlexLayout children.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;

import org.json.JSONObject;

public class Frame extends FrameLayout implements ViewManager.FlexWidget {
	public static final String widgetName = "frame";
    /**
     * Set by the view manager through setJSHandle; stays null until then.
     */
    private JSObject JSHandle;

    @Override
    public JSObject getJSHandle() {
        return this.JSHandle;
    }

    @Override
    public void setJSHandle(JSObject handle) {
        this.JSHandle = handle;
    }



    public Frame(Context context) {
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
        // The JS handle wins over the JSON source when both are set; with neither, the id is null.
        if( this.JSHandle != null ) {
            return this.JSHandle.property("__native_id").toString();
        } else if( this.kJSONSource != null ) {
            // The org.json optString method yields an empty string rather than null when the key
            // is absent.
            return this.kJSONSource.optString("__native_id");
        }
        return null;
    }

    /**
     * This class only stores the value; it does not use it in its own measuring or layout.
     */
    private FlexLayout.LayoutParams flexLayoutParams;

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return this.flexLayoutParams;
    }
    public void setFlexLayoutParams( FlexLayout.LayoutParams param ) {
        this.flexLayoutParams = param;
    }

	// Child flex layouts are forced to re-measure whenever the frame lays out
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			// isAssignableFrom also matches subclasses of FlexLayout; other child views are left
			// alone.
			if (FlexLayout.class.isAssignableFrom(view.getClass())) {
				FlexLayout fl = (FlexLayout) view;
				// This runs after super.onLayout has already placed the children, so the flag
				// takes effect on the next layout pass.
				fl.forceLayout();
			}
		}
	}

}
