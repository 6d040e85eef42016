/*
 * STAND-IN for the staff dashboard's plugin HTTP API (/api/v1/plugin/...), which cannot be had
 * here. It listens on loopback only, checks the bearer key, prints every accepted request (method,
 * path, JSON body) one a line, and answers as the plugins expect: heartbeats get a server_uuid,
 * link codes given at start succeed once, pending punishments come from a JSON file and leave it
 * when acknowledged. Any other POST under /api/v1/plugin/ is accepted with 200.
 *
 *   java -jar dashboard.jar <port> <api-key> [code,code,...|-] [pending-punishments.json]
 */
package com.nornero.stubs.dashboard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class Dashboard {

    private static final String BASE = "/api/v1/plugin/";

    private final String apiKey;
    private final Set<String> linkCodes = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> pending = new ArrayList<>();
    private final Map<String, String> serverUuids = new ConcurrentHashMap<>();
    private final Consumer<String> out;
    private final HttpServer server;

    public Dashboard(int port, String apiKey, Collection<String> linkCodes, Path pendingFile,
                     Consumer<String> out) throws IOException {
        this.apiKey = apiKey;
        this.linkCodes.addAll(linkCodes);
        this.out = out;
        if (pendingFile != null) {
            JsonElement json = JsonParser.parseString(Files.readString(pendingFile));
            JsonArray list = json.isJsonArray() ? json.getAsJsonArray()
                    : json.getAsJsonObject().getAsJsonArray("punishments");
            list.forEach(e -> pending.add(e.getAsJsonObject()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!("Bearer " + apiKey).equals(auth)) {
                reply(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out.accept(method + " " + path + (body.isEmpty() ? "" : " " + body.replace('\n', ' ')));
            if (!path.startsWith(BASE)) {
                reply(ex, 404, "{\"error\":\"not found\"}");
                return;
            }
            String route = path.substring(BASE.length());
            if (method.equals("GET") && route.equals("pending-punishments")) {
                JsonObject answer = new JsonObject();
                synchronized (pending) {
                    answer.add("punishments", new Gson().toJsonTree(pending));
                }
                reply(ex, 200, answer.toString());
            } else if (!method.equals("POST")) {
                reply(ex, 405, "{\"error\":\"method not allowed\"}");
            } else if (route.equals("heartbeat")) {
                reply(ex, 200, "{\"server_uuid\":\"" + serverUuid(ex) + "\"}");
            } else if (route.equals("link-confirm")) {
                String code = field(body, "code");
                boolean known = code != null && linkCodes.remove(code);
                reply(ex, known ? 200 : 400, known ? "{\"success\":true}" : "{\"error\":\"invalid or expired code\"}");
            } else if (route.equals("pending-punishments")) {
                String id = field(body, "punishment_id");
                synchronized (pending) {
                    pending.removeIf(p -> p.has("id") && p.get("id").getAsString().equals(id));
                }
                reply(ex, 200, "{\"success\":true}");
            } else {
                reply(ex, 200, "{\"success\":true}");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"error\":\"bad request\"}");
        } finally {
            ex.close();
        }
    }

    /** One UUID per X-Server-ID; an empty header gets a new one, which then answers to itself. */
    private String serverUuid(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("X-Server-ID");
        if (id == null || id.isBlank()) {
            String fresh = UUID.randomUUID().toString();
            serverUuids.put(fresh, fresh);
            return fresh;
        }
        return serverUuids.computeIfAbsent(id, k -> UUID.randomUUID().toString());
    }

    private static String field(String body, String name) {
        JsonElement value = JsonParser.parseString(body).getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -jar dashboard.jar <port> <api-key> [code,code,...|-] [pending-punishments.json]");
            System.exit(2);
        }
        List<String> codes = args.length > 2 && !args[2].equals("-")
                ? Arrays.asList(args[2].split(",")) : List.of();
        Path file = args.length > 3 ? Path.of(args[3]) : null;
        Dashboard dashboard = new Dashboard(Integer.parseInt(args[0]), args[1], codes, file, line -> {
            System.out.println(line);
            System.out.flush();
        });
        dashboard.start();
        System.out.println("Dashboard stand-in listening on http://127.0.0.1:" + dashboard.port()
                + " (" + codes.size() + " link codes, " + dashboard.pending.size() + " pending punishments)");
    }
}
