/*
 * Creates the process's single Volley request queue on first use and hands it out, so every
 * request the app adds shares the same worker threads and cache. getInstance is synchronized, so
 * concurrent first calls build only one queue, and that queue holds the application context rather
 * than an activity's.
 */
package com.lantara.android.sdk.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one request queue.
 */
public class VolleyHelper {
    private static VolleyHelper instance;

    private final RequestQueue requestQueue;

    private VolleyHelper(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyHelper(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
