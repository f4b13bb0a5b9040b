/*
 * Part of the JavaScriptCore binding stand-in on Rhino (see JSContext): a string that native
 * calls take by ref.
 */
package com.dratalin.webkit.javascriptcore;

import java.util.HashMap;
import java.util.Map;

public class JSString {
    private static final Map<Long, String> STRINGS = new HashMap<>();
    private final String string;

    public JSString(String string) {
        this.string = string;
    }

    public long stringRef() {
        synchronized (STRINGS) {
            long ref = STRINGS.size() + 1;
            STRINGS.put(ref, string);
            return ref;
        }
    }

    static String stringAt(long ref) {
        synchronized (STRINGS) {
            return STRINGS.get(ref);
        }
    }
}
