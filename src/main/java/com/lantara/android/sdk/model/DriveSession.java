package com.lantara.android.sdk.model;

/**
 * A driver on duty, as the server hands it with a ride.
 */
public class DriveSession {
    private String id;
    private String firstName;
    /**
     * URL of the driver's photo; may be empty.
     */
    private String photo;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getPhoto() {
        return photo;
    }
}
