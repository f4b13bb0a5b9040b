package com.dratalin.android_framework2_0;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import backend.BackendServer;

import com.dratalin.framework2.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start command, not part of the test run: the app launched from its launcher under
 * Robolectric, with -Dapp.script as its main script, the backend stand-in serving -Dapp.backend
 * (an empty folder by default) and the main looper running for -Dapp.seconds; the app's log goes
 * to the console and -Dapp.png, when given, gets a picture of the top activity. Conscrypt is off,
 * so that the hot update's and the log upload's https clients reach the stand-in's JDK TLS server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String folder = System.getProperty("app.backend");
        BackendServer backend = new BackendServer(0, folder != null ? new File(folder) : Files.createTempDirectory("backend").toFile());
        AppHost host = new AppHost();
        host.installMainScript(new String(Files.readAllBytes(Paths.get(System.getProperty("app.script"))), "UTF-8"));
        host.launch(MainActivity.class);
        host.runFor(1000L * Integer.parseInt(System.getProperty("app.seconds", "5")));
        String png = System.getProperty("app.png");
        if (png != null) {
            View window = host.top().getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png);
        }
        backend.stop();
    }
}
