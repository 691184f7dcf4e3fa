// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click at a raw slot of a view: top inventory first, then the player's own. */
public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack current;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, ItemStack current) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.current = current;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public ItemStack getCurrentItem() { return current; }
}
