/*
 * Holds the app's single JavaScriptCore context and boots the JS runtime. initExternalAPI must run
 * first to create the singleton, and shareInstance returns it, or null before that. start() asks
 * the native binding for the 'union' inline script, evaluates it into a function and calls it with
 * a generated process object. It expects a function back, which runs the main script once
 * NavigationActivity resumes, while launching that activity is posted to the main thread.
 * getNativeBinding lazily creates the native binding through JNI and attaches the native modules.
 * The static SecurityStore and SecurityFetch methods route key/value storage through
 * System.Preference.
 */
package com.dratalin.framework2;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.MainThread;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.utils.DensityUtil;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.socks.library.KLog;

public class ExternalAPI {
    /* 单例模式 */
    private static ExternalAPI externalAPI;
    public static String TAG = "ExternalAPI";
    static {
        // Loaded when the class is first used, so the native externalBinding method is linked
        // before any instance calls it.
        System.loadLibrary("JavaScriptCore");
        System.loadLibrary("framework2");
    }
    private Application application = null;
    private String root_path = null;
    private JSContext jsContext = null;
    private JSObject nativeBinding = null;
    private DensityUtil densityUtil = null;
    private int screenWidth = 0;
    private int screenHeight = 0;


    private ExternalAPI(Application application,String root_path) {
        this.application = application;
        this.root_path = root_path;
        this.densityUtil = new DensityUtil(application);

        Resources resources = application.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float density = dm.density; // 屏幕密度
        // Converts pixels to density-independent units: 1080 px at density 3.0 gives 360. The cast
        // truncates fractions.
        screenWidth = (int)(dm.widthPixels / density);
        screenHeight = (int)(dm.heightPixels / density);
        jsContext = new JSContext();
        // Script exceptions are logged between banner lines with the stack trace in between, not
        // rethrown.
        jsContext.setExceptionHandler(new JSContext.IJSExceptionHandler() {
            @Override
            public void handle(JSException ex) {
                KLog.e(TAG,"JSException\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550start");
                KLog.e(TAG,"  \u2193                                                                                                 \u2193" );
                ex.printStackTrace();
                KLog.e(TAG,"  \u2191                                                                                                 \u2191" );
                KLog.e(TAG,"JSException\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550end");
            }
        });

    }

    public static ExternalAPI shareInstance() {
        synchronized (ExternalAPI.class){
            if (externalAPI == null) Log.d("ExternalApi", "share instance is null ");
            return externalAPI;
        }
    }
    @MainThread
    public static void initExternalAPI(Application application,String inlineScriptsRoot) {
        synchronized (ExternalAPI.class){
            // Each call replaces the singleton with a new instance and a new JSContext; objects
            // made from the earlier context stay tied to it.
            externalAPI = new ExternalAPI(application,inlineScriptsRoot);
        }
    }

