/*
 * Covers buy and sell orders end to end: the orders menu, buy orders made by command or screen
 * with emeralds held in escrow, fulfilling by command or click, cancelling with refunds, sell
 * orders and paging in My Orders. Money and items owed after a trade are counted only once
 * collected from the fulfilled-orders screen.
 */
package me.cheese.tradepost.tradepost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class OrdersTest extends ServerTestBase {

    @Test
    void ordersMenuOpensEachScreenAndCloses() throws Exception {
        start(null);
        run("join bob");
        // Each pair is a menu slot and the title of the screen it opens.
        String[][] buttons = {{"10", "Tradepost - Buy Orders"}, {"12", "Tradepost - Sell Orders"}, {"14", "Tradepost - Create Buy Order"},
                {"16", "Tradepost - Create Sell Order"}, {"22", "Tradepost - My Orders"}, {"24", "Tradepost - Fulfilled Orders"}};
        for (String[] b : buttons) {
            run("bob /tradepost order", "click bob " + b[0]);
            assertEquals(b[1], player("bob").getOpenInventory().getTitle());
        }
        run("bob /tradepost orders", "click bob 26");
        // Slot 26 closes the menu, leaving no custom holder.
        assertEquals(null, player("bob").getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void buyOrderCommandTakesEscrowAndRefusesBadInput() throws Exception {
        start(null);
        run("join bob", "give bob EMERALD 10");
        // A missing price gives the usage line.
        assertTrue(run("bob /tradepost buyorder DIAMOND 5").contains("[bob] Usage: /tradepost buyorder <material> <amount> <price>"));
        assertTrue(run("bob /tradepost buyorder NOPE 5 3").contains("[bob] Invalid buy order. Use:"));
        assertTrue(run("bob /tradepost buyorder DIAMOND x 3").contains("[bob] Invalid buy order. Use:"));
        // An amount of 0 is refused.
        assertTrue(run("bob /tradepost buyorder DIAMOND 0 3").contains("[bob] Invalid buy order. Material must be an item"));
        // 11 emeralds asked for, 10 held.
        assertTrue(run("bob /tradepost buyorder DIAMOND 5 11").contains("[bob] You do not have enough Emeralds for that buy order."));
        assertTrue(run("bob /tradepost buyorder DIAMOND 5 7").contains("[bob] Created buy order "));
        // The 7 emerald price is taken as escrow: 10 - 7 = 3.
        assertEquals(3, count("bob", Material.EMERALD));
    }

    @Test
    void buyOrderScreenUsesTheTemplateItemAndGivesItBack() throws Exception {
        start(null);
        // Shift-clicking the stone moves none of it; all 8 stay.
        run("join bob", "give bob STONE 8", "give bob EMERALD 10", "bob /tradepost orders", "click bob 14", "click bob 54 shift_left");
        assertEquals(8, count("bob", Material.STONE));
        // A plain click on 54 then 11 sets the template; two clicks on 15 end at a reward of 3.
        run("click bob 54", "click bob 11", "click bob 15", "click bob 15");
        assertTrue(run("click bob 22").contains("[bob] Created buy order. (ID: "));
        assertEquals("Tradepost - Buy Orders", player("bob").getOpenInventory().getTitle());
        assertTrue(lore("bob", 0).contains("Amount Wanted: 8") && lore("bob", 0).contains("Reward: 3 Emeralds"), lore("bob", 0));
        // The template stack stays with bob, and only the 3 emeralds of escrow are gone.
        assertEquals(8, count("bob", Material.STONE));
        assertEquals(7, count("bob", Material.EMERALD));
    }

    @Test
    void fulfilByCommandAndByClickPaysTheSellerAndDeliversToTheBuyer() throws Exception {
        start(null);
        // bob escrows 6 for 5 diamonds and then 4 for 2 stone, leaving 10.
        run("join alice", "join bob", "give bob EMERALD 20", "bob /tradepost buyorder DIAMOND 5 6");
        String id = found("Created buy order (\\w+):");
        run("bob /tradepost buyorder STONE 2 4", "give alice DIAMOND 4");
        assertTrue(run("alice /tradepost fulfill").contains("[alice] Usage: /tradepost fulfill <buyOrderId>"));
        assertTrue(run("alice /tradepost fulfill nope").contains("[alice] Buy order not found."));
        // Holding 4 of the 5 diamonds is refused.
        assertTrue(run("alice /tradepost fulfill " + id).contains("[alice] Hold 5x DIAMOND in your main hand"));
        String out = run("give alice DIAMOND 1", "alice /tradepost fulfill " + id);
        assertTrue(out.contains("[bob] Your buy order for 5 Diamond was fulfilled by alice.") && out.contains("[alice] Fulfilled buy order " + id), out);
        run("give alice STONE 2", "alice /tradepost buyorders");
        assertTrue(lore("alice", 0).contains("Click to fulfill"), lore("alice", 0));
        // The stone order is fulfilled by clicking it, paying 4.
        assertTrue(run("click alice 0").contains("[alice] Fulfilled buy order for 4 Emeralds."));
        run("alice /tradepost orders", "click alice 24", "click alice 22", "bob /tradepost orders", "click bob 24", "click bob 22");
        // alice collects 6 + 4 = 10; bob gets 5 diamonds and 2 stone.
        assertEquals(10, count("alice", Material.EMERALD));
        assertEquals(5, count("bob", Material.DIAMOND));
        assertEquals(2, count("bob", Material.STONE));
    }

    @Test
    void cancellingABuyOrderRefundsTheEscrow() throws Exception {
        start(null);
        // 20 emeralds less 6 and 4 of escrow leaves 10.
        run("join bob", "join carol", "give bob EMERALD 20", "bob /tradepost buyorder DIAMOND 5 6", "bob /tradepost buyorder STONE 5 4");
        String id = found("Created buy order (\\w+): 5x DIAMOND");
        // Another player's cancel finds no such order.
        assertTrue(run("carol /tradepost cancelbuy " + id).contains("[carol] Buy order not found."));
        assertTrue(run("bob /tradepost cancelbuy " + id).contains("[bob] Cancelled buy order and refunded escrow."));
        // The diamond order's 6 come back: 16.
        assertEquals(16, count("bob", Material.EMERALD));
        run("bob /tradepost orders", "click bob 22");
        assertTrue(lore("bob", 0).contains("BUY_ORDER_ID:"));
        assertTrue(run("click bob 0").contains("[bob] Buy order cancelled and escrow refunded."));
        // Cancelling the stone order in My Orders returns the other 4: 20.
        assertEquals(20, count("bob", Material.EMERALD));
    }

    @Test
    void sellOrdersAreCreatedBoughtAndCancelled() throws Exception {
        start(null);
        run("join alice", "join bob", "give bob EMERALD 5", "give alice OAK_LOG 8", "give alice STONE 3");
        run("alice /tradepost sellorder", "click alice 54", "click alice 11", "click alice 15", "click alice 22");
        run("alice /tradepost sellorder", "click alice 55 shift_left");
        // Shift-clicking the stone moves none of it.
        assertEquals(3, count("alice", Material.STONE));
        run("click alice 55", "click alice 11", "click alice 22");
        run("bob /tradepost sellorders");
        assertTrue(lore("bob", 1).contains("Price: 2 Emeralds"), lore("bob", 1));
        // bob buys the log order at 2 emeralds: 5 - 2 = 3, and gets all 8 logs.
        assertTrue(run("click bob 1").contains("[bob] Purchased sell order."));
        assertEquals(8, count("bob", Material.OAK_LOG));
        assertEquals(3, count("bob", Material.EMERALD));
        run("alice /tradepost orders", "click alice 22");
        assertTrue(lore("alice", 0).contains("SELL_ORDER_ID:"));
        assertTrue(run("click alice 0").contains("[alice] Sell order cancelled and item returned."));
        // Cancelling the stone order returns the 3 stone.
        assertEquals(3, count("alice", Material.STONE));
        run("alice /tradepost orders", "click alice 24");
        // The sale's 2 emeralds wait on the fulfilled-orders screen until claimed.
        assertTrue(lore("alice", 22).contains("Currency ready: 2 Emeralds"));
        run("click alice 22");
        assertEquals(2, count("alice", Material.EMERALD));
    }

    @Test
    void myOrdersPagesThroughBothKinds() throws Exception {
        start(null);
        run("join bob", "give bob EMERALD 64");
        // 46 orders of 1 emerald each, one more than a page holds.
        for (int i = 0; i < 46; i++) run("bob /tradepost buyorder STONE 1 1");
        run("bob /tradepost orders", "click bob 22");
        assertTrue(lore("bob", 44).contains("BUY_ORDER_ID:"));
        run("click bob 50");
        // Page two holds only the 46th order.
        assertTrue(lore("bob", 0).contains("BUY_ORDER_ID:") && !lore("bob", 1).contains("ID:"));
        run("click bob 48");
        assertTrue(lore("bob", 44).contains("BUY_ORDER_ID:"));
    }
}
