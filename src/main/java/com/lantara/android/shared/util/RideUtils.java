package com.lantara.android.shared.util;

import android.app.Activity;

import com.lantara.android.sdk.model.Ride;
import com.google.gson.Gson;

public class RideUtils {
    /**
     * The ride that the activity's intent carries as Gson JSON (see ChatActivity.newIntent); null
     * when it carries none.
     */
    public static Ride getRide(Activity activity) {
        String json = activity.getIntent().getStringExtra("com.lantara.android.extra.RIDE");
        return (json == null) ? null : new Gson().fromJson(json, Ride.class);
    }
}
