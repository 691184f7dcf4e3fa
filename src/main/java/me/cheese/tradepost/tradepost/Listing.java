package me.cheese.tradepost.tradepost;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * A market listing of item by seller for price units of currency; createdAt is epoch milliseconds.
 */
public record Listing(
        String id,
        UUID seller,
        ItemStack item,
        CurrencyType currency,
        int price,
        long createdAt
) {}
