/*
 * Checks the placeholder tokens answered for a player, and that a seller's permission prefix shows
 * in browse lore.
 */
package me.cheese.tradepost.tradepost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

class PlaceholderTest extends ServerTestBase {

    @Test
    void currencyPlaceholdersCountInventoryBlocksAndPendingPayouts() throws Exception {
        start(null);
        run("join alice", "join bob", "give bob EMERALD 3");
        listLogs("alice", 3);
        run("bob /tradepost", "click bob 0", "click bob 0", "close bob");
        run("give alice EMERALD 5", "give alice EMERALD_BLOCK 2", "give alice DIAMOND 4");
        String out = run("papi alice %tradepost_emeralds_total% %tradepost_currency_total% %tradepost_total% %tradepost_diamond% %tradepost_gold% %tradepost_bogus% %other_thing%");
        // 26 is 5 emeralds held, 2 blocks at 9 each and 3 pending from bob's purchase; 30 adds the
        // 4 diamonds; unknown tradepost tokens give 0 and other tokens are left as they are.
        assertEquals("[papi] 26 8 30 4 0 0 %other_thing%", out);
    }

    @Test
    void sellerIsShownWithTheirPermissionPrefix() throws Exception {
        start(null);
        run("join alice", "join bob", "prefix alice &c[Admin]");
        listLogs("alice");
        run("bob /tradepost");
        String seller = top("bob", 0).getItemMeta().getLore().stream().filter(l -> l.contains("Seller:")).findFirst().orElseThrow();
        // The &c of the prefix turns into the section-sign color code before the name.
        assertTrue(seller.contains(ChatColor.COLOR_CHAR + "c[Admin] alice"), seller);
    }
}
