/*
 * Stand-in for the Java-facing part of the native library framework2, which can't be had here:
 * stubs/jni/framework2.c implements ExternalAPI.externalBinding by calling create, which makes the
 * binding object. Its _inline_script('union') gives the bootstrap: a function of process that
 * returns a function running the main script's source with process in scope.
 */
package com.dratalin.framework2;

import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;

interface Binding {
    String _inline_script(String name);
}

public class UnionBinding extends JSObject implements Binding {
    static final String UNION = "(function(process){ return function(main){"
            + " return (new Function('process', main))(process); } })";

    private UnionBinding(JSContext context) {
        super(context, Binding.class);
    }

    /** Called from native code: the ref of a new binding object in the context behind ctxRef. */
    static long create(long ctxRef) {
        return new UnionBinding(JSContext.fromRef(ctxRef)).valueRef();
    }

    @Override
    public String _inline_script(String name) {
        return "union".equals(name) ? UNION : null;
    }
}
