/*
 * Lays out one bar item as a horizontal flex row: an image stretched to the row height, a centred
 * title, and a badge that overlaps the content before it. BarItem fills it through the getters and
 * setBadge. setItem detaches the previous item so that two items do not update the same view.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratalin.framework2.R;
import com.dratalin.framework2.nativemodule.viewmanager.FlexLayout;
import com.dratalin.utils.Color;
import com.dratalin.utils.DensityUtil;
import com.dratalin.utils.GUID;
import com.facebook.csslayout.CSSAlign;
import com.facebook.csslayout.CSSFlexDirection;
import com.facebook.csslayout.CSSJustify;

public class BarItemView extends FlexLayout {
    private BarItem item;
    private TextView titleView;
    private ImageView imageView;
    private TextView badgeView;

    public BarItem getItem() {
        return item;
    }

    public void setItem(BarItem item) {
        // Clearing the old item's view reference stops it from writing to this view after
        // reassignment; the new item is not attached to this view here.
        if (this.item != null && this.item != item) {
            this.item.setView(null);
        }
        this.item = item;
    }

    public BarItemView(Context context) {
        super(context);
        setId(GUID.generateViewId());
        setJustifyContent(CSSJustify.CENTER);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);


        imageView = new ImageView(context);
        // At least 32 dp wide, converted to pixels for the screen density.
        imageView.setMinimumWidth(new DensityUtil(context).dipTopx(32));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        badgeView = new TextView(context);
        badgeView.setTextSize(12);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setBackgroundResource(R.drawable.badge);
        badgeView.setTextColor(new Color("#ffffff").colorValue());
        // Stays hidden until setBadge receives a non-empty value other than "0".
        badgeView.setVisibility(View.GONE);
        layoutSubviews();
    }

    protected void layoutSubviews() {
        setFlexDirection(CSSFlexDirection.ROW);

        LayoutParams ilp = new LayoutParams();
        ilp.alignSelf = CSSAlign.STRETCH;

        LayoutParams tlp = new LayoutParams();
        tlp.alignSelf = CSSAlign.CENTER;

        int badgeSize = new DensityUtil(getContext()).dipTopx(17);
        // A 17 dp square. At density 2 it is 34 px, and its left margin becomes -26 px because the
        // +8 is in pixels, not dp.
        LayoutParams blp = new LayoutParams(badgeSize, badgeSize);
        // overlap the badge onto the preceding content
        blp.marginLeft = -badgeSize + 8;

        // Children are added in display order, so the badge comes last and overlaps the title.
        addView(imageView, ilp);
        addView(titleView, tlp);
        addView(badgeView, blp);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public ImageView getImageView() {
        return imageView;

    }

    public TextView getBadgeView() {
        return badgeView;
    }

    public void setBadge(String badge) {
        badgeView.setText(badge);
        // Text is set even when hidden; a badge of "0" given as a string is hidden as well.
        if (null != badge && !badge.equals("") && !badge.equals("0")) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
}
