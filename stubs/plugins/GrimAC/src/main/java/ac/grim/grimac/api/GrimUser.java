/* Stand-in for Grim's player (ac.grim.grimac.api.GrimUser): the flagged player. */
package ac.grim.grimac.api;

import java.util.UUID;

public class GrimUser {

    private final String name;
    private final UUID uniqueId;

    public GrimUser(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }
}
