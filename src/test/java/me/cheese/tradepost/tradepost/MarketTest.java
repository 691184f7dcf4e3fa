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
        listLogs("alice");
        assertEquals(0, count("alice", Material.OAK_LOG));

        String out = run("bob /tradepost", "click bob 0", "click bob 0");
        assertTrue(out.contains("[alice] [TradePost] Your Oak Log sold for 4 Emeralds."), out);
        assertEquals(16, count("bob", Material.OAK_LOG));
        assertEquals(16, count("bob", Material.EMERALD));

        run("alice /tradepost claim");
        assertTrue(lore("alice", 13).contains("Pending Payouts (4)"), lore("alice", 13));
        run("click alice 22");
        assertEquals(4, count("alice", Material.EMERALD));
    }

    @Test
    void priceButtonSuggestsThePriceOfTheItemInTheSlot() throws Exception {
        start(null);
        run("join alice", "give alice DIAMOND_SWORD", "alice /tradepost sell");
        assertTrue(lore("alice", 15).contains("Suggested: (put item in slot)"), lore("alice", 15));
        run("click alice 54", "click alice 13", "click alice 15");
        assertTrue(lore("alice", 15).contains("Price: 2") && lore("alice", 15).contains("Suggested: 96 Emeralds"), lore("alice", 15));
    }

    @Test
    void suggestedPriceRisesWithSales() throws Exception {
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
        run("carol /tradepost", "click carol 0", "click carol 0", "wait 20");
        assertEquals("", lore("bob", 0));
    }
}
