/* Stand-in for LiteBans' litebans.api.Entry, written from the calls of the project's LiteBans
   hook: one punishment (type ban, mute, kick or warning), -1 as the end of a permanent one. */
package litebans.api;

public class Entry {

    private final long id;
    private final String type;
    private final String uuid;
    private final String reason;
    private final String executorUUID;
    private final String executorName;
    private final long dateStart;
    private final long dateEnd;
    private boolean active;
    private String removedByUUID;

    public Entry(long id, String type, String uuid, String reason, String executorUUID, String executorName,
                 long dateStart, long dateEnd) {
        this.id = id;
        this.type = type;
        this.uuid = uuid;
        this.reason = reason;
        this.executorUUID = executorUUID;
        this.executorName = executorName;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.active = type.equals("ban") || type.equals("mute");
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getReason() {
        return reason;
    }

    public String getExecutorUUID() {
        return executorUUID;
    }

    public String getExecutorName() {
        return executorName;
    }

    public long getDateStart() {
        return dateStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public boolean isPermanent() {
        return dateEnd == -1L;
    }

    /** A ban or mute not removed and not past its end. */
    public boolean isActive() {
        return active && (isPermanent() || System.currentTimeMillis() < dateEnd);
    }

    public String getRemovedByUUID() {
        return removedByUUID;
    }

    public void remove(String byUuid) {
        this.active = false;
        this.removedByUUID = byUuid;
    }
}
