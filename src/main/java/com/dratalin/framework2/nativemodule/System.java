/*
 * Exposes native Android services to JavaScript running in a JavaScriptCore context: toasts, a
 * date picker, confirm dialogs, URL opening, sound and speech, logging, timers, shared
 * preferences, an in-memory key-value store, the APK channel name and reflective message dispatch.
 * Several UI calls go through the static NavigationActivity.shareActivity. makeToast, confirm and
 * getChannel check it for null and do nothing or return an empty result, while the other UI calls
 * use it directly. Results reach JS either as JSValue return values or by calling JS functions
 * taken from an options object. msgSend hands its work to JSLooper.AsyncMain. It finds its target
 * first in ObjcCache and then as a Java class name, and invokes a method located by reflection.
 */
package com.dratalin.framework2.nativemodule;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.dratalin.framework2.ExternalAPI;
import com.dratalin.framework2.JSLooper;
import com.dratalin.framework2.nativemodule.controllermanager.ImageActivity;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.framework2.utils.InstanceNotFoundException;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.framework2.view.MaterialDialog;
import com.dratalin.utils.GUID;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Inside this package the simple name System means this class, so java.lang.System must be written
 * in full here.
 */
public class System extends JSObject implements SystemInterface{

    /**
     * Passes the interface and this class to the JSObject base together with the context that
     * later JSValue results and callbacks are built in.
     */
    public System(JSContext context){super(context, SystemInterface.class, System.class);}

    /**
     * Log tag used by the msgSend and sendMsgToClass traces.
     */
    static String TAG = "System";

    public static final String moduleName = "sys";

    /**
     * Starts ImageActivity from the shared navigation activity and passes the url as the "url"
     * extra, so that activity must already be set.
     */
    @Override
    public void imageClicked(String url){
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.setClass(NavigationActivity.shareActivity, ImageActivity.class);
        NavigationActivity.shareActivity.startActivity(intent);
    }

    /**
     * Delegates to Preference against the application from ExternalAPI; only "get" yields a stored
     * value, and every other type wraps a null result.
     */
    @Override
    public JSValue preference(String preference, String keyPath, String type){
            return new JSValue(getContext(), Preference(preference, keyPath, type, ExternalAPI.shareInstance().getApplication()));
    }

    /**
     * One Toast reused across calls, so a new message updates the existing toast instead of
     * creating another.
     */
    private Toast mToast = null;

    /**
     * Does nothing while no navigation activity is registered; the toast is always shown with
     * LENGTH_SHORT.
     */
    @Override
    @MainThread
    public void makeToast(String message, Number interval) {
        NavigationActivity nava = NavigationActivity.shareActivity;
        if(nava != null) {
            if (mToast == null) {
                mToast = Toast.makeText(nava, message, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(message);
                mToast.setDuration(Toast.LENGTH_SHORT);
            }
            mToast.show();
        }
    }

    /**
     * Wraps the device identifier from GUID.DeviceUID as a JS string.
     */
    @Override
    public JSValue UUID(){
        return new JSValue(context, GUID.DeviceUID());
    }

    /**
     * Opens a date picker preset to options.interval, read as milliseconds since the epoch, and
     * reports the chosen day back through the options.onDate function.
     */
    @Override
    @MainThread
    public void pickDate(final JSObject options){
        final Date date = new Date(options.property("interval").toNumber().longValue());
        // The calendar splits the timestamp into year, 0-based month and day of month in the
        // default time zone, and these become the dialog's initial selection.
        Calendar mycalendar= Calendar.getInstance(Locale.CHINA);
        mycalendar.setTime(date);
        int year=mycalendar.get(Calendar.YEAR);
        int month=mycalendar.get(Calendar.MONTH);
        int day=mycalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener datelistener=new DatePickerDialog.OnDateSetListener(){
            // Guards the callback so onDate runs at most once per dialog, even if onDateSet is
            // delivered again.
            boolean hasSetListener = false;
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if(!hasSetListener) {
                    // Date's deprecated constructor takes years since 1900 and a 0-based month (0
                    // is January), so the result is local midnight of the picked day in
                    // milliseconds.
                    Long interval = new Date(year - 1900, monthOfYear, dayOfMonth).getTime();
                    // That millisecond timestamp is passed to the JS onDate function as its single
                    // argument.
                    options.property("onDate").toObject().callAsFunction(context, new JSValue[]{new JSValue(context, interval)});
                    hasSetListener = true;
                }
            }
        };
        // Requires NavigationActivity.shareActivity to be set; the listener fires when the user
        // confirms a date.
        DatePickerDialog dialog=new DatePickerDialog(NavigationActivity.shareActivity,datelistener,year,month,day);
        dialog.show();
    }

