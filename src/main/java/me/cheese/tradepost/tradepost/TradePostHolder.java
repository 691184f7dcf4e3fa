/*
 * Marks TradePost inventories with a screen type, so listeners can tell which screen an open
 * inventory is. The holder keeps no inventory, and getInventory returns null.
 */
package me.cheese.tradepost.tradepost;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Simple holder for TradePost inventories */
public record TradePostHolder(TradePostHolder.Type type) implements InventoryHolder {
    public enum Type { ORDERS, MAIN, BUY_ORDERS, SELL_ORDERS, CREATE, CREATE_BUY_ORDER, CREATE_ORDER, CLAIM, ORDER_CLAIMS, MY_LISTINGS, MY_ORDERS, CURRENCY, INSPECT }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
