package com.lantara.android.sdk.model;

import java.util.List;

/**
 * The conversation between a ride's rider and one of its drivers, oldest message first.
 */
public class Chat {
    private List<ChatMessage> messages;

    public List<ChatMessage> getMessages() {
        return messages;
    }
}
