/*
 * Builds one page of the player's own listings on a fresh 54-slot inventory whose MY_LISTINGS
 * holder marks it as this screen. Listings come from the manager and are kept only if the seller
 * UUID matches. The page is then sliced out, and each item is shown as a clone with price, expiry,
 * a cancel hint and its ID added to the lore. Controls and filler come from TradePostGUI settings,
 * reusing MyOrdersGUI's builders.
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

/**
 * Paged 54-slot view of the player's own listings, expired ones included: 45 listing slots above a
 * bottom row of controls. Clicking a listing cancels it; the ID lore line tells which.
 */
public record MyListingsGUI(TradePostManager manager) {

    private static final int PER_PAGE = 45;

    public Inventory build(Player player, int page) {
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.MY_LISTINGS), 54, "Tradepost - My Listings");
        // The order screen's line and button builders are shared, so both screens look alike.
        MyOrdersGUI look = new MyOrdersGUI(manager);
        // The filter keeps the manager's order, so which listing lands on which page follows
        // whatever order getAllListings returns.
        List<Listing> mine = manager.getAllListings().stream().filter(l -> l.seller().equals(player.getUniqueId())).toList();

        // Page 1 with 50 listings gives start 45 and end min(90, 50) = 50, so five items; a page
        // past the end leaves start at or above end and the loop places nothing.
        int start = page * PER_PAGE;
        int end = Math.min(start + PER_PAGE, mine.size());
        for (int i = start; i < end; i++) {
            Listing l = mine.get(i);
            // Cloning keeps the added lore off the stored listing item.
            ItemStack display = l.item().clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                // Items without lore start from an empty list, so only the added lines show.
                List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add("§7Price: §a" + l.price() + " " + l.currency().getDisplayName());
                lore.add(look.buildExpiryLine(l.createdAt()));
                lore.add("");
                lore.add("§cClick to cancel and return");
                lore.add("§8ID: " + l.id());
                meta.setLore(look.colorList(lore));
                display.setItemMeta(meta);
            }
            // Slots count from 0 for the page's first listing, so listings fill at most slots 0 to
            // 44 and the bottom row is left to the controls.
            inv.setItem(i - start, display);
        }
        // Each control can be turned off by its key; slot and material are looked up by key with
        // 48, 50, 53 and the shown materials passed in beside it.
        if (TradePostGUI.enabled("my_listings.prev_page")) {
            inv.setItem(TradePostGUI.myListingsButtonSlot("prev_page", 48), look.button(TradePostGUI.orderMat("my_listings", "prev_page", Material.ARROW), "§ePrevious Page"));
        }
        if (TradePostGUI.enabled("my_listings.next_page")) {
            inv.setItem(TradePostGUI.myListingsButtonSlot("next_page", 50), look.button(TradePostGUI.orderMat("my_listings", "next_page", Material.ARROW), "§aNext Page"));
        }
        if (TradePostGUI.enabled("my_listings.back")) {
            inv.setItem(TradePostGUI.myListingsButtonSlot("back", 53), look.button(TradePostGUI.orderMat("my_listings", "back", Material.BARRIER), "§cBack"));
        }
        // Runs after every listing and control is placed.
        look.fillEmpty(inv, TradePostGUI.orderMat("my_listings", "filler", Material.GRAY_STAINED_GLASS_PANE));
        return inv;
    }
}
