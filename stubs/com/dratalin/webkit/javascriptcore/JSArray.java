/*
 * Part of the JavaScriptCore binding stand-in on Rhino (see JSContext): a script array by ref.
 */
package com.dratalin.webkit.javascriptcore;

public class JSArray extends JSObject {
    public JSArray(long ref, JSContext context) {
        super(context.valueAt(ref), context);
    }

    public int length() {
        return property("length").toNumber().intValue();
    }

    public JSValue get(int index) {
        return propertyAtIndex(index);
    }
}
