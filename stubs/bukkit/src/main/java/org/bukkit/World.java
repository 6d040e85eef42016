/* Stand-in for Bukkit's org.bukkit.World: a world, known by its name. */
package org.bukkit;

public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
