/*
 * Wraps an offline text-to-speech player as a lazily created shared instance. It speaks text and
 * calls a JavaScript handle's onStop function when playback ends or fails. Text requested before
 * the engine reports that init has finished is held and then played from onInitFinish.
 */
package com.dratalin.utils;

import android.content.Context;
import android.util.Log;

import cn.yunzhisheng.tts.offline.TTSPlayerListener;
import cn.yunzhisheng.tts.offline.basic.ITTSControl;
import cn.yunzhisheng.tts.offline.basic.TTSFactory;
import cn.yunzhisheng.tts.offline.common.USCError;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class SpeechUtil implements TTSPlayerListener {
	public static final String appKey = "YOUR_APP_KEY";
	private ITTSControl mTTSPlayer = null;
	private boolean ready = false;
	private String delayed_content = null;
	/**
	 * The context is read from NavigationActivity.shareActivity when the object is built, so later
	 * changes to that field are not seen.
	 */
	private Context context = NavigationActivity.shareActivity;
	private static final String TAG = "SpeechUtil";
	private JSObject jsHandle;
	public SpeechUtil() {
		init();
	}

	public SpeechUtil init() {
		mTTSPlayer = TTSFactory.createTTSControl(this.context, appKey);
		mTTSPlayer.setVoiceSpeed(0.5f);
		mTTSPlayer.setTTSListener(this);
		mTTSPlayer.init();
		return this;
	}
	
	private static  SpeechUtil instance = null;

	public static SpeechUtil getInstance() {
		if (instance == null) {
			instance = new SpeechUtil();
		}
		return instance;
	}

	public void speech(String content, JSObject handle) {
		jsHandle = handle;
		// Before init finishes, only the latest text is kept, and a second call replaces it.
		if (!ready) {
			delayed_content = content;
			return;
		} 
		// Stopping first cuts off any speech still playing before the new text starts.
		mTTSPlayer.stop();
		mTTSPlayer.play(content);
	}

	public void stop() {
		delayed_content = null;
		jsHandle = null;
		if (mTTSPlayer != null) {
			mTTSPlayer.stop();
		}
	}

	@Override
	public void onBuffer() {
		
	}

	@Override
	public void onPlayBegin() {
		Log.i(TAG, "onPlayBegin");
	}

	@Override
	public void onPlayEnd() {
		// The handle is copied before stop() clears it, so onStop can still be called with true.
		JSObject tmp = jsHandle;
		stop();
		try {
			if (tmp != null) {
				if (tmp.property("onStop").toObject().isFunction()) {
					tmp.property("onStop")
							.toObject()
							.callAsFunction(
									tmp,
									new JSValue[] { new JSValue(
											tmp.getContext(), Boolean.valueOf(
													true)) });
				}
			}  
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onInitFinish() {
		Log.i(TAG, "onInitFinish");
		ready = true;
		if (delayed_content != null) {
			mTTSPlayer.play(delayed_content);
			delayed_content = null;
		}
	}

	@Override
	public void onError(USCError error) {
		Log.i(TAG, "onError");
		try {
			// Unlike onPlayEnd, an error leaves jsHandle and any held text in place.
			if (jsHandle != null) {
				if (jsHandle.property("onStop").toObject().isFunction()) {
					jsHandle.property("onStop")
							.toObject()
							.callAsFunction(
									jsHandle,
									new JSValue[] { new JSValue(
											jsHandle.getContext(), Boolean.valueOf(
													true)) });
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
