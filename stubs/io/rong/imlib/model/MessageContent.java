/*
 * Stand-in for the RongCloud IM message content (io.rong.imlib.model.MessageContent), which no
 * registry here serves: the base of io.rong.message.TextMessage and ImageMessage.
 */
package io.rong.imlib.model;

public abstract class MessageContent {
}
