/*
 * STAND-IN for Velocity's Player, written from the listeners' calls: a player connected to the
 * proxy.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface Player extends CommandSource {

    UUID getUniqueId();

    String getUsername();

    InetSocketAddress getRemoteAddress();
}
