package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.facebook.csslayout.CSSAlign;
import com.facebook.csslayout.CSSFlexDirection;
import com.facebook.csslayout.CSSJustify;
import com.facebook.csslayout.CSSLayoutContext;
import com.facebook.csslayout.CSSNode;
import com.facebook.csslayout.CSSPositionType;
import com.facebook.csslayout.CSSStyle;
import com.facebook.csslayout.CSSWrap;
import com.facebook.csslayout.MeasureOutput;
import com.facebook.csslayout.Spacing;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 弹性布局容器：子视图按 css-layout (flexbox) 排列。
 * Every measure builds a css node for this view and one per visible child; a child is measured
 * through its own measure() from the node's measure function, so nested layouts size themselves.
 */
public class FlexLayout extends ViewGroup implements ViewManager.FlexWidget {

    public static final String widgetName  = "view";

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

    private LayoutParams flexLayoutParams;

    public LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(LayoutParams lp) {
        flexLayoutParams = lp;
    }

    // css-layout keeps min/max sizes in CSSNode's package-private style
    private static final Field STYLE;
    static {
        try {
            STYLE = CSSNode.class.getDeclaredField("style");
            STYLE.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private CSSFlexDirection flexDirection = CSSFlexDirection.COLUMN;
    private CSSJustify justifyContent = CSSJustify.FLEX_START;
    private CSSAlign alignItems = CSSAlign.STRETCH;
    private CSSWrap flexWrap = CSSWrap.NOWRAP;

    private final CSSLayoutContext layoutContext = new CSSLayoutContext();
    // the visible children with their nodes from the last measure, read by onLayout
    private final List<ViewMeasure> laidOut = new ArrayList<>();

    public FlexLayout(Context context) {
        super(context);
    }

    // null (an unknown name in ViewManager's maps) keeps the css default
    public void setFlexDirection(CSSFlexDirection flexDirection) {
        this.flexDirection = flexDirection == null ? CSSFlexDirection.COLUMN : flexDirection;
        requestLayout();
    }
    public void setJustifyContent(CSSJustify justifyContent) {
        this.justifyContent = justifyContent == null ? CSSJustify.FLEX_START : justifyContent;
        requestLayout();
    }
    public void setAlignItems(CSSAlign alignItems) {
        this.alignItems = alignItems == null ? CSSAlign.STRETCH : alignItems;
        requestLayout();
    }
    public void setFlexWrap(CSSWrap flexWrap) {
        this.flexWrap = flexWrap;
        requestLayout();
    }

    public void setPaddingLeft(int padding) {
        setPadding(padding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }
    public void setPaddingRight(int padding) {
        setPadding(getPaddingLeft(), getPaddingTop(), padding, getPaddingBottom());
    }
    public void setPaddingTop(int padding) {
        setPadding(getPaddingLeft(), padding, getPaddingRight(), getPaddingBottom());
    }
    public void setPaddingBottom(int padding) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), padding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        CSSNode root = new CSSNode();
        root.setFlexDirection(flexDirection);
        root.setJustifyContent(justifyContent);
        root.setAlignItems(alignItems);
        root.setWrap(flexWrap);
        root.setPadding(Spacing.LEFT, getPaddingLeft());
        root.setPadding(Spacing.TOP, getPaddingTop());
        root.setPadding(Spacing.RIGHT, getPaddingRight());
        root.setPadding(Spacing.BOTTOM, getPaddingBottom());
        root.setStyleWidth(widthMode == MeasureSpec.EXACTLY ? width : Float.NaN);
        root.setStyleHeight(heightMode == MeasureSpec.EXACTLY ? height : Float.NaN);

        laidOut.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ViewMeasure measure = new ViewMeasure(child);
            ((LayoutParams) child.getLayoutParams()).applyTo(measure.node);
            measure.node.setMeasureFunction(measure);
            root.addChildAt(measure.node, root.getChildCount());
            laidOut.add(measure);
        }

        // A box of the parent's size holds the root, so that an AT_MOST bound reaches the
        // children as their available size while the root keeps its content size.
        CSSNode box = new CSSNode();
        box.setAlignItems(CSSAlign.FLEX_START);
        box.setStyleWidth(widthMode == MeasureSpec.UNSPECIFIED ? Float.NaN : width);
        box.setStyleHeight(heightMode == MeasureSpec.UNSPECIFIED ? Float.NaN : height);
        box.addChildAt(root, 0);
        box.calculateLayout(layoutContext);

        // each child gets its computed size, unless its last measure was already that one
        for (ViewMeasure measure : laidOut) {
            int w = MeasureSpec.makeMeasureSpec(Math.round(measure.node.getLayoutWidth()), MeasureSpec.EXACTLY);
            int h = MeasureSpec.makeMeasureSpec(Math.round(measure.node.getLayoutHeight()), MeasureSpec.EXACTLY);
            if (measure.widthSpec != w || measure.heightSpec != h) {
                measure.view.measure(w, h);
            }
        }
        setMeasuredDimension(resolveSize(Math.round(root.getLayoutWidth()), widthMeasureSpec),
                resolveSize(Math.round(root.getLayoutHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (ViewMeasure measure : laidOut) {
            View child = measure.view;
            int left = Math.round(measure.node.getLayoutX());
            int top = Math.round(measure.node.getLayoutY());
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * Measures a child for css-layout: a size the node already has is exact, a size from the
     * parent's bound (or the child's max) is at most, NaN is unbounded. css-layout leaves a measured
     * size to the measure function, so min and max are applied here.
     */
    private static class ViewMeasure implements CSSNode.MeasureFunction {
        final View view;
        final CSSNode node = new CSSNode();
        int widthSpec = -1;
        int heightSpec = -1;

        ViewMeasure(View view) {
            this.view = view;
        }

        @Override
        public void measure(CSSNode node, float width, float height, MeasureOutput out) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            widthSpec = spec(width, isSet(node.getStyleWidth()) || isSet(node.getLayoutWidth()), lp.maxWidth);
            heightSpec = spec(height, isSet(node.getStyleHeight()) || isSet(node.getLayoutHeight()), lp.maxHeight);
            view.measure(widthSpec, heightSpec);
            out.width = bound(view.getMeasuredWidth(), lp.minWidth, lp.maxWidth);
            out.height = bound(view.getMeasuredHeight(), lp.minHeight, lp.maxHeight);
        }

        private static boolean isSet(float size) {
            return !Float.isNaN(size) && size >= 0;
        }

        private static int spec(float size, boolean exact, float max) {
            if (!exact && isSet(max) && !(size <= max)) {
                size = max;
            }
            if (Float.isNaN(size)) {
                return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            return MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(size)), exact ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }

        private static float bound(float size, float min, float max) {
            if (isSet(max)) {
                size = Math.min(size, max);
            }
            return isSet(min) ? Math.max(size, min) : size;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    // children added with other layout params keep their width and height
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    /**
     * A child's flexbox style. width and height are px; a negative one (MATCH_PARENT,
     * WRAP_CONTENT) is auto. The float sizes are px, NaN is unset; a side margin left NaN takes
     * margin.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public float flex;
        public float margin;
        public float marginLeft;
        public float marginRight;
        public float marginTop;
        public float marginBottom;
        public float minWidth;
        public float maxWidth;
        public float minHeight;
        public float maxHeight;
        public CSSAlign alignSelf;
        public CSSPositionType position;

        // MATCH_PARENT is auto here, and fills a Frame or other plain container
        public LayoutParams() {
            this(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            clearFlex();
        }

        public void setWidth(float width) {
            this.width = (int) width;
        }

        public void setHeight(float height) {
            this.height = (int) height;
        }

        public void clear() {
            width = MATCH_PARENT;
            height = MATCH_PARENT;
            clearFlex();
        }

        private void clearFlex() {
            flex = 0;
            margin = 0;
            marginLeft = marginRight = marginTop = marginBottom = Float.NaN;
            minWidth = maxWidth = minHeight = maxHeight = Float.NaN;
            alignSelf = CSSAlign.AUTO;
            position = CSSPositionType.RELATIVE;
        }

        void applyTo(CSSNode node) {
            // css-layout sizes no node from a style size of 0, so the least float stands for 0
            node.setStyleWidth(width > 0 ? width : width == 0 ? Float.MIN_VALUE : Float.NaN);
            node.setStyleHeight(height > 0 ? height : height == 0 ? Float.MIN_VALUE : Float.NaN);
            node.setFlex(flex);
            node.setMargin(Spacing.ALL, margin);
            node.setMargin(Spacing.LEFT, marginLeft);
            node.setMargin(Spacing.RIGHT, marginRight);
            node.setMargin(Spacing.TOP, marginTop);
            node.setMargin(Spacing.BOTTOM, marginBottom);
            // null (an unknown name in ViewManager's maps) keeps the css default
            node.setAlignSelf(alignSelf == null ? CSSAlign.AUTO : alignSelf);
            node.setPositionType(position == null ? CSSPositionType.RELATIVE : position);
            try {
                CSSStyle style = (CSSStyle) STYLE.get(node);
                style.minWidth = minWidth;
                style.maxWidth = maxWidth;
                style.minHeight = minHeight;
                style.maxHeight = maxHeight;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
