/*
 * Runs a player marketplace with three kinds of trade: fixed-price listings that are bought
 * outright, buy orders whose price is taken from the buyer up front and held until a seller fills
 * them, and sell orders that are bought directly. Listings, seller payouts, returned items and
 * material watchlists go to YAML or, when enabled, to MySQL, while orders and their deliveries are
 * always kept in the YAML file. Most changes call saveSafe. Two async timers also save every two
 * minutes and purge expired entries every five, and expired listing items are handed back on the
 * main thread. Money moves as currency items in player inventories, and payouts and some returns
 * wait in per-UUID queues until a claim method hands them out.
 */
package me.cheese.tradepost.tradepost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shared state lives in concurrent maps keyed by id or player UUID. Saving, loading, purging and
 * claiming order deliveries are synchronized on this manager, while buying and cancelling a single
 * listing use a per-id lock instead.
 */
public class TradePostManager {

    /**
     * Source of the config, logger, data folder and scheduler used throughout.
     */
    private final JavaPlugin plugin;
    /**
     * Supplies the suggested price for the minimum-price rule and is fed the material and amount
     * of each completed listing sale.
     */
    private final AuctionPriceManager priceManager;

    /**
     * tradepost.yml in the plugin data folder, the YAML store for everything and the only store
     * for orders.
     */
    private final File dataFile;
    /**
     * In-memory copy of the file that every save and load path reads and rewrites section by
     * section, which is why those methods are synchronized.
     */
    private final YamlConfiguration data;
    /**
     * Null unless MySQL started. initStorage and load reset it to null and clear mysqlEnabled when
     * connecting or loading fails, so later saves take the YAML path.
     */
    private TradePostMySQLStorage mysqlStorage;
    private boolean mysqlEnabled;

    /**
     * PERCENT takes taxPercent of the price, rounded up; FLAT takes taxFlatAmount whatever the
     * price.
     */
    private enum TaxMode { PERCENT, FLAT }
    /**
     * Decides whether the tax is added to the buyer's cost or taken out of the seller's payout.
     */
    private enum TaxPayer { BUYER, SELLER }

    /**
     * Active listings keyed by their 12-character id; an entry leaves on purchase, cancel, expiry
     * or admin removal.
     */
    private final Map<String, Listing> listings = new ConcurrentHashMap<>();
    /**
     * Buy orders whose price has already been taken from the buyer; expiry refunds it through
     * orderPendingPayouts.
     */
    private final Map<String, BuyOrder> buyOrders = new ConcurrentHashMap<>();
    /**
     * Sell orders keyed by id, each holding a copy of the offered item until it is bought,
     * cancelled or expires.
     */
    private final Map<String, SellOrder> sellOrders = new ConcurrentHashMap<>();
    /**
     * One lock per listing id so a buy and a cancel of the same listing run one after the other;
     * rebuilt whenever listings are loaded.
     */
    private final Map<String, ReentrantLock> listingLocks = new ConcurrentHashMap<>();

    // Payouts are stored per-seller and can be claimed when the seller is online/offline.
    private final Map<UUID, EnumMap<CurrencyType, Integer>> pendingPayouts = new ConcurrentHashMap<>();

    // Expired items are returned to seller; if seller offline, store encoded items for later retrieval.
    private final Map<UUID, List<String>> pendingReturns = new ConcurrentHashMap<>();
    /**
     * Currency owed from orders: filled buy orders pay sellers here, bought sell orders pay their
     * creators, and expired buy orders refund buyers here. Kept apart from pendingPayouts and
     * handed out by claimOrderDeliveries.
     */
    private final Map<UUID, EnumMap<CurrencyType, Integer>> orderPendingPayouts = new ConcurrentHashMap<>();
    /**
     * Encoded items owed from orders: goods for filled buy orders, items of expired sell orders
     * and order items that did not fit an inventory.
     */
    private final Map<UUID, List<String>> orderPendingReturns = new ConcurrentHashMap<>();
    /**
     * Chat messages for order creators who were offline, sent and removed by
     * flushOrderNotifications.
     */
    private final Map<UUID, List<String>> orderNotifications = new ConcurrentHashMap<>();

    // Config
    private volatile int listingLimitPerPlayer;
    /**
     * Lifetime of listings and orders in milliseconds; 0 turns expiry off everywhere isExpired is
     * used.
     */
    private volatile long expiryMillis;
    /**
     * When true, an expired listing can still be bought instead of being returned at purchase
     * time.
     */
    private volatile boolean allowExpiredPurchase;
    private volatile boolean confirmPurchase;
    /**
     * At least 1 after readConfig clamps it.
     */
    private volatile int confirmTimeoutSeconds;
    /**
     * Each set or list here is replaced whole by readConfig and never changed in place, so a
     * reader on another thread sees either the old or the new contents.
     */
    private volatile Set<Material> blockedMaterials = EnumSet.noneOf(Material.class);
    /**
     * Matched, after colours are stripped and text lowercased, against both lore and display
     * names.
     */
    private volatile List<String> blockedLoreContains = new ArrayList<>();
    /**
     * Filled from both blocked-name-contains and blocked-words, and checked against display names
     * only.
     */
    private volatile List<String> blockedNameContains = new ArrayList<>();

    // Material watchlist: UUID -> materials
    private final Map<UUID, Set<Material>> watchlist = new ConcurrentHashMap<>();

    // Flags
    private volatile boolean showBuyerToSeller;

    // Tax/market fees
    private volatile boolean taxEnabled;
    private volatile TaxMode taxMode;
    private volatile double taxPercent;
    private volatile int taxFlatAmount;
    /**
     * Gates isInspectable; when false, no item counts as inspectable.
     */
    private volatile boolean inspectEnabled;
    private volatile TaxPayer taxPayer;

    /**
     * Currency given to every new listing and order. Stored entries keep the currency they were
     * created with, and a null stored currency falls back to this one when saved.
     */
    private volatile CurrencyType defaultCurrency;

