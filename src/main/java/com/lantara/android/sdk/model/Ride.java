/*
 * Gson target for a ride: its id and the driver who accepted it, if any.
 */
package com.lantara.android.sdk.model;

public class Ride {
    private String id;
    private AcceptedDriver acceptedDriver;

    public String getId() {
        return id;
    }

    public AcceptedDriver getAcceptedDriver() {
        return acceptedDriver;
    }
}
