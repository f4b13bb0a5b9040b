/*
 * Runs the registered actions whenever the garbage collector finalizes a sentinel instance. A
 * thread started by the static initializer creates the first unreferenced instance. Actions run
 * while the class lock is held, so register and unregister calls from other threads wait until
 * every action has finished.
 */
package com.dratalin.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GCNotification {
	static String TAG = "GCNotification";
	private static Map<String,Action> ActionMap = new HashMap<String,Action>();
	private GCNotification() { } //新建垃圾处理对象
	
	// Each unreachable instance notifies the actions when finalized and creates its successor
	static { 
		new Thread(new Runnable() {
			public void run() {
				new GCNotification();
			}}).start();
	} 	
	public interface Action{ public void run(); }
	
	public static synchronized String registerAction(Action action){
		
			// The key is the class name plus the identity hash, so registering the same action
			// object again replaces its earlier entry.
			String oid = GUID.getObjId(action);
			ActionMap.put(oid, action);
			return oid;
	}
	public static void unregisterAction(String oid){
		synchronized (GCNotification.class) {
			ActionMap.remove(oid);
		}
	}
	private static void notifyAction(){
		synchronized (GCNotification.class) {
			new GCNotification();
			Iterator<Action> iter = ActionMap.values().iterator();
			while (iter.hasNext()) {
				iter.next().run();
			}
		}
	 }
	@Override
	protected void finalize()throws Throwable {
		
		notifyAction();
		super.finalize();
	}
}
