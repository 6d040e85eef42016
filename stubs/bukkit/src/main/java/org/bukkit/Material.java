/* Stand-in for Bukkit's org.bukkit.Material: the block types a console line can name. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, COBBLESTONE, OAK_PLANKS, OAK_LOG, SAND, GRAVEL, GLASS, TNT,
    OBSIDIAN, CHEST, FURNACE, CRAFTING_TABLE, COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE,
    BEDROCK, WATER, LAVA;

    /** The material of that name in any case ("stone", "minecraft:stone"), or null. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
