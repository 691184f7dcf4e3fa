/*
 * A player's listing of an item stack for sale at price in currency.
 */
package me.cheese.tradepost.tradepost;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record SellOrder(
        String id,
        UUID seller,
        ItemStack item,
        CurrencyType currency,
        int price,
        long createdAt
) {}
