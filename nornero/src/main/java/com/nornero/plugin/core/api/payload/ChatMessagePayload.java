/*
 * Groups chat lines into one payload as a list of immutable ChatEntry records. Each entry holds
 * the sender, a channel, two message strings and a send time. The outer class only holds the list
 * and hands it back.
 */
package com.nornero.plugin.core.api.payload;

import java.util.List;

public class ChatMessagePayload {
    private final List<ChatEntry> messages;

    public ChatMessagePayload(List<ChatEntry> messages) {
        // Keeps the caller's list reference as it is, so later changes to that list show through
        // getMessages.
        this.messages = messages;
    }

    public List<ChatEntry> getMessages() { return messages; }

    public static class ChatEntry {
        private final String playerUuid;
        private final String playerUsername;
        private final String channel;
        private final String message;
        private final String rawMessage;
        private final long sentAt;

        /**
         * The arguments follow the field order. message and rawMessage are both Strings, so the
         * compiler will not catch them being swapped.
         */
        public ChatEntry(String playerUuid, String playerUsername, String channel,
                         String message, String rawMessage, long sentAt) {
            this.playerUuid = playerUuid;
            this.playerUsername = playerUsername;
            this.channel = channel;
            this.message = message;
            this.rawMessage = rawMessage;
            this.sentAt = sentAt;
        }

        public String getPlayerUuid() { return playerUuid; }
        public String getPlayerUsername() { return playerUsername; }
        public String getChannel() { return channel; }
        public String getMessage() { return message; }
        public String getRawMessage() { return rawMessage; }
        public long getSentAt() { return sentAt; }
    }
}
