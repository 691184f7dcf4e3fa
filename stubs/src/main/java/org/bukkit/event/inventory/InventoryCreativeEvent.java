// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click by a player in creative mode. */
public class InventoryCreativeEvent extends InventoryClickEvent {
    public InventoryCreativeEvent(InventoryView view, int rawSlot, ItemStack current) {
        super(view, rawSlot, ClickType.CREATIVE, InventoryAction.PLACE_ALL, current);
    }
}
