/*
 * Stand-in for the RongCloud push receiver (io.rong.push.notification.PushMessageReceiver), which
 * no registry here serves. The push service that would broadcast to it while the app is not
 * connected can't be had; a broadcast to the app's receiver with ACTION_ARRIVED or ACTION_CLICKED
 * and the message as EXTRA_MESSAGE reaches onNotificationMessageArrived or
 * onNotificationMessageClicked. The notification that the service would show is left out.
 */
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationMessage message = (PushNotificationMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
        if (ACTION_CLICKED.equals(intent.getAction())) {
            onNotificationMessageClicked(context, message);
        } else if (ACTION_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        }
    }

    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}
