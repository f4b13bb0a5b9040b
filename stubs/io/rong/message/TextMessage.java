/*
 * Stand-in for the RongCloud IM text message (io.rong.message.TextMessage), which no registry here
 * serves.
 */
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {
    private final String content;

    public TextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
