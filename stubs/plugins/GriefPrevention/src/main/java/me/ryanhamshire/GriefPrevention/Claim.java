/* Stand-in for GriefPrevention's me.ryanhamshire.GriefPrevention.Claim: an owner's land from its
   lesser to its greater corner (x and z), in one world, from bedrock up. */
package me.ryanhamshire.GriefPrevention;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public class Claim {

    private final Long id;
    private final UUID ownerID;
    final World world;
    int minX;
    int minZ;
    int maxX;
    int maxZ;

    Claim(Long id, UUID ownerID, World world) {
        this.id = id;
        this.ownerID = ownerID;
        this.world = world;
    }

    /** Sets the corners from any two opposite ones. */
    void resize(int x1, int z1, int x2, int z2) {
        minX = Math.min(x1, x2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxZ = Math.max(z1, z2);
    }

    boolean contains(Block block) {
        return block.getWorld() == world && block.getX() >= minX && block.getX() <= maxX
                && block.getZ() >= minZ && block.getZ() <= maxZ;
    }

    public Long getID() {
        return id;
    }

    public UUID getOwnerUUID() {
        return ownerID;
    }

    public Location getLesserBoundaryCorner() {
        return new Location(world, minX, 0, minZ);
    }
}
