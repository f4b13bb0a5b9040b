/*
 * Builds a two-state view background from style keys read from either a JavaScript object or a
 * JSON object. Both setBackground overloads read the same eight keys and fill unset pressed values
 * from the normal ones. They turn sizes into pixels with DensityUtil.dipTopx and colors into
 * values with Color.colorValue, then install a StateListDrawable with a pressed shape and a
 * default shape. snap returns the view's drawing cache as a bitmap.
 */
package com.dratalin.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.json.JSONObject;

public class ViewUtils {
	/**
	 * Enables and builds the drawing cache, then returns that cache bitmap. The cache stays
	 * enabled on the view afterwards.
	 */
	public static Bitmap snap(View view) {
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/**
	 * Each key that is present replaces its default, and an undefined property keeps the
	 * transparent color or zero size. Numbers are truncated by intValue, so 4.7 becomes 4.
	 */
	public static void setBackground(final JSObject dict,View view) {
		String bgcolor = "#00000000";
		Integer cornerradius = 0;
		Integer borderwith = 0;
		String bordercolor = "#00000000";
		
		String pressed_bgcolor = "#00000000";
		Integer pressed_cornerradius = 0;
		Integer pressed_borderwidth = 0;
		String pressed_bordercolor = "#00000000";
		 
		String keys[] = {"bgcolor", "cornerradius", "borderwidth", "bordercolor",
				         "pressed_bgcolor", "pressed_cornerradius", "pressed_borderwidth", "pressed_bordercolor"};
		for (String key : keys) {
			JSValue property = dict.property(key);
			if (!property.isUndefined()) {
				if (key.equals("bgcolor")) {
					bgcolor = property.toString();
					continue;
				}

				if (key.equals("cornerradius")) {
					cornerradius = property.toNumber().intValue();
					continue;
				}

				if (key.equals("borderwidth")) {
					borderwith = property.toNumber().intValue();
					continue;
				}

				if (key.equals("bordercolor")) {
					bordercolor = property.toString();
					continue;
				}

				if (key.equals("pressed_bgcolor")) {
					pressed_bgcolor = property.toString();
					continue;
				}

				if (key.equals("pressed_cornerradius")) {
					pressed_cornerradius = property.toNumber().intValue();
					continue;
				}

				if (key.equals("pressed_borderwidth")) {
					pressed_borderwidth = property.toNumber().intValue();
					continue;
				}

				if (key.equals("pressed_bordercolor")) {
					pressed_bordercolor = property.toString();
					continue;
				}

			}
		}
		
		// A transparent pressed color or a zero pressed size falls back to the normal value. This
		// means an explicit transparent or zero pressed value cannot be set.
		if (pressed_bgcolor.equals("#00000000")) {
			pressed_bgcolor = bgcolor;
		}
		
		if (pressed_borderwidth == 0) {
			pressed_borderwidth = borderwith;
		}
		
		if (pressed_cornerradius == 0) {
			pressed_cornerradius = cornerradius;
		}
		
		if (pressed_bordercolor.equals("#00000000")) {
			pressed_bordercolor = bordercolor;
		}
		
	    // Corner radius and stroke width are given in dip and converted to pixels here, so one
	    // value looks alike across screen densities.
	    DensityUtil dpi = new DensityUtil(view.getContext());
	    
	    //正常状态
	    GradientDrawable bg = new GradientDrawable();
	    bg.setColor(new Color(bgcolor).colorValue());
		bg.setCornerRadius(dpi.dipTopx(cornerradius));
		bg.setStroke(dpi.dipTopx(borderwith), new Color(bordercolor).colorValue());
		
		//按下状态
		GradientDrawable pressed_bg = new GradientDrawable();
		pressed_bg.setColor(new Color(pressed_bgcolor).colorValue());
		pressed_bg.setCornerRadius(dpi.dipTopx(pressed_cornerradius));
		pressed_bg.setStroke(dpi.dipTopx(pressed_borderwidth), new Color(pressed_bordercolor).colorValue());
		
		// The pressed entry must come first. StateListDrawable uses the first matching state set,
		// and the empty set matches every state, so adding it first would hide the pressed look.
		StateListDrawable bgDrawable = new StateListDrawable();
		bgDrawable.addState(new int[] { android.R.attr.state_pressed },
				pressed_bg);
		bgDrawable.addState(new int[] {}, bg);

		view.setBackgroundDrawable(null);
		view.setBackgroundDrawable(bgDrawable); 

	}
	
	/**
	 * Matches the JSObject overload, but reads values with has, optString and optInt. A
	 * non-numeric size becomes 0 through optInt and then falls back to the normal value below.
	 */
	public static void setBackground(final JSONObject dict,View view) {
		String bgcolor = "#00000000"; 
		Integer cornerradius = 0;
		Integer borderwith = 0;
		String bordercolor = "#00000000";
		
		String pressed_bgcolor = "#00000000";
		Integer pressed_cornerradius = 0;
		Integer pressed_borderwidth = 0;
		String pressed_bordercolor = "#00000000";
		  
		String keys[] = {"bgcolor", "cornerradius", "borderwidth", "bordercolor",
				         "pressed_bgcolor", "pressed_cornerradius", "pressed_borderwidth", "pressed_bordercolor"};
		for (String key : keys) {
			if (dict.has(key)) {
				if (key.equals("bgcolor")) {
					bgcolor = dict.optString(key, "0xFFFFFF");
					continue;
				}

				if (key.equals("cornerradius")) {
					cornerradius = dict.optInt(key, 0);
					continue;
				}

				if (key.equals("borderwidth")) {
					borderwith = dict.optInt(key, 0);
					continue;
				}

				if (key.equals("bordercolor")) {
					bordercolor = dict.optString(key, "0xFFFFFF");
					continue;
				}

				
				if (key.equals("pressed_bgcolor")) {
					pressed_bgcolor = dict.optString(key, "0xFFFFFF");
					continue;
				}

				if (key.equals("pressed_cornerradius")) {
					pressed_cornerradius = dict.optInt(key, 0);
					continue;
				}

				if (key.equals("pressed_borderwidth")) {
					pressed_borderwidth = dict.optInt(key, 0);
					continue;
				}

				if (key.equals("pressed_bordercolor")) {
					pressed_bordercolor = dict.optString(key, "0xFFFFFF");
					continue;
				}

			}
		}
		
		// For example, with borderwidth 2 and no pressed_borderwidth, the pressed stroke is also 2
		// dip, and an unset pressed_bgcolor reuses bgcolor.
		if (pressed_bgcolor.equals("#00000000")) {
			pressed_bgcolor = bgcolor;
		}
		
		if (pressed_borderwidth == 0) {
			pressed_borderwidth = borderwith;
		}
		
		if (pressed_cornerradius == 0) {
			pressed_cornerradius = cornerradius;
		}
		
		if (pressed_bordercolor.equals("#00000000")) {
			pressed_bordercolor = bordercolor;
		}
		
	    DensityUtil dpi = new DensityUtil(view.getContext());
	    
	    //正常状态
	    GradientDrawable bg = new GradientDrawable();
	    bg.setColor(new Color(bgcolor).colorValue());
		bg.setCornerRadius(dpi.dipTopx(cornerradius));
		bg.setStroke(dpi.dipTopx(borderwith), new Color(bordercolor).colorValue());
		
		//按下状态
		GradientDrawable pressed_bg = new GradientDrawable();
		pressed_bg.setColor(new Color(pressed_bgcolor).colorValue());
		pressed_bg.setCornerRadius(dpi.dipTopx(pressed_cornerradius));
		pressed_bg.setStroke(dpi.dipTopx(pressed_borderwidth), new Color(pressed_bordercolor).colorValue());
		
		StateListDrawable bgDrawable = new StateListDrawable();
		bgDrawable.addState(new int[] { android.R.attr.state_pressed },
				pressed_bg);
		bgDrawable.addState(new int[] {}, bg);

		view.setBackgroundDrawable(null);
		view.setBackgroundDrawable(bgDrawable); 
		
	}

}
