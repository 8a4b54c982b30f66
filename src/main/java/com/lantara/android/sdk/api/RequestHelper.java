/*
 * Builds authenticated Volley requests against the ride API and turns each JSON answer into a
 * model object. getInstance makes one shared helper from the application context and reads the
 * base URL once. Each Build method joins a path to that URL and wraps it in the inner GsonRequest,
 * which adds the bearer header, sends an optional UTF-8 JSON body and parses the reply with the
 * shared Gson. The returned request only runs once the caller adds it to a queue, such as
 * VolleyHelper's. Answers go to the given listener and failures to the error listener.
 */
package com.lantara.android.sdk.api;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.template.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Builds the ride API's requests. Each answers with the server's JSON turned into the listener's
 * type by Gson.
 */
public class RequestHelper {
    /**
     * Created on the first getInstance call; later calls reuse it, whatever context they pass.
     */
    private static RequestHelper instance;

    private final Gson gson = new Gson();
    /**
     * The api_url setting, ending in a slash.
     */
    private final String apiUrl;

    private RequestHelper(Context context) {
        // Paths such as rider/rides/r1 are appended with no separator, so the joining slash has to
        // come from this value.
        apiUrl = context.getString(R.string.api_url);
    }

    public static synchronized RequestHelper getInstance(Context context) {
        if (instance == null) {
            // Only the URL string is kept; the context is used just to read it.
            instance = new RequestHelper(context.getApplicationContext());
        }
        return instance;
    }

    public Request<RiderRide> BuildGetRiderRideRequest(String accessToken, String rideId, Response.Listener<RiderRide> listener, Response.ErrorListener errorListener) {
        // No body, so getBody returns null for this GET.
        return new GsonRequest<>(Request.Method.GET, "rider/rides/" + rideId, accessToken, null, RiderRide.class, listener, errorListener);
    }

    public Request<Chat> BuildGetMessagesRiderRequest(String accessToken, String rideId, String driverId, Response.Listener<Chat> listener, Response.ErrorListener errorListener) {
        return new GsonRequest<>(Request.Method.GET, messagesPath(rideId, driverId), accessToken, null, Chat.class, listener, errorListener);
    }

    public Request<Chat> BuildMessageDriverRequest(String accessToken, String rideId, String driverId, String message, Response.Listener<Chat> listener, Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        // The body is one JSON object, for example {"message":"Here"}; JsonObject escapes any
        // quotes in the text.
        body.addProperty("message", message);
        return new GsonRequest<>(Request.Method.POST, messagesPath(rideId, driverId), accessToken, body.toString(), Chat.class, listener, errorListener);
    }

    private static String messagesPath(String rideId, String driverId) {
        // The GET that lists the chat and the POST that adds to it share this path, and both
        // answer with the whole chat.
        return "rides/" + rideId + "/drivers/" + driverId + "/messages";
    }

    /**
     * An inner class rather than a static one, so that it can read apiUrl and the shared gson.
     */
    private class GsonRequest<T> extends Request<T> {
        private final String accessToken;
        private final String body;
        private final Class<T> type;
        private final Response.Listener<T> listener;

        GsonRequest(int method, String path, String accessToken, String body, Class<T> type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, apiUrl + path, errorListener);
            this.accessToken = accessToken;
            this.body = body;
            this.type = type;
            this.listener = listener;
        }

        @Override
        public Map<String, String> getHeaders() {
            return Collections.singletonMap("Authorization", "Bearer " + accessToken);
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            // Null for the GETs, which Volley sends without a body.
            return (body == null) ? null : body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The bytes are decoded as UTF-8 whatever charset the response headers name.
                T result = gson.fromJson(new String(response.data, StandardCharsets.UTF_8), type);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JsonParseException e) {
                // Malformed JSON reaches the error listener as a ParseError instead of throwing on
                // Volley's thread.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Volley calls this on the main thread and skips it for a cancelled request.
            listener.onResponse(response);
        }
    }
}
