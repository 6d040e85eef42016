package com.nornero.plugin.core.api;

import com.nornero.libs.gson.FieldNamingPolicy;
import com.nornero.libs.gson.Gson;
import com.nornero.libs.gson.GsonBuilder;
import com.nornero.libs.gson.JsonElement;
import com.nornero.libs.gson.reflect.TypeToken;
import com.nornero.plugin.core.api.payload.ApiResponse;
import com.nornero.plugin.core.config.PluginConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asynchronous event queue with retry logic and error persistence.
 * <p>
 * Features:
 * - LinkedBlockingQueue with max 10,000 events
 * - Async processing via ScheduledExecutorService (1s interval, 50 events per cycle)
 * - Exponential backoff on failure (1s, 2s, 5s, 10s, 30s)
 * - Dead letter log (errors.log) for failed events after 5 attempts
 * - Persistence to queue.json on shutdown
 * - Loads persisted events on startup
 */
public class ApiQueue {

    /**
     * These fields are volatile because updateConfig may run on another thread while the processor
     * thread reads them. Each cycle picks up the latest values.
     */
    private volatile ApiClient client;
    private volatile PluginLogger logger;
    private static final int MAX_ATTEMPTS = 5;
    private static final int MAX_QUEUE_SIZE = 10000;
    private static final int BATCH_SIZE = 50;

    private final LinkedBlockingQueue<QueuedEvent> queue;
    private final ScheduledExecutorService scheduler;
    private final AtomicBoolean running;
    private final File dataFolder;
    private final File queueFile;
    private final File errorLog;
    private final Gson gson;
    private volatile PluginConfig config;

