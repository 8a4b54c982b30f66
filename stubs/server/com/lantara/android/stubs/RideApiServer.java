/*
 * Stand-in for the ride API server, which can't be had here: a JDK HTTP server on this machine (on
 * the port of the api_url setting) that loads a JSON data file which the caller gives it and keeps
 * its state in memory. The data file holds the access tokens with the user id each stands for and
 * the rides as the app's model has them:
 *   {"tokens": {"<token>": "<user id>"}, "rides": [{"id": ..., "acceptedDriver": {"driver": {...},
 *   "chat": {"messages": [...]}}}]}
 * It answers the three routes that the app calls:
 *   GET  /rider/rides/<rideId>                         the ride
 *   GET  /rides/<rideId>/drivers/<driverId>/messages   the ride's chat with that driver
 *   POST /rides/<rideId>/drivers/<driverId>/messages   appends {message, date: now, user: the
 *                                                      token's user} to that chat and answers it
 * An unknown token answers 401, an unknown ride or driver 404.
 */
package com.lantara.android.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class RideApiServer {
    private final JsonObject tokens;
    private final Map<String, JsonObject> rides = new HashMap<>();
    private final HttpServer server;

    public RideApiServer(int port, File data) throws IOException {
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        tokens = json.getAsJsonObject("tokens");
        for (JsonElement ride : json.getAsJsonArray("rides")) {
            rides.put(ride.getAsJsonObject().get("id").getAsString(), ride.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonElement user = (authorization == null) ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        JsonObject answer = null;
        if (user == null) {
            send(exchange, 401, null);
            return;
        }
        if ((path.length == 4) && path[1].equals("rider") && path[2].equals("rides") && method.equals("GET")) {
            answer = rides.get(path[3]);
        } else if ((path.length == 6) && path[1].equals("rides") && path[3].equals("drivers") && path[5].equals("messages")) {
            JsonObject ride = rides.get(path[2]);
            JsonObject accepted = (ride == null) ? null : ride.getAsJsonObject("acceptedDriver");
            if ((accepted != null) && accepted.getAsJsonObject("driver").get("id").getAsString().equals(path[4])) {
                answer = accepted.getAsJsonObject("chat");
            }
            if ((answer != null) && method.equals("POST")) {
                JsonObject message = new JsonObject();
                message.add("message", JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject().get("message"));
                message.addProperty("date", Instant.now().toString());
                message.add("user", user);
                answer.getAsJsonArray("messages").add(message);
            }
        }
        send(exchange, (answer == null) ? 404 : 200, answer);
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] body = ((answer == null) ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
