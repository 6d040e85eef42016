package com.nornero.plugin.core.config;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertThrows;

class PluginConfigTest {

    @Test
    void validateRejectsMissingEndpointPlainHttpToOtherHostsAndMissingOrPlaceholderKey() {
        // Each row is {endpoint, key}; " change_me " shows the placeholder check trims the key and
        // ignores case.
        String[][] rejected = {
                {null, "key"}, {" ", "key"}, {"http://dashboard.example", "key"},
                {"https://dashboard.example", null}, {"https://dashboard.example", " "},
                {"https://dashboard.example", "CHANGE_ME"}, {"https://dashboard.example", " change_me "}};
        for (String[] values : rejected) {
            assertThrows(IllegalStateException.class, () -> config(values[0], values[1]).validate(),
                    values[0] + " / " + values[1]);
        }
        // Plain http is accepted only for the loopback names, while https is accepted for the
        // public host.
        for (String endpoint : List.of("https://dashboard.example", "http://localhost:8080", "http://127.0.0.1:8080")) {
            config(endpoint, "key").validate();
        }
    }

    private static PluginConfig config(String endpoint, String key) {
        return PluginConfig.builder().apiEndpoint(endpoint).apiKey(key).build();
    }
}