    /**
     * Returns null on success and throws if the union script does not yield a function.
     */
    public JSValue start(final String main_script) throws Exception {

        // Calling this wrapper with the native binding returns the union script's source text,
        // which is then evaluated on its own.
        String script = "(function(binding){return binding._inline_script('union')})";
        final JSObject getBaseScript = jsContext.evaluateScript(script).toObject();
        JSValue base_script = getBaseScript.callAsFunction(null, new JSValue[]{getNativeBinding()});
        JSObject union_fn = jsContext.evaluateScript(base_script.toString()).toObject();
        // The union function receives the process object and must return the function that runs
        // the main script.
        final JSValue run_main = union_fn.callAsFunction(null, new JSValue[]{generateProcess()});

        if(run_main.isObject() && run_main.toObject().isFunction()){

            // The main script is deferred until NavigationActivity resumes, and receives
            // main_script as a JS string argument.
            NavigationActivity.addOnResumeCallback("AppStartFlag",new NavigationActivity.OnResumeCallback() {
                @Override
                public void onResume(NavigationActivity activity) {

                    // Async posts to the main looper, so the JS call runs later on the UI thread.
                    JSLooper.Async(new Runnable() {
                        @Override
                        public void run() {
                            run_main.toObject().callAsFunction(null, new JSValue[]{new JSValue(jsContext, main_script)});
                        }
                    });

                }
            });

            JSLooper.AsyncMain(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ExternalAPI.shareInstance().getApplication() , NavigationActivity.class);
                    // Starting an activity from an Application context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ExternalAPI.shareInstance().getApplication().startActivity(intent);
                }
            });

            return null;
        }

           throw new Exception("ExternalAPI start fail.");


    }
    // 生成 process 全局对象，可以进行赋值和获取操作
    public JSObject generateProcess() throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException if the package lookup fails, and start() then propagates
        // it.
        Application application = this.application;

        ApplicationInfo appInfo = application.getApplicationInfo();
        PackageManager packageManager = application.getPackageManager();
        PackageInfo packInfo= packageManager.getPackageInfo(application.getPackageName(),0);
        String versionNum = packInfo.versionName;



        final JSObject process = new JSObject(jsContext);

        //platform
        // hostName
        // systemVersion
        // pwd
        // execPath
        // home
        // env
        // version

        process.property("platform","android");
        process.property("hostName",android.os.Build.HOST);
        process.property("systemVersion",android.os.Build.VERSION.RELEASE);
        process.property("pwd",appInfo.sourceDir);
        process.property("execPath" , root_path);
        process.property("home" , appInfo.dataDir);
        process.property("env" , new JSObject(jsContext));
        // String concatenation turns a null versionName into the text "null".
        process.property("version" , versionNum +"");

        final JSObject device = new JSObject(jsContext);
        device.property("name", "Android");
        device.property("model", "Mobile Phone");
        device.property("systemName", "Android");
        device.property("systemVersion",android.os.Build.VERSION.RELEASE);
        final JSObject screen = new JSObject(jsContext);
        // These are the dp values computed in the constructor, not raw pixels.
        screen.property("width", screenWidth);
        screen.property("height", screenHeight);
        device.property("screen" , screen);
        process.property("device" , device);
        // The same cached binding object is used by start(), so scripts see one shared set of
        // native modules.
        process.property("bindings" , getNativeBinding());
        return process;
    }
    /**
     * The binding is created on first call only. If the native value is not an object, the field
     * stays null, null is returned, and the next call tries again.
     */
    public JSObject getNativeBinding(){
        if(nativeBinding == null) {
            long external_binding_ref = externalBinding(jsContext.ctxRef());
            JSValue  nativeBinding = new JSValue(external_binding_ref,jsContext);
            if(nativeBinding.isObject()){
                this.nativeBinding = nativeBinding.toObject();
                // Modules are attached once, at the moment the binding is first cached.
                NativeModules.loadNativeModule(jsContext,this.nativeBinding);
            }else{
                Log.e(TAG,"初始化 ExternalAPI 错误，无法载入 external bindings .");
            }
        }
        return this.nativeBinding;
    }


    /**
     * Getters
     */
    public Application getApplication(){
        return this.application;
    }
    public String getRoot_path(){
        return this.root_path;
    }

    public JSContext getJsContext(){
        return this.jsContext;
    }

    /**
     * Returns a raw value reference for the given context, which getNativeBinding wraps in a
     * JSValue.
     */
    protected native long externalBinding(long contextRef);

    public static void SecurityStore(String key,String content,Application application){
        // A null content means delete the key; anything else stores it under the key.
        if(content == null){
            com.dratalin.framework2.nativemodule.System.Preference(content, key, "delete", application);
        }else {
            com.dratalin.framework2.nativemodule.System.Preference(content, key, "set", application);
        }
    }

    public static String SecurityFetch(String key, Application application){
        // Content is unused for a get, so null is passed.
        return com.dratalin.framework2.nativemodule.System.Preference(null, key, "get", application);
    }



}
