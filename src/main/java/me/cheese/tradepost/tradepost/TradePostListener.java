/*
 * Handles player interaction with the trade post's chest menus. Every click whose top inventory
 * has a TradePostHolder is routed by holder type to a handler. Each handler turns a raw slot into
 * an action on TradePostManager, TradePostSession or the GUI builders, and listings and orders are
 * found again from an ID token in the clicked item's lore. On the three create screens one item
 * slot may hold a real item; the click, drag and close handlers share two static per-player sets
 * of state so that item is neither lost nor handed back twice. Search text arrives through the
 * chat event, which reopens the right menu on the main thread.
 */
package me.cheese.tradepost.tradepost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The record components hold the collaborators that every handler calls and are final. Per-player
 * state lives in the session and in the two static collections below, which any instance of this
 * listener shares.
 */
public record TradePostListener(TradePostManager manager, TradePostGUI gui, TradePostSession session, MyListingsGUI myListingsGUI) implements Listener {
    /**
     * Fallback slot of the item on the listing create screen, passed to TradePostGUI.createSlot
     * wherever that slot is resolved.
     */
    private static final int CREATE_ITEM_SLOT = 13;
    // Players whose order-create confirm is currently being processed (guards against double clicks)
    private static final Set<UUID> PROCESSING_CREATE_CONFIRM = ConcurrentHashMap.newKeySet();
    // Create inventories that were completed successfully, so closing them does not return the item again
    private static final Map<UUID, Inventory> COMPLETED_CREATE_CONFIRM = new ConcurrentHashMap<>();

