/*
 * Mirrors AdvancedBan punishment events into the API queue as punishment payloads using reflection
 * only. register looks up the punishment event class and attaches an executor. The executor reads
 * target, operator, reason, type, start and end from the event's punishment object, maps the type
 * name through mapType and enqueues the result. Handler failures are logged as warnings and that
 * event is dropped.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.PunishmentPayload;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class AdvancedBanHook {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public AdvancedBanHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    @SuppressWarnings("unchecked")
    public void register() throws Exception {
        Class<?> eventClass =
                Class.forName("me.leoko.advancedban.api.event.PunishmentEvent");

        plugin.getServer().getPluginManager().registerEvent(
            (Class<? extends Event>) eventClass,
            new Listener() {},
            EventPriority.NORMAL,
            (listener, event) -> {
                try {
                    // Every getter here is required; a missing method, null punishment or failed
                    // cast goes to the outer catch and nothing is sent.
                    Object punishment =
                            event.getClass().getMethod("getPunishment").invoke(event);

                    String targetUuid =
                            (String) punishment.getClass()
                                    .getMethod("getUuid").invoke(punishment);
                    String targetName =
                            (String) punishment.getClass()
                                    .getMethod("getName").invoke(punishment);
                    String operator =
                            (String) punishment.getClass()
                                    .getMethod("getOperator").invoke(punishment);
                    String reason =
                            (String) punishment.getClass()
                                    .getMethod("getReason").invoke(punishment);

                    Object typeEnum =
                            punishment.getClass().getMethod("getType").invoke(punishment);
                    String typeName =
                            (String) typeEnum.getClass()
                                    .getMethod("name").invoke(typeEnum);

                    // These must return Numbers, and a null return throws on longValue; the values
                    // are forwarded unchanged in whatever units the punishment object reports.
                    long start =
                            ((Number) punishment.getClass()
                                    .getMethod("getStart").invoke(punishment)).longValue();
                    long end =
                            ((Number) punishment.getClass()
                                    .getMethod("getEnd").invoke(punishment)).longValue();

                    String type = mapType(typeName);
                    // No staff UUID is read from the punishment, so this is always null in the
                    // payload.
                    String staffUuid  = null;
                    // An operator of CONSOLE in any letter case is sent with no staff name; any
                    // other operator string is passed through as is.
                    String staffUsername = "CONSOLE".equalsIgnoreCase(operator) ? null : operator;

                    // An end of 0 is sent as no expiry; any other value is passed as the expiry.
                    Long expiresAt = (end == 0L) ? null : Long.valueOf(end);

                    PunishmentPayload payload = new PunishmentPayload(
                        null, "advancedban", type,
                        targetUuid, targetName,
                        staffUuid, staffUsername,
                        reason, start, expiresAt, null
                    );

                    queue.enqueue("/api/v1/plugin/punishments", payload);
                } catch (Exception e) {
                    logger.warning("AdvancedBan event handler failed: " + e.getMessage());
                }
            },
            plugin
        );
    }

    /**
     * Renames the six listed type names to short lower-case forms, e.g. TEMP_BAN to tempban and
     * WARNING to warn; any other name is just lower-cased, and a null name throws and drops the
     * event.
     */
    private static String mapType(String typeName) {
        switch (typeName) {
            case "BAN":          return "ban";
            case "TEMP_BAN":     return "tempban";
            case "MUTE":         return "mute";
            case "TEMP_MUTE":    return "tempmute";
            case "KICK":         return "kick";
            case "WARNING":      return "warn";
            default:             return typeName.toLowerCase();
        }
    }
}
