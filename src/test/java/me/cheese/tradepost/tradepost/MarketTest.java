/*
 * Plays whole market flows on a test server: listing, buying, claiming payouts, browsing with
 * pages, sorts and search, refusals, watch alerts, shulker inspection and the admin currency
 * switch. Every step is a scripted command or a click on an inventory slot. Results are read back
 * from item lore, item counts and chat lines.
 */
package me.cheese.tradepost.tradepost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class MarketTest extends ServerTestBase {

    @Test
    void sellerListsAndBuyerBuysFromTheMainScreen() throws Exception {
        start(null);
        run("join alice", "join bob", "give bob EMERALD 20");
        // Counts below show alice's listing is 16 oak logs at 4 Emeralds.
        listLogs("alice");
        assertEquals(0, count("alice", Material.OAK_LOG));

        // Two clicks on slot 0 complete the purchase: bob goes from 20 to 16 emeralds and receives
        // the 16 logs.
        String out = run("bob /tradepost", "click bob 0", "click bob 0");
        assertTrue(out.contains("[alice] [TradePost] Your Oak Log sold for 4 Emeralds."), out);
        assertEquals(16, count("bob", Material.OAK_LOG));
        assertEquals(16, count("bob", Material.EMERALD));

        // The seller's 4 emeralds wait as a pending payout until slot 22 of the claim screen is
        // clicked.
        run("alice /tradepost claim");
        assertTrue(lore("alice", 13).contains("Pending Payouts (4)"), lore("alice", 13));
        run("click alice 22");
        assertEquals(4, count("alice", Material.EMERALD));
    }

    @Test
    void priceButtonSuggestsThePriceOfTheItemInTheSlot() throws Exception {
        start(null);
        // Shift-clicking slot 54 leaves the sword with alice, so the price button still asks for
        // an item.
        run("join alice", "give alice DIAMOND_SWORD", "alice /tradepost sell", "click alice 54 shift_left");
        assertEquals(1, count("alice", Material.DIAMOND_SWORD));
        assertTrue(lore("alice", 15).contains("Suggested: (put item in slot)"), lore("alice", 15));
        // Clicking 54 and then 13 places the sword; slot 15 is the price button, now showing 2 and
        // a suggestion of 96.
        run("click alice 54", "click alice 13", "click alice 15");
        assertTrue(lore("alice", 15).contains("Price: 2") && lore("alice", 15).contains("Suggested: 96 Emeralds"), lore("alice", 15));
    }

    @Test
    void suggestedPriceRisesWithSales() throws Exception {
        // With inflation k 3.0 and scale 1, one sale of logs at 4 emeralds leads to a suggestion
        // of 3 for a single log.
        start("tradepost:\n  inflation:\n    k: 3.0\n    scale: 1\n");
        run("join alice", "join bob", "give bob EMERALD 20");
        listLogs("alice");
        run("bob /tradepost", "click bob 0", "click bob 0");
        run("give alice OAK_LOG 1", "alice /tradepost sell", "click alice 54", "click alice 13", "click alice 15");
        assertTrue(lore("alice", 15).contains("Suggested: 3 Emeralds"), lore("alice", 15));
    }

    @Test
    void openScreenLosesABoughtListingWithinARefresh() throws Exception {
        start(null);
        run("join alice", "join bob", "join carol", "give carol EMERALD 10");
        listLogs("alice");
        run("bob /tradepost");
        assertTrue(lore("bob", 0).contains("ID: "), lore("bob", 0));
        // carol buys the listing bob is looking at; after the wait bob's slot 0 has no lore, so
        // his open screen was redrawn without it.
        run("carol /tradepost", "click carol 0", "click carol 0", "wait 20");
        assertEquals("", lore("bob", 0));
    }

    @Test
    void helpReachesPlayersAndTheConsole() throws Exception {
        start(null);
        run("join bob");
        assertTrue(run("console /tradepost help").contains("[Console] /tradepost sell - list an item"));
        assertTrue(run("bob /ah help").contains("[bob] /tradepost sell - list an item"));
    }

    @Test
    void browsePagesSortsAndSearches() throws Exception {
        StringBuilder yaml = new StringBuilder("listings:\n");
        // 46 emerald listings l0 to l45 alternate oak log and stone, with price 100 - i and
        // creation time 1000 + i, so a higher index is both newer and cheaper.
        for (int i = 0; i < 46; i++) yaml.append(listing("l" + i, "alice", i % 2 == 0 ? Material.OAK_LOG : Material.STONE, 1, 100 - i, 1000L + i));
        // One bread listing priced in diamonds; the checks below find it on neither emerald page.
        yaml.append(listing("d0", "alice", Material.BREAD, 1, 500, 5000L).replace("EMERALD", "DIAMOND"));
        seed(yaml.toString());
        start(null);
        run("join alice", "join bob", "bob /tradepost");
        StringBuilder shown = new StringBuilder();
        for (int slot = 0; slot < 45; slot++) shown.append(lore("bob", slot));
        // Newest first: l45 in slot 0 down to l2 in slot 43, with the Clear Filters item in slot
        // 44.
        assertTrue(lore("bob", 0).contains("ID: l45") && lore("bob", 43).contains("ID: l2") && lore("bob", 44).contains("Clear Filters"));
        run("click bob 50");
        for (int slot = 0; slot < 45; slot++) shown.append(lore("bob", slot));
        // The closing bracket ties each id to the end of the lore text, so l1 does not match
        // inside l10 to l19.
        for (int i = 0; i < 46; i++) assertTrue(shown.toString().contains("ID: l" + i + "]"), "l" + i + " on no page");
        // Page two holds the remaining l1 and l0 and nothing from slot 2 on.
        assertTrue(lore("bob", 0).contains("ID: l1") && lore("bob", 2).isEmpty());
        run("click bob 48", "click bob 51");
        // Back on page one, one sort click puts the cheapest first: l45 at 100 - 45 = 55.
        assertTrue(lore("bob", 0).contains("Price: 55 Emeralds") && lore("bob", 51).contains("Sort: Price Low"));
        run("click bob 51");
        // A second sort click puts l0 at 100 first.
        assertTrue(lore("bob", 0).contains("Price: 100 Emeralds"));
        run("click bob 52");
        // The search button closes the screen, and the next chat line becomes the search text.
        assertEquals(null, player("bob").getOpenInventory().getTopInventory().getHolder());
        assertTrue(run("bob say stone").contains("[bob] [TradePost] Search set to stone."));
        // "stone" keeps the odd indices only, 23 listings l1 to l45 in slots 0 to 22, still most
        // expensive first.
        assertTrue(lore("bob", 0).contains("ID: l1") && lore("bob", 22).contains("ID: l45") && lore("bob", 23).isEmpty() && lore("bob", 52).contains("Search: stone"));
        assertTrue(run("click bob 52", "bob say clear").contains("Search cleared."));
        assertTrue(lore("bob", 0).contains("ID: l0"));
        run("click bob 51", "click bob 44");
        // After one more sort click and Clear Filters, the order is newest first again.
        assertTrue(lore("bob", 0).contains("ID: l45") && lore("bob", 51).contains("Sort: Newest"));
    }

    @Test
    void sellIsRefusedForBlockedItemsTheLimitAndTheMinimumAndTheItemComesBack() throws Exception {
        // One listing per player, plus a blocked material and blocked words for names and lore.
        start("tradepost:\n  listingLimitPerPlayer: 1\n  blocked-items: [stone]\n  blocked-name-contains: [cursed]\n"
                + "  blocked-lore-contains: [soulbound]\n");
        run("join alice", "join bob");
        // Words match regardless of case, and soulbound is refused in a name as well as in a lore
        // line; the sword fails only on its minimum price.
        String[][] cases = {
                {"STONE 5", "That item cannot be sold here."},
                {"OAK_LOG 5 name=&cCURSED log", "That item's name or lore is not allowed."},
                {"OAK_LOG 5 name=Soulbound wood", "That item's name or lore is not allowed."},
                {"OAK_LOG 5 lore=bound|&7SoulBound", "That item's name or lore is not allowed."},
                {"DIAMOND_SWORD", "The minimum price for that item is 48 Emeralds."},
        };
        for (String[] c : cases) {
            String out = run("give alice " + c[0], "alice /tradepost sell", "click alice 54", "click alice 13", "click alice 22");
            assertTrue(out.contains("[alice] [TradePost] " + c[1]), c[0] + ": " + out);
            // After each refusal the item is back in the first inventory slot; purging and
            // emptying that slot reset things for the next case.
            assertTrue(player("alice").getInventory().getItem(0) != null, c[0]);
            run("close alice", "console /tradepost purge");
            player("alice").getInventory().setItem(0, null);
        }
        listLogs("bob");
        listLogs("alice");
        run("give alice OAK_LOG 2", "alice /tradepost sell", "click alice 54", "click alice 13");
        // alice's one listing already fills her limit of 1.
        assertTrue(run("click alice 22").contains("[alice] [TradePost] You have reached your listing limit of 1."));
        run("click alice 54", "click alice 13", "click alice 26");
        // Ending on slot 26 leaves both logs in alice's inventory.
        assertEquals(2, count("alice", Material.OAK_LOG));
        run("alice /tradepost sell", "click alice 54", "click alice 13", "close alice");
        // Closing the sell screen with the logs placed gives them back.
        assertEquals(2, count("alice", Material.OAK_LOG));
    }

    @Test
    void buyIsRefusedForOwnListingsAndShortFunds() throws Exception {
        start(null);
        run("join alice", "join bob", "give bob EMERALD 3");
        listLogs("alice");
        // Clicking one's own listing switches to the my-listings screen with its cancel hint.
        assertTrue(run("alice /tradepost", "click alice 0").contains("[alice] [TradePost] That is your own listing; manage it here."));
        assertTrue(lore("alice", 0).contains("Click to cancel and return"));
        // bob has no screen open yet, so his slot 0 reads empty.
        assertTrue(lore("bob", 0).isEmpty());
        run("bob /tradepost");
        // bob holds 3 emeralds against a price of 4.
        assertTrue(lore("bob", 0).contains("You're 1 Emeralds short"));
        assertTrue(run("click bob 0", "click bob 0").contains("[bob] You donâ€™t have enough Emeralds."));
        // The refused purchase moves nothing either way.
        assertEquals(3, count("bob", Material.EMERALD));
        assertEquals(0, count("bob", Material.OAK_LOG));
    }

    @Test
    void myListingsCancelReturnsTheItem() throws Exception {
        start(null);
        run("join alice");
        listLogs("alice");
        // Slot 49 on the main screen opens my listings.
        run("alice /tradepost", "click alice 49");
        assertTrue(lore("alice", 0).contains("Price: 4 Emeralds"));
        assertTrue(run("click alice 0").contains("[alice] [TradePost] Listing cancelled and the item returned."));
        assertEquals(16, count("alice", Material.OAK_LOG));
        // The cancelled listing is gone from the redrawn view.
        assertTrue(!lore("alice", 0).contains("ID:"));
        run("alice /tradepost my", "click alice 53");
        // Slot 53 leads back to the main screen, which the holder's type shows.
        assertTrue(player("alice").getOpenInventory().getTopInventory().getHolder() instanceof TradePostHolder h && h.type() == TradePostHolder.Type.MAIN);
    }

    @Test
    void watchersAreToldOfNewListingsOfTheirMaterials() throws Exception {
        start(null);
        run("join alice", "join bob", "join carol -tradepost.watch", "give bob OAK_LOG");
        // With no material given, the held item's type is watched.
        assertTrue(run("bob /tradepost watch").contains("[bob] [TradePost] Now watching OAK_LOG."));
        assertTrue(run("bob /tradepost watchlist").contains("[bob] OAK_LOG"));
        // carol lacks tradepost.watch and gets no reply at all.
        assertEquals("", run("carol /tradepost watch OAK_LOG"));
        String out = String.join("", run("give alice OAK_LOG 16", "alice /tradepost sell", "click alice 54", "click alice 13", "click alice 22"));
        assertTrue(out.contains("[bob] [Auction] A new OAK_LOG is listed for 1 Emeralds by alice."), out);
        // Watchers without the permission get no alert.
        assertTrue(!out.contains("[carol]"));
        assertTrue(run("bob /tradepost unwatch OAK_LOG").contains("No longer watching OAK_LOG."));
        assertTrue(run("bob /tradepost watchlist").contains("Your watchlist is empty."));
    }

    @Test
    void shulkerContentsCanBeInspected() throws Exception {
        start(null);
        run("join alice", "join bob", "give alice SHULKER_BOX 1 holds=DIAMONDx5,BREADx3");
        run("alice /tradepost sell", "click alice 54", "click alice 13");
        // Two shift-left clicks on the price button before listing.
        for (int i = 0; i < 2; i++) run("click alice 15 shift_left");
        run("click alice 22", "bob /tradepost");
        assertTrue(lore("bob", 0).contains("Right-click to inspect contents"));
        // A right-click on the listing shows the box's contents in their stored order.
        run("click bob 0 right");
        assertEquals("5x DIAMOND", top("bob", 0).toString());
        assertEquals("3x BREAD", top("bob", 1).toString());
        // Slot 31 leads back to the browse view.
        run("click bob 31");
        assertTrue(lore("bob", 0).contains("Seller: alice"));
    }

    @Test
    void adminChoosesTheCurrencyForNewListingsAndScreens() throws Exception {
        start(null);
        run("join alice op", "join bob", "give bob DIAMOND 5");
        listLogs("bob");
        assertTrue(run("bob /tradepost currency").contains("You do not have permission"));
        // alice is op: a right-click on 47 opens the currency choice and slot 15 picks diamonds,
        // which is saved to config.
        run("alice /tradepost", "click alice 47 right", "click alice 15");
        assertTrue(file("config.yml").contains("defaultCurrency: DIAMOND"));
        run("alice /tradepost");
        // bob's emerald listing no longer shows now that diamonds are the screen currency.
        assertEquals("", lore("alice", 0));
        listLogs("alice");
        run("bob /tradepost");
        assertTrue(lore("bob", 0).contains("Price: 4 Diamonds"), lore("bob", 0));
        run("click bob 0", "click bob 0");
        // 5 diamonds less the price of 4 leaves 1.
        assertEquals(1, count("bob", Material.DIAMOND));
    }
}
