package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the registration server, which can't be had here. It listens on the host and port
 * of the given URL and accepts a POST of a user's JSON at its path: 422 when nome, cognome or email
 * is blank or the e-mail is already registered, else it keeps the user and answers 201 with the
 * stored user. Any other path is 404, any other method 405.
 */
public class RegistrationServer {
    private final HttpServer server;
    private final String path;
    private final Map<String, JsonObject> users = new HashMap<>();

    public RegistrationServer(String url) throws IOException {
        URI uri = URI.create(url);
        path = uri.getPath();
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                register(exchange);
            }
        });
        server.start();
    }

    /** The user stored under this e-mail, or null. */
    public synchronized JsonObject getUser(String email) {
        return users.get(email);
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        String body = null;
        int status;
        if (!path.equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            JsonElement json;
            try {
                json = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                json = null;
            }
            synchronized (this) {
                JsonObject user = json != null && json.isJsonObject() ? json.getAsJsonObject() : null;
                if (user == null || isBlank(user, "nome") || isBlank(user, "cognome") || isBlank(user, "email")
                        || users.containsKey(user.get("email").getAsString())) {
                    status = 422;
                } else {
                    users.put(user.get("email").getAsString(), user);
                    status = 201;
                    body = user.toString();
                }
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isBlank(JsonObject user, String field) {
        JsonElement value = user.get(field);
        return value == null || !value.isJsonPrimitive() || value.getAsString().trim().isEmpty();
    }
}
