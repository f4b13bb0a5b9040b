/*
 * Stand-in for the RongCloud IM message (io.rong.imlib.model.Message), which no registry here
 * serves: a content from a sender to a target, as the in-memory hub io.rong.imkit.RongIM carries it.
 */
package io.rong.imlib.model;

public class Message {
    private final String senderUserId;
    private final String targetId;
    private final MessageContent content;
    private SentStatus sentStatus;

    public enum SentStatus {
        SENT, FAILED
    }

    public Message(String senderUserId, String targetId, MessageContent content) {
        this.senderUserId = senderUserId;
        this.targetId = targetId;
        this.content = content;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getTargetId() {
        return targetId;
    }

    public MessageContent getContent() {
        return content;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }
}
