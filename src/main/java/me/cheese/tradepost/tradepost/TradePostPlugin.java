/*
 * Bukkit entry point that wires the trade post together when the plugin is enabled and saves it
 * when disabled. onEnable first fills in missing config keys, then builds the price manager,
 * manager, GUIs and session, starts a repeating refresh of open menus, registers placeholders only
 * when PlaceholderAPI is enabled, registers the two listeners, and binds one command object to
 * both tradepost and ah. onDisable saves through the manager and then shuts its storage down.
 */
package me.cheese.tradepost.tradepost;

import java.util.List;
import java.util.logging.Level;

import me.cheese.tradepost.tradepost.placeholders.TradePostPlaceholder;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TradePostPlugin extends JavaPlugin {

    private TradePostManager manager;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when no file exists, so
        // applyConfigDefaults is what adds keys missing from an existing file.
        saveDefaultConfig();
        applyConfigDefaults();
        // Runs after applyConfigDefaults, so any config it reads already holds every default key
        // registered there.
        Messages.init(this);

        AuctionPriceManager priceManager = new AuctionPriceManager(this);
        // The manager and the GUI below share this one price manager instance.
        manager = new TradePostManager(this, priceManager);

        TradePostGUI gui = new TradePostGUI(manager, priceManager);
        TradePostSession session = new TradePostSession(manager, gui);
        // The timer passes myListingsGUI to the session on every run, 20 ticks after start and
        // every 20 ticks after that.
        MyListingsGUI myListingsGUI = new MyListingsGUI(manager);
        // Open menus are rebuilt in place every second so they follow market changes.
        getServer().getScheduler().runTaskTimer(this, () -> session.refreshOpenMenus(myListingsGUI), 20L, 20L);

        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // The placeholder object is built only here, so without PlaceholderAPI its class is
            // never instantiated; a false result is logged as a warning.
            boolean registered = new TradePostPlaceholder(this, manager).register();
            if (registered) {
                getLogger().info("[Tradepost] PlaceholderAPI found, registered Tradepost placeholders.");
            } else {
                getLogger().warning("[Tradepost] PlaceholderAPI found, but Tradepost placeholders did not register.");
            }
        } else {
            getLogger().info("[Tradepost] PlaceholderAPI not found, placeholders disabled.");
        }

        // The listener receives the same gui, session and myListingsGUI instances that the refresh
        // task uses.
        getServer().getPluginManager().registerEvents(new TradePostListener(manager, gui, session, myListingsGUI), this);
        getServer().getPluginManager().registerEvents(new TradePostDeliveryListener(manager), this);

        TradePostCommand cmd = new TradePostCommand(this, manager, gui, session);

        // getCommand returns null for a command not declared in plugin.yml; each command is
        // checked on its own, so one missing entry does not stop the other from being bound.
        PluginCommand tradepost = getCommand("tradepost");
        if (tradepost == null) {
            getLogger().severe("Command 'tradepost' is missing from plugin.yml");
        } else {
            tradepost.setExecutor(cmd);
            tradepost.setTabCompleter(cmd);
        }

        PluginCommand ah = getCommand("ah");
        if (ah == null) {
            getLogger().severe("Command 'ah' is missing from plugin.yml");
        } else {
            ah.setExecutor(cmd);
            ah.setTabCompleter(cmd);
        }

        getLogger().info("TradePost enabled.");
    }

    /**
     * Adds missing config defaults to the server's existing config.yml
     * without overwriting any values already saved in the file.
     */
    private void applyConfigDefaults() {
        FileConfiguration c = getConfig();
        // Counts the defaults actually registered, which decides whether the file gets rewritten.
        int added = 0;

        // Core settings
        added += addDefault(c, "tradepost.listingLimitPerPlayer", 10);
        added += addDefault(c, "tradepost.listingExpiryHours", 72);
        added += addDefault(c, "tradepost.listing-expiry", "never");
        added += addDefault(c, "tradepost.allowExpiredPurchase", false);
        added += addDefault(c, "tradepost.listing-expiry-seconds", 0);
        added += addDefault(c, "tradepost.defaultCurrency", "EMERALD");
        added += addDefault(c, "tradepost.language", "en");

        // Tax
        added += addDefault(c, "tradepost.tax.enabled", false);
        added += addDefault(c, "tradepost.tax.mode", "PERCENT");
        added += addDefault(c, "tradepost.tax.percent", 5.0);
        added += addDefault(c, "tradepost.tax.flatAmount", 0);
        added += addDefault(c, "tradepost.tax.payer", "BUYER");

        // Inspect viewer
        added += addDefault(c, "tradepost.inspect.enabled", true);

        // Seller purchase notifications
        added += addDefault(c, "tradepost.sales.showBuyerToSeller", false);

        // Auction price guidance
        added += addDefault(c, "tradepost.auctionPrices.enabled", true);

        // MySQL storage backend
        added += addDefault(c, "tradepost.storage.mysql.enabled", false);
        added += addDefault(c, "tradepost.storage.mysql.host", "localhost");
        added += addDefault(c, "tradepost.storage.mysql.port", 3306);
        added += addDefault(c, "tradepost.storage.mysql.database", "minecraft");
        added += addDefault(c, "tradepost.storage.mysql.username", "root");
        added += addDefault(c, "tradepost.storage.mysql.password", "");
        added += addDefault(c, "tradepost.storage.mysql.table-prefix", "tradepost_");
        added += addDefault(c, "tradepost.storage.mysql.use-ssl", false);
        added += addDefault(c, "tradepost.storage.mysql.extra-parameters", "");
        added += addDefault(c, "tradepost.storage.mysql.migrate-yaml-if-empty", true);

        // Minimum price option
        added += addDefault(c, "tradepost.minimumPrice.enabled", true);

        // Optional blocked names
        added += addDefault(c, "tradepost.blocked-name-contains", List.of());

        // Saving only when something was added means an up-to-date config.yml is left untouched.
        if (added > 0) {
            // copyDefaults writes the missing keys into the config so they
            // appear in the file without touching existing values.
            c.options().copyDefaults(true);
            saveConfig();
            // For example one added key logs "Added 1 new config option to config.yml" and three
            // log "3 new config options".
            getLogger().info("Added " + added + " new config option" + (added == 1 ? "" : "s") + " to config.yml");
        }
    }

    /**
     * Registers the supplied default if the path is missing from the config.
     * Returns 1 when a default was added, otherwise 0.
     */
    private int addDefault(FileConfiguration c, String path, Object value) {
        // A path that contains already reports keeps its current value, even when it differs from
        // the default.
        if (!c.contains(path)) {
            c.addDefault(path, value);
            return 1;
        }
        return 0;
    }

    @Override
    public void onDisable() {
        // Throwable is caught so that a failure in save or shutdown is logged and the disabled
        // message is still printed; manager is null when onEnable stopped before assigning it.
        try {
            if (manager != null) {
                // The save runs first and storage is shut down after it.
                manager.saveSafe();
                manager.shutdownStorage();
            }
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "Failed to save TradePost data on disable", t);
        }
        getLogger().info("TradePost disabled.");
    }
}
