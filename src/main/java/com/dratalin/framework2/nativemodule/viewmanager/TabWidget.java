/*
 * Builds a tab bar screen as a flex column: a FrameLayout content area that takes the remaining
 * height, a thin separator, and a TabLayout at the bottom. _set_controllers posts
 * reloadControllers to the main looper; it maps each JS controller to a Fragment inside
 * contentView, then refreshTabbarItems rebuilds one tab per fragment from its BarItem. The list
 * `fragments` is shared by every step and is indexed by tab position, so tab i always stands for
 * fragments.get(i). Selecting a tab runs tabItemOnClicked, which shows that tab's fragment and
 * hands its navigation item to the fragment registered under this widget's context id. initContent
 * runs in the constructor and creates contentView and tabBar, which every later method uses.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.MainThread;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratalin.framework2.JSLooper;
import com.dratalin.framework2.R;
import com.dratalin.framework2.nativemodule.controllermanager.BarItem;
import com.dratalin.framework2.nativemodule.controllermanager.BarItemView;
import com.dratalin.framework2.nativemodule.controllermanager.Fragment;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationItem;
import com.dratalin.framework2.utils.InstanceNotFoundException;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.utils.Associate;
import com.dratalin.utils.Color;
import com.dratalin.utils.DensityUtil;
import com.dratalin.utils.GUID;
import com.dratalin.utils.ImageUtil;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.facebook.csslayout.CSSAlign;
import com.facebook.csslayout.CSSFlexDirection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Used for tabbar
 */
public class TabWidget extends FlexLayout {
    /**
     * Widget type key that WidgetsLoader registers this class under, as every widget declares
     * one.
     */
    public static final String widgetName = "tab";
    /**
     * JS-side object for this widget; when it is set, its __native_id and __context_id take
     * precedence over the JSON source.
     */
    private JSObject JSHandle;

    public JSObject getJSHandle() {
        return JSHandle;
    }

    public void setJSHandle(JSObject JSHandle) {
        this.JSHandle = JSHandle;
    }

    private JSONObject kJSONSource = null;

    public JSONObject getJSONSource() {
        return kJSONSource;
    }

    public void setJSONSource(JSONObject kJSONSource) {
        this.kJSONSource = kJSONSource;
    }



    /**
     * Looks in JSHandle first, then the JSON source (optString gives an empty string when the key
     * is absent), and returns null only when neither is set.
     */
    public String getNativeId() {
        if(JSHandle != null) {
            return JSHandle.property("__native_id").toString();
        }
        if(kJSONSource != null){
            return kJSONSource.optString("__native_id");
        }
        return null;
    }

