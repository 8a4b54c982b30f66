package com.lantara.android.sdk.model;

/**
 * The driver who accepted a ride, with the ride's chat with that driver.
 */
public class AcceptedDriver {
    private DriveSession driver;
    private Chat chat;

    public DriveSession getDriver() {
        return driver;
    }

    public Chat getChat() {
        return chat;
    }
}
