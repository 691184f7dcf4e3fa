/*
 * Computes item prices for the trade post from a base price and a multiplier that grows with
 * sales, and keeps base prices and sold counts in one YAML file under the plugin data folder. The
 * constructor reads settings, writes generated base prices on first run and loads sold counters.
 * getPrice reads or generates a base price, applies inflation and caches the result per material.
 * recordSale raises a material's counter and drops its cached price, so the next getPrice
 * recomputes it. The YAML object is shared with asynchronous saves, so writes in getPrice and
 * recordSale, and every save, lock on it.
 */
package me.cheese.tradepost.tradepost;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class AuctionPriceManager {

    /**
     * Key prefixes inside the YAML file: a material's base price sits at prices.<NAME> and its
     * counter at sold.<NAME>, using the enum constant name.
     */
    private static final String PRICES_PATH = "prices.";
    private static final String SOLD_PATH = "sold.";

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration data;
    private final boolean pricesFileEnabled;

    // Inflation
    private final boolean inflationEnabled;
    private final double inflationK;
    private final int inflationScale;
    private final double maxMultiplier;

    // In-memory
    private final Map<Material, Integer> cache = new EnumMap<>(Material.class);
    /**
     * Units sold per material, the input to the inflation multiplier; written under sold. in the
     * file only when the prices file is enabled.
     */
    private final Map<Material, Integer> soldCount = new EnumMap<>(Material.class);

    public AuctionPriceManager(JavaPlugin plugin) {
        this.plugin = plugin;

        // Ensure data folder exists
        File folder = plugin.getDataFolder();
        if (!folder.exists()) {
            boolean created = folder.mkdirs();
            if (!created) {
                plugin.getLogger().severe("[TradePost] Failed to create plugin data folder!");
            }
        }

        // With the prices file disabled, data is an empty in-memory configuration, base prices are
        // generated on demand and sold counts last only for this instance.
        this.pricesFileEnabled = plugin.getConfig().getBoolean("tradepost.auctionPrices.enabled", true);

        // Load prices file
        this.file = new File(folder, "auction_prices.yml");
        this.data = pricesFileEnabled ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();

        // Load inflation config
        this.inflationEnabled = plugin.getConfig().getBoolean("tradepost.inflation.enabled", true);
        this.inflationK = plugin.getConfig().getDouble("tradepost.inflation.k", 0.35);
        this.inflationScale = plugin.getConfig().getInt("tradepost.inflation.scale", 50);
        this.maxMultiplier = plugin.getConfig().getDouble("tradepost.inflation.maxMultiplier", 3.0);

        // First run: generate defaults (if prices enabled)
        if (pricesFileEnabled && !file.exists()) {
            generateDefaults();
            saveSafe(); // file created
        }

        // Load sold counters (if enabled)
        loadSoldCounts();
    }

    // =========================================
    //  PUBLIC API
    // =========================================

    /** Returns the FINAL price for the given item (inflated). */
    public int getPrice(Material mat) {
        // Null or non-item materials are priced at zero and never cached.
        if (mat == null || !mat.isItem()) return 0;

        Integer cached = cache.get(mat);
        if (cached != null) return cached;

        String key = PRICES_PATH + mat.name();
        int base;

        // A stored negative base is clamped to zero; a missing entry is generated and, with the
        // file enabled, stored and saved at once on the calling thread.
        if (data.contains(key)) {
            base = Math.max(0, data.getInt(key));
        } else {
            // Not in file —> generate, store (if enabled), and use it
            base = generateBasePrice(mat);
            if (pricesFileEnabled) {
                synchronized (data) {
                    data.set(key, base);
                }
                saveSafe();
            }
        }

        // Inflation is applied when the price is looked up, so the cached value already reflects
        // the sold count at that moment.
        int finalPrice = applyInflation(mat, base);
        cache.put(mat, finalPrice);
        return finalPrice;
    }

    /** Increase sold amount for inflation (bulk version). */
    public void recordSale(Material mat, int amount) {
        if (!inflationEnabled) return;
        if (mat == null || !mat.isItem()) return;

        // Zero or negative amounts still count as one sale; recordSale(mat, 0) adds 1.
        int add = Math.max(1, amount);
        int next = soldCount.getOrDefault(mat, 0) + add;
        soldCount.put(mat, next);

        // Persist (if enabled)
        if (pricesFileEnabled) {
            synchronized (data) {
                data.set(SOLD_PATH + mat.name(), next);
            }
        }

        // Invalidate current cache
        cache.remove(mat);

        // Async save (if enabled)
        if (pricesFileEnabled) {
            // Count and cache are already updated in memory; only the file write is deferred. Writes
            // to data and the save both hold its lock, so the save never sees a half-made change.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveSafe);
        }
    }

    private int applyInflation(Material mat, int base) {
        if (!inflationEnabled) return base;

        double mult = inflationMultiplier(mat);
        return (int) Math.max(0L, Math.round(base * mult));
    }

    /**
     * The multiplier is 1 + k * log10(1 + sold / scale), bounded to [1, maxMultiplier], and a
     * scale of zero or below counts as 1. With the defaults k 0.35 and scale 50, 450 sold gives
     * steps 9, log10(10) = 1 and a multiplier of 1.35, so a base of 96 becomes 129.6, rounded to
     * 130.
     */
    private double inflationMultiplier(Material mat) {
        int sold = soldCount.getOrDefault(mat, 0);
        double steps = (double) sold / Math.max(1, inflationScale);
        double mult = 1.0 + inflationK * Math.log10(1.0 + steps);

        if (mult < 1.0) mult = 1.0;
        if (mult > maxMultiplier) mult = maxMultiplier;
        return mult;
    }

    /**
     * Rebuilds the in-memory counters from the top-level keys of the sold section; keys that match
     * no material are skipped and negative stored counts become zero.
     */
    private void loadSoldCounts() {
        if (!pricesFileEnabled) return;
        soldCount.clear();

        // Load all sold.* keys (if they exist)
        ConfigurationSection section = data.getConfigurationSection("sold");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            Material mat = Material.matchMaterial(key);
            if (mat == null) continue;
            int amount = Math.max(0, data.getInt(SOLD_PATH + key, 0));
            soldCount.put(mat, amount);
        }
    }

    // =========================================
    //  DEFAULT GENERATION
    // =========================================

    private void generateDefaults() {
        for (Material m : Material.values()) {
            if (!m.isItem()) continue;

            int price = generateBasePrice(m);
            data.set(PRICES_PATH + m.name(), price);
        }
    }

    /**
     * Checks run in a fixed order and the first match wins. NETHERITE_SWORD gets 320 from the
     * netherite check before the sword rule, REDSTONE gets 8 before the STONE rule, and
     * GOLDEN_CARROT gets 24 from GOLD before the food rules. A name that matches nothing gets 10
     * if the item doesn't stack and 4 otherwise.
     */
    private int generateBasePrice(Material m) {
        String n = m.name();

        // High-value
        if (n.contains("NETHERITE")) return 320;
        if (n.contains("ELYTRA")) return 512;
        if (n.contains("BEACON")) return 384;
        if (n.contains("DRAGON_EGG")) return 1024;

        // Mid-value
        if (n.contains("DIAMOND")) return 96;
        if (n.contains("EMERALD")) return 72;
        if (n.contains("GOLD")) return 24;
        if (n.contains("REDSTONE")) return 8;
        if (n.contains("LAPIS")) return 6;
        if (n.contains("IRON")) return 12;
        if (n.contains("COPPER")) return 6;

        // Tools and weapons
        if (n.endsWith("_SWORD") || n.endsWith("_AXE")) return 16;
        if (n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE")) return 14;
        if (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")) return 20;

        // Special categories
        if (n.contains("ENCHANT")) return 24;
        if (n.contains("BREWING")) return 20;
        if (n.contains("POTION")) return 18;
        if (n.contains("BLAZE")) return 22;
        if (n.contains("ENDER")) return 20;
        if (n.contains("WITHER")) return 128;
        if (n.contains("GHAST")) return 32;
        if (n.contains("SHULKER")) return 40;
        if (n.contains("PHANTOM")) return 16;

        // Food and farming
        if (m.isEdible()) return 3;
        if (n.contains("SEED")) return 1;
        if (n.contains("WHEAT") || n.contains("CARROT") || n.contains("POTATO")) return 2;

        // Building materials
        if (n.contains("WOOD") || n.contains("LOG") || n.contains("PLANK")) return 1;
        if (n.contains("STONE") || n.contains("COBBLE")) return 1;
        if (n.contains("DEEPSLATE")) return 2;
        if (n.contains("CONCRETE") || n.contains("TERRACOTTA")) return 3;
        if (n.contains("GLASS")) return 2;

        // Default fallback
        if (m.getMaxStackSize() == 1) return 10;
        return 4;
    }

    // =========================================
    //  SAVE
    // =========================================

    private void saveSafe() {
        if (!pricesFileEnabled) return;
        try {
            synchronized (data) {
                data.save(file);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[TradePost] Failed to save auction_prices.yml", e);
        }
    }

    /* Public save of the prices file. */
    public void save() {
        saveSafe();
    }

    public void clearCache() {
        // Drops every cached final price; the next getPrice for each material recomputes it from
        // data and the current sold count.
        cache.clear();
    }
}
