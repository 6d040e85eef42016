/* Stand-in for LiteBans' litebans.api.Database: the names of the players LiteBans has seen. */
package litebans.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Database {

    private static final Database INSTANCE = new Database();

    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    public static Database get() {
        return INSTANCE;
    }

    /** The last name seen with this UUID, or null. */
    public String getPlayerName(UUID uuid) {
        return names.get(uuid);
    }

    public void savePlayerName(UUID uuid, String name) {
        names.put(uuid, name);
    }
}
