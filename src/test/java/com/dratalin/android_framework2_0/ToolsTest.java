/*
 * Drives the Tools native module from script. start boots the runtime with a tools helper that
 * sends a method and argv, and an answer function that records each callback's arguments. send
 * runs one call, gives the main looper 20 ms and returns the recorded answers, one JSON line each.
 * The tests cover notifications, push handlers, alias, login, installed apps, RongIM, Qiniu
 * upload, picture picking, log upload and speech, and read what reached Android through
 * Robolectric shadows.
 */
package com.dratalin.android_framework2_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ListView;

import backend.BackendServer;

import cn.jpush.android.api.JPushInterface;

import com.dratalin.framework2.AppHost;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;

import io.rong.imkit.RongIM;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;

    /** tools(method, argv) sends to Tools; answer records each call's arguments as JSON in got. */
    @Before
    public void start() throws Exception {
        // Each entry in got is the JSON of one call's argument list, so [{...}] means a single
        // object argument.
        host = AppHost.start("sys = process.bindings.sys; got = [];"
                + "tools = function (method, argv) { sys.msgSend({reciever: 'com.dratalin.android_framework2_0.Tools', method: method, argv: argv}); };"
                + "answer = function () { got.push(JSON.stringify([].slice.call(arguments))); };");
    }

    private String send(String method, String argv) throws InterruptedException {
        // got is cleared first, so the result holds only this call's answers; an empty string
        // means no callback fired within the 20 ms.
        host.eval("got = []; tools('" + method + "', " + argv + ")");
        host.runFor(20);
        return host.eval("got.join('\\n')").toString();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by the given time and runs what falls due, so the
        // test rather than wall time decides when scheduled work runs.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void localNotificationsShowAtTheirTimeOpenTheAppAndAreDeleted() throws Exception {
        // time is now plus the given delay in ms; notificationId is the id the notification is
        // shown and deleted under.
        String notification = "{options: {method: 'register', time: Date.now() + %d, title: 'T', content: 'C', notificationId: %d}}";
        send("rigisterOrDeleteLocalNotification", String.format(notification, 0, 1));
        send("rigisterOrDeleteLocalNotification", String.format(notification, 60000, 2));
        // 100 ms fires notification 1, which is due now, while 2 waits a minute, so exactly one is
        // shown.
        idle(100);
        Notification shown = shadowOf(notifications()).getNotification(1);
        assertEquals("T C", shadowOf(shown).getContentTitle() + " " + shadowOf(shown).getContentText());
        assertEquals(1, shadowOf(notifications()).size());

        // Tapping the shown notification starts MainActivity.
        shown.contentIntent.send();
        idle(0);
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // Deleting 1 removes the shown one. Then 3 is scheduled and 2 is deleted before its time,
        // so after 61 s only 3 shows: a delete also cancels a pending notification.
        send("rigisterOrDeleteLocalNotification", "{options: {method: 'delete', notificationId: 1}}");
        assertEquals(0, shadowOf(notifications()).size());
        send("rigisterOrDeleteLocalNotification", String.format(notification, 60000, 3));
        send("rigisterOrDeleteLocalNotification", "{options: {method: 'delete', notificationId: 2}}");
        idle(61000);
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals("T", shadowOf(shadowOf(notifications()).getNotification(3)).getContentTitle());
        send("rigisterOrDeleteLocalNotification", String.format(notification, 60000, 4));
        // delete_all also cancels the pending 4, so nothing shows after its time.
        send("rigisterOrDeleteLocalNotification", "{options: {method: 'delete_all'}}");
        idle(61000);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void timingNotificationsRepeatFromTheNextTimeInChinaAndFireThroughAlarmReceiver() throws Exception {
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // '830' without a colon is not accepted: it gives no answer and schedules no alarm.
        assertEquals("", send("registerTimingNotification", "{options: {content: 'C', interval: 'hour', time: '830', noti_id: 3}, onResponse: answer}"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        assertEquals("[{\"status\":\"success\"}]", send("registerTimingNotification", "{options: {content: 'C', interval: 'hour', time: '8:30', noti_id: 3}, onResponse: answer}"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The expected trigger is the next 8:30 in Shanghai: at 9:00 that is tomorrow's 8:30, 23.5
        // hours away; at 8:00 it is today's, 30 minutes away.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));
        ZonedDateTime next = now.withHour(8).withMinute(30).withSecond(0).withNano(0);
        long delay = (next.isBefore(now) ? next.plusDays(1) : next).toInstant().toEpochMilli() - System.currentTimeMillis();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP + " " + AlarmManager.INTERVAL_HOUR, alarm.type + " " + alarm.interval);
        // The check runs on the elapsed-realtime clock, with 2 s of slack for the time between
        // scheduling and this line.
        assertEquals(delay, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 2000);

        // Firing the alarm's PendingIntent shows a notification with a fixed title and the given
        // content.
        alarm.operation.send();
        idle(10);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("康复助手 C", shadowOf(shown).getContentTitle() + " " + shadowOf(shown).getContentText());

        // Deleting by noti_id cancels the repeating alarm.
        assertEquals("[{\"status\":\"success\"}]", send("deleteTimingNotification", "{options: {noti_id: 3}, onResponse: answer}"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void theNotificationHandlerHearsJPushAndRongIMPushes() throws Exception {
        // Here the handler itself is the argv; each push then calls it with a name and notiInfo.
        send("registerNotificationHandler", "answer");
        Intent received = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(host.app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MSG_ID, "m1");
        String permission = host.app.getPackageName() + ".permission.JPUSH_MESSAGE";
        // Only the broadcast that carries extras reaches the handler. The single JPush line joins
        // the message id as _j_msgid with noti_id from the extras.
        host.app.sendBroadcast(received, permission);
        host.app.sendBroadcast(new Intent(received).putExtra(JPushInterface.EXTRA_EXTRA, "{\"noti_id\": \"5\"}"), permission);
        // The RongIM arrival comes out with senderUserId from the first constructor argument and
        // userId and userName from the next two; the portrait and the content type are left empty.
        host.app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_ARRIVED).setPackage(host.app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new PushNotificationMessage("me", "bob", "Bob", "hello")));
        host.runFor(20);
        assertEquals("[{\"name\":\"JPushRemoteNotification\",\"notiInfo\":{\"_j_msgid\":\"m1\",\"noti_id\":\"5\"}}]\n"
                + "[{\"name\":\"ECROIMDidRecievedMsgNotification\",\"notiInfo\":{\"userInfo\":{\"userId\":\"bob\",\"userName\":\"Bob\",\"userPortraitUri\":\"\"},"
                + "\"senderUserInfo\":{\"senderUserId\":\"me\"},\"contents\":{\"contents\":\"hello\",\"contentType\":\"\"}}}]", host.eval("got.join('\\n')").toString());
    }

    @Test
    public void aliasLoginAndInstalledApps() throws Exception {
        // The alias call answers with two arguments: an empty object, then a success status.
        assertEquals("[{},{\"status\":\"success\"}]", send("setJPushRemoteAlias", "{options: 'u1', onResponse: answer}"));

        // An unknown platform answers nothing and shows the failure toast. wechat shows the
        // success toast and passes a second argument with code 200, type WEIXIN, a user name
        // matching the params username, and a non-empty usid.
        assertEquals("", send("loginWithUMeng", "{platform: 'myspace', onResponse: answer}"));
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        send("loginWithUMeng", "{platform: 'wechat', onResponse: answer}");
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        assertEquals("200 WEIXIN no error true", host.eval("var r = JSON.parse(got[0])[1]; [r.responseCode, r.responseType, r.message,"
                + " r.data.params.username == r.user_info.user_name && r.data.params.usid.length > 0].join(' ')").toString());

        String installed = "[{\"InstalledApps\":{\"wechat\":\"%s\",\"qq\":\"NO\"}}]";
        assertEquals(String.format(installed, "NO"), send("isQQAndWeChatInstalled", "{onResponse: answer}"));
        // Installing com.tencent.mm in the shadow package manager turns wechat to YES, while qq
        // stays NO.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(host.app.getPackageManager()).installPackage(wechat);
        assertEquals(String.format(installed, "YES"), send("isQQAndWeChatInstalled", "{onResponse: answer}"));
    }

    @Test
    public void connectRongIMAnswersTheUserOrATokenError() throws Exception {
        // 'nobody' answers token_error; 'user:alice' connects and answers user_id alice.
        assertEquals("[{\"status\":\"token_error\"}]", send("connectRongIM", "{options: {token: 'nobody'}, onResponse: answer}"));
        assertEquals("[{\"status\":\"success\",\"user_id\":\"alice\"}]", send("connectRongIM", "{options: {token: 'user:alice'}, onResponse: answer}"));
    }

    @Test
    public void aConversationReportsSentMessagesAndTheHandlerHearsReceivedOnesUntilLogout() throws Exception {
        // Sets up the receive listener, the handler, a connection as alice and a conversation with
        // bob whose onMsgDidSend is recorded.
        new Tools().setIMkitOnReceive(host.app);
        send("registerNotificationHandler", "answer");
        send("connectRongIM", "{options: {token: 'user:alice'}, onResponse: function () {}}");
        send("conversationWithRongIM", "{options: {fromUserId: 'alice', toUserId: 'bob', title: 'Bob'}, callbacks: {onMsgDidSend: answer}}");
        RongIM im = RongIM.getInstance();
        // Messages from alice come back through onMsgDidSend as chat/add, with the text or the
        // image's file path. Messages from bob reach the handler with the text, or an empty
        // content for an image with no uri.
        im.sendMessage("alice", "bob", new TextMessage("hi"));
        im.sendMessage("alice", "bob", new ImageMessage(Uri.fromFile(new File("/sdcard/a.jpg"))));
        im.sendMessage("bob", "alice", new TextMessage("yo"));
        im.sendMessage("bob", "alice", new ImageMessage(null)); // not downloaded yet
        assertEquals("[{\"receiver_id\":\"bob\",\"method\":\"chat/add\",\"stateCode\":0,\"message_type\":\"text\",\"contents\":\"hi\"}]\n"
                + "[{\"receiver_id\":\"bob\",\"method\":\"chat/add\",\"stateCode\":0,\"message_type\":\"image\",\"contents\":\"/sdcard/a.jpg\"}]\n"
                + "[{\"name\":\"ECROIMDidRecievedMsgNotification\",\"notiInfo\":{\"userInfo\":{\"userId\":\"bob\",\"userName\":\"\",\"userPortraitUri\":\"\"},"
                + "\"senderUserInfo\":{\"senderUserId\":\"bob\"},\"contents\":{\"contents\":\"yo\",\"contentType\":\"text\"}}}]\n"
                + "[{\"name\":\"ECROIMDidRecievedMsgNotification\",\"notiInfo\":{\"userInfo\":{\"userId\":\"bob\",\"userName\":\"\",\"userPortraitUri\":\"\"},"
                + "\"senderUserInfo\":{\"senderUserId\":\"bob\"},\"contents\":{\"contents\":\"\",\"contentType\":\"image\"}}}]", host.eval("got.join('\\n')").toString());
        // After logout the only answer is one {stateCode: 1}, and bob's message reaches no
        // handler.
        send("logoutRongIM", "{}");
        im.sendMessage("alice", "bob", new TextMessage("hi"));
        im.sendMessage("bob", "alice", new TextMessage("yo"));
        assertEquals("[{\"stateCode\":1}]", host.eval("got.join('\\n')").toString());
    }

    /** Qiniu's etag: SHA-1 of each 4 MiB block; one block: 0x16 and its SHA-1, more: 0x96 and the SHA-1 of the SHA-1s. */
    private static String qiniuEtag(byte[] data) throws Exception {
        // all takes every block's SHA-1 in order; it is used only when there are two or more
        // blocks.
        MessageDigest all = MessageDigest.getInstance("SHA-1");
        byte[] hash = null;
        int blocks = 0;
        // blocks == 0 forces one pass for empty data, so an empty file hashes one empty block and
        // gets a one-block etag.
        for (int at = 0; at < data.length || blocks == 0; at += 4 << 20, blocks++) {
            // 4 << 20 is 4,194,304 bytes; the last block is cut short at the end of the data.
            hash = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, at, Math.min(data.length, at + (4 << 20))));
            all.update(hash);
        }
        byte[] etag = new byte[21];
        etag[0] = (byte) (blocks == 1 ? 0x16 : 0x96);
        // With 4 MiB + 5 bytes, blocks is 2, the second block hashes 5 bytes, and the etag carries
        // the SHA-1 of the two hashes.
        System.arraycopy(blocks == 1 ? hash : all.digest(), 0, etag, 1, 20);
        // 21 bytes encode to exactly 28 URL-safe Base64 characters, with no padding.
        return Base64.getUrlEncoder().encodeToString(etag);
    }

    @Test
    public void uploadImageToQiniuStoresTheFileUnderItsETag() throws Exception {
        // 5 bytes fill one block and 4 MiB + 5 span two, so both etag branches are tested.
        for (int size : new int[]{5, (4 << 20) + 5}) {
            byte[] data = new byte[size];
            Arrays.fill(data, (byte) 'a');
            File image = folder.newFile();
            Files.write(image.toPath(), data);
            String key = qiniuEtag(data) + ".jpg";
            send("uploadImageToQiniu", "{options: {token: 't', imageLocalPath: '" + image + "'}, onResponse: answer}");
            // The upload lands in the temp dir's qiniu folder under its key. The answer's response
            // and key must equal that name with state 200, and the stored file must have the
            // original size.
            File stored = new File(System.getProperty("java.io.tmpdir"), "qiniu/" + key);
            assertEquals(key + " 200 " + key + " " + size, host.eval("var r = JSON.parse(got[0])[0]; [r.response, r.stateCode, r.key].join(' ')") + " " + stored.length());
            stored.delete();
        }
        // a failed upload (here its key is taken by a folder) answers its state without a response
        File image = folder.newFile();
        Files.write(image.toPath(), new byte[]{'b'});
        File taken = new File(System.getProperty("java.io.tmpdir"), "qiniu/" + qiniuEtag(new byte[]{'b'}) + ".jpg");
        taken.mkdirs();
        send("uploadImageToQiniu", "{options: {token: 't', imageLocalPath: '" + image + "'}, onResponse: answer}");
        // The folder is removed before the assert, so a failing check leaves nothing behind for
        // later runs.
        taken.delete();
        assertEquals("undefined -1", host.eval("var r = JSON.parse(got[0])[0]; [typeof r.response, r.stateCode].join(' ')").toString());
    }

    @Test
    public void takePictureAsksForPermissionsThenHandsTheSelectorsPickToDidEndSelect() throws Exception {
        NavigationActivity page = (NavigationActivity) host.top();
        String take = "{options: {didEndSelect: answer}}";
        // The first round denies both permissions and the second grants them. Each call must make
        // a fresh request with code 300, and only the grant starts the selector.
        int[][] answers = {{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED},
                {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}};
        ShadowActivity.PermissionsRequest last = null;
        for (int[] answer : answers) {
            send("takePictureWithOptions", take);
            ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
            assertTrue(request != last && request.requestCode == 300);
            last = request;
            // The shadow records the request without answering it, so the test feeds the result to
            // the page by hand.
            page.onRequestPermissionsResult(300, request.requestedPermissions, answer);
            host.runFor(20);
        }
        // The two activities are the navigation page and the selector started after the grant.
        assertEquals(2, host.activities.size());
        Activity asked = host.top();
        assertTrue(asked instanceof MultiImageSelectorActivity);

        // One picture in the public Pictures folder gives the selector an item to pick.
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "a.jpg");
        image.getParentFile().mkdirs();
        image.createNewFile();
        // With both permissions already granted, the call opens a new selector without asking.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        send("takePictureWithOptions", take);
        MultiImageSelectorActivity selector = (MultiImageSelectorActivity) host.top();
        assertTrue(selector != asked);
        ListView list = (ListView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking the item finishes the selector. Its result is then handed back to the page,
        // which calls didEndSelect with the file path.
        shadowOf(list).performItemClick(1);
        assertTrue(selector.isFinishing());
        shadowOf(page).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("[{\"imageFile\":\"" + image + "\"}]", host.eval("got[0]").toString());
    }

    @Test
    public void logRowsAreUploadedToTheBackendAndDeletedOnlyOnSuccess() throws Exception {
        BackendServer backend = new BackendServer(0, folder.getRoot());
        try {
            // The row with data is stored; the one saved without data is not, which leaves one
            // row.
            send("saveLog", "{options: {name: 'open', type: 'page', created_at: '2020-01-01', data: '{\"a\": 1, \"b\": \"康复\"}'}}");
            send("saveLog", "{options: {name: 'half', type: 'page', created_at: '2020-01-01'}}");
            DbLoggerHelper helper = new DbLoggerHelper(host.app);
            List<ContentValues> rows = helper.selectLogger(helper.getReadableDatabase());
            assertEquals(1, rows.size());

            Tools tools = new Tools();
            String url = "http://127.0.0.1:" + backend.port() + "/api/1.0/kfzs/app_log";
            // Uploading to a path the backend does not serve returns false and keeps the row.
            assertFalse(tools.requestAndUpload(url.replace("app_log", "nowhere"), rows, helper));
            assertEquals(1, helper.selectLogger(helper.getReadableDatabase()).size());

            // 'later' is saved after rows was read, so it is not uploaded; success deletes only
            // the uploaded row and 'later' stays.
            send("saveLog", "{options: {name: 'later', type: 'page', created_at: '2020-01-02', data: '{}'}}");
            assertTrue(tools.requestAndUpload(url, rows, helper));
            assertEquals("later", helper.selectLogger(helper.getReadableDatabase()).get(0).getAsString("name"));
            assertEquals(1, helper.selectLogger(helper.getReadableDatabase()).size());
            String uploaded = new String(Files.readAllBytes(new File(folder.getRoot(), "app_log.txt").toPath()), "UTF-8");
            // data goes up as parsed JSON, not the string it was saved as, and its non-ASCII text
            // arrives intact.
            assertTrue(uploaded, uploaded.matches("\\{.*\"name\":\"open\".*\\}\n") && uploaded.contains("\"data\":{\"a\":1,\"b\":\"康复\"}"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void speechCallsOnStopWhenSpokenButNotWhenStopped() throws Exception {
        String speak = "{options: {_action: 'start', onStop: answer}, text: '%s'}";
        // Speaking 'hi' calls onStop with true within a second.
        send("speech", String.format(speak, "hi"));
        idle(1000);
        assertEquals("[true]", host.eval("got.join()").toString());
        send("speech", String.format(speak, "hello"));
        // stop answers nothing, and 3 s later onStop for 'hello' has still not been called.
        assertEquals("", send("speech", "{options: {_action: 'stop'}}"));
        idle(3000);
        assertEquals("", host.eval("got.join()").toString());
    }
}
