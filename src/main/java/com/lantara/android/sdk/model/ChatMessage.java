package com.lantara.android.sdk.model;

/**
 * One message of a ride's chat.
 */
public class ChatMessage {
    protected String message;
    /**
     * The server's ISO-8601 UTC time.
     */
    protected String date;
    /**
     * Id of the user who sent it.
     */
    protected String user;

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public String getUser() {
        return user;
    }
}
