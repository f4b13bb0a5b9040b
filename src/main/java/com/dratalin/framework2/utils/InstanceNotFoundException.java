package com.dratalin.framework2.utils;

/**
 * Thrown by ObjcCache when no live object is cached under an id.
 */
public class InstanceNotFoundException extends Exception {
    public InstanceNotFoundException(String message) {
        super(message);
    }
}
