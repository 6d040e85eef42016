/*
 * Describes the lifting of a punishment. The pair externalId and sourcePlugin matches the fields
 * of the same names in PunishmentPayload. It also holds who pardoned it, why, and a timestamp.
 */
package com.nornero.plugin.core.api.payload;

public class PunishmentPardonPayload {
    private final String externalId;
    private final String sourcePlugin;
    private final String pardonedByUuid;
    private final String pardonReason;
    private final long timestamp;

    /**
     * Every value is stored unchanged with no null checks, so a pardon without a reason keeps
     * pardonReason as null.
     */
    public PunishmentPardonPayload(String externalId, String sourcePlugin,
                                   String pardonedByUuid, String pardonReason, long timestamp) {
        this.externalId = externalId;
        this.sourcePlugin = sourcePlugin;
        this.pardonedByUuid = pardonedByUuid;
        this.pardonReason = pardonReason;
        this.timestamp = timestamp;
    }

    public String getExternalId() { return externalId; }
    public String getSourcePlugin() { return sourcePlugin; }
    public String getPardonedByUuid() { return pardonedByUuid; }
    public String getPardonReason() { return pardonReason; }
    public long getTimestamp() { return timestamp; }
}
