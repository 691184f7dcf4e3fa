/*
 * Builds a paged 54-slot inventory of the viewing player's open buy and sell orders, each shown as
 * an item whose lore gives its terms, remaining time and order ID. Order entries fill slots from
 * the top. The previous, next and back buttons are placed next, then every slot still empty gets a
 * filler pane. Button slots, materials and visibility come from TradePostGUI settings, and expiry
 * comes from the manager.
 */
package me.cheese.tradepost.tradepost;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public record MyOrdersGUI(TradePostManager manager) {

    private static final int PER_PAGE = 45;

    public Inventory build(Player player, int page) {
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.MY_ORDERS), 54, "Tradepost - My Orders");
        List<Object> mine = new ArrayList<>();
        // Buy orders are added before sell orders, so a player's buy orders are listed first.
        mine.addAll(manager.getAllBuyOrders().stream().filter(b -> b.buyer().equals(player.getUniqueId())).toList());
        mine.addAll(manager.getAllSellOrders().stream().filter(s -> s.seller().equals(player.getUniqueId())).toList());

        // Each page shows up to 45 orders in slots 0 to 44. Page 1 covers list indexes 45 to 89,
        // and a page past the end shows only buttons and filler.
        int start = page * PER_PAGE;
        int end = Math.min(start + PER_PAGE, mine.size());
        for (int i = start; i < end; i++) {
            Object entry = mine.get(i);
            ItemStack display;
            if (entry instanceof BuyOrder buy) {
                // The icon count is held between 1 and the material's stack size, so a request for
                // 100 diamonds shows 64; the full amount stays in the lore.
                display = new ItemStack(buy.material(), Math.max(1, Math.min(buy.amount(), buy.material().getMaxStackSize())));
            } else {
                // Cloned so that setting meta below doesn't change the item held by the order.
                display = ((SellOrder) entry).item().clone();
            }
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = new ArrayList<>();
                if (entry instanceof BuyOrder buy) {
                    meta.setDisplayName(Messages.color("\u00c3\u201a\u00c2\u00a7bBuy Order"));
                    lore.add("\u00c3\u201a\u00c2\u00a77Requested: \u00c3\u201a\u00c2\u00a7f" + buy.amount() + "x " + buy.material().name());
                    lore.add("\u00c3\u201a\u00c2\u00a77Reward: \u00c3\u201a\u00c2\u00a7a" + buy.price() + " " + buy.currency().getDisplayName());
                    lore.add(buildExpiryLine(buy.createdAt()));
                    lore.add("");
                    lore.add("\u00c3\u201a\u00c2\u00a7cClick to cancel and refund");
                    lore.add("\u00c3\u201a\u00c2\u00a78BUY_ORDER_ID: " + buy.id());
                } else if (entry instanceof SellOrder sell) {
                    meta.setDisplayName(Messages.color("\u00c3\u201a\u00c2\u00a7aSell Order"));
                    lore.add("\u00c3\u201a\u00c2\u00a77Item: \u00c3\u201a\u00c2\u00a7f" + sell.item().getType().name());
                    lore.add("\u00c3\u201a\u00c2\u00a77Amount: \u00c3\u201a\u00c2\u00a7f" + sell.item().getAmount());
                    lore.add("\u00c3\u201a\u00c2\u00a77Price: \u00c3\u201a\u00c2\u00a7a" + sell.price() + " " + sell.currency().getDisplayName());
                    lore.add(buildExpiryLine(sell.createdAt()));
                    lore.add("");
                    lore.add("\u00c3\u201a\u00c2\u00a7cClick to cancel and return");
                    lore.add("\u00c3\u201a\u00c2\u00a78SELL_ORDER_ID: " + sell.id());
                }
                meta.setLore(colorList(lore));
                display.setItemMeta(meta);
            }
            inv.setItem(i - start, display);
        }
        // Buttons are set after the order items, so a button slot configured inside 0 to 44
        // replaces the order shown there.
        if (TradePostGUI.orderEnabled("my_orders", "prev_page")) {
            inv.setItem(TradePostGUI.orderSlot("my_orders", "prev_page", 48, 54), button(TradePostGUI.orderMat("my_orders", "prev_page", Material.ARROW), "\u00a7ePrevious Page"));
        }
        if (TradePostGUI.orderEnabled("my_orders", "next_page")) {
            inv.setItem(TradePostGUI.orderSlot("my_orders", "next_page", 50, 54), button(TradePostGUI.orderMat("my_orders", "next_page", Material.ARROW), "\u00a7aNext Page"));
        }
        if (TradePostGUI.orderEnabled("my_orders", "back")) {
            inv.setItem(TradePostGUI.orderSlot("my_orders", "back", 53, 54), button(TradePostGUI.orderMat("my_orders", "back", Material.BARRIER), "\u00a7cBack"));
        }
        // Runs last, so only slots that are still empty get the filler.
        fillEmpty(inv, TradePostGUI.orderMat("my_orders", "filler", Material.GRAY_STAINED_GLASS_PANE));
        return inv;
    }

    String buildExpiryLine(long createdAt) {
        // An expiry of zero or less means orders never expire. Otherwise the time left is expiry
        // minus age, floored at zero: with a 24-hour expiry and an order created an hour ago,
        // 82,800,000 ms remain, shown as 23h 0m.
        if (manager.getExpiryMillis() <= 0) {
            return "\u00c3\u201a\u00c2\u00a77Time Remaining: \u00c3\u201a\u00c2\u00a7aNever";
        }
        long remaining = Math.max(0L, manager.getExpiryMillis() - (System.currentTimeMillis() - createdAt));
        if (remaining <= 0) {
            return "\u00c3\u201a\u00c2\u00a77Time Remaining: \u00c3\u201a\u00c2\u00a7cExpired";
        }
        return "\u00c3\u201a\u00c2\u00a77Time Remaining: \u00c3\u201a\u00c2\u00a7f" + formatDuration(remaining);
    }

    /**
     * Each unit is truncated and only the two largest are shown: 90,061,000 ms is 1501 minutes and
     * 25 hours, so it prints 1d 1h.
     */
    private String formatDuration(long millis) {
        long seconds = millis / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        long days = hours / 24L;
        if (days > 0) {
            return days + "d " + (hours % 24L) + "h";
        }
        if (hours > 0) {
            return hours + "h " + (minutes % 60L) + "m";
        }
        if (minutes > 0) {
            return minutes + "m";
        }
        return seconds + "s";
    }

    ItemStack button(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Messages.color(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    List<String> colorList(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String s : lines) {
            out.add(Messages.color(s));
        }
        return out;
    }

    void fillEmpty(Inventory inv, Material filler) {
        ItemStack pane = new ItemStack(filler);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            // A single-space name keeps filler panes from showing their item name on hover.
            meta.setDisplayName(" ");
            pane.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, pane);
            }
        }
    }
}
