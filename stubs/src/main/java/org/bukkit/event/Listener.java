// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