    @EventHandler
    public void onCreative(InventoryCreativeEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof TradePostHolder)) return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof TradePostHolder th)) return;

        // Each holder type maps to one handler. This switch statement has no default branch, so a
        // type not listed here is left alone and its click is not cancelled.
        switch (th.type()) {
            case ORDERS -> handleOrdersClick(e, p);
            case MAIN -> handleMainClick(e, p);
            case BUY_ORDERS -> handleBuyOrdersClick(e, p);
            case SELL_ORDERS -> handleSellOrdersClick(e, p);
            case CREATE -> handleCreateClick(e, p);
            case CREATE_BUY_ORDER -> handleCreateBuyOrderClick(e, p);
            case CREATE_ORDER -> handleCreateOrderClick(e, p);
            case MY_ORDERS -> handleMyOrdersClick(e, p);
            case CLAIM -> handleClaimClick(e, p);
            case ORDER_CLAIMS -> handleOrderClaimsClick(e, p);
            case CURRENCY -> handleCurrencyClick(e, p);
            case MY_LISTINGS -> handleMyListingsClick(e, p);
            case INSPECT -> handleInspectClick(e, p);
        }
    }

    /**
     * Orders hub: the click is always cancelled, then each enabled button is compared with the
     * slot TradePostGUI.orderSlot resolves for it. The first match in this fixed order wins, so
     * two buttons set to the same slot resolve to the earlier one.
     */
    private void handleOrdersClick(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Raw slots at or past the top inventory's size belong to the player's inventory, and
        // negative ones lie outside the window; neither can be a button.
        if (raw >= e.getInventory().getSize() || raw < 0) return;
        if (TradePostGUI.orderEnabled("orders_main", "buy_orders") && raw == TradePostGUI.orderSlot("orders_main", "buy_orders", 10, 27)) {
            session.openBuyOrders(p, 0);
        } else if (TradePostGUI.orderEnabled("orders_main", "sell_orders") && raw == TradePostGUI.orderSlot("orders_main", "sell_orders", 12, 27)) {
            session.openSellOrders(p, 0);
        } else if (TradePostGUI.orderEnabled("orders_main", "create_buy_order") && raw == TradePostGUI.orderSlot("orders_main", "create_buy_order", 14, 27)) {
            session.openCreateBuyOrder(p);
        } else if (TradePostGUI.orderEnabled("orders_main", "create_sell_order") && raw == TradePostGUI.orderSlot("orders_main", "create_sell_order", 16, 27)) {
            session.openCreateOrder(p);
        } else if (TradePostGUI.orderEnabled("orders_main", "my_orders") && raw == TradePostGUI.orderSlot("orders_main", "my_orders", 22, 27)) {
            session.openMyOrders(p, 0);
        } else if (TradePostGUI.orderEnabled("orders_main", "fulfilled_orders") && raw == TradePostGUI.orderSlot("orders_main", "fulfilled_orders", 24, 27)) {
            session.openOrderClaims(p);
        } else if (TradePostGUI.orderEnabled("orders_main", "close") && raw == TradePostGUI.orderSlot("orders_main", "close", 26, 27)) {
            p.closeInventory();
        }
    }

    private void handleMainClick(InventoryClickEvent e, Player p) {
        // Main browser: every click is cancelled, the fixed buttons are tested one at a time and
        // each returns after acting, and any remaining slot from 0 to 44 is treated as a listing
        // click that may inspect, ask for confirmation or buy.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw >= e.getInventory().getSize()) return;
        if (raw < 0) return;
        // Buttons are tested before the listing grid, so a button configured at a slot from 0 to
        // 43 takes that slot away from a listing.
        if (TradePostGUI.enabled("main.create") && raw == TradePostGUI.mainSlot("create", 45)) {
            session.openCreate(p);
            return;
        }
        if (TradePostGUI.enabled("main.claim") && raw == TradePostGUI.mainSlot("claim", 46)) {
            session.openClaim(p);
            return;
        }
        if (TradePostGUI.enabled("main.my_listings") && raw == TradePostGUI.mainSlot("my_listings", 49)) {
            // The page is stored in the session before building, so the page buttons of the
            // own-listings screen start counting from 0.
            session.setMyListingsPage(p, 0);
            p.openInventory(myListingsGUI.build(p, 0));
            return;
        }
        if (TradePostGUI.enabled("main.currency_filter") && raw == TradePostGUI.mainSlot("currency_filter", 47)) {
            // Right or shift-right click with the admin permission opens the currency picker. Any
            // other click, or a player without the permission, only reports the current default
            // currency.
            if ((e.getClick() == ClickType.RIGHT || e.getClick() == ClickType.SHIFT_RIGHT) && p.hasPermission("tradepost.admin")) {
                p.openInventory(gui.buildCurrencySelect(p));
            } else {
                p.sendMessage(Messages.color("Â§7Currency is set to Â§a" + manager.getDefaultCurrency().getDisplayName() + "Â§7."));
            }
            return;
        }
        if (TradePostGUI.enabled("main.sort") && raw == TradePostGUI.mainSlot("sort", 51)) {
            TradePostSession.SortMode s = session.getSort(p);
            // Sort cycles NEWEST to PRICE_LOW to PRICE_HIGH and back to NEWEST. The session keeps
            // the mode, and the main view is rebuilt at the same page.
            TradePostSession.SortMode next = switch (s) {
                case NEWEST -> TradePostSession.SortMode.PRICE_LOW;
                case PRICE_LOW -> TradePostSession.SortMode.PRICE_HIGH;
                case PRICE_HIGH -> TradePostSession.SortMode.NEWEST;
            };
            session.setSort(p, next);
            session.openMain(p, session.getPage(p));
            return;
        }
        if (TradePostGUI.enabled("main.search") && raw == TradePostGUI.mainSlot("search", 52)) {
            // The menu is closed so the player can type. The return type stored with the flag
            // tells onChat which view to reopen once the query arrives.
            p.closeInventory();
            session.setAwaitingSearch(p, true, TradePostHolder.Type.MAIN);
            Messages.send(p, "search.prompt");
            return;
        }
        if (TradePostGUI.enabled("main.clear_filters") && raw == TradePostGUI.mainSlot("clear_filters", 44)) {
            // Filters are cleared in the session first, then the view restarts at page 0.
            session.clearFilters(p);
            session.openMain(p, 0);
            return;
        }
        if (TradePostGUI.enabled("main.prev_page") && raw == TradePostGUI.mainSlot("prev_page", 48)) {
            int page = session.getPage(p);
            // Going back from page 0 stays at 0.
            session.openMain(p, Math.max(0, page - 1));
            return;
        }
        if (TradePostGUI.enabled("main.next_page") && raw == TradePostGUI.mainSlot("next_page", 50)) {
            int page = session.getPage(p);
            // No upper bound is applied here; the page number is passed to openMain as is.
            session.openMain(p, page + 1);
            return;
        }
        if (TradePostGUI.enabled("main.close") && raw == TradePostGUI.mainSlot("close", 53)) {
            p.closeInventory();
            return;
        }
        // Slots 0 to 43 are the listing grid. Any stack up to slot 44 without an ID line is ignored.
        if (raw <= 44) {
            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) return;
            String id = extractId(clicked);
            if (id == null) return;

            // The listing is looked up again by ID instead of relying on the displayed item, since
            // it can change after the menu was built. Each failure path below clears any pending
            // confirmation and redraws the stored page.
            Listing listing = manager.getListing(id);
            if (listing == null) {
                Messages.send(p, "listing.not_available");
                session.clearPendingConfirm(p);
                session.openMain(p, session.getPage(p));
                return;
            }
            if (manager.isExpired(listing)) {
                Messages.send(p, "listing.expired");
                session.clearPendingConfirm(p);
                session.openMain(p, session.getPage(p));
                return;
            }
            // Sellers cannot buy their own listing. They are sent to their own listings screen at
            // page 0 instead.
            if (listing.seller().equals(p.getUniqueId())) {
                session.clearPendingConfirm(p);
                Messages.send(p, "listing.own_listing");
                session.setMyListingsPage(p, 0);
                p.openInventory(myListingsGUI.build(p, 0));
                return;
            }

            // Right click opens the inspect view only when inspect is enabled and the item
            // qualifies. Otherwise a right click falls through and is treated like a left click,
            // so it can start or complete a purchase.
            if (e.isRightClick() && manager.isInspectEnabled() && manager.isInspectable(listing.item())) {
                session.openInspect(p, id);
                return;
            }

            // Two-step purchase. The first click on a listing stores its ID as pending with the
            // configured timeout and sends a prompt. A second click on the same listing while it
            // is pending clears the pending state and goes on to buy.
            if (manager.isConfirmPurchaseEnabled()) {
                if (!session.isPendingConfirm(p, id)) {
                    session.setPendingConfirm(p, id, manager.getConfirmTimeoutSeconds());
                    String extra = "";
                    // Negative prices are shown as 0. The total is added to the prompt only when
                    // tax is enabled, the buyer pays it and it is positive.
                    int price = Math.max(0, listing.price());
                    int tax = manager.getTaxAmount(listing);
                    int total = manager.getBuyerTotalCost(listing);
                    if (manager.isTaxEnabled() && manager.buyerPaysTax() && tax > 0) {
                        extra = " Â§7(Total: Â§e" + total + "Â§7)";
                    }
                    Messages.send(p, "purchase.confirm", "item", listing.item().getType().name(),
                            "price", String.valueOf(price), "currency", listing.currency().getDisplayName(),
                            "extra", extra);
                    return;
                }
                session.clearPendingConfirm(p);
            }

            // A false result from manager.buy is always reported as too little of the listing's
            // currency, and the view is not redrawn in that case.
            boolean ok = manager.buy(p, id);
            if (!ok) {
                p.sendMessage(Messages.color("Â§cYou donâ€™t have enough " + listing.currency().getDisplayName() + "."));
                return;
            }
            // The receipt uses the listing object fetched before the purchase, so it shows the
            // values at the time of sale. When tax applies, the buyer sees tax and total if they
            // paid it; otherwise the seller's tax amount is named.
            int price = Math.max(0, listing.price());
            int tax = manager.getTaxAmount(listing);
            int total = manager.getBuyerTotalCost(listing);
            if (manager.isTaxEnabled() && tax > 0) {
                if (manager.buyerPaysTax()) {
                    p.sendMessage(Messages.color("Â§aPurchased for Â§e" + price + " " + listing.currency().getDisplayName()
                            + "Â§a Â§7(Tax: Â§e" + tax + "Â§7, Total: Â§e" + total + "Â§7)Â§a!"));
                } else {
                    p.sendMessage(Messages.color("Â§aPurchased for Â§e" + price + " " + listing.currency().getDisplayName()
                            + "Â§a Â§7(Seller tax: Â§e" + tax + "Â§7)Â§a!"));
                }
            } else {
                Messages.send(p, "purchase.success", "price", String.valueOf(price), "currency", listing.currency().getDisplayName());
            }
            // The main view is rebuilt at the stored page so the sold listing is no longer shown.
            session.openMain(p, session.getPage(p));
        }
    }

    /**
     * Buy order board: every click is cancelled. Navigation uses the order layout, while sort and
     * search take the slots configured for the main menu and act whether or not the main menu
     * enables those buttons.
     */
    private void handleBuyOrdersClick(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw >= e.getInventory().getSize()) return;
        if (raw < 0) return;
        // Back is tested before the main-menu sort and search slots, so a slot shared with one of
        // them goes back.
        if (TradePostGUI.orderEnabled("buy_orders", "back") && raw == TradePostGUI.orderSlot("buy_orders", "back", 53, 54)) {
            session.openOrders(p);
        } else if (TradePostGUI.orderEnabled("buy_orders", "refresh") && raw == TradePostGUI.orderSlot("buy_orders", "refresh", 49, 54)) {
            session.openBuyOrders(p, session.getBuyOrdersPage(p));
        } else if (TradePostGUI.orderEnabled("buy_orders", "prev_page") && raw == TradePostGUI.orderSlot("buy_orders", "prev_page", 48, 54)) {
            int page = session.getBuyOrdersPage(p);
            session.openBuyOrders(p, Math.max(0, page - 1));
        } else if (TradePostGUI.orderEnabled("buy_orders", "next_page") && raw == TradePostGUI.orderSlot("buy_orders", "next_page", 50, 54)) {
            int page = session.getBuyOrdersPage(p);
            session.openBuyOrders(p, page + 1);
        } else if (raw == TradePostGUI.mainSlot("sort", 51)) {
            // This is the same sort value the main menu uses, so changing it here also changes the
            // main menu's order.
            TradePostSession.SortMode s = session.getSort(p);
            TradePostSession.SortMode next = switch (s) {
                case NEWEST -> TradePostSession.SortMode.PRICE_LOW;
                case PRICE_LOW -> TradePostSession.SortMode.PRICE_HIGH;
                case PRICE_HIGH -> TradePostSession.SortMode.NEWEST;
            };
            session.setSort(p, next);
            session.openBuyOrders(p, session.getBuyOrdersPage(p));
        } else if (raw == TradePostGUI.mainSlot("search", 52)) {
            p.closeInventory();
            session.setAwaitingSearch(p, true, TradePostHolder.Type.BUY_ORDERS);
            Messages.send(p, "search.prompt");
        } else if (raw <= 44) {
            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) return;
            String id = extractBuyOrderId(clicked);
            if (id == null) return;
            BuyOrder order = manager.getBuyOrder(id);
            // Missing and expired orders get the same message, followed by a redraw of the current
            // page.
            if (order == null || manager.isExpired(order)) {
                p.sendMessage(Messages.color("Â§cThat buy order is no longer available."));
                session.openBuyOrders(p, session.getBuyOrdersPage(p));
                return;
            }
            // Players are not allowed to fulfil their own buy order; they are sent to their own
            // orders at page 0.
            if (order.buyer().equals(p.getUniqueId())) {
                p.sendMessage(Messages.get("orders.lore.click_to_manage_my_orders"));
                session.openMyOrders(p, 0);
                return;
            }
            // A false result is always reported as a request to hold the ordered amount and
            // material in the main hand.
            boolean ok = manager.fulfillBuyOrder(p, id);
            if (!ok) {
                p.sendMessage(Messages.color("Â§cHold " + order.amount() + "x " + order.material().name() + " in your main hand to fulfill this buy order."));
                return;
            }
            // On success the reply directs the player to the claim command, then the board is
            // redrawn at the same page.
            p.sendMessage(Messages.color("Â§aFulfilled buy order for Â§e" + order.price() + " " + order.currency().getDisplayName() + "Â§a. Claim it with /tradepost claim."));
            session.openBuyOrders(p, session.getBuyOrdersPage(p));
        }
    }

    /**
     * Sell order board: same structure as the buy order board, plus a close button taken from the
     * main menu's close slot.
     */
    private void handleSellOrdersClick(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw >= e.getInventory().getSize() || raw < 0) return;
        // Back is tested first, so if back and the main close slot resolve to the same slot, the
        // click goes back.
        if (TradePostGUI.orderEnabled("sell_orders", "back") && raw == TradePostGUI.orderSlot("sell_orders", "back", 53, 54)) session.openOrders(p);
        else if (TradePostGUI.orderEnabled("sell_orders", "refresh") && raw == TradePostGUI.orderSlot("sell_orders", "refresh", 49, 54)) session.openSellOrders(p, session.getSellOrdersPage(p));
        else if (TradePostGUI.orderEnabled("sell_orders", "prev_page") && raw == TradePostGUI.orderSlot("sell_orders", "prev_page", 48, 54)) session.openSellOrders(p, Math.max(0, session.getSellOrdersPage(p) - 1));
        else if (TradePostGUI.orderEnabled("sell_orders", "next_page") && raw == TradePostGUI.orderSlot("sell_orders", "next_page", 50, 54)) session.openSellOrders(p, session.getSellOrdersPage(p) + 1);
        else if (raw == TradePostGUI.mainSlot("sort", 51)) {
            TradePostSession.SortMode s = session.getSort(p);
            TradePostSession.SortMode next = switch (s) {
                case NEWEST -> TradePostSession.SortMode.PRICE_LOW;
                case PRICE_LOW -> TradePostSession.SortMode.PRICE_HIGH;
                case PRICE_HIGH -> TradePostSession.SortMode.NEWEST;
            };
            session.setSort(p, next);
            session.openSellOrders(p, session.getSellOrdersPage(p));
        } else if (raw == TradePostGUI.mainSlot("search", 52)) {
            p.closeInventory();
            session.setAwaitingSearch(p, true, TradePostHolder.Type.SELL_ORDERS);
            Messages.send(p, "search.prompt");
        } else if (raw == TradePostGUI.mainSlot("close", 53)) {
            p.closeInventory();
        } else if (raw <= 44) {
            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) return;
            String id = extractSellOrderId(clicked);
            if (id == null) return;
            SellOrder order = manager.getSellOrder(id);
            if (order == null || manager.isExpired(order)) {
                p.sendMessage(Messages.color("Â§cThat sell order is no longer available."));
                session.openSellOrders(p, session.getSellOrdersPage(p));
                return;
            }
            if (order.seller().equals(p.getUniqueId())) {
                p.sendMessage(Messages.get("orders.lore.click_to_manage_my_orders"));
                session.openMyOrders(p, 0);
                return;
            }
            // A false result is always reported as lacking the order's currency. On both outcomes
            // the current page is rebuilt.
            boolean ok = manager.buySellOrder(p, id);
            p.sendMessage(Messages.color(ok ? "Â§aPurchased sell order." : "Â§cYou do not have enough " + order.currency().getDisplayName() + "."));
            session.openSellOrders(p, session.getSellOrdersPage(p));
        }
    }

    /**
     * Listing create screen: unlike the other menus, the item slot and the player's own inventory
     * stay interactive so a real item can be placed. The guards below decide what is cancelled
     * before any button is resolved.
     */
    private void handleCreateClick(InventoryClickEvent e, Player p) {
        Inventory top = e.getView().getTopInventory();
        int topSize = top.getSize();
        int raw = e.getRawSlot();

        // A click in the player's own inventory passes the guards below first; a plain one then
        // returns uncancelled at raw >= topSize, so the item to sell can be picked up there.
        // Shift clicks are only allowed on the price button (for +/-10)
        if (e.isShiftClick() && (raw >= topSize || raw != TradePostGUI.createSlot("price", 15))) {
            e.setCancelled(true);
            return;
        }
        // These click types can move items between slots or pull stacks out of the GUI in one
        // action, so they are refused in either inventory. A double click collects matching
        // stacks across the whole view, and number keys swap with the hotbar.
        if (e.getClick() == ClickType.NUMBER_KEY
                || e.getClick() == ClickType.DOUBLE_CLICK
                || e.getClick() == ClickType.SWAP_OFFHAND
                || e.getClick() == ClickType.DROP
                || e.getClick() == ClickType.CONTROL_DROP
                || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(true);
            return;
        }
        if (raw >= topSize) return;
        // Clicks on the item slot are left to the game uncancelled, so the item can be placed,
        // swapped or taken back.
        if (raw == TradePostGUI.createSlot("item", CREATE_ITEM_SLOT)) return;

        // Every other top slot is cancelled before its button is resolved.
        e.setCancelled(true);
        // The price lives in the session's CreateState, so it survives redraws of the button
        // between clicks.
        TradePostSession.CreateState st = session.getCreateState(p);

        if (TradePostGUI.enabled("create.currency") && raw == TradePostGUI.createSlot("currency", 11)) {
            p.sendMessage(Messages.color("Â§7Currency is set by admins to Â§a" + manager.getDefaultCurrency().getDisplayName() + "Â§7."));
        } else if (TradePostGUI.enabled("create.price") && raw == TradePostGUI.createSlot("price", 15)) {
            int delta;
            // Shift types are tested first because isLeftClick and isRightClick also count shift
            // clicks. The price never drops below 1: for example price 5 with shift-right gives
            // max(1, 5 - 10) = 1. A middle or other click changes nothing.
            if (e.getClick() == ClickType.SHIFT_LEFT) delta = 10;
            else if (e.getClick() == ClickType.SHIFT_RIGHT) delta = -10;
            else if (e.isLeftClick()) delta = 1;
            else if (e.isRightClick()) delta = -1;
            else return;
            st.price = Math.max(1, st.price + delta);
            // The price button is rebuilt in place, passing the state and the item currently in
            // the item slot.
            top.setItem(TradePostGUI.createSlot("price", 15), gui.buildPriceButton(st, top.getItem(TradePostGUI.createSlot("item", CREATE_ITEM_SLOT))));
        } else if (TradePostGUI.enabled("create.confirm") && raw == TradePostGUI.createSlot("confirm", 22)) {
            ItemStack item = top.getItem(TradePostGUI.createSlot("item", CREATE_ITEM_SLOT));
            if (item == null || item.getType().isAir()) {
                p.sendMessage(Messages.color("Â§cPut the item you want to sell into the center slot first."));
                return;
            }
            // The slot is emptied before createListing, so onCreateClose, which fires when another
            // menu replaces this one, finds nothing to return a second time.
            top.setItem(TradePostGUI.createSlot("item", CREATE_ITEM_SLOT), null);

            Listing created = manager.createListing(p, item, manager.getDefaultCurrency(), st.price);
            if (created == null) {
                // On failure addItem returns the stacks that did not fit, and those are dropped at
                // the player's location.
                HashMap<Integer, ItemStack> overflow = p.getInventory().addItem(item);
                overflow.values().forEach(it -> p.getWorld().dropItemNaturally(p.getLocation(), it));
            } else {
                p.sendMessage(Messages.color("Â§aListed item! Â§7(ID: " + created.id() + ")"));
                session.openMain(p, session.getPage(p));
            }
        } else if (TradePostGUI.enabled("create.cancel") && raw == TradePostGUI.createSlot("cancel", 26)) {
            // Cancel hands back any placed item, dropping the overflow, then opens the main menu
            // at the stored page.
            ItemStack item = top.getItem(TradePostGUI.createSlot("item", CREATE_ITEM_SLOT));
            if (item != null && !item.getType().isAir()) {
                top.setItem(TradePostGUI.createSlot("item", CREATE_ITEM_SLOT), null);
                HashMap<Integer, ItemStack> overflow = p.getInventory().addItem(item);
                overflow.values().forEach(it -> p.getWorld().dropItemNaturally(p.getLocation(), it));
            }
            session.openMain(p, session.getPage(p));
        }
    }

    /**
     * Buy order create screen: the placed item only supplies a material and an amount. All slots
     * are resolved once per click from the order layout, and the guards match those of the listing
     * create screen.
     */
    private void handleCreateBuyOrderClick(InventoryClickEvent e, Player p) {
        Inventory top = e.getView().getTopInventory();
        int topSize = top.getSize();
        int raw = e.getRawSlot();
        int itemSlot = TradePostGUI.orderSlot("create_buy_order", "item", 11, 27);
        int priceSlot = TradePostGUI.orderSlot("create_buy_order", "price", 15, 27);
        int confirmSlot = TradePostGUI.orderSlot("create_buy_order", "confirm", 22, 27);
        int cancelSlot = TradePostGUI.orderSlot("create_buy_order", "cancel", 26, 27);
        int backSlot = TradePostGUI.orderSlot("create_buy_order", "back", 18, 27);
        if (e.isShiftClick() && (raw >= topSize || raw != priceSlot)) {
            e.setCancelled(true);
            return;
        }
        if (e.getClick() == ClickType.NUMBER_KEY
                || e.getClick() == ClickType.DOUBLE_CLICK
                || e.getClick() == ClickType.SWAP_OFFHAND
                || e.getClick() == ClickType.DROP
                || e.getClick() == ClickType.CONTROL_DROP
                || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(true);
            return;
        }
        if (raw >= topSize) return;
        if (raw == itemSlot) return;

        e.setCancelled(true);
        TradePostSession.CreateState st = session.getCreateState(p);
        // Same price steps as the listing screen, with a minimum of 1; the button is replaced with
        // a local written-book item.
        if (TradePostGUI.orderEnabled("create_buy_order", "price") && raw == priceSlot) {
            int delta;
            if (e.getClick() == ClickType.SHIFT_LEFT) delta = 10;
            else if (e.getClick() == ClickType.SHIFT_RIGHT) delta = -10;
            else if (e.isLeftClick()) delta = 1;
            else if (e.isRightClick()) delta = -1;
            else return;
            st.price = Math.max(1, st.price + delta);
            top.setItem(priceSlot, priceButton("§aPrice: " + st.price));
            return;
        }
        if (TradePostGUI.orderEnabled("create_buy_order", "confirm") && raw == confirmSlot) {
            // The stack is read but not yet removed, so a missing item leaves the screen
            // unchanged.
            ItemStack template = top.getItem(itemSlot);
            if (template == null || template.getType().isAir()) {
                p.sendMessage("§cPut the item you want to buy into the item slot first.");
                return;
            }
            // The player's UUID is claimed before anything changes. If it is already held, this
            // confirm is ignored and the item stays in the slot.
            if (!PROCESSING_CREATE_CONFIRM.add(p.getUniqueId())) return;
            top.setItem(itemSlot, null);
            // Only the material, the amount and the price are passed, so the template stack goes
            // back to the player on both outcomes.
            BuyOrder order = manager.createBuyOrder(p, template.getType(), template.getAmount(), st.price);
            if (order == null) {
                manager.giveOrderReturnOrStore(p, template);
                PROCESSING_CREATE_CONFIRM.remove(p.getUniqueId());
                p.sendMessage("§cYou do not have enough " + manager.getDefaultCurrency().getDisplayName() + " for that buy order.");
            } else {
                // The placed item only served as a template, so it goes back to the player
                manager.giveOrderReturnOrStore(p, template);
                p.sendMessage("§aCreated buy order. §7(ID: " + order.id() + ")");
                PROCESSING_CREATE_CONFIRM.remove(p.getUniqueId());
                // Recording this inventory tells onCreateClose to skip its return logic when
                // openBuyOrders replaces the screen.
                COMPLETED_CREATE_CONFIRM.put(p.getUniqueId(), top);
                session.openBuyOrders(p, 0);
            }
        } else if ((TradePostGUI.orderEnabled("create_buy_order", "cancel") && raw == cancelSlot)
                || (TradePostGUI.orderEnabled("create_buy_order", "back") && raw == backSlot)) {
            // Cancel and back behave the same: both markers are cleared, any placed item is handed
            // back, and the orders hub opens.
            PROCESSING_CREATE_CONFIRM.remove(p.getUniqueId());
            COMPLETED_CREATE_CONFIRM.remove(p.getUniqueId());
            ItemStack item = top.getItem(itemSlot);
            if (item != null && !item.getType().isAir()) {
                top.setItem(itemSlot, null);
                manager.giveOrderReturnOrStore(p, item);
            }
            session.openOrders(p);
        }
    }

    /**
     * Sell order create screen: same guards and price control as the buy order screen, but the
     * placed stack itself is passed to createSellOrder and given back only when that call returns
     * null.
     */
    private void handleCreateOrderClick(InventoryClickEvent e, Player p) {
        Inventory top = e.getView().getTopInventory();
        int topSize = top.getSize();
        int raw = e.getRawSlot();
        int itemSlot = TradePostGUI.orderSlot("create_sell_order", "item", 11, 27);
        int priceSlot = TradePostGUI.orderSlot("create_sell_order", "price", 15, 27);
        int confirmSlot = TradePostGUI.orderSlot("create_sell_order", "confirm", 22, 27);
        int cancelSlot = TradePostGUI.orderSlot("create_sell_order", "cancel", 26, 27);
        int backSlot = TradePostGUI.orderSlot("create_sell_order", "back", 18, 27);
        if (e.isShiftClick() && (raw >= topSize || raw != priceSlot)) {
            e.setCancelled(true);
            return;
        }
        if (e.getClick() == ClickType.NUMBER_KEY
                || e.getClick() == ClickType.DOUBLE_CLICK
                || e.getClick() == ClickType.SWAP_OFFHAND
                || e.getClick() == ClickType.DROP
                || e.getClick() == ClickType.CONTROL_DROP
                || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(true);
            return;
        }
        if (raw >= topSize) return;
        if (raw == itemSlot) return;

        e.setCancelled(true);
        TradePostSession.CreateState st = session.getCreateState(p);
        if (TradePostGUI.orderEnabled("create_sell_order", "price") && raw == priceSlot) {
            int delta;
            if (e.getClick() == ClickType.SHIFT_LEFT) delta = 10;
            else if (e.getClick() == ClickType.SHIFT_RIGHT) delta = -10;
            else if (e.isLeftClick()) delta = 1;
            else if (e.isRightClick()) delta = -1;
            else return;
            st.price = Math.max(1, st.price + delta);
            top.setItem(priceSlot, priceButton("§aPrice: " + st.price));
            return;
        }
        if (TradePostGUI.orderEnabled("create_sell_order", "confirm") && raw == confirmSlot) {
            ItemStack item = top.getItem(itemSlot);
            if (item == null || item.getType().isAir()) {
                p.sendMessage("§cPut the item you want to sell into the item slot first.");
                return;
            }
            // Same double-confirm guard as the buy order screen; a repeated confirm returns before
            // the slot is touched.
            if (!PROCESSING_CREATE_CONFIRM.add(p.getUniqueId())) return;
            top.setItem(itemSlot, null);
            SellOrder order = manager.createSellOrder(p, item, st.price);
            if (order == null) {
                manager.giveOrderReturnOrStore(p, item);
                PROCESSING_CREATE_CONFIRM.remove(p.getUniqueId());
            } else {
                p.sendMessage("§aCreated sell order. §7(ID: " + order.id() + ")");
                PROCESSING_CREATE_CONFIRM.remove(p.getUniqueId());
                // The completion marker stops the close fired by openSellOrders from returning
                // anything for this inventory.
                COMPLETED_CREATE_CONFIRM.put(p.getUniqueId(), top);
                session.openSellOrders(p, 0);
            }
        } else if ((TradePostGUI.orderEnabled("create_sell_order", "cancel") && raw == cancelSlot)
                || (TradePostGUI.orderEnabled("create_sell_order", "back") && raw == backSlot)) {
            // Both markers are cleared so a later close of another create screen is not mistaken
            // for a completed one.
            PROCESSING_CREATE_CONFIRM.remove(p.getUniqueId());
            COMPLETED_CREATE_CONFIRM.remove(p.getUniqueId());
            ItemStack item = top.getItem(itemSlot);
            if (item != null && !item.getType().isAir()) {
                top.setItem(itemSlot, null);
                manager.giveOrderReturnOrStore(p, item);
            }
            session.openOrders(p);
        }
    }

    /**
     * Own orders: each entry is tried first as a buy order, then as a sell order, and a click
     * cancels it at once without a confirmation step.
     */
    private void handleMyOrdersClick(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw >= e.getInventory().getSize() || raw < 0) return;
        if (TradePostGUI.orderEnabled("my_orders", "prev_page") && raw == TradePostGUI.orderSlot("my_orders", "prev_page", 48, 54)) {
            session.openMyOrders(p, Math.max(0, session.getMyOrdersPage(p) - 1));
        } else if (TradePostGUI.orderEnabled("my_orders", "next_page") && raw == TradePostGUI.orderSlot("my_orders", "next_page", 50, 54)) {
            session.openMyOrders(p, session.getMyOrdersPage(p) + 1);
        } else if (TradePostGUI.orderEnabled("my_orders", "back") && raw == TradePostGUI.orderSlot("my_orders", "back", 53, 54)) {
            session.openOrders(p);
        } else if (raw <= 44) {
            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) return;
            String buyId = extractBuyOrderId(clicked);
            if (buyId != null) {
                // A successful cancel is reported as a refund of the escrow; on both outcomes the
                // same page is redrawn.
                boolean ok = manager.cancelBuyOrder(p, buyId);
                p.sendMessage(ok ? "§aBuy order cancelled and escrow refunded." : "§cThat buy order no longer exists.");
                session.openMyOrders(p, session.getMyOrdersPage(p));
                return;
            }
            String sellId = extractSellOrderId(clicked);
            if (sellId != null) {
                // cancelSellOrder returns the order's item, or null if the order is gone. The item
                // goes to the inventory, and anything that does not fit is dropped at the player.
                ItemStack item = manager.cancelSellOrder(p.getUniqueId(), sellId);
                if (item == null) p.sendMessage("§cThat sell order no longer exists.");
                else {
                    HashMap<Integer, ItemStack> overflow = p.getInventory().addItem(item);
                    overflow.values().forEach(it -> p.getWorld().dropItemNaturally(p.getLocation(), it));
                    p.sendMessage("§aSell order cancelled and item returned.");
                }
                session.openMyOrders(p, session.getMyOrdersPage(p));
            }
        }
    }

    private void handleClaimClick(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw >= e.getInventory().getSize()) return;
        if (raw < 0) return;
        // Both claim calls always run. The "none" message is shown only when neither of them
        // delivered anything.
        if (TradePostGUI.enabled("claim.claim_all") && raw == TradePostGUI.claimSlot("claim_all", 22)) {
            boolean claimed = manager.claimPayouts(p);
            boolean returned = manager.deliverReturns(p);
            if (!claimed && !returned) Messages.send(p, "claim.none");
            else Messages.send(p, "claim.claimed");
            session.openClaim(p);
        } else if (TradePostGUI.enabled("claim.back") && raw == TradePostGUI.claimSlot("back", 26)) {
            session.openMain(p, session.getPage(p));
        }
    }

    private void handleOrderClaimsClick(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw >= e.getInventory().getSize() || raw < 0) return;
        // A single claim call covers all fulfilled order deliveries, and the view is reopened
        // afterwards.
        if (TradePostGUI.orderEnabled("fulfilled_orders", "claim_all") && raw == TradePostGUI.orderSlot("fulfilled_orders", "claim_all", 22, 54)) {
            boolean ok = manager.claimOrderDeliveries(p);
            p.sendMessage(ok ? "§aClaimed fulfilled order deliveries." : "§cYou have no fulfilled order deliveries to claim.");
            session.openOrderClaims(p);
        } else if (TradePostGUI.orderEnabled("fulfilled_orders", "prev_page") && raw == TradePostGUI.orderSlot("fulfilled_orders", "prev_page", 48, 54)) {
            session.openOrderClaims(p);
        } else if (TradePostGUI.orderEnabled("fulfilled_orders", "next_page") && raw == TradePostGUI.orderSlot("fulfilled_orders", "next_page", 50, 54)) {
            session.openOrderClaims(p);
        } else if (TradePostGUI.orderEnabled("fulfilled_orders", "back") && raw == TradePostGUI.orderSlot("fulfilled_orders", "back", 53, 54)) {
            session.openOrders(p);
        }
    }

    /**
     * Currency picker: the admin permission is checked on every click here, not only when the
     * picker is opened; without it the player goes back to the main menu.
     */
    private void handleCurrencyClick(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        if (!p.hasPermission("tradepost.admin")) {
            Messages.send(p, "cmd.no_permission");
            session.openMain(p, session.getPage(p));
            return;
        }
        int raw = e.getRawSlot();
        if (raw >= e.getInventory().getSize()) return;
        if (TradePostGUI.enabled("currency.back") && raw == TradePostGUI.currencySlot("back", 22)) {
            session.openMain(p, session.getPage(p));
            return;
        }
        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;
        CurrencyType selected = null;
        // The clicked item's material is compared with each CurrencyType's material and the first
        // match wins. An item matching none does nothing.
        for (CurrencyType t : CurrencyType.values()) {
            if (clicked.getType() == t.getMaterial()) {
                selected = t;
                break;
            }
        }
        if (selected == null) return;
        // The new default is set, confirmed by message, and the picker is rebuilt so it shows the
        // change.
        manager.setDefaultCurrency(selected);
        Messages.send(p, "admin.default_currency_set", "currency", selected.getDisplayName());
        p.openInventory(gui.buildCurrencySelect(p));
    }

    /**
     * Own listings: page changes are stored in the session before building, so redraws after a
     * cancel show the same page.
     */
    private void handleMyListingsClick(InventoryClickEvent e, Player p) {
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw >= e.getInventory().getSize()) return;
        if (raw < 0) return;

        if (TradePostGUI.enabled("my_listings.prev_page") && raw == TradePostGUI.myListingsButtonSlot("prev_page", 48)) {
            int page = session.getMyListingsPage(p);
            int next = Math.max(0, page - 1);
            session.setMyListingsPage(p, next);
            p.openInventory(myListingsGUI.build(p, next));
            return;
        }
        if (TradePostGUI.enabled("my_listings.next_page") && raw == TradePostGUI.myListingsButtonSlot("next_page", 50)) {
            int page = session.getMyListingsPage(p);
            int next = page + 1;
            session.setMyListingsPage(p, next);
            p.openInventory(myListingsGUI.build(p, next));
            return;
        }
        if (TradePostGUI.enabled("my_listings.back") && raw == TradePostGUI.myListingsButtonSlot("back", 53)) {
            session.openMain(p, session.getPage(p));
            return;
        }

        // Clicking an entry that has an ID token cancels that listing at once, returns its item
        // through giveReturnOrStore and redraws the stored page.
        if (raw <= 44) {
            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) return;

            String listingId = extractId(clicked);
            if (listingId != null) {
                ItemStack reclaimed = manager.cancelListing(p.getUniqueId(), listingId);
                if (reclaimed == null) {
                    p.sendMessage(Messages.color("§cThat listing no longer exists."));
                    p.openInventory(myListingsGUI.build(p, session.getMyListingsPage(p)));
                    return;
                }
                manager.giveReturnOrStore(p, reclaimed);
                Messages.send(p, "listing.cancelled_returned");
                p.openInventory(myListingsGUI.build(p, session.getMyListingsPage(p)));
                return;
            }
            if (listingId == null) return;

            String buyOrderId = extractBuyOrderId(clicked);
            if (buyOrderId != null) {
                boolean ok = manager.cancelBuyOrder(p, buyOrderId);
                p.sendMessage(Messages.color(ok ? "Â§aBuy order cancelled and escrow refunded." : "Â§cThat buy order no longer exists."));
                p.openInventory(myListingsGUI.build(p, session.getMyListingsPage(p)));
                return;
            }

            String id = extractId(clicked);
            if (id == null) return;
            ItemStack reclaimed = manager.cancelListing(p.getUniqueId(), id);
            if (reclaimed == null) {
                p.sendMessage(Messages.color("Â§cThat listing no longer exists."));
                p.openInventory(myListingsGUI.build(p, session.getMyListingsPage(p)));
                return;
            }
            manager.giveReturnOrStore(p, reclaimed);
            p.sendMessage(Messages.color("Â§aListing cancelled and item returned."));
            p.openInventory(myListingsGUI.build(p, session.getMyListingsPage(p)));
        }
    }

    @EventHandler
    public void onCreateClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof TradePostHolder th)) return;
        if (th.type() != TradePostHolder.Type.CREATE
                && th.type() != TradePostHolder.Type.CREATE_ORDER
                && th.type() != TradePostHolder.Type.CREATE_BUY_ORDER) return;
        // remove both reads and clears the marker, so it is used up by the first create screen
        // close after a completion.
        Inventory completed = COMPLETED_CREATE_CONFIRM.remove(p.getUniqueId());
        // Identity comparison: only the very inventory that completed skips the return.
        if (completed == top) {
            PROCESSING_CREATE_CONFIRM.remove(p.getUniqueId());
            return;
        }
        PROCESSING_CREATE_CONFIRM.remove(p.getUniqueId());
        // The item slot is resolved per screen type, the same way the click handlers resolve it.
        int itemSlot = th.type() == TradePostHolder.Type.CREATE_BUY_ORDER
                ? TradePostGUI.orderSlot("create_buy_order", "item", 11, 27)
                : th.type() == TradePostHolder.Type.CREATE_ORDER
                ? TradePostGUI.orderSlot("create_sell_order", "item", 11, 27)
                : TradePostGUI.createSlot("item", CREATE_ITEM_SLOT);
        ItemStack item = top.getItem(itemSlot);
        if (item != null && !item.getType().isAir()) {
            // The slot is cleared before the item is handed over, so a repeated close or click on
            // this inventory finds nothing to return.
            top.setItem(itemSlot, null);
            if (th.type() == TradePostHolder.Type.CREATE) manager.giveReturnOrStore(p, item);
            else manager.giveOrderReturnOrStore(p, item);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof TradePostHolder th)) return;
        if (th.type() != TradePostHolder.Type.CREATE
                && th.type() != TradePostHolder.Type.CREATE_ORDER
                && th.type() != TradePostHolder.Type.CREATE_BUY_ORDER) return;
        int topSize = top.getSize();
        int itemSlot = th.type() == TradePostHolder.Type.CREATE_BUY_ORDER
                ? TradePostGUI.orderSlot("create_buy_order", "item", 11, 27)
                : th.type() == TradePostHolder.Type.CREATE_ORDER
                ? TradePostGUI.orderSlot("create_sell_order", "item", 11, 27)
                : TradePostGUI.createSlot("item", CREATE_ITEM_SLOT);
        // Dragging into the GUI is only allowed onto the item slot
        for (int raw : e.getRawSlots()) {
            // For example, a drag spreading a stack over the item slot and the top slot next to it
            // is cancelled entirely.
            if (raw < topSize && raw != itemSlot) {
                e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        // A pending search consumes the next chat message, and cancelling keeps it from being
        // broadcast.
        if (!session.isAwaitingSearch(p)) return;
        e.setCancelled(true);

        String msg = e.getMessage().trim();
        // The return type is read before the flag is cleared.
        TradePostHolder.Type returnType = session.getSearchReturnType(p);
        session.setAwaitingSearch(p, false);

        // "clear" in any letter case resets the query to an empty string instead of searching for
        // that word.
        if (msg.equalsIgnoreCase("clear")) {
            session.setSearch(p, "");
            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("TradePost"), () -> openSearchReturn(p, returnType));
            Messages.send(p, "search.cleared");
            return;
        }

        // The trimmed text is stored as typed, even when it is empty after trimming.
        session.setSearch(p, msg);
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("TradePost"), () -> openSearchReturn(p, returnType));
        Messages.send(p, "search.set", "query", msg);
    }

    /**
     * Only the two order boards have their own branches; any other return type, null included,
     * reopens the main menu. Every path starts at page 0.
     */
    private void openSearchReturn(Player p, TradePostHolder.Type returnType) {
        if (returnType == TradePostHolder.Type.BUY_ORDERS) {
            session.openBuyOrders(p, 0);
        } else if (returnType == TradePostHolder.Type.SELL_ORDERS) {
            session.openSellOrders(p, 0);
        } else {
            session.openMain(p, 0);
        }
    }

    private void handleInspectClick(InventoryClickEvent e, Player p) {
        // Every click is cancelled. Only the back button acts, clearing the inspect state before
        // the main menu is reopened at the stored page.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        if (raw < 0) return;
        if (TradePostGUI.enabled("inspect.back") && raw == TradePostGUI.inspectSlot("back", 31)) {
            session.clearInspect(p);
            session.openMain(p, session.getPage(p));
        }
    }

    /**
     * First tries extractLoreToken, which removes colours and finds "ID:" at a word boundary
     * anywhere in a line. The underscore rule in isTokenBoundary keeps it from matching inside
     * BUY_ORDER_ID: or SELL_ORDER_ID:. If that fails, lines are checked whose start is exactly
     * "ID:" after two fixed sequences are removed, and the trimmed rest of the line is the ID.
     */
    private String extractId(ItemStack stack) {
        String id = extractLoreToken(stack, "ID:");
        if (id != null) return id;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.hasLore()) return null;
        List<String> lore = meta.getLore();
        if (lore == null) return null;
        for (String line : lore) {
            String stripped = line
                    .replace("\u00c3\u201a\u00c2\u00a78", "")
                    .replace("\u00c2\u00a78", "")
                    .trim();
            if (stripped.startsWith("ID:")) {
                return stripped.substring("ID:".length()).trim();
            }
        }
        return null;
    }

    /**
     * Same two-stage lookup as extractId, for the BUY_ORDER_ID: token.
     */
    private String extractBuyOrderId(ItemStack stack) {
        String id = extractLoreToken(stack, "BUY_ORDER_ID:");
        if (id != null) return id;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.hasLore()) return null;
        List<String> lore = meta.getLore();
        if (lore == null) return null;
        for (String line : lore) {
            String stripped = line
                    .replace("\u00c3\u201a\u00c2\u00a78", "")
                    .replace("\u00c2\u00a78", "")
                    .trim();
            if (stripped.startsWith("BUY_ORDER_ID:")) {
                return stripped.substring("BUY_ORDER_ID:".length()).trim();
            }
        }
        return null;
    }

    /**
     * Same two-stage lookup as extractId, for the SELL_ORDER_ID: token.
     */
    private String extractSellOrderId(ItemStack stack) {
        String id = extractLoreToken(stack, "SELL_ORDER_ID:");
        if (id != null) return id;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.hasLore()) return null;
        List<String> lore = meta.getLore();
        if (lore == null) return null;
        for (String line : lore) {
            String stripped = line
                    .replace("\u00c3\u201a\u00c2\u00a78", "")
                    .replace("\u00c2\u00a78", "")
                    .trim();
            if (stripped.startsWith("SELL_ORDER_ID:")) {
                return stripped.substring("SELL_ORDER_ID:".length()).trim();
            }
        }
        return null;
    }

    /**
     * Returns the trimmed text after the token in the first line that holds it at a boundary.
     * Example: the line "Listing ID: abc" gives tokenIndex 8, preceded by a space, so the
     * substring from 11 is " abc", trimmed to "abc".
     */
    private String extractLoreToken(ItemStack stack, String token) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.hasLore()) return null;
        List<String> lore = meta.getLore();
        if (lore == null) return null;
        for (String line : lore) {
            String stripped = ChatColor.stripColor(line);
            if (stripped == null) continue;
            // Remove leftover mis-encoded characters before looking for the token
            stripped = stripped
                    .replace("\u00c2", "")
                    .replace("\u00c3\u0192\u00e2\u20ac\u0161", "")
                    .replace("\u00c3\u201a\u00c2", "")
                    .trim();
            // Only the first occurrence in each line is tested; if it fails the boundary check,
            // the whole line is skipped.
            int tokenIndex = stripped.indexOf(token);
            if (tokenIndex < 0 || !isTokenBoundary(stripped, tokenIndex)) continue;
            return stripped.substring(tokenIndex + token.length()).trim();
        }
        return null;
    }

    /**
     * A token at index 0 always counts. Otherwise the character before it must be neither a
     * letter, a digit nor an underscore. Example: in "BUY_ORDER_ID:" the "ID:" starts at index 10
     * after '_', so it is rejected.
     */
    private boolean isTokenBoundary(String value, int tokenIndex) {
        if (tokenIndex <= 0) return true;
        char before = value.charAt(tokenIndex - 1);
        return !Character.isLetterOrDigit(before) && before != '_';
    }

    /**
     * Builds the price display for the order create screens as a written book with a usage hint.
     * If getItemMeta returns null, the bare book is returned without name or lore.
     */
    private ItemStack priceButton(String name) {
        ItemStack it = new ItemStack(Material.WRITTEN_BOOK);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Messages.color(name));
            meta.setLore(List.of(
                    Messages.color("Â§7Left +1, Right -1"),
                    Messages.color("Â§7Shift +10 / -10")
            ));
            it.setItemMeta(meta);
        }
        return it;
    }
}
