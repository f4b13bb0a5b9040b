/*
 * Turns element descriptions from the script side, either as live JSObject values or as JSONObject
 * snapshots, into Android views and keeps those views in step with later changes. renderElement
 * builds a widget from the class named by __class__ and registers it in ObjcCache under
 * __native_id. It then applies attributes, touch handlers and layout through refreshViewElement,
 * and recurses into children for container widgets. refresh, popup and reloadChildren move onto
 * the UI thread and find views already rendered by id in the same cache. The static maps turn
 * CSS-like flexbox keywords into csslayout enums, and FlexWidget is the contract a rendered widget
 * must meet to be laid out and added to a parent.
 */
package com.dratalin.framework2.nativemodule;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.tornenix.smartpopup.Popover;

import com.dratalin.framework2.JSLooper;
import com.dratalin.framework2.nativemodule.controllermanager.Fragment;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.framework2.nativemodule.viewmanager.Button;
import com.dratalin.framework2.nativemodule.viewmanager.FlexLayout;
import com.dratalin.framework2.nativemodule.viewmanager.Frame;
import com.dratalin.framework2.nativemodule.viewmanager.PagerWidget;
import com.dratalin.framework2.nativemodule.viewmanager.TextInput;
import com.dratalin.framework2.nativemodule.viewmanager.WidgetsLoader;
import com.dratalin.framework2.utils.InstanceNotFoundException;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.utils.Color;
import com.dratalin.utils.DensityUtil;
import com.dratalin.utils.ImageUtil;
import com.dratalin.utils.ViewUtils;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSString;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.facebook.csslayout.CSSAlign;
import com.facebook.csslayout.CSSFlexDirection;
import com.facebook.csslayout.CSSJustify;
import com.facebook.csslayout.CSSPositionType;
import com.facebook.csslayout.CSSWrap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructed with a JSContext. The ViewManagerInterface methods are the instance entry points,
 * while the static render and analyse helpers carry the real work and are shared with native
 * callers that render elements directly.
 */
public class ViewManager extends JSObject implements ViewManagerInterface {


    public static final String moduleName = "ViewManager";


    /**
     * Maps each accepted spelling of an alignment keyword to its CSSAlign value, for both
     * alignself and alignitems; e.g. "flex-start", "flexstart" and "start" all give FLEX_START. A
     * keyword not in the map yields null from get, and that null is what the setter receives.
     */
    static Map<String, CSSAlign> FlexAlignConstantMap = new HashMap<String, CSSAlign>();

    /**
     * Same scheme for justifycontent: three spellings for each value except center, which has one.
     */
    static Map<String, CSSJustify> FlexJustifyMap;

    /**
     * Direction keywords: row and column, plus two spellings each for the reverse forms.
     */
    static Map<String, CSSFlexDirection> FlexDirectionMap;

    /**
     * Only "absolute" and "relative" are known; any other position string yields null.
     */
    static Map<String, CSSPositionType> FlexPositionMap;

    /**
     * Fills the keyword tables once, when the class loads; after this block they are only read.
     */
    static
    {
        FlexAlignConstantMap.put("flex-start", CSSAlign.FLEX_START);
        FlexAlignConstantMap.put("flexstart", CSSAlign.FLEX_START);
        FlexAlignConstantMap.put("start", CSSAlign.FLEX_START);
        FlexAlignConstantMap.put("flex-end", CSSAlign.FLEX_END);
        FlexAlignConstantMap.put("flexend", CSSAlign.FLEX_END);
        FlexAlignConstantMap.put("end", CSSAlign.FLEX_END);
        FlexAlignConstantMap.put("center", CSSAlign.CENTER);
        FlexAlignConstantMap.put("stretch", CSSAlign.STRETCH);

        FlexJustifyMap = new HashMap<String, CSSJustify>(12);

        FlexJustifyMap.put("flex-start", CSSJustify.FLEX_START);
        FlexJustifyMap.put("flexstart", CSSJustify.FLEX_START);
        FlexJustifyMap.put("start", CSSJustify.FLEX_START);
        FlexJustifyMap.put("flex-end", CSSJustify.FLEX_END);
        FlexJustifyMap.put("flexend", CSSJustify.FLEX_END);
        FlexJustifyMap.put("end", CSSJustify.FLEX_END);
        FlexJustifyMap.put("space-between", CSSJustify.SPACE_BETWEEN);
        FlexJustifyMap.put("spacebetween", CSSJustify.SPACE_BETWEEN);
        FlexJustifyMap.put("between", CSSJustify.SPACE_BETWEEN);
        FlexJustifyMap.put("space-around", CSSJustify.SPACE_AROUND);
        FlexJustifyMap.put("spacearound", CSSJustify.SPACE_AROUND);
        FlexJustifyMap.put("around", CSSJustify.SPACE_AROUND);
        FlexJustifyMap.put("center", CSSJustify.CENTER);

        FlexDirectionMap = new HashMap<String, CSSFlexDirection>();

        FlexDirectionMap.put("row", CSSFlexDirection.ROW);
        FlexDirectionMap.put("row-reverse", CSSFlexDirection.ROW_REVERSE);
        FlexDirectionMap.put("rowreverse", CSSFlexDirection.ROW_REVERSE);
        FlexDirectionMap.put("column", CSSFlexDirection.COLUMN);
        FlexDirectionMap.put("column-reverse", CSSFlexDirection.COLUMN_REVERSE);
        FlexDirectionMap.put("columnreverse", CSSFlexDirection.COLUMN_REVERSE);


        FlexPositionMap = new HashMap<String, CSSPositionType>();
        FlexPositionMap.put("absolute", CSSPositionType.ABSOLUTE);
        FlexPositionMap.put("relative", CSSPositionType.RELATIVE);
    }



