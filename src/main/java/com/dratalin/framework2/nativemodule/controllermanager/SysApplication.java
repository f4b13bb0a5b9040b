package com.dratalin.framework2.nativemodule.controllermanager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's activities so that exit() can finish them all at once.
 */
public class SysApplication {
	private static final SysApplication instance = new SysApplication();
	private final List<Activity> activities = new ArrayList<>();

	public static SysApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
