/*
 * Calls a method by name through reflection on the receiver and returns its result cast to the
 * caller's type.
 */
package com.dratalin.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReFlector {
	
	private static String TAG="ReFlector";

	/**
	 * Parameter types are the exact runtime classes of the arguments, and getDeclaredMethod
	 * searches only the receiver's own class. A method taking int or Object is therefore not found
	 * for an Integer or String argument, and NoSuchMethodException is thrown. A null argument
	 * throws NullPointerException.
	 */
	public static <R, T> R syncInvoke(final T receiver, String methodName,
			Object... args) throws InvocationTargetException,
			IllegalAccessException, NoSuchMethodException {
		@SuppressWarnings({ "unchecked" })
		Class<? extends T> tclass = (Class<? extends T>) receiver.getClass();
		Class<?> classes[] = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			classes[i] = args[i].getClass();
		}

		Method method = tclass.getDeclaredMethod(methodName, classes);
		@SuppressWarnings("unchecked")
		R result = null;
		try {
			result = (R) method.invoke(receiver, args);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static <T> void asyncInvoke(final T receiver, String methodName,
			Object... args) throws InvocationTargetException,
			IllegalAccessException, NoSuchMethodException {

	}

}
