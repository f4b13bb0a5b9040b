/*
 * A ListView widget whose rows come from a JavaScript array: _set_datalist stores the array,
 * refreshes the adapter and mirrors it into the handle's children property, and the adapter turns
 * each element into JSON that the view manager renders as a row. reloadChildren reads that
 * property back to rebuild the list, and scrollToCell moves to a row on the UI thread.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSArray;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListWidget extends ListView implements ViewManager.FlexWidget{

    public static final String widgetName  = "list";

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

    public ListWidget(Context context) {
        super(context);

        // A transparent, zero-height divider leaves rows touching; dataAdapter is already set here
        // because field initializers run before the rest of the constructor body.
        setDivider(new ColorDrawable(new Color("#00000000").colorValue()));
        setDividerHeight(0);
        setAdapter(dataAdapter);
    }

    private FlexLayout.LayoutParams flexLayoutParams;

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(FlexLayout.LayoutParams lp) { flexLayoutParams = lp; }
    public void clearLayoutParams(FlexLayout.LayoutParams layoutParams) {
        // Overwrites only the flex field of the passed params with 1; the other fields stay as
        // they are.
        layoutParams.flex = 1;
    }
    private JSArray dataList = null;
    private JSONArray jsonArray = null;

    public void _set_datalist(JSValue data) {
        try {
            // If wrapping fails with JSException, the old list and the children property stay
            // unchanged.
            JSArray newDataList = new JSArray(data.valueRef(), data.getContext());
            dataList = newDataList;
            // dataList is replaced before notifying so the adapter reads the new length.
            dataAdapter.notifyDataSetChanged();

            // Stored so reloadChildren can fetch the same array later.
            JSHandle.property("children",data);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }


    public void reloadChildren(){
        // Writes the same value back and re-renders the visible rows.
        JSValue data = JSHandle.property("children");
        _set_datalist(data);
    }

    private BaseAdapter dataAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            try {
                // No list, or a length read that throws, counts as zero rows.
                return dataList != null ? dataList.length() : 0;
            } catch (JSException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // No views are recycled: each row is rendered again from its JSON. A row that parses
            // or renders to no view shows as an empty view.
            View childView = null;
            if(dataList != null) {
                JSValue data = dataList.get(position);
                JSONObject jsonObject = null;
                try {
                    // Elements are round-tripped through their string form; one that is not a JSON
                    // object string fails here and the row stays empty.
                    jsonObject = new JSONObject(data.toString());
                    childView = ViewManager.renderElement(parent.getContext(), jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return childView != null ? childView : new View(parent.getContext());
        }
    };

    public JSValue scrollToCell(JSValue  options) {
        // The index is truncated to an int, so 2.5 scrolls to row 2; it is final so the Runnable
        // can capture it.
        final int index = options.toObject().property("index").toNumber().intValue();

        ((Activity)(getContext())).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                smoothScrollToPosition(index);
            }
        });

        return null;
    }
}
