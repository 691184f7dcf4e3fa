package me.cheese.tradepost.tradepost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerLifeTest extends ServerTestBase {

    @Test
    void enableWritesFilesAddsMissingConfigKeysAndRegistersBothCommands() throws Exception {
        start("tradepost:\n  language: en\n");
        String out = String.join("\n", server.output());
        assertTrue(out.matches("(?s).*Added \\d+ new config options to config.yml.*TradePost enabled\\..*"), out);
        assertTrue(file("config.yml").contains("listingLimitPerPlayer: 10"));
        assertTrue(file("messages.yml").contains("no_permission"));
        assertTrue(file("auction_prices.yml").contains("DIAMOND_SWORD: 96"));
        run("join alice");
        assertTrue(run("alice /ah help").contains("[alice] --- TradePost ---"));
        assertTrue(run("alice /tradepost").isEmpty());
        assertTrue(player("alice").getOpenInventory().getTopInventory().getHolder() instanceof TradePostHolder);
    }

    @Test
    void everySavedMapComesBackAfterARestart() throws Exception {
        start(null);
        run("join alice", "join bob", "join carol", "join dave", "join eve", "give bob EMERALD 30", "give carol DIAMOND 5");
        listLogs("alice");
        listLogs("dave");
        run("bob /tradepost", "click bob 0", "click bob 0", "close bob");
        run("bob /tradepost buyorder DIAMOND 5 6", "bob /tradepost buyorder DIAMOND 5 7", "bob /tradepost watch STONE", "quit bob");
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
        assertEquals(before, file("tradepost.yml"));
    }

}
