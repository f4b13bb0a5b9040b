/*
 * Exercises the sys binding from a script that is started before each test, and checks its effects
 * on Robolectric shadows. It covers preferences, the key-value store, toast, UUID, log, URL
 * intents, the date picker, sound, speech, timers, messages to native views and the APK's channel.
 * Tests that wait on callbacks run the host's queue or the main looper before reading script
 * globals through the eval helper.
 */
package com.dratalin.framework2.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.TextView;

import com.dratalin.framework2.AppHost;
import com.dratalin.framework2.ExternalAPI;
import com.dratalin.framework2.utils.ObjcCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start("sys = process.bindings.sys; pages = process.bindings.ControllerManager;");
    }

    /**
     * Evaluates a script in the host and returns its result as text.
     */
    private String eval(String script) {
        return host.eval(script).toString();
    }

    @Test
    public void preferencesAreSharedWithSecurityStoreAndKVStoreKeepsValues() {
        // Preferences set from script are read by ExternalAPI.SecurityFetch, and values stored
        // from Java are read by script, so both sides share one store; storing null makes a later
        // get return null.
        eval("sys.preference('v1', 'k', 'set')");
        assertEquals("v1", ExternalAPI.SecurityFetch("k", host.app));
        ExternalAPI.SecurityStore("k", "v2", host.app);
        assertEquals("v2", eval("sys.preference(null, 'k', 'get')"));
        ExternalAPI.SecurityStore("k", null, host.app);
        assertEquals("null", eval("String(sys.preference(null, 'k', 'get'))"));
        // delete removes the key, so SecurityFetch then gives null.
        eval("sys.preference('v3', 'k', 'set'); sys.preference(null, 'k', 'delete')");
        assertNull(ExternalAPI.SecurityFetch("k", host.app));

        // The set call's result adds nothing to the string, and lookups accept 'GET' in upper
        // case.
        assertEquals("|1", eval("sys.KVStore('set', 'a', '1') + '|' + sys.KVStore('GET', 'a')"));
        // After remove, both the remove result and the get result are empty.
        assertEquals("", eval("sys.KVStore('remove', 'a') + sys.KVStore('get', 'a')"));
    }

    @Test
    public void toastUuidLogAndOpenurl() {
        // sys.UUID returns the device serial, which is overridden here so its value is known.
        ShadowSystemProperties.override("ro.serialno", "SN42");
        eval("sys.makeToast('hello', 2); sys.log('logged'); sys.openurl('http://example.com/x'); uuid = sys.UUID();");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals("SN42", eval("uuid"));
        assertEquals("logged", ShadowLog.getLogsForTag("ECLog").get(0).msg);
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://example.com/x", view.getAction() + " " + view.getData());
    }

    @Test
    public void pickDateStartsAtTheGivenDayAndAnswersThePickedOne() throws Exception {
        // Script months count from zero, as the DatePicker's do, so new Date(2020, 4, 17) opens
        // the picker at year 2020, month 4, day 17.
        eval("sys.pickDate({interval: new Date(2020, 4, 17).getTime(), onDate: function (t) { picked = t; }})");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("2020 4 17", dialog.getDatePicker().getYear() + " " + dialog.getDatePicker().getMonth() + " " + dialog.getDatePicker().getDayOfMonth());
        dialog.updateDate(2021, 0, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The onDate callback gets local midnight of the picked day in milliseconds, and runFor
        // lets it reach the script.
        host.runFor(10);
        assertEquals("true", eval("picked == new Date(2021, 0, 2).getTime()"));
    }

    /** Keeps the newest sound pool, so a test can finish loading its sound. */
    @Implements(SoundPool.class)
    public static class NewestSoundPool extends ShadowSoundPool {
        /**
         * Set by the latest load on any pool; it is static, so it outlives the test that set it.
         */
        static NewestSoundPool newest;

        @Implementation
        protected int load(String path, int priority) {
            newest = this;
            return super.load(path, priority);
        }
    }

    @Test
    @Config(shadows = NewestSoundPool.class)
    public void playVoicePlaysTheSoundOnceLoaded() {
        eval("sys.playVoice('/sdcard/ding.ogg')");
        // Reporting the load as done is what starts playback.
        NewestSoundPool.newest.notifyPathLoaded("/sdcard/ding.ogg", true);
        assertTrue(NewestSoundPool.newest.wasPathPlayed("/sdcard/ding.ogg"));
    }

    @Test
    public void speechCallsOnStopWhenSpoken() throws Exception {
        eval("sys.speech('hi', {onStop: function (done) { stopped = done; }})");
        // runFor lets the script call go through, and idling the main looper for a second lets the
        // speech finish so onStop receives true.
        host.runFor(10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("true", eval("stopped"));
    }

    @Test
    public void setTimeoutFiresUnlessItsContextObjectIsGone() throws Exception {
        Object page = new Object();
        Object gone = new Object();
        WeakReference<Object> goneRef = new WeakReference<>(gone);
        // The first argument 1 is taken as one second: nothing fires after 999 ms, and the timers
        // fire at 1000 ms. A context holding a __native_id ties its timer to a cached object.
        eval("fired = []; sys.setTimeout(1, {}, function () { fired.push('plain'); });"
                + "sys.setTimeout(1, {__native_id: '" + ObjcCache.nativeID(page) + "'}, function () { fired.push('page'); });"
                + "sys.setTimeout(1, {__native_id: '" + ObjcCache.nativeID(gone) + "'}, function () { fired.push('gone'); });");
        gone = null;
        // Up to 50 collections run until the weak reference clears, so the gone object's timer
        // finds no object and is skipped.
        for (int i = 0; i < 50 && goneRef.get() != null; i++) {
            java.lang.System.gc();
        }
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals("", eval("fired.join()"));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("plain,page", eval("fired.join()"));
        // Keeps page reachable until after the timers fire, so its timer still runs.
        assertTrue(page != null);
    }

    @Test
    public void msgSendReachesACachedInstance() throws Exception {
        eval("pages.open({__native_id: 'home', navigationItem: {title: 'Home'},"
                + " tabBarItem: {__native_id: 'home-tab', attribute: {}, touchHandle: {}},"
                + " view: {__native_id: 'greeting', __class__: 'label', __context_id: 'home', attribute: {text: 'old'}, layout: {width: 100, height: 40}, touchHandle: {}, children: []},"
                + " _loadView: function () {}, _viewDidLoad: function () {}, _viewDidAppear: function () {}, _viewDidDisappear: function () {}, _destory: function () {},"
                + " emitUserInteraction: function () {}}, {});");
        host.runFor(50);
        // msgSend calls the named method on the cached native object with argv, which here sets
        // the label's text.
        eval("sys.msgSend({reciever: 'greeting', method: '_set_text', argv: 'new'})");
        host.runFor(50);
        assertEquals("new", ((TextView) ObjcCache.nativeOBJ("greeting")).getText().toString());
    }

    @Test
    public void getChannelReadsTheApksChannelEntry() throws Exception {
        // With no channel entry in the APK, the channel is empty.
        assertEquals("", eval("sys.getChannel()"));
        String apk = folder.newFile("app.apk").getPath();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/channel_xyz"));
        }
        host.app.getApplicationInfo().sourceDir = apk;
        // The channel is the part of the META-INF entry name after channel_.
        assertEquals("xyz", eval("sys.getChannel()"));
    }
}
