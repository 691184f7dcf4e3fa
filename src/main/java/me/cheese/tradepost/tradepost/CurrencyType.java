/*
 * Lists the currencies that orders can be priced in, each tied to the material that stands for it
 * and a name shown to players, and turns free text into a currency.
 */
package me.cheese.tradepost.tradepost;

import java.util.Locale;

import org.bukkit.Material;

public enum CurrencyType {
    EMERALD(Material.EMERALD, "Emeralds"),
    DIAMOND(Material.DIAMOND, "Diamonds"),
    GOLD(Material.GOLD_INGOT, "Gold"),
    IRON(Material.IRON_INGOT, "Iron"),
    REDSTONE(Material.REDSTONE, "Redstone"),
    NETHERITE(Material.NETHERITE_INGOT, "Netherite");

    private final Material material;
    private final String displayName;

    CurrencyType(Material material, String displayName) {
        this.material = material;
        this.displayName = displayName;
    }

    public Material getMaterial() {
        return material;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Never returns null: null, blank or unrecognised input gives EMERALD.
     */
    public static CurrencyType parse(String input) {
        if (input == null) return EMERALD;
        // Input is trimmed, upper-cased in the root locale and spaces become underscores, so "
        // gold ingot " becomes GOLD_INGOT and parses as GOLD.
        String value = input.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (value.isEmpty()) return EMERALD;

        return switch (value) {
            case "EMERALD", "EMERALDS" -> EMERALD;
            case "DIAMOND", "DIAMONDS" -> DIAMOND;
            case "GOLD", "GOLD_INGOT" -> GOLD;
            case "IRON", "IRON_INGOT" -> IRON;
            case "REDSTONE", "REDSTONE_DUST" -> REDSTONE;
            case "NETHERITE", "NETHERITE_INGOT" -> NETHERITE;
            default -> {
                try {
                    yield valueOf(value);
                } catch (IllegalArgumentException ex) {
                    yield EMERALD;
                }
            }
        };
    }
}
