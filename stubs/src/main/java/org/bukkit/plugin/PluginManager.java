// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    boolean isPluginEnabled(String name);
    Plugin getPlugin(String name);
    void registerEvents(Listener listener, Plugin plugin);
}
