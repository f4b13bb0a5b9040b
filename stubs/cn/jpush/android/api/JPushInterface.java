/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface), which no registry here
 * serves, and whose push server can't be had. A local notification waits on a main-thread Handler
 * for its broadcast time, is then posted through Android's NotificationManager, and the app's
 * receiver gets ACTION_NOTIFICATION_RECEIVED (under the permission <package>.permission.JPUSH_MESSAGE
 * that the manifest's receiver asks for), and ACTION_NOTIFICATION_OPENED when it is tapped. Removing
 * one takes it away, waiting or shown; clearAllNotifications clears the shown ones and
 * clearLocalNotifications the waiting ones. setAlias has no server to register the alias with and
 * answers success with it.
 */
package cn.jpush.android.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.HashMap;
import java.util.Map;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

    private static final String TAG = "JPushInterface";
    private static final String CHANNEL = "jpush_local";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    // Local notifications waiting for their broadcast time, by notification id
    private static final Map<Long, Runnable> waiting = new HashMap<>();

    public static void addLocalNotification(Context context, final JPushLocalNotification notification) {
        final Context app = context.getApplicationContext();
        final long id = notification.getNotificationId();
        removeLocalNotification(app, id);
        Runnable show = new Runnable() {
            @Override
            public void run() {
                waiting.remove(id);
                show(app, notification);
            }
        };
        waiting.put(id, show);
        handler.postDelayed(show, Math.max(0, notification.getBroadcastTime() - System.currentTimeMillis()));
    }

    public static void removeLocalNotification(Context context, long notificationId) {
        Runnable show = waiting.remove(notificationId);
        if (show != null) {
            handler.removeCallbacks(show);
        }
        manager(context).cancel((int) notificationId);
    }

    public static void clearAllNotifications(Context context) {
        manager(context).cancelAll();
    }

    public static void clearLocalNotifications(Context context) {
        for (Runnable show : waiting.values()) {
            handler.removeCallbacks(show);
        }
        waiting.clear();
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        Log.d(TAG, "alias " + alias);
        // The callback runs at once on the calling thread with response code 0 and a null tag set,
        // before setAlias returns, whereas JPush answers later, once its server has taken the
        // alias.
        callback.gotResult(0, alias, null);
    }

    /**
     * Here onResume and onPause only log the context's class, whereas JPush uses these calls to
     * report usage statistics.
     */
    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getName());
    }

    private static void show(Context context, JPushLocalNotification notification) {
        NotificationManager manager = manager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "JPush", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = (int) notification.getNotificationId();
        PendingIntent opened = PendingIntent.getBroadcast(context, id,
                intent(context, ACTION_NOTIFICATION_OPENED, notification), PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getContent())
                .setContentIntent(opened)
                .setAutoCancel(true)
                .build());
        context.sendBroadcast(intent(context, ACTION_NOTIFICATION_RECEIVED, notification),
                context.getPackageName() + ".permission.JPUSH_MESSAGE");
    }

    private static Intent intent(Context context, String action, JPushLocalNotification notification) {
        return new Intent(action).setPackage(context.getPackageName())
                .putExtra(EXTRA_NOTIFICATION_TITLE, notification.getTitle())
                .putExtra(EXTRA_ALERT, notification.getContent())
                .putExtra(EXTRA_MSG_ID, String.valueOf(notification.getNotificationId()));
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