    /**
     * Startup order matters: readConfig sets defaultCurrency before initStorage may migrate data
     * that uses it, initStorage settles mysqlEnabled before load picks a store, and the purge runs
     * only once data is loaded. Ticks are 1/20 s, so 20*60*2 = 2400 ticks makes the save timer
     * fire every two minutes and 6000 ticks makes the purge fire every five, each first firing
     * after the same delay.
     */
    public TradePostManager(JavaPlugin plugin, AuctionPriceManager priceManager) {
        this.plugin = plugin;
        this.priceManager = Objects.requireNonNull(priceManager, "priceManager");

        // Ensure plugin data folder exists.
        File dataFolder = plugin.getDataFolder();
        // A failure to create the folder is only logged; later writes of tradepost.yml would then
        // fail and be logged by saveSafe.
        if (!dataFolder.exists()) {
            boolean created = dataFolder.mkdirs();
            if (!created) {
                plugin.getLogger().severe("[TradePost] Failed to create plugin data folder!");
            }
        }

        this.dataFile = new File(dataFolder, "tradepost.yml");
        // A missing file loads as an empty configuration, so a first start finds no data sections.
        this.data = YamlConfiguration.loadConfiguration(dataFile);

        readConfig();
        initStorage();
        load();
        // Only schedules a main-thread purge for the next tick; nothing is purged inside the
        // constructor.
        purgeExpiredListingsSync();

        // Periodic persistence.
        // Save is synchronized and uses concurrent maps.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::saveSafe, 20L * 60L * 2L, 20L * 60L * 2L);

        // Periodic purge for expired listings (async scan, main-thread deliveries).
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::purgeExpiredListingsSafe, 20L * 60L * 5L, 20L * 60L * 5L);
    }
    /**
     * Connects to MySQL when tradepost.storage.mysql.enabled is true and, on an empty database,
     * copies existing tradepost.yml data into it once. Any error during connect or migration,
     * including non-Exception throwables, leaves the manager on YAML for this run.
     */
    private void initStorage() {
        mysqlEnabled = plugin.getConfig().getBoolean("tradepost.storage.mysql.enabled", false);
        if (!mysqlEnabled) {
            mysqlStorage = null;
            return;
        }

        try {
            mysqlStorage = new TradePostMySQLStorage(plugin);
            mysqlStorage.connect();
            // Migration needs all three conditions: the flag (default true), a database with no
            // rows, and at least one of the four core sections present in the YAML. Orders are not
            // migrated because they stay in YAML.
            if (plugin.getConfig().getBoolean("tradepost.storage.mysql.migrate-yaml-if-empty", true)
                    && mysqlStorage.isEmpty()
                    && (data.contains("listings") || data.contains("payouts") || data.contains("returns") || data.contains("watchlist"))) {
                // Fills the in-memory maps from YAML so they can be written out; load later
                // refills them from MySQL.
                loadYaml();
                mysqlStorage.save(listings, pendingPayouts, pendingReturns, watchlist, defaultCurrency);
                plugin.getLogger().info("[TradePost] Migrated tradepost.yml data into MySQL.");
            }
        } catch (Throwable t) {
            plugin.getLogger().severe("[TradePost] MySQL storage failed to start: " + t.getMessage());
            plugin.getLogger().severe("[TradePost] Falling back to tradepost.yml storage for this startup.");
            mysqlEnabled = false;
            mysqlStorage = null;
        }
    }

    /**
     * Reads every setting into the volatile fields. A reload replaces the values but keeps
     * listings, orders and queued deliveries.
     */
    private void readConfig() {
        this.listingLimitPerPlayer = plugin.getConfig().getInt("tradepost.listingLimitPerPlayer", 10);
        // Expiry config: prefer tradepost.listing-expiry (supports "72h", "30m", "7d", "3600s", or 0 to disable).
        // If that key is absent, fall back to tradepost.listing-expiry-seconds, then tradepost.listingExpiryHours.
        Object expiryRaw = plugin.getConfig().get("tradepost.listing-expiry");
        // Worked values: the number 48 is taken as hours, giving 172,800,000 ms; "30m" gives 30 *
        // 60,000 = 1,800,000 ms; "7d" gives 604,800,000 ms; "1.5h" fails to parse and falls back
        // to listingExpiryHours.
        if (expiryRaw != null) {
            long millis = 0L;

            if (expiryRaw instanceof Number n) {
                // A plain number is treated as hours.
                long hours = n.longValue();
                millis = Math.max(0L, hours) * 60L * 60L * 1000L;
            } else {
                String s = String.valueOf(expiryRaw).trim().toLowerCase();
                // These words and the empty string turn expiry off.
                if (s.isEmpty() || s.equals("never") || s.equals("off") || s.equals("disabled") || s.equals("false") || s.equals("0")) {
                    millis = 0L;
                } else {
                    // Parse durations like: 90, 90s, 30m, 72h, 7d
                    try {
                        // A bare number such as "90" keeps this hours multiplier, giving
                        // 324,000,000 ms.
                        long mult = 60L * 60L * 1000L; // default hours
                        // ms is tested before s; otherwise "500ms" would lose only the s and then
                        // fail to parse "500m".
                        if (s.endsWith("ms")) {
                            mult = 1L;
                            s = s.substring(0, s.length() - 2).trim();
                        } else if (s.endsWith("s")) {
                            mult = 1000L;
                            s = s.substring(0, s.length() - 1).trim();
                        } else if (s.endsWith("m")) {
                            mult = 60L * 1000L;
                            s = s.substring(0, s.length() - 1).trim();
                        } else if (s.endsWith("h")) {
                            mult = 60L * 60L * 1000L;
                            s = s.substring(0, s.length() - 1).trim();
                        } else if (s.endsWith("d")) {
                            mult = 24L * 60L * 60L * 1000L;
                            s = s.substring(0, s.length() - 1).trim();
                        }
                        long v = Long.parseLong(s);
                        // A negative value becomes 0, which turns expiry off rather than expiring
                        // everything.
                        millis = Math.max(0L, v) * mult;
                    } catch (NumberFormatException ignored) {
                        // Last resort: fall back to tradepost.listingExpiryHours.
                        long hours = plugin.getConfig().getLong("tradepost.listingExpiryHours", 72L);
                        millis = Math.max(0L, hours) * 60L * 60L * 1000L;
                    }
                }
            }

            this.expiryMillis = millis;
        } else {
            // Only a positive seconds value is used; 0 or a negative value falls through to the
            // hours key, whose default 72 gives 259,200,000 ms.
            long seconds = plugin.getConfig().getLong("tradepost.listing-expiry-seconds", 0L);
            if (seconds > 0L) {
                this.expiryMillis = seconds * 1000L;
            } else {
                long hours = plugin.getConfig().getLong("tradepost.listingExpiryHours", 72L);
                this.expiryMillis = Math.max(0L, hours) * 60L * 60L * 1000L;
            }
        }

        this.allowExpiredPurchase = plugin.getConfig().getBoolean("tradepost.allowExpiredPurchase", false);
        this.confirmPurchase = plugin.getConfig().getBoolean("tradepost.confirmPurchase", true);
        // Clamped so a confirm window is never shorter than one second.
        this.confirmTimeoutSeconds = Math.max(1, plugin.getConfig().getInt("tradepost.confirmTimeoutSeconds", 10));

        Set<Material> m = EnumSet.noneOf(Material.class);
        // Unknown material names are dropped without a warning.
        for (String s : plugin.getConfig().getStringList("tradepost.blocked-items")) {
            if (s == null) continue;
            try {
                m.add(Material.valueOf(s.trim().toUpperCase()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        this.blockedMaterials = m;

        List<String> lore = new ArrayList<>();
        for (String s : plugin.getConfig().getStringList("tradepost.blocked-lore-contains")) {
            if (s == null) continue;
            String t = s.trim();
            if (!t.isEmpty()) lore.add(t);
        }
        this.blockedLoreContains = lore;

        // Accept both blocked-name-contains and blocked-words.
        List<String> name = new ArrayList<>();
        // Duplicates across the two keys are kept; they only cost an extra contains check.
        List<String> configuredNames = new ArrayList<>();
        configuredNames.addAll(plugin.getConfig().getStringList("tradepost.blocked-name-contains"));
        configuredNames.addAll(plugin.getConfig().getStringList("tradepost.blocked-words"));
        for (String s : configuredNames) {
            if (s == null) continue;
            String t = s.trim();
            if (!t.isEmpty()) name.add(t);
        }
        this.blockedNameContains = name;


        this.taxEnabled = plugin.getConfig().getBoolean("tradepost.tax.enabled", false);
        String modeRaw = plugin.getConfig().getString("tradepost.tax.mode", "PERCENT");
        TaxMode parsedMode;
        // An unknown mode name falls back to PERCENT.
        try {
            parsedMode = TaxMode.valueOf(modeRaw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            parsedMode = TaxMode.PERCENT;
        }
        this.taxMode = parsedMode;
        // Negative percent or flat amounts are raised to 0, so a tax can never add to a payout.
        this.taxPercent = Math.max(0.0, plugin.getConfig().getDouble("tradepost.tax.percent", 5.0));
        this.taxFlatAmount = Math.max(0, plugin.getConfig().getInt("tradepost.tax.flatAmount", 0));
        String payerRaw = plugin.getConfig().getString("tradepost.tax.payer", "BUYER");
        TaxPayer parsedPayer;
        // An unknown payer name falls back to BUYER.
        try {
            parsedPayer = TaxPayer.valueOf(payerRaw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            parsedPayer = TaxPayer.BUYER;
        }
        this.taxPayer = parsedPayer;

        this.showBuyerToSeller = plugin.getConfig().getBoolean("tradepost.sales.showBuyerToSeller", false);
        this.inspectEnabled = plugin.getConfig().getBoolean("tradepost.inspect.enabled", true);

        this.defaultCurrency = CurrencyType.parse(plugin.getConfig().getString("tradepost.defaultCurrency", "EMERALD"));
    }

    /**
     * New values apply from the next check. For example, a shorter expiry makes older listings
     * count as expired at the next purge.
     */
    public void reloadSettings() {
        readConfig();
    }

    /**
     * Returns a sorted copy, newest first, so callers can page through it while the map keeps
     * changing.
     */
    public Collection<Listing> getAllListings() {
        List<Listing> list = new ArrayList<>(listings.values());
        list.sort(Comparator.comparingLong(Listing::createdAt).reversed());
        return list;
    }

    public Listing getListing(String id) {
        return listings.get(id);
    }

    /**
     * A snapshot of the ids; listings added later do not appear in it.
     */
    public Set<String> getAllListingIds() {
        return new HashSet<>(listings.keySet());
    }

    /**
     * Sorted copy of the buy orders, newest first.
     */
    public Collection<BuyOrder> getAllBuyOrders() {
        List<BuyOrder> list = new ArrayList<>(buyOrders.values());
        list.sort(Comparator.comparingLong(BuyOrder::createdAt).reversed());
        return list;
    }

    public BuyOrder getBuyOrder(String id) {
        return buyOrders.get(id);
    }

    public Set<String> getAllBuyOrderIds() {
        return new HashSet<>(buyOrders.keySet());
    }

    /**
     * Sorted copy of the sell orders, newest first.
     */
    public Collection<SellOrder> getAllSellOrders() {
        List<SellOrder> list = new ArrayList<>(sellOrders.values());
        list.sort(Comparator.comparingLong(SellOrder::createdAt).reversed());
        return list;
    }

    public SellOrder getSellOrder(String id) {
        return sellOrders.get(id);
    }

    /**
     * Counts only this seller's unexpired listings, so expired ones awaiting purge do not use up
     * the limit. Example: a limit of 10 with 10 listings, 2 of them expired, leaves 8 active and
     * allows another.
     */
    public boolean canList(Player seller) {
        int limit = getListingLimitFor(seller);
        if (limit < 0) return true;
        long active = listings.values().stream()
                .filter(l -> l.seller().equals(seller.getUniqueId()))
                .filter(l -> !isExpired(l))
                .count();
        return active < limit;
    }

    /**
     * Returns -1 for unlimited. Otherwise it returns the larger of the config limit and the
     * highest number found in a tradepost.limit.<number> permission. Permissions can raise the
     * limit but never lower it: with config 10 and permissions limit.5 and limit.20 the result is
     * 20. Non-numeric tails other than unlimited are ignored.
     */
    private int getListingLimitFor(Player p) {
        // Default from config
        int best = listingLimitPerPlayer;

        // Exact permission: tradepost.limit.unlimited
        if (p.hasPermission("tradepost.limit.unlimited")) return -1;

        // Scan effective permissions for tradepost.limit.<number>
        for (PermissionAttachmentInfo perm : p.getEffectivePermissions()) {
            String s = perm.getPermission();
            if (!s.startsWith("tradepost.limit.")) continue;
            String tail = s.substring("tradepost.limit.".length()).trim();
            if (tail.equalsIgnoreCase("unlimited")) return -1;
            try {
                int v = Integer.parseInt(tail);
                if (v > best) best = v;
            } catch (NumberFormatException ignored) {
            }
        }
        return best;
    }

    /**
     * A null item counts as blocked, so callers that only test isBlocked reject it.
     */
    private boolean isBlockedMaterial(ItemStack item) {
        if (item == null) return true;
        return blockedMaterials.contains(item.getType());
    }

    /**
     * Checks the display name against both word lists merged, and the lore against the lore list
     * only. Both sides go through sanitize, so a config entry "FREE" matches a name "§cFree Stuff"
     * once it becomes "free stuff". Entries that are empty after sanitizing are skipped, since an
     * empty string is contained in every name.
     */
    boolean isBlockedNameOrLore(ItemStack item) {
        if (item == null) return false;
        if (!item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        if (meta.hasDisplayName() && (!blockedNameContains.isEmpty() || !blockedLoreContains.isEmpty())) {
            String name = sanitize(meta.getDisplayName());
            // Allow "contains" checks against name + words config.
            List<String> merged = new ArrayList<>(blockedNameContains);
            merged.addAll(blockedLoreContains);
            for (String bad : merged) {
                String b = sanitize(bad);
                if (!b.isEmpty() && name.contains(b)) return true;
            }
        }

        if (!blockedLoreContains.isEmpty() && meta.hasLore()) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                // Lore lines are joined with newlines, so a phrase split across two lines matches
                // only if the config entry includes the newline.
                String joined = sanitize(String.join("\n", lore));
                for (String bad : blockedLoreContains) {
                    String b = sanitize(bad);
                    if (!b.isEmpty() && joined.contains(b)) return true;
                }
            }
        }

        return false;
    }

    /**
     * True for null, blocked materials and blocked names or lore.
     */
    boolean isBlocked(ItemStack item) {
        return isBlockedMaterial(item) || isBlockedNameOrLore(item);
    }

    /**
     * ChatColor.stripColor removes § codes only, so & codes stay in the text and take part in
     * matching.
     */
    private String sanitize(String s) {
        if (s == null) return "";
        // Strip color codes and lowercase.
        return ChatColor.stripColor(s).toLowerCase();
    }

    /**
     * Checks run in this order: empty hand, blocked material, blocked words, listing limit,
     * minimum price. Each failure messages the seller and returns null. The listing is priced in
     * defaultCurrency as read on entry and stores a clone of the item, so the caller's stack is
     * not tied to it.
     */
    public Listing createListing(Player seller, ItemStack item, CurrencyType currency, int price) {
        final CurrencyType used = defaultCurrency;
        if (item == null || item.getType() == Material.AIR) {
            Messages.send(seller, "sell.put_item_first");
            return null;
        }
        if (isBlockedMaterial(item)) {
            Messages.send(seller, "sell.blocked_item");
            return null;
        }
        if (isBlockedNameOrLore(item)) {
            Messages.send(seller, "sell.blocked_words");
            return null;
        }
        if (!canList(seller)) {
            Messages.send(seller, "sell.limit_reached", "limit", String.valueOf(getListingLimitFor(seller)));
            return null;
        }

        int suggested = priceManager.getPrice(item.getType());
        // The minimum is half the suggested price and at least 1: a suggestion of 15 gives 7
        // through integer division, and 0 or 1 gives 1.
        int min = Math.max(1, suggested / 2);
        boolean enforceMin = plugin.getConfig().getBoolean("tradepost.minimumPrice.enabled", true);
        if (enforceMin && price < min) {
            Messages.send(seller, "sell.too_cheap", "min", String.valueOf(min), "currency", used.getDisplayName());
            return null;
        }

        // A random UUID without hyphens is 32 hex digits; the first 12 become the id, used both as
        // map key and YAML key.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Listing listing = new Listing(id, seller.getUniqueId(), item.clone(), used, price, System.currentTimeMillis());
        listings.put(id, listing);
        // The lock is registered at once so buy and cancel find one.
        listingLocks.put(id, new ReentrantLock());
        saveSafe();
        // Watchers are told only after the save, using the stored listing's price and currency.
        notifyWatchers(item.getType(), listing);
        return listing;
    }
    /**
     * The full price is taken from the buyer's inventory up front and held by the order, so
     * filling it later needs no payment from the buyer. Amount and price below 1 become 1. An air
     * or non-item material, or too little currency, returns null with nothing taken.
     */
    public BuyOrder createBuyOrder(Player buyer, Material material, int amount, int price) {
        if (buyer == null || material == null || material.isAir() || !material.isItem()) return null;
        amount = Math.max(1, amount);
        price = Math.max(1, price);
        CurrencyType used = defaultCurrency;
        if (!hasCurrency(buyer, used, price)) return null;
        takeCurrency(buyer, used, price);

        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        BuyOrder order = new BuyOrder(id, buyer.getUniqueId(), material, amount, used, price, System.currentTimeMillis());
        buyOrders.put(id, order);
        saveSafe();
        return order;
    }

    /**
     * Trades the seller's main-hand items for the buyer's held price; the order's creator cannot
     * fill it.
     */
    public boolean fulfillBuyOrder(Player seller, String id) {
        if (seller == null || id == null) return false;
        BuyOrder order = buyOrders.get(id);
        if (order == null) return false;
        if (order.buyer().equals(seller.getUniqueId())) return false;

        ItemStack hand = seller.getInventory().getItemInMainHand();
        // Only type and count are compared, so any main-hand stack of the material with at least
        // the ordered amount qualifies; extra items stay in the hand.
        if (hand.getType() != order.material() || hand.getAmount() < order.amount()) return false;

        // Conditional remove: if two sellers pass the checks at once, only one removal succeeds
        // and the other returns false before its hand is touched.
        if (!buyOrders.remove(id, order)) return false;
        hand.setAmount(hand.getAmount() - order.amount());
        // A stack reduced to 0 is replaced with an empty slot.
        seller.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? null : hand);

        // Goods and payment both go to order queues rather than inventories, and the buyer's held
        // price becomes the seller's order payout.
        addOrderReturn(order.buyer(), new ItemStack(order.material(), order.amount()));
        addOrderPayout(seller.getUniqueId(), order.currency(), order.price());
        notifyOrderCreator(order.buyer(), "§aYour buy order for §f" + order.amount() + " " + formatMaterialName(order.material().name()) + " §awas fulfilled by §e" + seller.getName() + "§a.");
        saveSafe();
        return true;
    }

    /**
     * Only the creator may cancel. The held price goes straight back to the buyer's inventory, and
     * overflow is dropped at their feet.
     */
    public boolean cancelBuyOrder(Player buyer, String id) {
        if (buyer == null || id == null) return false;
        BuyOrder order = buyOrders.get(id);
        if (order == null || !order.buyer().equals(buyer.getUniqueId())) return false;
        if (!buyOrders.remove(id, order)) return false;
        giveCurrency(buyer, order.currency(), order.price());
        saveSafe();
        return true;
    }

    /**
     * Unlike listings, there is no listing limit, minimum price or tax here; only blocked items
     * and empty stacks are refused, and a price below 1 becomes 1.
     */
    public SellOrder createSellOrder(Player seller, ItemStack item, int price) {
        if (seller == null || item == null || item.getType() == Material.AIR) return null;
        if (isBlocked(item)) return null;
        price = Math.max(1, price);
        CurrencyType used = defaultCurrency;
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        SellOrder order = new SellOrder(id, seller.getUniqueId(), item.clone(), used, price, System.currentTimeMillis());
        sellOrders.put(id, order);
        saveSafe();
        return order;
    }

    /**
     * The balance is checked before the conditional remove, so a buyer without funds leaves the
     * order in place. Creators cannot buy their own order, and expired orders are refused.
     */
    public boolean buySellOrder(Player buyer, String id) {
        if (buyer == null || id == null) return false;
        SellOrder order = sellOrders.get(id);
        if (order == null || order.seller().equals(buyer.getUniqueId()) || isExpired(order)) return false;
        if (!hasCurrency(buyer, order.currency(), order.price())) return false;
        if (!sellOrders.remove(id, order)) return false;

        // Payment is the bare price, because sell orders never carry tax.
        takeCurrency(buyer, order.currency(), order.price());
        Map<Integer, ItemStack> overflow = buyer.getInventory().addItem(order.item().clone());
        overflow.values().forEach(it -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), it));
        addOrderPayout(order.seller(), order.currency(), order.price());
        notifyOrderCreator(order.seller(), "§aYour sell order for §f" + formatMaterialName(order.item().getType().name()) + " §awas purchased by §e" + buyer.getName() + "§a.");
        saveSafe();
        return true;
    }

    /**
     * Returns a copy of the held item for the caller to give back, or null when the order is
     * missing, belongs to someone else or was just taken.
     */
    public ItemStack cancelSellOrder(UUID seller, String id) {
        if (seller == null || id == null) return null;
        SellOrder order = sellOrders.get(id);
        if (order == null || !order.seller().equals(seller)) return null;
        if (!sellOrders.remove(id, order)) return null;
        saveSafe();
        return order.item().clone();
    }
    /**
     * Holds the listing's lock for the whole purchase, so a concurrent buy or cancel of the same
     * id waits and then finds the listing gone. Payment is taken before removal. If the listing is
     * missing at removal the buyer is refunded, and if delivery throws the buyer is refunded and
     * the listing is put back.
     */
    public boolean buy(Player buyer, String id) {
        // putIfAbsent followed by get makes concurrent callers share one lock even when the id had
        // none yet.
        listingLocks.putIfAbsent(id, new ReentrantLock());
        ReentrantLock lock = listingLocks.get(id);
        lock.lock();
        try {
            Listing l = listings.get(id);
            if (l == null) return false;
            if (l.seller().equals(buyer.getUniqueId())) return false;

            // Skipped entirely when allowExpiredPurchase is true, so expired listings stay buyable
            // until a purge removes them.
            if (!allowExpiredPurchase && isExpired(l)) {
                // expired; cannot buy. Remove it and return the item to the seller.
                listings.remove(id);
                listingLocks.remove(id);
                addPendingReturn(l.seller(), l.item().clone());
                saveSafe();
                return false;
            }

            // The cost includes the tax only when the buyer pays it. A seller-paid tax comes out
            // of the payout in getSellerNetPayout instead.
            int buyerCost = getBuyerTotalCost(l);
            // Example with a 5% tax on a price of 130: the buyer pays 137 when BUYER pays and 130
            // when SELLER pays.
            if (!hasCurrency(buyer, l.currency(), buyerCost)) return false;

            // Take buyer payment first.
            takeCurrency(buyer, l.currency(), buyerCost);

            // Remove listing atomically.
            Listing removed = listings.remove(id);
            listingLocks.remove(id);
            saveSafe();
            if (removed == null) {
                // Race: listing disappeared between checks; refund buyer to keep balances consistent.
                giveCurrency(buyer, l.currency(), buyerCost);
                return false;
            }

            try {
                // Give item to buyer (drop overflow on their location).
                Map<Integer, ItemStack> overflow = buyer.getInventory().addItem(removed.item().clone());
                overflow.values().forEach(it -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), it));

                // Queue seller payout (after tax if taxEnabled). Seller can claim later if offline.
                addPendingPayout(removed.seller(), removed.currency(), getSellerNetPayout(removed));
                // Each completed sale feeds the suggested price of that material.
                priceManager.recordSale(removed.item().getType(), removed.item().getAmount());

                // Notify seller if online.
                try {
                    Player seller = Bukkit.getPlayer(removed.seller());
                    if (seller != null && seller.isOnline()) {
                        String itemName = removed.item().hasItemMeta() && removed.item().getItemMeta() != null && removed.item().getItemMeta().hasDisplayName()
                                ? removed.item().getItemMeta().getDisplayName()
                                : formatMaterialName(removed.item().getType().name());
                        int net = getSellerNetPayout(removed);
                        // The tax note appears only when tax changed the seller's net, that is
                        // when the seller pays; with a price of 130 at 5% it shows 123.
                        String taxNote = (taxEnabled && net != removed.price()) ? (" §7(after tax: §e" + net + " " + removed.currency().getDisplayName() + "§7)") : "";
                        String buyerNote = showBuyerToSeller ? (" §7(bought by §f" + buyer.getName() + "§7)") : "";
                        Messages.send(
                                seller,
                                "sale.sold",
                                "item", itemName,
                                "price", String.valueOf(removed.price()),
                                "currency", removed.currency().getDisplayName(),
                                "buyer_note", buyerNote,
                                "tax_note", taxNote
                        );
                    }
                } catch (Throwable t) {
                    // A failed notice is only logged; the sale stands.
                    plugin.getLogger().warning("[TradePost] Failed to notify seller: " + t.getMessage());
                }

                return true;
            } catch (Throwable t) {
                // Refund buyer and restore listing if delivery fails so items/currency are not lost.
                plugin.getLogger().severe("[TradePost] Delivery failed for listing " + id + ": " + t.getMessage());
                // The refund uses buyerCost, the amount actually taken, so a buyer-paid tax comes
                // back too.
                giveCurrency(buyer, removed.currency(), buyerCost);
                listings.put(id, removed);
                listingLocks.putIfAbsent(id, new ReentrantLock());
                saveSafe();
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the seller can cancel. A clone of the item is returned for the caller to hand back, and
     * null means nothing was removed.
     */
    public ItemStack cancelListing(UUID seller, String id) {
        listingLocks.putIfAbsent(id, new ReentrantLock());
        ReentrantLock lock = listingLocks.get(id);
        lock.lock();
        try {
            Listing l = listings.get(id);
            if (l == null) return null;
            if (!l.seller().equals(seller)) return null;

            listings.remove(id);
            listingLocks.remove(id);
            saveSafe();
            return l.item().clone();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Age counts from createdAt. With a 72h expiry, a listing created exactly 72 hours ago is
     * already expired because the test is >=.
     */
    public boolean isExpired(Listing l) {
        return expiryMillis > 0 && (System.currentTimeMillis() - l.createdAt()) >= expiryMillis;
    }

    /**
     * Same rule as listings, so orders share the listing expiry setting.
     */
    public boolean isExpired(BuyOrder order) {
        return expiryMillis > 0 && (System.currentTimeMillis() - order.createdAt()) >= expiryMillis;
    }

    /**
     * Same rule as listings and buy orders.
     */
    public boolean isExpired(SellOrder order) {
        return expiryMillis > 0 && (System.currentTimeMillis() - order.createdAt()) >= expiryMillis;
    }

    /**
     * Errors are logged as a warning instead of propagating into the repeating scheduler task.
     */
    private void purgeExpiredListingsSafe() {
        // Runs on async scheduler.
        try {
            purgeExpiredListingsAsyncScan();
        } catch (Throwable t) {
            plugin.getLogger().warning("[TradePost] purgeExpiredListingsSafe failed: " + t.getMessage());
        }
    }

    /**
     * Used once at startup; the purge runs on the next server tick.
     */
    private void purgeExpiredListingsSync() {
        // Run on main thread to avoid Bukkit API thread restrictions during plugin enable.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                purgeExpiredListingsMainThreadDeliveries();
            } catch (Throwable t) {
                plugin.getLogger().warning("[TradePost] purgeExpiredListingsSync failed: " + t.getMessage());
            }
        });
    }

    /**
     * Removes expired listings, buy orders and sell orders while iterating; ConcurrentHashMap
     * iterators allow this without ConcurrentModificationException. Expired buy orders refund
     * their held price as order payouts and expired sell orders queue their item as an order
     * return, neither touching an inventory. Listing items are gathered in toReturn and handed out
     * by a main-thread task, because player inventories belong to the server thread.
     */
    private synchronized void purgeExpiredListingsAsyncScan() {
        List<Map.Entry<UUID, ItemStack>> toReturn = new ArrayList<>();
        boolean changed = false;

        for (Map.Entry<String, Listing> entry : listings.entrySet()) {
            String id = entry.getKey();
            Listing l = entry.getValue();
            if (!isExpired(l)) continue;
            if (!listings.remove(id, l)) continue; // changed by another thread
            listingLocks.remove(id);
            changed = true;
            toReturn.add(Map.entry(l.seller(), l.item().clone()));
        }

        for (Map.Entry<String, BuyOrder> entry : buyOrders.entrySet()) {
            String id = entry.getKey();
            BuyOrder order = entry.getValue();
            if (!isExpired(order) || !buyOrders.remove(id, order)) continue;
            changed = true;
            addOrderPayout(order.buyer(), order.currency(), order.price());
        }
        for (Map.Entry<String, SellOrder> entry : sellOrders.entrySet()) {
            String id = entry.getKey();
            SellOrder order = entry.getValue();
            if (!isExpired(order) || !sellOrders.remove(id, order)) continue;
            changed = true;
            addOrderReturn(order.seller(), order.item().clone());
        }

        // The save runs before the main-thread delivery task does.
        if (changed) saveSafe();
        if (toReturn.isEmpty()) return;

        // Deliver items on main thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Map.Entry<UUID, ItemStack> r : toReturn) {
                UUID sellerId = r.getKey();
                ItemStack itemToReturn = r.getValue();
                Player seller = Bukkit.getPlayer(sellerId);
                // Online sellers get the item at once with overflow dropped; offline sellers have
                // it queued in pendingReturns.
                if (seller != null && seller.isOnline()) {
                    Map<Integer, ItemStack> overflow = seller.getInventory().addItem(itemToReturn);
                    overflow.values().forEach(o -> seller.getWorld().dropItemNaturally(seller.getLocation(), o));
                    Messages.send(seller, "listing.expired_returned_one");
                } else {
                    // Offline: store for later retrieval.
                    addPendingReturn(sellerId, itemToReturn);
                }
            }
        });
    }

    /**
     * Makes the same removals as the async scan, but delivers listing items inline because it
     * already runs on the main thread.
     */
    private synchronized void purgeExpiredListingsMainThreadDeliveries() {
        boolean changed = false;

        for (Map.Entry<String, Listing> entry : listings.entrySet()) {
            String id = entry.getKey();
            Listing l = entry.getValue();
            if (!isExpired(l)) continue;
            if (!listings.remove(id, l)) continue; // changed by another thread
            listingLocks.remove(id);
            changed = true;

            UUID sellerId = l.seller();
            ItemStack itemToReturn = l.item().clone();
            Player seller = Bukkit.getPlayer(sellerId);
            if (seller != null && seller.isOnline()) {
                Map<Integer, ItemStack> overflow = seller.getInventory().addItem(itemToReturn);
                overflow.values().forEach(o -> seller.getWorld().dropItemNaturally(seller.getLocation(), o));
                Messages.send(seller, "listing.expired_returned_one");
            } else {
                addPendingReturn(sellerId, itemToReturn);
            }
        }

        for (Map.Entry<String, BuyOrder> entry : buyOrders.entrySet()) {
            String id = entry.getKey();
            BuyOrder order = entry.getValue();
            if (!isExpired(order) || !buyOrders.remove(id, order)) continue;
            changed = true;
            addOrderPayout(order.buyer(), order.currency(), order.price());
        }
        for (Map.Entry<String, SellOrder> entry : sellOrders.entrySet()) {
            String id = entry.getKey();
            SellOrder order = entry.getValue();
            if (!isExpired(order) || !sellOrders.remove(id, order)) continue;
            changed = true;
            addOrderReturn(order.seller(), order.item().clone());
        }

        if (changed) saveSafe();
    }

    /**
     * Hands out every positive currency balance as items, then drops the whole entry, so zero or
     * negative amounts are discarded too. Returns false when nothing is owed. Currency that does
     * not fit is dropped at the player's feet by giveCurrency. Example: a balance of {EMERALD=50}
     * adds 50 emeralds.
     */
    public boolean claimPayouts(Player player) {
        UUID uuid = player.getUniqueId();
        EnumMap<CurrencyType, Integer> map = pendingPayouts.get(uuid);
        if (map == null || map.isEmpty()) return false;

        boolean claimedAny = false;

        for (Map.Entry<CurrencyType, Integer> e : map.entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0) continue;
            giveCurrency(player, e.getKey(), e.getValue());
            claimedAny = true;
        }

        pendingPayouts.remove(uuid);
        saveSafe();
        return claimedAny;
    }

    /**
     * Returns a copy, so callers can show it without changing what is owed; it is empty when
     * nothing is owed.
     */
    public EnumMap<CurrencyType, Integer> getPendingPayouts(UUID seller) {
        EnumMap<CurrencyType, Integer> map = pendingPayouts.get(seller);
        return map == null ? new EnumMap<>(CurrencyType.class) : new EnumMap<>(map);
    }

    /**
     * Sums into the seller's balance per currency, so sales of 30 and 20 leave 50. Non-positive
     * amounts are ignored and a null currency counts as defaultCurrency.
     */
    private void addPendingPayout(UUID seller, CurrencyType currency, int amount) {
        if (amount <= 0) return;
        CurrencyType type = currency == null ? defaultCurrency : currency;
        pendingPayouts.computeIfAbsent(seller, k -> new EnumMap<>(CurrencyType.class)).merge(type, amount, Integer::sum);
    }

    /**
     * Decodes and gives every stored item, dropping overflow. Entries are removed as they are
     * read, so an item that fails to decode is discarded rather than retried. The all-returned
     * message is sent whenever the list was non-empty.
     */
    public boolean deliverReturns(Player player) {
        UUID uuid = player.getUniqueId();
        List<String> encoded = pendingReturns.get(uuid);
        if (encoded == null || encoded.isEmpty()) return false;

        // Iteration holds the list's own monitor, as iterating a synchronizedList requires.
        synchronized (encoded) {
            Iterator<String> it = encoded.iterator();
            while (it.hasNext()) {
                String raw = it.next();
                ItemStack item = ItemStackBase64.decode(raw);
                it.remove();
                if (item == null) continue;
                Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
                overflow.values().forEach(o -> player.getWorld().dropItemNaturally(player.getLocation(), o));
            }
        }

        pendingReturns.remove(uuid);
        saveSafe();
        Messages.send(player, "listing.expired_returned_all");
        return true;
    }

    /**
     * Whatever does not fit is queued in pendingReturns instead of dropped, and only then is data
     * saved.
     */
    public void giveReturnOrStore(Player player, ItemStack item) {
        if (player == null || item == null || item.getType().isAir()) return;
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        if (overflow.isEmpty()) return;
        overflow.values().forEach(it -> addPendingReturn(player.getUniqueId(), it));
        saveSafe();
    }

    /**
     * Copy of the order balances; empty when none are owed.
     */
    public EnumMap<CurrencyType, Integer> getOrderPendingPayouts(UUID player) {
        EnumMap<CurrencyType, Integer> map = orderPendingPayouts.get(player);
        return map == null ? new EnumMap<>(CurrencyType.class) : new EnumMap<>(map);
    }

    /**
     * Decodes copies for display and leaves the stored entries in place; undecodable or air
     * entries are left out.
     */
    public List<ItemStack> getOrderPendingReturns(UUID player) {
        List<String> encoded = orderPendingReturns.get(player);
        if (encoded == null || encoded.isEmpty()) return Collections.emptyList();
        List<ItemStack> out = new ArrayList<>();
        synchronized (encoded) {
            for (String s : encoded) {
                ItemStack item = ItemStackBase64.decode(s);
                if (item != null && !item.getType().isAir()) out.add(item.clone());
            }
        }
        return out;
    }

    /**
     * True when any order payout is positive or any order return is queued; queued notifications
     * are not counted.
     */
    public boolean hasOrderDeliveries(UUID player) {
        EnumMap<CurrencyType, Integer> payouts = orderPendingPayouts.get(player);
        if (payouts != null && payouts.values().stream().anyMatch(v -> v != null && v > 0)) return true;
        List<String> returns = orderPendingReturns.get(player);
        return returns != null && !returns.isEmpty();
    }

    /**
     * The payout entry is removed even if every value in it was zero or less. Saves only when
     * something was actually handed out. Synchronized like the async purge, so a refund it queues
     * lands before or after a claim, never between handing out and removing.
     */
    public synchronized boolean claimOrderDeliveries(Player player) {
        UUID uuid = player.getUniqueId();
        boolean claimedAny = false;

        EnumMap<CurrencyType, Integer> payouts = orderPendingPayouts.get(uuid);
        if (payouts != null && !payouts.isEmpty()) {
            for (Map.Entry<CurrencyType, Integer> e : payouts.entrySet()) {
                if (e.getValue() == null || e.getValue() <= 0) continue;
                giveCurrency(player, e.getKey(), e.getValue());
                claimedAny = true;
            }
            orderPendingPayouts.remove(uuid);
        }

        List<String> encoded = orderPendingReturns.get(uuid);
        if (encoded != null && !encoded.isEmpty()) {
            synchronized (encoded) {
                Iterator<String> it = encoded.iterator();
                while (it.hasNext()) {
                    String raw = it.next();
                    ItemStack item = ItemStackBase64.decode(raw);
                    // Each entry is removed before it is handed out, so one that fails to decode
                    // or is air is discarded.
                    it.remove();
                    if (item == null || item.getType().isAir()) continue;
                    Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
                    overflow.values().forEach(o -> player.getWorld().dropItemNaturally(player.getLocation(), o));
                    claimedAny = true;
                }
            }
            // The drained list is removed whole, so the player's key disappears from the next
            // save.
            orderPendingReturns.remove(uuid);
        }

        if (claimedAny) saveSafe();
        return claimedAny;
    }

    /**
     * Removing the list before sending means each message is shown once, even if this is called
     * twice in a row. Data is saved only when messages were removed, and the claim reminder is
     * sent whenever deliveries remain.
     */
    public void flushOrderNotifications(Player player) {
        UUID uuid = player.getUniqueId();
        List<String> messages = orderNotifications.remove(uuid);
        if (messages != null && !messages.isEmpty()) {
            synchronized (messages) {
                for (String msg : messages) player.sendMessage(Messages.color(msg));
            }
            saveSafe();
        }
        if (hasOrderDeliveries(uuid)) {
            player.sendMessage(Messages.color("§eYou have fulfilled orders waiting to be claimed. Use §6/ah orders§e."));
        }
    }

    /**
     * Shares the manager's monitor with claimOrderDeliveries and the purges, and merges like
     * addPendingPayout: two refunds of 16 in one currency make 32.
     */
    private synchronized void addOrderPayout(UUID player, CurrencyType currency, int amount) {
        if (player == null || amount <= 0) return;
        CurrencyType type = currency == null ? defaultCurrency : currency;
        orderPendingPayouts.computeIfAbsent(player, k -> new EnumMap<>(CurrencyType.class)).merge(type, amount, Integer::sum);
    }

    /**
     * Items are stored encoded; one that encodes to null or empty is dropped silently. The list is
     * synchronized because claimOrderDeliveries iterates it under its monitor.
     */
    private void addOrderReturn(UUID player, ItemStack item) {
        if (player == null || item == null || item.getType().isAir()) return;
        String encoded = ItemStackBase64.encode(item);
        if (encoded == null || encoded.isEmpty()) return;
        orderPendingReturns.computeIfAbsent(player, k -> Collections.synchronizedList(new ArrayList<>())).add(encoded);
    }

    /**
     * Order counterpart of giveReturnOrStore: overflow goes to orderPendingReturns.
     */
    public void giveOrderReturnOrStore(Player player, ItemStack item) {
        if (player == null || item == null || item.getType().isAir()) return;
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        if (overflow.isEmpty()) return;
        overflow.values().forEach(it -> addOrderReturn(player.getUniqueId(), it));
        saveSafe();
    }

    /**
     * Online creators get the message plus a claim reminder at once. Offline creators have the raw
     * text queued and shown later by flushOrderNotifications, which applies the same colour
     * conversion.
     */
    private void notifyOrderCreator(UUID player, String message) {
        if (player == null || message == null || message.isBlank()) return;
        Player online = Bukkit.getPlayer(player);
        if (online != null && online.isOnline()) {
            online.sendMessage(Messages.color(message));
            online.sendMessage(Messages.color("§eYou have fulfilled orders waiting to be claimed. Use §6/ah orders§e."));
        } else {
            orderNotifications.computeIfAbsent(player, k -> Collections.synchronizedList(new ArrayList<>())).add(message);
        }
    }


    /**
     * Sums all stacks of the currency material in the inventory contents; returns 0 for a null
     * player or type.
     */
    public int countCurrency(Player p, CurrencyType type) {
        if (p == null || type == null) return 0;
        return Arrays.stream(p.getInventory().getContents())
                .filter(Objects::nonNull)
                .filter(it -> it.getType() == type.getMaterial())
                .mapToInt(ItemStack::getAmount)
                .sum();
    }

    /**
     * Same sum as countCurrency compared with amount, so an amount of 0 always passes.
     */
    private boolean hasCurrency(Player p, CurrencyType type, int amount) {
        return Arrays.stream(p.getInventory().getContents())
                .filter(Objects::nonNull)
                .filter(it -> it.getType() == type.getMaterial())
                .mapToInt(ItemStack::getAmount)
                .sum() >= amount;
    }

    public boolean isInspectEnabled() {
        return inspectEnabled;
    }

    /**
     * Needs inspection turned on, a non-air item whose material name ends in SHULKER_BOX (covering
     * every coloured variant), and meta carrying a ShulkerBox block state.
     */
    public boolean isInspectable(ItemStack item) {
        if (!inspectEnabled) return false;
        if (item == null || item.getType().isAir()) return false;
        if (!item.getType().name().endsWith("SHULKER_BOX")) return false;
        if (!(item.getItemMeta() instanceof BlockStateMeta bsm)) return false;
        return bsm.getBlockState() instanceof ShulkerBox;
    }

    public boolean isTaxEnabled() {
        return taxEnabled;
    }

    /**
     * Tax on the listing price whoever pays it; 0 when tax is off.
     */
    public int getTaxAmount(Listing listing) {
        if (!taxEnabled || listing == null) return 0;
        return computeTax(Math.max(0, listing.price()));
    }

    /**
     * Price plus tax only when the buyer pays. The sum is built as a long and capped at
     * Integer.MAX_VALUE, so a huge price cannot wrap negative.
     */
    public int getBuyerTotalCost(Listing listing) {
        if (listing == null) return 0;
        int price = Math.max(0, listing.price());
        int tax = taxEnabled && taxPayer == TaxPayer.BUYER ? computeTax(price) : 0;
        long total = (long) price + tax;
        if (total > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) total;
    }

    /**
     * Price minus tax only when the seller pays, never below 0.
     */
    public int getSellerNetPayout(Listing listing) {
        if (listing == null) return 0;
        int price = Math.max(0, listing.price());
        int tax = taxEnabled && taxPayer == TaxPayer.SELLER ? computeTax(price) : 0;
        return Math.max(0, price - tax);
    }

    public boolean buyerPaysTax() {
        return taxEnabled && taxPayer == TaxPayer.BUYER;
    }

    /**
     * PERCENT rounds up: 5% of 130 is 6.5, giving 7, and 5% of 10 is 0.5, giving 1. FLAT ignores
     * the price, but when the seller pays it is capped at the price, so a flat 10 on a price of 4
     * takes 4 and leaves the seller 0. A buyer-paid flat tax is not capped, so the same sale costs
     * the buyer 14.
     */
    private int computeTax(int price) {
        if (!taxEnabled) return 0;
        if (price <= 0) return 0;
        int tax;
        if (taxMode == TaxMode.FLAT) {
            tax = taxFlatAmount;
        } else {
            tax = (int) Math.ceil(price * (taxPercent / 100.0));
        }
        tax = Math.max(0, tax);
        if (taxPayer == TaxPayer.SELLER) tax = Math.min(tax, price);
        return tax;
    }

    /**
     * Removes amount from stacks in slot order, emptying each before moving on: taking 70 from
     * stacks of 64 and 10 empties the first and leaves 4 in the second. It does not report a
     * shortfall, so callers test hasCurrency first. The edited array is written back and the
     * client refreshed.
     */
    private void takeCurrency(Player p, CurrencyType type, int amount) {
        int remaining = amount;
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack it = contents[i];
            if (it == null) continue;
            if (it.getType() != type.getMaterial()) continue;
            int take = Math.min(remaining, it.getAmount());
            it.setAmount(it.getAmount() - take);
            remaining -= take;
            if (it.getAmount() <= 0) contents[i] = null;
        }
        p.getInventory().setContents(contents);
        p.updateInventory();
    }

    /**
     * Asks addItem for amount items, which it spreads across slots; whatever is left is dropped at
     * the player. Non-positive amounts do nothing.
     */
    private void giveCurrency(Player p, CurrencyType type, int amount) {
        if (amount <= 0) return;
        Map<Integer, ItemStack> overflow = p.getInventory().addItem(new ItemStack(type.getMaterial(), amount));
        overflow.values().forEach(it -> p.getWorld().dropItemNaturally(p.getLocation(), it));
    }

    /**
     * DIAMOND_SWORD becomes Diamond Sword; empty pieces from doubled underscores are skipped.
     */
    private String formatMaterialName(String name) {
        String[] parts = name.toLowerCase(Locale.ENGLISH).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Public entry point for persisting. Errors are logged as a warning and swallowed, so a failed
     * save never undoes the change that triggered it. Runs on whichever thread calls it, including
     * the async timer.
     */
    public void saveSafe() {
        try {
            save();
        } catch (Throwable t) {
            plugin.getLogger().warning("[TradePost] saveSafe failed: " + t.getMessage());
        }
    }

    /**
     * With MySQL, listings, payouts, returns and the watchlist go to the database and the order
     * sections to YAML. Otherwise every section is cleared and rewritten from the maps, so removed
     * entries disappear from the file.
     */
    private synchronized void save() throws Exception {
        if (mysqlEnabled && mysqlStorage != null) {
            mysqlStorage.save(listings, pendingPayouts, pendingReturns, watchlist, defaultCurrency);
            saveOrdersYamlOnly();
            return;
        }
        // Clear + rewrite
        data.set("listings", null);
        data.set("buyOrders", null);
        data.set("sellOrders", null);
        data.set("orderPayouts", null);
        data.set("orderReturns", null);
        data.set("orderNotifications", null);
        data.set("payouts", null);
        data.set("returns", null);
        data.set("watchlist", null);

        // Returns are written as the already-encoded string lists, one list per seller UUID.
        for (Map.Entry<UUID, List<String>> entry : pendingReturns.entrySet()) {
            data.set("returns." + entry.getKey(), entry.getValue());
        }

        for (Listing l : listings.values()) {
            String path = "listings." + l.id();
            data.set(path + ".seller", l.seller().toString());
            data.set(path + ".currency", (l.currency() == null ? defaultCurrency.name() : l.currency().name()));
            data.set(path + ".price", l.price());
            data.set(path + ".createdAt", l.createdAt());
            data.set(path + ".item", ItemStackBase64.encode(l.item()));
        }

        saveBuyOrdersToData();
        saveSellOrdersToData();
        saveOrderDeliveriesToData();

        // Save payouts (nested by currency)
        for (Map.Entry<UUID, EnumMap<CurrencyType, Integer>> e : pendingPayouts.entrySet()) {
            UUID seller = e.getKey();
            EnumMap<CurrencyType, Integer> map = e.getValue();
            if (seller == null || map == null || map.isEmpty()) continue;
            for (Map.Entry<CurrencyType, Integer> cur : map.entrySet()) {
                // Zero or negative balances are not written, so they are gone after a restart.
                if (cur.getValue() == null || cur.getValue() <= 0) continue;
                data.set("payouts." + seller + "." + cur.getKey().name(), cur.getValue());
            }
        }

        // Save watchlist
        for (Map.Entry<UUID, Set<Material>> e : watchlist.entrySet()) {
            UUID u = e.getKey();
            Set<Material> set = e.getValue();
            if (u == null || set == null || set.isEmpty()) continue;
            List<String> mats = new ArrayList<>();
            for (Material m : set) {
                if (m == null) continue;
                mats.add(m.name());
            }
            if (!mats.isEmpty()) data.set("watchlist." + u, mats);
        }

        // A single write of the whole file per save.
        data.save(dataFile);
    }

    /**
     * Leaves the listings, payouts, returns and watchlist sections of the file as they are.
     */
    private synchronized void saveOrdersYamlOnly() throws Exception {
        data.set("buyOrders", null);
        data.set("sellOrders", null);
        data.set("orderPayouts", null);
        data.set("orderReturns", null);
        data.set("orderNotifications", null);
        saveBuyOrdersToData();
        saveSellOrdersToData();
        saveOrderDeliveriesToData();
        data.save(dataFile);
    }

    /**
     * Layout: buyOrders.<id>.buyer, material, amount, currency, price and createdAt. The caller
     * clears the section first.
     */
    private void saveBuyOrdersToData() {
        for (BuyOrder order : buyOrders.values()) {
            String path = "buyOrders." + order.id();
            data.set(path + ".buyer", order.buyer().toString());
            data.set(path + ".material", order.material().name());
            data.set(path + ".amount", order.amount());
            data.set(path + ".currency", (order.currency() == null ? defaultCurrency.name() : order.currency().name()));
            data.set(path + ".price", order.price());
            data.set(path + ".createdAt", order.createdAt());
        }
    }

    /**
     * Same layout as listings: sellOrders.<id>.seller, currency, price, createdAt and the item
     * encoded as Base64.
     */
    private void saveSellOrdersToData() {
        for (SellOrder order : sellOrders.values()) {
            String path = "sellOrders." + order.id();
            data.set(path + ".seller", order.seller().toString());
            data.set(path + ".currency", (order.currency() == null ? defaultCurrency.name() : order.currency().name()));
            data.set(path + ".price", order.price());
            data.set(path + ".createdAt", order.createdAt());
            data.set(path + ".item", ItemStackBase64.encode(order.item()));
        }
    }

    /**
     * Returns and notices are written as string lists under each UUID. Payouts are written as
     * orderPayouts.<uuid>.<CURRENCY> = amount, leaving out non-positive amounts.
     */
    private void saveOrderDeliveriesToData() {
        for (Map.Entry<UUID, List<String>> entry : orderPendingReturns.entrySet()) {
            data.set("orderReturns." + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<UUID, List<String>> entry : orderNotifications.entrySet()) {
            data.set("orderNotifications." + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<UUID, EnumMap<CurrencyType, Integer>> e : orderPendingPayouts.entrySet()) {
            UUID player = e.getKey();
            EnumMap<CurrencyType, Integer> map = e.getValue();
            if (player == null || map == null || map.isEmpty()) continue;
            for (Map.Entry<CurrencyType, Integer> cur : map.entrySet()) {
                if (cur.getValue() == null || cur.getValue() <= 0) continue;
                data.set("orderPayouts." + player + "." + cur.getKey().name(), cur.getValue());
            }
        }
    }

    /**
     * On MySQL, listing locks are rebuilt because the store fills only the data maps. Buy and sell
     * orders and their deliveries (order payouts, returns and notices) are always read from YAML.
     */
    private synchronized void load() {
        if (mysqlEnabled && mysqlStorage != null) {
            try {
                mysqlStorage.load(listings, pendingPayouts, pendingReturns, watchlist, defaultCurrency);
                listingLocks.clear();
                for (String id : listings.keySet()) {
                    listingLocks.put(id, new ReentrantLock());
                }
                loadBuyOrdersYaml();
                loadSellOrdersYaml();
                loadOrderDeliveriesYaml();
                return;
            } catch (Throwable t) {
                plugin.getLogger().severe("[TradePost] Failed to load MySQL data: " + t.getMessage());
                plugin.getLogger().severe("[TradePost] Falling back to tradepost.yml data for this startup.");
                mysqlEnabled = false;
                mysqlStorage = null;
            }
        }
        loadYaml();
    }

    /**
     * Clears listings, payouts, returns, the watchlist and both order maps, then rebuilds them
     * from data; order deliveries are cleared inside loadOrderDeliveriesYaml.
     */
    private synchronized void loadYaml() {
        listings.clear();
        pendingPayouts.clear();
        listingLocks.clear();
        pendingReturns.clear();
        watchlist.clear();
        buyOrders.clear();
        sellOrders.clear();

        // Pending returns
        if (data.contains("returns")) {
            ConfigurationSection sec = data.getConfigurationSection("returns");
            if (sec != null) {
                for (String uuidStr : sec.getKeys(false)) {
                    UUID seller = UUID.fromString(uuidStr);
                    List<String> list = data.getStringList("returns." + uuidStr);
                    if (!list.isEmpty()) {
                        // Wrapped in a synchronized list because deliverReturns iterates it under
                        // its monitor.
                        pendingReturns.put(seller, Collections.synchronizedList(new ArrayList<>(list)));
                    }
                }
            }
        }

        // Watchlist
        if (data.contains("watchlist")) {
            ConfigurationSection sec = data.getConfigurationSection("watchlist");
            if (sec != null) {
                for (String uuidStr : sec.getKeys(false)) {
                    UUID u;
                    try {
                        u = UUID.fromString(uuidStr);
                    } catch (IllegalArgumentException ex) {
                        continue;
                    }
                    List<String> mats = data.getStringList("watchlist." + uuidStr);
                    if (mats.isEmpty()) continue;
                    // A concurrent key set, because addWatch and removeWatch change it while
                    // notifyWatchers iterates.
                    Set<Material> set = ConcurrentHashMap.newKeySet();
                    for (String s : mats) {
                        if (s == null) continue;
                        try {
                            set.add(Material.valueOf(s.trim().toUpperCase()));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (!set.isEmpty()) watchlist.put(u, set);
                }
            }
        }

        if (data.contains("listings")) {
            ConfigurationSection sec = data.getConfigurationSection("listings");
            if (sec != null) {
                for (String id : sec.getKeys(false)) {
                    String path = "listings." + id;
                    String sellerStr = data.getString(path + ".seller");
                    String item64 = data.getString(path + ".item");
                    // Entries lacking a seller or item, or whose item does not decode, are
                    // skipped. A missing createdAt reads as 0, so with expiry on such a listing is
                    // expired at the next purge.
                    if (sellerStr == null || item64 == null) continue;
                    ItemStack item = ItemStackBase64.decode(item64);
                    if (item == null) continue;
                    int price = data.getInt(path + ".price");
                    long createdAt = data.getLong(path + ".createdAt");
                    CurrencyType cur = CurrencyType.parse(data.getString(path + ".currency", defaultCurrency.name()));
                    Listing l = new Listing(id, UUID.fromString(sellerStr), item, cur, price, createdAt);
                    listings.put(id, l);
                    listingLocks.put(id, new ReentrantLock());
                }
            }
        }

        loadBuyOrdersYaml();
        loadSellOrdersYaml();
        loadOrderDeliveriesYaml();

        // Load payouts (nested by currency). Supports legacy "payouts.<uuid> = int" (Emeralds).
        if (data.contains("payouts")) {
            ConfigurationSection sec = data.getConfigurationSection("payouts");
            if (sec != null) {
                for (String uuidStr : sec.getKeys(false)) {
                    UUID seller;
                    try {
                        seller = UUID.fromString(uuidStr);
                    } catch (IllegalArgumentException ex) {
                        continue;
                    }

                    if (data.isInt("payouts." + uuidStr)) {
                        // Legacy numeric value: treat as Emeralds.
                        int emeralds = data.getInt("payouts." + uuidStr, 0);
                        if (emeralds > 0) {
                            pendingPayouts.computeIfAbsent(seller, k -> new EnumMap<>(CurrencyType.class))
                                    .merge(CurrencyType.EMERALD, emeralds, Integer::sum);
                        }
                        continue;
                    }

                    ConfigurationSection pSec = data.getConfigurationSection("payouts." + uuidStr);
                    if (pSec == null) continue;
                    for (String c : pSec.getKeys(false)) {
                        CurrencyType cur = CurrencyType.parse(c);
                        int amt = data.getInt("payouts." + uuidStr + "." + c, 0);
                        if (amt > 0) {
                            pendingPayouts.computeIfAbsent(seller, k -> new EnumMap<>(CurrencyType.class))
                                    .merge(cur, amt, Integer::sum);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds buyOrders from YAML; an entry with a bad UUID or material name is skipped.
     */
    private synchronized void loadBuyOrdersYaml() {
        buyOrders.clear();
        if (!data.contains("buyOrders")) return;
        ConfigurationSection sec = data.getConfigurationSection("buyOrders");
        if (sec == null) return;
        for (String id : sec.getKeys(false)) {
            String path = "buyOrders." + id;
            String buyerStr = data.getString(path + ".buyer");
            String materialStr = data.getString(path + ".material");
            if (buyerStr == null || materialStr == null) continue;
            UUID buyer;
            Material material;
            try {
                buyer = UUID.fromString(buyerStr);
                material = Material.valueOf(materialStr.trim().toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException ex) {
                continue;
            }
            int amount = Math.max(1, data.getInt(path + ".amount", 1));
            int price = Math.max(1, data.getInt(path + ".price", 1));
            // A missing createdAt becomes the load time, so the order's age starts over.
            long createdAt = data.getLong(path + ".createdAt", System.currentTimeMillis());
            CurrencyType cur = CurrencyType.parse(data.getString(path + ".currency", defaultCurrency.name()));
            // Materials that are air or not items are skipped, matching the check in
            // createBuyOrder.
            if (material.isAir() || !material.isItem()) continue;
            buyOrders.put(id, new BuyOrder(id, buyer, material, amount, cur, price, createdAt));
        }
    }

    /**
     * Rebuilds sellOrders from YAML; bad UUIDs and items that do not decode or are air are
     * skipped, and a price below 1 becomes 1.
     */
    private synchronized void loadSellOrdersYaml() {
        sellOrders.clear();
        if (!data.contains("sellOrders")) return;
        ConfigurationSection sec = data.getConfigurationSection("sellOrders");
        if (sec == null) return;
        for (String id : sec.getKeys(false)) {
            String path = "sellOrders." + id;
            String sellerStr = data.getString(path + ".seller");
            String item64 = data.getString(path + ".item");
            if (sellerStr == null || item64 == null) continue;
            UUID seller;
            try {
                seller = UUID.fromString(sellerStr);
            } catch (IllegalArgumentException ex) {
                continue;
            }
            ItemStack item = ItemStackBase64.decode(item64);
            if (item == null || item.getType().isAir()) continue;
            int price = Math.max(1, data.getInt(path + ".price", 1));
            long createdAt = data.getLong(path + ".createdAt", System.currentTimeMillis());
            CurrencyType cur = CurrencyType.parse(data.getString(path + ".currency", defaultCurrency.name()));
            sellOrders.put(id, new SellOrder(id, seller, item, cur, price, createdAt));
        }
    }

    /** Order payouts, order returns and queued order notices, read with either storage. */
    private synchronized void loadOrderDeliveriesYaml() {
        // Cleared first so a reload cannot double balances through merge.
        orderPendingPayouts.clear();
        orderPendingReturns.clear();
        orderNotifications.clear();

        if (data.contains("orderReturns")) {
            ConfigurationSection sec = data.getConfigurationSection("orderReturns");
            if (sec != null) {
                for (String uuidStr : sec.getKeys(false)) {
                    // A key that is not a UUID is skipped.
                    try {
                        UUID player = UUID.fromString(uuidStr);
                        List<String> list = data.getStringList("orderReturns." + uuidStr);
                        if (!list.isEmpty()) {
                            orderPendingReturns.put(player, Collections.synchronizedList(new ArrayList<>(list)));
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }

        if (data.contains("orderNotifications")) {
            ConfigurationSection sec = data.getConfigurationSection("orderNotifications");
            if (sec != null) {
                for (String uuidStr : sec.getKeys(false)) {
                    try {
                        UUID player = UUID.fromString(uuidStr);
                        List<String> list = data.getStringList("orderNotifications." + uuidStr);
                        if (!list.isEmpty()) {
                            orderNotifications.put(player, Collections.synchronizedList(new ArrayList<>(list)));
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }

        if (data.contains("orderPayouts")) {
            ConfigurationSection sec = data.getConfigurationSection("orderPayouts");
            if (sec != null) {
                for (String uuidStr : sec.getKeys(false)) {
                    UUID player;
                    try {
                        player = UUID.fromString(uuidStr);
                    } catch (IllegalArgumentException ex) {
                        continue;
                    }
                    ConfigurationSection pSec = data.getConfigurationSection("orderPayouts." + uuidStr);
                    if (pSec == null) continue;
                    for (String c : pSec.getKeys(false)) {
                        CurrencyType cur = CurrencyType.parse(c);
                        int amt = data.getInt("orderPayouts." + uuidStr + "." + c, 0);
                        if (amt > 0) {
                            orderPendingPayouts.computeIfAbsent(player, k -> new EnumMap<>(CurrencyType.class))
                                    .merge(cur, amt, Integer::sum);
                        }
                    }
                }
            }
        }
    }

    /**
     * Close errors are ignored; YAML needs no shutdown step.
     */
    public void shutdownStorage() {
        if (mysqlStorage != null) {
            try {
                mysqlStorage.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Falls back to the first 8 characters of the UUID string when the server has no name on
     * record.
     */
    public String getSellerName(UUID seller) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(seller);
        String name = op.getName();
        return name != null ? name : seller.toString().substring(0, 8);
    }

    /**
     * Tries a prefix from the PlaceholderAPI placeholder %luckperms_prefix%, then from the
     * LuckPerms API. Both are reached through reflection, so neither plugin is needed to compile
     * or run, and any failure just leaves the prefix empty. The prefix has & codes converted to §
     * and gets a trailing space before the name; without a prefix the name is shown in white (§f).
     */
    public String getSellerDisplay(UUID seller) {
        String name = getSellerName(seller);
        String prefix = "";

        // Try PlaceholderAPI first
        try {
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                Class<?> papi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                OfflinePlayer op = Bukkit.getOfflinePlayer(seller);
                Object out = papi.getMethod("setPlaceholders", OfflinePlayer.class, String.class)
                        .invoke(null, op, "%luckperms_prefix%");
                if (out != null) {
                    String s = out.toString();
                    // Output equal to the placeholder itself means it was not resolved.
                    if (!s.isBlank() && !s.equalsIgnoreCase("%luckperms_prefix%")) {
                        prefix = s;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Try LuckPerms API directly (optional)
        if (prefix.isBlank()) {
            try {
                if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
                    Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
                    Object luckPerms = provider.getMethod("get").invoke(null);
                    Object userManager = luckPerms.getClass().getMethod("getUserManager").invoke(luckPerms);
                    // A null user leaves the prefix empty on this path.
                    Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, seller);
                    if (user != null) {
                        Object cached = user.getClass().getMethod("getCachedData").invoke(user);
                        Object meta = cached.getClass().getMethod("getMetaData").invoke(cached);
                        Object p = meta.getClass().getMethod("getPrefix").invoke(meta);
                        if (p != null) prefix = p.toString();
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Translate color codes (& -> §)
        prefix = ChatColor.translateAlternateColorCodes('&', prefix).trim();

        // Ensure a space after prefix if we have one
        if (!prefix.isEmpty() && !prefix.endsWith(" ")) prefix += " ";

        // Fallback to white if no prefix found
        if (prefix.isEmpty()) return "§f" + name;
        return prefix + name;
    }
    public CurrencyType getDefaultCurrency() {
        return defaultCurrency;
    }

    /**
     * Null becomes EMERALD. The value is written to config so it survives restarts and reloads;
     * existing listings and orders keep their own currency.
     */
    public void setDefaultCurrency(CurrencyType type) {
        this.defaultCurrency = (type == null) ? CurrencyType.EMERALD : type;
        plugin.getConfig().set("tradepost.defaultCurrency", this.defaultCurrency.name());
        plugin.saveConfig();
    }

    public long getExpiryMillis() {
        return expiryMillis;
    }

    public boolean isConfirmPurchaseEnabled() {
        return confirmPurchase;
    }

    public int getConfirmTimeoutSeconds() {
        return confirmTimeoutSeconds;
    }

    /**
     * Adding a material twice changes nothing beyond the save.
     */
    public void addWatch(Player p, Material mat) {
        if (mat == null) return;
        watchlist.computeIfAbsent(p.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(mat);
        saveSafe();
    }

    /**
     * An emptied set is removed, so the player drops out of the watchlist map entirely.
     */
    public boolean removeWatch(Player p, Material mat) {
        if (mat == null) return false;
        Set<Material> set = watchlist.get(p.getUniqueId());
        if (set == null) return false;
        boolean removed = set.remove(mat);
        if (set.isEmpty()) watchlist.remove(p.getUniqueId());
        saveSafe();
        return removed;
    }

    /**
     * An unmodifiable view of the live set, so later watch changes show through it.
     */
    public Set<Material> getWatchlist(Player p) {
        Set<Material> set = watchlist.get(p.getUniqueId());
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    /**
     * Messages every online watcher of the material who has tradepost.watch, including the seller
     * if they watch it; offline watchers get nothing queued. Unknown seller names show as Unknown.
     */
    private void notifyWatchers(Material mat, Listing listing) {
        if (mat == null || listing == null) return;
        for (Map.Entry<UUID, Set<Material>> entry : watchlist.entrySet()) {
            if (!entry.getValue().contains(mat)) continue;
            UUID id = entry.getKey();
            Player online = Bukkit.getPlayer(id);
            if (online == null || !online.isOnline()) continue;
            if (!online.hasPermission("tradepost.watch")) continue;
            String sellerName = Bukkit.getOfflinePlayer(listing.seller()).getName();
            if (sellerName == null) sellerName = "Unknown";
            Messages.send(online, "listing.new",
                    "material", mat.name(),
                    "price", String.valueOf(listing.price()),
                    "currency", listing.currency().getDisplayName(),
                    "seller", sellerName);
        }
    }

    /** Admin: remove a listing. Optionally return the item to the seller. */
    public boolean adminRemoveListing(String id, boolean returnToSeller) {
        if (id == null) return false;
        Listing l = listings.get(id);
        if (l == null) return false;
        ReentrantLock lock = listingLocks.get(id);
        // Takes the listing's lock when one exists, so an in-progress buy finishes first; the
        // second lookup after locking decides the result.
        if (lock != null) lock.lock();
        try {
            l = listings.remove(id);
            listingLocks.remove(id);
            if (l == null) return false;
            if (returnToSeller) {
                // Returned items go to pendingReturns, to be handed out by deliverReturns, even
                // when the seller is online.
                addPendingReturn(l.seller(), l.item());
            }
            saveSafe();
            return true;
        } finally {
            if (lock != null) lock.unlock();
        }
    }

    /** Admin: purge all listings (optionally return items). Returns how many were removed. */
    public int adminPurgeAll(boolean returnToSellers) {
        int removed = 0;
        // Works from a snapshot of the ids, so listings created meanwhile are left alone and ones
        // that vanish meanwhile are not counted.
        for (String id : new ArrayList<>(listings.keySet())) {
            if (adminRemoveListing(id, returnToSellers)) removed++;
        }
        return removed;
    }

    /**
     * Air, null items and items that encode to nothing are not stored. Others are appended to the
     * seller's synchronized list, created on first use.
     */
    private void addPendingReturn(UUID seller, ItemStack item) {
        if (seller == null || item == null || item.getType().isAir()) return;
        String encoded = ItemStackBase64.encode(item);
        if (encoded == null || encoded.isEmpty()) return;
        pendingReturns.computeIfAbsent(seller, k -> Collections.synchronizedList(new ArrayList<>())).add(encoded);
    }

}
