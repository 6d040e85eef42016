/*
 * STAND-IN for Velocity's PlayerChatEvent, written from the listeners' calls: a player sent a chat
 * message (not a command).
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class PlayerChatEvent {

    private final Player player;
    private final String message;

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public String getMessage() { return message; }
}
