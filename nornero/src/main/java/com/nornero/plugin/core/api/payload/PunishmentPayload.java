/*
 * Carries one issued punishment as an immutable record. It holds an external id, the source
 * plugin, a type string, the target and staff identities, the reason, the issue and expiry times,
 * and a free-form metadata map. The constructor stores each argument as given, and each getter
 * returns it unchanged. The externalId and sourcePlugin pair matches the fields of
 * PunishmentPardonPayload.
 */
package com.nornero.plugin.core.api.payload;

import java.util.Map;

public class PunishmentPayload {
    private final String externalId;
    private final String sourcePlugin;
    private final String type;
    private final String targetUuid;
    private final String targetUsername;
    private final String staffUuid;
    private final String staffUsername;
    private final String reason;
    private final long issuedAt;
    /**
     * issuedAt is a primitive and always present, while expiresAt is a boxed Long, so null can be
     * stored and is returned by getExpiresAt.
     */
    private final Long expiresAt;
    /**
     * The map is kept by reference with Object values, so its entries are neither copied nor
     * type-checked, and null is accepted.
     */
    private final Map<String, Object> metadata;

    /**
     * Eleven parameters, many of them adjacent Strings (targetUuid, targetUsername, staffUuid,
     * staffUsername, reason), so their order must match exactly: a swap still compiles.
     */
    public PunishmentPayload(String externalId, String sourcePlugin, String type,
                             String targetUuid, String targetUsername,
                             String staffUuid, String staffUsername,
                             String reason, long issuedAt, Long expiresAt,
                             Map<String, Object> metadata) {
        this.externalId = externalId;
        this.sourcePlugin = sourcePlugin;
        this.type = type;
        this.targetUuid = targetUuid;
        this.targetUsername = targetUsername;
        this.staffUuid = staffUuid;
        this.staffUsername = staffUsername;
        this.reason = reason;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.metadata = metadata;
    }

    public String getExternalId() { return externalId; }
    public String getSourcePlugin() { return sourcePlugin; }
    public String getType() { return type; }
    public String getTargetUuid() { return targetUuid; }
    public String getTargetUsername() { return targetUsername; }
    public String getStaffUuid() { return staffUuid; }
    public String getStaffUsername() { return staffUsername; }
    public String getReason() { return reason; }
    public long getIssuedAt() { return issuedAt; }
    public Long getExpiresAt() { return expiresAt; }
    public Map<String, Object> getMetadata() { return metadata; }
}
