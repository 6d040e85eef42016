/*
 * Holds one loaded plugin configuration and is built only through the nested Builder, which starts
 * with defaults that callers override field by field before calling build(). The constructor
 * copies every Builder field, and each list is copied and wrapped so that later changes to the
 * caller's list do not reach the config, and readers cannot modify it. Every field except serverId
 * is final; serverId can be replaced at runtime through setServerId. build() does not run
 * validate(), so the caller must invoke validate() itself to reject a missing endpoint or key.
 */
package com.nornero.plugin.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration model produced by a ConfigLoader, created through a Builder.
 */
public class PluginConfig {

    /**
     * The Builder gives no default for the endpoint or key, so both stay null unless set, which
     * validate() then rejects.
     */
    private final String apiEndpoint;
    private final String apiKey;
    /**
     * Volatile so that a value written by setServerId on one thread is seen by getServerId on
     * another, since the getter takes no lock.
     */
    private volatile String serverId;
    private final String serverName;
    private final String serverType;
    /**
     * Builder defaults are 10 seconds and 5 attempts; no range check is applied here, so zero or
     * negative values pass through unchanged.
     */
    private final int timeoutSeconds;
    private final int retryAttempts;

    // toggles
    private final boolean trackChat;
    private final boolean trackCommands;
    private final boolean trackPunishments;
    private final boolean trackJoinsQuits;
    private final boolean trackRankChanges;
    private final boolean trackReports;

    // misc
    private final boolean offlineMode;
    private final boolean debug;
    private final boolean punishmentExecution;

    /**
     * Never null after construction: a null source becomes an empty list, and each is an
     * unmodifiable snapshot taken at build time.
     */
    private final List<String> commandBlacklist;
    private final List<String> reportCommands;
    private final List<String> staffGroups;
    private final List<String> stripArgsCommands;

    private PluginConfig(Builder builder) {
        this.apiEndpoint              = builder.apiEndpoint;
        this.apiKey                   = builder.apiKey;
        this.serverId                 = builder.serverId;
        this.serverName               = builder.serverName;
        this.serverType               = builder.serverType;
        this.timeoutSeconds           = builder.timeoutSeconds;
        this.retryAttempts            = builder.retryAttempts;
        this.trackChat                = builder.trackChat;
        this.trackCommands            = builder.trackCommands;
        this.trackPunishments         = builder.trackPunishments;
        this.trackJoinsQuits          = builder.trackJoinsQuits;
        this.trackRankChanges         = builder.trackRankChanges;
        this.trackReports             = builder.trackReports;
        this.offlineMode              = builder.offlineMode;
        this.debug                    = builder.debug;
        this.punishmentExecution      = builder.punishmentExecution;
        // Copying before wrapping matters: wrapping alone would still show later changes the
        // Builder's caller makes to its own list.
        this.commandBlacklist         = Collections.unmodifiableList(
                new ArrayList<>(builder.commandBlacklist != null ? builder.commandBlacklist : new ArrayList<>()));
        this.reportCommands           = Collections.unmodifiableList(
                new ArrayList<>(builder.reportCommands != null ? builder.reportCommands : new ArrayList<>()));
        this.staffGroups              = Collections.unmodifiableList(
                new ArrayList<>(builder.staffGroups != null ? builder.staffGroups : new ArrayList<>()));
        this.stripArgsCommands        = Collections.unmodifiableList(
                new ArrayList<>(builder.stripArgsCommands != null ? builder.stripArgsCommands : new ArrayList<>()));
    }

    /** Validates the configuration. */
    public void validate() {
        // Endpoint presence is checked first so the toLowerCase call below cannot hit a null.
        if (this.apiEndpoint == null || this.apiEndpoint.isBlank()) {
            throw new IllegalStateException("api.endpoint is not set in config.yml");
        }
        String endpointLower = this.apiEndpoint.toLowerCase();
        if (endpointLower.startsWith("http://")
                && !endpointLower.startsWith("http://localhost")
                && !endpointLower.startsWith("http://127.0.0.1")) {
            throw new IllegalStateException(
                    "api.endpoint must use https://. Plain http:// is not allowed because the API key would be transmitted in plain text. Use https:// instead.");
        }
        // Key checks come after the endpoint checks, so a config missing both reports the endpoint
        // error first.
        if (this.apiKey == null || this.apiKey.isBlank()) {
            throw new IllegalStateException("api.key is not set in config.yml");
        }
        // Trimmed and compared case-insensitively, so " change_me " is rejected just like
        // "CHANGE_ME".
        if ("CHANGE_ME".equalsIgnoreCase(this.apiKey.trim())) {
            throw new IllegalStateException("api.key is still set to 'CHANGE_ME'. Please set a real API key in config.yml.");
        }
    }

    // -----------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------

    public String getApiEndpoint() { return apiEndpoint; }

    public String getApiKey() { return apiKey; }

    /**
     * Returns the latest value set through the Builder or setServerId; it may change between
     * calls.
     */
    public String getServerId() { return serverId; }

    public String getServerName() { return serverName; }

    public String getServerType() { return serverType; }

