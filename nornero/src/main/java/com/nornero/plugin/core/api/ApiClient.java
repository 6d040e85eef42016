package com.nornero.plugin.core.api;

import com.nornero.libs.gson.FieldNamingPolicy;
import com.nornero.libs.gson.Gson;
import com.nornero.libs.gson.GsonBuilder;
import com.nornero.libs.okhttp3.MediaType;
import com.nornero.libs.okhttp3.OkHttpClient;
import com.nornero.libs.okhttp3.Request;
import com.nornero.libs.okhttp3.RequestBody;
import com.nornero.libs.okhttp3.Response;
import com.nornero.plugin.core.api.payload.ApiResponse;
import com.nornero.plugin.core.api.payload.HeartbeatPayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final PluginConfig config;
    private final OkHttpClient httpClient;
    private final Gson gson;
    private final PluginLogger logger;

    public ApiClient(PluginConfig config) {
        this(config, null);
    }

    public ApiClient(PluginConfig config, PluginLogger logger) {
        this.config = config;
        this.logger = logger;
        // Snake-case naming maps Java field names like serverId to JSON keys like "server_id".
        // ApiQueue builds its Gson the same way, so payloads it has already serialized keep their
        // key names when they pass through here a second time.
        this.gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // The one configured value limits each phase separately. With a timeout of 10, a call can
        // spend up to 10s connecting plus 10s writing plus 10s reading.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(config.getTimeoutSeconds(), TimeUnit.SECONDS)
                .readTimeout(config.getTimeoutSeconds(), TimeUnit.SECONDS)
                .writeTimeout(config.getTimeoutSeconds(), TimeUnit.SECONDS)
                .build();
    }

    /**
     * POST a payload to the API endpoint
     * @param path API endpoint path
     * @param payload Object to serialize as JSON
     * @return ApiResponse containing status code and body
     */
    public ApiResponse post(String path, Object payload) {
        String json = gson.toJson(payload);

        if (logger != null && config.isDebug()) {
            // The count is of UTF-8 bytes, which is what goes on the wire. It can exceed
            // json.length() when the payload has non-ASCII text.
            logger.debug("POST " + path + " - " + json.getBytes(StandardCharsets.UTF_8).length + " bytes");
        }

        RequestBody body = RequestBody.create(json, JSON);
        String serverId = config.getServerId();

        Request request = new Request.Builder()
                .url(config.getApiEndpoint() + path)
                .post(body)
                .header("Authorization", "Bearer " + config.getApiKey())
                .header("X-Server-ID", serverId != null ? serverId : "")
                .header("Content-Type", "application/json")
                .header("User-Agent", "StaffHQ-Plugin/1.0.0")
                .build();

        // Try-with-resources closes the response so its connection goes back to the pool. The body
        // can be read only once.
        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            return new ApiResponse(response.isSuccessful(), response.code(), responseBody);
        } catch (IOException e) {
            // Status 0 marks a failure with no HTTP response. ApiQueue treats it as transient
            // because it falls outside 400-499.
            return new ApiResponse(false, 0, "Network error: " + e.getMessage());
        }
    }

    /**
     * GET request to the API endpoint
     * @param path API endpoint path
     * @return ApiResponse containing status code and body
     */
    public ApiResponse get(String path) {
        String serverId = config.getServerId();

        Request request = new Request.Builder()
                .url(config.getApiEndpoint() + path)
                .get()
                .header("Authorization", "Bearer " + config.getApiKey())
                .header("X-Server-ID", serverId != null ? serverId : "")
                .header("User-Agent", "StaffHQ-Plugin/1.0.0")
                .build();

        if (logger != null && config.isDebug()) {
            logger.debug("GET " + path);
        }

        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            return new ApiResponse(response.isSuccessful(), response.code(), responseBody);
        } catch (IOException e) {
            return new ApiResponse(false, 0, "Network error: " + e.getMessage());
        }
    }

    /**
     * Test connectivity to the API by sending a minimal heartbeat
     * @return true if API returns 2xx, false otherwise
     */
    public boolean testConnection() {
        // The catch is broader than post's own IOException handling. OkHttp's Request.Builder.url
        // throws IllegalArgumentException on a malformed endpoint, and that case must still give
        // false.
        try {
            // Minimal heartbeat payload: current time, zero count and a "test" marker, everything else null
            HeartbeatPayload ping = new HeartbeatPayload(
                    System.currentTimeMillis(),
                    0,
                    null,
                    "test",
                    null,
                    null,
                    null,
                    null
            );

            ApiResponse response = post("/api/v1/plugin/heartbeat", ping);
            return response.isSuccess();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cancels the calls still running and releases the dispatcher threads and pooled connections.
     * ApiQueue.stop calls this when a send outlasts its 3 s wait, and after the queue is persisted.
     */
    public void shutdown() {
        // Close the OkHttpClient gracefully
        httpClient.dispatcher().cancelAll();
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
    }
}
