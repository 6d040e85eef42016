/*
 * Exercises the shared send path against a loopback HttpServer started by serve. The server
 * records every request, with its path, Authorization and X-Server-ID headers, body and arrival
 * time, into the requests queue. It answers with the next status from statuses, or 200 once that
 * queue is empty. start builds a config and an ApiQueue aimed at a port and starts it, and next
 * waits a bounded time for the following request. Together these let each test check the retry
 * rules, the backoff timing, the server id handshake and queue.json persistence across stop and
 * start.
 */
package com.nornero.plugin.core.api;

import com.nornero.plugin.bungee.BungeePluginLogger;
import com.nornero.plugin.core.api.payload.PlayerJoinPayload;
import com.nornero.plugin.core.config.PluginConfig;
import com.nornero.plugin.core.heartbeat.HeartbeatTask;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The send path every plugin rests on (ApiQueue, ApiClient, HeartbeatTask, PluginConfig) against a
 * loopback API that answers with the statuses a test gives, then 200.
 */
class ApiQueueTest {

    /**
     * at is the server's arrival time in milliseconds, used to measure the gaps between retries.
     */
    record Request(String path, String auth, String serverId, String body, long at) {}

    /**
     * Debug is on, so the queue's debug lines show in the test output.
     */
    private static final PluginLogger LOG = new BungeePluginLogger(Logger.getLogger("ApiQueueTest"), true);

    @TempDir
    Path dir;
    private HttpServer server;
    private PluginConfig config;
    /**
     * One status is taken per request, in arrival order; e.g. with five 503s queued, attempts one
     * to five get 503 and any later one gets 200.
     */
    private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    @AfterEach
    void stopServer() {
        // stop(0) shuts the server without delay so its port is freed straight away.
        if (server != null) server.stop(0);
    }

    @Test
    void heartbeatAnswerSetsServerIdThatLaterPayloadsCarryWithKeyAndSnakeCaseKeys() throws Exception {
        serve(0);
        ApiQueue queue = start(server.getAddress().getPort());
        // run is called directly rather than scheduled, and the supplier reports 3 players.
        new HeartbeatTask(queue, config, "1.0.0", "proxy 1", () -> 3, null, null).run();
        Request beat = next(5);
        assertEquals("/api/v1/plugin/heartbeat", beat.path());
        // No heartbeat answer has arrived yet, so the first request carries an empty server id.
        assertEquals("", beat.serverId());
        assertTrue(beat.body().contains("\"player_count\":3,\"server_version\":\"proxy 1\",\"plugin_version\":\"1.0.0\""), beat.body());

        queue.enqueue("/api/v1/plugin/players/join",
                new PlayerJoinPayload("u-1", "Steve", "Stevie", "10.0.0.1", 1700000000000L, false));
        Request join = next(5);
        // The heartbeat answer's server_uuid is stored in the config, and the join sent afterwards
        // carries it in X-Server-ID.
        assertEquals("server-uuid-1", config.getServerId());
        assertEquals("server-uuid-1", join.serverId());
        assertEquals("Bearer key-1", join.auth());
        assertEquals("{\"uuid\":\"u-1\",\"username\":\"Steve\",\"display_name\":\"Stevie\",\"ip\":\"10.0.0.1\","
                + "\"timestamp\":1700000000000,\"online_mode\":false}", join.body());
    }

    @Test
    void refusedConnectionIsRetriedAndClientErrorIsNot() throws Exception {
        // freePort releases the port at once, so nothing listens there until serve(port) is
        // called.
        int port = freePort();
        ApiQueue queue = start(port);
        queue.enqueue("/api/v1/plugin/chat", Map.of("n", 1));
        // The first attempt, 1 s after start, finds nothing listening.
        Thread.sleep(1500);
        // The 400 is queued before the server opens, so the retry of the refused request is the
        // one that receives it.
        statuses.add(400);
        serve(port);
        assertEquals("/api/v1/plugin/chat", next(5).path());
        // No second request within 3 s shows that a 400 answer is not retried.
        assertNull(requests.poll(3, TimeUnit.SECONDS));
    }

