/*
 * Checks the trading rules end to end. Each case seeds tradepost.yml or writes config.yml, then
 * starts the plug-in. It then drives joined players with console lines and menu clicks, and reads
 * inventories, menu lore or generated files. Seeding has to come before start, because start loads
 * the plug-in and, with it, these files.
 */
package me.cheese.tradepost.tradepost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The rules the jobs rest on, each group through the running plug-in. */
class RulesTest extends ServerTestBase {

    /**
     * Most rows age the listing by 5.5 s, so the remaining time falls just under a whole unit and
     * is seen to round down: 30s leaves 24.5 s, shown as 24s, and 72h shows as 2d 23h. The 500ms
     * row dates the listing 10 s ahead instead, giving 10.5 s, shown as 10s. A bare 2 reads as
     * hours, and never and 0 mean no expiry. The unreadable soon falls back to listingExpiryHours,
     * giving 5 h less 5.5 s.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "30s | -5500 | Time Remaining: 24s",
            "500ms | 10000 | Time Remaining: 10s",
            "30m | -5500 | Time Remaining: 29m",
            "72h | -5500 | Time Remaining: 2d 23h",
            "7d | -5500 | Time Remaining: 6d 23h",
            "never | -5500 | Time Remaining: Never",
            "'0' | -5500 | Time Remaining: Never",
            "2 | -5500 | Time Remaining: 1h 59m",
            "soon | -5500 | Time Remaining: 4h 59m"})
    void listingExpirySettings(String expiry, long offset, String expected) throws Exception {
        seed("listings:\n" + listing("a1", "alice", Material.STONE, 1, 5, System.currentTimeMillis() + offset));
        start("tradepost:\n  listing-expiry: " + expiry + "\n  listingExpiryHours: 5\n");
        run("join alice", "alice /tradepost my");
        assertTrue(lore("alice", 0).contains(expected), lore("alice", 0));
    }

    /**
     * Percent tax is rounded up to a whole coin: 5% of 10 is 0.5 and the buyer pays 11, and 5% of
     * 101 is 5.05 and the buyer pays 107. A seller-paid tax comes off the proceeds, so 10 becomes
     * 9, and a flat 3 on a price of 2 leaves the seller 0, not minus 1.
     */
    @ParameterizedTest
    @CsvSource({
            "false, PERCENT, 5, 0, BUYER, 10, 10, 10",
            "true, PERCENT, 5, 0, BUYER, 10, 11, 10",
            "true, PERCENT, 5, 0, BUYER, 101, 107, 101",
            "true, PERCENT, 5, 0, SELLER, 10, 10, 9",
            "true, FLAT, 0, 3, BUYER, 2, 5, 2",
            "true, FLAT, 0, 3, SELLER, 2, 2, 0"})
    void taxIsAddedForTheBuyerOrTakenFromTheSeller(boolean on, String mode, double percent, int flat, String payer, int price,
                                                   int buyerPays, int sellerGets) throws Exception {
        seed("listings:\n" + listing("a1", "alice", Material.STONE, 1, price, System.currentTimeMillis()));
        start("tradepost:\n  tax:\n    enabled: " + on + "\n    mode: " + mode + "\n    percent: " + percent + "\n    flatAmount: " + flat
                + "\n    payer: " + payer + "\n");
        // The first click on the listing only asks for confirmation; the second click buys.
        run("join alice", "join bob", "give bob EMERALD 200", "bob /tradepost", "click bob 0", "click bob 0");
        assertEquals(200 - buyerPays, count("bob", Material.EMERALD));
        run("alice /tradepost claim", "click alice 22");
        assertEquals(sellerGets, count("alice", Material.EMERALD));
    }

    /**
     * Alice already owns the one seeded listing against a limit of 1, so a new listing needs a
     * permission that raises the limit; the rows expect tradepost.limit.0 not to.
     */
    @ParameterizedTest
    @CsvSource({"'', false", "tradepost.limit.0, false", "tradepost.limit.2, true", "tradepost.limit.unlimited, true", "op, true"})
    void listingLimitComesFromConfigAndPermissions(String grant, boolean listed) throws Exception {
        seed("listings:\n" + listing("a1", "alice", Material.STONE, 1, 5, System.currentTimeMillis()));
        start("tradepost:\n  listingLimitPerPlayer: 1\n");
        run("join alice " + grant);
        listLogs("alice");
        // listLogs gives 16 logs and then lists them, so 0 left means the listing went through and
        // 16 means it was refused.
        assertEquals(listed ? 0 : 16, count("alice", Material.OAK_LOG));
    }

    /**
     * The sword's bundled base price is 96, so the enforced minimum is 48: 47 is refused and 48
     * lists, and with the rule off even 1 lists.
     */
    @ParameterizedTest
    @CsvSource({"true, 47, false", "true, 48, true", "false, 1, true"})
    void minimumPriceIsHalfTheSuggestion(boolean enforced, int price, boolean listed) throws Exception {
        start("tradepost:\n  minimumPrice:\n    enabled: " + enforced + "\n");
        run("join alice", "give alice DIAMOND_SWORD", "alice /tradepost sell", "click alice 54", "click alice 13");
        // The price starts at 1, each shift-click adds 10 and each plain click adds 1, so 47 takes
        // 4 shift-clicks to reach 41 and then 6 clicks.
        for (int i = 0; i < price / 10; i++) run("click alice 15 shift_left");
        for (int i = 0; i < price % 10 - 1; i++) run("click alice 15");
        assertTrue(lore("alice", 15).contains("Price: " + price), lore("alice", 15));
        run("click alice 22");
        assertEquals(listed ? 0 : 1, count("alice", Material.DIAMOND_SWORD));
    }

