// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit;

import java.util.Locale;

/** The materials the plug-in names, and a few ordinary ones to trade. */
public enum Material {
    AIR, ANVIL, ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BOOK, CHEST, CHEST_MINECART(1, false),
    COMPARATOR, COMPASS, DIAMOND, EMERALD, EMERALD_BLOCK, ENDER_CHEST, GOLD_INGOT, GRAY_STAINED_GLASS_PANE,
    HOPPER, IRON_INGOT, LIME_STAINED_GLASS_PANE, MILK_BUCKET(1, false), NAME_TAG, NETHERITE_INGOT, PAPER,
    REDSTONE, WRITTEN_BOOK(16, false),
    DIAMOND_SWORD(1, false), STONE, OAK_LOG, BREAD(64, true), WHEAT_SEEDS, SHULKER_BOX(1, false);

    private final int maxStackSize;
    private final boolean edible;

    Material() { this(64, false); }

    Material(int maxStackSize, boolean edible) {
        this.maxStackSize = maxStackSize;
        this.edible = edible;
    }

    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return this != AIR; }
    public boolean isEdible() { return edible; }
    public int getMaxStackSize() { return maxStackSize; }

    /** Case-insensitive; spaces and dashes read as underscores, a "minecraft:" prefix is dropped. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("[ -]", "_");
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
