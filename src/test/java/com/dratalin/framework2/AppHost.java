package com.dratalin.framework2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dratalin.webkit.javascriptcore.JSValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: runs the main looper, its clock moving only
 * by the wall time that passes between the app's own work, brings up each activity the app starts,
 * and evaluates script in the app's context.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private long lastStep = System.currentTimeMillis();

    /** The scripts root that MainActivity uses, with main.js holding the given source. */
    public File installMainScript(String source) throws IOException {
        File root = new File(app.getFilesDir(), "scripts");
        root.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "main.js"))) {
            out.write(source.getBytes(StandardCharsets.UTF_8));
        }
        return root;
    }

    /** Starts the runtime as MainActivity does, runs the main script and returns once it has. */
    public static AppHost start(String mainScript) throws Exception {
        AppHost host = new AppHost();
        ExternalAPI.initExternalAPI(host.app, host.installMainScript(mainScript).getPath());
        ExternalAPI.shareInstance().start(mainScript);
        host.lastStep = System.currentTimeMillis();
        host.runFor(50);
        return host;
    }

    public <T extends Activity> T launch(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        lastStep = System.currentTimeMillis();
        activities.add(controller);
        return controller.get();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Runs the main looper for the given time, its clock moving with the time that passes between
     * the app's own work, and brings up the activities the app starts.
     */
    public void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the script condition holds; fails after five seconds. */
    public void waitFor(String condition) throws InterruptedException {
        waitFor(() -> eval(condition).toBoolean(), condition);
    }

    public void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never true: " + what);
            }
            step();
        }
    }

    public JSValue eval(String script) {
        return ExternalAPI.shareInstance().getJsContext().evaluateScript(script);
    }

    private void step() throws InterruptedException {
        long now = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(now - lastStep, TimeUnit.MILLISECONDS);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            try {
                Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(activity, intent).setup());
            } catch (ClassNotFoundException | NullPointerException e) {
                // an intent for another app (a viewer, a browser) has no activity here
            }
        }
        lastStep = System.currentTimeMillis();
        Thread.sleep(5);
    }
}
