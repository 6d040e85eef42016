package com.nornero.plugin.core.api;

/**
 * POJO representing an event in the queue.
 * Stores the endpoint, serialized payload, creation time, attempt count, and next attempt timestamp.
 */
public class QueuedEvent {

    /**
     * Gson writes these fields to queue.json as endpoint, payload_json, created_at, attempts and
     * next_attempt_at.
     */
    private final String endpoint;
    private final String payloadJson;
    private final long createdAt;
    private int attempts;
    private long nextAttemptAt;

    // Backoff delays in milliseconds: 1s, 2s, 5s, 10s, 30s
    private static final long[] BACKOFF_MS = {1000, 2000, 5000, 10000, 30000};

    public QueuedEvent(String endpoint, String payloadJson) {
        this.endpoint = endpoint;
        this.payloadJson = payloadJson;
        this.createdAt = System.currentTimeMillis();
        this.attempts = 0;
        // Zero is always in the past, so a new event is eligible on the next cycle.
        this.nextAttemptAt = 0;
    }

    /**
     * Increment the attempt counter and calculate the next attempt time using exponential backoff.
     */
    public void incrementAttempts() {
        this.attempts++;
        // The index is clamped to the last entry. Attempt 1 waits 1000ms, attempt 3 waits 5000ms,
        // and attempt 6 or later waits 30000ms.
        int backoffIndex = Math.min(attempts - 1, BACKOFF_MS.length - 1);
        this.nextAttemptAt = System.currentTimeMillis() + BACKOFF_MS[backoffIndex];
    }

    /**
     * Reset the next-attempt timer so the event is eligible for processing again
     * after a restart. Called on persisted events loaded from queue.json so the
     * backoff period from the previous session does not delay them.
     */
    public void resetForRetry() {
        // attempts is left unchanged, so retries already used still count toward the limit.
        this.nextAttemptAt = 0;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getAttempts() {
        return attempts;
    }

    public long getNextAttemptAt() {
        return nextAttemptAt;
    }
}
