/*
 * Drives the admin subcommands and tab completion against seeded listings, then checks chat
 * replies and what the seller finally holds. Replies are matched as substrings or prefixes of the
 * captured output, where each line starts with the receiver's name in brackets.
 */
package me.cheese.tradepost.tradepost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class AdminTest extends ServerTestBase {

    @Test
    void infoRemoveReturnAndPurgeListings() throws Exception {
        // Four listings by alice, all priced 5: a1 is 2 STONE, a2 is 3 STONE, a3 is 4 STONE and a4
        // is 5 BREAD.
        seed("listings:\n" + listing("a1", "alice", Material.STONE, 2, 5, 1L) + listing("a2", "alice", Material.STONE, 3, 5, 2L)
                + listing("a3", "alice", Material.STONE, 4, 5, 3L) + listing("a4", "alice", Material.BREAD, 5, 5, 4L));
        start(null);
        run("join alice", "join admin op");
        String info = run("admin /tradepost info a1");
        assertTrue(info.contains("[admin] [TradePost] Listing a1") && info.contains("Item: STONE") && info.contains("Price: 5 Emeralds")
                && info.contains("Seller: alice") && info.contains("Created: 1"), info);
        // Without admin rights the seller herself cannot read a listing's details.
        assertTrue(run("alice /tradepost info a1").contains("[alice] [TradePost] You do not have permission to do that."));
        assertTrue(run("admin /tradepost info zz").contains("[admin] [TradePost] Listing not found."));
        // a1 is removed without "return", so its 2 stone are not given back.
        assertTrue(run("admin /tradepost remove a1").contains("[admin] [TradePost] Listing removed."));
        assertTrue(run("admin /tradepost remove a2 return").contains("[admin] [TradePost] Listing removed."));
        // The return subcommand sends a3's 4 stone back, the same as remove with "return" did for
        // a2.
        assertTrue(run("admin /tradepost return a3").contains("[admin] [TradePost] Listing removed and the item returned to its seller."));
        // Only a4 is left by now, hence a count of one.
        assertTrue(run("admin /tradepost purge return").contains("[admin] Purged 1 listing(s). (Returned items to sellers)"));
        run("alice /tradepost claim", "click alice 22");
        // 3 stone from a2 plus 4 from a3 gives 7; the 5 bread come from the purge.
        assertEquals(7, count("alice", Material.STONE));
        assertEquals(5, count("alice", Material.BREAD));
    }

    @Test
    void tabCompletesSubcommandsIdsMaterialsAndReturn() throws Exception {
        seed("listings:\n" + listing("ab12", "alice", Material.STONE, 1, 5, 1L) + listing("cd34", "alice", Material.STONE, 1, 5, 2L));
        start(null);
        run("join bob", "join admin op", "give bob EMERALD 9", "bob /tradepost buyorder DIAMOND 1 1");
        // Keeps the id printed when bob's order was made, which the fulfill completion must offer.
        String order = found("Created buy order (\\w+):");
        assertTrue(run("bob tab /tradepost s").endsWith("[sell, sellorder, sellorders]"));
        assertTrue(run("admin tab /ah re").endsWith("[reload, remove, return]"));
        // bob is not an admin, so info offers him no ids, while admin below gets the matching one.
        assertTrue(run("bob tab /tradepost info ").endsWith("[]"));
        // Only ab12 starts with "a"; cd34 is left out.
        assertTrue(run("admin tab /tradepost info a").endsWith("[ab12]"));
        // Lower-case input still completes to the upper-case material name.
        assertTrue(run("bob tab /tradepost buyorder diamond_").endsWith("[DIAMOND_SWORD]"));
        assertTrue(run("bob tab /tradepost fulfill ").endsWith("[" + order + "]"));
        assertTrue(run("admin tab /tradepost purge r").endsWith("[return]"));
        // After an id, remove offers only the "return" flag.
        assertTrue(run("admin tab /tradepost remove ab12 ").endsWith("[return]"));
        assertTrue(run("bob tab /tradepost watch oak").endsWith("[OAK_LOG]"));
    }

    @Test
    void commandsReplyToMissingArgumentsPermissionsAndTheConsole() throws Exception {
        start(null);
        // bob joins without tradepost.use, so most subcommands refuse him, while watch and unwatch
        // still reach their own argument checks.
        run("join bob -tradepost.use");
        String[][] cases = {
                {"console /tradepost", "[Console] [TradePost] Only players can use that."},
                {"console /tradepost sell", "[Console] [TradePost] Only players can use that."},
                {"console /tradepost currency", "[Console] [TradePost] Only players can use that."},
                {"bob /tradepost currency", "[bob] [TradePost] You do not have permission to do that."},
                {"bob /tradepost", "[bob] [TradePost] You do not have permission to do that."},
                {"bob /tradepost sell", "[bob] [TradePost] You do not have permission to do that."},
                {"bob /tradepost orders", "[bob] [TradePost] You do not have permission to do that."},
                {"bob /tradepost purge", "[bob] [TradePost] You do not have permission to do that."},
                {"bob /tradepost watch NOPE", "[bob] [TradePost] Usage: /tradepost watch <material> (or hold the item)"},
                {"bob /tradepost unwatch", "[bob] [TradePost] Usage: /tradepost unwatch <material>"},
                {"bob /tradepost unwatch NOPE", "[bob] [TradePost] Unknown material."},
                {"bob /tradepost cancelbuy", "[bob] [TradePost] You do not have permission to do that."},
                {"bob /nope", "[bob] Unknown command."},
        };
        // Each reply only has to start with the expected text.
        for (String[] c : cases) assertTrue(run(c[0]).startsWith(c[1]), c[0] + " -> " + run(c[0]));
    }
}
