/*
 * Stand-in for the RongCloud push message (io.rong.push.notification.PushNotificationMessage),
 * which no registry here serves: what a push broadcast to PushMessageReceiver carries.
 */
package io.rong.push.notification;

import java.io.Serializable;

public class PushNotificationMessage implements Serializable {
    private final String targetId;
    private final String senderId;
    private final String senderName;
    private final String pushContent;

    public PushNotificationMessage(String targetId, String senderId, String senderName, String pushContent) {
        this.targetId = targetId;
        this.senderId = senderId;
        this.senderName = senderName;
        this.pushContent = pushContent;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getPushContent() {
        return pushContent;
    }
}
