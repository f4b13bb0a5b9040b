package com.dratalin.android_framework2_0;

import static org.junit.Assert.assertEquals;

import backend.BackendServer;

import com.dratalin.framework2.AppHost;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer(0, folder.getRoot());
        proxy(backend.port());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "2.zip")))) {
            zip.putNextEntry(new ZipEntry("main.js"));
            zip.write("ran = 'v2';".getBytes("UTF-8"));
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Launches the app with main.js "ran = 'v1'" and gives the value of ran once its page is up. */
    private String launch(String hotUpdateAnswer) throws Exception {
        Files.write(new File(folder.getRoot(), "hot_update.json").toPath(), hotUpdateAnswer.getBytes("UTF-8"));
        AppHost host = new AppHost();
        host.installMainScript("ran = 'v1';");
        host.launch(MainActivity.class);
        host.waitFor(() -> host.top() instanceof NavigationActivity, "NavigationActivity");
        host.waitFor("typeof ran != 'undefined'");
        return host.eval("ran").toString();
    }

    @Test
    public void aNewerVersionIsInstalledAndItsMainScriptRuns() throws Exception {
        String answer = "{\"switch\": true, \"version\": 2, \"url\": \"http://api.example/2.zip\"}";
        assertEquals("v2", launch(answer));
        // version 2 is installed now, so the same answer is no update
        assertEquals("v1", launch(answer));
    }

    @Test
    public void theScriptsStayWhenSwitchedOffOlderMissingOrUnreachable() throws Exception {
        assertEquals("v1", launch("{\"switch\": false, \"version\": 2, \"url\": \"http://api.example/2.zip\"}"));
        assertEquals("v1", launch("{\"switch\": true, \"version\": 0, \"url\": \"http://api.example/2.zip\"}"));
        assertEquals("v1", launch("{\"switch\": true, \"version\": 3, \"url\": \"http://api.example/3.zip\"}"));
        backend.stop();
        assertEquals("v1", launch("{}"));
    }
}