    @Test
    void serverErrorsAreRetriedAfterBackoffAndTheFifthFailureIsLoggedAndDropped() throws Exception {
        for (int i = 0; i < 5; i++) statuses.add(503);
        serve(0);
        ApiQueue queue = start(server.getAddress().getPort());
        queue.enqueue("/api/v1/plugin/players/join",
                new PlayerJoinPayload("u-1", "Steve", "Steve", "10.0.0.1", 1L, false));
        // Minimum gaps between the five attempts; next waits up to 15 s so the 10 s gap still
        // fits.
        long[] backoff = {1000, 2000, 5000, 10000};
        long previous = next(5).at();
        for (long wait : backoff) {
            long at = next(15).at();
            assertTrue(at - previous >= wait, "retried after " + (at - previous) + " ms, backoff " + wait);
            previous = at;
        }
        // No sixth attempt follows the fifth 503.
        assertNull(requests.poll(3, TimeUnit.SECONDS));
        String log = Files.readString(dir.resolve("errors.log"));
        assertTrue(log.contains("FAILED after 5 attempts: /api/v1/plugin/players/join"), log);
        assertTrue(log.contains("Payload: type=join size_bytes="), log);
        // The error log describes the payload by type and size only, so the player name must not
        // appear in it.
        assertFalse(log.contains("Steve"), log);
        queue.stop();
        // The dropped event is not written back to queue.json on stop.
        assertFalse(Files.exists(dir.resolve("queue.json")));
    }

    @Test
    void stopWritesQueueJsonAndTheNextStartSendsIt() throws Exception {
        int port = freePort();
        ApiQueue queue = start(port);
        queue.enqueue("/api/v1/plugin/commands", Map.of("command", "/kick Alex"));
        // Nothing listens on the port, and stop follows the enqueue at once, so the event is still
        // pending and must be saved.
        queue.stop();
        assertTrue(Files.readString(dir.resolve("queue.json")).contains("/api/v1/plugin/commands"));

        serve(port);
        // A second queue on the same directory loads queue.json and sends its contents, after
        // which the file must be gone.
        start(port);
        Request sent = next(5);
        assertEquals("/api/v1/plugin/commands", sent.path());
        assertEquals("{\"command\":\"/kick Alex\"}", sent.body());
        assertFalse(Files.exists(dir.resolve("queue.json")));
    }

    @Test
    void stopDuringASendThatGetsNoAnswerSavesTheEventToQueueJson() throws Exception {
        // A socket that accepts but never reads or answers, so an HTTP send to it hangs waiting
        // for a reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ApiQueue queue = start(silent.getLocalPort());
            queue.enqueue("/api/v1/plugin/commands", Map.of("command", "/kick Alex"));
            // The processor sends it 1 s after start and waits up to 10 s for the answer.
            try (Socket held = silent.accept()) {
                queue.stop();
            }
        }
        assertTrue(Files.readString(dir.resolve("queue.json")).contains("/api/v1/plugin/commands"));
    }

    private ApiQueue start(int port) {
        config = PluginConfig.builder().apiEndpoint("http://127.0.0.1:" + port).apiKey("key-1").build();
        ApiQueue queue = new ApiQueue(new ApiClient(config, LOG), LOG, dir.toFile(), config);
        queue.start();
        return queue;
    }

    private void serve(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(new Request(path, ex.getRequestHeaders().getFirst("Authorization"),
                    ex.getRequestHeaders().getFirst("X-Server-ID"),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    System.currentTimeMillis()));
            Integer status = statuses.poll();
            // Only heartbeat paths answer with a server_uuid; every other path gets an empty JSON
            // object.
            byte[] answer = (path.endsWith("heartbeat") ? "{\"server_uuid\":\"server-uuid-1\"}" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            // A null poll means no status was queued for this request, so it is answered 200.
            ex.sendResponseHeaders(status == null ? 200 : status, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
    }

    private Request next(int seconds) throws InterruptedException {
        Request request = requests.poll(seconds, TimeUnit.SECONDS);
        assertNotNull(request, "no request within " + seconds + " s");
        return request;
    }

    private static int freePort() throws IOException {
        // The socket is bound and closed only to learn a port number that is free at this moment.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