    @Override
    @MainThread
    public void openurl(JSObject options){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // options is converted with toString, so JS callers pass the URL string itself and Android
        // chooses an app that can view it.
        intent.setData(Uri.parse(options.toString()));
        NavigationActivity.shareActivity.startActivity(intent);
    }

    @Override
    public void playVoice(final JSObject options){
        // options is read as a file path string.
        String voice_path = options.toString();
        // Each call creates a new SoundPool with up to 10 streams on the system audio stream.
        SoundPool sp = new SoundPool(10, AudioManager.STREAM_SYSTEM,5);
        final int play_voice_id = sp.load(voice_path, 0);
        // Playback waits for the load-complete callback because a SoundPool sample can only be
        // played once loading has finished; it plays at full volume on both channels, with
        // priority 0, no loop and normal rate.
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(play_voice_id, 1, 1, 0, 0, 1);
            }
        });
    }

    @Override
    public void speech(String words, JSObject handle){
        // Delegates to the SpeechUtil singleton, which also receives the JS handle.
        com.dratalin.android_framework2_0.SpeechUtil.getInstance().speech(words, handle);
    }

    @Override
    public void log(String message){
        // Writes at debug level under the fixed tag ECLog.
        Log.d("ECLog", message);
    }

    @Override
    @MainThread
    public void confirm(String message, final JSObject options){
        // Builds a MaterialDialog whose buttons come from options.titles and options.callbacks,
        // two parallel JS arrays, and does nothing when no navigation activity is set.
        final NavigationActivity nava = NavigationActivity.shareActivity;
        if(nava != null) {
            try {
                final MaterialDialog mMaterialDialog = new MaterialDialog(nava);
                // Messages longer than 20 characters go in the body under a fixed title; shorter
                // ones become the title, so a 12-character message shows as the title with no
                // body.
                if (message.length() > 20) {
                    mMaterialDialog.setTitle("提示");
                    mMaterialDialog.setMessage(message);
                } else {
                    mMaterialDialog.setTitle(message);
                }
                JSObject jsTitle = options.property("titles").toObject();
                JSObject jsCallBacks = options.property("callbacks").toObject();
                // Only lengths 1 and 2 add buttons; any other length shows the dialog with no
                // buttons at all.
                int length = jsTitle.property("length").toNumber().intValue();
                if (length == 1) {
                    String title = jsTitle.propertyAtIndex(0).toString();
                    // A callback entry that is not an object, such as undefined, makes the click
                    // only dismiss the dialog.
                    final JSValue callback = jsCallBacks.propertyAtIndex(0);
                    mMaterialDialog.setPositiveButton(title, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (callback.isObject()) {
                                    callback.toObject().callAsFunction(options, new JSValue[0]);
                                }
                                mMaterialDialog.dismiss();
                            } catch (JSException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (length == 2) {
                    // With two entries, index 0 drives the negative button and index 1 the
                    // positive one.
                    String negativeTitle = jsTitle.propertyAtIndex(0).toString();
                    String positiveTitle = jsTitle.propertyAtIndex(1).toString();
                    final JSValue negativeCallback = jsCallBacks.propertyAtIndex(0);
                    final JSValue positiveCallback = jsCallBacks.propertyAtIndex(1);
                    mMaterialDialog.setPositiveButton(positiveTitle, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (positiveCallback.isObject()) {
                                    positiveCallback.toObject().callAsFunction(options, new JSValue[0]);
                                }
                                mMaterialDialog.dismiss();
                            } catch (JSException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    mMaterialDialog.setNegativeButton(negativeTitle, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (negativeCallback.isObject()) {
                                    negativeCallback.toObject().callAsFunction(options, new JSValue[0]);
                                }
                                mMaterialDialog.dismiss();
                            } catch (JSException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                mMaterialDialog.show();
            } catch (JSException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setTimeout(JSValue interval, final JSValue context, final JSObject handle){
        // If interval can't be read, inter stays 0 and the callback is posted with no delay; the
        // same exception also skips the native lookup.
        long inter = 0;
        Object o = null;
        try {
            inter = interval.toNumber().longValue();
            // When context is a JS object, its __native_id property is looked up in ObjcCache to
            // find the matching native object; if none is found, o stays null.
            if(context.isObject()){
                o = ObjcCache.nativeOBJ(context.toObject().property("__native_id").toString());
            }
        } catch (JSException e) {
        } catch (InstanceNotFoundException e) {
        }

        // Only a weak reference is held, so the native object can still be collected while the
        // timer waits; with no native object wf stays null and the callback always runs.
        WeakReference<Object> wf = null;
        if(o != null)
            wf = new WeakReference<Object>(o);

        final WeakReference<Object> wfObj = wf;

        final JSValue[] args = new JSValue[0];
        // A no-argument Handler binds to the calling thread's Looper, so this must be called on a
        // thread that has one, and the callback runs on that thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                try {
                    if(wfObj == null || wfObj.get()!=null)
                        handle.callAsFunction(handle, args);
                } catch (JSException e) {
                    e.printStackTrace();
                }
            }
        };
        // interval is in seconds: an interval of 2 posts the callback 2000 ms later.
        handler.postDelayed(runnable, 1000*inter);
    }

    //type: "get", "set", "delete"
    public static String Preference(String preference, String keyPath, String type, Application application){
        // Returns the stored string for "get", or null if the key is absent; "set" and "delete"
        // commit synchronously and return null, as do unknown types.
        String result = null;
        try {

            // The preferences file is named after the package name from PackageInfo; a
            // NameNotFoundException is swallowed, storage is left untouched and null is returned.
            String package_name = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).packageName;
            SharedPreferences share = application.getApplicationContext().getSharedPreferences(package_name, Context.MODE_PRIVATE);

            if(type.equals("get")){
                result = share.getString(keyPath, null);
            }else if(type.equals("set")){
                SharedPreferences.Editor editor = share.edit();
                editor.putString(keyPath, preference);
                editor.commit();
            }else if(type.equals("delete")){
                SharedPreferences.Editor editor = share.edit();
                editor.remove(keyPath);
                editor.commit();
            }

        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    @Override
    public JSValue msgSend(final JSObject options){

        // Work is posted to JSLooper.AsyncMain and null is returned at once, so the result of the
        // reflected method never reaches JS.
        JSLooper.AsyncMain(new Runnable() {
            @Override
            public void run() {
                // options carries reciever, method and argv; reciever is tried first as an
                // ObjcCache id and, if no instance is registered under it, as a fully qualified
                // Java class name.
                String reciever = options.property("reciever").toString();
                String method = options.property("method").toString();
                JSValue argv = options.property("argv");
                Log.d(TAG, "MsgSend to: "+reciever);
                try {
                    Object obj = ObjcCache.nativeOBJ(reciever);
                    sendMsgToInstance(obj, method, argv);
                } catch (InstanceNotFoundException e) {
                    try {
                        Class cls = Class.forName(reciever);
                        sendMsgToClass(cls, method, argv);
                    } catch (ClassNotFoundException e1) {
                        // An unknown class name is only printed.
                        e1.printStackTrace();
                    }
                }
            }
        });
        return null;
    }

    /**
     * Finds a method declared directly on the receiver's runtime class (getDeclaredMethod skips
     * inherited ones), trying (JSContext, JSValue), then (JSContext), then (JSValue); the first
     * match is invoked with argv's context and argv, and any failure is printed and yields null.
     */
    private JSValue sendMsgToInstance(Object reciever, String method, JSValue argv){
        try {
            Method m = reciever.getClass().getDeclaredMethod(method, JSContext.class, JSValue.class);
            return (JSValue) m.invoke(reciever, argv.getContext(), argv);
        } catch (NoSuchMethodException e) {
            try {
                Method m = reciever.getClass().getDeclaredMethod(method, JSContext.class);
                return (JSValue) m.invoke(reciever, argv.getContext());
            } catch (NoSuchMethodException e1) {
                try {
                    Method m = reciever.getClass().getDeclaredMethod(method, JSValue.class);
                    return (JSValue) m.invoke(reciever, argv);
                } catch (NoSuchMethodException e2) {
                    e2.printStackTrace();
                } catch (InvocationTargetException e2) {
                    e2.printStackTrace();
                } catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                }
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSValue getChannel(){
        NavigationActivity nava = NavigationActivity.shareActivity;
        // An empty channel is returned when no navigation activity is set.
        String channel = "";  //空字符串
        if(nava == null)
            return new JSValue(context, channel);

        // Scans the installed APK's zip entries for the first name containing META-INF/channel_
        // and strips that text, so an entry META-INF/channel_abc yields abc.
        ApplicationInfo appinfo = nava.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        ZipFile zipfile = null;

        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();

                if (entryName.contains("META-INF/channel_")) {
                    channel = entryName.replace("META-INF/channel_", "");
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty suffix or the literal "undefined" both come back as the empty string.
        if (channel == null || channel.length() <= 0 || channel.equals("undefined")) {
            channel = "";
        }
        return new JSValue(context, channel);
    }

    /**
     * Works like sendMsgToInstance but looks up methods on the class itself, trying only the
     * (JSContext, JSValue) and (JSContext) forms; the Class object is passed as the receiver,
     * which Method.invoke ignores for static methods.
     */
    private JSValue sendMsgToClass(Class reciever, String method, JSValue argv){
        Log.d(TAG, "MsgSend to class: "+reciever);
        try {
            Method m = reciever.getDeclaredMethod(method, JSContext.class, JSValue.class);
            return (JSValue) m.invoke(reciever, argv.getContext(), argv);
        } catch (NoSuchMethodException e) {
            try {
                Method m = reciever.getDeclaredMethod(method, JSContext.class);
                return (JSValue) m.invoke(reciever, argv.getContext());
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Being static and taking only a JSContext, this matches the one-argument form that
     * sendMsgToClass looks up, and it returns a fixed string.
     */
    public static JSValue msgSendTest(JSContext context){
        return new JSValue(context, "message from msgSend method");
    }

    @Override
    public void setPushOption(JSObject option) {

    }

    public void onRecievedPushNotification(){

    }

    /**
     * Process-wide in-memory map behind KVStore, shared by every System instance and not persisted
     * anywhere.
     */
    static Map<String, String> KeyedStore = new HashMap<String, String>();

    @Override
    public String KVStore(String method, String key, String value){
        return _KVStore(method, key, value);
    }

    /**
     * flag is matched after toUpperCase, so get, Get and GET behave the same, and a null flag
     * throws NullPointerException. GET maps a null key to "" and returns "" for a missing entry.
     * SET needs both key and data to be non-null, and REMOVE needs a non-null key. SET, REMOVE and
     * unknown flags all return "".
     */
    public static String _KVStore(String flag, String key, String data){
        String flag_u = flag.toUpperCase();
        String value = "";
        if (flag_u.equals("GET")) {
            if (key == null) {
                key = "";
            }
            value = KeyedStore.get(key);
            if (value == null) {
                value = "";
            }
        } else if (flag_u.equals("SET")) {
            if (key != null && data != null) {
                KeyedStore.put(key, data);
            }
        } else if (flag_u.equals("REMOVE")) {
            if (key != null) {
                KeyedStore.remove(key);
            }
        }
        return value;
    }

}
