/*
 * Part of the JavaScriptCore binding stand-in on Rhino (see JSContext): a script object. Made
 * with an interface, its script object carries the interface's methods as functions that call
 * this Java object: arguments convert to the declared parameter types (a lone JSValue[] takes
 * them all) and results convert back; a Java exception reaches the script as an Error.
 */
package com.dratalin.webkit.javascriptcore;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class JSObject extends JSValue {

    public JSObject(JSContext context) {
        super(context, context.call(cx -> cx.newObject(context.scope)));
    }

    public JSObject(JSContext context, Class<?> iface) {
        this(context);
        ScriptableObject object = (ScriptableObject) value;
        object.associateValue(JAVA_OBJECT, this);
        for (Method method : iface.getDeclaredMethods()) {
            method.setAccessible(true);
            object.put(method.getName(), object, new ExportedFunction(method));
        }
    }

    public JSObject(JSContext context, Class<?> iface, Class<?> subclass) {
        this(context, iface);
    }

    JSObject(Object value, JSContext context) {
        super(context, value);
    }

    private Scriptable scriptable(Context cx) {
        return ScriptRuntime.toObject(cx, context.scope, value);
    }

    public JSValue property(String name) {
        return new JSValue(context, get(cx -> ScriptableObject.getProperty(scriptable(cx), name)));
    }

    public void property(String name, Object value) {
        Object jsValue = toJS(context, value);
        context.call(cx -> {
            ScriptableObject.putProperty(scriptable(cx), name, jsValue);
            return null;
        });
    }

    public JSValue propertyAtIndex(int index) {
        return new JSValue(context, get(cx -> ScriptableObject.getProperty(scriptable(cx), index)));
    }

    private Object get(java.util.function.Function<Context, Object> getter) {
        try {
            Object result = context.call(getter);
            return result == Scriptable.NOT_FOUND ? Undefined.instance : result;
        } catch (RuntimeException e) {
            throw new JSException(context, e.getMessage());
        }
    }

    public String[] propertyNames() {
        return context.call(cx -> {
            List<String> names = new ArrayList<>();
            for (Object id : scriptable(cx).getIds()) {
                names.add(id.toString());
            }
            return names.toArray(new String[0]);
        });
    }

    public boolean isFunction() {
        return value instanceof Function;
    }

    public JSValue callAsFunction(JSObject thiz, JSValue[] args) {
        if (!isFunction()) {
            throw new JSException(context, "TypeError: " + this + " is not a function");
        }
        Object[] jsArgs = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < jsArgs.length; i++) {
            jsArgs[i] = toJS(context, args[i]);
        }
        return new JSValue(context, context.guard(cx -> {
            Scriptable self = thiz != null && thiz.value instanceof Scriptable ? (Scriptable) thiz.value : context.scope;
            return ((Function) value).call(cx, context.scope, self, jsArgs);
        }));
    }

    /** A script function that calls a method of this Java object; a Function, so apply and call work. */
    private class ExportedFunction extends BaseFunction {
        private final Method method;

        ExportedFunction(Method method) {
            super(context.scope, ScriptableObject.getFunctionPrototype(context.scope));
            this.method = method;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Class<?>[] types = method.getParameterTypes();
            Object[] javaArgs = new Object[types.length];
            if (types.length == 1 && types[0] == JSValue[].class) {
                JSValue[] all = new JSValue[args.length];
                for (int i = 0; i < args.length; i++) {
                    all[i] = new JSValue(context, args[i]);
                }
                javaArgs[0] = all;
            } else {
                for (int i = 0; i < types.length; i++) {
                    javaArgs[i] = toJava(types[i], i < args.length ? args[i] : Undefined.instance);
                }
            }
            try {
                Object result = method.invoke(JSObject.this, javaArgs);
                return method.getReturnType() == void.class ? Undefined.instance : toJS(context, result);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw ScriptRuntime.constructError("Error", cause instanceof JSException ? cause.getMessage() : cause.toString());
            } catch (IllegalAccessException e) {
                throw ScriptRuntime.constructError("Error", e.toString());
            }
        }

        private Object toJava(Class<?> type, Object arg) {
            boolean missing = arg == null || arg == Undefined.instance;
            if (type == String.class) {
                return missing ? null : ScriptRuntime.toString(arg);
            } else if (type == Number.class || type == Double.class || type == double.class) {
                return missing && !type.isPrimitive() ? null : (Double) ScriptRuntime.toNumber(arg);
            } else if (type == int.class || type == Integer.class) {
                return ScriptRuntime.toInt32(arg);
            } else if (type == long.class || type == Long.class) {
                return (long) ScriptRuntime.toNumber(arg);
            } else if (type == boolean.class || type == Boolean.class) {
                return ScriptRuntime.toBoolean(arg);
            } else if (type == JSObject.class) {
                return new JSValue(context, arg).asObject();
            } else if (type == JSValue.class) {
                return new JSValue(context, arg);
            }
            return Context.jsToJava(arg, type);
        }
    }
}
