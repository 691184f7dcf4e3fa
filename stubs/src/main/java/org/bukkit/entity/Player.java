// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Declares only a few of the many methods that Bukkit's Player has.
 */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    boolean isOnline();
    PlayerInventory getInventory();
    Inventory getEnderChest();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    void updateInventory();
    World getWorld();
    Location getLocation();
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
