/*
 * Persists trade post listings, seller payouts, pending item returns and material watch lists in
 * four MySQL tables, and reads them back into maps the caller supplies. Connection settings are
 * read from the plugin config on each connect, while the table prefix is read once at
 * construction. Every public method is synchronized on the instance, so one thread at a time uses
 * the shared Connection. save replaces all table contents in one transaction, and load clears the
 * maps and refills them; both reconnect first when the connection is null or closed.
 */
package me.cheese.tradepost.tradepost;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MySQL/MariaDB storage backend.
 */
public final class TradePostMySQLStorage {

    private final JavaPlugin plugin;
    /**
     * Holds only letters, digits and underscores after sanitizePrefix, and stays fixed for the
     * object's lifetime, so a prefix change in config needs a new instance.
     */
    private final String tablePrefix;
    /**
     * Null until the first connect, which runs directly or through ensureConnected; each connect
     * assigns a new Connection here.
     */
    private Connection connection;

    public TradePostMySQLStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        FileConfiguration c = plugin.getConfig();
        this.tablePrefix = sanitizePrefix(c.getString("tradepost.storage.mysql.table-prefix", "tradepost_"));
    }

    /**
     * Rereads the config on every call, opens the connection, then runs createTables; the CREATE
     * TABLE IF NOT EXISTS statements make repeated connects harmless to existing data.
     */
    public synchronized void connect() throws SQLException {
        FileConfiguration c = plugin.getConfig();
        String host = c.getString("tradepost.storage.mysql.host", "localhost");
        int port = c.getInt("tradepost.storage.mysql.port", 3306);
        String database = c.getString("tradepost.storage.mysql.database", "minecraft");
        String username = c.getString("tradepost.storage.mysql.username", "root");
        String password = c.getString("tradepost.storage.mysql.password", "");
        boolean useSSL = c.getBoolean("tradepost.storage.mysql.use-ssl", false);
        String extra = c.getString("tradepost.storage.mysql.extra-parameters", "");

        String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + useSSL
                + "&autoReconnect=true&characterEncoding=utf8";

        // A blank or whitespace-only value adds nothing; otherwise an ampersand is added when
        // missing, so "serverTimezone=UTC" becomes "&serverTimezone=UTC" and "&a=b" is appended as
        // is.
        if (!extra.trim().isEmpty()) {
            url += extra.trim().startsWith("&") ? extra.trim() : "&" + extra.trim();
        }

        // createTables calls ensureConnected, which now finds this open connection and so does not
        // call connect again.
        this.connection = DriverManager.getConnection(url, username, password);
        createTables();
    }

    /**
     * Does nothing when never connected or already closed; the field keeps the closed object, so a
     * later public call reconnects through ensureConnected.
     */
    public synchronized void close() throws SQLException {
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }

    /**
     * Checks only the listings table, so it returns true even when payouts, returns or watchlist
     * still hold rows.
     */
    public synchronized boolean isEmpty() throws SQLException {
        ensureConnected();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(MessageFormat.format("SELECT COUNT(*) FROM {0}", table("listings")))) {
            return rs.next() && rs.getInt(1) == 0;
        }
    }

    /**
     * Stores UUIDs as 36-character text, which matches UUID.toString. The composite primary keys
     * allow one payout row per seller and currency and one watchlist row per player and material,
     * and the auto-increment id in returns is what load orders by.
     */
    private void createTables() throws SQLException {
        ensureConnected();
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table("listings") + " ("
                    + "id VARCHAR(32) PRIMARY KEY,"
                    + "seller VARCHAR(36) NOT NULL,"
                    + "currency VARCHAR(32) NOT NULL,"
                    + "price INT NOT NULL,"
                    + "created_at BIGINT NOT NULL,"
                    + "item MEDIUMTEXT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table("payouts") + " ("
                    + "seller VARCHAR(36) NOT NULL,"
                    + "currency VARCHAR(32) NOT NULL,"
                    + "amount INT NOT NULL,"
                    + "PRIMARY KEY (seller, currency)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table("returns") + " ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "seller VARCHAR(36) NOT NULL,"
                    + "item MEDIUMTEXT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table("watchlist") + " ("
                    + "player VARCHAR(36) NOT NULL,"
                    + "material VARCHAR(64) NOT NULL,"
                    + "PRIMARY KEY (player, material)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
    }

    /**
     * Writes a full snapshot. Autocommit is switched off, so the deletes and inserts commit
     * together; on any exception the rollback keeps the previous table contents and the exception
     * is rethrown. The finally block restores the earlier autocommit setting on both paths.
     */
    public synchronized void save(Map<String, Listing> listings,
                                  Map<UUID, EnumMap<CurrencyType, Integer>> payouts,
                                  Map<UUID, List<String>> returns,
                                  Map<UUID, Set<Material>> watchlist,
                                  CurrencyType defaultCurrency) throws Exception {
        ensureConnected();
        boolean oldAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (Statement st = connection.createStatement()) {
            // Clearing every table before inserting makes storage mirror the maps exactly, so an
            // entry removed from a map disappears from its table on the next save.
            st.executeUpdate("DELETE FROM " + table("listings"));
            st.executeUpdate("DELETE FROM " + table("payouts"));
            st.executeUpdate("DELETE FROM " + table("returns"));
            st.executeUpdate("DELETE FROM " + table("watchlist"));

            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO " + table("listings") + " (id, seller, currency, price, created_at, item) VALUES (?, ?, ?, ?, ?, ?)")) {
                for (Listing l : listings.values()) {
                    ps.setString(1, l.id());
                    ps.setString(2, l.seller().toString());
                    // A listing with no currency is written under defaultCurrency, which keeps the
                    // NOT NULL currency column filled.
                    ps.setString(3, (l.currency() == null ? defaultCurrency : l.currency()).name());
                    ps.setInt(4, l.price());
                    ps.setLong(5, l.createdAt());
                    ps.setString(6, ItemStackBase64.encode(l.item()));
                    ps.addBatch();
                }
                ps.executeBatch();
            }

            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO " + table("payouts") + " (seller, currency, amount) VALUES (?, ?, ?)")) {
                for (Map.Entry<UUID, EnumMap<CurrencyType, Integer>> entry : payouts.entrySet()) {
                    // Null keys and null maps are skipped, and only positive amounts are written;
                    // for example {EMERALD=5, DIAMOND=0} produces a single EMERALD row with amount
                    // 5.
                    if (entry.getKey() == null || entry.getValue() == null) continue;
                    for (Map.Entry<CurrencyType, Integer> e : entry.getValue().entrySet()) {
                        if (e.getValue() == null || e.getValue() <= 0) continue;
                        ps.setString(1, entry.getKey().toString());
                        ps.setString(2, e.getKey().name());
                        ps.setInt(3, e.getValue());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }

            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO " + table("returns") + " (seller, item) VALUES (?, ?)")) {
                for (Map.Entry<UUID, List<String>> entry : returns.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) continue;
                    for (String item : entry.getValue()) {
                        // Return entries are written as the strings held in the map, without
                        // decoding them; null and empty strings are skipped.
                        if (item == null || item.isEmpty()) continue;
                        ps.setString(1, entry.getKey().toString());
                        ps.setString(2, item);
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }

            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO " + table("watchlist") + " (player, material) VALUES (?, ?)")) {
                for (Map.Entry<UUID, Set<Material>> entry : watchlist.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) continue;
                    for (Material material : entry.getValue()) {
                        if (material == null) continue;
                        ps.setString(1, entry.getKey().toString());
                        ps.setString(2, material.name());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }

            connection.commit();
        } catch (Exception ex) {
            // The rollback also undoes the DELETE statements, so a failed batch leaves the tables
            // as they were before this call.
            connection.rollback();
            throw ex;
        } finally {
            connection.setAutoCommit(oldAutoCommit);
        }
    }

    /**
     * Clears all four maps before reading and runs without a transaction. An exception, such as a
     * malformed UUID string, ends the load and leaves the maps holding only the rows read up to
     * that point.
     */
    public synchronized void load(Map<String, Listing> listings,
                                  Map<UUID, EnumMap<CurrencyType, Integer>> payouts,
                                  Map<UUID, List<String>> returns,
                                  Map<UUID, Set<Material>> watchlist,
                                  CurrencyType defaultCurrency) throws Exception {
        ensureConnected();
        listings.clear();
        payouts.clear();
        returns.clear();
        watchlist.clear();

        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, seller, currency, price, created_at, item FROM " + table("listings"))) {
            while (rs.next()) {
                String id = rs.getString("id");
                UUID seller = UUID.fromString(rs.getString("seller"));
                // When parse returns null for the stored name, the listing is loaded under
                // defaultCurrency.
                CurrencyType currency = CurrencyType.parse(rs.getString("currency"));
                if (currency == null) currency = defaultCurrency;
                ItemStack item = ItemStackBase64.decode(rs.getString("item"));
                // Rows whose item decodes to null are skipped rather than stored as listings
                // without an item.
                if (id != null && item != null) {
                    listings.put(id, new Listing(id, seller, item, currency, rs.getInt("price"), rs.getLong("created_at")));
                }
            }
        }

        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT seller, currency, amount FROM " + table("payouts"))) {
            while (rs.next()) {
                UUID seller = UUID.fromString(rs.getString("seller"));
                CurrencyType currency = CurrencyType.parse(rs.getString("currency"));
                if (currency == null) currency = defaultCurrency;
                int amount = rs.getInt("amount");
                if (amount > 0) {
                    // merge adds amounts when a seller and currency pair repeats, and non-positive
                    // rows are ignored, the same rule save applies.
                    payouts.computeIfAbsent(seller, k -> new EnumMap<>(CurrencyType.class)).merge(currency, amount, Integer::sum);
                }
            }
        }

        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT seller, item FROM " + table("returns") + " ORDER BY id ASC")) {
            while (rs.next()) {
                UUID seller = UUID.fromString(rs.getString("seller"));
                String item = rs.getString("item");
                if (item != null && !item.isEmpty()) {
                    // New per-seller lists are synchronized and new watch sets come from
                    // ConcurrentHashMap.newKeySet, so the containers put into the caller's maps
                    // support concurrent access.
                    returns.computeIfAbsent(seller, k -> Collections.synchronizedList(new ArrayList<>())).add(item);
                }
            }
        }

        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT player, material FROM " + table("watchlist"))) {
            while (rs.next()) {
                UUID player = UUID.fromString(rs.getString("player"));
                try {
                    Material material = Material.valueOf(rs.getString("material"));
                    watchlist.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).add(material);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Reached only from synchronized methods or from createTables during connect, so it always
     * runs while the instance lock is held.
     */
    private void ensureConnected() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connect();
        }
    }

    /**
     * Wraps the name in backticks; with the default prefix, "listings" becomes
     * `tradepost_listings`.
     */
    private String table(String name) {
        return "`" + tablePrefix + name + "`";
    }

    /**
     * Null or blank input falls back to "tradepost_"; otherwise any other character is removed, so
     * "my-post." becomes "mypost", and input made only of such characters becomes empty.
     */
    private static String sanitizePrefix(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "tradepost_";
        return raw.replaceAll("[^A-Za-z0-9_]", "");
    }
}
