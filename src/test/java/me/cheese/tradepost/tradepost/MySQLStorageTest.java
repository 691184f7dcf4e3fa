/*
 * Runs the plugin with MySQL storage on a local database and checks each table's row count through
 * plain JDBC. Tables get a prefix for this test instance and are dropped after each test. The
 * cases cover data surviving restarts, migration from tradepost.yml and falling back to YAML when
 * the database cannot be reached.
 */
package me.cheese.tradepost.tradepost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Needs the MariaDB on this machine: 127.0.0.1:3306, root, empty password, database test. */
class MySQLStorageTest extends ServerTestBase {
    /**
     * The hex of nanoTime keeps table names apart between runs sharing one database.
     */
    private final String prefix = "tp" + Long.toHexString(System.nanoTime()) + "_";

    /**
     * Builds YAML config that turns MySQL on at the given port; port 1 serves as the unreachable
     * case below.
     */
    private String mysql(int port) {
        return "tradepost:\n  storage:\n    mysql:\n      enabled: true\n      host: 127.0.0.1\n      port: " + port
                + "\n      database: test\n      username: root\n      password: ''\n      table-prefix: " + prefix + "\n";
    }

    private int rows(String table) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM `" + prefix + table + "`")) {
            // COUNT(*) returns exactly one row.
            rs.next();
            return rs.getInt(1);
        }
    }

    @AfterEach
    void dropTables() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             Statement st = c.createStatement()) {
            // IF EXISTS lets this run after a test that never created some of the tables.
            for (String t : new String[]{"listings", "payouts", "returns", "watchlist"}) st.executeUpdate("DROP TABLE IF EXISTS `" + prefix + t + "`");
        }
    }

    @Test
    void everyTableAndTheOrderDeliveriesAreKeptAcrossARestart() throws Exception {
        start(mysql(3306));
        run("join alice", "join bob", "join carol", "give bob EMERALD 23", "bob /tradepost watch STONE");
        listLogs("alice");
        listLogs("alice");
        listLogs("carol");
        // bob buys one of alice's listings, places a buy order for 5 diamonds at 13, then quits,
        // so the fulfilment below must wait for his next join.
        run("bob /tradepost", "click bob 1", "click bob 1", "bob /tradepost buyorder DIAMOND 5 13", "quit bob", "give alice DIAMOND 5");
        run("alice /tradepost fulfill " + found("Created buy order (\\w+):"));
        // The console returns alice's other listing, leaving carol's as the only listing and one
        // pending return.
        run("console /tradepost return " + found("\\[alice\\] Listed item! \\(ID: (\\w+)\\)"));
        String[] tables = {"listings", "payouts", "returns", "watchlist"};
        restart();
        // One row each: carol's listing, the sale's payout, the returned item and bob's STONE
        // watch.
        for (String t : tables) assertEquals(1, rows(t), t);
        server.stop();
        // The rows are still there after a full stop.
        for (String t : tables) assertEquals(1, rows(t), t);
        start(null);
        // The delivery held while bob was away is announced when he rejoins.
        assertTrue(run("join bob").contains("[bob] Your buy order for 5 Diamond was fulfilled by alice."));
        run("bob /tradepost");
        assertTrue(lore("bob", 0).contains("Seller: carol"), lore("bob", 0));
        assertTrue(run("bob /tradepost watchlist").contains("[bob] STONE"));
        run("bob /tradepost orders", "click bob 24", "click bob 22", "join alice", "alice /tradepost orders", "click alice 24", "click alice 22");
        assertEquals(5, count("bob", Material.DIAMOND));
        // alice collects the order's reward of 13 and bob his 5 diamonds.
        assertEquals(13, count("alice", Material.EMERALD));
    }

    @Test
    void yamlListingsAreMigratedIntoEmptyTables() throws Exception {
        start(null);
        run("join alice");
        listLogs("alice");
        server.stop();
        File cfg = new File(dir, "plugins/TradePost/config.yml");
        // The config now points at MySQL while tradepost.yml still holds alice's listing.
        Files.writeString(cfg.toPath(), mysql(3306));
        String out;
        start(null);
        out = String.join("\n", server.output());
        assertTrue(out.contains("[TradePost] [TradePost] Migrated tradepost.yml data into MySQL."), out);
        assertEquals(1, rows("listings"));
    }

    @Test
    void unreachableDatabaseFallsBackToYaml() throws Exception {
        start(mysql(1));
        String out = String.join("\n", server.output());
        assertTrue(out.contains("[SEVERE] [TradePost] [TradePost] MySQL storage failed to start:"), out);
        assertTrue(out.contains("[SEVERE] [TradePost] [TradePost] Falling back to tradepost.yml storage for this startup."), out);
        run("join alice");
        listLogs("alice");
        // Listings are written to tradepost.yml, shown by alice's UUID as seller.
        assertTrue(Files.readString(new File(dir, "plugins/TradePost/tradepost.yml").toPath()).contains("seller: " + player("alice").getUniqueId()));
    }
}
