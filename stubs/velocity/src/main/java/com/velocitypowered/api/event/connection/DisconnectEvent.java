/*
 * STAND-IN for Velocity's DisconnectEvent, written from the listeners' calls: a player left the
 * proxy.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class DisconnectEvent {

    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
