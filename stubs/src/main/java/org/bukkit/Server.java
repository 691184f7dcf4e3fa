// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    OfflinePlayer getOfflinePlayer(UUID id);
    Player getPlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    BukkitScheduler getScheduler();
    Inventory createInventory(InventoryHolder holder, int size, String title);
}
