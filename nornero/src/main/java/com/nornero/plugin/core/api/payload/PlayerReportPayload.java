/*
 * Holds a player report: the reporter's uuid, the reported player's uuid, a reason and a category.
 * All four values are stored as given.
 */
package com.nornero.plugin.core.api.payload;

public class PlayerReportPayload {
    private final String reporterUuid;
    private final String reportedUuid;
    private final String reason;
    private final String category;

    /**
     * The four parameters are all Strings, so swapping reporterUuid and reportedUuid compiles and
     * silently reverses who reported whom.
     */
    public PlayerReportPayload(String reporterUuid, String reportedUuid, String reason, String category) {
        this.reporterUuid = reporterUuid;
        this.reportedUuid = reportedUuid;
        this.reason = reason;
        this.category = category;
    }

    public String getReporterUuid() { return reporterUuid; }
    public String getReportedUuid() { return reportedUuid; }
    public String getReason() { return reason; }
    public String getCategory() { return category; }
}
