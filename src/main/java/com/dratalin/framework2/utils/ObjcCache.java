/*
 * Maps live objects to string ids so that native objects can be found again from an id the JS side
 * holds. Ids come from a widget's JS handle or from GUID. Entries live in a WeakHashMap keyed by
 * the object, and lookup scans that map by value. All access to the map goes through synchronized
 * methods.
 */
package com.dratalin.framework2.utils;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.utils.GCNotification;
import com.dratalin.utils.GUID;
import com.dratalin.webkit.javascriptcore.JSObject;

import java.util.Set;
import java.util.WeakHashMap;

public class ObjcCache {

    /**
     * Weak keys mean an entry disappears once its object is collected; nothing stops two objects
     * from sharing an id.
     */
    private static WeakHashMap<Object, String> WEAK_OBJ_TABLE = new WeakHashMap<>(2048);

    static {
        GCNotification.registerAction(new GCNotification.Action() {
            @Override
            public void run() {
                gc_OBJ_ID_TABLE();
            }
        });
    }

    private static void gc_OBJ_ID_TABLE () {
    }

    /**
     * A widget whose handle carries __native_id keeps that id; any other object, or a widget
     * without a handle, gets GUID.getObjId. Caching again replaces the object's earlier id.
     */
    public static String nativeID (Object obj) {
        String native_id = null;
        if (ViewManager.FlexWidget.class.isAssignableFrom(obj.getClass())) {
            JSObject object = ((ViewManager.FlexWidget)obj).getJSHandle();
            if (object!= null) {
                native_id = object.property("__native_id").toString();
            }
        }
        return nativeID(obj, native_id != null ? native_id : GUID.getObjId(obj));
    }

    public static String nativeID (Object obj, String id) {
        cacheObj(obj, id);
        return id;
    }

    public static synchronized void cacheObj (Object obj, String id) {
        WEAK_OBJ_TABLE.put(obj, id);
    }

    /**
     * With several objects under one id, the first met in iteration is returned. An id absent from
     * the values throws not found; the released message covers the case where the scan finds no
     * match.
     */
    public static synchronized <T> T findObj (String id) throws InstanceNotFoundException {
        if (WEAK_OBJ_TABLE.containsValue(id)) {
            Set<Object> keySet = WEAK_OBJ_TABLE.keySet();
            for (Object obj: keySet) {
                if (WEAK_OBJ_TABLE.get(obj).equals(id)) {
                    return (T) obj;
                }
            }
            throw new InstanceNotFoundException("Object with id < " + id + " > has been released, this may be serious error.");
        } else {
            throw new InstanceNotFoundException("Object with id < " + id + " > not found, this may be serious error.");
        }
    }

    public static synchronized boolean hasCache (String id) {
        return WEAK_OBJ_TABLE.containsValue(id);
    }

    /**
     * Removes only the first object found for the id; a missing id is printed, not thrown.
     */
    public static synchronized void removeCache (String id) {
        try {
            Object obj = findObj(id);
            WEAK_OBJ_TABLE.remove(obj);
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static <T> T nativeOBJ (String id) throws InstanceNotFoundException{
        return findObj(id);
    }
}
