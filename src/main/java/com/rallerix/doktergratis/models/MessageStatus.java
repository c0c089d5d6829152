/*
 * Per-recipient delivery times; ChatMessage counts a message as read when read is positive.
 */
package com.rallerix.doktergratis.models;

public class MessageStatus {
    public long sent;
    public long received;
    public long read;
}
