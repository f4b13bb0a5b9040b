/*
 * Stand-in for the JavaScriptCore binding (com.dratalin.webkit.javascriptcore), which ran on
 * JavaScriptCore through native code that can't be had here. It runs scripts on Mozilla Rhino.
 * A context is also its global object. One lock per context serializes every use, so calls may
 * come from any thread. Refs are handles into a context's table of values.
 */
package com.dratalin.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class JSContext extends JSObject {
    public interface IJSExceptionHandler {
        void handle(JSException exception);
    }

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected void onContextCreated(Context cx) {
            super.onContextCreated(cx);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
        }
    };
    private static final Map<Long, JSContext> CONTEXTS = new HashMap<>();
    private static long nextContextRef = 1;

    final Scriptable scope;
    private final long ref;
    private final Map<Long, Object> values = new HashMap<>();
    private long nextValueRef = 1;
    private IJSExceptionHandler exceptionHandler;

    public JSContext() {
        super((Object) null, null);
        context = this;
        value = scope = call(cx -> cx.initStandardObjects());
        synchronized (CONTEXTS) {
            ref = nextContextRef++;
            CONTEXTS.put(ref, this);
        }
    }

    /** The context behind a ref, for the native side of the binding. */
    public static JSContext fromRef(long ref) {
        synchronized (CONTEXTS) {
            return CONTEXTS.get(ref);
        }
    }

    public long ctxRef() {
        return ref;
    }

    public void setExceptionHandler(IJSExceptionHandler handler) {
        exceptionHandler = handler;
    }

    public JSValue evaluateScript(String script) {
        return new JSValue(this, (Object) guard(cx -> cx.evaluateString(scope, script, "script", 1, null)));
    }

    /** Runs an action with this context entered on the calling thread, one thread at a time. */
    synchronized <T> T call(Function<Context, T> action) {
        return FACTORY.call(action::apply);
    }

    /**
     * Like call, for running script: a script error becomes a JSException, which goes to the
     * exception handler when one is set (the result is then undefined) and is thrown otherwise.
     */
    <T> Object guard(Function<Context, T> action) {
        try {
            return call(action);
        } catch (RhinoException e) {
            JSException exception = new JSException(this, e.details() + "\n" + e.getScriptStackTrace());
            if (exceptionHandler == null) {
                throw exception;
            }
            exceptionHandler.handle(exception);
            return org.mozilla.javascript.Undefined.instance;
        }
    }

    synchronized long addRef(Object value) {
        long valueRef = nextValueRef++;
        values.put(valueRef, value);
        return valueRef;
    }

    synchronized Object valueAt(long valueRef) {
        return values.containsKey(valueRef) ? values.get(valueRef) : org.mozilla.javascript.Undefined.instance;
    }
}
