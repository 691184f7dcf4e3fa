// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays and periods are in ticks; plain tasks run on the main thread, the async ones off it. */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
    void runTaskAsynchronously(Plugin plugin, Runnable task);
    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
