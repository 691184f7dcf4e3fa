// Stand-in for the server API (Bukkit), written for this project; not the real API.
package org.bukkit.event;

/** Base of the events the host fires; a handler may cancel one. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
