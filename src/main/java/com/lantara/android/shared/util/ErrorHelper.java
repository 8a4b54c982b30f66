package com.lantara.android.shared.util;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;

public class ErrorHelper {
    /**
     * Tells the user of a failed request: the message given, else the HTTP status, else that the
     * network failed.
     */
    public static void handleError(Context context, VolleyError error, String message) {
        if (message == null) {
            if (error.networkResponse != null) {
                message = "Request failed (HTTP " + error.networkResponse.statusCode + ")";
            } else {
                message = "Network error, please try again";
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
