// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {
    void dropItemNaturally(Location location, ItemStack item);
}
