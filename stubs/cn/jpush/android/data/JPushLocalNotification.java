/*
 * Stand-in for the JPush push SDK's local notification (cn.jpush.android.data), which no registry
 * here serves: what JPushInterface.addLocalNotification shows, and when.
 */
package cn.jpush.android.data;

import java.util.Date;

public class JPushLocalNotification {
    private String content;
    private String title;
    private long notificationId;
    private long broadcastTime;

    /** Picks a notification style in JPush; the stand-in has one style. */
    public void setBuilderId(long builderId) {
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setBroadcastTime(Date broadcastTime) {
        this.broadcastTime = broadcastTime.getTime();
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }
}
