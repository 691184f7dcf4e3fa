package me.cheese.tradepost.tradepost;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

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
        server = new StandInServer(dir, new PrintStream(OutputStream.nullOutputStream()));
        server.load(new File("target/classes"));
        console = new Console(server);
    }

    void restart() throws Exception {
        server.stop();
        start(null);
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        int mark = server.output().size();
        for (String line : lines) console.run(line);
        List<String> out = server.output();
        return String.join("\n", out.subList(mark, out.size()));
    }

    StandInPlayer player(String name) { return server.player(name); }

    int count(String name, org.bukkit.Material type) {
        int n = 0;
        for (ItemStack it : player(name).getInventory().getContents()) if (it != null && it.getType() == type) n += it.getAmount();
        return n;
    }

    ItemStack top(String name, int slot) { return player(name).getOpenInventory().getTopInventory().getItem(slot); }

    String lore(String name, int slot) {
        ItemStack it = top(name, slot);
        return it == null ? "" : org.bukkit.ChatColor.stripColor(it.getItemMeta().getDisplayName() + " " + it.getItemMeta().getLore());
    }

    /** The seller lists 16 oak logs at price 4 through /tradepost sell. */
    void listLogs(String seller) { listLogs(seller, 4); }

    void listLogs(String seller, int price) {
        run("give " + seller + " OAK_LOG 16", seller + " /tradepost sell", "click " + seller + " 54", "click " + seller + " 13");
        for (int i = 1; i < price; i++) run("click " + seller + " 15");
        run("click " + seller + " 22");
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }
}