    /**
     * Hands the context, the interface type and this class to the JSObject base constructor.
     * Nothing else is set up here, because every other member of this class is static.
     */
    public ViewManager(JSContext context) {
        super(context, ViewManagerInterface.class, ViewManager.class);
    }

    /**
     * Returns the keys of the registered widget map as a script array. The array is built as JSON
     * text by hand, parsed inside the current context, and the resulting value is converted to an
     * object. Its order follows the key set's iteration order.
     */
    @Override
    public JSObject widgets()
    {
        String widgetsString = "[";
        Set<String> widgetNames = WidgetsLoader.getFlexWidgetMap().keySet();
        for (String widgetName:widgetNames)
        {
            widgetsString = widgetsString + "\"" + widgetName + "\",";
        }
        // Each name was appended with a trailing comma, so the last character is cut before the
        // bracket closes; e.g. names Button and Frame give ["Button","Frame", which becomes
        // ["Button","Frame"].
        widgetsString = widgetsString.substring(0, widgetsString.length()-1) + "]";
        JSString widgetsStr = new JSString(widgetsString);
        // Parsing uses this object's context reference and the JSString's native reference, so the
        // returned ref is wrapped in a JSValue bound to that same context.
        long widgetsArrayRef = makeFromJSONString(getContext().ctxRef(), widgetsStr.stringRef());
        JSValue widgetArrayValue = new JSValue(widgetsArrayRef, this.getContext());

        return widgetArrayValue.toObject();
    }


