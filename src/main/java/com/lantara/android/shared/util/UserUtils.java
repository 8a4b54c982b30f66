package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.sdk.model.User;
import com.google.gson.Gson;

public class UserUtils {
    /**
     * The signed-in user, stored as Gson JSON beside the access token; null when none is.
     */
    public static User getUser(Context context) {
        String json = SessionUtils.getPreferences(context).getString("user", null);
        return (json == null) ? null : new Gson().fromJson(json, User.class);
    }

    public static boolean isCurrentUser(Context context, String userId) {
        User user = getUser(context);
        return (user != null) && user.getId().equals(userId);
    }
}
