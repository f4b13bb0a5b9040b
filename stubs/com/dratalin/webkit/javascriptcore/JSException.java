/*
 * Part of the JavaScriptCore binding stand-in on Rhino (see JSContext): a script error.
 */
package com.dratalin.webkit.javascriptcore;

public class JSException extends RuntimeException {
    public JSException(JSContext context, String message) {
        super(message);
    }
}
