/*
 * Gson target for the signed-in user, of which only the id is read.
 */
package com.lantara.android.sdk.model;

/**
 * The signed-in user.
 */
public class User {
    private String id;

    public String getId() {
        return id;
    }
}
