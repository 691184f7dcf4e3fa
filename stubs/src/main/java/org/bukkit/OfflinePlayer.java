// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null when the server never saw this player. */
    String getName();
    /** The online player, or null. */
    Player getPlayer();
}
