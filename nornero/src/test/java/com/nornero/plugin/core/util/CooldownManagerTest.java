/*
 * Checks that a 300 ms CooldownManager blocks only the player who used it, and only until the
 * period has passed. After expiry, remainingMs must report 0.
 */
package com.nornero.plugin.core.util;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CooldownManagerTest {

    @Test
    void cooldownBlocksOnlyItsPlayerUntilItExpires() throws InterruptedException {
        CooldownManager cooldowns = new CooldownManager(300);
        UUID player = UUID.randomUUID();
        cooldowns.recordUse(player);
        assertTrue(cooldowns.isOnCooldown(player));
        assertTrue(cooldowns.remainingMs(player) > 0);
        assertFalse(cooldowns.isOnCooldown(UUID.randomUUID()));
        // Sleeping 350 ms, 50 ms past the 300 ms cooldown, leaves room for timer slack before
        // checking expiry.
        Thread.sleep(350);
        assertFalse(cooldowns.isOnCooldown(player));
        assertEquals(0, cooldowns.remainingMs(player));
    }
}
