/*
 * Wraps the outcome of one Staff Dash API call: a success flag, the HTTP-style status code and the
 * raw body. At construction it also pulls a "server_uuid" string out of the body, so that value is
 * fixed once and read through a getter.
 */
package com.nornero.plugin.core.api.payload;

/**
 * Response from a Staff Dash API call.
 */
public class ApiResponse {
    private final boolean success;
    private final int statusCode;
    private final String body;
    private final String serverUuid;

    public ApiResponse(boolean success, int statusCode, String body) {
        this.success = success;
        this.statusCode = statusCode;
        this.body = body;
        // Runs once here, so getServerUuid returns null whenever the body is null, empty or lacks
        // a usable "server_uuid" string.
        this.serverUuid = parseServerUuid(body);
    }

    // Extracts the string value of "server_uuid" from the JSON body by plain text search.
    private String parseServerUuid(String body) {
        if (body == null || body.isEmpty()) return null;
        int idx = body.indexOf("\"server_uuid\"");
        if (idx < 0) return null;
        // Skips the 13 characters of the quoted key before searching for the colon. For example,
        // {"server_uuid":"abc"} finds the colon, then the quotes around abc, and returns "abc".
        int colon = body.indexOf(':', idx + 13);
        if (colon < 0) return null;
        int start = body.indexOf('"', colon + 1);
        if (start < 0) return null;
        start++;
        int end = body.indexOf('"', start);
        // Yields null if end is -1 (no closing quote) or equals start (an empty "" value).
        if (end <= start) return null;
        String value = body.substring(start, end);
        return value.isEmpty() ? null : value;
    }

    public boolean isSuccess() { return success; }
    public int getStatusCode() { return statusCode; }
    public String getBody() { return body; }
    public String getServerUuid() { return serverUuid; }
}
