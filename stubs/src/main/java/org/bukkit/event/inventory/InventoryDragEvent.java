// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event {
    private final InventoryView view;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        this.view = view;
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public InventoryView getView() { return view; }
    public Set<Integer> getRawSlots() { return rawSlots; }
}
