/*
 * Runs one activity that hosts a stack of fragments under a navigation bar. pushFragment,
 * popFragment and popToRootFragment change the fragment back stack and, in the same call, set the
 * bar's item and back-button visibility. Each back stack entry is named by its fragment's native
 * id, and that name is looked up in ObjcCache to get the fragment back. Lifecycle events and most
 * activity results go to the static navigation listener, while one-shot callbacks for resume,
 * pause and permission results run once and are removed.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentManager.BackStackEntry;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;
import cn.tornenix.smartpopup.Popover;

import com.dratalin.framework2.nativemodule.viewmanager.CameraPreview;
import com.dratalin.framework2.utils.InstanceNotFoundException;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.framework2.view.MaterialDialog;
import com.dratalin.utils.DensityUtil;
import com.dratalin.utils.GUID;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationActivity extends Activity {
	/**
	 * Set to the newest instance in onCreate; backViewClicked uses it as the context of the exit
	 * dialog.
	 */
	public static NavigationActivity shareActivity;
	/**
	 * Static listener shared by every instance; when set it gets onCreate, onResume, onPause,
	 * onStop and onDestroy, plus each activity result whose request code is not 1001.
	 */
	public static Navigation navigation=null;
	
	public interface OnResumeCallback{
		void onResume(NavigationActivity activity);
	}
	
	/**
	 * Static one-shot resume callbacks: adding with a flag already present replaces the earlier
	 * callback, and each entry runs at the next onResume and is then removed.
	 */
	private static Map<String, OnResumeCallback> OnResumeCallbacks=new HashMap<>();

	public interface OnPauseCallback{
		void onPause();
	}
	private static Map<String, OnPauseCallback> OnPauseCallbacks=new HashMap<>();
	
	/**
	 * Holds the pushed fragments; its generated id is the container id given to
	 * FragmentTransaction.add.
	 */
	private FrameLayout contentView;
	private NavigationBar navigationBar;
	private FrameLayout rootView;

	public interface Navigation{
		void onCreate(Context activity);
	    void onResume(Context activity);
	    void onStop(Context activity);
	    void onDestroy(Context activity);
	    void onPause(Context activity);
	    void onActivityResult(Context context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareActivity=this;
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏设置

		// Must come before the next line, which reads the navigationBar that this call creates.
		initContentView();
		navigationBar.getBackView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backViewClicked();
			}
		});

		if (navigation!=null){
			navigation.onCreate(this);
		}
		SysApplication.getInstance().addActivity(this);
	}

	public static void addOnResumeCallback(String flag,OnResumeCallback callback){
		OnResumeCallbacks.put(flag,callback);
	}

	protected void onResume() {
		super.onResume();
		if (CameraPreview.previewInstance!=null){
			CameraPreview.previewInstance.startSession();
		}
		if (navigation!=null){
			navigation.onResume(this);
		}
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
		// Loops over a copy of the keys because each entry is removed inside the loop, and
		// removing through the live keySet while iterating it would throw
		// ConcurrentModificationException. A callback added during the loop is not in the copy and
		// waits for the next resume.
		for (String key:new ArrayList<>(OnResumeCallbacks.keySet())){
			OnResumeCallbacks.get(key).onResume(this);
			OnResumeCallbacks.remove(key);
		}
	}

	public static void addOnPauseCallback(String flag,OnPauseCallback callback){
		OnPauseCallbacks.put(flag,callback);
	}
	protected void onPause() {
		super.onPause();
		if (CameraPreview.previewInstance!=null){
			CameraPreview.previewInstance.pauseSession();
		}
		if (navigation!=null){
			navigation.onPause(this);
		}
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
		for (String flag:new ArrayList<>(OnPauseCallbacks.keySet())){
			OnPauseCallbacks.get(flag).onPause();
			OnPauseCallbacks.remove(flag);
		}
	}

	/**
	 * Tells the current top fragment it is disappearing, hides the soft keyboard, adds the new
	 * fragment to contentView and to the back stack under its native id, then shows the fragment's
	 * navigation item on the bar.
	 */
	public void pushFragment(Fragment fragment,boolean animated){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fmTransaction = fm.beginTransaction();

		// The top entry is at index count-1; if its fragment is not in ObjcCache the error is
		// logged and the push goes on.
		if (fm.getBackStackEntryCount()> 0) {
			try {
				BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
				Fragment f = ObjcCache.nativeOBJ(entry.getName());
				f.onViewDisappear();
			} catch (InstanceNotFoundException e) {
				e.printStackTrace();
			}
		}

		try {
			// 隐藏软键盘
			InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imeManager.isActive()) {
				imeManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// A commit after state has been saved throws IllegalStateException. It is caught here,
			// and the bar is left as it is, since the push did not happen.
			fmTransaction.add(contentView.getId(), fragment).addToBackStack(fragment.getNative_id()).commit();
		}catch (IllegalStateException e){
			e.printStackTrace();
			return;
		}

		navigationBar.setItem(fragment.getNavigationItem());
		// commit() only schedules the transaction, so this count leaves out the new entry. Pushing
		// the root onto an empty stack reads 0 and leaves the back item as it was; pushing a
		// second fragment reads 1 and shows it.
		if(fm.getBackStackEntryCount() >=1) {
			navigationBar.setBackItemHidden(false);
		}
	}
	
	/**
	 * Pops the top fragment and shows the one beneath it; the root fragment, with none beneath, is
	 * kept. animated is not read. A missing cache entry silently ends the method.
	 */
	public void popFragment(boolean animated) {
		try {
			FragmentManager fm = getFragmentManager();
			int count = fm.getBackStackEntryCount();
			// With one entry or none nothing happens, so the root fragment stays.
			if (count>1) {
				BackStackEntry entry = fm.getBackStackEntryAt(count-1);
				Fragment fragment = ObjcCache.nativeOBJ(entry.getName());

				// popBackStack() is asynchronous, so the count read again below still includes the
				// popped entry and count-2 is the entry that becomes the top.
				getFragmentManager().popBackStack();
				// 隐藏软键盘
				InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imeManager.isActive()) {
					imeManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				fragment.onViewDisappear();


				// Example: with 3 entries the count still reads 3, the back item is shown because
				// 3 > 2, and entry 1 is shown; with 2 entries the back item is hidden and root
				// entry 0 is shown.
				count = fm.getBackStackEntryCount();
				Log.d("popFragment", "fragment entry count: " + count);
				navigationBar.setBackItemHidden(count > 2 ? false : true);
				fragment = ObjcCache.nativeOBJ(fm.getBackStackEntryAt(count - 2).getName());
				navigationBar.setItem(fragment.getNavigationItem());
				fragment.onViewDidAppear();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						FragmentManager fm = getFragmentManager();
						fm.getBackStackEntryCount();
					}
				});
			}
		} catch (InstanceNotFoundException e) {
		}
	}


	public NavigationBar getNavigationBar(){
		return navigationBar;
	}
	
	private void initContentView() {
		rootView = new FrameLayout(this);
		setContentView(rootView);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		rootView.addView(ll);
		
		navigationBar =new NavigationBar(this);
		// The bar is attached here, before any setItem; its setHidden edits these layout params
		// and asks its parent for a new layout, so it needs both.
		ll.addView(navigationBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, new DensityUtil(this).dipTopx(NavigationBar.HEIGHT)));
		
		contentView = new FrameLayout(this);
		contentView.setId(GUID.generateViewId());

		ll.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Reference count of callers that have asked for the loading dialog. Only the first call
	 * creates and shows it, and only the matching last close dismisses it.
	 */
	private int dialogReference=0;
	private ProgressDialog progressDialog=null;
	public void showLoadingDialog(){
		if(dialogReference>0){
			dialogReference++;
		}else{
			progressDialog =new ProgressDialog(NavigationActivity.this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage("正在拼命加载...");
			progressDialog.show();
			
			dialogReference++;
		}
	}
	
	/**
	 * Extra closes are clamped at zero. Example: show, show, close, close moves the count 1, 2, 1,
	 * 0, and the dialog is dismissed only on the last close.
	 */
	public void closeLoadingDialog(){
		if(dialogReference<=0){
			dialogReference=0;
		}else{
			dialogReference--;
			if(dialogReference==0){
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Replaces the popover field with a new popover at anchor, margins taken from the four sides
	 * of margin, and returns its ObjcCache id; dismissPopups closes whichever popover was created
	 * last.
	 */
	public String showPopups(View anchor ,View popup,Rect margin) {
		popover = Popover.with(this);
		popover.from(anchor)
				.content(popup)
				.margin(margin.left,margin.top, margin.right, margin.bottom).show();
		return ObjcCache.nativeID(popover);
	}
	
	/**
	 * Image picker callback; onActivityResult reads it for request code 1001 and clears it after a
	 * successful call.
	 */
	public JSValue cameraOKCB=null;
	Popover popover=null;

	public void dismissPopups(View popup) {
		popover.close(true);
	}
	
	@Override
	public void onBackPressed() {
		backViewClicked();
	}

	/**
	 * Pops when more than one entry exists and the top item's showBackItem is not exactly "false";
	 * otherwise shows the exit dialog. On an empty stack, index -1 makes getBackStackEntryAt
	 * throw, and the catch only logs it.
	 */
	private void backViewClicked(){
		try {
			FragmentManager fm = getFragmentManager();
			int count = fm.getBackStackEntryCount();

			BackStackEntry entry = fm.getBackStackEntryAt(count-1);
			Fragment fragment = ObjcCache.nativeOBJ(entry.getName());
			if (count > 1 && !fragment.getNavigationItem().getShowBackItem().equals("false")) {
				popFragment(true);
			} else {
				exitApplicationTotally(NavigationActivity.shareActivity).show();
			}
		}catch (Throwable e){
			e.printStackTrace();
		}

	}

	/**
	 * Builds the dialog without showing it; confirming dismisses it and calls SysApplication
	 * exit(), cancelling only dismisses it.
	 */
	private MaterialDialog exitApplicationTotally(Context context) {
		final MaterialDialog dialog = new MaterialDialog(context);
		dialog.setTitle("退出");
		dialog.setMessage("请问您确定退出吗?");
		dialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SysApplication.getInstance().exit();
			}
		});
		dialog.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Pops one entry per call and recurses until only the root is left; before each pop the bar
	 * gets the item of the entry beneath the top, and that fragment is told it appears.
	 */
	public void popToRootFragment(){
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count>1){
			navigationBar.setBackItemHidden(count > 2 ? false : true);
			BackStackEntry entry = fm.getBackStackEntryAt(count-2);
			Fragment fragment = null;
			try {
				fragment = ObjcCache.nativeOBJ(entry.getName());
			} catch (InstanceNotFoundException e) {
				e.printStackTrace();
			}
			navigationBar.setItem(fragment.getNavigationItem());
			// 隐藏软键盘
			InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imeManager.isActive()) {
				imeManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			fragment.onViewDidAppear();
			// The immediate pop lowers the count before recursing; an asynchronous pop would leave
			// it unchanged and the recursion would not end. Example with 3 entries: bar set to
			// entry 1, pop to 2; bar set to entry 0 with back item hidden, pop to 1; the next call
			// stops.
			fm.popBackStackImmediate();
			popToRootFragment();
		}
	}


	@Override
	public void onStateNotSaved() {
		super.onStateNotSaved();
	}
	@Override
	protected void onRestart() {
		super.onRestart();

	}


	/**
	 * Filled before navigation.onActivityResult, which receives only the context, so the listener
	 * reads the codes and data from these fields.
	 */
	public int resultRequestCode;
	public int resultCode;
	public Intent resultData;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1001 never reaches the listener. On RESULT_OK the first selected path is passed
		// as imageFile to cameraOKCB's options.didEndSelect; an empty list, missing callback or
		// JavaScript failure is caught and logged.
		if (requestCode==1001){
			if (resultCode==RESULT_OK){
				List<String> path = data.getStringArrayListExtra("select_result");
				try {
					JSObject imageParamsObj = new JSObject(cameraOKCB.getContext());
					imageParamsObj.property("imageFile", path.get(0));
					cameraOKCB.toObject().property("options").toObject().property("didEndSelect").toObject().callAsFunction(null, new JSValue[]{imageParamsObj});
					cameraOKCB=null;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}else if (navigation!=null){
			resultRequestCode=requestCode;
			this.resultCode=resultCode;
			this.resultData=data;
			navigation.onActivityResult(this);
		}
	}

	public interface OnRequestPermissionsResultCallback{
		void onRequestPermissionsResult(int requestCode, String[] permissions,
										int[] grantResults);
	}

	/**
	 * Unlike the resume and pause maps this one belongs to the instance; every callback gets the
	 * next permission result whatever its request code, then is removed.
	 */
	private Map<String,OnRequestPermissionsResultCallback> OnRequestPermissionsResultCallbacks = new HashMap<>();
	@MainThread
	public void addOnRequestPermissionsResultCallback(String flag,OnRequestPermissionsResultCallback callback){
		OnRequestPermissionsResultCallbacks.put(flag,callback);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (String key:new ArrayList<>(OnRequestPermissionsResultCallbacks.keySet())){
			OnRequestPermissionsResultCallback callback=OnRequestPermissionsResultCallbacks.get(key);
			callback.onRequestPermissionsResult(requestCode,permissions,grantResults);
			OnRequestPermissionsResultCallbacks.remove(key);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (navigation!=null){
			navigation.onStop(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (navigation!=null){
			navigation.onDestroy(this);
		}
	}
}