    @Test
    void basePricesFollowTheFirstMatchingRule() throws Exception {
        start(null);
        String prices = file("auction_prices.yml");
        String[] expected = {"NETHERITE_INGOT: 320", "DIAMOND_SWORD: 96", "EMERALD_BLOCK: 72", "GOLD_INGOT: 24", "REDSTONE: 8",
                "IRON_INGOT: 12", "ENDER_CHEST: 20", "SHULKER_BOX: 40", "BREAD: 3", "WHEAT_SEEDS: 1", "OAK_LOG: 1", "STONE: 1",
                "CHEST_MINECART: 10", "ANVIL: 4"};
        // The indent and trailing newline stop STONE: 1 from being met by a line such as REDSTONE:
        // 1 or STONE: 12.
        for (String e : expected) assertTrue(prices.contains("  " + e + "\n"), e);
        assertTrue(!prices.contains("AIR"));
    }

    /**
     * With 450 sales on a base of 96, a cap of 1.2 gives 96 × 1.2 = 115.2, shown as 115; at a cap
     * of 3.0 the sales lift it only to 130.
     */
    @ParameterizedTest
    @CsvSource({"3.0, 130", "1.2, 115"})
    void suggestedPriceIsInflatedBySalesUpToTheCap(double cap, int suggested) throws Exception {
        File prices = new File(dir, "plugins/TradePost/auction_prices.yml");
        prices.getParentFile().mkdirs();
        Files.writeString(prices.toPath(), "prices:\n  DIAMOND_SWORD: 96\nsold:\n  DIAMOND_SWORD: 450\n");
        start("tradepost:\n  inflation:\n    maxMultiplier: " + cap + "\n");
        run("join alice", "give alice DIAMOND_SWORD", "alice /tradepost sell", "click alice 54", "click alice 13", "click alice 15");
        assertTrue(lore("alice", 15).contains("Suggested: " + suggested + " Emeralds"), lore("alice", 15));
    }

    /**
     * Case and outer spaces are ignored, and plurals and longer names such as gold ingot or
     * redstone dust are accepted; empty, unknown and null input give EMERALD. JUnit turns the
     * second column into the enum constant by name.
     */
    @ParameterizedTest
    @CsvSource({"emeralds, EMERALD", "' gold ingot ', GOLD", "Iron_Ingot, IRON", "redstone dust, REDSTONE", "netherite, NETHERITE",
            "DIAMOND, DIAMOND", "'', EMERALD", "copper, EMERALD"})
    void currencyNamesParseLeniently(String input, CurrencyType expected) {
        assertEquals(expected, CurrencyType.parse(input));
        assertEquals(CurrencyType.EMERALD, CurrencyType.parse(null));
    }

    @Test
    void listingIdIsNotTakenFromABuyOrderIdLine() throws Exception {
        start(null);
        // The logs carry lore lines that look like ID lines, yet the buy must still find the real
        // listing and hand over all 16.
        run("join alice", "join bob", "give bob EMERALD 4", "give alice OAK_LOG 16 lore=BUY_ORDER_ID: zzz|xID: yyy");
        run("alice /tradepost sell", "click alice 54", "click alice 13", "click alice 15", "click alice 15", "click alice 15", "click alice 22");
        assertTrue(run("bob /tradepost", "click bob 0").contains("[bob] [TradePost] Click again to buy OAK_LOG for 4 Emeralds."));
        run("click bob 0");
        assertEquals(16, count("bob", Material.OAK_LOG));
    }

    @Test
    void paymentIsTakenAcrossStacksInInventoryOrder() throws Exception {
        seed("listings:\n" + listing("a1", "alice", Material.STONE, 1, 100, System.currentTimeMillis()));
        start(null);
        run("join alice", "join bob");
        player("bob").getInventory().setItem(0, new ItemStack(Material.EMERALD, 40));
        player("bob").getInventory().setItem(1, new ItemStack(Material.EMERALD, 64));
        player("bob").getInventory().setItem(2, new ItemStack(Material.EMERALD, 10));
        run("bob /tradepost", "click bob 0", "click bob 0");
        // Bob holds 40 + 64 + 10 emeralds against a price of 100: slot 0 is emptied and then
        // refilled by the stone, slot 1 gives 60 and keeps 4, and slot 2 is left alone.
        assertEquals(Material.STONE, player("bob").getInventory().getItem(0).getType());
        assertEquals(4, player("bob").getInventory().getItem(1).getAmount());
        assertEquals(10, player("bob").getInventory().getItem(2).getAmount());
    }

    @Test
    void createScreenTakesItemsOnlyInTheItemSlot() throws Exception {
        start(null);
        run("join alice", "give alice OAK_LOG 16", "alice /tradepost sell", "click alice 54");
        // A drag that also covers slot 15 and a creative click on slot 13 both leave the item slot
        // empty and slot 11's emerald in place; a drag over slot 13 alone then places all 16 logs.
        run("drag alice 13 15", "click alice 13 creative", "click alice 11");
        assertEquals(null, top("alice", 13));
        assertEquals(Material.EMERALD, top("alice", 11).getType());
        run("drag alice 13");
        assertEquals(16, top("alice", 13).getAmount());
    }
}
