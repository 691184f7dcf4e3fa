/*
 * Builds the chest inventories for a player trading post. These cover the listings browser, the
 * buy-order and sell-order browsers, the create menus, the claim screens, a currency picker and a
 * shulker-box viewer. Each builder creates a fresh Bukkit inventory whose TradePostHolder carries
 * a Type naming the menu. Slots, button materials and on/off flags come from Messages config
 * lookups, with the defaults written in the code. The three browsers share one pipeline: copy the
 * manager's entries, drop expired ones, keep only the default currency, apply the lowercased
 * search, sort, then take one page of 44. The record stores only its two managers and keeps
 * nothing between calls. The one write it makes is buildCurrencyButton setting the session's
 * currency, which buildPriceButton later reads.
 */
package me.cheese.tradepost.tradepost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds the two managers every builder reads from. manager supplies listings, orders, currencies,
 * balances, payouts and expiry settings. priceManager is used only for the suggested price on the
 * create menu's price button.
 */
public record TradePostGUI(TradePostManager manager, AuctionPriceManager priceManager) {

    /**
     * Looks up a message by config path, passing key/value pairs for placeholders. If the lookup
     * yields an empty string, the colour-translated default is returned instead. For example, with
     * no text configured, msg("gui.sort.newest", "&eNewest") returns Messages.color("&eNewest").
     */
    private static String msg(String path, String def, Object... kv) {
        String v = Messages.get(path, kv);
        return v.isEmpty() ? Messages.color(def) : v;
    }

    /**
     * The switch expression must cover every SortMode constant to compile, so adding a fourth mode
     * forces a label to be added here.
     */
    private static String sortName(TradePostSession.SortMode sort) {
        return switch (sort) {
            case NEWEST -> msg("gui.sort.newest", "&eNewest");
            case PRICE_LOW -> msg("gui.sort.price_low", "&ePrice Low");
            case PRICE_HIGH -> msg("gui.sort.price_high", "&ePrice High");
        };
    }

    // --------------------------------------------------------------------- constants
    public static final int MAIN_PER_PAGE = 44;
    /**
     * MAIN_PER_PAGE is also the page size for the buy-order and sell-order browsers.
     * CREATE_ITEM_SLOT 13 is the middle slot of the 27-slot create menu (second row, fifth column)
     * and is only the default that createSlot can override.
     */
    public static final int CREATE_ITEM_SLOT = 13;

    // --------------------------------------------------------------------- slot config helpers
    public static int mainSlot(String key, int def) {
        // Resolves a main-menu slot from config, falling back to def. The last argument, 54, is
        // the size of the main menu's inventory; each helper below passes the size of its own
        // menu.
        return Messages.slot("tradepost.gui.slots.main." + key, def, 54);
    }

    public static int createSlot(String key, int def) {
        // The create, claim and currency menus are 27-slot inventories, so these helpers pass 27.
        // The my-listings and main menus pass 54, and inspect passes 36.
        return Messages.slot("tradepost.gui.slots.create." + key, def, 27);
    }

    public static int claimSlot(String key, int def) {
        return Messages.slot("tradepost.gui.slots.claim." + key, def, 27);
    }

    public static int myListingsSlot(String key, int def) {
        return Messages.slot("tradepost.gui.slots.my_listings." + key, def, 54);
    }

    public static int myListingsButtonSlot(String key, int def) {
        // For example, with default 49, a configured 30 returns 49, while a configured 50 is kept.
        int s = myListingsSlot(key, def);
        // Guard: my-listings buttons must live in the bottom control row (>= slot 45).
        // If the config places a button above that row, fall back to the default.
        if (s < 45) return def;
        return s;
    }

    public static int currencySlot(String key, int def) {
        return Messages.slot("tradepost.gui.slots.currency." + key, def, 27);
    }

    public static int inspectSlot(String key, int def) {
        return Messages.slot("tradepost.gui.slots.inspect." + key, def, 36);
    }

    public static boolean enabled(String key) {
        // A missing flag counts as enabled, so a button shows unless its key is explicitly set to
        // false.
        return Messages.bool("tradepost.gui.enabled." + key, true);
    }

    public static boolean orderEnabled(String menuId, String key) {
        // The key joins menu id and button key. For example, orderEnabled("orders_main", "close")
        // reads tradepost.gui.enabled.orders_main.close.
        return Messages.bool("tradepost.gui.enabled." + menuId + "." + key, true);
    }

    public static int orderSlot(String menuId, String key, int def, int size) {
        // Callers pass size equal to the inventory they are filling: 27 for the orders hub and
        // create-order menus, 54 for the browsers and fulfilled-orders screen.
        return Messages.slot("tradepost.gui.slots." + menuId + "." + key, def, size);
    }

    public static Material orderMat(String menuId, String key, Material def) {
        return Messages.mat("tradepost.gui.items." + menuId + "." + key, def);
    }

