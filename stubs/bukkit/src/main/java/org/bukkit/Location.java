/* Stand-in for Bukkit's org.bukkit.Location: a block position in a world. */
package org.bukkit;

/**
 * Bukkit's Location holds double coordinates and floors them in getBlockX; this stub keeps whole
 * block numbers only.
 */
public class Location {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Location(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockY() {
        return y;
    }

    public int getBlockZ() {
        return z;
    }
}
