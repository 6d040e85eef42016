/* Stand-in for AdvancedBan's punishment record, written from the calls of the project's AdvancedBan
   hook: target uuid and name, operator ("CONSOLE" for the console), reason, type, start and end in
   epoch millis, end 0 for none. */
package me.leoko.advancedban.utils;

public class Punishment {

    private final String uuid;
    private final String name;
    private final String operator;
    private final String reason;
    private final Type type;
    private final long start;
    private final long end;

    public Punishment(String uuid, String name, String operator, String reason, Type type, long start, long end) {
        this.uuid = uuid;
        this.name = name;
        this.operator = operator;
        this.reason = reason;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public String getReason() {
        return reason;
    }

    public Type getType() {
        return type;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public enum Type {
        BAN, TEMP_BAN, MUTE, TEMP_MUTE, KICK, WARNING
    }
}
