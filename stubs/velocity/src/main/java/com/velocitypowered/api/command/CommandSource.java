/*
 * STAND-IN for Velocity's CommandSource, written from the listeners' calls: whoever runs a
 * command, a player or the console.
 */
package com.velocitypowered.api.command;

public interface CommandSource {
}