    private LayoutParams flexLayoutParams;
    public LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }
    /**
     * Only flex is reset to 1; every other field of lp is left as it is.
     */
    public void clearLayoutParams(LayoutParams lp){
        lp.flex = 1;
    }

    /**
     * Tab content here comes from the controllers passed to _set_controllers, so false is reported
     * for automatic child loading.
     */
    public boolean autoLoadChildren() {
        return false;
    }

    private FrameLayout contentView;
    private TabLayout tabBar;
    /**
     * Fallback index for tabItemOnClicked when the bar reports no selection (-1);
     * reloadControllers clamps it into 0..count-1.
     */
    private int currentSelectedItemIndex = 0;
    /**
     * On selection, shows the tab's fragment and switches to the selected icon if it has loaded;
     * on unselection, notifies the fragment and restores the normal icon. Errors are printed
     * rather than thrown, so a tab with no fragment or item does not break the bar.
     */
    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            tabItemOnClicked(tabBar.getSelectedTabPosition());
            try{
                int pos = tab.getPosition();
                Fragment fragment = fragments.get(pos);
                fragment.updateNavigationBarItem();
                BarItem item = fragment.getTabBarItem();
                // _selected_drawalbe stays null until the selected image finishes loading; in that
                // case the load callback in refreshTabbarItems sets the icon itself.
                if(item._selected_drawalbe!= null) {
                    tab.setIcon(item._selected_drawalbe);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            try{
                int pos = tab.getPosition();
                Fragment fragment = fragments.get(pos);
                fragment.onViewDisappear();
                BarItem item = fragment.getTabBarItem();
                if(item._drawable!= null) {
                    tab.setIcon(item._drawable);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        // Tapping the current tab again has no effect.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Kept in the same order as the tabs, because refreshTabbarItems adds one tab per entry in
     * list order.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<BarItemView> tabbarItemViews = new ArrayList<>();

    public TabWidget(Context context) {
        super(context);
        LayoutParams lp = new LayoutParams();
        com.dratalin.utils.Associate.set(this, "layout", lp, Associate.Policy.Strong);
        this.setFlexDirection(CSSFlexDirection.COLUMN);
        initContent(context);
    }

    void reloadControllers(JSObject controllers) {
        try {
            // A negative index from earlier state is moved back to the first tab before the new
            // count is known.
            if(currentSelectedItemIndex < 0) currentSelectedItemIndex = 0;
            int count = controllers.property("length").toNumber().intValue();
            Activity activity = (Activity) getContext();
            FragmentManager fm = activity.getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            // Old fragments that the new list does not reuse are removed once it is built; reused
            // ones stay in contentView.
            List<Fragment> old = fragments == null ? new ArrayList<Fragment>() : fragments;
            fragments = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                JSObject controller = controllers.propertyAtIndex(i).toObject();
                Fragment fragment = null;
                try {

                    // Reuses a Fragment already registered under the controller's __native_id. A
                    // failed lookup leaves fragment null, so a new one is created and added into
                    // contentView.
                    fragment = ObjcCache.nativeOBJ(controller.property("__native_id").toString());
                } catch (InstanceNotFoundException e) {

                }
                if (fragment == null) {
                    fragment = new Fragment(controller);
                    transaction.add(contentView.getId(), fragment);
                }
                fragments.add(fragment);
                // Clamps the selection to the last tab, e.g. index 5 with 3 controllers becomes 2.
                // With 0 controllers the loop never runs, so the index is left alone.
                if (currentSelectedItemIndex >= count-1) {
                    currentSelectedItemIndex = count-1;
                }
            }
            for (Fragment f : old) {
                if (f != null && !fragments.contains(f)) {
                    transaction.remove(f);
                }
            }
            // Additions and removals go out in one transaction; commit schedules it, and the tabs
            // are rebuilt right afterwards from the new list.
            transaction.commit();

            refreshTabbarItems();
        } catch (JSException e) {
            e.printStackTrace();
        }

        // Forwards the enclosing fragment's appear and disappear events to whichever tab fragment
        // is currently selected.
        final Fragment fragment = Fragment.findFragement(this);
        if (fragment != null) {
            fragment.registerLifeCircleListener(this, new Fragment.LifeCircleListener() {
                @Override
                public void onViewDidAppear(Fragment it) {
                    fragments.get(tabBar.getSelectedTabPosition()).onViewDidAppear();
                }

                @Override
                public void onViewDisAppear(Fragment it) {
                    fragments.get(tabBar.getSelectedTabPosition()).onViewDisappear();

                }
            });
        }
    }

    void refreshTabbarItems() {
        // Every tab is rebuilt from scratch, so tab indices line up with `fragments` again after a
        // reload.
        tabBar.removeAllTabs();
        for (int i = 0; i < fragments.size(); i++) {
            try {
                final BarItem item = fragments.get(i).getTabBarItem();
                final int position = i;
                // position is captured per tab, so a "badge" change updates only its own tab, with
                // the item's badge text.
                item.setOnPropertyChanged(new BarItem.OnPropertyChanged() {
                    @Override
                    public void onPropertyChanged(String key, JSValue value) {
                        if (key.equals("badge")) {
                            setBadgeAtIndex(item.getBadgeString(), position);
                        }
                    }
                });

                TabLayout.Tab tab = tabBar.newTab();
                // The tag carries the BarItem so that the async image callbacks can read the
                // item's current image URIs.
                tab.setTag(item);
                tab.setText(item.getTitle());
                tab.setIcon(new StateListDrawable());
                // Held weakly so that a pending image load does not keep a removed tab alive; the
                // callbacks return if it has been collected.
                final WeakReference<TabLayout.Tab> wTab = new WeakReference<TabLayout.Tab>(tab);
                final StateListDrawable sld = new StateListDrawable();
                tab.setIcon(sld);
                ImageUtil.LoadImage(getContext(), item.image, new ImageUtil.OnImageLoaded() {
                    @Override
                    public void action(String uri, Drawable drawable) {
                        if (wTab.get() == null) {
                            return;
                        }
                        TabLayout.Tab tab = wTab.get();
                        BarItem it = (BarItem) tab.getTag();
                        // Drops a result for an outdated request: if the item's image changed from
                        // a.png to b.png, a late a.png result is ignored.
                        if (it.image.equals(uri)) {
                            it._drawable = drawable;
                            // The drawable is cached on the item for onTabUnselected, but it is
                            // shown now only when the tab is not selected.
                            if(!tab.isSelected()) {
                                tab.setIcon(drawable);
                            }
                        }
                    }
                });
                ImageUtil.LoadImage(getContext(), item.selected_image, new ImageUtil.OnImageLoaded() {
                    @Override
                    public void action(String uri, Drawable drawable) {
                        Log.d("ImageUtil", "OnImageLoaded: " + uri + "\n" + drawable);
                        if (wTab.get() == null) {
                            return;
                        }
                        TabLayout.Tab tab = wTab.get();
                        BarItem it = (BarItem) tab.getTag();
                        // Mirrors the normal-image callback: the drawable is cached for
                        // onTabSelected and shown immediately only when this tab is selected.
                        if (it.selected_image.equals(uri)) {
                            it._selected_drawalbe = drawable;
                            if(tab.isSelected()) {
                                tab.setIcon(drawable);
                            }
                        }
                    }
                });

                tabBar.addTab(tab);
                // The badge is applied after addTab because setBadgeAtIndex finds the tab's view
                // by index, and that view exists only once the tab is added.
                setBadgeAtIndex(item.getBadgeString(), i);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A negative index falls back to currentSelectedItemIndex. Every fragment is hidden and the
     * chosen one shown in a single transaction, and onViewDidAppear is then called on it. Its
     * navigation item is copied to the fragment found under this widget's __context_id.
     */
    void tabItemOnClicked(int index) {
        boolean isDidAppear = true;
        if (index < 0) {
            index = currentSelectedItemIndex;
        }
        Fragment fragment = fragments.get(index);
        Activity activity = (Activity) getContext();
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment f : fragments) {
            transaction.hide(f);
        }
        transaction.show(fragment).commit();
        if (isDidAppear) {
            fragment.onViewDidAppear();
        }
        NavigationItem naviItem = fragment.getNavigationItem();
        try {
            // The context id comes from the JS handle, or from the JSON source when there is none.
            String contextId = getJSHandle() != null ? getJSHandle().property("__context_id").toString() : kJSONSource.optString("__context_id");
            // If the lookup fails, the exception is printed and the navigation item is not
            // applied.
            fragment = ObjcCache.nativeOBJ(contextId);
            fragment.setNavigationItem(naviItem);
        } catch (JSException e) {
            e.printStackTrace();
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
        }
        // The fragment found here is only used to choose a log message.
        fragment = Fragment.findFragement(this);
        if(fragment != null){

            Log.d("TabWidget","");
        }else{
            Log.d("TabWidget","Fragment for TabWidget not found");
        }
    }

    /**
     * The order of the addView calls fixes the column: content with flex 1 fills what is left,
     * then a 0.75dp separator stretched across the width, then a 55dp tab bar.
     */
    void initContent(Context context) {
        contentView = new FrameLayout(context);
        contentView.setId(GUID.generateViewId());
        View seperator = new View(context);
        seperator.setBackgroundColor(new Color("#EBEBEB").colorValue());
        tabBar = new TabLayout(context);
        tabBar.setOnTabSelectedListener(onTabSelectedListener);
        LayoutParams clp = new LayoutParams();
        clp.flex = 1;
        addView(contentView, clp);
        LayoutParams slp = new LayoutParams();
        slp.alignSelf = CSSAlign.STRETCH;
        DensityUtil densityUtil = new DensityUtil(context);
        slp.height = densityUtil.dipTopx(0.75f);
        addView(seperator, slp);
        LayoutParams tlp = new LayoutParams();
        tlp.height = densityUtil.dipTopx(55);
        addView(tabBar, tlp);
        setBackgroundColor(new Color("#FCFCFC").colorValue());
    }

    /**
     * 设置index对应的badge值
     */
    public void setBadgeAtIndex(String badge, int index) {
        int tabCount = tabBar.getTabCount();
        // Indices past the last tab are logged and ignored.
        if (index >= tabCount) {
            Log.e("tab", "setBadgeAtIndex index out of range, index = " + index + " tabCount = " + tabCount);
        } else {
            ViewGroup container = (ViewGroup) tabBar.getChildAt(0); //获取tabbar的线性布局容器
            LinearLayout tabViewContainer = (LinearLayout) container.getChildAt(index); //获取每个tab对应的线性布局容器
            BadgeView badgeView = null;
            int childCount = tabViewContainer.getChildCount(); //获取导航栏容器中的子元素个数,一般是两个，分别是文字和图标
            // The badge is found by type among the tab's children, so repeated calls reuse the one
            // BadgeView in each tab.
            for (int k = 0; k < childCount; k++) {
                if (BadgeView.class.isAssignableFrom(tabViewContainer.getChildAt(k).getClass())) {
                    badgeView = (BadgeView) tabViewContainer.getChildAt(k);
                }
            }
            DensityUtil densityUtil = new DensityUtil(getContext());
            // A new badge is inserted first, with negative margins so that it overlaps the icon
            // instead of taking space. For a badge size of 57px, rightMargin is -64 and
            // bottomMargin is -57.
            if (badgeView == null) {
                badgeView = new BadgeView(this.getContext());
                int badgeSize = densityUtil.dipTopx(19);
                badgeView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, badgeSize);
                layoutParams.rightMargin = -badgeSize-7;
                layoutParams.bottomMargin = -badgeSize;
                tabViewContainer.addView(badgeView, 0, layoutParams);
            }
            // A null or empty badge hides the bubble (GONE) rather than showing it empty.
            if (badge == null || badge.isEmpty()) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(badge);
            }

        }
    }

    /**
     * 设置index对应的badge值
     */
    public void setBadgeAtIndex(int badge, int index) {
        // 0 maps to an empty string, which hides the badge; 5 becomes "5".
        setBadgeAtIndex(badge == 0 ? "" : ("" + badge), index);
    }

    /**
     * White 12-size text on the badge drawable; setBadgeAtIndex identifies a tab's existing badge
     * by this class.
     */
    class BadgeView extends TextView {
        public BadgeView(Context context) {
            super(context);
            this.setBackgroundResource(R.drawable.badge);
            this.setTextSize(12);
            this.setTextColor(android.graphics.Color.WHITE);
        }
    }

    @MainThread
    public void _set_controllers(final com.dratalin.webkit.javascriptcore.JSValue controllers) {
        // The reload is posted with JSLooper.AsyncMain, so it runs after this method returns; a
        // failed toObject is printed and nothing is reloaded.
        JSLooper.AsyncMain(new Runnable() {
            @Override
            public void run() {
                try {
                    reloadControllers(controllers.toObject());
                } catch (JSException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @MainThread
    public void _set_selectedtitlecolor(com.dratalin.webkit.javascriptcore.JSValue color) {
        // Unselected titles are always light gray; only the selected color comes from the
        // argument, parsed from its string form.
        tabBar.setTabTextColors(android.graphics.Color.LTGRAY,new Color(color.toString()).colorValue());
    }
    public void _set_selectedtitlecolor(Object color) {
        tabBar.setTabTextColors(android.graphics.Color.LTGRAY,new Color(color.toString()).colorValue());
    }


}
