/*
 * A three-page ViewPager used as an endless pager: it rests on the middle page, which holds each
 * flex widget child added to it, with empty image pages on either side. When a swipe settles on a
 * side page, the listener calls the script's onnextpage or onpreviouspage handler through
 * loadNextPage, then jumps back to the middle and fades the pager in. addView and removeView route
 * flex widgets into the middle page and refresh the adapter, while the pager's own page views take
 * the normal ViewPager path.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PagerWidget extends ViewPager implements ViewManager.FlexWidget{

    public static final String widgetName  = "pager";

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

    public PagerWidget(Context context) {
        super(context);

        leftView = new ImageView(context);
        rightView = new ImageView(context);
        midView = new FrameLayout(context);
        // The page list is filled before setAdapter because the adapter's count reads its size;
        // page 1 is the middle.
        childViews = new ArrayList<View>();
        childViews.add(leftView);
        childViews.add(midView);
        childViews.add(rightView);
        // 注册一个监听器，当ViewPager切换页面时被调用
        this.addOnPageChangeListener(onPageChangeListener);
        SimplePagerAdapter simplePagerAdapter = new SimplePagerAdapter();
        this.setAdapter(simplePagerAdapter);
        this.setCurrentItem(1);
    }

    private FlexLayout.LayoutParams flexLayoutParams;

    private ImageView leftView;
    private FrameLayout midView;

    private ImageView rightView;

    private List<View> childViews;

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            Log.i("PageWidget", "onPageScrollStateChanged => " + state);

            // Only a settled swipe is handled; position 2 means the next page was reached, so
            // preOrNext is true, and position 0 gives false.
            if(state == ViewPager.SCROLL_STATE_IDLE){
                int position = pagerWidget.getCurrentItem();
                if(position != 1) {
                    boolean preOrNext = false;
                    if (position == 2){
                        preOrNext = true;
                    }
                    loadNextPage(preOrNext);

                    // The return to the middle waits 100 ms, then jumps without a slide and fades
                    // the pager in from transparent over 700 ms, so the jump shows as a fade.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pagerWidget.setCurrentItem(1,false);
                            Animation pagerViewAnimation = new AlphaAnimation(0,1);
                            pagerViewAnimation.setDuration(700);
                            pagerWidget.startAnimation(pagerViewAnimation);
                        }
                    }, 100);
                }
            }

        }
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    };
    /**
     * Lets the listener refer to this pager; it is read only when a callback fires, after all
     * fields are set.
     */
    private PagerWidget pagerWidget = this;

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(FlexLayout.LayoutParams lp) {

        flexLayoutParams = lp;
    }

    private class SimplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return childViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view is added to the pager itself; as a plain ImageView or FrameLayout it
            // is not a FlexWidget, so the addView override passes it to super.addView.
            container.addView(childViews.get(position));
            return childViews.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged drop and re-instantiate every page.
            return POSITION_NONE;
        }
    }

    void loadNextPage(boolean preOrNext)
    {
        JSValue ref = null;
        if (preOrNext)
        {
            // touchHandle must be present on the script handle; a handler that is not an object is
            // skipped below.
            ref = JSHandle.property("touchHandle").toObject().property("onnextpage");
        }
        else
        {
            ref = JSHandle.property("touchHandle").toObject().property("onpreviouspage");
        }

        if (ref.isObject())
        {
            // The handler runs with the script object as this and one boolean argument, true for
            // the next page.
            ref.toObject().callAsFunction(JSHandle, new JSValue[]{new JSValue(JSHandle.getContext(),preOrNext)});

        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        try {
            // 判断child继承于FlexWidget的话直接添加到子控件midView
            if (ViewManager.FlexWidget.class.isAssignableFrom(child.getClass()))
            {
                midView.addView(child);
                getAdapter().notifyDataSetChanged();
            }
            //否则为系统的流程
            else
            {
                super.addView(child, index, params);
            }
        }
        catch (Throwable t){
            t.printStackTrace();
        }
    }
    @Override
    public void removeView(View view) {
        try {
            // Mirrors addView: flex widgets are taken out of the middle page, and errors here are
            // dropped without logging.
            if (ViewManager.FlexWidget.class.isAssignableFrom(view.getClass())) {
                midView.removeView(view);
                getAdapter().notifyDataSetChanged();
            }
            //否则为系统的流程
            else {
                super.removeView(view);
            }
        } catch (Throwable t) {

        }
    }

}
