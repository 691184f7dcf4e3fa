/*
 * A PlaceholderAPI expansion under the identifier "tradepost" that reports how much currency a
 * player has. onRequest maps the placeholder name to one currency or a sum of them. Each amount
 * adds the player's pending payouts from the manager to matching items counted in the inventory
 * and ender chest, and the items are counted only while the player is online. For emeralds_total
 * and total, each emerald block counts as 9 emeralds. Every result is returned as a non-negative
 * decimal string, and unknown names return "0".
 */
package me.cheese.tradepost.tradepost.placeholders;

import java.util.EnumMap;
import java.util.Locale;
import java.util.UUID;

import me.cheese.tradepost.tradepost.CurrencyType;
import me.cheese.tradepost.tradepost.TradePostManager;
import me.cheese.tradepost.tradepost.TradePostPlugin;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class TradePostPlaceholder extends PlaceholderExpansion {

    private final TradePostPlugin plugin;
    private final TradePostManager manager;

    public TradePostPlaceholder(TradePostPlugin plugin, TradePostManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "tradepost";
    }

    @Override
    public @NotNull String getAuthor() {
        return "PluginAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // keep expansion loaded
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    /**
     * The fixed names are checked first, case-insensitively. Any other name is tried as a
     * CurrencyType constant, so "emerald" counts only emerald items, without blocks.
     */
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player or blank params gives "0" rather than an empty string.
        if (player == null) return "0";
        if (params == null || params.isBlank()) return "0";

        UUID uuid = player.getUniqueId();

        // %tradepost_emeralds_total%
        if (params.equalsIgnoreCase("emeralds_total")) {
            return format(getEmeraldsTotal(player, uuid));
        }

        // %tradepost_currency_total% for configured default currency
        if (params.equalsIgnoreCase("currency_total")) {
            return format(getAmount(player, uuid, manager.getDefaultCurrency()));
        }

        // %tradepost_total% sum of all currencies (emeralds counted with block value)
        if (params.equalsIgnoreCase("total")) {
            // Emeralds come from getEmeraldsTotal with block value, and the EMERALD case is
            // skipped in the loop so they are not counted twice.
            long total = getEmeraldsTotal(player, uuid);
            for (CurrencyType ct : CurrencyType.values()) {
                if (ct == CurrencyType.EMERALD) continue;
                total += getAmount(player, uuid, ct);
            }
            return format(total);
        }

        // dynamic: %tradepost_<currency>%
        try {
            // Upper-casing in Locale.ROOT makes "gold" match a constant like GOLD whatever the
            // server locale. An unknown name makes valueOf throw, and the catch turns that into
            // "0".
            CurrencyType ct = CurrencyType.valueOf(params.toUpperCase(Locale.ROOT));
            return format(getAmount(player, uuid, ct));
        } catch (IllegalArgumentException ignored) {
            return "0";
        }
    }

    /**
     * Online, the result is inventory items plus ender chest items plus pending. Offline, only
     * pending payouts are counted.
     */
    private long getAmount(OfflinePlayer player, UUID uuid, CurrencyType ct) {
        long pending = getPending(uuid, ct);
        Player p = player.getPlayer();
        if (p != null && p.isOnline()) {
            long inv = countMaterial(p.getInventory().getContents(), ct.getMaterial());
            long ec = countMaterial(p.getEnderChest().getContents(), ct.getMaterial());
            return inv + ec + pending;
        }
        return pending;
    }

    /**
     * Example: 3 emeralds and 2 emerald blocks carried, with 4 pending, gives 3 + 2*9 + 4 = 25.
     */
    private long getEmeraldsTotal(OfflinePlayer player, UUID uuid) {
        long total = 0L;
        // pending payouts
        total += getPending(uuid, CurrencyType.EMERALD);
        Player p = player.getPlayer();
        if (p != null && p.isOnline()) {
            total += countEmeraldValue(p.getInventory().getContents());
            total += countEmeraldValue(p.getEnderChest().getContents());
        }
        return total;
    }

    private long getPending(UUID uuid, CurrencyType ct) {
        EnumMap<CurrencyType, Integer> map = manager.getPendingPayouts(uuid);
        Integer v = map.get(ct);
        // A missing or negative pending value counts as 0.
        return v == null ? 0L : Math.max(0, v);
    }

    /**
     * Empty slots come through as null and are skipped. Stack sizes are summed only for the exact
     * material.
     */
    private long countMaterial(ItemStack[] contents, Material mat) {
        long total = 0L;
        if (contents == null) return 0L;
        for (ItemStack it : contents) {
            if (it == null) continue;
            if (it.getType() == mat) total += it.getAmount();
        }
        return total;
    }

    private long countEmeraldValue(ItemStack[] contents) {
        return countMaterial(contents, Material.EMERALD)
                + countMaterial(contents, Material.EMERALD_BLOCK) * 9L;
    }

    /**
     * Negative totals are shown as "0".
     */
    private String format(long n) {
        return String.valueOf(Math.max(0L, n));
    }
}
