// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.inventory;

/** Slots 0-8 are the hotbar; the held slot is the main hand. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
