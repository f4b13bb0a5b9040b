package com.dratalin.android_framework2_0;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dratalin.framework2.ExternalAPI;

import java.io.File;
import java.io.FileInputStream;

/**
 * The launcher: checks for a hot update off the main thread, then, updated or not, starts the
 * script runtime with main.js from the scripts root and leaves the screen to NavigationActivity.
 */
public class MainActivity extends Activity {
    static final String MAIN_SCRIPT = "main.js";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String scriptsRoot = new File(getFilesDir(), "scripts").getPath();
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // what is 0 after an update and -1 without one; the app starts either way
                ExternalAPI.initExternalAPI(getApplication(), scriptsRoot);
                try {
                    byte[] script = UpdateAdminManager.read(new FileInputStream(new File(scriptsRoot, MAIN_SCRIPT)));
                    ExternalAPI.shareInstance().start(new String(script, "UTF-8"));
                } catch (Exception e) {
                    Log.e("MainActivity", "start failed", e);
                }
                Tools tools = new Tools();
                tools.setIMkitOnReceive(MainActivity.this);
                tools.uploadLog(MainActivity.this);
                finish();
                return true;
            }
        });
        new Thread(new UpdateRunnable(handler, new UpdateAdminManager(scriptsRoot))).start();
    }
}
