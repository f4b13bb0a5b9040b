/*
 * Holds the key names used in a view element's JSON and JS handle, among them the native and
 * context ids that Web reads by their literal values.
 */
package com.dratalin.framework2.utils;

public class DEFINE {
    public static final String NATIVE_ID_KEY = "__native_id";
    public static final String VIEWELEMENT_CHILDREN_KEY = "children";
    public static final String VIEWELEMENT_CONTEXTID_KEY = "__context_id";
    public static final String VIEWELEMENT_ATTRIBUTES_KEY = "attribute";
    public static final String VIEWELEMENT_LAYOUT_KEY = "layout";
    public static final String VIEWELEMENT_TOUCHEVENT_KEY = "touchHandle";
}
