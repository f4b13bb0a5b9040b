/*
 * Wraps an offline text-to-speech player as a lazily created singleton that speaks text for
 * JavaScript callers and reports back through a JS callback object. speech() records the text and
 * callback, and plays the text at once if the player has signalled onInitFinish; otherwise it
 * parks the text until then. When playback ends or fails, the callback's onStop function is called
 * with true. A pause callback and a resume callback registered with NavigationActivity re-register
 * each other, so they alternate: pause cancels speech and resume plays CurrentText again.
 */
package com.dratalin.android_framework2_0;

import android.content.Context;
import android.util.Log;

import cn.yunzhisheng.tts.offline.TTSPlayerListener;
import cn.yunzhisheng.tts.offline.basic.ITTSControl;
import cn.yunzhisheng.tts.offline.basic.TTSFactory;
import cn.yunzhisheng.tts.offline.common.USCError;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class SpeechUtil implements TTSPlayerListener{
    private static final String TAG = "SpeechUtil";
    private static SpeechUtil instance;
    public static final String appKey = "YOUR_TTS_APP_KEY";
    private ITTSControl mTTSPlayer = null;
    private boolean ready = false;

    // Text requested before the player finished initializing
    private String delayed_content = null;
    /**
     * Static and kept until stop(); onPlayEnd calls stop(), so only text interrupted before it
     * finished is replayed on resume.
     */
    static String CurrentText = null;
    /**
     * Field initializers run before the constructor body, so init() already sees this context.
     */
    private Context context = NavigationActivity.shareActivity;
    private JSObject jsHandle;

    static NavigationActivity.OnPauseCallback onActivityPauseCallback = new NavigationActivity.OnPauseCallback() {
        @Override
        public void onPause() {
            if(SpeechUtil.instance != null){
                // Cancels but keeps CurrentText, so the resume callback can play it again.
                SpeechUtil.instance.mTTSPlayer.cancel();
            }

            NavigationActivity.addOnResumeCallback("SpeechUtilShouldResume",onActivityResumeCallback);
        }
    };

    static NavigationActivity.OnResumeCallback onActivityResumeCallback = new NavigationActivity.OnResumeCallback(){
        @Override
        public void onResume(NavigationActivity activity) {
            if(SpeechUtil.instance != null && CurrentText != null){
                instance.mTTSPlayer.play(CurrentText);
            }

            NavigationActivity.addOnPauseCallback("SpeechUtilShouldPause",onActivityPauseCallback);
        }
    };

    public  SpeechUtil () {
        this.init();
    }
    /**
     * The listener is set before init() so that onInitFinish reaches this object. It returns the
     * static instance, which is still null when called from the first constructor.
     */
    public SpeechUtil init(){
        mTTSPlayer = TTSFactory.createTTSControl(this.context, appKey);
        mTTSPlayer.setVoiceSpeed(0.5f);
        mTTSPlayer.setTTSListener(this);
        mTTSPlayer.init();
        return instance;
    }
    public static SpeechUtil getInstance() {
        if(null == instance) {
            instance = new SpeechUtil ();
        }
        // Runs on every call, not only on first creation.
        NavigationActivity.addOnPauseCallback("SpeechUtilShouldPause",onActivityPauseCallback);
        return instance;
    }

    /**
     * Synchronized with onInitFinish, so the ready check and the hand-off of delayed_content
     * cannot interleave. A new call replaces jsHandle, so the earlier caller's onStop is no longer
     * invoked.
     */
    public synchronized void speech(String content,JSObject callback){
        this.jsHandle = callback;
        CurrentText = content;
        if(!ready){
            // Only the latest text is kept if several calls arrive before init finishes.
            delayed_content = content;
        }else{
            // Stopping first lets new text interrupt whatever is currently playing.
            mTTSPlayer.stop();
            mTTSPlayer.play(content);

        }
    }

    /**
     * Clears all pending state, so a delayed text, a resume replay and the callback are all
     * dropped.
     */
    public void stop() {
        delayed_content = null;
        CurrentText = null;
        jsHandle = null;

        if(mTTSPlayer != null){
            mTTSPlayer.stop();
        }
    }

    @Override
    public void onPlayBegin() {
        Log.i(TAG,"onPlayBegin");
    }
    @Override
    public void onBuffer() {
    }
    @Override
    public void onPlayEnd() {
        // Copied to a local because stop() nulls the field before the callback is invoked.
        JSObject jsHandle = this.jsHandle;
        this.stop();
        if (jsHandle != null) {
            try {
                // The callback is invoked only if onStop is a function, with this as jsHandle and
                // the single argument true.
                if (jsHandle.property("onStop").toObject().isFunction()) {
                    jsHandle.property("onStop").toObject().callAsFunction(jsHandle ,new JSValue[] {
                            new JSValue(jsHandle.getContext(),true)
                    });
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onCancel() {
    }
    @Override
    public synchronized void onInitFinish() {
        Log.i(TAG,"onInitFinish");
        // The flag is set before the parked text is played, so a speech() call after this point
        // plays directly.
        ready = true;
        if(delayed_content != null){
            mTTSPlayer.play(delayed_content);
            delayed_content = null;
        }
    }
    @Override
    public void onError(USCError error) {
        Log.i(TAG,"onError");
        try{
            if(this.jsHandle != null && this.jsHandle.property("onStop").toObject().isFunction()) {
                this.jsHandle.property("onStop").toObject().callAsFunction(this.jsHandle, new JSValue[]{
                        new JSValue(this.jsHandle.getContext(), true)
                });
            }
        }
        catch(Throwable e){
        }
    }

}
