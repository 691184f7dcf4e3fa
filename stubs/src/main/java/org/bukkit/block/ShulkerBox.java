// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface ShulkerBox extends BlockState {
    Inventory getInventory();
}
