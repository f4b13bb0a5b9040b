/*
 * Attaches key/value pairs to arbitrary host objects without keeping the hosts alive, much like a
 * side table keyed by identity. Each public entry point and the GC callback lock on
 * Associate.class before touching the two static maps. Hosts are found through an id string from
 * GUID.getObjId, which leads to a single WeakReference that is then used as the key for the host's
 * value map. A Weak policy stores the value itself behind a WeakReference. A GC notification later
 * prunes collected hosts and cleared weak values.
 */
package com.dratalin.utils;

import android.util.Log;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Associate
{
    static String TAG = "Associate";

    /**
     * Each id maps to the one WeakReference created for that host, and that reference is the only
     * way to reach the host's entry in AssociateMap.
     */
    private static Map<String, WeakReference<Object>> AssociateIndex = new HashMap<String, WeakReference<Object>>();
    /**
     * Lookups here depend on reusing the exact reference instance taken from AssociateIndex, since
     * a freshly created WeakReference would be a different key.
     */
    private static Map<WeakReference<Object>, Map<String, Pair<Policy, Object>>> AssociateMap = new HashMap<WeakReference<Object>, Map<String, Pair<Policy, Object>>>();

    public static class AssociateObjectNotFoundException extends Exception
    {
        private Throwable ex;

        public AssociateObjectNotFoundException()
        {
            super((Throwable) null);
        }

        public AssociateObjectNotFoundException(String detailMessage)
        {
            super(detailMessage, null);
        }

        public AssociateObjectNotFoundException(String detailMessage, Throwable exception)
        {
            super(detailMessage);
            ex = exception;
        }

        public Throwable getException()
        {
            return ex;
        }

        @Override
        public Throwable getCause()
        {
            return ex;
        }
    }

    static
    {
        GCNotification.registerAction(new GCNotification.Action()
        {

            @Override
            public void run()
            {
                synchronized (Associate.class)
                {
                    GCAssociateMap();
                }
            }
        });
    }

    public static enum Policy
    {
        Strong, Weak
    }

    public static void set(Object host, String key, Object value, Policy policy)
    {
        synchronized (Associate.class)
        {
            set_associate(host, key, value, policy);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object host, String key) throws AssociateObjectNotFoundException
    {
        synchronized (Associate.class)
        {
            try
            {
                T obj = (T) get_associate(host, key);
                if (obj == null)
                {
                    throw new AssociateObjectNotFoundException("Associate Object with key < " + key + " > for Object< " + host + " > not found.");
                }
                return obj;
            }
            catch (Exception e)
            {
                throw new AssociateObjectNotFoundException(e.getMessage());
            }

        }
    }

    private static void GCAssociateMap()
    {
        // Ids and keys are gathered into lists and removed only after each loop, so that the maps
        // are not changed while their key-set iterators are in use.
        ArrayList<String> need_remove_objs = new ArrayList<String>();
        Iterator<String> iter = AssociateIndex.keySet().iterator();
        Log.d(TAG, "AssociateMap size: " + AssociateMap.size());

        while (iter.hasNext())
        {
            String objId = iter.next();
            WeakReference<Object> wr = AssociateIndex.get(objId);
            Object host = wr.get();
            Map<String, Pair<Policy, Object>> value_map = AssociateMap.get(wr);
            // Hosts that were collected or have nothing associated are dropped entirely
            if (host == null || value_map.size() == 0)
            {
                need_remove_objs.add(objId);
                continue;
            }

            Iterator<String> associate_keys = value_map.keySet().iterator();
            ArrayList<String> need_remove_keys = new ArrayList<String>();
            while (associate_keys.hasNext())
            {
                String key = associate_keys.next();
                Pair<Policy, Object> associate = value_map.get(key);

                // Strong values are never pruned on their own and go away only when their host's
                // whole entry is dropped.
                if (associate.first == Policy.Weak)
                {
                    if (((WeakReference<Object>) associate.second).get() == null)
                    {
                        need_remove_keys.add(key);
                    }
                }
            }
            for (String key : need_remove_keys)
            {
                value_map.remove(key);
            }
        }
        for (String objId : need_remove_objs)
        {
            WeakReference<Object> wr = AssociateIndex.get(objId);
            AssociateMap.remove(wr);
            AssociateIndex.remove(objId);
        }
    }

    private static void set_associate(Object host, String key, Object value, Policy policy)
    {
        // A null host, key or value makes the call a silent no-op, so a value cannot be cleared by
        // setting null.
        if (host == null || key == null || value == null)
        {
            return;
        }
        String objId = GUID.getObjId(host);
        WeakReference<Object> wr = AssociateIndex.get(objId);
        if (wr == null)
        {
            wr = new WeakReference<Object>(host);
            AssociateIndex.put(objId, wr);

        }
        Map<String, Pair<Policy, Object>> value_map = AssociateMap.get(wr);
        if (value_map == null)
        {
            value_map = new HashMap<String, Pair<Policy, Object>>();
            AssociateMap.put(wr, value_map);
        }
        // For example, set(view, "l", listener, Weak) stores Pair(Weak, WeakReference(listener)).
        // Once the listener is collected, get throws, and the next GC pass removes "l". When the
        // map is left empty, a later pass also drops the view's entry.
        if (policy == Policy.Weak)
        {
            value = new WeakReference<Object>(value);
        }
        // A second set with the same key replaces the earlier pair, policy included.
        value_map.put(key, new Pair<Associate.Policy, Object>(policy, value));
    }

    private static Object get_associate(Object host, String key)
    {
        if (host == null || key == null)
        {
            return null;
        }
        String objId = GUID.getObjId(host);
        WeakReference<Object> wr = AssociateIndex.get(objId);
        if (wr == null)
        {
            return null;
        }
        Map<String, Pair<Policy, Object>> value_map = AssociateMap.get(wr);
        if (value_map == null)
        {
            return null;
        }
        Pair<Policy, Object> associate = value_map.get(key);
        if (associate == null)
        {
            return null;
        }
        if (associate.first == Policy.Strong)
        {
            return associate.second;
        }
        else if (associate.first == Policy.Weak)
        {
            // This returns null when the weak value has been collected, and get turns that into
            // AssociateObjectNotFoundException.
            return ((WeakReference<Object>) associate.second).get();
        }
        return null;
    }
}
