/*
 * STAND-IN for Velocity's CommandExecuteEvent, written from the listeners' calls: a player or the
 * console ran a command, given without its leading slash.
 */
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;

public final class CommandExecuteEvent {

    private final CommandSource commandSource;
    private final String command;

    public CommandExecuteEvent(CommandSource commandSource, String command) {
        this.commandSource = commandSource;
        this.command = command;
    }

    public CommandSource getCommandSource() { return commandSource; }

    public String getCommand() { return command; }
}
