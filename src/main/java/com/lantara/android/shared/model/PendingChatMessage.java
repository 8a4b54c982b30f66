package com.lantara.android.shared.model;

import com.lantara.android.sdk.model.ChatMessage;

/**
 * An outgoing message that the server has not confirmed yet. It starts out sending; a failed send
 * marks it failed.
 */
public class PendingChatMessage extends ChatMessage {
    private boolean sending = true;
    private boolean failed = false;

    public PendingChatMessage(String message, String userId) {
        this.message = message;
        this.user = userId;
    }

    public boolean getSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean getFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
