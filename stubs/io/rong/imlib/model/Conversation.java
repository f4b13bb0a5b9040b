/*
 * Stand-in for the RongCloud IM conversation model (io.rong.imlib.model.Conversation), which no
 * registry here serves: only the conversation type is used.
 */
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        PRIVATE
    }
}
