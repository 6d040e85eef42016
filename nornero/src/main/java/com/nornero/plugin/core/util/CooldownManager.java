package com.nornero.plugin.core.util;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks per-UUID cooldowns, backed by a ConcurrentHashMap of expiry times.
 */
public class CooldownManager {

    private final long cooldownMs;
    private final ConcurrentHashMap<UUID, Long> expiries = new ConcurrentHashMap<>();

    /**
     * @param cooldownMs cooldown duration in milliseconds
     */
    public CooldownManager(long cooldownMs) {
        this.cooldownMs = cooldownMs;
    }

    /** Returns true if the given UUID is currently on cooldown. Lazily removes expired entries. */
    public boolean isOnCooldown(UUID uuid) {
        Long expiry = expiries.get(uuid);
        if (expiry == null) {
            return false;
        }
        // With >=, the cooldown ends exactly at expiry. An expired entry is removed when it is
        // read here.
        if (System.currentTimeMillis() >= expiry) {
            expiries.remove(uuid);
            return false;
        }
        return true;
    }

    /** Returns remaining cooldown in milliseconds, or 0 if not on cooldown. */
    public long remainingMs(UUID uuid) {
        Long expiry = expiries.get(uuid);
        if (expiry == null) {
            return 0;
        }
        // Never removes entries, and a past expiry is clamped to 0.
        long remaining = expiry - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }

    /** Records a use by the given UUID, resetting their cooldown. */
    public void recordUse(UUID uuid) {
        // Overwrites any existing expiry, so each use restarts the full cooldown. For example,
        // cooldownMs 5000 used at t=1000 gives expiry 6000.
        expiries.put(uuid, System.currentTimeMillis() + cooldownMs);
    }
}
