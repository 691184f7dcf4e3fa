// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView view) { this.view = view; }

    public HumanEntity getPlayer() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
}
