package com.dratalin.android_framework2_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Conscrypt is off: it resets against the backend stand-in's JDK TLS server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer(0, folder.getRoot());
        // The zip's main.js sets ran to 'v2', so after an update ran differs from the installed
        // script's 'v1'.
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
        return launch(hotUpdateAnswer, "ran = 'v1';").eval("ran").toString();
    }

    private AppHost launch(String hotUpdateAnswer, String mainScript) throws Exception {
        // The answer is rewritten before every launch, so each of several launches in one test
        // sees its own answer.
        Files.write(new File(folder.getRoot(), "hot_update.json").toPath(), hotUpdateAnswer.getBytes("UTF-8"));
        AppHost host = new AppHost();
        host.installMainScript(mainScript);
        host.launch(MainActivity.class);
        // Waiting for the page first and then for ran ensures that whichever main script is in
        // place has run before ran is read.
        host.waitFor(() -> host.top() instanceof NavigationActivity, "NavigationActivity");
        host.waitFor("typeof ran != 'undefined'");
        return host;
    }

    @Test
    public void aNewerVersionIsInstalledAndItsMainScriptRuns() throws Exception {
        String answer = "{\"switch\": true, \"version\": 2, \"url\": \"https://api.example/2.zip\"}";
        assertEquals("v2", launch(answer));
        // version 2 is installed now, so the same answer is no update
        assertEquals("v1", launch(answer));
    }

    @Test
    public void theScriptsStayWhenSwitchedOffOlderMissingOrUnreachable() throws Exception {
        assertEquals("v1", launch("{\"switch\": false, \"version\": 2, \"url\": \"https://api.example/2.zip\"}"));
        assertEquals("v1", launch("{\"switch\": true, \"version\": 0, \"url\": \"https://api.example/2.zip\"}"));
        // Version 3 is newer, but the folder holds no 3.zip, so no update comes of it and v1
        // stays.
        assertEquals("v1", launch("{\"switch\": true, \"version\": 3, \"url\": \"https://api.example/3.zip\"}"));
        // a zip offered over http is not taken, even where http reaches the backend
        proxy(backend.port());
        assertEquals("v1", launch("{\"switch\": true, \"version\": 2, \"url\": \"http://api.example/2.zip\"}"));
        backend.stop();
        // With the backend stopped and an empty answer, there is no update, yet the launch still
        // runs v1.
        assertEquals("v1", launch("{}"));
    }

    @Test
    public void logRowsSavedInOneRunReachTheBackendOverTheFixedUrlAtTheNextStart() throws Exception {
        String save = "process.bindings.sys.msgSend({reciever: 'com.dratalin.android_framework2_0.Tools', method: 'saveLog',"
                + " argv: {options: {name: 'page' + n, type: 'page', created_at: '2020-01-01', data: '{}'}}});";
        // The first run saves two rows, page1 and page2, through Tools.saveLog; the second launch
        // is the next start that uploads them.
        launch("{}", "for (var n = 1; n <= 2; n++) { " + save + " } ran = 'v1';");
        AppHost host = launch("{}", "ran = 'v1';");
        DbLoggerHelper helper = new DbLoggerHelper(host.app);
        // The table emptying shows that the upload went through. app_log.txt must then hold
        // exactly both rows as one JSON object per line, in order.
        host.waitFor(() -> helper.selectLogger(helper.getReadableDatabase()).isEmpty(), "the log table emptied");
        String rows = new String(Files.readAllBytes(new File(folder.getRoot(), "app_log.txt").toPath()), "UTF-8");
        assertTrue(rows, rows.matches("\\{.*\"name\":\"page1\".*\\}\n\\{.*\"name\":\"page2\".*\\}\n"));
    }
}
