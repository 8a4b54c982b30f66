package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session that sign-in stores in the app's preferences: the access token and, beside it, the
 * signed-in user (see UserUtils).
 */
public class SessionUtils {
    public interface Callback {
        void onSessionValid();
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static String getAccessToken(Context context) {
        return getPreferences(context).getString("access_token", null);
    }

    /**
     * Runs the callback when there is a session; does nothing otherwise.
     */
    public static void validateSession(Context context, Callback callback) {
        if (getAccessToken(context) != null) {
            callback.onSessionValid();
        }
    }
}
