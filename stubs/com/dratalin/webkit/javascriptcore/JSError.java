/*
 * Part of the JavaScriptCore binding stand-in on Rhino (see JSContext): a script Error object.
 */
package com.dratalin.webkit.javascriptcore;

public class JSError extends JSObject {
    public JSError(JSContext context, String message) {
        super(context.call(cx -> (Object) cx.newObject(context.scope, "Error", new Object[]{message})), context);
    }
}
