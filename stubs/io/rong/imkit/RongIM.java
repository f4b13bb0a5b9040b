/*
 * Stand-in for the RongCloud IM kit (io.rong.imkit.RongIM), which no registry here serves, and
 * whose IM server can't be had: an in-memory IM hub in this process. A usable token is
 * "user:<user id>": connect answers onSuccess with that user, and onTokenIncorrect for any other
 * token. The kit's chat screen is left out: startPrivateChat opens the private chat with its
 * target, and sendMessage is the one entry that plays the chat. A message from the current user
 * to the target of the open private chat passes the send listener, sent if that user is
 * connected and failed otherwise; a message to the connected user, from any peer, reaches the
 * receive listener.
 */
package io.rong.imkit;

import android.content.Context;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class RongIM {
    private static final String TOKEN_PREFIX = "user:";
    private static final RongIM instance = new RongIM();

    private String connectedUserId;
    private UserInfo currentUser;
    private String privateChatTarget;
    private OnSendMessageListener sendListener;
    private RongIMClient.OnReceiveMessageListener receiveListener;

    public enum SentMessageErrorCode {
        NOT_CONNECTED
    }

    public interface OnSendMessageListener {
        Message onSend(Message message);

        boolean onSent(Message message, SentMessageErrorCode errorCode);
    }

    public static RongIM getInstance() {
        return instance;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        if (token != null && token.startsWith(TOKEN_PREFIX) && token.length() > TOKEN_PREFIX.length()) {
            instance.connectedUserId = token.substring(TOKEN_PREFIX.length());
            callback.onSuccess(instance.connectedUserId);
        } else {
            callback.onTokenIncorrect();
        }
    }

    public void logout() {
        connectedUserId = null;
    }

    /** Names and avatars travel with messages only to the chat screen, which is left out. */
    public void setMessageAttachedUserInfo(boolean attached) {
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        currentUser = userInfo;
    }

    /** The user cache feeds only the chat screen, which is left out. */
    public void refreshUserInfoCache(UserInfo userInfo) {
    }

    /** The input extensions belong to the chat screen, which is left out. */
    public static void resetInputExtensionProvider(Conversation.ConversationType type, InputProvider.ExtendProvider[] providers) {
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        privateChatTarget = targetUserId;
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        sendListener = listener;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        instance.receiveListener = listener;
    }

    /** Sends content from senderUserId to targetId through the hub (see the top). */
    public void sendMessage(String senderUserId, String targetId, MessageContent content) {
        Message message = new Message(senderUserId, targetId, content);
        if (currentUser != null && senderUserId.equals(currentUser.getUserId()) && targetId.equals(privateChatTarget)) {
            message = sendListener == null ? message : sendListener.onSend(message);
            if (message == null) {
                return;
            }
            boolean connected = senderUserId.equals(connectedUserId);
            message.setSentStatus(connected ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
            if (sendListener != null) {
                sendListener.onSent(message, connected ? null : SentMessageErrorCode.NOT_CONNECTED);
            }
        }
        if (targetId.equals(connectedUserId) && receiveListener != null) {
            receiveListener.onReceived(message, 0);
        }
    }
}
