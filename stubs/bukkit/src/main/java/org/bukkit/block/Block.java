/* Stand-in for Bukkit's org.bukkit.block.Block: a block of some type at x/y/z in a world. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Bukkit's Block is an interface read from the live world; here the type is fixed at construction.
 */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private final Material type;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
