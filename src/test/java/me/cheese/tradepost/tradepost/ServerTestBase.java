/*
 * Gives each test one server in its own temporary folder. start optionally writes config.yml,
 * loads the compiled plug-in from target/classes and attaches a console. run feeds console lines
 * and returns only what they printed, and the other helpers read inventories, menus and files
 * under plugins/TradePost. Data files must be seeded before start, and players must have joined
 * before they are looked up.
 */
package me.cheese.tradepost.tradepost;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Console;
import standin.host.StandInPlayer;
import standin.host.StandInServer;

/** Runs the built plug-in in the stand-in server and drives it with console lines. */
abstract class ServerTestBase {
    @TempDir
    File dir;
    StandInServer server;
    Console console;

    /** Enables the plug-in; a non-null config is written as config.yml first. */
    void start(String config) throws Exception {
        if (config != null) {
            File cfg = new File(dir, "plugins/TradePost/config.yml");
            cfg.getParentFile().mkdirs();
            Files.writeString(cfg.toPath(), config);
        }
        // Printed output is thrown away; tests read server.output() instead.
        server = new StandInServer(dir, new PrintStream(OutputStream.nullOutputStream()));
        // The plug-in is loaded from the compiled classes, so the main code has to be built first.
        server.load(new File("target/classes"));
        console = new Console(server);
    }

    /**
     * Files in dir are kept, so the new server reads what the old one saved.
     */
    void restart() throws Exception {
        server.stop();
        start(null);
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        // Lines printed before the mark are left out of the result.
        int mark = server.output().size();
        for (String line : lines) console.run(line);
        List<String> out = server.output();
        return String.join("\n", out.subList(mark, out.size()));
    }

    /** Group 1 of the first match of the pattern in everything printed so far. */
    String found(String regex) {
        // Searches everything printed since start, not just the last run, and takes the first
        // match.
        Matcher m = Pattern.compile(regex).matcher(String.join("\n", server.output()));
        if (!m.find()) throw new AssertionError(regex + " not found in\n" + String.join("\n", server.output()));
        return m.group(1);
    }

    StandInPlayer player(String name) { return server.player(name); }

    int count(String name, Material type) {
        int n = 0;
        // Sums every stack of the type, so stacks of 40 and 64 emeralds count as 104.
        for (ItemStack it : player(name).getInventory().getContents()) if (it != null && it.getType() == type) n += it.getAmount();
        return n;
    }

    ItemStack top(String name, int slot) { return player(name).getOpenInventory().getTopInventory().getItem(slot); }

    String lore(String name, int slot) {
        ItemStack it = top(name, slot);
        // Returns the display name and lore with colour codes stripped; an empty slot gives an
        // empty string.
        return it == null ? "" : org.bukkit.ChatColor.stripColor(it.getItemMeta().getDisplayName() + " " + it.getItemMeta().getLore());
    }

    /** The seller lists 16 oak logs at price 4 through /tradepost sell. */
    void listLogs(String seller) { listLogs(seller, 4); }

    void listLogs(String seller, int price) {
        run("give " + seller + " OAK_LOG 16", seller + " /tradepost sell", "click " + seller + " 54", "click " + seller + " 13");
        // The price starts at 1 and each click adds 1, so a price of 4 takes 3 clicks.
        for (int i = 1; i < price; i++) run("click " + seller + " 15");
        run("click " + seller + " 22");
    }

    static UUID uuid(String name) {
        // The UUID comes from the name alone and is the same on every call, so seeded listings and
        // checks of tradepost.yml can name a player before they join.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The lines of a listing under tradepost.yml's listings section. */
    static String listing(String id, String seller, Material type, int amount, int price, long createdAt) {
        return "  " + id + ":\n    seller: " + uuid(seller) + "\n    currency: EMERALD\n    price: " + price
                + "\n    createdAt: " + createdAt + "\n    item: " + ItemStackBase64.encode(new ItemStack(type, amount)) + "\n";
    }

    /** Writes tradepost.yml before the plug-in starts. */
    void seed(String yaml) throws Exception {
        File data = new File(dir, "plugins/TradePost/tradepost.yml");
        data.getParentFile().mkdirs();
        Files.writeString(data.toPath(), yaml);
    }

    String file(String name) throws Exception { return Files.readString(new File(dir, "plugins/TradePost/" + name).toPath()); }

    @AfterEach
    void stopServer() {
        // A test that failed before start leaves server null.
        if (server != null) server.stop();
    }
}
