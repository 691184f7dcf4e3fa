/*
 * Keeps each player's trade post menu state in concurrent maps keyed by player UUID, and opens or
 * rebuilds the menus from that state. Every open method first records the page it was asked for,
 * clamped to zero or more, and then shows the inventory that TradePostGUI or the listing and order
 * views build for that page. The view builders read the player's current filter, sort and search
 * text. refreshOpenMenus later reads the stored pages and these settings back to redraw menus in
 * place. The maps also hold the currency and price of an order being created, the listing being
 * inspected, the state of a chat search, and a buy confirmation that expires after a set time.
 */
package me.cheese.tradepost.tradepost;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class TradePostSession {
    private final TradePostManager manager;
    private final TradePostGUI gui;

    /**
     * Currency and price of a listing or order being created, changed in place by whoever gets it
     * from getCreateState.
     */
    public static class CreateState {
        public CurrencyType currency = CurrencyType.EMERALD;
        public int price = 1;
    }

    /**
     * Last page shown for each paged menu. Each getter returns 0 when the player has none stored,
     * so a refresh before any open draws the first page.
     */
    private final Map<UUID, Integer> pageByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> buyOrdersPageByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> sellOrdersPageByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> myOrdersPageByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, String> inspectListingByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, CreateState> createState = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> myListingsPage = new ConcurrentHashMap<>();

    public static enum SortMode { NEWEST, PRICE_LOW, PRICE_HIGH }

    /**
     * No entry for a player means no currency filter; getFilter then returns null.
     */
    private final Map<UUID, CurrencyType> filterByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, SortMode> sortByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, String> searchByPlayer = new ConcurrentHashMap<>();
    /**
     * True while the player's next chat input is taken as search text. searchReturnType holds the
     * menu to reopen afterwards.
     */
    private final Map<UUID, Boolean> awaitingSearch = new ConcurrentHashMap<>();
    private final Map<UUID, TradePostHolder.Type> searchReturnType = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending confirmation per player. The listing id and its deadline in epoch
     * milliseconds are always set and cleared together.
     */
    private final Map<UUID, String> pendingConfirmListing = new ConcurrentHashMap<>();
    private final Map<UUID, Long> pendingConfirmUntil = new ConcurrentHashMap<>();

    public CurrencyType getFilter(Player p) { return filterByPlayer.get(p.getUniqueId()); }
    /**
     * Passing null removes the filter rather than storing a null value.
     */
    public void setFilter(Player p, CurrencyType t) {
        UUID id = p.getUniqueId();
        if (t == null) filterByPlayer.remove(id); else filterByPlayer.put(id, t);
    }
    public SortMode getSort(Player p) { return sortByPlayer.getOrDefault(p.getUniqueId(), SortMode.NEWEST); }
    public void setSort(Player p, SortMode m) { sortByPlayer.put(p.getUniqueId(), m); }
    public String getSearch(Player p) { return searchByPlayer.getOrDefault(p.getUniqueId(), ""); }
    /**
     * Search text is trimmed before it is stored. Null, empty or blank input removes the entry, so
     * "  " and null both read back as "".
     */
    public void setSearch(Player p, String s) {
        if (s == null) s = ""; s = s.trim();
        if (s.isEmpty()) searchByPlayer.remove(p.getUniqueId()); else searchByPlayer.put(p.getUniqueId(), s);
    }
    public boolean isAwaitingSearch(Player p) { return awaitingSearch.getOrDefault(p.getUniqueId(), false); }
    /**
     * Turning the flag off also drops any stored return menu.
     */
    public void setAwaitingSearch(Player p, boolean b) {
        awaitingSearch.put(p.getUniqueId(), b);
        if (!b) searchReturnType.remove(p.getUniqueId());
    }

    // store where to return to after search
    public void setAwaitingSearch(Player p, boolean b, TradePostHolder.Type returnType) {
        // A return menu is stored only while awaiting is true and a type is given. Any other call
        // clears it, and getSearchReturnType then falls back to MAIN.
        awaitingSearch.put(p.getUniqueId(), b);
        if (b && returnType != null) searchReturnType.put(p.getUniqueId(), returnType); else searchReturnType.remove(p.getUniqueId());
    }
    public TradePostHolder.Type getSearchReturnType(Player p) { return searchReturnType.getOrDefault(p.getUniqueId(), TradePostHolder.Type.MAIN); }
    /**
     * Resets the currency filter, sort and search text together, so the next build uses no filter,
     * NEWEST and "".
     */
    public void clearFilters(Player p){ filterByPlayer.remove(p.getUniqueId()); sortByPlayer.remove(p.getUniqueId()); searchByPlayer.remove(p.getUniqueId()); }
    public int getMyListingsPage(Player p) { return myListingsPage.getOrDefault(p.getUniqueId(), 0); }
    /**
     * Negative pages are stored as 0, so -3 becomes 0.
     */
    public void setMyListingsPage(Player p, int page) { myListingsPage.put(p.getUniqueId(), Math.max(0, page)); }

    public TradePostSession(TradePostManager manager, TradePostGUI gui) {
        this.manager = manager; this.gui = gui;
    }

    public void openMain(Player p, int page) {
        // The page is clamped twice, once for storage and once for the build, so the stored page
        // and the drawn page are the same; 5 stays 5, and -1 becomes 0.
        pageByPlayer.put(p.getUniqueId(), Math.max(0,page));
        p.openInventory(gui.buildMain(p, Math.max(0,page), getFilter(p), getSort(p), getSearch(p)));
    }
    /**
     * Order notifications are flushed before the menu is built.
     */
    public void openOrders(Player p) { manager.flushOrderNotifications(p); p.openInventory(gui.buildOrdersMenu(p)); }
    public void openBuyOrders(Player p, int page) { buyOrdersPageByPlayer.put(p.getUniqueId(), Math.max(0,page)); p.openInventory(gui.buildBuyOrders(p, Math.max(0,page), getSort(p), getSearch(p))); }
    public void openSellOrders(Player p, int page) { sellOrdersPageByPlayer.put(p.getUniqueId(), Math.max(0,page)); p.openInventory(gui.buildSellOrders(p, Math.max(0,page), getSort(p), getSearch(p))); }
    /**
     * Each create menu opens with fresh state: the manager's default currency and a price of 1,
     * replacing any earlier state.
     */
    public void openCreateOrder(Player p) {
        CreateState st = new CreateState();
        st.currency = manager.getDefaultCurrency();
        st.price = 1;
        createState.put(p.getUniqueId(), st);
        p.openInventory(gui.buildCreateOrder(p, st));
    }
    public void openCreateBuyOrder(Player p) {
        CreateState st = new CreateState();
        st.currency = manager.getDefaultCurrency();
        st.price = 1;
        createState.put(p.getUniqueId(), st);
        p.openInventory(gui.buildCreateBuyOrder(p, st));
    }
    /**
     * A new MyOrdersGUI is built on each call, and again in refreshOpenMenus.
     */
    public void openMyOrders(Player p, int page) { myOrdersPageByPlayer.put(p.getUniqueId(), Math.max(0,page)); p.openInventory(new MyOrdersGUI(manager).build(p, Math.max(0, page))); }
    public void openOrderClaims(Player p) { p.openInventory(gui.buildOrderClaims(p)); }

    public int getPage(Player p){ return pageByPlayer.getOrDefault(p.getUniqueId(), 0); }
    public int getBuyOrdersPage(Player p){ return buyOrdersPageByPlayer.getOrDefault(p.getUniqueId(), 0); }
    public int getSellOrdersPage(Player p){ return sellOrdersPageByPlayer.getOrDefault(p.getUniqueId(), 0); }
    public int getMyOrdersPage(Player p){ return myOrdersPageByPlayer.getOrDefault(p.getUniqueId(), 0); }

    public void openCreate(Player p) {
        CreateState st = new CreateState();
        st.currency = manager.getDefaultCurrency();
        st.price = 1;
        createState.put(p.getUniqueId(), st);
        p.openInventory(gui.buildCreate(p, st));
    }
    /**
     * When no state exists, a new one is made with the class defaults (EMERALD and price 1), not
     * the manager's default currency as in the open methods.
     */
    public CreateState getCreateState(Player p){ return createState.computeIfAbsent(p.getUniqueId(), k->new CreateState()); }
    public void resetCreateState(Player p){ CreateState st = new CreateState(); st.currency = manager.getDefaultCurrency(); st.price = 1; createState.put(p.getUniqueId(), st); }

    /**
     * Redraws trade post menus that online players have open. For each player it reads that
     * player's stored page, filter, sort and search, so a refresh shows the same view the player
     * last opened.
     */
    public void refreshOpenMenus(MyListingsGUI myListingsGUI) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            Inventory top = p.getOpenInventory().getTopInventory();
            // Players whose top inventory does not belong to the trade post are skipped.
            if (!(top.getHolder() instanceof TradePostHolder h)) continue;
            switch (h.type()) {
                case ORDERS -> {
                    Inventory fresh = gui.buildOrdersMenu(p);
                    // Only the item contents are copied into the open inventory. The player is not
                    // sent through a reopen, and the title and holder stay as they are.
                    top.setContents(fresh.getContents());
                }
                case MAIN -> {
                    int page = getPage(p);
                    Inventory fresh = gui.buildMain(p, page, getFilter(p), getSort(p), getSearch(p));
                    top.setContents(fresh.getContents());
                }
                case BUY_ORDERS -> {
                    int page = getBuyOrdersPage(p);
                    Inventory fresh = gui.buildBuyOrders(p, page, getSort(p), getSearch(p));
                    top.setContents(fresh.getContents());
                }
                case SELL_ORDERS -> {
                    int page = getSellOrdersPage(p);
                    Inventory fresh = gui.buildSellOrders(p, page, getSort(p), getSearch(p));
                    top.setContents(fresh.getContents());
                }
                case MY_LISTINGS -> {
                    int page = getMyListingsPage(p);
                    Inventory fresh = myListingsGUI.build(p, page);
                    top.setContents(fresh.getContents());
                }
                case MY_ORDERS -> {
                    int page = getMyOrdersPage(p);
                    Inventory fresh = new MyOrdersGUI(manager).build(p, page);
                    top.setContents(fresh.getContents());
                }
                // Holder types not listed here, such as inspect, create or claim menus, are not
                // refreshed.
                default -> { }
            }
        }
    }
    public void openClaim(Player p) { p.openInventory(gui.buildClaim(p)); }

    public void openInspect(Player p, String listingId) {
        // With no listing id, the player goes back to the main menu at the last stored page.
        if (listingId == null) { openMain(p, getPage(p)); return; }
        Listing listing = manager.getListing(listingId);
        // A listing the manager no longer returns sends the not_available message and falls back
        // to the main menu. The stored inspect id is left unchanged.
        if (listing == null) {
            Messages.send(p, "listing.not_available");
            openMain(p, getPage(p));
            return;
        }
        // The inspected id is recorded only after the listing is found, so getInspectListing
        // refers to a listing that existed when the menu opened.
        inspectListingByPlayer.put(p.getUniqueId(), listingId);
        p.openInventory(gui.buildInspect(p, listing));
    }
    public String getInspectListing(Player p) { return inspectListingByPlayer.get(p.getUniqueId()); }
    public void clearInspect(Player p) { inspectListingByPlayer.remove(p.getUniqueId()); }

    // Pending confirmation helpers, expiring after a timeout
    public boolean isPendingConfirm(Player p, String listingId) {
        UUID u = p.getUniqueId();
        String cur = pendingConfirmListing.get(u);
        Long until = pendingConfirmUntil.get(u);
        // If either half of the pair is missing, nothing is pending.
        if (cur == null || until == null) return false;
        // An expired entry is removed when it is checked. Set with 5 seconds at time T, the
        // deadline is T+5000, and a check at T+5001 clears it and returns false.
        if (System.currentTimeMillis() > until) { pendingConfirmListing.remove(u); pendingConfirmUntil.remove(u); return false; }
        // Listing ids are compared without regard to case.
        return cur.equalsIgnoreCase(listingId);
    }
    public void setPendingConfirm(Player p, String listingId, int timeoutSeconds) {
        UUID u = p.getUniqueId();
        pendingConfirmListing.put(u, listingId);
        // Multiplying by 1000L makes the product a long, so large timeouts don't overflow int. A
        // new call replaces any earlier pending listing.
        pendingConfirmUntil.put(u, System.currentTimeMillis() + (timeoutSeconds * 1000L));
    }
    public void clearPendingConfirm(Player p) {
        UUID u = p.getUniqueId();
        pendingConfirmListing.remove(u);
        pendingConfirmUntil.remove(u);
    }
}
