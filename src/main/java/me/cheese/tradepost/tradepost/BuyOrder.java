/*
 * A player's offer to pay price in currency for amount of a material.
 */
package me.cheese.tradepost.tradepost;

import java.util.UUID;

import org.bukkit.Material;

public record BuyOrder(
        String id,
        UUID buyer,
        Material material,
        int amount,
        CurrencyType currency,
        int price,
        long createdAt
) {}
