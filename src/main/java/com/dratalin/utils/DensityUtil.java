/*
 * Converts sizes between dp, px and sp using the display metrics of the given context, and reads
 * the pixel size of the default display through NavigationActivity.shareActivity. dipTopx uses the
 * metrics cached when the object is built, while the other conversions read the metrics again on
 * every call. shareActivity must be non-null before either screen-size method is called.
 */
package com.dratalin.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;

public class DensityUtil {
    private Context context;
    private DisplayMetrics displayMetrics;

    public DensityUtil(Context context) {
        this.context= context;
        displayMetrics= context.getResources().getDisplayMetrics();
    }

    public int dipTopx(float dpValue) {
        // applyDimension multiplies dp by density, and the cast truncates: 10dp at density 2.75
        // gives 27.5 and then 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
    }

    public int dipTopx(Object obj) {
        float value= Float.NaN;
        // Numbers and numeric strings are turned into a float; any other type leaves the value as
        // NaN. A null obj throws at getClass.
        if(Number.class.isAssignableFrom(obj.getClass())){
            value= ((Number)obj).floatValue();
        }else if(String.class.isAssignableFrom(obj.getClass())){
            value= new Float((String)obj);
        }
        return value==Float.NaN?0:dipTopx(value);
    }
    /**
     * Uses the same type rules as dipTopx(Object), but returns the raw float, which is NaN for
     * unsupported types.
     */
    public float castToFloat(Object obj){
        if(Number.class.isAssignableFrom(obj.getClass())){
            return ((Number)obj).floatValue();
        }else if(String.class.isAssignableFrom(obj.getClass())){
            return new Float((String)obj);
        }
        return Float.NaN;
    }
    public  int pxTodip(double pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest dp: 100px at density
        // 3 gives 33.33 and then 33.
        return (int) (pxValue / scale + 0.5);
    }

    public float pxToSp(float pxValue) {
        // scaledDensity includes the user's font scale, so the sp results follow the system text
        // size; results are not rounded.
        final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return pxValue / scaledDensity;
    }

    public float spToPx(float spValue) {
        final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (spValue * scaledDensity);
    }

    public float density() {
        return context.getResources().getDisplayMetrics().density;
    }
    public int screenWidth() {


         Display display = NavigationActivity.shareActivity.getWindowManager().getDefaultDisplay();
        int width;
        // API 13 and later use getSize, and older versions fall back to getWidth; both give
        // pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        else
        {
            width = display.getWidth(); // deprecated
        }
        return width;
    }
    public static  int screenHeight() {

        Display display = NavigationActivity.shareActivity.getWindowManager().getDefaultDisplay();
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        }
        else
        {
            height = display.getHeight(); // deprecated
        }
        return height;
    }
}
