/*
 * Small identifier helpers: a time-based pseudo-random UUID, per-object id strings, view ids that
 * also work below API 17, and the device serial read through reflection.
 */
package com.dratalin.utils;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class GUID {

	public static UUID randomUUID() {
		// The high half is a random value in 0..0x7FFFFFFE and the low half is the current time in
		// milliseconds.
		return new UUID((long)(Math.random()*0x7FFFFFFF), System.currentTimeMillis());		
	}

	public static synchronized String getObjId(Object obj) {
		if(null==obj) return null;
		// Uses the identity hash, so equal but distinct objects get different ids.
		return obj.getClass().getName()+"_" + System.identityHashCode(obj);
	}


	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// A compare-and-set loop hands each caller a distinct id and retries when another
			// thread changes it in between.
			for (;;) {
				final int result = sNextGeneratedId.get();
				// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
				if (sNextGeneratedId.compareAndSet(result, newValue)) {
					return result;
				}
			}
		} else {
			return View.generateViewId();
		}
	}

	public static String DeviceUID() {
		String desiredPropLookup = "ro.serialno";
		String serial = "201310080001" ;
		try
		{
			// SystemProperties is looked up reflectively; if any step throws, the fixed default
			// serial is returned.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", new Class[]{String.class });
			serial = (String)get.invoke(c, new Object[]{desiredPropLookup });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serial;
	}
}
