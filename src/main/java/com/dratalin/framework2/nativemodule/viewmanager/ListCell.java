/*
 * A FlexLayout registered as "listcell" that adds nothing beyond its constructor.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;

public class ListCell extends FlexLayout{

    public static final String widgetName  = "listcell";

    public ListCell(Context context) {
        super(context);
    }

}
