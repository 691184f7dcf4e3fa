// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
