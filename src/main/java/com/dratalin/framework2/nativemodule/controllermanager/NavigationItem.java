/*
 * Holds what one bar shows: title, colours, hidden flag, back-item mode, tint and right items.
 * Title, colours and hidden are stored whether or not a bar is bound and written to it when bound,
 * with null replaced by an empty title, black, white or false. Right items, back-item mode and
 * tint are stored only while bound.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import com.dratalin.utils.Color;

import java.util.ArrayList;
import java.util.List;

public class NavigationItem {
	private String title;
	private Color titleColor;

	/**
	 * Starts null; NavigationBar.setItem treats null as shown.
	 */
	private Boolean hidden;
	private Color backgroundColor;
	public List<BarItem> getRightItems() {
		return rightItems;
	}

	/**
	 * Unbound calls, or the same list again, are dropped and the old list is kept.
	 */
	public void setRightItems(List<BarItem> rightItems) {
		if(this.navigationBar!=null && this.rightItems!=rightItems) {
			this.rightItems = rightItems;
			navigationBar.updateRightView();
		}
	}

    public NavigationBar getNavigationBar() {
        return navigationBar;
    }

    /**
     * Binding to a different bar first clears this item from the old bar, then is routed through
     * the new bar's setItem. Unbinding detaches the views from every right item. Rebinding to the
     * same bar does nothing.
     */
    public void setNavigationBar(NavigationBar navigationBar) {
		if (this.navigationBar!=null) {
			if(this.navigationBar==navigationBar){
				return;
			}else if(navigationBar!=null){
				this.navigationBar.setItem(null);
				navigationBar.setItem(this);
			}else{
				for (BarItem item:this.rightItems){
					item.setView(null);
				}
			}
		}
        this.navigationBar = navigationBar;
    }

    private NavigationBar navigationBar;

	public String getShowBackItem() {
		return showBackItem;
	}


	/**
	 * Only "true" and "false", case ignored, change the bar; any other value, such as the initial
	 * "default", is stored and leaves the back item to the push and pop logic.
	 */
	private String showBackItem="default";
	private List<BarItem> rightItems;

	public void setShowBackItem(String showBackItem) {
		if(navigationBar!=null) {
			this.showBackItem = showBackItem;
			if (showBackItem.equalsIgnoreCase("false")) {
				this.navigationBar.setBackItemHidden(true);
			}
			if (showBackItem.equalsIgnoreCase("true")) {
				this.navigationBar.setBackItemHidden(false);
			}
		}
	}

	public String getTintColor() {
		return tintColor;
	}

	public void setTintColor(String tintColor) {
		if (this.navigationBar!=null) {
			this.tintColor = tintColor;
			this.navigationBar.getBackView().setTitleColor(new Color(tintColor));
		}
	}

	/**
	 * Matches the colour BackBarItemView draws with before any item sets one.
	 */
	private String tintColor="#CCCCCC";

	public NavigationItem(){
		// Sets the list, title and colour defaults; hidden stays null.
		clear();
	}
	private void clear() {
		rightItems=new ArrayList<>();
		title="";
		titleColor=new Color("black");
		backgroundColor=new Color("white");
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		if (title==null){
			title="";
		}
		if (navigationBar!=null){
			navigationBar.getTitleView().setText(title);
		}
		this.title = title;
	}

	public Color getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(Color titleColor) {
		if (titleColor==null){
			titleColor=new Color("black");
		}
		if (navigationBar!=null){
			navigationBar.getTitleView().setTextColor(titleColor.colorValue());
		}
		this.titleColor = titleColor;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hiddenNav) {
		// A null argument is stored as FALSE, so getHidden is non-null after this call.
		hidden=hiddenNav!=null?hiddenNav:Boolean.FALSE;
		if (navigationBar!=null){
			navigationBar.setHidden(hidden);
		}
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		if (backgroundColor==null){
			backgroundColor=new Color("white");
		}
		if(navigationBar!=null){
			navigationBar.setBackgroundColor(backgroundColor.colorValue());
		}
		this.backgroundColor = backgroundColor;
	}

}