    @Override
    public void refresh(final JSObject element) {
        // Posted to the activity's UI thread because it touches views, so the caller returns at
        // once and the update happens later. The element's __native_id must match the id the view
        // was cached under in renderElement; otherwise InstanceNotFoundException is caught and
        // only logged.
        NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View v = ObjcCache.findObj(element.property("__native_id").toString());
                    refreshViewElement(v, element);
                    // Requested after the refresh so that the new layout params and padding are
                    // used on the next layout pass.
                    v.requestLayout();
                } catch (JSException e) {
                    e.printStackTrace();
                } catch (InstanceNotFoundException e) {
                    Log.d("ViewManage", "未找到的情况: 1没生成原生对象(正常) 2对象已经被提前释放(可能不正常) \n" + e.toString());
                }
            }
        });
    }

    /**
     * 刷新一个已经渲染的元素
     * @param view
     * @param element
     */
    static void refreshViewElement(View view, JSObject element)
    {
        //反向属性解析
        try {
            // Attributes go first so that an "enable": false is already set when
            // analyseTouchHandle checks view.isEnabled() and skips the click listener; layout
            // comes last. A JSException while fetching any of the three sections ends the refresh
            // at that point, and the sections after it are left as they were.
            analyseAttribute(view, element.property("attribute").toObject());
            analyseTouchHandle(view, element.property("touchHandle").toObject());
            analyseLayout(view, element.property("layout").toObject());
        } catch (JSException e) {
            e.printStackTrace();
        }
    }
    /**
     * JSON counterpart used by the JSONObject renderElement. optJSONObject returns null for a
     * missing or non-object section. The analyse call then throws, the Throwable catch prints it,
     * and the sections after it are not applied.
     */
    static void refreshViewElement(View view, JSONObject element)
    {
        //反向属性解析
        try {
            analyseAttribute(view, element.optJSONObject("attribute"));
            analyseTouchHandle(view, element.optJSONObject("touchHandle"));
            analyseLayout(view, element.optJSONObject("layout"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * 解析 && 设置 视图的布局
     * @param view
     * @param layout
     */
    static void analyseLayout(View view, JSObject layout)
    {
        try {
            // checkFlexWidget throws a RuntimeException for a view that is not a FlexWidget. lp is
            // the widget's own params object and is changed in place; renderElement makes sure it
            // exists before calling here.
            FlexLayout.LayoutParams lp = checkFlexWidget(view).getFlexLayoutParams();
            // Reset first, and every property below writes onto that reset object, so layout keys
            // dropped from the element are not reapplied by this pass.
            lp.clear();
            // getDeclaredMethod only sees methods declared on the view's exact class, not
            // inherited ones, so a subclass of a widget with this hook must declare its own. A
            // missing hook or an exception thrown inside it is swallowed, and the layout pass goes
            // on.
            try
            {
                //某些特定的视图可以提供 clearLayoutParams，对一些特定的属性进行制定化的设置或清除
                Method method = view.getClass().getDeclaredMethod("clearLayoutParams", FlexLayout.LayoutParams.class);
                method.invoke(view, lp);
            }catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
            {}

            // Every property name of the layout object is visited, and names not matched below are
            // ignored. Keys are compared exactly, so they must arrive lower-case, e.g. "alignself"
            // and not "alignSelf".
            String[] properties = layout.propertyNames();
            // One DensityUtil per pass, built from the view's own context, converts the dip-valued
            // properties to pixels.
            DensityUtil dUtil = new DensityUtil(view.getContext());
            for ( String name:properties) {
                try {
                    JSValue propValue = layout.property(name);
                    if (name.equals("alignself")) {
                        lp.alignSelf = FlexAlignConstantMap.get(propValue.toString());
                    } else if (name.equals("width")) {
                        /**
                         * 此处对于宽度的设置方式比较特殊
                         *  1.如果 该属性 为 px 结尾，那么直接设置为 px 的值，不会进行 屏幕适配
                         *  2.如果 该属性 不以 px 结尾，那么对其数值进行屏幕适配
                         */
                        if (propValue.toString().endsWith("px"))
                        {
                            // A "px" suffix sets the width in raw pixels with no density scaling,
                            // e.g. "120px" gives 120.0f and "12.5px" 12.5f on every screen.
                            float originPxs = Float.parseFloat(propValue.toString().substring(0, (propValue.toString().length() - 2)));
                            lp.setWidth(originPxs);
                        }
                        else
                        {
                            // Without the px suffix the value is read as a number and taken as
                            // dip, so it is scaled through dipTopx before being set.
                            float width = dUtil.dipTopx(propValue.toNumber().floatValue());
                            lp.setWidth(width);
                        }
                    } else if (name.equals("minwidth")) {
                        lp.minWidth = dUtil.dipTopx(propValue.toNumber().floatValue());
                    } else if (name.equals("maxwidth")) {
                        lp.maxWidth = dUtil.dipTopx(propValue.toNumber().floatValue());
                    } else if (name.equals("height")) {

                        // The test subtracts 1 and compares the result with 0.00001, so on a
                        // FlexLayout any height up to about 1, including 0 or a negative value, is
                        // set as the raw 1.0f without scaling; e.g. 0.5 gives 1.0f while 2 gives
                        // dipTopx(2). Other views always take the scaled branch.
                        if (propValue.toNumber().floatValue() - 1.0 < 0.00001 && view instanceof FlexLayout )
                        {
                            lp.setHeight(1.0f);
                        }
                        else
                        {
                            lp.setHeight(dUtil.dipTopx(propValue.toNumber().floatValue()));
                        }
                    } else if (name.equals("minheight")) {
                        lp.minHeight = dUtil.dipTopx(propValue.toNumber().floatValue());
                    } else if (name.equals("maxheight")) {
                        lp.maxHeight = dUtil.dipTopx(propValue.toNumber().floatValue());
                    } else if (name.equals("margin")) {
                        // Each side is read from the nested margin object and converted from dip
                        // on its own.
                        JSObject margin = propValue.toObject();
                        lp.marginLeft = dUtil.dipTopx(margin.property("left").toNumber().floatValue());
                        lp.marginRight = dUtil.dipTopx(margin.property("right").toNumber().floatValue());
                        lp.marginTop = dUtil.dipTopx(margin.property("top").toNumber().floatValue());
                        lp.marginBottom = dUtil.dipTopx(margin.property("bottom").toNumber().floatValue());
                    } else if (name.equals("padding")) {
                        //此项特殊处理
                    } else if (name.equals("flex")) {
                        // flex is a unitless weight, so it is stored without density conversion.
                        lp.flex = propValue.toNumber().floatValue();
                    } else if (name.equals("position")) {
                        lp.position = FlexPositionMap.get(propValue.toString());
                    }

                    // These keys act on the FlexLayout itself rather than on lp, and for any other
                    // view type they are dropped. padding is only handled here, which is why the
                    // branch above leaves it empty.
                    if (view instanceof FlexLayout)
                    {
                        FlexLayout layOutView = (FlexLayout) view;
                        if (name.equals("flexdirection")) {
                            layOutView.setFlexDirection(FlexDirectionMap.get(propValue.toString()));
                        } else if (name.equals("justifycontent")) {
                            layOutView.setJustifyContent(FlexJustifyMap.get(propValue.toString()));
                        } else if (name.equals("alignitems")) {
                            layOutView.setAlignItems(FlexAlignConstantMap.get(propValue.toString()));
                        } else if (name.equals("flexwrap")) {
                            // A true value selects WRAP; anything else gives NOWRAP.
                            layOutView.setFlexWrap(propValue.toBoolean() ? CSSWrap.WRAP : CSSWrap.NOWRAP);
                        } else if (name.equals("padding")) {
                            // Each padding side is converted from dip and set on the container
                            // separately.
                            JSObject padding = propValue.toObject();
                            layOutView.setPaddingLeft(dUtil.dipTopx(padding.property("left").toNumber().floatValue()));
                            layOutView.setPaddingRight(dUtil.dipTopx(padding.property("right").toNumber().floatValue()));
                            layOutView.setPaddingTop(dUtil.dipTopx(padding.property("top").toNumber().floatValue()));
                            layOutView.setPaddingBottom(dUtil.dipTopx(padding.property("bottom").toNumber().floatValue()));
                        }
                    }
                }
                catch (JSException e)
                {
                    // A JSException on one property is logged with that property's name, and the
                    // loop moves on, so one bad value does not stop the others.
                    Log.d("System.err", "Analyse Layout error: " + name);
                }
            }
        }
        catch (ClassCastException c)
        {
            c.printStackTrace();
        }
    }

    /**
     * Same rules as the JSObject overload, reading from a JSONObject. Values are read with opt*
     * getters whose second argument is the fallback when a value is JSON null or cannot be read as
     * the wanted type. The fallbacks are NaN for sizes; 0 for margins, padding and flex; and
     * "stretch", "relative", "column" and "start" for keywords.
     */
    static void analyseLayout(View view, JSONObject layout)
    {
        try {
            FlexLayout.LayoutParams lp = checkFlexWidget(view).getFlexLayoutParams();
            lp.clear();
            try
            {
                //某些特定的视图可以提供 clearLayoutParams，对一些特定的属性进行制定化的设置或清除
                Method method = view.getClass().getDeclaredMethod("clearLayoutParams", FlexLayout.LayoutParams.class);
                method.invoke(view, lp);
            }catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
            {}

            JSONArray names = layout.names();
            // names() is null for an empty object, so an empty layout leaves lp as the reset and
            // the hook left it.
            if (names == null)
            {
                return;
            }
            DensityUtil dUtil = new DensityUtil(view.getContext());
            for (int i = 0, l = names.length(); i < l;i++) {
                String name = names.getString(i);
                try {
                    if (name.equals("alignself")) {
                        lp.alignSelf = FlexAlignConstantMap.get(layout.optString(name, "stretch"));
                    } else if (name.equals("width")) {
                        /**
                         * 此处对于宽度的设置方式比较特殊
                         *  1.如果 该属性 为 px 结尾，那么直接设置为 px 的值，不会进行 屏幕适配
                         *  2.如果 该属性 不以 px 结尾，那么对其数值进行屏幕适配
                         */
                        String width = layout.optString(name);
                        // optString turns a numeric width into text, e.g. 100 becomes "100", so
                        // both numbers and px strings reach this test.
                        if (width.endsWith("px"))
                        {
                            // "120px" is applied as 120 raw pixels, unscaled, and "1.5px" as 1.5.
                            float originPxs = Float.parseFloat(width.substring(0, (width.length() - 2)));
                            lp.setWidth(originPxs);
                        }
                        else
                        {
                            // new Float parses the text. A non-numeric width such as "auto" throws
                            // NumberFormatException, which the JSONException catches here do not
                            // handle, so it leaves this method and reaches the Throwable catch in
                            // refreshViewElement.
                            float width_f = dUtil.dipTopx(new Float(width));
                            lp.setWidth(width_f);
                        }
                    } else if (name.equals("minwidth")) {
                        // A value that is not numeric reaches dipTopx as NaN; the same holds for
                        // the other size keys below.
                        lp.minWidth = dUtil.dipTopx(layout.optDouble(name, Double.NaN));
                    } else if (name.equals("maxwidth")) {
                        lp.maxWidth = dUtil.dipTopx(layout.optDouble(name, Double.NaN));
                    } else if (name.equals("height")) {

                        // Same rule as the JSObject overload: on a FlexLayout a height up to about
                        // 1 becomes 1.0f. A non-numeric height reads as NaN, the comparison is
                        // then false, and the scaled branch runs with NaN.
                        if (layout.optDouble(name, Double.NaN) - 1.0 < 0.00001 && view instanceof FlexLayout )
                        {
                            lp.setHeight(1.0f);
                        }
                        else
                        {
                            lp.setHeight(dUtil.dipTopx(layout.optDouble(name, Double.NaN)));
                        }
                    } else if (name.equals("minheight")) {
                        lp.minHeight = dUtil.dipTopx(layout.optDouble(name, Double.NaN));
                    } else if (name.equals("maxheight")) {
                        lp.maxHeight = dUtil.dipTopx(layout.optDouble(name, Double.NaN));
                    } else if (name.equals("margin")) {
                        // Unlike the sizes, margin must be an object. Otherwise getJSONObject
                        // throws, and the catch for this property logs it. Sides that are missing
                        // default to 0.
                        JSONObject margin = layout.getJSONObject(name);
                        lp.marginLeft = dUtil.dipTopx(margin.optDouble("left", 0));
                        lp.marginRight = dUtil.dipTopx(margin.optDouble("right", 0));
                        lp.marginTop = dUtil.dipTopx(margin.optDouble("top", 0));
                        lp.marginBottom = dUtil.dipTopx(margin.optDouble("bottom", 0));
                    } else if (name.equals("padding")) {
                        //此项特殊处理

                    } else if (name.equals("flex")) {
                        lp.flex = (float) layout.optDouble(name, 0);
                    } else if (name.equals("position")) {
                        lp.position = FlexPositionMap.get(layout.optString(name, "relative"));
                    }

                    if (view instanceof FlexLayout)
                    {
                        FlexLayout layOutView = (FlexLayout) view;
                        if (name.equals("flexdirection")) {
                            // A JSON null direction falls back to "column"; an unknown string
                            // gives null from the map.
                            layOutView.setFlexDirection(FlexDirectionMap.get(layout.optString(name, "column")));
                        } else if (name.equals("justifycontent")) {
                            layOutView.setJustifyContent(FlexJustifyMap.get(layout.optString(name, "start")));
                        } else if (name.equals("alignitems")) {
                            layOutView.setAlignItems(FlexAlignConstantMap.get(layout.optString(name, "stretch")));
                        } else if (name.equals("flexwrap")) {
                            // optBoolean gives false when the value is missing or not readable as
                            // a boolean, so only a true value turns wrapping on.
                            layOutView.setFlexWrap(layout.optBoolean(name, false) ? CSSWrap.WRAP : CSSWrap.NOWRAP);
                        } else if (name.equals("padding")) {
                            JSONObject padding = layout.getJSONObject(name);
                            layOutView.setPaddingLeft(dUtil.dipTopx(padding.optDouble("left", 0)));
                            layOutView.setPaddingRight(dUtil.dipTopx(padding.optDouble("right", 0)));
                            layOutView.setPaddingTop(dUtil.dipTopx(padding.optDouble("top", 0)));
                            layOutView.setPaddingBottom(dUtil.dipTopx(padding.optDouble("bottom", 0)));
                        }
                    }
                }
                catch (JSONException e)
                {
                    // Errors are handled per property, so the loop continues with the next name.
                    Log.d("System.err", "Analyse Layout error: " + name);
                    e.printStackTrace();
                }

            }
            //循环结束
        }
        catch (ClassCastException c)
        {
            c.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析 && 设置视图 监听事件
     * @param view
     * @param jsHandle
     */
    static void analyseTouchHandle(View view, final JSObject jsHandle)
    {
        // Only onclick is handled, and only when the view is enabled at this moment; other event
        // names are ignored. A disabled view keeps whatever click listener it had before. The
        // handler function is captured once here, so a later change to the JS property takes
        // effect only after another refresh.
        String[] event_names = jsHandle.propertyNames();
        for (String name:event_names)
        {
            if (name.equals("onclick") && view.isEnabled())
            {
                try
                {
                    final JSObject onClickHandle = jsHandle.property(name).toObject();

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The JS function is not called inside onClick on the UI thread
                                // but handed to JSLooper.Async. There it is invoked with itself as
                                // this and with no arguments.
                                JSLooper.Async(new Runnable() {
                                    @Override
                                    public void run() {
                                        onClickHandle.callAsFunction(onClickHandle, new JSValue[0]);
                                    }
                                });
                            } catch (JSException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (JSException e)
                {
                    Log.d("System.err", "Analyse EventHandle error: " + name);
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * For JSON sources the onclick value is a flag, not a function. false removes the click
     * listener, and true installs one that reports the click back by id. A value that getBoolean
     * cannot read as a boolean throws; the catch prints it and the loop continues.
     */
    static void analyseTouchHandle(final View view, JSONObject jsonObject)
    {
        JSONArray names = jsonObject.names();
        // names() is null for an empty object, and then no listener is touched.
        if (names != null)
        for (int i = 0,l = names.length(); i < l;i++)
        {
            try {

                // Names are lower-cased before the comparison; a missing entry reads as the empty
                // string and matches nothing.
                String name = names.optString(i, "").toLowerCase();
                if (name.equals("onclick")) {
                    Boolean active = jsonObject.getBoolean(name);
                    if (!active)
                    {
                        view.setOnClickListener(null);
                    }
                    else
                    {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                JSLooper.Async(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Runs inside the async task. The click is reported only
                                        // if the clicked view is a FlexWidget whose JSON source
                                        // has both __context_id and __native_id; if either is
                                        // missing or empty, nothing is emitted.
                                        // Fragment.EmitUserInterAction receives the two ids and
                                        // the event name "onclick".
                                        if (FlexWidget.class.isAssignableFrom(v.getClass()))
                                        {
                                            JSONObject json = ((FlexWidget)v).getJSONSource();
                                            String native_id = json.optString("__native_id", "");
                                            String context_id = json.optString("__context_id", "");
                                            if (context_id.length() == 0 || native_id.length() == 0)
                                            {
                                               return;
                                            }
                                            Fragment.EmitUserInterAction(context_id, native_id, "onclick");
                                        }
                                    }
                                });
                            }
                        });
                    }


                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * 解析  && 设置 视图 属性
     * @param view
     * @param jsAttributes
     */
    static void analyseAttribute(View view, JSObject jsAttributes)
    {
        // Each name is dispatched in order. bgcolor, bordercolor and cornerradius are claimed only
        // for views that are neither Button nor TextInput, and enable toggles the view. Names
        // ending in image go to ImageUtil, and everything else is tried as a public
        // _set_<name>(JSValue) method. A Button therefore gets bgcolor through its own
        // _set_bgcolor, because the first three tests fail for it and the name falls to the
        // reflective branch.
        String[] attributeNames = jsAttributes.propertyNames();
        for (String name : attributeNames)
        {
            try {
                JSValue propertyValue = jsAttributes.property(name);
                if (name.equals("bgcolor") && !(view instanceof Button) && !(view instanceof TextInput)) {
                    // ViewUtils.setBackground receives the whole attribute object, not just the
                    // bgcolor value.
                    ViewUtils.setBackground(jsAttributes, view);
                } else if (name.equals("bordercolor") && !(view instanceof Button) && !(view instanceof TextInput)) {
                    // 非 Button / TextInput 视图忽略此项
                } else if (name.equals("cornerradius") && !(view instanceof Button) && !(view instanceof TextInput)) {
                    // 非 Button / TextInput 视图忽略此项
                } else if (name.equals("enable")) {
                    // Set here, before analyseTouchHandle runs, so it decides whether an onclick
                    // listener is installed in the same refresh.
                    view.setEnabled(propertyValue.toBoolean());
                } else if (name.endsWith("image")) {
                    // e.g. "selectedimage" applies to the pressed state only, while "image" or
                    // "bgimage" uses an empty state set. The ImageUtil instance is not kept; its
                    // constructor receives the string value, the view and the states.
                    int[] states = new int[0];
                    if (name.startsWith("selected")) {
                        states = new int[]{android.R.attr.state_pressed};
                    }
                    ImageUtil iUtils = new ImageUtil(propertyValue.toString(), view, states);
                } else {
                    // getMethod finds public methods, including inherited ones; e.g. "text" looks
                    // up _set_text(JSValue). A missing method or an exception thrown inside it is
                    // swallowed, so unknown attributes are ignored.
                    String methodName = "_set_" + name;
                    try {
                        Method method = view.getClass().getMethod(methodName, JSValue.class);
                        method.invoke(view, propertyValue);
                    } catch (Throwable e) {
                    }
                }
            }
            catch (JSException e)
            {
                // Only the name is logged, and the loop goes on with the next attribute.
                Log.d("System.err", "Analyse Attribute error: " + name);
            }
            catch (NullPointerException e)
            {

            }
        }

    }
    /**
     * Unlike the JSObject overload, bordercolor and cornerradius also call ViewUtils.setBackground
     * with the whole object. An element with all three keys therefore rebuilds the background up
     * to three times from the same data. The reflective setters here take an Object and receive
     * the raw JSON value from opt.
     */
    static void analyseAttribute(View view, JSONObject jsAttributes)
    {
        JSONArray attributeNames = jsAttributes.names();
        if (attributeNames == null)
        {
            return;
        }
        for (int i = 0, l = attributeNames.length(); i < l;i++)
        {
            try {
                String  name = attributeNames.optString(i);
                if (name.equals("bgcolor") && !(view instanceof Button) && !(view instanceof TextInput)) {
                    ViewUtils.setBackground(jsAttributes, view);
                } else if (name.equals("bordercolor") && !(view instanceof Button) && !(view instanceof TextInput)) {
                    ViewUtils.setBackground(jsAttributes, view);
                } else if (name.equals("cornerradius") && !(view instanceof Button) && !(view instanceof TextInput)) {
                    ViewUtils.setBackground(jsAttributes, view);
                } else if (name.equals("enable")) {
                    // When the value cannot be read as a boolean, the view is left enabled.
                    view.setEnabled(jsAttributes.optBoolean(name, true));
                } else if (name.endsWith("image")) {
                    int[] states = new int[0];
                    if (name.startsWith("selected")) {
                        states = new int[]{android.R.attr.state_pressed};
                    }
                    ImageUtil iUtils = new ImageUtil(jsAttributes.optString(name), view, states);
                } else {
                    String methodName = "_set_" + name;
                    try {
                        // The lookup is for _set_<name>(Object), so a widget must declare that
                        // exact signature to receive JSON attributes; any failure is swallowed.
                        Method method = view.getClass().getMethod(methodName, Object.class);
                        method.invoke(view, jsAttributes.opt(name));
                    } catch (Throwable e) {
                    }
                }
            }
            catch (JSException e)
            {
                Log.d("System.err", "Analyse Attribute error: ");
            }
            catch (NullPointerException e)
            {

            }
        }

    }

    /**
     * Returns the view's background when it is a GradientDrawable, and a new GradientDrawable when
     * the cast fails. A view with no background gives null, because casting null succeeds. The new
     * drawable is not attached to the view.
     */
    private static GradientDrawable getViewBackgroundGradientDrawable(View v)
    {
        GradientDrawable gd = null;
        try {
            gd = (GradientDrawable) v.getBackground();
        }
        catch (Exception e)
        {
            gd = new GradientDrawable();
        }
        return gd;
    }

    /**
     * A single popover shared by every ViewManager instance. Each expand replaces it, and shrink
     * closes and clears it, so only the most recent popover can be shrunk.
     */
    static Popover popover = null;
    /**
     * Runs on the UI thread. options.options.action selects the mode: "expand" anchors a new
     * popover to options.fromView, and "shrink" closes the current one. Any other action does
     * nothing.
     */
    @Override
    public void popup(final JSObject element,final JSObject options) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    final NavigationActivity activity = NavigationActivity.shareActivity;
                    JSObject option = options.property("options").toObject();
                    String action = option.property("action").toString();
                    if (action.equals("expand")) {
                        // fromView is an id resolved through ObjcCache. The anchor is that object
                        // itself when it is a View; otherwise it is the View returned by the
                        // object's own declared getView() method.
                        Object from = ObjcCache.nativeOBJ(options.property("fromView").toString());
                        View v = null;
                        if (View.class.isAssignableFrom(from.getClass())) {
                            v = (View) from;
                        } else {
                            Method method = from.getClass().getDeclaredMethod("getView");
                            v = (View) method.invoke(from);
                        }
                        // The content is rendered fresh from element, which also registers it and
                        // its children in ObjcCache under their __native_id values.
                        View content = ViewManager.renderElement(activity, element);

                        //默认 -1

                        Rect margin = new Rect(-1, -1, -1, -1);

                        // -1 marks a size or margin side the element does not give. Margins come
                        // from layout.margin and the sizes from layout, and only numeric values
                        // replace the -1, truncated to int.
                        int width = -1;
                        int height = -1;
                        try {
                            JSObject obj = element.property("layout").toObject().property("margin").toObject();
                            JSValue left = obj.property("left");
                            JSValue top = obj.property("top");
                            JSValue right = obj.property("right");
                            JSValue bottom = obj.property("bottom");

                            if (left.isNumber()) {
                                margin.left = left.toNumber().intValue();
                            }
                            if (top.isNumber()) {
                                margin.top = top.toNumber().intValue();
                            }
                            if (right.isNumber()) {
                                margin.right = right.toNumber().intValue();
                            }
                            if (bottom.isNumber()) {
                                margin.bottom = bottom.toNumber().intValue();
                            }

                            JSValue v_width = element.property("layout").toObject().property("width");
                            if (v_width.isNumber()) {
                                width = v_width.toNumber().intValue();
                            }
                            JSValue v_height = element.property("layout").toObject().property("height");
                            if (v_height.isNumber()) {
                                height = v_height.toNumber().intValue();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }


                        DensityUtil dUtils = new DensityUtil(activity);

                        // Width and height are converted from dip, including a -1 default, while
                        // the margins go to the popover as given with no conversion; e.g. a width
                        // of 200 becomes dipTopx(200) but a left margin of 10 stays 10.
                        width = dUtils.dipTopx(width);
                        height = dUtils.dipTopx(height);

                        ViewManager.popover = Popover.with(activity);
                        ViewManager.popover.from(v).width(width).height(height).content(content).margin(margin.left, margin.top, margin.right, margin.bottom).show();


                        // The popover gets its own id from ObjcCache, and that id is written onto
                        // the anchor's JS handle as __UnionPopups_ID. Non-View anchors must
                        // declare getJSHandle returning a JSObject. A failure here is only
                        // printed, and the shown popover stays open.
                        String popup_id = ObjcCache.nativeID(popover);
                        try
                        {

                            if (View.class.isAssignableFrom(from.getClass())) {
                                v = (View) from;
                                FlexWidget widget = checkFlexWidget(v);
                                JSObject handle = widget.getJSHandle();
                                Log.d("PoPuP", popup_id + "   " + handle);
                                handle.property("__UnionPopups_ID", new JSValue(handle.getContext(), popup_id));
                            } else {
                                Log.d("UnionLog", "From may be a barItem");
                                Method method = from.getClass().getDeclaredMethod("getJSHandle");
                                JSObject handle =  (JSObject) method.invoke(from);
                                Log.d("PoPuP", popup_id + "   " + handle);
                                handle.property("__UnionPopups_ID", new JSValue(handle.getContext(), popup_id));
                            }
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    } else if (action.equals("shrink")) {
                        // Shrink with no open popover throws a NullPointerException, which the
                        // final Throwable catch prints.
                        ViewManager.popover.close(false);
                        ViewManager.popover = null;
                    }
                } catch (JSException e) {
                    e.printStackTrace();
                } catch (InstanceNotFoundException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }

            }
        };
        NavigationActivity.shareActivity.runOnUiThread(action);
    }

    /**
     * 重新加载某个元素的子元素
     * @param view_id
     */
    @Override
    public void reloadChildren(final JSValue view_id) {
        // Posts through a main-looper Handler rather than the activity. The target is looked up by
        // view_id and must declare its own no-argument reloadChildren method, which is called
        // reflectively. A missing object or method is only printed.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Object obj = ObjcCache.findObj(view_id.toString());
                    Method method = obj.getClass().getDeclaredMethod("reloadChildren");
                    method.invoke(obj);
                }
                catch (InstanceNotFoundException e) {

                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 根据JSOBJECT渲染出相应的视图，并在 ObjcCache 里进行 id 的绑定
     *
     * 子节点 会自动添加到 FlexLayout / Frame / PagerWidget 内，该函数需在UI线程被调用
     *
     * @param context
     * @param element
     * @return
     */
    @MainThread
    public static View renderElement(Context context, JSObject element)
    {
        // This method always returns a view. When anything in the render fails, null is replaced
        // by a plain View, and the child loop below treats a non-FlexWidget result as a failed
        // child.
        View thisView = null;

        try {
            try
            {
                //渲染流程
                String native_id = element.property("__native_id").toString();

                // An old entry under this id is removed first, so re-rendering an element replaces
                // the mapping rather than keeping the earlier view under the id.
                if (ObjcCache.hasCache(native_id))
                {
                    ObjcCache.removeCache(native_id);
                }

                if (true || thisView == null)
                {
                    Class<FlexWidget> flexClass = FlexWidget.class;

                    String class_string = element.property("__class__").toString();
                    // An unknown __class__ gives null here. isAssignableFrom(null) then throws
                    // NullPointerException, the Throwable catch prints it, and a plain View is
                    // returned.
                    Class styleClass = WidgetsLoader.getFlexWidgetMap().get(class_string);

                    if (flexClass.isAssignableFrom(styleClass)){

                        // Each widget class needs a public constructor that takes a Context.
                        // getConstructor throws otherwise, and the element renders as a plain
                        // View.
                        Constructor con = styleClass.getConstructor(Context.class);

                        thisView = (View)con.newInstance(context);


                        try {
                            FlexWidget ev = checkFlexWidget(thisView);
                            // Links the widget back to its element. A failure is printed, and
                            // rendering still goes on.
                            ev.setJSHandle(element);
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }

                        // Cached before properties are applied and children built, so the id
                        // already resolves to this view while its subtree is rendered.
                        ObjcCache.cacheObj(thisView, native_id);

                        FlexLayout.LayoutParams lp = checkFlexWidget(thisView).getFlexLayoutParams();
                        // The params must exist before refreshViewElement, because analyseLayout
                        // resets them in place. A widget that starts without params gets a new
                        // FlexLayout.LayoutParams here.
                        if (lp == null)
                        {
                            lp = new FlexLayout.LayoutParams();
                            checkFlexWidget(thisView).setFlexLayoutParams(lp);
                        }
                        refreshViewElement(thisView, element);

                        // Only these three container types get children; the children of any other
                        // widget are not rendered.
                        if (thisView instanceof FlexLayout || thisView instanceof Frame || thisView instanceof PagerWidget)
                        {
                            // children is read as an array-like object through its length property
                            // and propertyAtIndex.
                            JSObject children = element.property("children").toObject();
                            int childLength = children.property("length").toNumber().intValue();
                            for (int i = 0;i < childLength;i++)
                            {
                                JSObject jchild = children.propertyAtIndex(i).toObject();

                                // Children render depth-first through this same method. A child
                                // that fails becomes a plain View, which is left out.
                                View subView = renderElement(context, jchild);
                                if (!(subView instanceof FlexWidget)) {
                                    continue;
                                }
                                //子视图按其自身的布局参数添加到母视图中
                                FlexLayout.LayoutParams child_lp = checkFlexWidget(subView).getFlexLayoutParams();
                                ((ViewGroup)thisView).addView(subView, child_lp);
                            }
                        }
                    }

                }

            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        finally {
        }

        if (thisView == null)
        {
            thisView = new View(context);
        }


        return thisView;
    }


    /**
     * Same sequence as the JSObject overload, but the widget keeps the JSON source through
     * setJSONSource instead of a JS handle. getString and getJSONArray throw JSONException when
     * __native_id, __class__ or a container's children key is missing; that is printed, and the
     * result depends on how far rendering got. e.g. a FlexLayout element with no children key
     * comes back built and cached but empty. Other Throwables are dropped without a log.
     */
    @MainThread
    public static View renderElement(Context context, JSONObject element)
    {
        View thisView = null;

        try {
            try
            {
                //渲染流程
                String native_id = element.getString("__native_id");

                if (ObjcCache.hasCache(native_id))
                {
                    ObjcCache.removeCache(native_id);
                }

                if (true || thisView == null)
                {
                    Class<FlexWidget> flexClass = FlexWidget.class;

                    String class_string = element.getString("__class__");
                    Class styleClass = WidgetsLoader.getFlexWidgetMap().get(class_string);

                    if (flexClass.isAssignableFrom(styleClass)){

                        Constructor con = styleClass.getConstructor(Context.class);

                        thisView = (View)con.newInstance(context);


                        try {
                            FlexWidget ev = checkFlexWidget(thisView);
                            ev.setJSONSource(element);
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }

                        ObjcCache.cacheObj(thisView, native_id);

                        FlexLayout.LayoutParams lp = checkFlexWidget(thisView).getFlexLayoutParams();
                        if (lp == null)
                        {
                            lp = new FlexLayout.LayoutParams();
                            checkFlexWidget(thisView).setFlexLayoutParams(lp);
                        }
                        refreshViewElement(thisView, element);

                        if (thisView instanceof FlexLayout || thisView instanceof Frame || thisView instanceof PagerWidget)
                        {
                            JSONArray children = element.getJSONArray("children");
                            for (int i = 0,l = children.length();i < l;i++)
                            {
                                JSONObject jchild = children.getJSONObject(i);

                                // Each child is rendered, cached and laid out through this same
                                // method before it is added to this view with its own params.
                                View subView = renderElement(context, jchild);
                                if (!(subView instanceof FlexWidget)) {
                                    continue;
                                }
                                //子视图按其自身的布局参数添加到母视图中
                                FlexLayout.LayoutParams child_lp = checkFlexWidget(subView).getFlexLayoutParams();
                                ((ViewGroup)thisView).addView(subView, child_lp);
                            }
                        }
                    }

                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        catch (Throwable e)
        {
        }
        finally {
        }

        if (thisView == null)
        {
            thisView = new View(context);
        }
        return thisView;
    }

    /**
     * 判断 view 是否是一个 FlexWidget 实例。
     * 如果是，转换为 FlexWidget 之后，将其返回。
     * 如果不是，抛出一个 RunTimeException
     * @param view
     * @return
     */
    public static  FlexWidget checkFlexWidget(View view)
    {
        // Matching on the runtime class works as an instanceof test. view must not be null,
        // because getClass() on null throws NullPointerException first.
        if (FlexWidget.class.isAssignableFrom(view.getClass()))
        {
            return (FlexWidget) view;
        }
        else
        {
            throw new RuntimeException("这不是一个合法的 FlexWidget 实例，这个 BUG 太严重了：" + view.toString());
        }
    }


    /**
    * 更改背景
     * normal ------1.普通状态
     * pressed------2.被选中或得到焦点3.按下
     * unable ------4.不可用
    */
    public static StateListDrawable addStateDrawable(Context context, String normal, String pressed, String unable) {
        // Builds a colour background whose drawable depends on view state. StateListDrawable uses
        // the first added state set that the view's current state satisfies, so the order of
        // addState below is the rule. Pressed and enabled come first, then pressed, then enabled
        // gives normal and window-focused gives unable, and the empty set catches the rest with
        // normal.
        StateListDrawable sd = new StateListDrawable();
        Drawable unable_bg;
        Drawable pressed_bg;
        Drawable normal_bg;
        ColorDrawable unableColor = new ColorDrawable();
        unableColor.setColor(new Color(unable).colorValue());
        unable_bg = unableColor;
        ColorDrawable pressedColor = new ColorDrawable();
        pressedColor.setColor(new Color(pressed).colorValue());
        pressed_bg = pressedColor;
        ColorDrawable normalColor = new ColorDrawable();
        normalColor.setColor(new Color(normal).colorValue());
        normal_bg = normalColor;
        // An empty colour string leaves that state without a drawable.
        pressed_bg = "".equals(pressed) ? null:pressed_bg;
        unable_bg = "".equals(unable) ? null:unable_bg;
        normal_bg = "".equals(normal) ? null:normal_bg;
        /*
         * state_window_focused 窗口是否表现为在最前面。当Activity的onResume()/onPause()被调用时会发生变化
         * state_pressed 是否被按下
         *  state_enabled 主要用于disable状态的。
         *  state_checked checkBox选中或者撤销选中的时有用。
         *  state_selected 上下左右进行选择的时候的效果*/
        /*-------设置背景色start-------*/
        sd.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed_bg);//注意这里，pressed有两个状态，先把pressed + enable的状态放进去。
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed_bg);
        sd.addState(new int[]{android.R.attr.state_enabled}, normal_bg);
        // e.g. a disabled view that is not pressed, in a focused window, fails the first three
        // sets and gets the unable colour. The same view in an unfocused window falls through to
        // the empty set and shows normal.
        sd.addState(new int[]{android.R.attr.state_window_focused}, unable_bg);
        // An empty set matches any state, so it has to stay last, or it would hide every set added
        // after it.
        sd.addState(new int[]{}, normal_bg);
        return sd;
    }


    /**
     * The contract renderElement, analyseLayout and the JSON click handling rely on. A widget
     * holds its own layout params, a link to its JS element or JSON source, and a native id.
     */
    public static interface FlexWidget
    {
        /**
         * 获得某个原生对象在布局树里的相关参数
         * @return
         */
        public FlexLayout.LayoutParams getFlexLayoutParams();

        /**
         * 设置某个原生对象在布局树里的相关参数
         * @param lp
         */
        public void setFlexLayoutParams(FlexLayout.LayoutParams lp);

        /**
         * 获得某个原生对象对应的 JSCONTEXT 中的对象
         * @return
         */
        public JSObject getJSHandle();

        /**
         * 设置某个原生对象对应的 前端模型
         * @param jsHandle
         */
        public void setJSHandle(JSObject jsHandle);

        /**
         * 获得该本地对象对应的 JSON 格式源
         * @return
         */
        public JSONObject getJSONSource();

        /**
         * 写入 json 源数据
         * @param json
         */
        public void setJSONSource(JSONObject json);

        public String getNativeId();


    }
}