    public int getTimeoutSeconds() { return timeoutSeconds; }

    public int getRetryAttempts() { return retryAttempts; }

    public boolean isTrackChat() { return trackChat; }

    public boolean isTrackCommands() { return trackCommands; }

    public boolean isTrackPunishments() { return trackPunishments; }

    public boolean isTrackJoinsQuits() { return trackJoinsQuits; }

    public boolean isTrackRankChanges() { return trackRankChanges; }

    public boolean isTrackReports() { return trackReports; }

    /**
     * This and the other list getters return unmodifiable lists; calling add or remove on them
     * throws UnsupportedOperationException.
     */
    public List<String> getReportCommands() { return reportCommands; }

    public boolean isOfflineMode() { return offlineMode; }

    public boolean isDebug() { return debug; }

    public boolean isPunishmentExecution() { return punishmentExecution; }

    public List<String> getCommandBlacklist() { return commandBlacklist; }

    public List<String> getStaffGroups() { return staffGroups; }

    public List<String> getStripArgsCommands() { return stripArgsCommands; }

    /**
     * Updates the in-memory server_id.
     */
    public synchronized void setServerId(String serverId) { this.serverId = serverId; }

    // -----------------------------------------------------------------------
    // Builder
    // -----------------------------------------------------------------------

    public static Builder builder() { return new Builder(); }

    /**
     * Mutable and not synchronized, so one thread should fill it. Each build() call takes fresh
     * list copies, so several configs built from one Builder share no list state.
     */
    public static class Builder {

        private String apiEndpoint;
        private String apiKey;
        private String serverId;
        /**
         * Defaults used when the loader sets nothing: "My Server", "bukkit", 10 second timeout, 5
         * retry attempts.
         */
        private String serverName    = "My Server";
        private String serverType    = "bukkit";
        private int    timeoutSeconds = 10;
        private int    retryAttempts  = 5;

        /**
         * Every tracking toggle starts enabled; offline mode, debug and punishment execution start
         * disabled.
         */
        private boolean trackChat          = true;
        private boolean trackCommands      = true;
        private boolean trackPunishments   = true;
        private boolean trackJoinsQuits    = true;
        private boolean trackRankChanges   = true;
        private boolean trackReports       = true;

        private boolean offlineMode         = false;
        private boolean debug               = false;
        private boolean punishmentExecution = false;

        /**
         * Until build() copies them, the Builder keeps the caller's own list references passed to
         * the list setters.
         */
        private List<String> commandBlacklist   = new ArrayList<>();
        private List<String> reportCommands     = new ArrayList<>();
        private List<String> staffGroups        = new ArrayList<>();
        private List<String> stripArgsCommands  = new ArrayList<>();

        public Builder apiEndpoint(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint; return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey; return this;
        }

        public Builder serverId(String serverId) {
            this.serverId = serverId; return this;
        }

        public Builder serverName(String serverName) {
            this.serverName = serverName; return this;
        }

        public Builder serverType(String serverType) {
            this.serverType = serverType; return this;
        }

        public Builder timeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds; return this;
        }

        public Builder retryAttempts(int retryAttempts) {
            this.retryAttempts = retryAttempts; return this;
        }

        public Builder trackChat(boolean trackChat) {
            this.trackChat = trackChat; return this;
        }

        public Builder trackCommands(boolean trackCommands) {
            this.trackCommands = trackCommands; return this;
        }

        public Builder trackPunishments(boolean trackPunishments) {
            this.trackPunishments = trackPunishments; return this;
        }

        public Builder trackJoinsQuits(boolean trackJoinsQuits) {
            this.trackJoinsQuits = trackJoinsQuits; return this;
        }

        public Builder trackRankChanges(boolean trackRankChanges) {
            this.trackRankChanges = trackRankChanges; return this;
        }

        public Builder offlineMode(boolean offlineMode) {
            this.offlineMode = offlineMode; return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug; return this;
        }

        public Builder punishmentExecution(boolean punishmentExecution) {
            this.punishmentExecution = punishmentExecution; return this;
        }

        public Builder commandBlacklist(List<String> commandBlacklist) {
            // A null argument becomes an empty list, the same as the other list setters do, so the
            // constructor never sees null here.
            this.commandBlacklist = commandBlacklist != null ? commandBlacklist : new ArrayList<>();
            return this;
        }

        public Builder trackReports(boolean trackReports) {
            this.trackReports = trackReports; return this;
        }

        public Builder reportCommands(List<String> reportCommands) {
            this.reportCommands = reportCommands != null ? reportCommands : new ArrayList<>();
            return this;
        }

        public Builder staffGroups(List<String> staffGroups) {
            this.staffGroups = staffGroups != null ? staffGroups : new ArrayList<>();
            return this;
        }

        public Builder stripArgsCommands(List<String> stripArgsCommands) {
            this.stripArgsCommands = stripArgsCommands != null ? stripArgsCommands : new ArrayList<>();
            return this;
        }

        /**
         * Only copies state; call validate() on the result before using it.
         */
        public PluginConfig build() {
            return new PluginConfig(this);
        }
    }
}
