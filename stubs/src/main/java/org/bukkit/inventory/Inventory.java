// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    InventoryHolder getHolder();
    /** Tops up matching stacks to their max, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
