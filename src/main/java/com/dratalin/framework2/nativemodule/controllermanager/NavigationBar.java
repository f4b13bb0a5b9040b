/*
 * Draws a fixed-height bar as one flex row: back item, left slot, a title taking the spare width,
 * and right items. It shows one NavigationItem at a time; setItem and
 * NavigationItem.setNavigationBar bind the pair both ways, after which the item's setters write
 * straight into these views. Right item views are pooled and reused, and hiding sets the layout
 * height to zero.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.dratalin.framework2.nativemodule.viewmanager.FlexLayout;
import com.dratalin.utils.Color;
import com.dratalin.utils.DensityUtil;
import com.facebook.csslayout.CSSAlign;
import com.facebook.csslayout.CSSFlexDirection;
import com.facebook.csslayout.CSSJustify;

import java.util.ArrayList;
import java.util.List;

public class NavigationBar extends LinearLayout {

	/**
	 * Back button: a chevron image and a title in a centred row, the chevron redrawn from SVG
	 * whenever the title colour changes.
	 */
	class BackBarItemView extends BarItemView{

		BackBarItemView(Context context) {
			super(context);
			// Draws the chevron once at creation in #CCCCCC, the same default tint as
			// NavigationItem.
			setTitleColor(new Color("#CCCCCC"));
		}

		@Override
		protected void layoutSubviews() {
			setFlexDirection(CSSFlexDirection.ROW);
			setJustifyContent(CSSJustify.CENTER);
			addView(getImageView(),new LayoutParams());

			LayoutParams tlp = new LayoutParams();
			tlp.alignSelf=CSSAlign.CENTER;
			addView(getTitleView(), tlp);
		}

		public void setTitle(String title) {
			getTitleView().setText(title);
		}

		public void setTitleColor(Color color){
			getTitleView().setTextColor(color.colorValue());
			updateImageIcon(color);
		}

		/**
		 * Only logs; the back item is shown or hidden through NavigationBar.setBackItemHidden.
		 */
		public void setHidden(Boolean navHidden) {
			Log.d("setHidden","setHidden"+navHidden);
		}

		/**
		 * Renders a 90 by 200 SVG polygon filled with the colour into a bitmap of the document
		 * size; any failure is logged and the previous image stays.
		 */
		private void updateImageIcon(Color color){
			try {
				String svgString = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"90\" height=\"200\" version=\"1.1\">\n" +
						"\n" +
						"<polygon points=\"70,60 20,100 70,140 70,130 30,100, 70,70\"" +
						" style=\"fill:"+color.hexString(false)+";\"/>\n" +
						"\n" +
						"</svg>";

				SVG svg = SVG.getFromString(svgString);
				svg.setDocumentViewBox(0,0,90,200);

				Bitmap bm = Bitmap.createBitmap((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
				Canvas bmcanvas = new Canvas(bm);
				svg.renderToCanvas(bmcanvas);


				getImageView().setImageBitmap(bm);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}


	public static final int HEIGHT=44;
	private FlexLayout contentView;

	private FlexLayout leftView;
	private TextView titleView;
	private BackBarItemView backView;
	private FlexLayout rightView;
	/**
	 * Grows to the largest right-item count seen; nothing here removes from it.
	 */
	private List<BarItemView> rightViewItems = new ArrayList<>();
	
	private View seperatorLine;
	private Boolean hidden=false;
	private String tintColor;

	public NavigationItem getItem() {
		return item;
	}

	private NavigationItem item;

	public NavigationBar(Context context) {
		super(context);

		setOrientation(VERTICAL);
		setGravity(Gravity.BOTTOM);

		contentView=new FlexLayout(context);
		contentView.setFlexDirection(CSSFlexDirection.ROW);
		contentView.setAlignItems(CSSAlign.STRETCH);

		addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		backView =new BackBarItemView(context);

		leftView=new FlexLayout(context);
		leftView.setFlexDirection(CSSFlexDirection.ROW);

		titleView =new TextView(context);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setHeight(-1);
		titleView.setTextSize(18);

		titleView.setPadding(new DensityUtil(context).dipTopx(18),0,0,0);

		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);

	    TextPaint tp = titleView.getPaint();
	    tp.setFakeBoldText(true);
		
		rightView =new FlexLayout(context);
		rightView.setFlexDirection(CSSFlexDirection.ROW);
		// These adds fix the left-to-right order; setBackItemHidden reinserts the back view at
		// index 0 to keep it first, and the title gets flex 1 to fill what the others leave.
		contentView.addView(backView, new FlexLayout.LayoutParams());
		contentView.addView(leftView, new FlexLayout.LayoutParams());

		contentView.addView(titleView, new FlexLayout.LayoutParams());

		contentView.addView(rightView, new FlexLayout.LayoutParams());

		((FlexLayout.LayoutParams)titleView.getLayoutParams()).flex=1.0f;
		((FlexLayout.LayoutParams)rightView.getLayoutParams()).margin=new DensityUtil(context).dipTopx(7f);
	}
	
	public TextView getTitleView() {
		return titleView;
	}

	public BackBarItemView getBackView() {
		return backView;
	}

	/**
	 * Grows the pool, detaches all views, then binds them in reverse. Example: items [A, B, C]
	 * give view 0 to C, view 1 to B and view 2 to A, added in that order, so A ends up rightmost.
	 * Extra pooled views stay detached.
	 */
	public void updateRightView(){
		if (item!=null){
			List<BarItem> rightItems = item.getRightItems();
			int increaseCount=rightItems.size()-rightViewItems.size();
			for (int index=0;index<increaseCount;index++){
				rightViewItems.add(new BarItemView(getContext()));
			}
			rightView.removeAllViews();
			for (int index=0;index<rightItems.size();index++){
				BarItemView itemView= rightViewItems.get(index);
				rightItems.get(rightItems.size()-index-1).setView(itemView);
				rightView.addView(itemView, new FlexLayout.LayoutParams());
			}
		}
	}

	public void setItem(NavigationItem item) {
		if (this.item!=item){
			if (this.item!=null){
				this.item.setNavigationBar(null);
			}
			// Set before item.setNavigationBar(this): if the item was bound to another bar, that
			// call comes back through setItem with this item, and the equality check ends it. A
			// null item keeps the colours and height.
			this.item=item;
			if (item==null){
				titleView.setText(null);
				rightView.removeAllViews();
			}else{
				item.setNavigationBar(this);
				titleView.setText(item.getTitle());
				titleView.setTextColor(item.getTitleColor().colorValue());
				// The item's hidden flag (unset counts as shown). This also refreshes the layout
				// height after an item switch.
				setHidden(Boolean.TRUE.equals(item.getHidden()));
				updateRightView();
				this.backView.setTitleColor(new Color(item.getTintColor()));
				setBackgroundColor(item.getBackgroundColor().colorValue());
			}
		}
	}

	public boolean isBackItemHidden() {
		return backItemHidden;
	}

	// The back item is in the bar from the start, so it counts as shown until set.
	private Boolean backItemHidden=false;
	/**
	 * Adding only when the back view has no parent keeps it from being added twice.
	 */
	public void setBackItemHidden(Boolean backItemHidden) {
		if(backItemHidden){
			contentView.removeView(backView);
		}else{
			if(backView.getParent()==null){
				contentView.addView(backView, 0, new FlexLayout.LayoutParams());
				((FlexLayout.LayoutParams)backView.getLayoutParams()).marginLeft=10f;
			}
		}
		this.backItemHidden = backItemHidden;
	}

	public String getTintColor() {
		return tintColor;
	}

	public Boolean getHidden() {
		return hidden;
	}

	/**
	 * Needs the bar attached with layout params and a parent, as initContentView provides; the
	 * height becomes 0 or HEIGHT dp converted to pixels.
	 */
	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
		if(this.hidden){ // 隐藏
			this.getLayoutParams().height=0;
		}else{
			this.getLayoutParams().height=new DensityUtil(getContext()).dipTopx(HEIGHT);
		}
		this.getParent().requestLayout();

	}
}
