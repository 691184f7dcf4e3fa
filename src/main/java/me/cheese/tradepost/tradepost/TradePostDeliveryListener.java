/*
 * When a player joins, asks the manager to deliver that player's pending returns first, then to
 * flush the player's queued order notifications.
 */
package me.cheese.tradepost.tradepost;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public record TradePostDeliveryListener(TradePostManager manager) implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        manager.deliverReturns(e.getPlayer());
        manager.flushOrderNotifications(e.getPlayer());
    }
}
