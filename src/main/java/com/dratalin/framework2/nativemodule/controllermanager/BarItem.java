/*
 * Holds the state of one tab or navigation bar button: title, title colours, normal and selected
 * image names, badge text and click handler. These are set from JavaScript values and copied onto
 * a BarItemView whenever one is attached. The _set_ methods are found by name through reflection
 * in refreshJSHandle and in Fragment.generateBarItem. Each setter stores its value first and
 * touches the view only when one is attached, so values set before setView are applied once the
 * view arrives.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.nativemodule.viewmanager.FlexLayout;
import com.dratalin.utils.Color;
import com.dratalin.utils.ImageUtil;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class BarItem implements ViewManager.FlexWidget {
    public String image;
    public String selected_image;
    public Drawable _drawable;
    public Drawable _selected_drawalbe;
    /**
     * Starts as an empty string rather than null, so setView always writes a title onto a newly
     * attached view.
     */
    private String title = "";
    private String badgeString;
    /**
     * Begins as one grey colour for every state; each title colour setter keeps the other state's
     * colour from the current list.
     */
    private ColorStateList titleColor;
    private BarItemView view;
    private Fragment fragment;

    public String getBadgeString() {
        return badgeString;
    }

    public interface OnPropertyChanged {
        void onPropertyChanged(String name, JSValue value);
    }

    private OnPropertyChanged onPropertyChanged = null;

    public interface OnNavigationBadgeChanged {
        void onNavigationBadgeChanged(String nid, JSValue badgeValue);
    }

    public void setOnNavigationBadgeChanged(OnNavigationBadgeChanged onNavigationBadgeChanged) {
        this.onNavigationBadgeChanged = onNavigationBadgeChanged;
    }

    private OnNavigationBadgeChanged onNavigationBadgeChanged = null;

    public BarItem(Fragment fragment) {
        this.fragment = fragment;
        titleColor = ColorStateList.valueOf(new Color("#CCCCCC").colorValue());
    }

    private View.OnClickListener onClickListener;

    private JSObject JSHandle = null;
    @Override
    public JSObject getJSHandle() {
        return JSHandle;
    }

    private JSONObject kJSONSource = null;

    @Override
    public JSONObject getJSONSource() {
        return kJSONSource;
    }

    @Override
    public FlexLayout.LayoutParams getFlexLayoutParams() {
        // No flex params are kept for a bar item: this always returns null, and
        // setFlexLayoutParams discards its argument.
        return null;
    }

    @Override
    public void setJSONSource(JSONObject source) {
        kJSONSource = source;
    }

    @Override
    public String getNativeId() {
        // Prefers the id on the JS handle; the JSON source is used only when no handle is set, and
        // optString yields an empty string if it lacks the key.
        if (JSHandle != null) {
            return JSHandle.property("__native_id").toString();
        } else if (kJSONSource != null) {
            return kJSONSource.optString("__native_id");
        }
        return null;

    }

    @Override
    public void setFlexLayoutParams(FlexLayout.LayoutParams flexLayoutParams) {

    }

    @Override
    public void setJSHandle(JSObject JSHandle) {
        this.JSHandle = JSHandle;
    }

    public void setView(BarItemView view) {
        // Passing null detaches, and passing the already attached view changes nothing, so stored
        // values are pushed only onto a newly attached view.
        if (view == null || view == this.view) {
            this.view = view;
            return;
        }
        this.view = view;
        if (title != null) {
            this.view.getTitleView().setText(title);
        }
        if (titleColor != null) {
            this.view.getTitleView().setTextColor(titleColor);
        }
        // The selected image is applied only when a normal image is set, and setImage runs before
        // the pressed-state image.
        if (image != null) {
            setImage(image);
            setSelected_image(selected_image);
        }
        // The badge is pushed even when null, because BarItemView.setBadge hides it for null,
        // empty or "0".
        view.setBadge(badgeString);

        // Reattaches the stored listener, which is still null if onclick was never set.
        this.view.setOnClickListener(onClickListener);
    }


    public BarItemView getView() {
        return view;
    }

    public void _set_title(JSValue title) {
        // Non-string values reset the title to empty instead of being converted.
        this.title = title.isString() ? title.toString() : "";
        if (null != view) {
            view.getTitleView().setText(this.title);
        }
    }

    public void _set_badge(JSValue badge) {
        // Strings are kept as given, and numbers are truncated to int: 3.7 gives "3" and zero
        // gives an empty badge. Any other type leaves the previous badge unchanged, yet the view
        // is still refreshed and the listener still fires with the raw value.
        if (badge.isString()) {
            badgeString = badge.toString();
        } else if (badge.isNumber()) {
            int num = badge.toNumber().intValue();
            badgeString = num == 0 ? "" : num + "";
        }

        if (null != view) {
            view.setBadge(badgeString);
        }

        if (null != onPropertyChanged) {
            onPropertyChanged.onPropertyChanged("badge", badge);
        }
    }

    public String getTitle() {
        return title;
    }

    public void _set_titlecolor(JSValue value) {
        Color color = new Color(value.toString());

        // Reads the current pressed colour. While titleColor is still the initial single-colour
        // list this is #CCCCCC, because that list matches every state, so setting red gives
        // pressed #CCCCCC and default red.
        int scolor = titleColor.getColorForState(new int[]{android.R.attr.state_pressed}, color.colorValue());
        // The pressed set comes first: ColorStateList picks the first matching set and an empty
        // set matches every state.
        titleColor = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, new int[0]}, new int[]{scolor, color.colorValue()});

        if (null != view) {
            view.getTitleView().setTextColor(titleColor);
        }

    }


    public void _set_selectedtitlecolor(JSValue value) {
        Color color = new Color(value.toString());

        // An empty state array matches only the empty set, so this reads the current default
        // colour. Continuing the example, setting blue after red gives pressed blue and default
        // red.
        int ncolor = titleColor.getColorForState(new int[]{}, color.colorValue());
        titleColor = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, new int[0]}, new int[]{color.colorValue(), ncolor});

        if (null != view) {
            view.getTitleView().setTextColor(titleColor);
        }
    }

    public void _set_onclick(final JSValue value) {
        onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calls the JS function with a null this and no arguments on every click.
                value.toObject().callAsFunction(null, new JSValue[]{});
            }
        };

        if (null != view) {
            view.setOnClickListener(onClickListener);
        }
    }

    public void setImage(String image) {
        this.image = image;
        if (view != null) {
            // Hands ImageUtil the image name, the image view and an empty state set;
            // setSelected_image passes the pressed state set instead.
            new ImageUtil(image, view.getImageView(), new int[0]);
        }
    }

    public void setSelected_image(String selected_image) {
        this.selected_image = selected_image;
        if (null != view) {
            new ImageUtil(selected_image, view.getImageView(), new int[]{android.R.attr.state_pressed});
        }
    }

    public void _set_image(JSValue value) {
        String image = value.toString();
        // the selected image name is the image name with "_selected" inserted before its 4-character extension
        String selected_image = image.substring(0, image.length() - 4) + "_selected" + image.substring(image.length() - 4, image.length());
        // For example "tab.png" gives "tab_selected.png"; the derived selected image is set before
        // the normal one.
        setSelected_image(selected_image);
        setImage(value.toString());
    }

    public void _set_selectedimage(JSValue value) {
        setSelected_image(value.toString());
    }

    public void refreshJSHandle() {
        // image comes before selectedimage, so an explicit selected image replaces the one
        // _set_image derives.
        String[] itemAttrNames = {
                "image", "title", "selectedimage", "titlecolor", "selectedtitlecolor", "onclick", "badge"
        };
        for (String attrName : itemAttrNames) {
            try {
                // Each attribute is read from the "attribute" object first and then from
                // "touchHandle"; a failure on one attribute is swallowed so the rest are still
                // applied.
                JSValue attr = JSHandle.property("attribute").toObject().property(attrName);
                if (attr.isUndefined()) {
                    attr = JSHandle.property("touchHandle").toObject().property(attrName);
                }
                if (!attr.isUndefined()) {
                    // dispatch to the matching _set_<attrName> setter
                    Method m = BarItem.class.getDeclaredMethod("_set_" + attrName, JSValue.class);
                    m.invoke(this, attr);
                }

            } catch (JSException e) {
            } catch (InvocationTargetException e) {

            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    /**
     * Only _set_badge reports through this listener, passing "badge" and the raw JS value.
     */
    public void setOnPropertyChanged(OnPropertyChanged onPropertyChanged) {
        this.onPropertyChanged = onPropertyChanged;
    }
}
