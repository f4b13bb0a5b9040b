/*
 * Connects an Android fragment to a JavaScript controller object. Lifecycle callbacks call the
 * controller's _loadView, _viewDidLoad, _viewDidAppear, _viewDidDisappear and _destory functions,
 * and all but _loadView are queued through JSLooper.Async. Navigation bar settings and bar items
 * are rebuilt from the controller's navigationItem and tabBarItem properties, and bar items are
 * reused by native id through ObjcCache. A static weak map from each fragment to its root view's
 * native id lets findFragement locate the fragment that owns a view. User interactions go back to
 * the controller's emitUserInteraction as JSON.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dratalin.framework2.JSLooper;
import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.utils.InstanceNotFoundException;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.utils.Color;
import com.dratalin.webkit.javascriptcore.JSArray;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment extends android.app.Fragment {

    private JSObject JSHandle;
    private NavigationItem navigationItem;
    private NavigationItem navigationItemDelegate;
    private BarItem tabBarItem;
    private String native_id = null;
    /**
     * Maps each fragment whose view has been created to its root view's native id; weak keys let
     * collected fragments drop out.
     */
    private static WeakHashMap<Fragment, String> fragmentStringWeakHashMap = new WeakHashMap<>();
    private View view = null;
    /**
     * Listeners are keyed weakly by widget, so one disappears once its widget is collected, and
     * registering the same widget again replaces its listener.
     */
    private WeakHashMap<ViewManager.FlexWidget, LifeCircleListener> lcCb;
    public interface LifeCircleListener {
        public void onViewDidAppear(Fragment f);
        public void onViewDisAppear(Fragment f);
    }
    public Fragment(JSObject JSHandle) {
        this.JSHandle = JSHandle;
        this.navigationItem = new NavigationItem();
        this.tabBarItem = new BarItem(this);
        this.native_id = this.JSHandle.property("__native_id").toString();
        ObjcCache.nativeID(this,native_id);
        // Replaces the default tab bar item created above; if reading it throws a JSException, the
        // default stays.
        updateTabbarItem();
        lcCb = new WeakHashMap<>();
    }

    public  String getNative_id(){
        return native_id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigation item is read before _loadView, which is called directly rather than
        // queued, so it has finished before onCreateView reads the controller's "view" property.
        updateNavigationBarItem();
        JSHandle.property("_loadView").toObject().callAsFunction(JSHandle, new JSValue[]{});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The rendered view is kept, so a recreated view, for example after returning from the
        // back stack, reuses it and _viewDidLoad is queued only once per fragment.
        if (null != this.view) {
            return this.view;
        } else {
            JSObject vJSHandle = JSHandle.property("view").toObject();
            this.view = ViewManager.renderElement(container.getContext(),vJSHandle);
            String native_id = vJSHandle.property("__native_id").toString();
            // Records the root view's id for findFragement.
            fragmentStringWeakHashMap.put(this,native_id);
            JSLooper.Async(new Runnable() {
                @Override
                public void run() {
                    // Queued, so _viewDidLoad runs on the JS looper after this view has already
                    // been returned.
                    JSHandle.property("_viewDidLoad").toObject().callAsFunction(JSHandle, new JSValue[]{});
                }
            });
            // Setting a listener makes the root clickable, so touches on its empty areas are
            // consumed here instead of reaching views behind it.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return this.view;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start, including a return to a stopped fragment, counts as an appearance.
        onViewDidAppear();
    }

    public void onViewDidAppear() {
        try {
            JSLooper.Async(new Runnable() {
                @Override
                public void run() {
                    JSHandle.property("_viewDidAppear").toObject().callAsFunction(JSHandle, new JSValue[]{});
                }
            });
            // Listeners run synchronously on the caller's thread while the JS callback above is
            // only queued, so they may run before it.
            Collection<Fragment.LifeCircleListener> listeners =  lcCb.values();
            for(Fragment.LifeCircleListener listener: listeners) {
                listener.onViewDidAppear(this);
            }
            // Re-reads the controller's navigation item on each appearance so its latest values
            // are applied.
            updateNavigationBarItem();
        } catch (JSException e) {
            e.printStackTrace();
        }
    }
    public void onViewDisappear() {
        try {
            // Matches onViewDidAppear except that the navigation item is not re-read.
            JSLooper.Async(new Runnable() {
                @Override
                public void run() {
                    JSHandle.property("_viewDidDisappear").toObject().callAsFunction(JSHandle, new JSValue[]{});
                }
            });

            Collection<Fragment.LifeCircleListener> listeners =  lcCb.values();
            for(Fragment.LifeCircleListener listener: listeners) {
                listener.onViewDisAppear(this);
            }
        } catch (JSException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Queued after super.onDestroy, so _destory runs after the Android fragment is already
            // destroyed.
            JSLooper.Async(new Runnable() {
                @Override
                public void run() {
                    JSHandle.property("_destory").toObject().callAsFunction(JSHandle, new JSValue[]{});
                }
            });
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    public JSObject getJSHandle() {
        return JSHandle;
    }

    public NavigationItem getNavigationItem() {
        // Once setNavigationItem is called, the delegate replaces the item built from JS.
        // updateNavigationBarItem and the page names in onResume and onPause still use the built
        // one.
        return navigationItemDelegate == null ? navigationItem : navigationItemDelegate;
    }

    public void setNavigationItem(NavigationItem navigationItem) {
        this.navigationItemDelegate = navigationItem;
        // Also shows the item on the shared activity's navigation bar at once.
        NavigationActivity.shareActivity.getNavigationBar().setItem(navigationItem);
    }

    public BarItem getTabBarItem() {
        return tabBarItem;
    }

    public void updateNavigationBarItem() {
        try {
            JSObject navHandle = JSHandle.property("navigationItem").toObject();
            String []names = {"title","bgcolor","titlecolor","hidden","rightItems","tintColor","backItemColor","showBackItem"};
            for(String name:names){
                JSValue property = navHandle.property(name);
                // Properties the controller leaves undefined keep their previous values.
                if(property.isUndefined()){
                    continue;
                }
                if(name.equals("title")){
                    navigationItem.setTitle(property.toString());
                    continue;
                }
                if(name.equals("bgcolor")){
                    navigationItem.setBackgroundColor(new Color(property.toString()));
                    continue;
                }
                if(name.equals("titlecolor")){
                    navigationItem.setTitleColor(new Color(property.toString()));
                    continue;
                }
                if (name.equals("tintColor")) {
                    navigationItem.setTintColor(property.toString());
                    continue;
                }
                if (name.equals("showBackItem")) {
                    String showBackItem = property.toString();
                    // Only a case-insensitive "true" or "false" changes the setting; any other
                    // string is ignored.
                    if (showBackItem.equalsIgnoreCase("false")) {
                        navigationItem.setShowBackItem("false");
                    }
                    if (showBackItem.equalsIgnoreCase("true")) {
                        navigationItem.setShowBackItem("true");
                    }
                    continue;
                }
                if(name.equals("hidden")){
                    String hidden = property.toString();
                    if(hidden.equalsIgnoreCase("false")){
                        navigationItem.setHidden(false);
                    }
                    if(hidden.equalsIgnoreCase("true")){
                        navigationItem.setHidden(true);
                    }
                    continue;
                }
                if(name.equals("rightItems")){
                    // Wraps the same JS value reference as an array.
                    JSArray rightItems = new JSArray(property.valueRef().longValue(), property.getContext());
                    int rightItemsCount = rightItems.length();
                    List<BarItem> barItems = new ArrayList<>();
                    for (int index = 0; index < rightItemsCount; index++) {
                        try {
                            JSObject itemHandle = rightItems.get(index).toObject();
                            // Undefined entries are skipped, and an error in one entry is logged
                            // without dropping the others; the collected items then replace the
                            // whole right item list.
                            if (!itemHandle.isUndefined()) {
                                BarItem item = generateBarItem(itemHandle);
                                ObjcCache.cacheObj(item,itemHandle.property("__native_id").toString());
                                barItems.add(item);
                            }

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    navigationItem.setRightItems(barItems);
                    continue;
                }
            }
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    public void updateTabbarItem() {
        try {
            JSObject itemHandle = this.JSHandle.property("tabBarItem").toObject();
            // Stores whatever generateBarItem returns, which may be an item cached earlier under
            // the same native id.
            this.tabBarItem = generateBarItem(itemHandle);
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bar items are shared by native id: a cached item is reused and keeps its first JS handle,
     * while a new item is cached and given this handle. Every item's attributes are then reapplied
     * from the handle passed in.
     */
    BarItem generateBarItem(final JSObject jsHandle) throws JSException {
        String[]itemAttrNames = {
                "image", "title", "badge", "selectedimage", "titlecolor", "selectedtitlecolor", "onclick"
        };

        String native_id = jsHandle.property("__native_id").toString();
        BarItem item = null;
        try {
            item = ObjcCache.findObj(native_id);
        }catch (InstanceNotFoundException e){}
        if(item == null){
            item = new BarItem(this);
            ObjcCache.cacheObj(item,native_id);
            item.setJSHandle(jsHandle);
        }

        // As in BarItem.refreshJSHandle, each attribute's failure is swallowed so the rest still
        // apply, and image precedes selectedimage so an explicit selected image wins.
        for(String attrName: itemAttrNames){
            try {
                JSValue attr = jsHandle.property("attribute").toObject().property(attrName);
                if (attr.isUndefined()) {
                    attr = jsHandle.property("touchHandle").toObject().property(attrName);
                }
                if (!attr.isUndefined()) {
                    // dispatch to the matching BarItem._set_<attrName> setter
                    Method m = BarItem.class.getDeclaredMethod("_set_" + attrName, JSValue.class);
                    m.invoke(item, attr);
                }

            } catch (JSException e) {
            } catch (InvocationTargetException e) {

            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            }

        }
        return item;
    }

    public static Fragment findFragement(View v){
        // Only flex widgets carry a native id, so any other view, including a non-widget ancestor,
        // ends the search with null.
        if(!ViewManager.FlexWidget.class.isAssignableFrom(v.getClass())) {
            return null;
        }

        String native_id = ((ViewManager.FlexWidget)v).getNativeId();

        // Compares the view's id with each fragment's root view id; a match means this view is
        // that fragment's root.
        if(fragmentStringWeakHashMap.containsValue(native_id)) {
            Set<Fragment> fragments = fragmentStringWeakHashMap.keySet();
            for(Fragment fragment: fragments) {
                if(fragmentStringWeakHashMap.get(fragment).equals(native_id)) {
                    return fragment;
                }
            }
        }

        // not a fragment root view; walk up the view hierarchy
        ViewParent vp = v.getParent();
        // Recursion stops at the first parent that is not a View, such as the view root.
        if(null != vp && View.class.isAssignableFrom(vp.getClass()))
            return  findFragement((View)vp);
        else
            return null;

    }

    public void registerLifeCircleListener(ViewManager.FlexWidget key, LifeCircleListener value) {

        lcCb.put(key,value);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The page name joins the native id and the built navigation title, so native id n and
        // title Home give n_Home. onPause closes the same name unless the title changes in
        // between.
        MobclickAgent.onPageStart(native_id+"_"+navigationItem.getTitle());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(native_id+"_"+navigationItem.getTitle());
    }


    public void emitUserInterAction(String vid,String type,String ...argv) {
        if(null == vid)
            return;
        try {
            // Sends {"__native_id": vid, "type": type, "argv": [...]} as a JSON string; with no
            // extra arguments argv is an empty array.
            final JSONObject options = new JSONObject();
            options.put("__native_id",vid);
            options.put("type",type);
            JSONArray args = new JSONArray();
            for(String arg:argv){
                args.put(arg);
            }
            options.put("argv",args);
            // This JS call runs on the shared activity's UI thread rather than through JSLooper.
            NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSHandle.property("emitUserInteraction").toObject().callAsFunction(JSHandle,new JSValue[]{new JSValue(JSHandle.getContext(),options.toString())});
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void EmitUserInterAction(String ctxid,String vid,String type,String ...argv){
        if(null == ctxid || null == vid)
            return;

        try {
            // ctxid is the id looked up in ObjcCache; an unknown id is logged and the event is
            // dropped.
            Fragment fragment = ObjcCache.findObj(ctxid);
            fragment.emitUserInterAction(vid,type,argv);
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
        }

    }

}
