/*
 * Follows the plug-in across enable, save, restart, reload and player joins. It covers files
 * written on first start and stored data surviving a stop and start. It also covers deliveries
 * queued for offline players, expiry sweeps, and language and menu settings. Each case gets a
 * fresh temporary folder, so state carries over only through the files under plugins/TradePost.
 */
package me.cheese.tradepost.tradepost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class ServerLifeTest extends ServerTestBase {

    @Test
    void enableOnAnOldConfigRunsOnTheBundledDefaultsWritesItsFilesAndRegistersBothCommands() throws Exception {
        start("tradepost:\n  language: en\n");
        String out = String.join("\n", server.output());
        assertFalse(out.contains("config option"), out);
        assertTrue(out.contains("TradePost enabled."), out);
        // config.yml must stay exactly as written, while messages.yml and auction_prices.yml are
        // created from the bundled defaults.
        assertEquals("tradepost:\n  language: en\n", file("config.yml"));
        assertTrue(file("messages.yml").contains("no_permission"));
        assertTrue(file("auction_prices.yml").contains("DIAMOND_SWORD: 96"));
        run("join alice");
        assertTrue(run("alice /ah help").contains("[alice] --- TradePost ---"));
        listLogs("alice");
        // With no arguments the command opens the menu and prints nothing.
        assertTrue(run("alice /tradepost").isEmpty());
        assertTrue(player("alice").getOpenInventory().getTopInventory().getHolder() instanceof TradePostHolder);
        assertTrue(lore("alice", 0).contains("Time Remaining: Never"), lore("alice", 0));
    }

    @Test
    void everySavedMapComesBackAfterARestart() throws Exception {
        start(null);
        run("join alice", "join bob", "join carol", "join dave", "join eve", "give bob EMERALD 30", "give carol DIAMOND 5");
        listLogs("alice");
        listLogs("dave");
        // The steps up to the console return give each stored section something to hold: a sale,
        // two buy orders (one fulfilled while bob is offline), a watch, a sell order and a
        // returned listing.
        run("bob /tradepost", "click bob 0", "click bob 0", "close bob");
        run("bob /tradepost buyorder DIAMOND 5 6", "bob /tradepost buyorder DIAMOND 5 7", "bob /tradepost watch STONE", "quit bob");
        // found takes the first match, and the trailing for 7 picks the second buy order rather
        // than the one at 6.
        run("carol /tradepost fulfill " + found("Created buy order (\\w+): 5x DIAMOND for 7 "));
        run("give alice DIAMOND_SWORD", "alice /tradepost sellorder", "click alice 54", "click alice 11", "click alice 22");
        listLogs("eve");
        run("console /tradepost return " + found("\\[eve\\] Listed item! \\(ID: (\\w+)\\)"));
        server.stop();
        String before = file("tradepost.yml");
        for (String section : new String[]{"listings:", "buyOrders:", "sellOrders:", "payouts:", "returns:", "orderPayouts:", "orderReturns:", "orderNotifications:", "watchlist:"}) {
            assertTrue(before.contains(section), section + " in\n" + before);
        }
        start(null);
        server.stop();
        // A second start and stop must write the file back unchanged, so nothing loaded is dropped
        // or altered when saving.
        assertEquals(before, file("tradepost.yml"));
    }


    @Test
    void joinDeliversPendingReturnsAndQueuedOrderNotices() throws Exception {
        start(null);
        run("join alice", "join bob", "give bob EMERALD 10");
        listLogs("alice");
        // Bob quits before his order is filled, so its notice has to wait for his next join.
        run("give alice DIAMOND 5", "bob /tradepost buyorder DIAMOND 5 6", "quit bob");
        run("alice /tradepost fulfill " + found("Created buy order (\\w+):"));
        // Alice is offline when her listing is returned, so the logs are held until she joins.
        run("quit alice", "console /tradepost return " + found("\\[alice\\] Listed item! \\(ID: (\\w+)\\)"));
        assertTrue(run("join alice").contains("[alice] [TradePost] Your returned items were delivered."));
        assertEquals(16, count("alice", Material.OAK_LOG));
        String out = run("join bob");
        assertTrue(out.contains("[bob] Your buy order for 5 Diamond was fulfilled by alice."), out);
        // On rejoining, bob gets both the fulfilment notice and a reminder to claim.
        assertTrue(out.contains("[bob] You have fulfilled orders waiting to be claimed."), out);
    }

    @Test
    void expiredListingsAndOrdersAreHiddenThenPurgedBackToTheirOwners() throws Exception {
        start("tradepost:\n  listing-expiry: 1s\n");
        run("join alice", "join bob", "give bob EMERALD 10");
        listLogs("alice");
        run("give alice DIAMOND_SWORD", "alice /tradepost sellorder", "click alice 54", "click alice 11", "click alice 22", "close alice");
        run("bob /tradepost buyorder STONE 1 6", "bob /tradepost");
        // Sleeping past the one-second expiry makes the open listing stale: clicking it is
        // refused, and the refreshed menu shows slot 0 empty.
        Thread.sleep(1100);
        String out = run("click bob 0");
        assertTrue(out.contains("[bob] [TradePost] That listing has expired."), out);
        assertEquals("", lore("bob", 0));
        // After wait 6000 the purge has run, and alice gets her logs back with a notice.
        assertTrue(run("wait 6000").contains("[alice] [TradePost] One of your listings expired; the item was returned to you."));
        assertEquals(16, count("alice", Material.OAK_LOG));
        // Expired orders are reclaimed from the orders menu: bob gets back the 6 emeralds his buy
        // order held, bringing him back to 10, and alice gets her sword.
        run("bob /tradepost orders", "click bob 24", "click bob 22", "alice /tradepost orders", "click alice 24", "click alice 22");
        assertEquals(10, count("bob", Material.EMERALD));
        assertEquals(1, count("alice", Material.DIAMOND_SWORD));
    }

    @Test
    void expiredListingsArePurgedAtStartIntoPendingReturns() throws Exception {
        // A createdAt of 1 ms after the epoch is long past the one-hour expiry.
        seed("listings:\n" + listing("old", "alice", Material.STONE, 3, 5, 1L));
        start("tradepost:\n  listing-expiry: 1h\n");
        run("join bob");
        // The purge at start has moved the listing into returns under alice's UUID before she ever
        // joins.
        assertTrue(file("tradepost.yml").contains("returns:\n  " + uuid("alice")));
        assertTrue(run("join alice").contains("Your returned items were delivered."));
        assertEquals(3, count("alice", Material.STONE));
    }

    @Test
    void reloadRereadsSettingsForAdminsOnly() throws Exception {
        start(null);
        run("join alice", "join bob", "give alice OAK_LOG 3");
        // config.yml changes on disk while the server runs, and the new limit of 0 must apply
        // after the console reload.
        Files.writeString(new File(dir, "plugins/TradePost/config.yml").toPath(), "tradepost:\n  listingLimitPerPlayer: 0\n");
        assertTrue(run("bob /tradepost reload").contains("[bob] [TradePost] You do not have permission to do that."));
        assertTrue(run("console /tradepost reload").contains("[Console] [TradePost] Configuration and messages reloaded."));
        String out = run("alice /tradepost sell", "click alice 54", "click alice 13", "click alice 22");
        assertTrue(out.contains("[alice] [TradePost] You have reached your listing limit of 0."), out);
        assertEquals(3, count("alice", Material.OAK_LOG));
    }

    @Test
    void languageFileIsReadWithMessagesYmlBehindIt() throws Exception {
        File nl = new File(dir, "plugins/TradePost/messages_nl.yml");
        nl.getParentFile().mkdirs();
        // The language file overrides just no_permission, so help text must still come from
        // messages.yml.
        Files.writeString(nl.toPath(), "cmd:\n  no_permission: 'Geen toestemming.'\n");
        start("tradepost:\n  language: nl\n");
        run("join bob");
        assertTrue(run("bob /tradepost reload").contains("[bob] Geen toestemming."));
        assertTrue(run("bob /tradepost help").contains("[bob] --- TradePost ---"));
    }

    @Test
    void menuButtonsMoveRestyleAndHideFromConfig() throws Exception {
        // The config moves close to slot 45, draws sort as stone and hides create; the checks
        // expect sort at 51 and slot 53 empty.
        start("tradepost:\n  gui:\n    slots:\n      main:\n        close: 45\n    items:\n      main:\n        sort: STONE\n    enabled:\n      main:\n        create: false\n");
        run("join bob", "bob /tradepost");
        assertEquals(Material.BARRIER, top("bob", 45).getType());
        assertEquals(Material.STONE, top("bob", 51).getType());
        assertEquals(null, top("bob", 53));
        run("click bob 45");
        // Clicking the moved close button shuts the menu, leaving a holder of null.
        assertEquals(null, player("bob").getOpenInventory().getTopInventory().getHolder());
    }
}
