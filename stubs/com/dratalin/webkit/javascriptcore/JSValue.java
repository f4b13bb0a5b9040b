/*
 * Part of the JavaScriptCore binding stand-in on Rhino (see JSContext): one script value.
 */
package com.dratalin.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class JSValue {
    static final String JAVA_OBJECT = "__java_object__";

    protected JSContext context;
    Object value;

    public JSValue(JSContext context) {
        this(context, Undefined.instance);
    }

    public JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = toJS(context, value);
    }

    public JSValue(long ref, JSContext context) {
        this(context, context.valueAt(ref));
    }

    static Object toJS(JSContext context, Object value) {
        if (value instanceof JSValue) {
            return ((JSValue) value).value;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value == null || value instanceof Number || value instanceof Boolean
                || value instanceof Scriptable || value == Undefined.instance) {
            return value;
        }
        return context.call(cx -> Context.javaToJS(value, context.scope));
    }

    /** Parses JSON text in a context; both are given and returned as refs. */
    public static long makeFromJSONString(long ctxRef, long stringRef) {
        JSContext context = JSContext.fromRef(ctxRef);
        String json = JSString.stringAt(stringRef);
        return context.addRef(context.guard(cx -> NativeJSON.parse(cx, context.scope, json, (c, s, t, a) -> a[1])));
    }

    public JSContext getContext() {
        return context;
    }

    public boolean isObject() {
        return value instanceof Scriptable;
    }

    public boolean isUndefined() {
        return value == Undefined.instance;
    }

    public boolean isString() {
        return value instanceof CharSequence;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    /** The value as an object; the Java object behind an exported object is handed back as is. */
    public JSObject toObject() {
        if (value == null || value == Undefined.instance) {
            throw new JSException(context, "TypeError: " + value + " is not an object");
        }
        return asObject();
    }

    JSObject asObject() {
        if (value instanceof ScriptableObject) {
            Object java = ((ScriptableObject) value).getAssociatedValue(JAVA_OBJECT);
            if (java != null) {
                return (JSObject) java;
            }
        }
        return this instanceof JSObject ? (JSObject) this : new JSObject(value, context);
    }

    @Override
    public String toString() {
        return value instanceof CharSequence ? value.toString() : context.call(cx -> ScriptRuntime.toString(value));
    }

    public Double toNumber() {
        return context.call(cx -> ScriptRuntime.toNumber(value));
    }

    public Boolean toBoolean() {
        return ScriptRuntime.toBoolean(value);
    }

    public Long valueRef() {
        return context.addRef(value);
    }
}
