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
}
