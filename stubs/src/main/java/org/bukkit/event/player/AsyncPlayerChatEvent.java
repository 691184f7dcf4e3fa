// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Fired off the main thread; a cancelled line is not broadcast. */
public class AsyncPlayerChatEvent extends Event {
    private final Player player;
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
}