    public ApiQueue(ApiClient client, PluginLogger logger, File dataFolder, PluginConfig config) {
        this.queue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
        // There is one thread, so processQueue never overlaps itself. It is a daemon thread, so it
        // never keeps the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "staffhq-queue-processor");
            t.setDaemon(true);
            return t;
        });
        this.running = new AtomicBoolean(false);
        this.client = client;
        this.logger = logger;
        this.dataFolder = dataFolder;
        this.queueFile = new File(dataFolder, "queue.json");
        this.errorLog = new File(dataFolder, "errors.log");
        this.gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        this.config = config;
    }

    /**
     * Hot-swap the config, underlying ApiClient and logger without stopping the queue.
     */
    public void updateConfig(PluginConfig newConfig, ApiClient newClient, PluginLogger newLogger) {
        this.config = newConfig;
        this.client = newClient;
        this.logger = newLogger;
    }

    /**
     * Start the queue processor.
     * Loads any persisted events from queue.json and schedules the processor to run every 1 second.
     */
    public void start() {
        running.set(true);
        // Persisted events are loaded before the processor is scheduled. The first cycle runs 1s
        // after start.
        loadPersistedQueue();

        scheduler.scheduleAtFixedRate(
                this::processQueue,
                1, 1, TimeUnit.SECONDS
        );

        logger.debug("ApiQueue started, loaded " + queue.size() + " persisted events.");
    }

    /**
     * Stop the queue processor gracefully with a 3-second drain timeout.
     * Persists remaining events to queue.json for next startup.
     */
    public void stop() {
        running.set(false);
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(3, TimeUnit.SECONDS)) {
                // The drain time is over: the processor is interrupted and its send cancelled, so
                // it puts its batch back before the queue is persisted below.
                scheduler.shutdownNow();
                client.shutdown();
                scheduler.awaitTermination(3, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // persistQueue drains the queue, so count the pending events first
        int pending = queue.size();
        // Persisting happens after the scheduler shutdown, so nothing is drained from the queue
        // while it is being written out.
        persistQueue();
        // The client is closed last, once no further sends are expected.
        client.shutdown();
        logger.info("ApiQueue stopped. " + pending + " events saved to queue.json.");
    }

    /**
     * Enqueue an event for async processing.
     * If the queue is full (10,000 events), the event is dropped and a warning is logged.
     *
     * @param endpoint API endpoint path
     * @param payload Object to serialize as JSON
     */
    public void enqueue(String endpoint, Object payload) {
        // Events offered before start() or after stop() are dropped with only a debug line, so
        // they never reach queue.json.
        if (!running.get()) {
            logger.debug("Attempted to enqueue event while queue is stopped: " + endpoint);
            return;
        }

        // The payload is serialized now, so later changes to the caller's object do not change
        // what is sent.
        String json = gson.toJson(payload);
        QueuedEvent event = new QueuedEvent(endpoint, json);

        // offer never blocks, so the calling thread never waits on a full queue.
        if (!queue.offer(event)) {
            logger.warning("Queue is full (" + MAX_QUEUE_SIZE + " events)! Dropping event for " + endpoint);
        }
    }



    /**
     * Process the queue: drain up to BATCH_SIZE events and attempt to send them.
     * Skips events with nextAttemptAt in the future (respecting exponential backoff).
     * Failed events that haven't exceeded MAX_ATTEMPTS are re-enqueued for the next cycle.
     */
    private void processQueue() {
        if (!running.get()) {
            return;
        }

        List<QueuedEvent> batch = new ArrayList<>(BATCH_SIZE);
        // At most 50 events are taken per 1s cycle, so at most 50 sends happen per second. Events
        // still in backoff count toward the 50.
        queue.drainTo(batch, BATCH_SIZE);

        if (batch.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        List<QueuedEvent> toRetry = new ArrayList<>();

        for (QueuedEvent event : batch) {
            // Check if we should skip this event due to backoff, or because stop() ended the drain
            if (event.getNextAttemptAt() > now || Thread.currentThread().isInterrupted()) {
                // Waiting events go to the tail, behind anything enqueued meanwhile, so send order
                // is not preserved. After the drain, the rest of the batch goes back unsent.
                toRetry.add(event);
                continue;
            }

            boolean success = processEvent(event);

            if (!success) {
                event.incrementAttempts();

                // An event is retried after 1s, 2s, 5s and 10s. The fifth failure sends it to
                // errors.log instead of the queue.
                if (event.getAttempts() >= MAX_ATTEMPTS) {
                    logFailedEvent(event);
                } else {
                    toRetry.add(event);
                }
            }
        }

        // Re-enqueue failed but retryable events for the next cycle
        for (QueuedEvent event : toRetry) {
            // New enqueues may have filled the space freed by drainTo. In that case the retry is
            // lost with only a warning.
            if (!queue.offer(event)) {
                logger.warning("Queue full while re-queuing retry event for " + event.getEndpoint());
            }
        }
    }

    /**
     * Attempt to send a single event to the API.
     * Processes the response according to the decision tree:
     * - 2xx -> exit success, log debug
     * - 4xx -> exit success (permanent error), log warning, do NOT retry
     * - 5xx -> return false (transient error), caller will retry
     * - Network error (status=0) -> return false, caller will retry
     *
     * @param event The event to send
     * @return true if the event should not be retried; false if it should be re-queued
     */
    private boolean processEvent(QueuedEvent event) {
        try {
            // Deserialize the JSON payload back to a JSON tree, which keeps whole numbers whole
            Object payloadObject = gson.fromJson(event.getPayloadJson(), JsonElement.class);
            ApiResponse response = client.post(event.getEndpoint(), payloadObject);

            if (response.isSuccess()) {
                // 2xx: Success
                if (event.getEndpoint().contains("heartbeat") && response.getServerUuid() != null) {
                    // Store server UUID if returned by heartbeat endpoint
                    config.setServerId(response.getServerUuid());
                    logger.debug("Server UUID set to: " + response.getServerUuid());
                }
                return true;
            }

            // 4xx: Permanent client error (bad request, auth failed) — no retry
            if (response.getStatusCode() >= 400 && response.getStatusCode() < 500) {
                logger.warning("Permanent API error " + response.getStatusCode()
                        + " for " + event.getEndpoint() + ". Not retrying.");
                return true; // Exit "retry loop" by returning true
            }

            // 5xx or network error: Transient — caller should retry
            logger.debug("Transient API error " + response.getStatusCode()
                    + " for " + event.getEndpoint() + ", attempt " + (event.getAttempts() + 1));
            return false;

        } catch (Exception e) {
            // Unexpected exceptions are treated like 5xx, so the event is retried.
            logger.debug("Unexpected error processing event for " + event.getEndpoint()
                    + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Log a metadata-only summary of a failed event to errors.log. The full
     * payload is never written; only its size and payload type are recorded.
     *
     * @param event The failed event
     */
    private void logFailedEvent(QueuedEvent event) {
        int payloadBytes = event.getPayloadJson() == null ? 0 : event.getPayloadJson().length();
        String payloadType = resolvePayloadType(event.getEndpoint());

        // The true argument opens the file in append mode, so entries from earlier failures and
        // sessions are kept.
        try (FileWriter fw = new FileWriter(errorLog, true);
             PrintWriter pw = new PrintWriter(fw)) {
            pw.println("[" + System.currentTimeMillis() + "] FAILED after " + MAX_ATTEMPTS
                    + " attempts: " + event.getEndpoint());
            pw.println("  Created: " + event.getCreatedAt());
            pw.println("  Payload: type=" + payloadType + " size_bytes=" + payloadBytes);
        } catch (IOException e) {
            logger.severe("Could not write to errors.log: " + e.getMessage());
        }
    }

    /**
     * Resolve the payload type (the last non-empty path segment, e.g. "heartbeat")
     * from the endpoint path for dead-letter logging.
     */
    private static String resolvePayloadType(String endpoint) {
        // The result is the last non-empty segment. "/api/v1/plugin/heartbeat/" gives "heartbeat";
        // "" or "/" gives "unknown".
        if (endpoint == null) {
            return "unknown";
        }
        String[] segments = endpoint.split("/");
        for (int i = segments.length - 1; i >= 0; i--) {
            if (!segments[i].isEmpty()) {
                return segments[i];
            }
        }
        return "unknown";
    }

    /**
     * Save all remaining queued events to queue.json at shutdown.
     */
    private void persistQueue() {
        List<QueuedEvent> remaining = new ArrayList<>();
        // This drains without a limit, so backoff-waiting events are saved too. When nothing is
        // left, the old file is removed so it is not reloaded.
        queue.drainTo(remaining);

        if (remaining.isEmpty()) {
            // Clean up stale queue.json if the queue is now empty
            if (queueFile.exists()) {
                queueFile.delete();
            }
            return;
        }

        dataFolder.mkdirs();

        // Each save replaces the file's whole contents.
        try (FileWriter fw = new FileWriter(queueFile)) {
            gson.toJson(remaining, fw);
        } catch (IOException e) {
            logger.severe("Failed to persist queue to " + queueFile.getPath() + ": " + e.getMessage());
        }
    }

    /**
     * Load previously persisted events from queue.json and re-enqueue them.
     */
    private void loadPersistedQueue() {
        if (!queueFile.exists()) {
            return;
        }

        try (FileReader fr = new FileReader(queueFile)) {
            Type listType = new TypeToken<List<QueuedEvent>>() {}.getType();
            // Gson returns null for an empty file, which is why the null check follows.
            List<QueuedEvent> events = gson.fromJson(fr, listType);

            if (events != null) {
                // Reset transient retry state so loaded events are eligible for processing
                for (QueuedEvent event : events) {
                    // Only the timer is reset. attempts and createdAt come from the file, so an
                    // event saved at 4 attempts goes to errors.log on its next failure.
                    event.resetForRetry();
                    if (!queue.offer(event)) {
                        logger.warning("Queue full while loading persisted events. Some events were dropped.");
                        break;
                    }
                }
                // The count is of events read from the file, including any dropped because the
                // queue was full.
                logger.info("Loaded " + events.size() + " events from persisted queue.");
            }

            // The file is deleted once read, so the same events are not loaded twice after a later
            // restart.
            queueFile.delete();
        } catch (IOException e) {
            logger.warning("Failed to load persisted queue from " + queueFile.getPath() + ": " + e.getMessage());
        }
    }
}