    // --------------------------------------------------------------------- filler helpers
    private static void fillEmpty(Inventory inv, Material filler) {
        // Builds one filler stack whose display name is a single space, so the tooltip shows no
        // item name. It then puts it only into null slots, so buttons already placed stay put.
        // Callers therefore run it after all buttons are set.
        ItemStack pane = new ItemStack(filler);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            pane.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, pane);
        }
    }

    private static void fillEmptyExcept(Inventory inv, Material filler, int... reservedSlots) {
        // Reserved slots stay empty even though they are null. Numbers outside 0..size-1 are
        // ignored and duplicates collapse in the set. Slots of disabled buttons are reserved too,
        // so they stay empty rather than getting a pane.
        Set<Integer> reserved = new HashSet<>();
        for (int s : reservedSlots) {
            if (s >= 0 && s < inv.getSize()) reserved.add(s);
        }
        ItemStack pane = new ItemStack(filler);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            pane.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) {
            if (reserved.contains(i)) continue;
            if (inv.getItem(i) == null) inv.setItem(i, pane);
        }
    }
    // --------------------------------------------------------------------- Orders menu
    public Inventory buildOrdersMenu(Player viewer) {
        if (System.currentTimeMillis() >= 0L) {
            return buildOrdersMenuClean();
        }
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.ORDERS), 27,
                msg("gui.titles.orders", "&6TradePost Orders"));

        ItemStack pane = glass(Messages.mat("tradepost.gui.items.main.filler", Material.GRAY_STAINED_GLASS_PANE));
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, pane);

        if (viewer == null && viewer != null) {
            inv.setItem(18, button(Material.CHEST, "Â§aBrowse Auctions / Listings", "Â§7View active player listings"));
            inv.setItem(20, button(Material.EMERALD, "Â§aSell Orders", "Â§7View items players are selling"));
            inv.setItem(22, button(Material.HOPPER, "Â§bBuy Orders", "Â§7Fulfill item requests from players"));
            inv.setItem(24, button(Material.ANVIL, "Â§eCreate Order", "Â§7Create a sell order with the server currency"));
            inv.setItem(30, button(Material.BOOK, "Â§6My Orders", "Â§7View and cancel your active orders"));
            inv.setItem(32, button(Material.CHEST_MINECART, "Â§dExpired / Claim Items", "Â§7Claim payouts and returned items"));
            inv.setItem(49, button(manager.getDefaultCurrency().getMaterial(), "Â§bCurrency: " + manager.getDefaultCurrency().getDisplayName(),
                    "Â§7Set by admins",
                    viewer.hasPermission("tradepost.admin") ? "Â§eRight-click in listings to change" : "Â§8"));
            inv.setItem(53, button(Material.BARRIER, "Â§cClose", "Â§7Exit"));
            return inv;
        }

        inv.setItem(10, button(Material.HOPPER, "Â§bBuy Orders", "Â§7Fulfill item requests from players"));
        inv.setItem(12, button(Material.CHEST, "Â§aSell Orders", "Â§7Browse listings from players"));
        inv.setItem(14, button(Material.ANVIL, "Â§eCreate Order", "Â§7Create a sell order", "Â§7Buy orders: /tradepost buyorder <material> <amount> <price>"));
        inv.setItem(16, button(Material.BOOK, "Â§6My Orders", "Â§7View and cancel your orders"));
        inv.setItem(22, button(Material.CHEST_MINECART, "Â§dClaims / Expired Orders", "Â§7Claim payouts and returned items"));
        inv.setItem(26, button(Material.BARRIER, "Â§cClose", "Â§7Exit"));
        return inv;
    }

    /**
     * Places up to seven buttons on a 27-slot hub, each only when its flag under orders_main is
     * on. Default slots are 10, 12, 14, 16, 22, 24 and 26. When two enabled buttons resolve to the
     * same slot, the later setItem wins. The filler is added last, so disabled buttons' slots get
     * a pane.
     */
    private Inventory buildOrdersMenuClean() {
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.ORDERS), 27,
                msg("gui.titles.orders", "&6TradePost Orders"));

        if (orderEnabled("orders_main", "buy_orders"))
            inv.setItem(orderSlot("orders_main", "buy_orders", 10, 27),
                    button(orderMat("orders_main", "buy_orders", Material.CHEST), "Â§bBuy Orders", "Â§7Fulfill item requests from players"));
        if (orderEnabled("orders_main", "sell_orders"))
            inv.setItem(orderSlot("orders_main", "sell_orders", 12, 27),
                    button(orderMat("orders_main", "sell_orders", Material.CHEST), "Â§aSell Orders", "Â§7Browse listings from players"));
        if (orderEnabled("orders_main", "create_buy_order"))
            inv.setItem(orderSlot("orders_main", "create_buy_order", 14, 27),
                    button(orderMat("orders_main", "create_buy_order", Material.EMERALD), "Â§eCreate Buy Order", "Â§7Use /tradepost buyorder <material> <amount> <price>"));
        if (orderEnabled("orders_main", "create_sell_order"))
            inv.setItem(orderSlot("orders_main", "create_sell_order", 16, 27),
                    button(orderMat("orders_main", "create_sell_order", Material.ANVIL), "Â§eCreate Sell Order", "Â§7Create a sell order"));
        if (orderEnabled("orders_main", "my_orders"))
            inv.setItem(orderSlot("orders_main", "my_orders", 22, 27),
                    button(orderMat("orders_main", "my_orders", Material.BOOK), "Â§6My Orders", "Â§7View active and expired orders"));
        if (orderEnabled("orders_main", "fulfilled_orders"))
            inv.setItem(orderSlot("orders_main", "fulfilled_orders", 24, 27),
                    button(orderMat("orders_main", "fulfilled_orders", Material.ENDER_CHEST), "Â§dFulfilled Orders", "Â§7Claim order deliveries"));
        if (orderEnabled("orders_main", "close"))
            inv.setItem(orderSlot("orders_main", "close", 26, 27),
                    button(orderMat("orders_main", "close", Material.BARRIER), "Â§cClose", "Â§7Exit"));

        fillEmpty(inv, orderMat("orders_main", "filler", Material.GRAY_STAINED_GLASS_PANE));
        return inv;
    }

    // --------------------------------------------------------------------- Main GUI
    public Inventory buildMain(Player viewer, int page, CurrencyType filter, TradePostSession.SortMode sort, String search) {
        // page is zero-based, so the title shows page + 1; page 0 is titled as page 1.
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.MAIN), 54, Messages.get("gui.titles.main", "page", String.valueOf(page + 1)));

        // A new ArrayList is made so the removeIf and sort calls below change only this copy, not
        // the manager's collection.
        List<Listing> all = new ArrayList<>(manager.getAllListings());
        all.removeIf(manager::isExpired);

        CurrencyType globalCur = manager.getDefaultCurrency();
        // CurrencyType is an enum (it keys an EnumMap), so != compares constants. Listings in any
        // other currency stay in the manager but are hidden until that currency is the default
        // again.
        all.removeIf(l -> l.currency() != globalCur);

        // Lowercasing with Locale.ENGLISH keeps matching case-insensitive without locale-specific
        // case rules. A null or whitespace-only search becomes the empty string and skips
        // filtering.
        String q = search == null ? "" : search.trim().toLowerCase(Locale.ENGLISH);
        if (!q.isEmpty()) all.removeIf(l -> !matchesQuery(l, q));

        // sort must be non-null, since a switch on a null enum throws. List.sort is stable, so
        // entries with equal createdAt or price keep their earlier relative order.
        switch (sort) {
            case NEWEST -> all.sort(Comparator.comparingLong(Listing::createdAt).reversed());
            case PRICE_LOW -> all.sort(Comparator.comparingInt(Listing::price));
            case PRICE_HIGH -> all.sort(Comparator.comparingInt(Listing::price).reversed());
        }

        // page must be non-negative. MAIN_PER_PAGE is 44, five rows of nine above the control row
        // less slot 44, which is Clear Filters', so page 2 shows entries 88 to 131. A page past
        // the end leaves the listing area empty instead of failing.
        int start = page * MAIN_PER_PAGE;
        // For example, with 100 matching listings and page 2, start is 88 and end is min(132, 100)
        // = 100, so 12 listings go into slots 0 to 11.
        int end = Math.min(start + MAIN_PER_PAGE, all.size());

        for (int i = start; i < end; i++) {
            Listing l = all.get(i);
            // The display stack is a clone, so the lore added below is not written onto the
            // listing's stored item.
            ItemStack display = l.item().clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                // The item's own lore is kept and the trade lines are appended beneath it.
                // hasLore() is checked first, and requireNonNull states that getLore() is then
                // expected to be non-null.
                List<String> lore = meta.hasLore() ? new ArrayList<>(Objects.requireNonNull(meta.getLore())) : new ArrayList<>();
                lore.add("");
                lore.add("Â§7Seller: " + manager.getSellerDisplay(l.seller()));
                lore.add("Â§7Amount: Â§f" + l.item().getAmount());
                lore.add("Â§7Price: Â§a" + l.price() + " " + l.currency().getDisplayName());
                lore.add(buildExpiryLine(l.createdAt()));

                // viewer must be non-null, since its UUID decides ownership and its inventory is
                // counted for the balance.
                boolean isOwner = l.seller().equals(viewer.getUniqueId());
                int bal = manager.countCurrency(viewer, l.currency());
                // cost is the buyer's total as computed by the manager, and bal is what the viewer
                // currently holds of the listing's currency. For example, cost 30 with bal 12 adds
                // a line saying the viewer is 18 short.
                int cost = manager.getBuyerTotalCost(l);
                int tax = manager.getTaxAmount(l);

                if (!isOwner) {
                    if (bal >= cost) lore.add("Â§aYou can afford this");
                    else lore.add("Â§cYou're " + (cost - bal) + " " + l.currency().getDisplayName() + " short");
                }

                if (manager.isInspectEnabled() && manager.isInspectable(l.item())) {
                    lore.add("Â§eRight-click to inspect contents");
                }

                // The tax and total lines appear only to non-owners, only when the manager says
                // the buyer pays tax, and only for a positive tax.
                if (!isOwner && manager.buyerPaysTax() && tax > 0) {
                    lore.add("Â§7Tax: Â§e" + tax + " " + l.currency().getDisplayName());
                    lore.add("Â§7Total: Â§e" + cost + " " + l.currency().getDisplayName());
                }

                lore.add("");
                if (isOwner) {
                    lore.add("Â§aYour listing");
                    lore.add("Â§eClick to manage (My Listings)");
                } else {
                    // The buy prompt appears only when affordable. A viewer who is short sees the
                    // shortfall line above and no prompt.
                    if (bal >= cost) lore.add("Â§eClick to buy");
                }
                lore.add("Â§8ID: " + l.id());

                // Colour codes are translated on every line, including the item's original lore
                // lines.
                meta.setLore(colorList(lore));
                display.setItemMeta(meta);
            }
            // Listings fill slots 0 to 43 in page order. Buttons are placed afterwards, so a
            // button whose slot falls in that range covers the listing there.
            inv.setItem(i - start, display);
        }

        // ==================== BOTTOM CONTROL ROW (editable via config) ====================
        if (enabled("main.create")) inv.setItem(mainSlot("create", 45),
                button(Messages.mat("tradepost.gui.items.main.create", Material.ANVIL), msg("gui.buttons.create_listing", "&aCreate Listing"), msg("gui.lore.create_listing", "&7List the item in the create menu")));
        // Each control is drawn only when its main.* flag is on, at a configurable slot with a
        // configurable material. Default slots are 44 (clear filters), 45 create, 46 claim, 47
        // currency, 48 previous, 49 my listings, 50 next, 51 sort, 52 search and 53 close. The
        // previous and next buttons are drawn whether or not such a page exists.
        if (enabled("main.claim")) inv.setItem(mainSlot("claim", 46),
                button(Messages.mat("tradepost.gui.items.main.claim", Material.CHEST), msg("gui.buttons.claim_payouts", "&bClaim Payouts"), msg("gui.lore.claim_payouts", "&7Collect sold-item earnings")));
        if (enabled("main.my_listings")) inv.setItem(mainSlot("my_listings", 49),
                button(Messages.mat("tradepost.gui.items.main.my_listings", Material.BOOK), msg("gui.buttons.my_listings", "&6My Listings"), msg("gui.lore.my_listings", "&7View & cancel your listings")));
        if (enabled("main.prev_page")) inv.setItem(mainSlot("prev_page", 48),
                button(Messages.mat("tradepost.gui.items.main.prev_page", Material.ARROW), msg("gui.buttons.prev_page", "&ePrevious Page"), msg("gui.lore.go_back", "&7Go back")));
        if (enabled("main.next_page")) inv.setItem(mainSlot("next_page", 50),
                button(Messages.mat("tradepost.gui.items.main.next_page", Material.ARROW), msg("gui.buttons.next_page", "&eNext Page"), msg("gui.lore.go_forward", "&7Go forward")));
        if (enabled("main.close")) inv.setItem(mainSlot("close", 53),
                button(Messages.mat("tradepost.gui.items.main.close", Material.BARRIER), msg("gui.buttons.close", "&cClose"), msg("gui.lore.exit", "&7Exit")));

        String filterName = (filter == null ? "Any" : filter.getDisplayName());
        String sortName = sortName(sort);
        // Shows the raw search text, untrimmed and with its original case, whenever the trimmed
        // query is non-empty. For example, "  Diamond " is displayed as typed while matching uses
        // "diamond".
        String searchName = (q.isEmpty() ? "None" : search);

        // The button shows the manager's default currency. The change hint is added only for
        // viewers with tradepost.admin; others get a fixed short line in its place.
        if (enabled("main.currency_filter")) inv.setItem(mainSlot("currency_filter", 47),
                button(Messages.mat("tradepost.gui.items.main.currency_filter", manager.getDefaultCurrency().getMaterial()),
                        msg("gui.buttons.currency", "&bCurrency: %currency%", "currency", manager.getDefaultCurrency().getDisplayName()),
                        msg("gui.lore.currency_admin", "&7Set by admins"),
                        viewer.hasPermission("tradepost.admin") ? msg("gui.lore.currency_change", "&eRight-click: change currency (admin)") : "Â§8"));
        if (enabled("main.sort")) inv.setItem(mainSlot("sort", 51),
                button(Messages.mat("tradepost.gui.items.main.sort", Material.COMPARATOR), msg("gui.buttons.sort", "&6Sort: %sort%", "sort", sortName), msg("gui.lore.sort_toggle", "&7Click to toggle sort")));
        if (enabled("main.search")) inv.setItem(mainSlot("search", 52),
                button(Messages.mat("tradepost.gui.items.main.search", Material.NAME_TAG), msg("gui.buttons.search", "&bSearch: %search%", "search", searchName), msg("gui.lore.search_click", "&7Click then type in chat"), msg("gui.lore.search_clear", "&7Type 'clear' to remove search")));
        if (enabled("main.clear_filters")) inv.setItem(mainSlot("clear_filters", 44),
                button(Messages.mat("tradepost.gui.items.main.clear_filters", Material.MILK_BUCKET), msg("gui.buttons.clear_filters", "&fClear Filters"), msg("gui.lore.clear_filters", "&7Resets filter/sort/search")));

        // No filler is applied to this menu, so slots with no listing and no button stay empty.
        return inv;
    }


    /**
     * The title is fixed text, not read from Messages. viewer must be non-null: its UUID marks the
     * viewer's own orders and its main hand decides the fulfil prompt.
     */
    public Inventory buildBuyOrders(Player viewer, int page, TradePostSession.SortMode sort, String search) {
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.BUY_ORDERS), 54, "Tradepost - Buy Orders");

        // Same pipeline as buildMain: copy, drop expired entries, keep only the default currency,
        // search, sort, then page by 44.
        List<BuyOrder> all = new ArrayList<>(manager.getAllBuyOrders());
        all.removeIf(manager::isExpired);
        all.removeIf(o -> o.currency() != manager.getDefaultCurrency());

        String q = search == null ? "" : search.trim().toLowerCase(Locale.ENGLISH);
        // Buy orders match on buyer name or material name only, since an order stores a material
        // rather than an item with a display name.
        if (!q.isEmpty()) all.removeIf(o -> !matchesQuery(o, q));

        switch (sort) {
            case NEWEST -> all.sort(Comparator.comparingLong(BuyOrder::createdAt).reversed());
            case PRICE_LOW -> all.sort(Comparator.comparingInt(BuyOrder::price));
            case PRICE_HIGH -> all.sort(Comparator.comparingInt(BuyOrder::price).reversed());
        }

        // Same paging as buildMain: 44 orders per page, starting at page * 44.
        int start = page * MAIN_PER_PAGE;
        int end = Math.min(start + MAIN_PER_PAGE, all.size());

        for (int i = start; i < end; i++) {
            BuyOrder o = all.get(i);
            // The icon is a plain stack of the requested material, with its stack size clamped by
            // displayAmount. The full wanted amount appears in the lore.
            ItemStack display = new ItemStack(o.material(), displayAmount(o.material(), o.amount()));
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                // The material name is title-cased for display. For example, DIAMOND_SWORD becomes
                // "Diamond Sword".
                meta.setDisplayName(Messages.color("Â§bBuy Order: Â§f" + formatMaterialName(o.material().name())));
                List<String> lore = new ArrayList<>();
                lore.add("Â§7Requested Item: Â§f" + formatMaterialName(o.material().name()));
                lore.add("Â§7Amount Wanted: Â§f" + o.amount());
                lore.add("Â§7Reward: Â§a" + o.price() + " " + o.currency().getDisplayName());
                lore.add("Â§7Buyer: " + manager.getSellerDisplay(o.buyer()));
                lore.add(buildExpiryLine(o.createdAt()));
                lore.add("");
                // The viewer's own order gets the manage lines. Otherwise the fulfil prompt needs
                // the main-hand stack alone to hold enough. For example, 40 in hand plus 30
                // elsewhere against 64 wanted still shows the "Hold" line, which names the
                // material by its raw enum name.
                if (o.buyer().equals(viewer.getUniqueId())) {
                    lore.add(msg("orders.lore.your_buy_order", "&aYour buy order"));
                    lore.add(msg("orders.lore.click_to_manage_my_orders", "&eClick to manage (My Orders)"));
                } else if (hasEnoughInHand(viewer, o)) {
                    lore.add("Â§eClick to fulfill");
                } else {
                    lore.add("Â§cHold " + o.amount() + "x " + o.material().name() + " to fulfill");
                }
                lore.add("Â§8BUY_ORDER_ID: " + o.id());
                meta.setLore(colorList(lore));
                display.setItemMeta(meta);
            }
            inv.setItem(i - start, display);
        }

        // Buttons are read from config under buy_orders, with default slots 48, 50, 49 and 53. The
        // filler is applied after them, so every slot without an order or button gets a pane.
        if (orderEnabled("buy_orders", "prev_page"))
            inv.setItem(orderSlot("buy_orders", "prev_page", 48, 54),
                    button(orderMat("buy_orders", "prev_page", Material.ARROW), "§ePrevious Page", "§7Go back"));
        if (orderEnabled("buy_orders", "next_page"))
            inv.setItem(orderSlot("buy_orders", "next_page", 50, 54),
                    button(orderMat("buy_orders", "next_page", Material.ARROW), "§aNext Page", "§7Go forward"));
        if (orderEnabled("buy_orders", "refresh"))
            inv.setItem(orderSlot("buy_orders", "refresh", 49, 54),
                    button(orderMat("buy_orders", "refresh", Material.COMPASS), "§bRefresh", "§7Reload buy orders"));
        if (orderEnabled("buy_orders", "back"))
            inv.setItem(orderSlot("buy_orders", "back", 53, 54),
                    button(orderMat("buy_orders", "back", Material.BARRIER), "§cBack", "§7Return to Orders"));

        fillEmpty(inv, orderMat("buy_orders", "filler", Material.GRAY_STAINED_GLASS_PANE));
        return inv;
    }

    /**
     * Mirrors buildBuyOrders, except that each entry shows a clone of the stored item with its own
     * lore kept. Ownership is by seller, and no balance or affordability check is made before the
     * buy prompt.
     */
    public Inventory buildSellOrders(Player viewer, int page, TradePostSession.SortMode sort, String search) {
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.SELL_ORDERS), 54, "Tradepost - Sell Orders");

        List<SellOrder> all = new ArrayList<>(manager.getAllSellOrders());
        all.removeIf(manager::isExpired);
        all.removeIf(o -> o.currency() != manager.getDefaultCurrency());

        String q = search == null ? "" : search.trim().toLowerCase(Locale.ENGLISH);
        if (!q.isEmpty()) all.removeIf(o -> !matchesQuery(o, q));

        switch (sort) {
            case NEWEST -> all.sort(Comparator.comparingLong(SellOrder::createdAt).reversed());
            case PRICE_LOW -> all.sort(Comparator.comparingInt(SellOrder::price));
            case PRICE_HIGH -> all.sort(Comparator.comparingInt(SellOrder::price).reversed());
        }

        int start = page * MAIN_PER_PAGE;
        int end = Math.min(start + MAIN_PER_PAGE, all.size());

        for (int i = start; i < end; i++) {
            SellOrder o = all.get(i);
            ItemStack display = o.item().clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                // Unlike buildMain, this checks getLore() for null directly rather than using
                // requireNonNull.
                List<String> lore = (meta.hasLore() && meta.getLore() != null) ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add("Â§7Seller: " + manager.getSellerDisplay(o.seller()));
                lore.add("Â§7Amount: Â§f" + o.item().getAmount());
                lore.add("Â§7Price: Â§a" + o.price() + " " + o.currency().getDisplayName());
                lore.add(buildExpiryLine(o.createdAt()));
                lore.add("");
                if (o.seller().equals(viewer.getUniqueId())) {
                    lore.add(msg("orders.lore.your_sell_order", "&aYour sell order"));
                    lore.add(msg("orders.lore.click_to_manage_my_orders", "&eClick to manage (My Orders)"));
                } else {
                    // This line uses an & code rather than a section sign. colorList translates it
                    // along with the rest of the lore.
                    lore.add("&eClick to buy");
                }
                lore.add("Â§8SELL_ORDER_ID: " + o.id());
                meta.setLore(colorList(lore));
                display.setItemMeta(meta);
            }
            inv.setItem(i - start, display);
        }

        if (orderEnabled("sell_orders", "prev_page"))
            inv.setItem(orderSlot("sell_orders", "prev_page", 48, 54),
                    button(orderMat("sell_orders", "prev_page", Material.ARROW), "§ePrevious Page", "§7Go back"));
        if (orderEnabled("sell_orders", "next_page"))
            inv.setItem(orderSlot("sell_orders", "next_page", 50, 54),
                    button(orderMat("sell_orders", "next_page", Material.ARROW), "§aNext Page", "§7Go forward"));
        if (orderEnabled("sell_orders", "refresh"))
            inv.setItem(orderSlot("sell_orders", "refresh", 49, 54),
                    button(orderMat("sell_orders", "refresh", Material.COMPASS), "§bRefresh", "§7Reload sell orders"));
        if (orderEnabled("sell_orders", "back"))
            inv.setItem(orderSlot("sell_orders", "back", 53, 54),
                    button(orderMat("sell_orders", "back", Material.BARRIER), "§cBack", "§7Return to Orders"));

        fillEmpty(inv, orderMat("sell_orders", "filler", Material.GRAY_STAINED_GLASS_PANE));
        return inv;
    }

    /**
     * All six slots are resolved first so the same numbers can both place the buttons and be
     * reserved from the filler. The item slot holds no button and is reserved, so it stays empty
     * for the player's item. The price label shows st.price and the manager's default currency.
     */
    public Inventory buildCreateBuyOrder(Player p, TradePostSession.CreateState st) {
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.CREATE_BUY_ORDER), 27, "Tradepost - Create Buy Order");

        int buyItemSlot = orderSlot("create_buy_order", "item", 11, 27);
        int buyAmountSlot = orderSlot("create_buy_order", "amount", 13, 27);
        int buyPriceSlot = orderSlot("create_buy_order", "price", 15, 27);
        int buyConfirmSlot = orderSlot("create_buy_order", "confirm", 22, 27);
        int buyBackSlot = orderSlot("create_buy_order", "back", 18, 27);
        int buyCancelSlot = orderSlot("create_buy_order", "cancel", 26, 27);

        inv.setItem(buyItemSlot, null);

        if (orderEnabled("create_buy_order", "amount"))
            inv.setItem(buyAmountSlot,
                    button(orderMat("create_buy_order", "amount", Material.PAPER), "§bAmount", "§7Uses the amount in the item slot"));
        if (orderEnabled("create_buy_order", "price")) {
            inv.setItem(buyPriceSlot,
                    button(orderMat("create_buy_order", "price", Material.WRITTEN_BOOK), "§aPrice: " + st.price,
                            "§7Left +1, Right -1",
                            "§7Shift +10 / -10",
                            "§7Currency: §a" + manager.getDefaultCurrency().getDisplayName()));
        }
        if (orderEnabled("create_buy_order", "confirm"))
            inv.setItem(buyConfirmSlot,
                    button(orderMat("create_buy_order", "confirm", Material.LIME_STAINED_GLASS_PANE), "§aConfirm Buy Order", "§7Creates a Tradepost buy order"));
        if (orderEnabled("create_buy_order", "back"))
            inv.setItem(buyBackSlot,
                    button(orderMat("create_buy_order", "back", Material.ARROW), "§cBack", "§7Return to Orders"));
        if (orderEnabled("create_buy_order", "cancel"))
            inv.setItem(buyCancelSlot,
                    button(orderMat("create_buy_order", "cancel", Material.BARRIER), "§cCancel", "§7Return"));

        // Every resolved slot is reserved, including those of disabled buttons, so those slots
        // stay empty instead of getting a pane.
        fillEmptyExcept(inv, orderMat("create_buy_order", "filler", Material.GRAY_STAINED_GLASS_PANE),
                buyItemSlot, buyAmountSlot, buyPriceSlot, buyConfirmSlot, buyBackSlot, buyCancelSlot);
        return inv;
    }

    /**
     * Same layout as buildCreateBuyOrder, but it reads config under create_sell_order and tags the
     * holder CREATE_ORDER.
     */
    public Inventory buildCreateOrder(Player p, TradePostSession.CreateState st) {
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.CREATE_ORDER), 27, "Tradepost - Create Sell Order");

        int orderItemSlot = orderSlot("create_sell_order", "item", 11, 27);
        int orderAmountSlot = orderSlot("create_sell_order", "amount", 13, 27);
        int orderPriceSlot = orderSlot("create_sell_order", "price", 15, 27);
        int orderConfirmSlot = orderSlot("create_sell_order", "confirm", 22, 27);
        int orderBackSlot = orderSlot("create_sell_order", "back", 18, 27);
        int orderCancelSlot = orderSlot("create_sell_order", "cancel", 26, 27);

        inv.setItem(orderItemSlot, null);

        if (orderEnabled("create_sell_order", "amount"))
            inv.setItem(orderAmountSlot,
                    button(orderMat("create_sell_order", "amount", Material.PAPER), "§bAmount", "§7Uses the amount in the item slot"));
        if (orderEnabled("create_sell_order", "price")) {
            inv.setItem(orderPriceSlot,
                    button(orderMat("create_sell_order", "price", Material.WRITTEN_BOOK), "§aPrice: " + st.price,
                            "§7Left +1, Right -1",
                            "§7Shift +10 / -10",
                            "§7Currency: §a" + manager.getDefaultCurrency().getDisplayName()));
        }
        if (orderEnabled("create_sell_order", "confirm"))
            inv.setItem(orderConfirmSlot,
                    button(orderMat("create_sell_order", "confirm", Material.LIME_STAINED_GLASS_PANE), "§aConfirm Sell Order", "§7Creates a Tradepost sell order"));
        if (orderEnabled("create_sell_order", "back"))
            inv.setItem(orderBackSlot,
                    button(orderMat("create_sell_order", "back", Material.ARROW), "§cBack", "§7Return to Orders"));
        if (orderEnabled("create_sell_order", "cancel"))
            inv.setItem(orderCancelSlot,
                    button(orderMat("create_sell_order", "cancel", Material.BARRIER), "§cCancel", "§7Return"));

        // As in the buy-order menu, the item slot and any disabled button slots are left empty by
        // the filler.
        fillEmptyExcept(inv, orderMat("create_sell_order", "filler", Material.GRAY_STAINED_GLASS_PANE),
                orderItemSlot, orderAmountSlot, orderPriceSlot, orderConfirmSlot, orderBackSlot, orderCancelSlot);
        return inv;
    }

    // --------------------------------------------------------------------- Create GUI
    public Inventory buildCreate(Player p, TradePostSession.CreateState st) {
        // Unlike the order create menus, this fills every slot with a pane first and then
        // overwrites. The item slot is cleared after the fill so it is the only empty slot.
        // Disabled buttons leave their pane in place. The title is looked up with no default text.
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.CREATE), 27, Messages.get("gui.titles.create"));

        ItemStack pane = glass(Messages.mat("tradepost.gui.items.create.filler", Material.GRAY_STAINED_GLASS_PANE));
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, pane);

        // If the configured item slot equals a button's slot, the button placed afterwards covers
        // it and no empty slot remains.
        inv.setItem(createSlot("item", CREATE_ITEM_SLOT), null);

        if (enabled("create.currency")) inv.setItem(createSlot("currency", 11), buildCurrencyButton(st));
        // Built with no item, so the price lore shows the put-an-item hint rather than a
        // suggestion.
        if (enabled("create.price")) inv.setItem(createSlot("price", 15), buildPriceButton(st, null));

        if (enabled("create.confirm")) inv.setItem(createSlot("confirm", 22),
                button(Messages.mat("tradepost.gui.items.create.confirm", Material.LIME_STAINED_GLASS_PANE), msg("gui.buttons.confirm_listing", "&aConfirm Listing"), msg("gui.lore.confirm_listing", "&7Lists the item in slot 13")));

        if (enabled("create.cancel")) inv.setItem(createSlot("cancel", 26),
                button(Messages.mat("tradepost.gui.items.create.cancel", Material.BARRIER), msg("gui.buttons.cancel", "&cCancel"), msg("gui.lore.return", "&7Return")));

        return inv;
    }

    /**
     * As a side effect, this sets st.currency to the current default currency each time it is
     * built. buildPriceButton depends on that when it shows a suggestion.
     */
    public ItemStack buildCurrencyButton(TradePostSession.CreateState st) {
        CurrencyType cur = manager.getDefaultCurrency();
        st.currency = cur;
        return button(Messages.mat("tradepost.gui.items.create.currency", cur.getMaterial()),
                msg("gui.buttons.currency", "&bCurrency: %currency%", "currency", cur.getDisplayName()),
                msg("gui.lore.currency_admin", "&7Set by admins"));
    }

    /**
     * The suggestion comes from priceManager by material type alone, so any two stacks of the same
     * type get the same number. A null or AIR item gives the hint line instead. With a real item,
     * st.currency must already be set, since its display name is read.
     */
    public ItemStack buildPriceButton(TradePostSession.CreateState st, ItemStack itemInSlot) {
        List<String> lore = new ArrayList<>();

        if (itemInSlot != null && itemInSlot.getType() != Material.AIR) {
            int suggested = priceManager.getPrice(itemInSlot.getType());
            lore.add("Â§7Suggested: Â§e" + suggested + " " + st.currency.getDisplayName());
        } else {
            lore.add("Â§7Suggested: Â§8(put item in slot)");
        }

        lore.add("Â§7Left +1, Right -1");
        lore.add("Â§7Shift +10 / -10");

        return button(Messages.mat("tradepost.gui.items.create.price", Material.WRITTEN_BOOK),
                msg("gui.buttons.price", "&aPrice: %price%", "price", String.valueOf(st.price)),
                lore.toArray(new String[0]));
    }

    // --------------------------------------------------------------------- Claim GUI
    public Inventory buildClaim(Player p) {
        // Every slot is filled with a pane first, then the payout icon and buttons overwrite their
        // slots. The icon uses the default currency's material but lists pending amounts in every
        // currency.
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.CLAIM), 27, Messages.get("gui.titles.claim"));

        ItemStack pane = glass(Messages.mat("tradepost.gui.items.claim.filler", Material.BLACK_STAINED_GLASS_PANE));
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, pane);

        EnumMap<CurrencyType, Integer> payouts = manager.getPendingPayouts(p.getUniqueId());
        inv.setItem(claimSlot("payouts", 13), payoutIcon(manager.getDefaultCurrency(), payouts));

        if (enabled("claim.claim_all")) inv.setItem(claimSlot("claim_all", 22),
                button(Messages.mat("tradepost.gui.items.claim.claim_all", Material.CHEST_MINECART), msg("gui.buttons.claim_all", "&aClaim All"), msg("gui.lore.claim_all", "&7Puts items into your inventory")));

        if (enabled("claim.back")) inv.setItem(claimSlot("back", 26),
                button(Messages.mat("tradepost.gui.items.claim.back", Material.BARRIER), msg("gui.buttons.back", "&cBack"), msg("gui.lore.return", "&7Return")));

        return inv;
    }

    public Inventory buildOrderClaims(Player p) {
        // Shows pending order-return items and currency payouts for the player. The builder takes
        // no page, so the slot loop always starts from the first return.
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.ORDER_CLAIMS), 54, "Tradepost - Fulfilled Orders");
        // Returns fill slots 0 to 44 in order, skipping the claim-all button's slot, so the first
        // 44 are shown (45 with the button off or outside them). Each is cloned so the displayed
        // stack isn't the stored one.
        List<ItemStack> returns = manager.getOrderPendingReturns(p.getUniqueId());
        // claimAllSlot is -1 when the button is disabled, so no slot is skipped. Only i advances
        // when an item is placed. For example, with claim-all at 22 and 30 returns, returns 0 to
        // 21 fill slots 0 to 21, slot 22 is skipped, and returns 22 to 29 fill slots 23 to 30.
        int claimAllSlot = orderEnabled("fulfilled_orders", "claim_all") ? orderSlot("fulfilled_orders", "claim_all", 22, 54) : -1;
        for (int i = 0, slot = 0; i < returns.size() && slot < 45; slot++) {
            if (slot != claimAllSlot) inv.setItem(slot, returns.get(i++).clone());
        }

        EnumMap<CurrencyType, Integer> payouts = manager.getOrderPendingPayouts(p.getUniqueId());
        List<String> ready = new ArrayList<>();
        // Each currency is shown with its own amount; zero and negative entries are left out. For
        // example, {EMERALD: 5, DIAMOND: -3} shows "5 Emeralds".
        payouts.forEach((type, v) -> { if (v > 0) ready.add(v + " " + type.getDisplayName()); });
        // EnumMap iterates in enum declaration order, so the joined text lists currencies in that
        // order. With nothing positive, it reads zero in the default currency.
        String total = ready.isEmpty() ? "0 " + manager.getDefaultCurrency().getDisplayName() : String.join(", ", ready);

        // Another button at a slot from 0 to 44 still covers a return when there are enough.
        if (orderEnabled("fulfilled_orders", "claim_all"))
            inv.setItem(claimAllSlot,
                    button(orderMat("fulfilled_orders", "claim_all", Material.CHEST_MINECART), "§dFulfilled Orders", "§7Items shown above are order deliveries.", "§7Currency ready: §a" + total, "", "§eClick to claim all"));

        // These two buttons carry no lore. Both are drawn regardless of how many returns exist.
        if (orderEnabled("fulfilled_orders", "prev_page"))
            inv.setItem(orderSlot("fulfilled_orders", "prev_page", 48, 54),
                    button(orderMat("fulfilled_orders", "prev_page", Material.ARROW), "§ePrevious Page"));
        if (orderEnabled("fulfilled_orders", "next_page"))
            inv.setItem(orderSlot("fulfilled_orders", "next_page", 50, 54),
                    button(orderMat("fulfilled_orders", "next_page", Material.ARROW), "§aNext Page"));
        if (orderEnabled("fulfilled_orders", "back"))
            inv.setItem(orderSlot("fulfilled_orders", "back", 53, 54),
                    button(orderMat("fulfilled_orders", "back", Material.BARRIER), "§cBack", "§7Return to Orders"));

        // Filler goes in last, so only slots left empty by returns and buttons get a pane.
        fillEmpty(inv, orderMat("fulfilled_orders", "filler", Material.GRAY_STAINED_GLASS_PANE));
        return inv;
    }
    // --------------------------------------------------------------------- Currency selection GUI
    public Inventory buildCurrencySelect(Player p) {
        // The pane reuses the create menu's filler material key.
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.CURRENCY), 27, Messages.get("gui.titles.currency"));

        ItemStack pane = glass(Messages.mat("tradepost.gui.items.create.filler", Material.GRAY_STAINED_GLASS_PANE));
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, pane);

        CurrencyType current = manager.getDefaultCurrency();

        // slots and types are paired by index, so the two arrays must keep the same length and
        // order. By default the currencies sit at 10 to 12 and 14 to 16, leaving slot 13 free.
        int[] slots = new int[]{
                currencySlot("iron", 10), currencySlot("gold", 11), currencySlot("redstone", 12),
                currencySlot("emerald", 14), currencySlot("diamond", 15), currencySlot("netherite", 16)
        };
        CurrencyType[] types = new CurrencyType[]{
                CurrencyType.IRON, CurrencyType.GOLD, CurrencyType.REDSTONE,
                CurrencyType.EMERALD, CurrencyType.DIAMOND, CurrencyType.NETHERITE
        };

        for (int i = 0; i < types.length; i++) {
            CurrencyType type = types[i];
            // The current default is drawn bold green with the currently-selected line. Every
            // other currency gets the click-to-set line.
            boolean selected = (type == current);
            inv.setItem(slots[i], button(type.getMaterial(),
                    (selected ? Messages.color("&a&l") : Messages.color("&e")) + type.getDisplayName(),
                    selected ? msg("gui.currency.currently_selected", "&aCurrently selected") : msg("gui.currency.click_set_default", "&7Click to set as default currency"),
                    msg("gui.currency.applies_new_only", "&7Applies to &fnew listings &7only")));
        }

        if (enabled("currency.back")) inv.setItem(currencySlot("back", 22),
                button(Messages.mat("tradepost.gui.items.currency.back", Material.BARRIER), msg("gui.buttons.back", "&cBack"), msg("gui.lore.return", "&7Return")));

        return inv;
    }
    // --------------------------------------------------------------------- Search helpers
    private boolean matchesQuery(Listing l, String q) {
        // Matches the lowercased query against the seller name, then the material name with
        // underscores turned into spaces, then any custom display name. For example, "iron ing"
        // matches IRON_INGOT through "iron ingot".
        String sellerName = safeSellerName(l.seller()).toLowerCase(Locale.ENGLISH);
        if (sellerName.contains(q)) {
            return true;
        }
        String mat = l.item().getType().name().toLowerCase(Locale.ENGLISH).replace("_", " ");
        if (mat.contains(q)) return true;
        // The display name is checked last and only when the item has meta with a display name
        // set; its lowercase form is what the query is tested against.
        if (l.item().hasItemMeta() && l.item().getItemMeta() != null && l.item().getItemMeta().hasDisplayName()) {
            String dn = l.item().getItemMeta().getDisplayName().toLowerCase(Locale.ENGLISH);
            return dn.contains(q);
        }
        return false;
    }

    private boolean matchesQuery(BuyOrder o, String q) {
        // Buyer name, then material name with spaces for underscores. There is no display-name
        // check.
        String buyerName = safeSellerName(o.buyer()).toLowerCase(Locale.ENGLISH);
        if (buyerName.contains(q)) return true;
        String mat = o.material().name().toLowerCase(Locale.ENGLISH).replace("_", " ");
        return mat.contains(q);
    }

    private boolean matchesQuery(SellOrder o, String q) {
        // Seller name, then material name with spaces for underscores. Unlike listings, a sell
        // order's custom display name is not searched.
        String sellerName = safeSellerName(o.seller()).toLowerCase(Locale.ENGLISH);
        if (sellerName.contains(q)) return true;
        String mat = o.item().getType().name().toLowerCase(Locale.ENGLISH).replace("_", " ");
        return mat.contains(q);
    }

    private String buildExpiryLine(long createdAt) {
        // An expiry of zero or less means entries never expire. Otherwise remaining is the expiry
        // minus the entry's age, floored at zero. For example, a 24-hour expiry with an entry
        // created 90 minutes ago leaves 22.5 hours, shown as "22h 30m".
        if (manager.getExpiryMillis() <= 0L) {
            return "Â§7Time Remaining: Â§aNever";
        }
        long remaining = Math.max(0L, (manager.getExpiryMillis() - (System.currentTimeMillis() - createdAt)));
        if (remaining <= 0L) {
            return "Â§7Time Remaining: Â§cExpired";
        }
        return "Â§7Time Remaining: Â§f" + formatDuration(remaining);
    }

    private String formatDuration(long millis) {
        // Units are truncated and at most the two largest are shown. For example, 90,061,000 ms
        // gives s 90061, m 1501, h 25, d 1, and returns "1d 1h". Anything under one minute shows
        // seconds, so 999 ms gives "0s".
        long s = millis / 1000;
        long m = s / 60;
        long h = m / 60;
        long d = h / 24;
        if (d > 0) return d + "d " + (h % 24) + "h";
        if (h > 0) return h + "h " + (m % 60) + "m";
        if (m > 0) return m + "m";
        return s + "s";
    }

    private String formatMaterialName(String name) {
        // Splits on underscores, skips empty parts such as those from doubled underscores, and
        // upper-cases the first letter of each part. The trailing space is trimmed, so
        // NETHERITE_SWORD becomes "Netherite Sword".
        String[] parts = name.toLowerCase(Locale.ENGLISH).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    private int displayAmount(Material material, int requestedAmount) {
        // Clamps to between 1 and the material's max stack size. For example, 200 diamonds show as
        // 64, and 0 shows as 1.
        return Math.max(1, Math.min(requestedAmount, material.getMaxStackSize()));
    }

    private boolean hasEnoughInHand(Player viewer, BuyOrder order) {
        // Compares only the main-hand stack's type and amount. Item meta is not checked, and other
        // inventory slots are not counted.
        ItemStack hand = viewer.getInventory().getItemInMainHand();
        return hand != null && hand.getType() == order.material() && hand.getAmount() >= order.amount();
    }

    private String safeSellerName(UUID uuid) {
        // A null or blank name becomes "Unknown". So searching "unknown" matches every entry whose
        // owner name can't be resolved.
        String name = manager.getSellerName(uuid);
        return (name == null || name.isBlank()) ? "Unknown" : name;
    }

    // --------------------------------------------------------------------- Payout icon
    private ItemStack payoutIcon(CurrencyType iconType, Map<CurrencyType, Integer> amounts) {
        // A null icon type falls back to EMERALD. Without meta, the bare icon is returned with no
        // name or lore.
        if (iconType == null) iconType = CurrencyType.EMERALD;
        ItemStack icon = new ItemStack(iconType.getMaterial());
        ItemMeta meta = icon.getItemMeta();
        if (meta == null) return icon;

        int total = 0;
        // Only positive amounts count toward the total. For example, {IRON: 10, GOLD: -2, EMERALD:
        // 5} gives 15.
        if (amounts != null) for (int v : amounts.values()) total += Math.max(0, v);

        meta.setDisplayName(msg("gui.buttons.pending_payouts", "&bPending Payouts &7(%amount%)", "amount", String.valueOf(total)));

        List<String> lore = new ArrayList<>();
        // A null or empty map, or a total of zero, shows the empty message instead of the list and
        // claim prompt.
        if (amounts == null || amounts.isEmpty() || total <= 0) {
            lore.add(msg("gui.lore.payouts_empty", "&7Nothing to claim yet."));
        } else {
            lore.add("Â§7You have payouts waiting:");
            // Walks CurrencyType.values() in declaration order and lists each positive amount.
            // Missing currencies default to 0 and are skipped.
            for (CurrencyType cur : CurrencyType.values()) {
                int amt = amounts.getOrDefault(cur, 0);
                if (amt > 0) lore.add("Â§a- Â§f" + amt + " Â§e" + cur.getDisplayName());
            }
            lore.add("");
            lore.add("Â§eClick to claim all");
        }

        meta.setLore(colorList(lore));
        icon.setItemMeta(meta);
        return icon;
    }

    // --------------------------------------------------------------------- Item builders
    private ItemStack glass(Material mat) {
        // Same blank-named pane as in fillEmpty. Menus that fill every slot before placing buttons
        // use this one.
        ItemStack pane = new ItemStack(mat);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            pane.setItemMeta(meta);
        }
        return pane;
    }

    private ItemStack button(Material mat, String name, String... lore) {
        // Both the name and each lore line pass through Messages.color. With no lore arguments,
        // the lore is set to an empty list.
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Messages.color(name));
            meta.setLore(colorList(Arrays.asList(lore)));
            it.setItemMeta(meta);
        }
        return it;
    }

    private static List<String> colorList(List<String> lines) {
        // Returns a new list of the same size and order. The input list is not modified.
        List<String> out = new ArrayList<>(lines.size());
        for (String s : lines) out.add(Messages.color(s));
        return out;
    }

    // --------------------------------------------------------------------- Shulker box inspector
    public Inventory buildInspect(Player viewer, Listing listing) {
        // The 36-slot view mirrors up to 27 shulker slots in the top three rows and keeps the
        // bottom row (27 to 35) for controls; the back button defaults to 31. A null listing, or
        // an item whose meta isn't a shulker-box block state, leaves the top rows empty. Contents
        // are cloned and empty shulker slots stay null.
        Inventory inv = Bukkit.createInventory(new TradePostHolder(TradePostHolder.Type.INSPECT), 36, Messages.get("gui.titles.inspect"));

        ItemStack shulker = (listing != null ? listing.item() : null);
        if (shulker != null && shulker.hasItemMeta() && shulker.getItemMeta() instanceof BlockStateMeta bsm) {
            BlockState state = bsm.getBlockState();
            if (state instanceof ShulkerBox box) {
                ItemStack[] contents = box.getInventory().getContents();
                for (int i = 0; i < Math.min(27, contents.length); i++) {
                    ItemStack it = contents[i];
                    inv.setItem(i, it == null ? null : it.clone());
                }
            }
        }

        // bottom row back button
        if (enabled("inspect.back")) inv.setItem(inspectSlot("back", 31),
                button(Messages.mat("tradepost.gui.items.inspect.back", Material.ARROW), msg("gui.buttons.back_alt", "&eBack"), msg("gui.lore.return_tradepost", "&7Return to TradePost")));

        return inv;
    }

}
